/*
 * Checked lifecycle failure; wrap returns an existing LifecycleException unchanged and puts any
 * other cause inside a new one.
 */
package com.elrorio.util.state;

public class LifecycleException extends Exception {

    public static int counter;

    private static final long serialVersionUID = 1L;

    public static LifecycleException wrap(Throwable cause) {
        // A LifecycleException cause comes back as it is rather than getting nested.
        return cause instanceof LifecycleException ? (LifecycleException) cause : new LifecycleException(cause);
    }

    public LifecycleException(String message) {
        super(message);
    }

    public LifecycleException(Throwable cause) {
        super(cause);
    }
}
