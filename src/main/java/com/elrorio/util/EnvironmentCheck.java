/*
 * Reads the Java specification version once, at construction; an empty message then means the
 * runtime passed.
 */
package com.elrorio.util;

/**
 * Verifies at start-up that the runtime can carry the library: a Java 8 or later platform.
 */
public class EnvironmentCheck {

    private final String message;

    public EnvironmentCheck() {
        String version = System.getProperty("java.specification.version", "");
        message = isJava8OrLater(version) ? "" : "Java 8 or later is required, found " + version;
    }

    private static boolean isJava8OrLater(String version) {
        try {
            String[] parts = version.split("\\.");
            int major = Integer.parseInt(parts[0]);
            // Handles both numbering schemes: "1.8" has major 1 and passes on its second part,
            // while "11" passes on the major alone. "1" or an empty string fails.
            return major > 1 || parts.length > 1 && Integer.parseInt(parts[1]) >= 8;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isValid() {
        return message.isEmpty();
    }

    public String getMessage() {
        return message;
    }
}
