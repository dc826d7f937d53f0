/*
 * Emulates a terminal on top of a Telnet connection: it owns a Telnet and a Screen and registers
 * itself as the connection's listener. Received text passes from dataReceived to processChar, one
 * character at a time. Control characters run at once as commands from the CommandSet, and
 * characters of an open control sequence are buffered until the sequence is complete. Any other
 * character is encoded by the current character set and written at the cursor. The option handlers
 * answer the server's negotiation, and observers receive cell, command and exception events; I/O
 * failures are stored and reported as events instead of being thrown.
 */
package com.elrorio.inet.terminal;

import com.elrorio.inet.telnet.DoOptionEvent;
import com.elrorio.inet.telnet.DoSubOptionEvent;
import com.elrorio.inet.telnet.DontOptionEvent;
import com.elrorio.inet.telnet.Telnet;
import com.elrorio.inet.telnet.TelnetConnectedEvent;
import com.elrorio.inet.telnet.TelnetDataReceivedEvent;
import com.elrorio.inet.telnet.TelnetDisconnectedEvent;
import com.elrorio.inet.telnet.TelnetException;
import com.elrorio.inet.telnet.TelnetListener;
import com.elrorio.inet.telnet.TelnetOption;
import com.elrorio.inet.telnet.WillOptionEvent;
import com.elrorio.inet.telnet.WontOptionEvent;
import com.elrorio.inet.terminal.events.CellEvent;
import com.elrorio.inet.terminal.events.CommandEvent;
import com.elrorio.inet.terminal.events.ExceptionEvent;
import com.elrorio.inet.terminal.events.TerminalEvent;

import java.io.IOException;
import java.util.Observable;

public class Terminal extends Observable implements TelnetListener
{
	/**
	 * Set by the static initializer from the first decoded entry; the shorter constructors use it
	 * as the terminal type.
	 */
	public static final String DEFAULT_NAME;

	private final ControlSequence controlSequence = new ControlSequence();

	/**
	 * Sent to the server as the TERMINAL-TYPE subnegotiation payload.
	 */
	private String termType;

	private Telnet telnet;

	private Screen screen;

	private CommandSet commandSet = VT100Set.getInstance();

	private CellAttributes cellAttributes = CellAttributes.getInstance();

	private CharacterSet g0 = USAscii.getInstance();

	private CharacterSet g1 = SpecialGraphic.getInstance();

	/**
	 * Starts as the USAscii instance, because g0 is initialized before this field; later setG0
	 * calls do not change it.
	 */
	private CharacterSet charSet = g0;

	private boolean autoWrapMode = false;

	// the last character went into the last column; with auto wrap the next one starts the next line
	private boolean wrapPending = false;

	private boolean lnmMode = true;

	/**
	 * Holds the latest I/O failure from a send or subnegotiation; each failure overwrites it and
	 * nothing clears it.
	 */
	private Exception exception = null;
	// Normally zero; a non-zero value selects alternate code paths
	public static int flag;

	/**
	 * Only builds the Telnet and the Screen; no connection is made until connect() is called.
	 */
	public Terminal(String name, String host, int port, int rows, int cols, int historySize)
	{
		if (flag == 0)
		{
			if (name == null)
			{
				throw (new NullPointerException(stringTable[4]));
			}
			this.termType = name;
			this.telnet = new Telnet(host, port);
			this.telnet.addTelnetListener(this);
			this.screen = new Screen(rows, cols, historySize);
		}
	}

	/**
	 * Uses a 24-row, 80-column screen.
	 */
	public Terminal(String host, int port, int historySize)
	{
		this(DEFAULT_NAME, host, port, 24, 80, historySize);
	}

	public Terminal(String host, int port, int rows, int cols)
	{
		this(DEFAULT_NAME, host, port, rows, cols, 500);
	}

	/**
	 * Same as 24 rows, 80 columns and a history of 500.
	 */
	public Terminal(String host, int port)
	{
		this(host, port, 500);
	}

	public void connect() throws TelnetException
	{
		telnet.connect();
	}

	public void disconnect()
	{
		telnet.disconnect();
	}

	public Screen getScreen()
	{
		return screen;
	}

