package com.elrorio.util.keys;

/** Holds the control flag that the key codecs read; its normal value is false. */
public class KeyFlags {

    /**
     * Public, static and mutable: one setting for the whole JVM.
     */
    public static boolean flag = false;

    private KeyFlags() {
    }
}
