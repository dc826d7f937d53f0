/*
 * Checked exception for dispatch failures; wrap converts any caught exception, returning one of
 * this type as is instead of nesting it.
 */
package com.elrorio.util.dispatch;

public class DispatchException extends Exception {

    private static final long serialVersionUID = 1L;

    public static DispatchException wrap(Exception ex) {
        return ex instanceof DispatchException ? (DispatchException) ex : new DispatchException(ex);
    }

    public DispatchException() {
    }

    public DispatchException(String message) {
        super(message);
    }

    public DispatchException(Throwable cause) {
        super(cause);
    }
}