	/**
	 * Builds a fresh Screen from the live one through Screen's copying constructor, whereas
	 * getScreen hands out the instance the terminal keeps writing to.
	 */
	public Screen getScreenCopy()
	{
		return (new Screen(screen));
	}

	public Exception getException()
	{
		return exception;
	}

	public CharacterSet getG0()
	{
		return g0;
	}

	public void setG0(CharacterSet g0)
	{
		if (g0 == null)
		{
			throw (new NullPointerException(stringTable[6]));
		}
		this.g0 = g0;
	}

	public CharacterSet getG1()
	{
		return g1;
	}

	public void setG1(CharacterSet g1)
	{
		if (g1 == null)
		{
			throw (new NullPointerException(stringTable[8]));
		}
		this.g1 = g1;
	}

	public CharacterSet getCharSet()
	{
		return charSet;
	}

	public void setCharSet(CharacterSet charSet)
	{
		if (charSet == null)
		{
			throw (new NullPointerException(stringTable[3]));
		}
		this.charSet = charSet;
	}

	public boolean isAutoWrapMode()
	{
		return autoWrapMode;
	}

	public void setAutoWrapMode(boolean autoWrapMode)
	{
		this.autoWrapMode = autoWrapMode;
	}

	public boolean isLNMMode()
	{
		return lnmMode;
	}

	public void setLNMMode(boolean lnmMode)
	{
		this.lnmMode = lnmMode;
	}

	public CommandSet getCommandSet()
	{
		return commandSet;
	}

	public void setCommandSet(CommandSet commandSet)
	{
		if (commandSet == null)
		{
			throw (new NullPointerException(stringTable[2]));
		}
		this.commandSet = commandSet;
	}

	/**
	 * getBytes uses the platform default charset; write failures do not propagate and instead go
	 * to exception and an ExceptionEvent.
	 */
	public void send(String text)
	{
		if (text == null)
		{
			throw (new NullPointerException(stringTable[5]));
		}
		try
		{
			telnet.getOutputStream().write(text.getBytes());
		}
		catch (Exception e)
		{
			exception = e;
			fireEvent(new ExceptionEvent(e));
		}
	}

	public void send(char c)
	{
		try
		{
			// OutputStream.write(int) sends only the low 8 bits, so a char of 0x263A goes out as
			// the single byte 0x3A.
			telnet.getOutputStream().write(c);
		}
		catch (Exception e)
		{
			exception = e;
			fireEvent(new ExceptionEvent(e));
		}
	}

	public void newSequence()
	{
		controlSequence.startNew();
	}

	public void breakSequence()
	{
		controlSequence.reset();
	}

	public CellAttributes getCellAttributes()
	{
		return cellAttributes;
	}

	public void setCellAttributes(CellAttributes cellAttributes)
	{
		if (cellAttributes == null)
		{
			throw (new NullPointerException(stringTable[7]));
		}
		this.cellAttributes = cellAttributes;
	}

	// TelnetListener interface

	public void connected(TelnetConnectedEvent e)
	{
	}

	public void disconnected(TelnetDisconnectedEvent e)
	{
	}

	public void doOption(DoOptionEvent e)
	{
		boolean flagSet = (flag != 0);
		TelnetOption option = e.getOption();
		if (!flagSet)
		{
			// DO ECHO and DO TERMINAL-TYPE get WILL, DO NAWS gets WILL and then an immediate
			// window-size subnegotiation, and any other code gets WONT.
			switch (option.getOptionCode())
			{
				case 1: // ECHO
					offerLocalOption(option, true);
					return;
				case 24: // TERMINAL-TYPE
					offerLocalOption(option, true);
					return;
				case 31: // NAWS
					offerLocalOption(option, true);
					sendWindowSize();
					return;
				default:
					telnet.sendWontOption(option);
					return;
			}
		}
		offerLocalOption(option, true);
		offerLocalOption(option, true);
		sendWindowSize();
		telnet.sendWontOption(option);
	}

