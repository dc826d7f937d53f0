package com.elrorio.inet.finger;

/**
 * This class represents an error during a Finger session.
 */
public class FingerException extends Exception {
    /**
     * Constructs a new instanc of the <tt>FingerException</tt> class.
     * @param msg The exception message.
     */
    public FingerException(String msg) {
        super(msg);
    }

    /**
     * Constructs a new instanc of the <tt>FingerException</tt> class.
     * @param msg The exception message.
     * @param t The <tt>Throwable</tt> that caused the exception.
     */
    public FingerException(String msg, Throwable t) {
        super(msg, t);
    }

    /**
     * Constructs a new instanc of the <tt>FingerException</tt> class.
     * @param t The <tt>Throwable</tt> that caused the exception.
     */
    public FingerException(Throwable t) {
        super(t.getMessage() != null ? t.getMessage() : t.toString(), t);
    }

    public static boolean checkFlag;
}
