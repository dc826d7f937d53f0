/*
 * Implements TerminalListener with three empty event handlers, so a subclass overrides only the
 * ones it needs. When registered as an observer of a Terminal, update checks the argument and
 * passes each TerminalEvent to the event's accept method together with this adapter.
 */
package com.elrorio.inet.terminal;

import com.elrorio.inet.terminal.events.CellEvent;
import com.elrorio.inet.terminal.events.CommandEvent;
import com.elrorio.inet.terminal.events.ExceptionEvent;
import com.elrorio.inet.terminal.events.TerminalEvent;

import java.util.Observable;

public class TerminalAdapter implements TerminalListener
{
	public TerminalAdapter()
	{
		super();
	}

	public void onExceptionEvent(ExceptionEvent e)
	{
	}

	public void onCellEvent(CellEvent e)
	{
	}

	public void onCommandEvent(CommandEvent e)
	{
	}

	//Observer interface

	public void update(Observable o, Object arg)
	{
		// The observable is required to be non-null, and the argument to be a non-null
		// TerminalEvent; otherwise update throws before accept is called.
		boolean flagSet = (Terminal.flag != 0);
		Object event = o;
		if (!flagSet)
		{
			if (o == null)
			{
				throw (new NullPointerException(stringTable[1]));
			}
			if (arg == null)
			{
				throw (new NullPointerException(stringTable[1]));
			}
			if (!(arg instanceof TerminalEvent))
			{
				throw (new IllegalArgumentException(stringTable[0]));
			}
			event = arg;
		}
		((TerminalEvent) event).accept(this);
	}

	//Static Fields

	private final static String[] stringTable;

	//Static Initializer

	static
	{
		String[] CON = new String[2];
		// Decoded the same way as in Terminal, with its own five-key cycle: each character is
		// XORed with the key chosen by its index modulo 5.
		String[] encoded = { "", "" };
		for (int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			int length = chars.length;
			int i = 0;
			while (length > i)
			{
				int COFCB = i;
				switch (COFCB % 5)
				{
					case 0:
						COFCB = 81;
						break;
					case 1:
						COFCB = 90;
						break;
					case 2:
						COFCB = 48;
						break;
					case 3:
						COFCB = 97;
						break;
					default:
						COFCB = 35;
				}
				chars[i] ^= (char) COFCB;
				i++;
			}
			CON[n] = (new String(chars)).intern();
		}
		stringTable = CON;
	}
}
