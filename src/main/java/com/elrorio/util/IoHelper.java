/*
 * Static helpers for byte, character, file, socket and URL input and output: chunked copying,
 * reading an exact count or everything, reading up to a delimiter, and loading and storing
 * properties as UTF-8. Most of the higher-level methods open a file or stream, pass it to one of
 * the copy or read loops, and then close it, either with try-with-resources or through a
 * closeQuietly overload in a finally block. Each closeQuietly variant ignores null and logs a
 * close failure as a warning instead of rethrowing. The warning text and the logger name come from
 * the static strings table built when the class loads.
 */
package com.elrorio.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.Channel;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;

public class IoHelper {

    /**
     * Same value that read() returns at end of stream; the loops below test the literal -1 rather
     * than this constant.
     */
    public static final int EOF = -1;

    /**
     * Filled once by the static initializer; indices 0 to 6, 8 and 9 are close-failure log
     * messages and index 7 is the logger name, so the array order fixes each entry's meaning.
     */
    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // Each entry goes through decode, so the table holds only decoded, interned strings.
            strings[i] = decode(encoded[i]);
        }
    }

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private IoHelper() {
    }

    /**
     * Delegates to ExceptionUtils; the conversion itself happens there.
     */
    public static IOException toIOException(Throwable throwable) {
        return ExceptionUtils.toIOException(throwable);
    }

    /**
     * Java picks the most specific overload at compile time, so this AutoCloseable version runs
     * only for types that match no narrower overload below. Catching Throwable means even Errors
     * thrown by close are logged, not propagated.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable throwable) {
            logWarning(strings[8], throwable);
        }
    }

    public static void closeQuietly(InputStream inputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Throwable throwable) {
            logWarning(strings[5], throwable);
        }
    }

    public static void closeQuietly(OutputStream outputStream) {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Throwable throwable) {
            logWarning(strings[5], throwable);
        }
    }

    /**
     * Input is closed before output; each close catches its own failure, so a failing input close
     * still lets the output close run.
     */
    public static void closeQuietly(InputStream inputStream, OutputStream outputStream) {
        closeQuietly(inputStream);
        closeQuietly(outputStream);
    }

    public static void closeQuietly(Reader reader) {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (Throwable throwable) {
            logWarning(strings[6], throwable);
        }
    }

    public static void closeQuietly(Writer writer) {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (Throwable throwable) {
            logWarning(strings[9], throwable);
        }
    }

    public static void closeQuietly(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Throwable throwable) {
            logWarning(strings[1], throwable);
        }
    }

    public static void closeQuietly(ServerSocket serverSocket) {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Throwable throwable) {
            logWarning(strings[1], throwable);
        }
    }

    public static void closeQuietly(DatagramSocket datagramSocket) {
        try {
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        } catch (Throwable throwable) {
            logWarning(strings[1], throwable);
        }
    }

    /**
     * An HTTP connection is released with disconnect rather than close; failures are logged the
     * same way.
     */
    public static void disconnectQuietly(HttpURLConnection httpURLConnection) {
        try {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        } catch (Throwable throwable) {
            logWarning(strings[3], throwable);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable throwable) {
            logWarning(strings[0], throwable);
        }
    }

    public static void closeQuietly(RandomAccessFile randomAccessFile) {
        try {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
        } catch (Throwable e) {
            logWarning(strings[2], e);
        }
    }

    public static void closeQuietly(Channel channel) {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (Throwable throwable) {
            logWarning(strings[4], throwable);
        }
    }

    /**
     * Writes only bytesRead bytes each pass because a read may fill the buffer partly. For
     * example, 2500 bytes with a 1024 buffer, if each read fills it, go as 1024, 1024 and 452, and
     * 2500 is returned. Neither stream is flushed or closed; the caller keeps ownership of both.
     */
    public static long copy(InputStream inputStream, OutputStream outputStream, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        long totalBytesRead;
        int bytesRead;
        for (totalBytesRead = 0L; (bytesRead = inputStream.read(buffer)) != -1; totalBytesRead += (long) bytesRead) {
            outputStream.write(buffer, 0, bytesRead);
        }
        return totalBytesRead;
    }

    public static long copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Uses a default buffer of 1024 bytes.
        return copy(inputStream, outputStream, 1024);
    }

    public static long copyToFile(InputStream inputStream, File file, int bufferSize) throws IOException {
        // Files.newOutputStream with no options creates the file or truncates an existing one.
        // Only the file stream is closed here; the input stream stays open for the caller.
        try (OutputStream outputStream = Files.newOutputStream(file.toPath())) {
            return copy(inputStream, outputStream, bufferSize);
        }
    }

    public static long copyToFile(InputStream inputStream, File file) throws IOException {
        return copyToFile(inputStream, file, 1024);
    }

    public static long copyFileToStream(File file, OutputStream outputStream, int bufferSize) throws IOException {
        // The file stream is closed on exit, but the caller's output stream is left open and
        // unflushed.
        try (InputStream inputStream = Files.newInputStream(file.toPath())) {
            return copy(inputStream, outputStream, bufferSize);
        }
    }

    public static long copyFileToStream(File file, OutputStream outputStream) throws IOException {
        return copyFileToStream(file, outputStream, 1024);
    }

    /**
     * Character counterpart of the byte copy: it writes only the chars actually read and returns
     * the total char count.
     */
    public static long copy(Reader reader, Writer writer, int bufferSize) throws IOException {
        char[] buffer = new char[bufferSize];
        long totalCharsRead;
        int charsRead;
        for (totalCharsRead = 0L; (charsRead = reader.read(buffer)) != -1; totalCharsRead += (long) charsRead) {
            writer.write(buffer, 0, charsRead);
        }
        return totalCharsRead;
    }

    /**
     * readLine strips line terminators and newLine writes the platform separator, so line endings
     * become the platform's, and a last line without a terminator gains one. The writer is flushed
     * but not closed.
     */
    public static void copyLines(BufferedReader reader, BufferedWriter writer) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            writer.write(line);
            writer.newLine();
        }
        writer.flush();
    }

    /**
     * Try-with-resources closes the output first and then the input, even when copying throws; the
     * destination is truncated before writing.
     */
    public static long copyFile(File source, File destination) throws IOException {
        try (InputStream inputStream = Files.newInputStream(source.toPath());
             OutputStream outputStream = Files.newOutputStream(destination.toPath())) {
            return copy(inputStream, outputStream);
        }
    }

    public static File transferFile(File source, File destination) throws IOException {
        FileChannel sourceChannel = null;
        WritableByteChannel destinationChannel = null;
        try {
            // The channel comes from the FileInputStream, and closing the channel also closes that
            // stream.
            sourceChannel = new FileInputStream(source).getChannel();
            destinationChannel = Channels.newChannel(Files.newOutputStream(destination.toPath()));
            // Asks for the whole file, from position 0 up to its current size, in one transferTo
            // call.
            sourceChannel.transferTo(0L, sourceChannel.size(), destinationChannel);
            return destination;
        } finally {
            // Both channels are closed quietly here whether or not the transfer threw; closing the
            // channel from Channels.newChannel also closes the wrapped file stream.
            closeQuietly(sourceChannel);
            closeQuietly(destinationChannel);
        }
    }

    public static long downloadToFile(URL url, File file) throws IOException {
        // url.openStream is shorthand for openConnection().getInputStream(), and both streams are
        // closed on exit.
        try (InputStream inputStream = url.openStream();
             OutputStream outputStream = Files.newOutputStream(file.toPath())) {
            return copy(inputStream, outputStream);
        }
    }

    public static long uploadFile(File sourceFile, URL destinationUrl) throws IOException {
        try (InputStream fileInputStream = Files.newInputStream(sourceFile.toPath());
             OutputStream outputStream = destinationUrl.openConnection().getOutputStream()) {
            return copy(fileInputStream, outputStream);
        }
    }

    /**
     * Turns end of stream into an EOFException instead of returning -1. Because read() already
     * yields 0 to 255, the mask leaves the value unchanged; a byte 0xFF comes back as 255.
     */
    public static int readUnsignedByte(InputStream inputStream) throws IOException {
        int readByte = inputStream.read();
        if (readByte == -1) {
            throw new EOFException();
        }
        return readByte & 0xff;
    }

    public static byte[] readFully(byte[] buffer, InputStream inputStream) throws IOException {
        return readFully(buffer, 0, buffer.length, inputStream);
    }

    /**
     * Loops because a single read may return fewer bytes than asked. For example, a length of 10
     * may arrive as 6 and then 4. It fills buffer from offset to offset+length and returns the
     * same array; a length of 0 returns without reading. If the stream ends early, EOFException is
     * thrown after part of the range has already been overwritten.
     */
    public static byte[] readFully(byte[] buffer, int offset, int length, InputStream inputStream) throws IOException {
        while (length > 0) {
            int bytesRead = inputStream.read(buffer, offset, length);
            if (bytesRead == -1) {
                throw new EOFException();
            }
            offset += bytesRead;
            length -= bytesRead;
        }
        return buffer;
    }

    /**
     * Copies one byte per read() call, so an unbuffered stream costs one call per byte; an empty
     * stream gives an empty array.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int readByte;
        while ((readByte = inputStream.read()) != -1) {
            byteArrayOutputStream.write(readByte);
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static String readString(InputStream inputStream, Charset charset) throws IOException {
        // Decodes all bytes at once, so a multibyte character is never split across reads.
        return new String(readAllBytes(inputStream), charset);
    }

    /**
     * Appends one char per read() call until end of stream; the reader is not closed.
     */
    public static String readString(Reader reader) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        int readChar;
        while ((readChar = reader.read()) != -1) {
            stringBuilder.append((char) readChar);
        }
        return stringBuilder.toString();
    }

    /**
     * Sets no size limit, so only the delimiter or end of input stops reading. The method returns
     * the collected bytes, or null when the stream was already at its end.
     */
    public static byte[] readUntil(InputStream inputStream, byte[] expectedBytes, boolean matchOnEof) throws IOException {
        ByteMatcher buffer = new ByteMatcher(64);
        return readUntil(inputStream, buffer, expectedBytes, matchOnEof, Integer.MAX_VALUE) != -1 ? buffer.toArray() : null;
    }

    // Reads until expectedBytes, end of input or bufferSize bytes; unless matchOnEof is set, a trailing
    // expectedBytes is removed again. Returns -1 only when nothing could be read.
    public static int readUntil(InputStream inputStream, ByteMatcher buffer, byte[] expectedBytes, boolean matchOnEof, int bufferSize) throws IOException {
        boolean bytesWereRead = false;
        int bytesReadCount = 0;
        int byteRead;
        while ((byteRead = inputStream.read()) != -1) {
            bytesWereRead = true;
            ++bytesReadCount;
            buffer.append((byte) byteRead);
            boolean expectedReached = false;
            int expectedBytesIndex = 0;
            // After a byte matches the first delimiter byte, this loop keeps reading while each
            // next byte matches the next delimiter byte, appending every byte it reads. On a
            // mismatch, the mismatching byte is already in the buffer.
            while (byteRead != -1 && byteRead == (expectedBytes[expectedBytesIndex] & 0xff)) {
                // a partial match that breaks off may still end in a whole expectedBytes
                if (++expectedBytesIndex == expectedBytes.length || buffer.endsWith(expectedBytes)) {
                    expectedReached = true;
                    break;
                }
                byteRead = inputStream.read();
                if (byteRead != -1) {
                    ++bytesReadCount;
                    buffer.append((byte) byteRead);
                }
            }
            // The size limit is tested only after a matching run, so the count can exceed
            // bufferSize by up to one delimiter length minus one. The endsWith test catches a
            // delimiter completed by an outer-loop byte. Example: with delimiter "ab" and input
            // "xaab", the second 'a' breaks the run, and then 'b' makes the buffer end in "ab".
            if (byteRead == -1 || expectedReached || bytesReadCount >= bufferSize || buffer.endsWith(expectedBytes)) {
                break;
            }
        }
        // The trim depends only on the buffer's end, so a delimiter reached together with the size
        // limit is also removed. In the "xaab" example, the buffer becomes "xa" and 2 is returned.
        // The count covers only bytes read in this call, while the buffer may already have held
        // data.
        if (!matchOnEof && bytesWereRead && buffer.endsWith(expectedBytes)) {
            buffer.setCount(buffer.getCount() - expectedBytes.length);
            bytesReadCount -= expectedBytes.length;
        }
        // -1 means the very first read hit end of stream; an empty match still returns a count of
        // 0 or more.
        return bytesWereRead ? bytesReadCount : -1;
    }

    /**
     * Sets no size limit, so only expectedStr or end of input stops reading.
     */
    public static int readUntil(Reader reader, StringBuffer buffer, String expectedStr, boolean matchOnEof) throws IOException {
        return readUntil(reader, buffer, expectedStr, matchOnEof, Integer.MAX_VALUE);
    }

    // Reads until expectedStr, end of input or bufferSize chars; unless matchOnEof is set, a trailing
    // expectedStr is removed again. Returns -1 only when nothing could be read.
    public static int readUntil(Reader reader, StringBuffer buffer, String expectedStr, boolean matchOnEof, int bufferSize) throws IOException {
        boolean charsWereRead = false;
        int charsReadCount = 0;
        int charRead;
        while ((charRead = reader.read()) != -1) {
            charsWereRead = true;
            ++charsReadCount;
            buffer.append((char) charRead);
            boolean expectedReached = false;
            int expectedStrIndex = 0;
            // The mask with 0xffff leaves a char unchanged. Matching then works like the byte
            // version: each following char must equal the next char of expectedStr.
            while (charRead != -1 && charRead == (expectedStr.charAt(expectedStrIndex) & 0xffff)) {
                // a partial match that breaks off may still end in a whole expectedStr
                if (++expectedStrIndex == expectedStr.length() || endsWith(buffer, expectedStr)) {
                    expectedReached = true;
                    break;
                }
                charRead = reader.read();
                if (charRead != -1) {
                    ++charsReadCount;
                    buffer.append((char) charRead);
                }
            }
            // Same stop rules as the byte version: end of input, a full match, the size limit, or
            // a buffer that now ends with expectedStr.
            if (charRead == -1 || expectedReached || charsReadCount >= bufferSize || endsWith(buffer, expectedStr)) {
                break;
            }
        }
        // Like the byte version, this removes a trailing expectedStr and subtracts its length from
        // the count of chars read in this call.
        if (!matchOnEof && charsWereRead && buffer.toString().endsWith(expectedStr)) {
            buffer.delete(buffer.length() - expectedStr.length(), buffer.length());
            charsReadCount -= expectedStr.length();
        }
        return charsWereRead ? charsReadCount : -1;
    }

    private static boolean endsWith(StringBuffer buffer, String suffix) {
        // Searches only from the last possible start position, so any hit means the buffer ends
        // with suffix. For example, for buffer "xaab" and suffix "ab", the search starts at 2 and
        // finds it there. A suffix longer than the buffer gives -1.
        return buffer.indexOf(suffix, buffer.length() - suffix.length()) != -1;
    }

    public static Properties loadProperties(InputStream inputStream, Properties defaults) throws IOException {
        // Keys missing from the result fall back to defaults; the input is read as UTF-8, not the
        // ISO-8859-1 that Properties.load(InputStream) uses. The stream is not closed.
        Properties properties = new Properties(defaults);
        properties.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        return properties;
    }

    public static void storeProperties(Properties properties, String comments, OutputStream outputStream) throws IOException {
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
        // The writer is flushed but not closed, because closing it would also close the caller's
        // stream, and it may still hold buffered encoded output.
        properties.store(outputStreamWriter, comments);
        outputStreamWriter.flush();
    }

    public static byte[] readAllBytesAndClose(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The stream is closed in the finally block even if copying throws, and a close
            // failure is only logged.
            copy(inputStream, outputStream);
            return outputStream.toByteArray();
        } finally {
            closeQuietly(inputStream);
        }
    }

    public static String readStringAndClose(Reader reader) throws IOException {
        try {
            StringWriter stringWriter = new StringWriter();
            // Collects the text in a StringWriter and closes the reader quietly in finally.
            copy(reader, stringWriter, 1024);
            return stringWriter.toString();
        } finally {
            closeQuietly(reader);
        }
    }

    public static byte[] readFileBytes(File inputFile) throws IOException {
        // Ownership of the stream passes to readAllBytesAndClose, which closes it.
        InputStream inputStream = Files.newInputStream(inputFile.toPath());
        return readAllBytesAndClose(inputStream);
    }

    public static String readFileString(File inputFile, Charset charset) throws IOException {
        try (InputStream inputStream = Files.newInputStream(inputFile.toPath())) {
            // The reader is closed by readStringAndClose, which closes this stream too.
            // Try-with-resources then closes it again, and a second close of a closed stream has
            // no effect.
            InputStreamReader reader = new InputStreamReader(inputStream, charset);
            return readStringAndClose(reader);
        }
    }

    public static Properties loadPropertiesAndClose(InputStream inputStream, Properties defaults) throws IOException {
        try {
            return loadProperties(inputStream, defaults);
        } finally {
            closeQuietly(inputStream);
        }
    }

    public static Properties loadPropertiesFile(File inputFile, Properties defaults) throws IOException {
        // The stream is handed to loadPropertiesAndClose, which closes it after loading.
        InputStream fileInputStream = Files.newInputStream(inputFile.toPath());
        return loadPropertiesAndClose(fileInputStream, defaults);
    }

    public static Properties loadPropertiesResource(Class clazz, String resourceName, Properties defaults) throws IOException {
        // getResourceAsStream resolves the name relative to clazz's package unless it starts with
        // a slash.
        InputStream resourceInputStream = clazz.getResourceAsStream(resourceName);
        return loadPropertiesAndClose(resourceInputStream, defaults);
    }

    /**
     * Closes the caller's stream after writing, so the stream cannot be used afterwards.
     */
    public static void writeBytes(byte[] data, OutputStream outputStream) throws IOException {
        try {
            outputStream.write(data);
            outputStream.flush();
        } finally {
            closeQuietly(outputStream);
        }
    }

    /**
     * No explicit flush is needed, because Writer.close flushes first; the writer is always
     * closed.
     */
    public static void writeString(String data, Writer writer) throws IOException {
        try {
            writer.write(data);
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * Flushes before the finally block closes both streams, input first.
     */
    public static void copyAndClose(InputStream inputStream, OutputStream outputStream) throws IOException {
        try {
            copy(inputStream, outputStream, 1024);
            outputStream.flush();
        } finally {
            closeQuietly(inputStream, outputStream);
        }
    }

    public static File writeBytesToFile(byte[] data, File outputFile) throws IOException {
        // writeBytes writes, flushes and closes this stream; the file is returned for chaining.
        OutputStream outputStream = Files.newOutputStream(outputFile.toPath());
        writeBytes(data, outputStream);
        return outputFile;
    }

    public static File writeStreamToFile(InputStream inputStream, File outputFile) throws IOException {
        // The file stream is closed by try-with-resources, and the caller's input stream is then
        // closed quietly in finally.
        try (OutputStream outputStream = Files.newOutputStream(outputFile.toPath())) {
            copy(inputStream, outputStream, 1024);
        } finally {
            closeQuietly(inputStream);
        }
        return outputFile;
    }

    public static void copyFileToStreamAndClose(File inputFile, OutputStream outputStream) throws IOException {
        // Closes both the file stream and the caller's output stream, the latter quietly.
        try (InputStream inputStream = Files.newInputStream(inputFile.toPath())) {
            copy(inputStream, outputStream, 1024);
            outputStream.flush();
        } finally {
            closeQuietly(outputStream);
        }
    }

    public static void copyToFile(String data, File outputFile, Charset charset) throws IOException {
        try (OutputStream outputStream = Files.newOutputStream(outputFile.toPath())) {
            // writeString closes this writer and, through it, the file stream; the later
            // try-with-resources close then has no effect.
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, charset);
            writeString(data, writer);
        }
    }

    public static void storePropertiesAndClose(Properties properties, String comments, OutputStream outputStream) throws IOException {
        try {
            // storeProperties has already flushed its writer; this flushes the stream itself
            // before the quiet close.
            storeProperties(properties, comments, outputStream);
            outputStream.flush();
        } finally {
            closeQuietly(outputStream);
        }
    }

    public static void storePropertiesToFile(Properties properties, String comments, File outputFile) throws IOException {
        // Ownership of the new stream passes to storePropertiesAndClose, which closes it.
        OutputStream outputStream = Files.newOutputStream(outputFile.toPath());
        storePropertiesAndClose(properties, comments, outputStream);
    }

    private static void logWarning(String message, Throwable throwable) {
        // Logger.getLogger returns the same named logger on each call, so looking it up every time
        // creates no new loggers.
        java.util.logging.Logger.getLogger(strings[7]).log(Level.WARNING, message, throwable);
    }

    // XORs each character with a repeating five-character key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0, length = chars.length; index < length; index++) {
            char c = chars[index];
            // Each position's index modulo 5 picks its key character, so positions 0, 5, 10 and so
            // on use the same one; applying the same XOR again restores the input.
            switch (index % 5) {
                case 0: {
                    c ^= 'B';
                    break;
                }
                case 1: {
                    c ^= 'l';
                    break;
                }
                case 2: {
                    c ^= '~';
                    break;
                }
                case 3: {
                    c ^= 'c';
                    break;
                }
                default: {
                    c ^= '@';
                    break;
                }
            }
            chars[index] = c;
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }
}
