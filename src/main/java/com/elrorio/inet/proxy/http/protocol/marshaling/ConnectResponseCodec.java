/*
 * Parses the status line of an HTTP proxy reply into a ConnectResponse; write does nothing. read
 * takes one CRLF-delimited line, skips its first space-separated token, reads an integer status
 * code, and keeps the rest of the line as the description. The public static readLine is usable on
 * its own and raises EOFException when the stream ends before a line is found. After parsing, read
 * may flip MessageCodec.enabled, depending on the SFTP Message flag.
 */
package com.elrorio.inet.proxy.http.protocol.marshaling;

import com.elrorio.inet.proxy.http.protocol.messages.ConnectResponse;
import com.elrorio.inet.proxy.http.protocol.messages.Message;
import com.elrorio.util.IoHelper;
import com.elrorio.util.io.Codec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class ConnectResponseCodec implements Codec<Message> {

    private static final String eofMessage;

    // XOR-decoded message string
    static {
        // One literal is decoded with the same position-cycled XOR key used in the other codecs,
        // here 95, 10, 69, 75 and 96.
        char[] chars = "".toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int key;
            switch (k % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[k] = (char) (chars[k] ^ key);
        }
        eofMessage = new String(chars).intern();
    }

    private static final byte[] crlf = {'\r', '\n'};

    @Override
    public Message read(InputStream input) throws IOException {
        boolean enabled = MessageCodec.enabled;
        String line = readLine(input);
        Scanner scanner = new Scanner(line).useDelimiter(" ");

        // The first token is skipped; a non-numeric second token makes nextInt throw
        // InputMismatchException.
        scanner.next();
        int statusCode = scanner.nextInt();
        // For the line "X 200 Connection established", nextLine gives " Connection established"
        // and substring(1) drops the leading space; for "X 200", nothing remains, so the
        // description is empty.
        String statusDescription = scanner.hasNextLine() ? scanner.nextLine().substring(1) : "";

        ConnectResponse connectResponse = new ConnectResponse(statusCode, statusDescription);
        // The flip uses the value of enabled read at the start of this call, so the flag is not
        // read twice.
        if (com.elrorio.inet.sftp.protocol.messages.Message.flag)
            MessageCodec.enabled = !enabled;
        return connectResponse;
    }

    @Override
    public void write(Message message, OutputStream output) {
    }

    public static String readLine(InputStream input) throws IOException {
        byte[] bytes = IoHelper.readUntil(input, crlf, false);
        // A null result from readUntil is taken as end of stream.
        if (bytes == null)
            throw new EOFException(eofMessage);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

}
