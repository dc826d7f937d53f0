package com.elrorio.inet.terminal;

/**
 * The escape sequence that the terminal is reading: it starts with ESC; the character after ESC tells its type,
 * CSI for '[', ICType for the character set designators '(' and ')' and for '#', SimpleType otherwise.
 */
public class ControlSequence {

	private static final char ESC = 27;

	private final StringBuffer buffer = new StringBuffer();

	public void startNew() {
		buffer.setLength(0);
		buffer.append(ESC);
	}

	public void reset() {
		buffer.setLength(0);
	}

	public boolean inProgress() {
		// An empty buffer means no sequence; a complete one is no longer in progress.
		return buffer.length() > 0 && !isComplete();
	}

	public void append(char c) {
		buffer.append(c);
	}

	public boolean isComplete() {
		// ESC alone is never complete, since its type is known only from the second character.
		return buffer.length() > 1 && type().isComplete(buffer);
	}

	public String getCanonicalForm() {
		return type().getCanonicalForm(buffer);
	}

	public int[] getParameters() {
		return type().getParameters(buffer);
	}

	private SequenceType type() {
		// Needs at least two characters, or charAt(1) throws; getCanonicalForm and getParameters
		// rely on that.
		switch (buffer.charAt(1)) {
		case '[':
			return CSIType.getInstance();
		case '(':
		case ')':
		case '#':
			return ICType.getInstance();
		default:
			return SimpleType.getInstance();
		}
	}
}
