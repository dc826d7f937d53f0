/*
 * Handles the SCP end-of-directory marker, a single newline byte. read takes exactly one byte and
 * fails unless it is 10. write emits that one byte and ignores the message contents.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.EndDirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.util.io.bytes.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EndDirectoryMessageCodec extends CodecBase {

    @Override
    public Message read(InputStream in) throws IOException {
        // Masking with 0xff compares the byte as an unsigned value from 0 to 255.
        int nextByte = ByteCodec.readByte(in) & 0xff;
        if (nextByte != 10) {
            // Any byte other than a newline is a protocol error here; nothing more is read, so the
            // rest of the stream stays untouched.
            throw new IOException(endMessageText);
        }
        return new EndDirectoryMessage();
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        out.write('\n');
    }

    // Decodes an XOR-obfuscated string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String endMessageText = decode("");

}
