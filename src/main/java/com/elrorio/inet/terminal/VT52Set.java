/*
 * Builds the single table of VT52-mode escape sequences, each ESC plus one character, mapped to
 * command singletons through the inherited put. Several of these singletons are also used by
 * VT100Set under other keys.
 */
package com.elrorio.inet.terminal;

import com.elrorio.inet.terminal.commands.AMCommand;
import com.elrorio.inet.terminal.commands.ANSICommand;
import com.elrorio.inet.terminal.commands.CUBCommand;
import com.elrorio.inet.terminal.commands.CUDCommand;
import com.elrorio.inet.terminal.commands.CUFCommand;
import com.elrorio.inet.terminal.commands.CUHCommand;
import com.elrorio.inet.terminal.commands.CUUCommand;
import com.elrorio.inet.terminal.commands.DECIDCommand;
import com.elrorio.inet.terminal.commands.EELCommand;
import com.elrorio.inet.terminal.commands.EESCommand;
import com.elrorio.inet.terminal.commands.GMCommand;
import com.elrorio.inet.terminal.commands.RICommand;

/**
 * The commands of a VT100 in VT52 mode; ESC &lt; returns to ANSI mode.
 */
public class VT52Set extends CommandSet
{
	private static final VT52Set instance = new VT52Set();

	public static VT52Set getInstance()
	{
		return instance;
	}

	private VT52Set()
	{
		// Same letters that VT100Set expects after ESC [, but here the key has no bracket.
		put(ESC + "A", CUUCommand.getInstance());
		put(ESC + "B", CUDCommand.getInstance());
		put(ESC + "C", CUFCommand.getInstance());
		put(ESC + "D", CUBCommand.getInstance());
		put(ESC + "H", CUHCommand.getInstance());
		put(ESC + "I", RICommand.getInstance());
		put(ESC + "J", EESCommand.getInstance());
		put(ESC + "K", EELCommand.getInstance());
		put(ESC + "Z", DECIDCommand.getInstance());
		put(ESC + "F", GMCommand.getInstance());
		put(ESC + "G", AMCommand.getInstance());
		// Of the keys in this set, only this one leads to ANSICommand, the way back to ANSI mode
		// named in the class comment.
		put(ESC + "<", ANSICommand.getInstance());
	}
}
