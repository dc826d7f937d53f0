package com.elrorio.util;

/**
 * Library-wide switch read by the control flow of the utility classes; zero is the normal setting.
 */
public final class Config {

    /**
     * Static, so a change applies to every user in the process.
     */
    public static int flag;

    private Config() {
    }
}
