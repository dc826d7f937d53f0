/*
 * Holds the outcome of a finished key exchange (digest, shared secret, exchange hash and server
 * host key) and turns it into a KeyFactory once the caller supplies a session identifier. The
 * constructor rejects null for the first three values but accepts a null host key. toString prints
 * the digest and host key but masks both byte arrays with asterisks.
 */
package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.digest.Digest;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.KeyFactory;
import com.elrorio.util.Checks;

import java.security.PublicKey;

public class KeyExchangeResult {

    public final Digest hash;
    public final byte[] sharedSecret;
    public final byte[] exchangeHash;
    public final PublicKey hostKey;

    public KeyExchangeResult(Digest hash, byte[] sharedSecret, byte[] exchangeHash, PublicKey hostKey) {
        Checks.checkNotNull(hash);
        this.hash = hash;
        Checks.checkNotNull(sharedSecret);
        this.sharedSecret = sharedSecret;
        Checks.checkNotNull(exchangeHash);
        this.exchangeHash = exchangeHash;
        this.hostKey = hostKey;
    }

    /**
     * The session id is a parameter rather than a field, so the caller decides which id goes into
     * the factory; this method passes its own array references without copying them.
     */
    public KeyFactory asKeyFactory(byte[] sessionId) {
        return new KeyFactory(hash, sharedSecret, exchangeHash, sessionId);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(messages[2]).append(hash);
        // The shared secret and exchange hash are never printed; only fixed asterisks stand in for
        // them.
        sb.append(messages[1]).append("****");
        sb.append(messages[3]).append("****");
        sb.append(messages[0]).append(hostKey).append('}');
        return sb.toString();
    }

    private static final String[] messages;

    // Decodes the string constants used by toString().
    static {
        String[] encoded = { "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int offset = 0; offset < encoded.length; offset++) {
            char[] bytes = encoded[offset].toCharArray();
            int index = 0;
            for (int max = bytes.length; max > index; index++) {
                int key;
                // The XOR key repeats every five characters: index 7 gives 7 % 5 = 2 and key 7,
                // and index 9 falls to the default key 109.
                switch (index % 5) {
                    case 0:
                        key = 17;
                        break;
                    case 1:
                        key = 40;
                        break;
                    case 2:
                        key = 7;
                        break;
                    case 3:
                        key = 27;
                        break;
                    default:
                        key = 109;
                }
                bytes[index] = (char) (bytes[index] ^ key);
            }
            // Interning makes every decoded constant the canonical pooled String instance.
            decoded[offset] = new String(bytes).intern();
        }
        messages = decoded;
    }
}
