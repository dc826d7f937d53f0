/*
 * Reads one value by trying a list of ObjectReader strategies in turn and returning the first that
 * succeeds. Each attempt gets its own stream from the shared StreamSource through readWith, and
 * that stream is closed when the attempt ends. isReadable defers to the stream source. When every
 * reader throws, only the last exception is kept and turned into an IOException.
 */
package com.elrorio.util.io;

import com.elrorio.util.Checks;
import com.elrorio.util.ExceptionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class FallbackSource<T> implements Source<T> {

    private final StreamSource streams;
    /**
     * The list order is the order readers are tried; the constructor stores the given list itself
     * rather than a copy.
     */
    private final List<ObjectReader<T>> readers;
    private static final String[] strings;

    // XOR-decodes the string constants
    static {
        String[] encoded = {"", ""};
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 84;
                        break;
                    case 1:
                        key = 71;
                        break;
                    case 2:
                        key = 35;
                        break;
                    case 3:
                        key = 13;
                        break;
                    default:
                        key = 30;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            encoded[index] = new String(chars).intern();
        }
        strings = encoded;
    }

    public FallbackSource(StreamSource streams, List<ObjectReader<T>> readers) {
        Checks.checkNotNull(streams);
        this.streams = streams;
        Checks.checkNotNull(readers);
        this.readers = readers;
    }

    /**
     * Arrays.asList wraps the caller's array, so the list is fixed-size and backed by that array.
     */
    @SafeVarargs
    public FallbackSource(StreamSource streams, ObjectReader<T>... readers) {
        this(streams, Arrays.asList(readers));
    }

    @Override
    public boolean isReadable() {
        return streams.readAllowed();
    }

    @Override
    public T read() throws IOException {
        // With an empty reader list the loop never runs and error stays null, so what is thrown
        // then is decided by ExceptionUtils.toIOException's handling of null.
        Exception error = null;
        for (ObjectReader<T> reader : readers) {
            try {
                return readWith(reader);
            } catch (Exception e) {
                error = e;
            }
        }
        throw ExceptionUtils.toIOException(error);
    }

    private T readWith(ObjectReader<T> reader) throws IOException {
        // try-with-resources closes the stream fetched for this attempt whether the reader returns
        // or throws, so the next reader asks the source for its stream again.
        try (InputStream in = streams.getInputStream()) {
            return reader.read(in);
        }
    }

    @Override
    public String toString() {
        return strings[1] +
                streams +
                strings[0] + readers +
                '}';
    }
}
