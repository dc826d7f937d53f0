package com.elrorio.b;

/**
 * Control flag read by the converter; normally false.
 */
final class BuildFlags {

    /**
     * Mutable and package-private; nothing in this class sets it, so it starts false.
     */
    static boolean enabled;

    private BuildFlags() {
    }
}
