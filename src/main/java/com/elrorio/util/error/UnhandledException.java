package com.elrorio.util.error;

/**
 * Raised when an error handler was required to have handled an error but has none.
 */
public class UnhandledException extends Exception {

    /**
     * Has neither message nor cause; the type alone signals the condition.
     */
    private static final long serialVersionUID = 1L;
}
