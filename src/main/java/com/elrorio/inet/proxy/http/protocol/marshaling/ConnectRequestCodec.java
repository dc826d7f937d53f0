/*
 * Encodes an HTTP proxy CONNECT request as US-ASCII text, and has no reading side: read always
 * returns null. write builds a request line from the host and port, adds a credentials header when
 * a username is present, and appends a closing text. The static MessageCodec.enabled, read once
 * per call, decides between writing these bytes and toggling the SFTP Message flag instead;
 * ConnectResponseCodec flips that static value.
 */
package com.elrorio.inet.proxy.http.protocol.marshaling;

import com.elrorio.inet.proxy.http.protocol.messages.ConnectRequest;
import com.elrorio.inet.proxy.http.protocol.messages.Message;
import com.elrorio.util.Base64Format;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ConnectRequestCodec implements Codec<Message> {

    private static final String[] strings;

    // XOR-decoded message strings
    static {
        // This uses the same decoding loop as in Socks5ProxyService, with its own five-value key,
        // and fills four slots in order 0, 1, 2, 3.
        String[] decoded = new String[4];
        int index = 0;
        String encoded = "";
        int step = -1;
        while (true) {
            char[] chars = encoded.toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 5) {
                    case 0:
                        key = 28;
                        break;
                    case 1:
                        key = 9;
                        break;
                    case 2:
                        key = 43;
                        break;
                    case 3:
                        key = 15;
                        break;
                    default:
                        key = 39;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            String value = new String(chars).intern();
            switch (step) {
                case 0:
                    decoded[index] = value;
                    index = 2;
                    encoded = "";
                    step = 1;
                    continue;
                case 1:
                    decoded[index] = value;
                    index = 3;
                    encoded = "";
                    step = 2;
                    continue;
                case 2:
                    decoded[index] = value;
                    strings = decoded;
                    break;
                default:
                    decoded[index] = value;
                    index = 1;
                    encoded = "";
                    step = 0;
                    continue;
            }
            break;
        }
    }

    @Override
    public Message read(InputStream input) {
        return null;
    }

    @Override
    public void write(Message message, OutputStream output) throws IOException {
        // Reading the flag once keeps the header choice and the write choice consistent within
        // this call.
        boolean enabled = MessageCodec.enabled;
        ConnectRequest connectRequest = (ConnectRequest) message;

        // strings[2] takes the host and then the port, in that order.
        StringBuilder stringBuilder = new StringBuilder(String.format(strings[2], connectRequest.host, connectRequest.port));

        // The header is added only when a username is set; with no username, the request is sent
        // without it.
        if (!enabled && connectRequest.username != null) {
            String clearTextCredentials = String.format(
                    strings[1],
                    connectRequest.username, (enabled || connectRequest.password != null) ? connectRequest.password : ""
            );
            // The formatted credentials are encoded as US-ASCII bytes, Base64-encoded, and placed
            // into strings[0].
            stringBuilder.append(String.format(strings[0], Base64Format.formatData(clearTextCredentials.getBytes(StandardCharsets.US_ASCII))));
        }
        // The closing text is appended whether or not a credentials header was added.
        stringBuilder.append(strings[3]);

        if (!enabled)
            output.write(stringBuilder.toString().getBytes(StandardCharsets.US_ASCII));
        if (enabled)
            com.elrorio.inet.sftp.protocol.messages.Message.flag = !com.elrorio.inet.sftp.protocol.messages.Message.flag;
    }

}
