package com.elrorio.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A flexible logger that wraps an underlying {@link PrintStream} {@link LogHandler} object.
 */
public class Logger {

    /** Mask applied to the stored texts. */
    private static final int[] MASK = {32, 107, 96, 100, 17};

    private static final String[] TEXTS = decode(new String[] {"", "", ""}, MASK);

    private final LogHandler handler;
    private Level level;
    private boolean showLevel = true;
    private boolean showTimestamp = true;

    /**
     * Restores texts which are stored XOR-masked with the given mask.
     */
    private static String[] decode(String[] encoded, int[] mask) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                chars[position] ^= mask[position % mask.length];
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Constructs a new {@link Logger} instance using the specified level/stream combination.
     *
     * @param level the logger {@link Level}. Messages with a lower priority than this value are suppressed. This
     * value must be non-null.
     * @param stream the logger {@link PrintStream}.
     */
    public Logger(Level level, PrintStream stream) {
        Checks.checkNotNull(level);
        Checks.checkNotNull(stream);

        this.level = level;
        handler = LogHandler.forStream(stream);
    }

    /**
     * Constructs a new single stream logger at {@link Level#OFF}, which suppresses all messages.
     *
     * @param stream the logger {@link PrintStream}.
     */
    public Logger(PrintStream stream) {
        this(Level.OFF, stream);
    }

    /**
     * Closes the {@link PrintStream} being used.
     */
    public synchronized void close() {
        handler.close();
    }

    /**
     * Indicates whether this {@link Logger} instances is closed.
     */
    public synchronized boolean isClosed() {
        return handler.isClosed();
    }

    /**
     * The verbosity level of this {@link Logger} instance. Messages with a lower priority than this value are
     * suppressed.
     */
    public synchronized Level getLevel() {
        return level;
    }

    /**
     * Changes the verbosity level of this {@link Logger} instance. Messages with a lower priority than this value
     * are suppressed.
     *
     * @param level the new logger {@link Level}
     */
    public synchronized void setLevel(Level level) {
        Checks.checkNotNull(level);

        this.level = level;
    }

    /**
     * Logs the specified message, using the specified level. The message may not be logged if it is at a lower
     * priority than {@link #getLevel()}.
     *
     * @param level the message {@link Level}
     * @param message the message to log. This may be {@code null}.
     */
    public synchronized void log(Level level, String message) {
        Checks.checkNotNull(level);

        if (isClosed() || level.equals(Level.OFF) || this.level.compareTo(level) > 0)
            return;

        String logMessage = "";
        if (showTimestamp)
            logMessage += new SimpleDateFormat(TEXTS[0]).format(new Date(System.currentTimeMillis())) + " ";
        if (showLevel)
            logMessage += level + " ";
        logMessage += message;

        handler.write(logMessage);
    }

    /**
     * Logs the specified message at {@link Level#FINE}. The message is not logged if {@link #getLevel()} is
     * {@link Level#INFO}, {@link Level#ERROR} or {@link Level#OFF}.
     *
     * @param message the message to log.
     */
    public synchronized void fine(String message) {
        log(Level.FINE, message);
    }

    /**
     * Logs the specified message at {@link Level#INFO}. The message is not logged if {@link #getLevel()} is
     * {@link Level#ERROR} or {@link Level#OFF}.
     *
     * @param message the message to log. This may be {@code null}.
     */
    public synchronized void info(String message) {
        log(Level.INFO, message);
    }

    /**
     * Logs the specified message at {@link Level#ERROR}.
     *
     * @param message the error message to log.
     */
    public synchronized void error(String message) {
        log(Level.ERROR, message);
    }

    /**
     * Logs the specified {@link Throwable} and message at {@link Level#ERROR}.
     *
     * @param message the error message to log.
     * @param throwable throwable containing stack trace to log. This must be non-{@code null}.
     */
    public synchronized void error(String message, Throwable throwable) {
        StringWriter errorStringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(errorStringWriter));
        error(((message != null) ? message : (throwable.getMessage() != null ? throwable.getMessage() : "")) +
            " " + errorStringWriter.toString());
    }

    /**
     * Logs the specified {@link Throwable} at {@link Level#ERROR}.
     *
     * @param throwable throwable containing stack trace to log. This must be non-{@code null}.
     */
    public synchronized void error(Throwable throwable) {
        error(throwable.getMessage(), throwable);
    }

    /**
     * Gets the logger {@link PrintStream}.
     *
     * @return the logger {@link PrintStream}.
     */
    public PrintStream getStream() {
        return handler.getStream();
    }

    @Override
    public synchronized String toString() {
        return TEXTS[2] + level + TEXTS[1];
    }

    public boolean isShowLevel() {
        return showLevel;
    }

    public boolean isShowTimestamp() {
        return showTimestamp;
    }

    public void setShowLevel(boolean showLevel) {
        this.showLevel = showLevel;
    }

    public void setShowTimestamp(boolean showTimestamp) {
        this.showTimestamp = showTimestamp;
    }

    /**
     * Represents a logging level.
     */
    public static final class Level implements Comparable {

        /** Mask applied to the stored level names. */
        private static final int[] NAME_MASK = {60, 87, 45, 29, 58};

        private static final String[] NAMES = decode(new String[] {"", "", "", ""}, NAME_MASK);

        /**
         * Fine grain information. Printed at {@code level} FINE.
         */
        public static final Level FINE = new Level(NAMES[1], 1);

        /**
         * Informational messages. Printed at {@code level} INFO.
         */
        public static final Level INFO = new Level(NAMES[0], 2);

        /**
         * Error or exception messages. Printed at {@code level} ERROR.
         */
        public static final Level ERROR = new Level(NAMES[2], 3);

        /**
         * Turns logging off. Messages logged at this level are never written.
         */
        public static final Level OFF = new Level(NAMES[3], 4);

        private String name;
        private int value;

        /**
         * Logger level constructor given level name and value.
         *
         * @param name level name
         * @param value level value
         */
        protected Level(String name, int value) {
            Checks.checkNotNull(name);

            this.name = name;
            this.value = value;
        }

        /**
         * Gets the name of this level.
         *
         * @return level name
         */
        public String getName() {
            return name;
        }

        public int intValue() {
            return value;
        }

        @Override
        public int hashCode() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }

        /** {@inheritDoc}
         *
         * @param o reference object with which to compare.
         * @throws java.lang.NullPointerException if the specified object reference is {@code null}
         */
        @Override
        public int compareTo(Object o) {
            Level level = (Level) o;
            return value > level.value ? 1 : value < level.value ? -1 : 0;
        }
    }
}
