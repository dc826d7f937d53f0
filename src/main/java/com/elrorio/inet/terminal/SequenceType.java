package com.elrorio.inet.terminal;

/**
 * Form of a control sequence that starts with ESC: tells when the sequence is complete, its parameters and its
 * canonical form, by which the <code>CommandSet</code> finds its command.
 */
public interface SequenceType {

    /**
     * Must report complete before getParameters or getCanonicalForm can read the sequence.
     */
    boolean isComplete(StringBuffer str);

    int[] getParameters(StringBuffer str);

    /**
     * Must yield the exact key the CommandSet stores, such as ESC [ H.
     */
    String getCanonicalForm(StringBuffer str);
}
