/*
 * Holds an RSA signature as its raw byte blob and prints it as a prefix, the blob in hex, and a
 * closing brace. The prefix is computed once in the static initializer from a literal, one
 * character at a time, and then reused by every instance.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.util.Checks;
import com.elrorio.util.HexCodec;

public class RsaSignature extends Signature {
    /**
     * Keeps the caller's array itself, not a copy, so mutating that array afterwards changes what
     * this object holds and prints.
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
                    key = 18;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The interned result is the single prefix instance that all RsaSignature objects share.
        text = new String(chars).intern();
    }

//<editor-fold desc="Initialization">

    public RsaSignature(byte[] blob) {
        Checks.checkNotNull(blob);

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