	public void dontOption(DontOptionEvent e)
	{
		boolean flagSet = (flag != 0);
		TelnetOption option = e.getOption();
		if (!flagSet)
		{
			// offerLocalOption with false sends WONT, so every DONT is answered with WONT.
			switch (option.getOptionCode())
			{
				case 1: // ECHO
					offerLocalOption(option, false);
					return;
				default:
					telnet.sendWontOption(option);
					return;
			}
		}
		telnet.sendWontOption(option);
	}

	public void willOption(WillOptionEvent e)
	{
		boolean flagSet = (flag != 0);
		TelnetOption option = e.getOption();
		if (!flagSet)
		{
			// WILL ECHO or SUPPRESS-GO-AHEAD gets DO; any other WILL gets DONT.
			switch (option.getOptionCode())
			{
				case 1: // ECHO
					requestRemoteOption(option, true);
					return;
				case 3: // SUPPRESS-GO-AHEAD
					requestRemoteOption(option, true);
					return;
				default:
					telnet.sendDontOption(option);
					return;
			}
		}
		requestRemoteOption(option, true);
		telnet.sendDontOption(option);
	}

	public void wontOption(WontOptionEvent e)
	{
		boolean flagSet = (flag != 0);
		TelnetOption option = e.getOption();
		if (!flagSet)
		{
			// requestRemoteOption with false sends DONT, so every WONT is answered with DONT.
			switch (option.getOptionCode())
			{
				case 1: // ECHO
					requestRemoteOption(option, false);
					return;
				case 3: // SUPPRESS-GO-AHEAD
					requestRemoteOption(option, false);
					return;
				default:
					telnet.sendDontOption(option);
					return;
			}
		}
		requestRemoteOption(option, false);
		telnet.sendDontOption(option);
	}

	public void doSubOption(DoSubOptionEvent e)
	{
		boolean flagSet = (flag != 0);
		TelnetOption option = e.getOption();
		if (!flagSet)
		{
			// Subnegotiation requests for other option codes are ignored without a reply.
			switch (option.getOptionCode())
			{
				case 24: // TERMINAL-TYPE
					sendTerminalType();
					return;
				case 31: // NAWS
					sendWindowSize();
					return;
				default:
					return;
			}
		}
		sendWindowSize();
	}

	public void dataReceived(TelnetDataReceivedEvent e)
	{
		boolean flagSet = (flag != 0);
		if (!flagSet)
		{
			// A null event or null data is rejected before any character is handled.
			if (e == null)
			{
				throw (new NullPointerException(stringTable[1]));
			}
		}
		String data = e.getData();
		if (!flagSet)
		{
			if (data == null)
			{
				throw (new NullPointerException(stringTable[0]));
			}
		}
		int length = data.length();
		int i = 0;
		while (i < length)
		{
			processChar(data.charAt(i));
			i++;
			if (flagSet)
			{
				break;
			}
		}
	}

	/**
	 * Decides the route for one character: a command, part of a control sequence, or printable
	 * text.
	 */
	private void processChar(char c)
	{
		boolean flagSet = (flag != 0);
		boolean controlChar = commandSet.isControlChar(c);
		if (!flagSet)
		{
			// A control character runs as a one-character command with null parameters even in the
			// middle of a sequence, and the sequence buffer is left as it is.
			if (controlChar)
			{
				String command = charToString(c);
				executeSequence(command, null);
				return;
			}
			controlChar = controlSequence.inProgress();
		}
		if (controlChar)
		{
			handleSequenceChar(c);
			if (!flagSet)
			{
				return;
			}
		}
		printChar(c);
	}

	/**
	 * Buffers one sequence character; once the buffer reports completion, the canonical form and
	 * its parsed parameters are dispatched.
	 */
	private void handleSequenceChar(char c)
	{
		controlSequence.append(c);
		if (flag != 0 || controlSequence.isComplete())
		{
			executeSequence(controlSequence.getCanonicalForm(), controlSequence.getParameters());
		}
	}

	private void executeSequence(String command, int[] params)
	{
		dispatchCommand(command, command, params);
	}

	/**
	 * The CommandEvent is fired before the command runs, so observers see the command before its
	 * effect on the screen or modes.
	 */
	private void dispatchCommand(String command, String rawSequence, int[] params)
	{
		fireEvent(new CommandEvent(command, rawSequence));

		commandSet.getCommand(command).execute(params, this);
	}

