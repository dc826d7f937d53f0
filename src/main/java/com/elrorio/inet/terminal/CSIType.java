/*
 * Parses ECMA-48 control sequences held in a StringBuffer: a two-character introducer, optional
 * parameters and a final letter. One shared instance, from getInstance, is built in the static
 * block after errorMessage is set. Callers use isComplete to decide when a sequence has ended,
 * then getParameters and getCanonicalForm on the same buffer.
 */
package com.elrorio.inet.terminal;

import java.util.StringTokenizer;

/**
 * The <code>CSIType</code> class is the representation of ECMA-48 Control
 * Sequence escape type.
 * 
 */

public class CSIType implements SequenceType {

	private static final CSIType instance;
	private static final String defaultDelim = "";
	private String parameterDelim = defaultDelim;
	private static final String errorMessage;

	public static CSIType getInstance() {
		return instance;
	}

	private CSIType() {
	};

	/** {@inheritDoc} */

	@Override
	public boolean isComplete(StringBuffer str) {
		// A final letter ends the sequence, so "ESC[12" is incomplete and "ESC[12H" is complete;
		// an empty buffer makes charAt throw.
		return Character.isLetter(str.charAt(str.length() - 1));
	}

	/** {@inheritDoc} */

	@Override
	public int[] getParameters(StringBuffer str) {
		int state = Terminal.flag;
		requireMinLength(str);
		// This drops the introducer and the final letter, so "ESC[12;5H" gives "12;5".
		String params = str.substring(2, str.length() - 1);
		boolean test = params.length() == 0;
		if (state == 0) {
			if (test)
				return new int[0];
			test = Character.isDigit(params.charAt(0));
		}
		// When Terminal.flag is zero, a leading non-digit such as the '?' in "?25" is dropped
		// before parsing.
		if (state != 0 ? test : !test)
			params = params.substring(1, params.length());
		// Parameters are split by the delimiter that setParameterDelim sets; with ";" the text
		// "12;5" yields [12, 5].
		StringTokenizer tokenizer = new StringTokenizer(params, parameterDelim);
		int count = tokenizer.countTokens();
		if (state == 0)
			if (count == 0) {
				int single = Integer.parseInt(params);
				return new int[] { single };
			}
		int[] values = new int[count];
		int index = 0;
		while (tokenizer.hasMoreTokens()) {
			if (state != 0)
				break;
			values[index++] = Integer.parseInt(tokenizer.nextToken());
		}
		return values;
	}

	/** {@inheritDoc} */

	@Override
	public String getCanonicalForm(StringBuffer str) {
		requireMinLength(str);
		// The two introducer characters plus the final letter, so "ESC[12;5H" and "ESC[1;1H" both
		// become "ESC[H".
		String prefix = str.substring(0, 2);
		return prefix + str.charAt(str.length() - 1);
	}

	/**
	 * Set parameter delimiter
	 * 
	 * @param delim
	 *            String
	 */
	public void setParameterDelim(String delim) {
		if (delim == null)
			throw new NullPointerException();
		parameterDelim = delim;
		return;
	}

	private void requireMinLength(StringBuffer str) {
		// Three characters is the shortest sequence: two for the introducer, one for the final
		// letter.
		if (str.length() < 3)
			throw new IllegalArgumentException(errorMessage);
	}

	static {
		char[] chars = "".toCharArray();
		for (int pos = 0; chars.length > pos; ++pos) {
			int key;
			switch (pos % 5) {
			case 0:
				key = 31;
				break;
			case 1:
				key = 69;
				break;
			case 2:
				key = 107;
				break;
			case 3:
				key = 6;
				break;
			default:
				key = 31;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
		}
		errorMessage = new String(chars).intern();
		instance = new CSIType();
	}

}
