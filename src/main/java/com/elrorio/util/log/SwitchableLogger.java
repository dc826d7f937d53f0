/*
 * A Logger that writes through exactly one LogStreamHandler using SimpleFormatter, aimed at
 * standard output, a file opened for appending, or any stream given later. The public addHandler
 * and removeHandler do nothing, so handlers change only through the super calls inside this class.
 * setLevel keeps the logger and its handler at the same level. The static state field is shared
 * with SimpleFormatter.
 */
package com.elrorio.util.log;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SwitchableLogger
    extends Logger {

    /**
     * The one handler this logger writes through; replaceOutput swaps it.
     */
    private LogStreamHandler handler;
    /**
     * Shared by every instance and read by SimpleFormatter.format, replaceOutput and
     * removeHandlers; whether it is zero chooses between their branches.
     */
    public static int state;

    public static SwitchableLogger create(Level lvl) {
        return new SwitchableLogger(
            new LogStreamHandler(System.out, new SimpleFormatter()),
            lvl
        );
    }

    /**
     * The stream opens in append mode, so existing log content is kept; an unopenable file throws
     * here.
     */
    public static SwitchableLogger create(File file, Level lvl)
        throws Exception {
        return new SwitchableLogger(
            new LogStreamHandler(
                new FileOutputStream(file, true),
                new SimpleFormatter()
            ),
            lvl
        );
    }

    public static SwitchableLogger create(Path path, Level lvl)
        throws Exception {
        return create(path.toFile(), lvl);
    }

    public SwitchableLogger(LogStreamHandler handler, Level lvl) {
        // A random name keeps each instance unrelated to named loggers, and the null is the
        // resource bundle name.
        super(UUID.randomUUID().toString(), null);
        removeHandlers();
        super.addHandler(handler);
        // This must come before setLevel, because the overridden setLevel uses this.handler.
        this.handler = handler;
        setLevel(lvl);
    }

    /**
     * Ignores outside attempts to add handlers, so output goes only through the managed handler.
     */
    @Override
    public void addHandler(Handler handler) throws SecurityException {
        // do nothing
    }

    @Override
    public void removeHandler(Handler handler) throws SecurityException {
        // do nothing
    }

    @Override
    public void setLevel(Level newLevel) throws SecurityException {
        super.setLevel(newLevel);
        this.handler.setLevel(newLevel);
    }

    public void replaceOutput(OutputStream output) {
        int current = state;
        Checks.checkNotNull(output);
        // The old handler is closed and then detached through super, since the overridden
        // removeHandler ignores calls.
        this.handler.close();
        super.removeHandler(this.handler);
        this.handler = new LogStreamHandler(output, new SimpleFormatter());

        Level level = getLevel();
        // When state is zero, a logger with no level of its own gives the new handler OFF instead
        // of null.
        this.handler.setLevel(current == 0 ? (level != null ? level : Level.OFF) : level);

        super.addHandler(this.handler);
        if (current != 0) {
            Message.flag = !Message.flag;
        }
    }

    /**
     * Returns the current handler's stream, so after replaceOutput it is the new stream.
     */
    public OutputStream getOutputStream() {
        return handler.getOutputStream();
    }

    public void closeOutput() {
        OutputStream output = getOutputStream();
        // Closes the stream but leaves the handler attached, and any exception during the close is
        // not propagated.
        IoHelper.closeQuietly(output);

    }

    /**
     * Uses super.removeHandler because the override in this class ignores calls.
     */
    private void removeHandlers() {
        int current = state;
        for (Handler handler : getHandlers()) {
            super.removeHandler(handler);
            if (current != 0) {
                return;
            }
            if (current != 0) {
                break;
            }
        }
        // Stops records from also reaching the parent's handlers, so each one is written only
        // once.
        setUseParentHandlers(false);
    }

}
