/*
 * Converts the times line between text and a TimeMessage in milliseconds. read parses four
 * numbers, folding each seconds and microseconds pair into one millisecond value, and write splits
 * each value back into a pair.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.inet.scp.protocol.messages.TimeMessage;
import com.elrorio.util.ExceptionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The times line: modification seconds, microseconds, access seconds, microseconds.
 */
public class TimeMessageCodec extends CodecBase {

    @Override
    public Message read(InputStream in) throws IOException {
        try {
            // The delimiter is a single space, so two spaces in a row give an empty token and
            // nextLong fails.
            Scanner scanner = new Scanner(readLine(in)).useDelimiter(" ");
            // Seconds are scaled up and microseconds cut down to whole milliseconds: "12 345678"
            // gives 12000 + 345 = 12345.
            long modified = scanner.nextLong() * 1000 + scanner.nextLong() / 1000;
            long accessed = scanner.nextLong() * 1000 + scanner.nextLong() / 1000;
            return new TimeMessage(modified, accessed);
        } catch (Exception e) {
            // Any parse failure, such as a missing or non-numeric field, leaves as an IOException.
            throw ExceptionUtils.toIOException(e);
        }
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        TimeMessage time = (TimeMessage) message;
        // Splits milliseconds again: 12345 writes seconds 12 and microseconds 345 * 1000 = 345000,
        // so sub-millisecond digits read earlier are not restored.
        String line = String.format("%d %d %d %d\n", time.modificationDate / 1000, time.modificationDate % 1000 * 1000,
                time.accessDate / 1000, time.accessDate % 1000 * 1000);
        out.write(line.getBytes(StandardCharsets.UTF_8));
    }
}
