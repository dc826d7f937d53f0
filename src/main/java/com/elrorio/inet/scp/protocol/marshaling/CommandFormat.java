/*
 * Converts between SCP command-line text and typed Command objects. parse lets CommandLineFormat
 * split the text into a path and options, then picks the command class from those options. READ is
 * tested first, and a multi-file path outranks RECURSIVE. Without READ, WRITE is required, and
 * WRITE with RECURSIVE or TARGET_DIRECTORY makes a directory write. format works the other way:
 * toCommandLine builds a CommandLine from the concrete command, and CommandLineFormat renders it
 * with spaces between options.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import static com.elrorio.inet.scp.protocol.marshaling.CommandOption.PRESERVE_FILE_ATTRIBUTES;
import static com.elrorio.inet.scp.protocol.marshaling.CommandOption.READ;
import static com.elrorio.inet.scp.protocol.marshaling.CommandOption.RECURSIVE;
import static com.elrorio.inet.scp.protocol.marshaling.CommandOption.TARGET_DIRECTORY;
import static com.elrorio.inet.scp.protocol.marshaling.CommandOption.WRITE;

import com.elrorio.inet.scp.protocol.messages.Command;
import com.elrorio.inet.scp.protocol.messages.ReadDirectoryCommand;
import com.elrorio.inet.scp.protocol.messages.ReadFileCommand;
import com.elrorio.inet.scp.protocol.messages.ReadFilesCommand;
import com.elrorio.inet.scp.protocol.messages.WriteDirectoryCommand;
import com.elrorio.inet.scp.protocol.messages.WriteFileCommand;
import com.elrorio.util.PathUtils;

import java.io.IOException;

public class CommandFormat {

    public static Command parse(String commandLine) throws IOException {
        CommandLine line = CommandLineFormat.parse(commandLine);
        // The attribute flag is read once and passed to whichever command is built, so every
        // command type carries it.
        boolean preservedFileAttributes = line.contains(PRESERVE_FILE_ATTRIBUTES);

        // Because READ is checked before WRITE, a line that has both options is parsed as a read.
        if (line.contains(READ)) {
            // A multi-file path gives ReadFilesCommand even when RECURSIVE is present, since this
            // return comes before the RECURSIVE test.
            if (PathUtils.isMultiFilePath(line.path)) {
                return new ReadFilesCommand(line.path, preservedFileAttributes);
            }

            return (line.contains(RECURSIVE))
                    ? new ReadDirectoryCommand(line.path, preservedFileAttributes)
                    : new ReadFileCommand(line.path, preservedFileAttributes);
        }
        if (!line.contains(WRITE)) {
            // Fails when there is neither READ nor WRITE; the message ends with the parsed line's
            // toString, so it shows the path and the option list.
            throw new IOException(commandStrings[0] + line);
        }
        // TARGET_DIRECTORY counts like RECURSIVE here, but toCommandLine writes RECURSIVE for
        // every WriteDirectoryCommand. A TARGET_DIRECTORY line therefore comes back from format
        // with RECURSIVE instead.
        return (line.contains(RECURSIVE) || line.contains(TARGET_DIRECTORY))
                ? new WriteDirectoryCommand(line.path, preservedFileAttributes)
                : new WriteFileCommand(line.path, preservedFileAttributes);
    }

    public static String format(Command command) throws IOException {
        return CommandLineFormat.format(toCommandLine(command), true);
    }

    /**
     * Each branch passes null for PRESERVE_FILE_ATTRIBUTES when the flag is off; CommandLine's
     * varargs constructor drops nulls, so the option is simply left out. ReadFileCommand and
     * ReadFilesCommand give the same options, and only the path lets parse tell them apart again.
     */
    private static CommandLine toCommandLine(Command command) throws IOException {
        if (command instanceof ReadFileCommand) {
            ReadFileCommand cmd = (ReadFileCommand) command;
            return new CommandLine(cmd.path, READ,
                    (cmd.preserveAttributes) ? PRESERVE_FILE_ATTRIBUTES : null);
        }
        if (command instanceof ReadFilesCommand) {
            ReadFilesCommand cmd = (ReadFilesCommand) command;
            return new CommandLine(cmd.path, READ,
                    (cmd.preserveAttributes) ? PRESERVE_FILE_ATTRIBUTES : null);
        }
        if (command instanceof ReadDirectoryCommand) {
            ReadDirectoryCommand cmd = (ReadDirectoryCommand) command;
            return new CommandLine(cmd.path, READ, RECURSIVE,
                    (cmd.preserveAttributes) ? PRESERVE_FILE_ATTRIBUTES : null);
        }
        if (command instanceof WriteFileCommand) {
            WriteFileCommand cmd = (WriteFileCommand) command;
            return new CommandLine(cmd.path, WRITE,
                    (cmd.preserveAttributes) ? PRESERVE_FILE_ATTRIBUTES : null);
        }
        if (command instanceof WriteDirectoryCommand) {
            WriteDirectoryCommand cmd = (WriteDirectoryCommand) command;
            return new CommandLine(cmd.path, WRITE, RECURSIVE,
                    (cmd.preserveAttributes) ? PRESERVE_FILE_ATTRIBUTES : null);
        }
        // Any Command subtype not matched above is rejected, with the command's own string
        // appended to the message.
        throw new IOException(commandStrings[1] + command);
    }

    /**
     * Only static methods are offered, so instances are blocked.
     */
    private CommandFormat() {
    }

    // Decodes an XOR-obfuscated string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 75;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Both messages are built once when the class loads; index 0 reports a line with neither READ
     * nor WRITE, and index 1 an unsupported command type.
     */
    private static final String[] commandStrings = { decode(""), decode("") };

}
