package com.elrorio.inet.terminal;

import com.elrorio.inet.terminal.commands.CUBCommand;
import com.elrorio.inet.terminal.commands.ControlCommand;
import com.elrorio.inet.terminal.commands.INDCommand;
import com.elrorio.inet.terminal.commands.NELCommand;

import java.util.HashMap;
import java.util.Map;

/**
 * The commands of a terminal, by the canonical form of their control character or sequence. The control characters
 * (below 32, and DEL) are commands of every set; ESC starts a sequence. A form that the set does not know is
 * ignored.
 */
public abstract class CommandSet
{
	static final char ESC = 27;

	/**
	 * Returned for any unknown form: as character 0 its execute does nothing and send writes
	 * character 0.
	 */
	private static final ControlCommand IGNORED = new ControlChar((char) 0);

	private final Map<String, ControlCommand> commands = new HashMap<String, ControlCommand>();

	protected CommandSet()
	{
		// Only 0 to 31 are entered; DEL, though isControlChar accepts it, maps to IGNORED unless a
		// subclass puts it.
		for (char c = 0; c < 32; c++)
		{
			put(String.valueOf(c), new ControlChar(c));
		}
	}

	public boolean isControlChar(char c)
	{
		return c < 32 || c == 127;
	}

	public ControlCommand getCommand(String canonicalForm)
	{
		ControlCommand command = commands.get(canonicalForm);
		return command != null ? command : IGNORED;
	}

	/**
	 * A later put of the same form replaces the earlier one, so a subclass can take over a control
	 * character.
	 */
	protected void put(String canonicalForm, ControlCommand command)
	{
		commands.put(canonicalForm, command);
	}

	private static class ControlChar implements ControlCommand
	{
		private final char c;

		ControlChar(char c)
		{
			this.c = c;
		}

		public void execute(int[] params, Terminal terminal)
		{
			Screen.Cursor cursor = terminal.getScreen().getCursor();
			switch (c)
			{
				case ESC:
					terminal.newSequence();
					break;
				// CAN and SUB abort the sequence being read.
				case 24: // CAN
				case 26: // SUB
					terminal.breakSequence();
					break;
				case '\r':
					cursor.moveHome();
					break;
				case '\n':
				case 11: // VT
				case 12: // FF
					// In LNM mode a line feed also returns to column 1 (NEL); otherwise only the
					// row moves (IND).
					if (terminal.isLNMMode())
						NELCommand.getInstance().execute(null, terminal);
					else
						INDCommand.getInstance().execute(null, terminal);
					break;
				case '\b':
					CUBCommand.getInstance().execute(null, terminal);
					break;
				case '\t':
					// Moves at least one column, then on to the next tab stop or the last column.
					// Example: with the default stops, a tab from column 1 lands on column 9.
					do
					{
						cursor.moveRight(1);
					}
					while (!cursor.getCell().isTabstop() && cursor.column() < terminal.getScreen().getMaxCol());
					break;
				case 14: // SO
					// SO shifts to G1, SI back to G0.
					terminal.setCharSet(terminal.getG1());
					break;
				case 15: // SI
					terminal.setCharSet(terminal.getG0());
					break;
			}
		}

		public void send(int[] params, Terminal terminal)
		{
			terminal.send(c);
		}
	}
}
