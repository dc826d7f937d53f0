/*
 * Recognises two-character escape sequences, which carry no parameters, through one shared
 * instance; the canonical form is the whole buffer.
 */
package com.elrorio.inet.terminal;

/**
 * The <code>SimpleType</code> class is the representation of ECMA-48 Simple
 * escape type.
 */

public class SimpleType implements SequenceType {

	private static final SimpleType instance = new SimpleType();

	public static SimpleType getInstance() {
		return instance;
	}

	private SimpleType() {
	};

	/** {@inheritDoc} */

	@Override
	public boolean isComplete(StringBuffer str) {
		int state = Terminal.flag;
		int length = str.length();
		// When Terminal.flag is zero, a length of 2 maps to 1 so the low-bit test passes; "ESC c"
		// is complete and any other length is not.
		if (state == 0)
			length = length == 2 ? 1 : 0;
		return (length & 1) != 0;
	}

	/** {@inheritDoc} */

	@Override
	public int[] getParameters(StringBuffer str) {
		return new int[0];
	}

	/** {@inheritDoc} */

	@Override
	public String getCanonicalForm(StringBuffer str) {
		return new String(str);
	}

}