	private String charToString(char c)
	{
		return String.valueOf(c);
	}

	private void printChar(char c)
	{
		Screen.Cursor cursor = screen.getCursor();
		if (flag == 0)
		{
			// A deferred wrap: if the previous character filled the last column and auto wrap is
			// on, the cursor scrolls and goes home before the next character is written.
			if (cursor.column() == screen.getMaxCol() && autoWrapMode && wrapPending)
			{
				cursor.scrollUp();
				cursor.moveHome();
			}
		}

		Cell cell = cursor.getCell();
		cell.setValue(charSet.encode(c));
		cell.setAttributes(cellAttributes);

		// Row and column are read before moveRight, so the CellEvent names the cell that was just
		// written.
		int row = cursor.row();
		int col = cursor.column();
		cursor.moveRight(1);
		// Writing at any other column clears the flag. Example: with getMaxCol() = 79, a write at
		// column 79 sets it and a write at column 5 clears it.
		wrapPending = col == screen.getMaxCol();
		fireEvent(new CellEvent(row, col));
	}

	private void fireEvent(TerminalEvent e)
	{
		// Observable.notifyObservers does nothing unless setChanged was called first.
		setChanged();
		notifyObservers(e);
	}

	private void requestRemoteOption(TelnetOption option, boolean on)
	{
		// Turning on sends only DO; turning off sends only DONT.
		if (on)
		{
			telnet.sendDoOption(option);
			if (flag == 0)
			{
				return;
			}
		}
		telnet.sendDontOption(option);
	}

	private void offerLocalOption(TelnetOption option, boolean on)
	{
		// Turning on sends only WILL; turning off sends only WONT.
		if (on)
		{
			telnet.sendWillOption(option);
			if (flag == 0)
			{
				return;
			}
		}
		telnet.sendWontOption(option);
	}

	private void sendTerminalType()
	{
		try
		{
			// IAC SB TERMINAL-TYPE IS <name> IAC SE
			telnet.sendCommand(250, 24);
			// The 0 is the TERMINAL-TYPE IS code that precedes the name.
			telnet.getOutputStream().write(0);
			telnet.getOutputStream().write(termType.getBytes());
			telnet.sendCommand(240);
		}
		catch (IOException e)
		{
			exception = e;
			fireEvent(new ExceptionEvent(e));
		}
	}

	private void sendWindowSize()
	{
		try
		{
			// IAC SB NAWS <width> <height> IAC SE
			telnet.sendCommand(250, 31);
			// Each dimension goes out as two big-endian bytes, width first and then height.
			telnet.getOutputStream().write(encodeShort(screen.getMaxCol()));
			telnet.getOutputStream().write(encodeShort(screen.getMaxRow()));
			telnet.sendCommand(240);
		}
		catch (IOException e)
		{
			exception = e;
			fireEvent(new ExceptionEvent(e));
		}
	}

	/**
	 * Keeps only the low 16 bits, big-endian: 80 becomes {0x00, 0x50} and 300 becomes {0x01,
	 * 0x2C}.
	 */
	private byte[] encodeShort(int i)
	{
		byte[] b = new byte[2];
		b[0] = (byte) (i >> 8);
		b[1] = (byte) i;
		return b;
	}

	//Static Fields

	private final static String[] stringTable;

	//Static Initializer

	static
	{
		String[] CON = new String[9];
		String defaultName = null;
		// The first entry is DEFAULT_NAME, the rest fill the string table in order
		String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
		// Each character is XORed with a key chosen by its index modulo 5, so the five-key pattern
		// repeats along the string.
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
						COFCB = 78;
						break;
					case 1:
						COFCB = 15;
						break;
					case 2:
						COFCB = 117;
						break;
					case 3:
						COFCB = 39;
						break;
					default:
						COFCB = 10;
				}
				chars[i] ^= (char) COFCB;
				i++;
			}
			String decoded = (new String(chars)).intern();
			if (n == 0)
			{
				defaultName = decoded;
			}
			else
			{
				CON[n - 1] = decoded;
			}
		}
		DEFAULT_NAME = defaultName;
		stringTable = CON;
	}
}
