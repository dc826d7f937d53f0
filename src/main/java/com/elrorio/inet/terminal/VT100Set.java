/*
 * Builds, once per class load, the single table that maps VT100 ANSI-mode escape sequences to
 * their command singletons, reached only through getInstance. The private constructor fills the
 * table through the inherited put. Each key is a canonical form, the form SequenceType produces so
 * that the CommandSet lookup can find a command for a received sequence. No key holds parameter
 * digits.
 */
package com.elrorio.inet.terminal;

import com.elrorio.inet.terminal.commands.CPRCommand;
import com.elrorio.inet.terminal.commands.CUBCommand;
import com.elrorio.inet.terminal.commands.CUDCommand;
import com.elrorio.inet.terminal.commands.CUFCommand;
import com.elrorio.inet.terminal.commands.CUPCommand;
import com.elrorio.inet.terminal.commands.CUUCommand;
import com.elrorio.inet.terminal.commands.DACommand;
import com.elrorio.inet.terminal.commands.DECIDCommand;
import com.elrorio.inet.terminal.commands.DECSTBMCommand;
import com.elrorio.inet.terminal.commands.DECTSTCommand;
import com.elrorio.inet.terminal.commands.DSRCommand;
import com.elrorio.inet.terminal.commands.EDCommand;
import com.elrorio.inet.terminal.commands.ELCommand;
import com.elrorio.inet.terminal.commands.HTSCommand;
import com.elrorio.inet.terminal.commands.INDCommand;
import com.elrorio.inet.terminal.commands.NELCommand;
import com.elrorio.inet.terminal.commands.RICommand;
import com.elrorio.inet.terminal.commands.RMCommand;
import com.elrorio.inet.terminal.commands.SCSG00Command;
import com.elrorio.inet.terminal.commands.SCSG0BCommand;
import com.elrorio.inet.terminal.commands.SCSG10Command;
import com.elrorio.inet.terminal.commands.SCSG1BCommand;
import com.elrorio.inet.terminal.commands.SMCommand;
import com.elrorio.inet.terminal.commands.TBCCommand;

/**
 * The commands of a VT100 in ANSI mode.
 */
public class VT100Set extends CommandSet
{
	/**
	 * Created eagerly during class initialization, so the table is complete before any caller can
	 * reach it.
	 */
	private static final VT100Set instance = new VT100Set();

	public static VT100Set getInstance()
	{
		return instance;
	}

	private VT100Set()
	{
		// The ESC [ prefix shared by the keys that follow; each of those keys ends with exactly
		// one final character.
		String csi = ESC + "[";
		put(csi + 'A', CUUCommand.getInstance());
		put(csi + 'B', CUDCommand.getInstance());
		put(csi + 'C', CUFCommand.getInstance());
		put(csi + 'D', CUBCommand.getInstance());
		// Two keys, H and f, lead to the same command instance.
		put(csi + 'H', CUPCommand.getInstance());
		put(csi + 'f', CUPCommand.getInstance());
		put(csi + 'J', EDCommand.getInstance());
		put(csi + 'K', ELCommand.getInstance());
		put(csi + 'r', DECSTBMCommand.getInstance());
		put(csi + 'n', DSRCommand.getInstance());
		put(csi + 'R', CPRCommand.getInstance());
		put(csi + 'c', DACommand.getInstance());
		put(csi + 'h', SMCommand.getInstance());
		put(csi + 'l', RMCommand.getInstance());
		put(csi + 'g', TBCCommand.getInstance());
		put(csi + 'y', DECTSTCommand.getInstance());
		// These keys are ESC and one character with no bracket; ESC D and ESC H map here to other
		// commands than in VT52Set, so the active set decides what a sequence means.
		put(ESC + "D", INDCommand.getInstance());
		put(ESC + "E", NELCommand.getInstance());
		put(ESC + "M", RICommand.getInstance());
		put(ESC + "H", HTSCommand.getInstance());
		put(ESC + "Z", DECIDCommand.getInstance());
		// A second character, ( or ), followed by B or 0, gives four distinct keys, each with its
		// own command.
		put(ESC + "(B", SCSG0BCommand.getInstance());
		put(ESC + "(0", SCSG00Command.getInstance());
		put(ESC + ")B", SCSG1BCommand.getInstance());
		put(ESC + ")0", SCSG10Command.getInstance());
	}
}
