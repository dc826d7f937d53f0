package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * A command of the terminal: <code>execute</code> carries out the command received with its parameters,
 * <code>send</code> sends it to the host.
 */
public interface ControlCommand {

	/**
	 * VT100Set and VT52Set hold one instance of each command, so per-terminal state belongs in the
	 * terminal passed in.
	 */
	void execute(int[] params, Terminal terminal);

	void send(int[] params, Terminal terminal);
}
