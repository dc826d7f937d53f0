/*
 * Derives per-direction IVs, encryption keys and integrity keys of any requested length from the
 * shared secret, session id and exchange hash. Each public method passes a different letter byte,
 * 'A' through 'F', to derive, so every key comes from a distinct hash input. Every derivation
 * resets and reuses the single hasher, so calls on one instance must not overlap.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.digest.Digest;
import com.elrorio.util.ArrayUtils;
import com.elrorio.util.Checks;
import com.elrorio.util.io.GrowableByteArray;

import java.io.IOException;
import java.util.Arrays;

public class KeyFactory {

    private static final byte ivClientToServerLetter = 0x41; // A
    private static final byte ivServerToClientLetter = 0x42; // B
    private static final byte encryptionKeyClientToServerLetter = 0x43; // C
    private static final byte encryptionKeyServerToClientLetter = 0x44; // D
    private static final byte integrityKeyClientToServerLetter = 0x45; // E
    private static final byte integrityKeyServerToClientLetter = 0x46; // F

    private final Digest hasher;
    private final byte[] sharedSecret;
    private final byte[] sessionId;
    private final byte[] exchangeHash;

    private static final String[] strings = new String[5];

    static {
        String[] oldStrings = {"", "", "", "", ""};

        for (int n = 0; n < oldStrings.length; n++) {
            char[] oldString = oldStrings[n].toCharArray();
            int oldLength = oldString.length;

            for (int i = 0; i < oldLength; i++)
                oldString[i] = (char) (oldString[i] ^ ((i % 5 == 0) ? 59 : ((i % 5 == 1) ? 116 : ((i % 5 == 2) ? 52 : ((i % 5 == 3) ? 40 : 49)))));

            strings[n] = new String(oldString).intern();
        }
    }

    /**
     * The arrays are stored by reference, so later changes to the caller's arrays change the
     * derived keys.
     */
    public KeyFactory(Digest hasher, byte[] sharedSecret, byte[] sessionId, byte[] exchangeHash) {
        Checks.checkNotNull(hasher);
        this.hasher = hasher;

        Checks.checkNotNull(sharedSecret);
        this.sharedSecret = sharedSecret;

        Checks.checkNotNull(sessionId);
        this.sessionId = sessionId;

        Checks.checkNotNull(exchangeHash);
        this.exchangeHash = exchangeHash;
    }

    public byte[] ivClientToServer(int length) {
        return derive(ivClientToServerLetter, length);
    }

    public byte[] ivServerToClient(int length) {
        return derive(ivServerToClientLetter, length);
    }

    public byte[] encryptionKeyClientToServer(int length) {
        return derive(encryptionKeyClientToServerLetter, length);
    }

    public byte[] encryptionKeyServerToClient(int length) {
        return derive(encryptionKeyServerToClientLetter, length);
    }

    public byte[] integrityKeyClientToServer(int length) {
        return derive(integrityKeyClientToServerLetter, length);
    }

    public byte[] integrityKeyServerToClient(int length) {
        return derive(integrityKeyServerToClientLetter, length);
    }

    @Override
    public String toString() {
        return strings[4] + hasher +
            strings[2] + Arrays.toString(sharedSecret) +
            strings[3] + Arrays.toString(sessionId) +
            strings[1] + Arrays.toString(exchangeHash) +
            '}';
    }

    /**
     * The input is hashed as sharedSecret, sessionId, letter, exchangeHash. With a 32-byte digest,
     * a request for 32 returns the digest itself, 16 keeps the first 16 bytes, and 40 goes to
     * expand. A request of 0 gives an empty array. A negative length fails with
     * NegativeArraySizeException when the array is allocated.
     */
    private byte[] derive(byte ch, int requestedLength) {
        byte[] digest = hasher.reset()
            .update(sharedSecret)
            .update(sessionId)
            .update(ch)
            .update(exchangeHash)
            .digest();

        if (digest.length == requestedLength)
            return digest;

        if (digest.length > requestedLength)
            return truncate(digest, requestedLength);

        return expand(digest, requestedLength);
    }

    private byte[] truncate(byte[] digest, int requestedLength) {
        return ArrayUtils.copyAll(digest, new byte[requestedLength]);
    }

    /**
     * Each round hashes sharedSecret, sessionId and every key byte produced so far, then appends
     * the result. For example, a 20-byte digest and a request for 48 grow the key from 20 to 40 to
     * 60 bytes, and the first 48 are returned.
     */
    private byte[] expand(byte[] digest, int requestedLength) {
        GrowableByteArray key = new GrowableByteArray();

        try {
            key.write(digest);

            while (key.size() < requestedLength) {
                byte[] digest2 = hasher.reset()
                    .update(sharedSecret)
                    .update(sessionId)
                    .update(key.getBuffer(), 0, key.size())
                    .digest();

                key.write(digest2);
            }

            return ArrayUtils.copyAll(key.getBuffer(), new byte[requestedLength]);
        } catch (IOException e) {
            // The IOException declared by GrowableByteArray.write is rethrown as an unchecked
            // exception.
            throw new RuntimeException(strings[0], e);
        }
    }
}
