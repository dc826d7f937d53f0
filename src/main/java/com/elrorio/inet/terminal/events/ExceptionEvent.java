/*
 * Wraps an Exception as a terminal event and passes it to a TerminalListener through accept, which
 * calls the listener's exception callback with this event. Whether the constructor rejects a null
 * exception depends on the shared static flag sanityCheckDisabled, which CommandEvent also reads.
 */
package com.elrorio.inet.terminal.events;

import com.elrorio.inet.terminal.TerminalListener;

public class ExceptionEvent implements TerminalEvent {

    private Exception exception;
    /**
     * Shared, mutable switch; while it is true the constructor skips its null check and stores a
     * null exception as given.
     */
    public static boolean sanityCheckDisabled;
    private static final String messages;


    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int i = 0;

        while(true) {
            if (length > i) {
                // Each character is XORed with the key character at position i % 5, so the
                // five-character key repeats along the string.
                chars[i] = (char)(chars[i] ^ "9I\\%{".charAt(i % 5));
                ++i;
                continue;
            }

            messages = (new String(chars)).intern();
            break;
        }
    }

    public ExceptionEvent(Exception exception) {
        if (!sanityCheckDisabled) {
            if (exception == null)
                throw new NullPointerException(messages);
        }
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    public void accept(TerminalListener listener) {
        listener.onExceptionEvent(this);
    }
}
