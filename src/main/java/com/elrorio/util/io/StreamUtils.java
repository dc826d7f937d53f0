/*
 * Reads or writes an object by trying a list of format handlers in turn against a StreamSource.
 * Each attempt opens a fresh stream and closes it afterwards, whatever the outcome. The first
 * handler that finishes without throwing wins. Only when all fail does the caller get an
 * IOException, and the individual failures are discarded.
 */
package com.elrorio.util.io;

import com.elrorio.util.IoHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    private static final String message = decode("");

    @SafeVarargs
    public static <T> T readAny(StreamSource source, ObjectReader<T> ... readers)
            throws IOException {

        for (ObjectReader<T> reader : readers) {
            try {
                // Each reader gets a new stream, so every attempt starts from the beginning of the
                // source. Errors from opening the stream are caught just like errors from the
                // reader.
                return readWith(source.getInputStream(), reader);
            } catch (Throwable ignore) { /*try the next reader*/}
        }

        // Also reached when no readers are passed at all.
        throw new IOException(message);
    }

    @SafeVarargs
    public static <T> void writeAny(T t, StreamSource target, ObjectWriter<T> ... writers)
            throws IOException {

        for (ObjectWriter<T> writer : writers) {
            try {
                // Each writer gets a freshly opened output stream from the target.
                writeWith(t, target.getOutputStream(), writer);
                return;
            } catch (Throwable ignore) {/*try the next writer*/}
        }

        throw new IOException(message);
    }

    public static <T> T readWith(InputStream in, ObjectReader<T> reader) throws Exception {
        try {
            return reader.read(in);
        } finally {
            // Runs on success and failure alike, so the reader itself need not close the stream.
            IoHelper.closeQuietly(in);
        }
    }

    public static <T> void writeWith(T t, OutputStream out, ObjectWriter<T> writer) throws IOException{
        try {
            writer.write(t, out);
        } finally {
            IoHelper.closeQuietly(out);
        }
    }

    private StreamUtils() {}

    // XOR-decodes a string constant
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
