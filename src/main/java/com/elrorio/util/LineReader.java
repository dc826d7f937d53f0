package com.elrorio.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A utility class for reading lines from an {@link InputStream}. Handles specified line delimiters.
 */
public class LineReader extends FilterInputStream {

    private char[] delim = new char[] { '\r','\n' };
    private boolean hasDelimiter = false;
    private boolean endOfStream = false;

    /**
     * Constructs a new {@link LineReader} instance, using the default CR LF delimiter.
     * @param in stream to read data from.
     */
    public LineReader(InputStream in) {
        super(in);
    }

    /**
     * Constructs a new {@link LineReader} instance, using the specified delimiter.
     * @param in stream to read data from.
     * @param delim specific delimiter used to determine the end of the line.
     */
    public LineReader(InputStream in, char[] delim) {
        this(in);
        this.delim = delim;
    }

    /**
     * Indicates whether the last line read included a delimiter.
     *
     * @return {@code true} if the last line read included a delimiter, {@code false} otherwise
     */
    public boolean hasDelimiter() {
        return hasDelimiter;
    }

    /**
     * Reads a line of text from the specified {@link InputStream}, using the specified {@link String} value
     * to decode the byte value into a sting. This method will block until a line is read or the end of the stream
     * if reached.
     * <p>
     * If the end of the stream was reached by an earlier call, a {@code null} value is returned.
     *
     * @param charsetName the name of the {@link Charset} to use to map bytes to characters.
     * @return the text of the file line or {@code null} if the end of the stream has been reached.
     */
    public String readLine(String charsetName) throws IOException {
        hasDelimiter = false;

        int count = 0;
        ByteBuffer bytes = new ByteBuffer();

        if (endOfStream) {
            return null;
        }

        while (!endOfStream) {
            int data = in.read();
            if (data == -1) {
                endOfStream = true;
                break;
            }
            bytes.append((byte)data);
            if (data == delim[count]) {
                count++;
            } else {
                // restart matching, the current byte may begin a new delimiter
                count = 0;
                if (data == delim[count]) {
                    count++;
                }
            }
            if (count == delim.length) {
                hasDelimiter = true;
                break;
            }
        }

        byte[] byteArray;
        if (hasDelimiter) {
            if (endOfStream && bytes.length() == delim.length) {
                return null;
            } else if (endOfStream) {
                byteArray = new byte[bytes.length() - delim.length];
            } else {
                byteArray = new byte[bytes.length() - delim.length];
            }
        } else {
            byteArray = new byte[bytes.length()];
        }

        System.arraycopy(bytes.toByteArray(), 0, byteArray, 0, byteArray.length);

        return (charsetName != null) ? new String(byteArray, Charset.forName(charsetName))
            : new String(byteArray, Charset.defaultCharset());
    }

    /**
     * Reads a line of text from the specified {@link InputStream}, using the default system {@link String} value
     * to decode the byte value into a sting. This method will block until a line is read or the end of the stream
     * if reached.
     * <p>
     * If the end of the stream was reached by an earlier call, a {@code null} value is returned.
     *
     * @return the text of the file line or {@code null} if the end of the stream has been reached.
     */
    public String readLine() throws IOException {
        return readLine(null);
    }

}
