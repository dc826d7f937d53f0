/*
 * Holds a DSA signature as its raw byte blob and renders it for logs as a prefix, the blob in hex,
 * and a closing brace. The static initializer builds the prefix once by transforming each
 * character of a literal, so toString only concatenates.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.util.Checks;
import com.elrorio.util.HexCodec;

public class DsaSignature extends Signature {

    /**
     * Assigned by reference in the constructor, so later writes to the caller's array also change
     * this signature and its toString output.
     */
    public final byte[] blob;
    private static final String text;

    static {
        // each character is XOR-ed with a key chosen by its position
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so every DsaSignature shares one String instance for the prefix.
        text = new String(chars).intern();
    }

//<editor-fold desc="Initialization">

    public DsaSignature(byte[] blob) {
        Checks.checkNotNull(blob);

        // Stored only after the argument check has run.
        this.blob = blob;
    }

//</editor-fold>

//<editor-fold desc="Object">

    @Override
    public String toString() {
        return text + HexCodec.toHex(blob) + '}';
    }

//</editor-fold>
}
