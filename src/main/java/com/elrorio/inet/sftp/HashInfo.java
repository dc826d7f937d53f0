/*
 * Pairs a hash algorithm name with the digest bytes it produced, as returned by
 * FileService.hashOf. Both fields are checked non-null and are public final. The array reference
 * is stored as given, so later changes to the caller's array show through this object. toString
 * prints the bytes with Arrays.toString between two labels decoded at class load.
 */
package com.elrorio.inet.sftp;

import com.elrorio.util.Checks;

import java.util.Arrays;

public class HashInfo {

    private static final String[] labels = {decode(""), decode("")};

    public final String algorithmName;
    public final byte[] hash;

    public HashInfo(String algorithmName, byte[] hash) {
        Checks.checkNotNull(algorithmName);
        this.algorithmName = algorithmName;
        Checks.checkNotNull(hash);
        this.hash = hash;
    }

    @Override
    public String toString() {
        // Arrays.toString prints signed byte values, so the bytes 0x0f and 0xff appear as [15,
        // -1].
        return labels[1] + algorithmName + '\'' + labels[0] + Arrays.toString(hash) + '}';
    }

    // Restores a string stored XOR-obfuscated with a five-value rolling key.
    private static String decode(String encoded) {
        // Each character is XORed with the key for its index modulo 5, for example index 2 uses
        // 50. The result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
