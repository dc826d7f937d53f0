/*
 * Extends Session with a host public key field and a toString that reports the message and packet
 * codecs, both identification strings, both key-exchange init messages, the algorithms, the
 * session id and the host key. The labels it prints are built once, when the class loads, by
 * passing each entry of a fixed array through decode.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.IdentificationString;

import java.security.PublicKey;
import java.util.Arrays;

public class ClientSession extends Session {

    /**
     * Public and not final, so it stays null until something assigns it; toString then prints it
     * as "null" through string concatenation.
     */
    public PublicKey hostKey;

    private static final String[] texts;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        texts = new String[encoded.length];
        // Each label keeps its array index, and toString picks labels by index rather than in
        // array order.
        for (int index = 0; index < encoded.length; index++) {
            texts[index] = decode(encoded[index]);
        }
    }

    public ClientSession(MessageCodec messageCodec, IdentificationString clientIdentificationString, IdentificationString serverIdentificationString) {
        super(messageCodec, clientIdentificationString, serverIdentificationString);
    }

    @Override
    public String toString() {
        // Arrays.toString lists the session id's elements instead of the array's identity, and
        // gives "null" when sessionId is null.
        return texts[0] + messageCodec +
               texts[8] + packetCodec +
               texts[3] + clientIdentificationString +
               texts[7] + serverIdentificationString +
               texts[5] + clientKexInitMessage +
               texts[2] + serverKexInitMessage +
               texts[4] + algorithms +
               texts[1] + Arrays.toString(sessionId) +
               texts[6] + hostKey +
               '}';
    }

    // Decodes an XOR-masked string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int mask;
            // The mask repeats every five characters, so position 7 gives 7 % 5 = 2 and uses case
            // 2, the mask 47.
            switch (position % 5) {
                case 0:
                    mask = 5;
                    break;
                case 1:
                    mask = 5;
                    break;
                case 2:
                    mask = 47;
                    break;
                case 3:
                    mask = 32;
                    break;
                default:
                    mask = 106;
                    break;
            }
            chars[position] = (char) (chars[position] ^ mask);
        }
        // intern hands back the pooled instance, so equal labels share one String object.
        return new String(chars).intern();
    }
}
