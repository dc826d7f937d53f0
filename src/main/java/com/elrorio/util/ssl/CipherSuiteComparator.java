/*
 * Orders cipher suite names by which substrings they contain. A name containing fallbackMarker
 * sorts after a name that lacks it. Otherwise the first preferredTokens entry found in exactly one
 * of the two names puts that name first.
 */
package com.elrorio.util.ssl;

import java.util.Comparator;

public class CipherSuiteComparator implements Comparator<String> {

    /**
     * Array position sets priority: an earlier token decides the order before any later one is
     * checked.
     */
    private static final String[] preferredTokens = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    private static final String fallbackMarker = decode("");

    @Override
    public int compare(String o1, String o2) {
        for (String token : preferredTokens) {
            // Negating sends the name that holds fallbackMarker later. If only o1 has it,
            // compareByToken gives -1 and compare returns 1.
            int result = compareByToken(o1, o2, fallbackMarker);
            if (result != 0) {
                return -result;
            }
            result = compareByToken(o1, o2, token);
            if (result != 0) {
                return result;
            }
        }
        // No check told the two names apart, so they count as equal.
        return 0;
    }

    /**
     * Returns -1 when only o1 contains the given substring, 1 when only o2 does, and 0 when both
     * or neither do. The parameter name aside, compare also passes preferred tokens here.
     */
    private int compareByToken(String o1, String o2, String fallbackMarker) {
        boolean s1HasFallbackMarker = o1.contains(fallbackMarker);
        boolean s2HasFallbackMarker = o2.contains(fallbackMarker);
        if (s1HasFallbackMarker && !s2HasFallbackMarker) {
            return -1;
        }
        if (!s1HasFallbackMarker && s2HasFallbackMarker) {
            return 1;
        }
        return 0;
    }

    // Strings are kept XOR-encoded in the class file
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // A one-character input gets an extra XOR with 0x2f at index 0 before the loop applies its
        // own key.
        if (chars.length < 2) {
            chars[0] ^= 0x2f;
        }
        // Each char is XORed with a key picked by its index modulo 5. For example, index 7 gives 7
        // % 5 = 2 and key 8. Interning lets equal results share one instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
