/*
 * Stores one failure, with an optional message, and marks the handler handled through the base
 * class. Subclasses call ensureHandled to require that a failure was recorded, then throwIfError
 * to rethrow it inside a HandledException.
 */
package com.elrorio.util.error;

import com.elrorio.util.Checks;

public abstract class AbstractErrorHandler extends HandledErrorBase {

    protected String message;
    protected Throwable cause;

    protected AbstractErrorHandler(Context context) {
        super(context);
    }

    /**
     * Shortcut for handleWithMessage with no message, so throwIfError later uses the cause-only
     * HandledException constructor.
     */
    public void handle(Throwable cause) {
        handleWithMessage(null, cause);
    }

    public void handleWithMessage(String message, Throwable cause) {
        this.message = message;
        Checks.checkNotNull(cause);
        this.cause = cause;
        setHandled();
    }

    protected void throwIfError() throws HandledException {
        if (IS_DEBUG || cause != null) {
            // Picks the message-bearing constructor only when handleWithMessage stored a non-null
            // message.
            throw message != null ? new HandledException(message, cause) : new HandledException(cause);
        }
    }

    protected void ensureHandled() throws UnhandledException {
        if (!handled) {
            throw new UnhandledException();
        }
    }
}
