package com.elrorio.inet.terminal;

import java.awt.Color;
import java.util.HashMap;

/**
 * The <code>CellAttributes</code> is immutable class aggregate all
 * characteristic of the character cell. Has private constructor and cached
 * objects creator.
 */
public class CellAttributes {

	private static final HashMap cache;
	private final boolean bold;
	private final boolean underscored;
	private final boolean blinked;
	private final boolean reversed;
	private final Color fgColor;
	private final Color bkColor;
	private static final String nullMessage;

	static {
		char[] chars = "".toCharArray();
		for (int pos = 0; chars.length > pos; ++pos) {
			int key;
			switch (pos % 5) {
			case 0:
				key = 16;
				break;
			case 1:
				key = 87;
				break;
			case 2:
				key = 122;
				break;
			case 3:
				key = 20;
				break;
			default:
				key = 101;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
		}
		nullMessage = new String(chars).intern();

		cache = new HashMap();
	}

	private static int computeHash(boolean bold, boolean underscored,
			boolean blinked, boolean reversed, Color fgColor, Color bkColor) {
		int state = Terminal.flag;
		int hash = 17;
		int value = bold ? 1 : 0;
		if (state == 0)
			value = (value != 0) ? 0 : 1;
		hash = hash * 37 + value;
		value = underscored ? 1 : 0;
		if (state == 0)
			value = (value != 0) ? 0 : 1;
		hash = hash * 37 + value;
		value = blinked ? 1 : 0;
		if (state == 0)
			value = (value != 0) ? 0 : 1;
		hash = hash * 37 + value;
		value = reversed ? 1 : 0;
		if (state == 0)
			value = (value != 0) ? 0 : 1;
		hash = hash * 37 + value;
		hash = hash * 37 + fgColor.hashCode();
		hash = hash * 37 + bkColor.hashCode();
		return hash;
	}

	/**
	 * Returns a cell attribute object.
	 * 
	 * @param isBold
	 *            boolean
	 * @param isUnderscored
	 *            boolean
	 * @param isBlinked
	 *            boolean
	 * @param isReversed
	 *            boolean
	 * @param fgColor
	 *            Color
	 * @param bkColor
	 *            Color
	 * @return CellAttributes
	 */
	public static CellAttributes getInstance(boolean isBold,
			boolean isUnderscored, boolean isBlinked, boolean isReversed,
			Color fgColor, Color bkColor) {
		Integer key = new Integer(computeHash(isBold, isUnderscored,
				isBlinked, isReversed, fgColor, bkColor));
		int state = Terminal.flag;
		if (state == 0)
			if (!cache.containsKey(key)) {
				CellAttributes attributes = new CellAttributes(isBold,
						isUnderscored, isBlinked, isReversed, fgColor,
						bkColor);
				cache.put(key, attributes);
				return attributes;
			}
		return (CellAttributes) cache.get(key);
	}

	/**
	 * Get default cell attibutes. All toggles set to off. Foreground color is
	 * white, background color is black. Returns dafault cell attributes stored
	 * in cache.
	 * 
	 * @return CellAttributes
	 */
	public static CellAttributes getInstance() {
		return getInstance(false, false, false, false, new Color(255, 255,
				255), new Color(0, 0, 0));
	}

	private CellAttributes(boolean bold, boolean underscored,
			boolean blinked, boolean reversed, Color fgColor, Color bkColor) {
		int state = Terminal.flag;
		Color color = fgColor;
		if (state == 0) {
			if (color == null)
				throw new NullPointerException(nullMessage);
			color = bkColor;
		}
		if (color != null) {
			this.bold = bold;
			this.underscored = underscored;
			this.blinked = blinked;
			this.reversed = reversed;
			this.fgColor = fgColor;
			this.bkColor = bkColor;
			return;
		}
		throw new NullPointerException(nullMessage);
	}

	/**
	 * Returns bold attribute.
	 * 
	 * @return boolean
	 */
	public boolean isBold() {
		return bold;
	}

	/**
	 * Returns underscored attribute.
	 * 
	 * @return boolean
	 */
	public boolean isUnderscored() {
		return underscored;
	}

	/**
	 * Returns blinked attribute.
	 * 
	 * @return boolean
	 */
	public boolean isBlinked() {
		return blinked;
	}

	/**
	 * Returns reversed attribute.
	 * 
	 * @return boolean
	 */
	public boolean isReversed() {
		return reversed;
	}

	/**
	 * Get foreground color.
	 * 
	 * @return Color
	 */
	public Color getFgColor() {
		return fgColor;
	}

	/**
	 * Get background color.
	 * 
	 * @return Color
	 */
	public Color getBkColor() {
		return bkColor;
	}

}
