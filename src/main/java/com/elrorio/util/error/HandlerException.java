package com.elrorio.util.error;

/**
 * Error handed to and rethrown by an {@link AbstractTypedErrorHandler}.
 */
public class HandlerException extends Exception {

    /**
     * Fixed so serialized instances stay readable after compatible class changes.
     */
    private static final long serialVersionUID = 1L;
}
