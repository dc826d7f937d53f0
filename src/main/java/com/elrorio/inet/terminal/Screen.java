package com.elrorio.inet.terminal;

import java.util.LinkedList;

/**
 * The screen of the terminal: rows of cells, the cursor, the scrolling region (top and bottom margin) and the rows
 * that have scrolled off the top, as many as the history size. Rows and columns count from 1. In origin mode the
 * cursor's rows count from the top margin and it stays within the margins.
 */
public class Screen
{
	private final int maxRow;
	private final int maxCol;
	private final int historySize;
	private final Row[] rows;
	private final LinkedList<Row> history = new LinkedList<Row>();
	private final Cursor cursor = new Cursor();
	private int top;
	private int bottom;
	private boolean originMode;

	public Screen(int rows, int cols, int historySize)
	{
		this.maxRow = rows;
		this.maxCol = cols;
		this.historySize = historySize;
		this.rows = new Row[rows];
		for (int i = 0; i < rows; i++)
		{
			this.rows[i] = newRow();
		}
		// The scrolling region starts as the whole screen.
		top = 1;
		bottom = rows;
	}

	public Screen(Screen screen)
	{
		maxRow = screen.maxRow;
		maxCol = screen.maxCol;
		historySize = screen.historySize;
		// A new row array and history list are built, each row through Row's copy constructor.
		rows = new Row[maxRow];
		for (int i = 0; i < maxRow; i++)
		{
			rows[i] = new Row(screen.rows[i]);
		}
		for (Row row : screen.history)
		{
			history.add(new Row(row));
		}
		top = screen.top;
		bottom = screen.bottom;
		originMode = screen.originMode;
		cursor.row = screen.cursor.row;
		cursor.col = screen.cursor.col;
	}

	public Cursor getCursor()
	{
		return cursor;
	}

	public int getMaxRow()
	{
		return maxRow;
	}

	public int getMaxCol()
	{
		return maxCol;
	}

	public Row getRow(int row)
	{
		// Rows count from 1; row 0 throws ArrayIndexOutOfBoundsException.
		return rows[row - 1];
	}

	/**
	 * Erases the whole screen.
	 */
	public void erase()
	{
		for (Row row : rows)
		{
			for (Cell cell : row.toCellArray())
			{
				cell.reset();
			}
		}
	}

	/**
	 * Erases the cells from the cursor to the given row and column, both included, in either direction.
	 */
	public void erase(int row, int col)
	{
		// Cells are numbered row by row from 0, so the range runs across rows. Example: 80
		// columns, cursor at row 2, column 5 gives 84; row 1, column 1 gives 0, so cells 0 to 84
		// are erased.
		int from = (cursor.row - 1) * maxCol + cursor.col - 1;
		int to = (row - 1) * maxCol + col - 1;
		for (int i = Math.min(from, to); i <= Math.max(from, to); i++)
		{
			rows[i / maxCol].cellAt(i % maxCol).reset();
		}
	}

	/**
	 * Erases the cells of the cursor's row from one column to another, both included.
	 */
	public void eraseLine(int startCol, int endCol)
	{
		for (int col = startCol; col <= endCol; col++)
		{
			// The columns must lie between 1 and maxCol.
			rows[cursor.row - 1].cellAt(col - 1).reset();
		}
	}

	/**
	 * Sets the scrolling region and moves the cursor home; a region of less than two rows is ignored.
	 */
	public void setMargins(int top, int bottom)
	{
		// Example: a 24-row screen takes 1 to 24 or 5 to 10, but not 10 to 10 or 0 to 24.
		if (top < 1 || bottom > maxRow || top >= bottom)
		{
			return;
		}
		this.top = top;
		this.bottom = bottom;
		// Set after the margins, so in origin mode home is the new top margin.
		cursor.moveTo(1, 1);
	}

	public void setOriginMode(boolean originMode)
	{
		this.originMode = originMode;
		// Home is taken in the new mode: row 1, or the top margin in origin mode.
		cursor.moveTo(1, 1);
	}

	public void clearTabs()
	{
		for (Row row : rows)
		{
			for (Cell cell : row.toCellArray())
			{
				cell.setTabstop(false);
			}
		}
	}

	// a blank row with a tab stop every eight columns
	private Row newRow()
	{
		Row row = new Row(maxCol);
		// Index 8 is column 9; with 80 columns the stops are at columns 9, 17, and so on up to 73.
		for (int col = 8; col < maxCol; col += 8)
		{
			row.cellAt(col).setTabstop(true);
		}
		return row;
	}

	// moves the rows of the region up or down by one, a blank row coming in
	private void scroll(boolean up)
	{
		if (up)
		{
			Row gone = rows[top - 1];
			// Rows below the top margin move up one; rows outside the region stay where they are.
			System.arraycopy(rows, top, rows, top - 1, bottom - top);
			rows[bottom - 1] = newRow();
			// Only rows leaving the top of the screen go to history; a region starting lower drops
			// them.
			if (top == 1 && historySize > 0)
			{
				history.add(gone);
				// History keeps the newest historySize rows, dropping the oldest first.
				if (history.size() > historySize)
				{
					history.removeFirst();
				}
			}
		}
		else
		{
			// The bottom row of the region is dropped, not kept in history.
			System.arraycopy(rows, top - 1, rows, top, bottom - top);
			rows[top - 1] = newRow();
		}
	}

	/**
	 * The cursor of the screen.
	 */
	public class Cursor
	{
		private int row = 1;
		private int col = 1;

		public int row()
		{
			return row;
		}

		public int column()
		{
			return col;
		}

		public Cell getCell()
		{
			return rows[row - 1].cellAt(col - 1);
		}

		/**
		 * Moves to a row and column, in origin mode counted from the top margin; out of range values are clamped.
		 */
		public void moveTo(int row, int col)
		{
			if (originMode)
			{
				// Example: margins 5 and 20 in origin mode: moveTo(3, c) gives row 7, moveTo(30,
				// c) gives row 20.
				this.row = clamp(row + top - 1, top, bottom);
			}
			else
			{
				this.row = clamp(row, 1, maxRow);
			}
			this.col = clamp(col, 1, maxCol);
		}

		public void moveUp(int count)
		{
			// From inside or below the region it stops at the top margin; from above it, at row 1.
			row = clamp(row - count, row >= top ? top : 1, maxRow);
		}

		public void moveDown(int count)
		{
			// From inside or above the region it stops at the bottom margin; from below it, at the
			// last row.
			row = clamp(row + count, 1, row <= bottom ? bottom : maxRow);
		}

		public void moveLeft(int count)
		{
			col = clamp(col - count, 1, maxCol);
		}

		public void moveRight(int count)
		{
			col = clamp(col + count, 1, maxCol);
		}

		/**
		 * Moves to the first column of the row.
		 */
		public void moveHome()
		{
			col = 1;
		}

		/**
		 * Moves down a row; at the bottom margin the region scrolls up instead.
		 */
		public void scrollUp()
		{
			// Only at the bottom margin does it scroll; below the region it moves down to the last
			// row and stays there.
			if (row == bottom)
			{
				scroll(true);
			}
			else if (row < maxRow)
			{
				row++;
			}
		}

		/**
		 * Moves up a row; at the top margin the region scrolls down instead.
		 */
		public void scrollDown()
		{
			// Only at the top margin does it scroll; above the region it moves up to row 1 and
			// stays there.
			if (row == top)
			{
				scroll(false);
			}
			else if (row > 1)
			{
				row--;
			}
		}

		private int clamp(int value, int min, int max)
		{
			return Math.max(min, Math.min(max, value));
		}
	}
}
