/*
 * Maps characters through a table of special graphics, reached through one shared instance, and
 * returns any character outside the table unchanged.
 */
package com.elrorio.inet.terminal;

/**
 * The <code>SpecialGraphic</code> class is the character set that contains
 * only special graphic characters.
 */

public class SpecialGraphic implements CharacterSet {

	private static final SpecialGraphic instance = new SpecialGraphic();
	private final static int offset = 95;
	private final char[] graphicChars = {};

	public static SpecialGraphic getInstance() {
		return instance;
	}

	private SpecialGraphic() {
	};

	/** {@inheritDoc} */

	@Override
	public char encode(char ch) {
		int state = Terminal.flag;
		// Table positions start at code 95, so '`' (96) maps to graphicChars[1]; when
		// Terminal.flag is zero, codes below 95 or past the table's end are returned as they came.
		int index = ch - offset;
		int lower = 0;
		int limit = index;
		if (state == 0) {
			if (lower > limit)
				return ch;
			lower = index;
			limit = graphicChars.length;
		}
		if (lower < limit)
			return graphicChars[index];
		return ch;
	}

}
