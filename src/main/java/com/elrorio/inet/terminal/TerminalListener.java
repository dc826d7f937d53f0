package com.elrorio.inet.terminal;

import com.elrorio.inet.terminal.events.CellEvent;
import com.elrorio.inet.terminal.events.CommandEvent;
import com.elrorio.inet.terminal.events.ExceptionEvent;

import java.util.Observer;

/**
 * Told of the events of a <code>Terminal</code>, to which it is added as an <code>Observer</code>.
 */
public interface TerminalListener extends Observer
{
	/**
	 * Each event's accept calls one of these methods, so a new event type needs a method here.
	 */
	void onExceptionEvent(ExceptionEvent e);

	void onCellEvent(CellEvent e);

	void onCommandEvent(CommandEvent e);
}
