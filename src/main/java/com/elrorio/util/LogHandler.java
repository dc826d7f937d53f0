/*
 * Wraps one PrintStream for line output; write flushes after every line so the line appears at
 * once.
 */
package com.elrorio.util;

import java.io.PrintStream;

/**
 * Writes the lines of a {@link Logger} to a {@link PrintStream}.
 */
final class LogHandler {

    private final PrintStream stream;
    private boolean closed;

    static LogHandler forStream(PrintStream stream) {
        return new LogHandler(stream);
    }

    private LogHandler(PrintStream stream) {
        this.stream = stream;
    }

    void write(String line) {
        stream.println(line);
        stream.flush();
    }

    /**
     * Sets the flag and closes the stream; write does not consult isClosed, so callers must check
     * it themselves.
     */
    void close() {
        closed = true;
        stream.close();
    }

    boolean isClosed() {
        return closed;
    }

    PrintStream getStream() {
        return stream;
    }
}
