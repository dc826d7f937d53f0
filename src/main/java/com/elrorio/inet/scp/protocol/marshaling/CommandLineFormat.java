/*
 * Tokenizes and renders SCP command lines. parse reads whitespace-separated tokens, checks the
 * first against a fixed header word, and collects option letters from option tokens. The first
 * other token starts the path, and the rest of the input, trimmed and unquoted, becomes the path.
 * At least one option must be found, and a missing path becomes an empty string. format joins the
 * option values and puts them before the path using a fixed pattern.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Quoting;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

public class CommandLineFormat {

    public static CommandLine parse(String commandLine) throws IOException {
        boolean deployMode = CodecBase.deployMode;
        StringReader reader = new StringReader(commandLine);
        // Empty or blank input makes readToken return null, and equalsIgnoreCase(null) is false,
        // so such input fails here with an IOException.
        checkHeader(readToken(reader));

        List<CommandOption> options = new LinkedList<CommandOption>();
        String token; String path = null;
        // The loop ends when readToken reaches end of input and returns null.
        while (!isNull(token = readToken(reader))) {
            if (isOptionArg(token)) {
                addOptionChars(token, options);
            } else if (path == null) {
                // readRemainder consumes the reader to its end, so once the path is taken the next
                // readToken returns null and the loop stops.
                path = readRemainder(token, reader);
            } else {
                throw new IOException(lineFormatStrings[4] + token);
            }
        }
        // A line with no recognized option letters is rejected even if it has a header and a path.
        requireOptions(options);

        CommandLine line = new CommandLine((path == null ? "" : path), options);
        if (Message.flag) {
            CodecBase.deployMode = !deployMode;
        }
        return line;
    }

//@formatter:off
    public static String format(CommandLine line, boolean space) {
        String options = joinOptions(line.options, space);
        String arg = quotePathIfSpaced(line.path);
        // Pattern slot 1 takes the joined options and slot 2 the path, so options are always
        // rendered before the path.
        return String.format(lineFormatStrings[2], options, arg);
    }

    /**
     * Leading whitespace is skipped. The token then runs until the next whitespace character, and
     * that character is consumed too, which is why readRemainder puts a separator back.
     */
    private static String readToken(StringReader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        int next = reader.read();

        // Skip whitespace chars
        while (!isEndOfStream(next) && Character.isWhitespace((char) next)) {
            next = reader.read();
        }
        if (isEndOfStream(next)) {
            return null;
        }

        // Read the next token
        do {
            builder.append((char) next);
            next = reader.read();
        } while (!(isEndOfStream(next) || Character.isWhitespace((char) next)));
        // After the do-while at least one character has been appended, so this returns a non-empty
        // token.
        return builder.length() > 0 ? builder.toString() : null;
    }

    private static boolean isEndOfStream(int character) {
        return character == -1;
    }

    private static boolean isOptionArg(String token) {
        return token.startsWith("");
    }

    /**
     * Unknown option characters make optionFor throw and are dropped without error. Repeated
     * letters are added again, and if every letter is dropped the token adds nothing.
     */
    private static void addOptionChars(String token, List<CommandOption> options) {
        // skip the first character
        for (int i = 1; i < token.length(); i++) {
            char ch = token.charAt(i);
            try {
                options.add(CommandOption.optionFor(ch));
            } catch (Exception e) {
                // ignore the option character
            }
        }
    }

    /**
     * The space appended here replaces the whitespace readToken consumed after the first token.
     * For example, "a  b" gives the token "a" with " b" left in the reader, so "a" + " " + " b"
     * rebuilds "a  b". When the token ended at end of input, the added space is trimmed off.
     */
    private static String readRemainder(String firstToken, StringReader reader)
            throws IOException {
        StringBuilder builder = new StringBuilder(firstToken);

        builder.append(' ');
        int next;
        while (!isEndOfStream(next = reader.read())) {
            builder.append((char) next);
        }

        // Trimming removes the trailing space added above and any trailing whitespace in the input
        // before unquoting.
        String path = builder.toString().trim();
        return Quoting.unquote(path, "", "");
    }

    private static void checkHeader(String header) throws IOException {
        // The header is compared without regard to case; on mismatch the message includes the
        // token that was seen.
        if (!lineFormatStrings[1].equalsIgnoreCase(header)) {
            throw new IOException(lineFormatStrings[0] + header);
        }
    }
//@formatter:on

    private static void requireOptions(List<CommandOption> options) throws IOException {
        if (options.isEmpty()) {
            throw new IOException(lineFormatStrings[5]);
        }
    }

    private static void requirePath(String path) throws IOException {
        if (path == null) {
            throw new IOException(lineFormatStrings[3]);
        }
    }

    private static boolean isNull(String token) {
        return token == null;
    }

    /**
     * The separator goes in only between items when space is true: count++ > 0 skips it before the
     * first option, so three options get two separators. With space false the option values are
     * joined directly.
     */
    private static String joinOptions(List<CommandOption> options, boolean space) {
        StringBuilder builder = new StringBuilder("");

        int count = 0;
        for (CommandOption option : options) {
            if (count++ > 0 && space) {
                builder.append(lineFormatStrings[6]);
            }
            builder.append(option.value);
        }
        return builder.toString();
    }

    private static String quotePathIfSpaced(String path) {
        return path.contains(" ")
               ? ("" + path + "")
               : path;
    }

    private CommandLineFormat() {
    }

    // Decodes an XOR-obfuscated string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character is XORed with one of five fixed keys chosen by its position modulo 5,
            // and the result is interned.
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Indices as used: 0 bad-header message, 1 header word, 2 format pattern, 3 missing-path
     * message, 4 extra-token message, 5 no-options message, 6 option separator.
     */
    private static final String[] lineFormatStrings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

}
