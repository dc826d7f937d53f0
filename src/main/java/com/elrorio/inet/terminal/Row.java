package com.elrorio.inet.terminal;

/**
 * The <code>Row</code> class is the representation of a row of the terminal.
 * This class is used as one-dimensial abstract array of <code>Cell</code>s.
 */

public class Row {

	private Cell[] cells;
	private boolean doubleWidth = false;
	private boolean doubleHigh = false;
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
					key = 73;
					break;
				case 1:
					key = 72;
					break;
				case 2:
					key = 57;
					break;
				case 3:
					key = 20;
					break;
				default:
					key = 95;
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
	 * Constructs single row with specified length and fill it with default
	 * <code>Cell</code>s.
	 * 
	 * @param len
	 *            int
	 */
	public Row(int len) {
		int state = Terminal.flag;
		int index = len;
		if (state == 0) {
			if (index <= 0)
				throw new IllegalArgumentException(messages[1]);
			cells = new Cell[len];
			index = 0;
		}
		for (; index < cells.length; ++index) {
			cells[index] = new Cell();
			if (state != 0)
				break;
		}
	}

	/**
	 * Copy constructor.
	 * 
	 * @param row
	 *            Row
	 */

	public Row(Row row) {
		int state = Terminal.flag;
		if (state == 0) {
			if (row == null)
				throw new NullPointerException(messages[0]);
			doubleWidth = row.doubleWidth;
			doubleHigh = row.doubleHigh;
		}
		cells = new Cell[row.cells.length];
		int index = 0;
		while (index < cells.length) {
			cells[index] = new Cell(row.cells[index]);
			++index;
			if (state != 0)
				break;
		}
	}

	/**
	 * Gets single cell.
	 * 
	 * @param index
	 *            int
	 * @return Cell
	 */
	public Cell cellAt(int index) {
		return cells[index];
	}

	/**
	 * Returns true if this row is doulbe width.
	 * 
	 * @return boolean
	 */
	public boolean isDoubleWidth() {
		return doubleWidth;
	}

	/**
	 * Set doubleWidth flag.
	 * 
	 * @param b
	 *            boolean
	 */
	public void setDoubleWidth(boolean b) {
		doubleWidth = b;
	}

	/**
	 * Returns true if this row is doulbe high.
	 * 
	 * @return boolean
	 */
	public boolean isDoubleHigh() {
		return doubleHigh;
	}

	/**
	 * Set doubleHigh flag.
	 * 
	 * @param b
	 *            boolean
	 */
	public void setDoubleHigh(boolean b) {
		doubleHigh = b;
	}

	/**
	 * Get single row as array of cells.
	 * 
	 * @return Cell[]
	 */
	public Cell[] toCellArray() {
		return cells;
	}

	/**
	 * Returns non-null characters.
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		int state = Terminal.flag;
		int index = 0;
		while (index < cells.length) {
			char value = cells[index].getValue();
			if (state == 0)
				if (value > 0)
					buffer.append(value);
			++index;
			if (state != 0)
				break;
		}
		return buffer.toString();
	}

}
