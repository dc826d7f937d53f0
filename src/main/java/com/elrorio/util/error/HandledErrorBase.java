package com.elrorio.util.error;

/**
 * Base of the error handlers: bound to a {@link Context}, remembers whether an error was handed to it.
 */
public abstract class HandledErrorBase {

    /**
     * Static and mutable: one setting for all handlers in the JVM.
     */
    public static boolean IS_DEBUG;

    protected final Context context;
    /**
     * Only ever set to true here; nothing in this class clears it.
     */
    protected boolean handled;

    protected HandledErrorBase(Context context) {
        this.context = context;
    }

    public boolean isHandled() {
        return handled;
    }

    protected void setHandled() {
        handled = true;
    }
}
