/*
 * Reads and writes the SCP directory-start line. read takes one line and splits it on single
 * spaces: the first field is the mode, the second is skipped, and the rest of the line is the
 * name, so names may contain spaces. write prints mode and name with a fixed pattern in UTF-8,
 * ending with a newline.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.DirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.util.ExceptionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class DirectoryMessageCodec extends CodecBase {

    @Override
    public Message read(InputStream in) throws IOException {
        try {
            String line = readLine(in);
            Scanner scanner = new Scanner(line).useDelimiter(" ");
            String mode = scanner.next();
            scanner.next(); // skip the second field
            // skip(" ") needs exactly one space after the second field. A line that ends there
            // makes skip throw, and that exception is rethrown as an IOException below.
            String name = scanner.skip(" ").nextLine();
            return new DirectoryMessage(name, mode);
        } catch (Exception e) {
            // Scanner failures such as too few fields are unchecked exceptions, so this catch
            // turns them into IOExceptions for callers.
            throw ExceptionUtils.toIOException(e);
        }
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        // The cast throws ClassCastException if any message other than a DirectoryMessage is
        // passed.
        DirectoryMessage directory = (DirectoryMessage) message;
        out.write(String.format(lineFormat, directory.directoryMode, directory.directoryName)
                .getBytes(StandardCharsets.UTF_8));
        out.write('\n');
    }

    // Decodes an XOR-obfuscated string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String lineFormat = decode("");

}
