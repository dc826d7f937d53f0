package com.elrorio.util.error;

/**
 * Executed by {@link Context#execute} on the {@link Command2 Commands} registered for its class, until one handles it.
 */
public interface CommandHandler<H extends Command2> {

    /** @return <code>true</code> if the command handled it and no further command is to be asked */
    boolean handle(H command, Context context) throws Exception;

    /** Called when no registered command handled it. */
    void complete() throws Exception;
}
