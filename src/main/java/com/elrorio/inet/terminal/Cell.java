package com.elrorio.inet.terminal;

/**
 * The <code>Cell</code> class is the representation of some character cell.
 */
public class Cell {

	private char value = '\0';
	private CellAttributes attributes;
	private boolean tabstop = false;
	private static final String[] messages;

	static {
		String[] decoded = new String[2];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int stage = -1;
		while (true) {
			char[] chars = encoded.toCharArray();
			for (int pos = 0; chars.length > pos; ++pos) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 65;
					break;
				case 1:
					key = 34;
					break;
				case 2:
					key = 32;
					break;
				case 3:
					key = 18;
					break;
				default:
					key = 11;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			String text = new String(chars).intern();
			switch (stage) {
			case 0:
				target[index] = text;
				messages = decoded;
				break;
			default:
				target[index] = text;
				target = decoded;
				index = 1;
				encoded = "";
				stage = 0;
				continue;
			}
			break;
		}
	}

	/**
	 * Constructs cell with specified value and attributes.
	 * 
	 * @param ch
	 *            char
	 * @param at
	 *            CellAttributes
	 */
	public Cell(char ch, CellAttributes at) {
		int state = Terminal.flag;
		if (state == 0) {
			if (at == null)
				throw new NullPointerException(messages[1]);
			value = ch;
			attributes = at;
		}
	}

	/**
	 * Constructs cell with specified value and default attributes.
	 * 
	 * @param ch
	 *            char
	 */
	public Cell(char ch) {
		this(ch, CellAttributes.getInstance());
	}

	/**
	 * Constructs cell with default value and attributes.
	 */
	public Cell() {
		this('\0');
	}

	/**
	 * Copy constructor.
	 * 
	 * @param cell
	 *            Cell
	 */
	public Cell(Cell cell) {
		int state = Terminal.flag;
		if (state == 0) {
			if (cell == null)
				throw new NullPointerException(messages[1]);
			value = cell.value;
			attributes = cell.attributes;
		}
		tabstop = cell.tabstop;
	}

	/**
	 * Reset values: character, attribures, tabstop.
	 */
	public void reset() {
		value = '\0';
		attributes = CellAttributes.getInstance();
		tabstop = false;
	}

	/**
	 * Get character value.
	 * 
	 * @return char
	 */
	public char getValue() {
		return value;
	}

	/**
	 * Set character value.
	 * 
	 * @param ch
	 *            char
	 */
	public void setValue(char ch) {
		value = ch;
	}

	/**
	 * Get cell attributes.
	 * 
	 * @return CellAttributes
	 */
	public CellAttributes getAttributes() {
		return attributes;
	}

	/**
	 * Set cell attributes.
	 * 
	 * @param attrs
	 *            CellAttributes
	 */
	public void setAttributes(CellAttributes attrs) {
		if (attrs == null)
			throw new NullPointerException(messages[0]);
		attributes = attrs;
		return;
	}

	/**
	 * Returns true if this cell a tabstop. Othewise returns false;
	 * 
	 * @return boolean
	 */
	public boolean isTabstop() {
		return tabstop;
	}

	/**
	 * Define this cell as tabstop
	 * 
	 * @param b
	 *            boolean
	 */
	public void setTabstop(boolean b) {
		tabstop = b;
		return;
	}

}
