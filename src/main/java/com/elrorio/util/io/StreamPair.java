/*
 * Holds an optional input stream and an optional output stream and offers them as a StreamSource.
 * Either may be null: readAllowed and writeAllowed report which is present, and the getters throw
 * IOException for a missing stream instead of returning null. The same stream objects are returned
 * on every call, so closing one closes it for every later caller too.
 */
package com.elrorio.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamPair implements StreamSource {

    private final InputStream input;
    private final OutputStream output;
    private static final String[] strings;

    // XOR-decodes the string constants
    static {
        String[] encoded = {"", "", ""};
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 98;
                        break;
                    case 1:
                        key = 38;
                        break;
                    case 2:
                        key = 33;
                        break;
                    case 3:
                        key = 87;
                        break;
                    default:
                        key = 75;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            encoded[index] = new String(chars).intern();
        }
        strings = encoded;
    }

    /**
     * Nulls are accepted here: a null input gives a write-only pair and a null output a read-only
     * one.
     */
    public StreamPair(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    @Override
    public boolean writeAllowed() {
        return output != null;
    }

    @Override
    public boolean readAllowed() {
        return input != null;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (input == null) {
            throw new IOException(strings[0]);
        }
        return input;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (output == null) {
            // Both getters raise their IOException with the same message, strings[0].
            throw new IOException(strings[0]);
        }
        return output;
    }

    @Override
    public String toString() {
        return strings[2] +
                input +
                strings[1] + output +
                '}';
    }
}
