package com.elrorio.util.log;

import java.io.OutputStream;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * A handler writing to a stream that it hands out and leaves open: each record is flushed at once,
 * closing only flushes (the owner of the stream closes it).
 */
public class LogStreamHandler
    extends StreamHandler {

    private final OutputStream output;

    public LogStreamHandler(OutputStream output, Formatter formatter) {
        super(output, formatter);
        this.output = output;
    }

    /**
     * StreamHandler does not expose its stream, so it is kept here.
     */
    public OutputStream getOutputStream() {
        return output;
    }

    @Override
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        // Flushed per record so output appears at once rather than when the buffer fills.
        flush();
    }

    @Override
    public synchronized void close() {
        // Unlike StreamHandler.close, this neither writes the formatter's tail nor closes the
        // stream.
        flush();
    }

}
