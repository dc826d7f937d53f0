/*
 * Supplies the Diffie-Hellman arithmetic and encoding for a key exchange whose group p and g
 * arrive with each call, while the hash algorithm is fixed at construction. Every lookup
 * dispatches on the provider field: a String is a provider name, a Provider object is used
 * directly, and anything else falls back. generateKeyPair yields a local pair whose public value
 * passes publicKeyValid. computeSharedSecret turns a peer value into the mpint-encoded secret.
 * exchangeHashFor digests that secret with the handshake transcript, the host key blob from
 * hostKeyBlobFor and the group values.
 */
package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.digest.Digest;
import com.elrorio.digest.MessageDigestAdapter;
import com.elrorio.inet.ssh.protocol.messages.IdentificationString;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.MpintCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexInit;
import com.elrorio.util.Checks;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.GrowableByteArray;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public abstract class DiffieHellmanGroupKeyExchange {

    /**
     * Upper bound on how many key pairs generateKeyPair draws before giving up.
     */
    protected static final int MAX_KEY_GENERATION_ATTEMPTS = 100;

    protected static final String KEY_ALGORITHM = decode("");

    protected final MessageCodec.Factory codecFactory;
    protected final String hashAlgorithm;
    protected final Object provider;

    public DiffieHellmanGroupKeyExchange(MessageCodec.Factory codecFactory, String hashAlgorithm, Object provider) {
        Checks.checkNotNull(codecFactory);
        this.codecFactory = codecFactory;
        Checks.checkNotNull(hashAlgorithm);
        this.hashAlgorithm = hashAlgorithm;
        this.provider = provider;
    }

    @Override
    public String toString() {
        // Joins fixed decoded fragments with the hash algorithm and the provider, each followed by
        // a single quote, and closes with a brace.
        return new StringBuilder()
                .append(messageStrings[2])
                .append(hashAlgorithm)
                .append('\'')
                .append(messageStrings[1])
                .append(provider)
                .append('\'')
                .append('}')
                .toString();
    }

    protected KeyPair generateKeyPair(BigInteger p, BigInteger g) throws Exception {
        // Any provider value that is neither a String nor a Provider, null included, uses the
        // overload without a provider.
        KeyPairGenerator kpg = provider instanceof String ? KeyPairGenerator.getInstance(KEY_ALGORITHM, (String) provider) : provider instanceof Provider ? KeyPairGenerator.getInstance(KEY_ALGORITHM, (Provider) provider) : KeyPairGenerator.getInstance(KEY_ALGORITHM);

        DHParameterSpec paramSpec = new DHParameterSpec(p, g);
        kpg.initialize(paramSpec);

        int i = 0;
        // Draws fresh pairs until one passes publicKeyValid; a rejected pair is thrown away, not
        // adjusted.
        while (i < MAX_KEY_GENERATION_ATTEMPTS) {
            KeyPair kp = kpg.genKeyPair();
            // The cast expects the generator to yield a DHPublicKey; any other key type throws
            // ClassCastException here.
            BigInteger e = ((DHPublicKey) kp.getPublic()).getY();

            if (publicKeyValid(e, p)) {
                return kp;
            }
            i = i + 1;
        }
        // Reached only after MAX_KEY_GENERATION_ATTEMPTS pairs in a row were all rejected.
        throw new Exception(messageStrings[0]);
    }

    /**
     * Accepts only values strictly between 1 and p - 1; with p = 23, exactly 2 through 21 pass,
     * while 0, 1, 22 and 23 fail.
     */
    protected boolean publicKeyValid(BigInteger e, BigInteger p) {
        return e.compareTo(BigInteger.ONE) > 0 && e.compareTo(p.subtract(BigInteger.ONE)) < 0;
    }

    protected MessageDigestAdapter createHash() throws Exception {
        // Unlike generateKeyPair, a provider that is neither String nor Provider is passed on as a
        // null String name.
        return provider instanceof String ? MessageDigestAdapter.getInstance(hashAlgorithm, (String) provider) : provider instanceof Provider ? MessageDigestAdapter.getInstance(hashAlgorithm, (Provider) provider) : MessageDigestAdapter.getInstance(hashAlgorithm, (String) null);
    }

    protected byte[] computeSharedSecret(BigInteger x, BigInteger e, BigInteger p) throws Exception {
        // The peer value is checked first, because 1 or p - 1 would give a secret of 1 or ±1 mod p
        // whatever x is.
        if (!publicKeyValid(e, p)) {
            throw new Exception("Public value outside the group");
        }
        // For example p = 23, e = 5, x = 6 gives 5^6 = 15625, and 15625 mod 23 = 8.
        BigInteger f = e.modPow(x, p);
        GrowableByteArray buffer = new GrowableByteArray();
        MpintCodec.writeValue(f, buffer);
        return buffer.toByteArray();
    }

    /**
     * Writes the inputs in a fixed order into one buffer and hashes it; any difference in order or
     * encoding from the peer changes the hash.
     */
    protected byte[] exchangeHashFor(Digest digest, IdentificationString clientIdentification, IdentificationString serverIdentification, SshMsgKexInit clientKexInit, SshMsgKexInit serverKexInit, byte[] kBlob, Integer min, Integer preferred, Integer max, BigInteger p, BigInteger g, BigInteger e, BigInteger f, byte[] k) throws Exception {
        GrowableByteArray buffer = new GrowableByteArray();
        StringCodec.writeValue(clientIdentification.rawData, buffer);
        StringCodec.writeValue(serverIdentification.rawData, buffer);
        StringCodec.writeValue(clientKexInit.rawData, buffer);
        StringCodec.writeValue(serverKexInit.rawData, buffer);
        StringCodec.writeValue(kBlob, buffer);

        // min and max are each written only when non-null, so null for both leaves just the
        // preferred size before p.
        if (min != null) {
            Uint32Codec.writeValue(min, buffer);
        }

        // preferred is always written and is unboxed here, so a null value throws
        // NullPointerException.
        Uint32Codec.writeValue(preferred, buffer);

        if (max != null) {
            Uint32Codec.writeValue(max, buffer);
        }

        MpintCodec.writeValue(p, buffer);
        MpintCodec.writeValue(g, buffer);
        MpintCodec.writeValue(e, buffer);
        MpintCodec.writeValue(f, buffer);
        // k gets no length prefix, so it must already be encoded, as computeSharedSecret's result
        // is.
        buffer.write(k);

        // Resetting first keeps earlier input out of this hash; only the first size() bytes of the
        // buffer are hashed.
        return digest.reset().update(buffer.getBuffer(), 0, buffer.size()).digest();
    }

    protected byte[] hostKeyBlobFor(PublicKey hostKey) throws Exception {
        GrowableByteArray buffer = new GrowableByteArray();
        // A new public-key codec, bound to the same provider choice, is built on each call.
        Codec<PublicKey> publicKeyCodec = provider instanceof String ? PublicKeys.init(new PublicKeyCodec(), (String) provider) : provider instanceof Provider ? PublicKeys.init(new PublicKeyCodec(), (Provider) provider) : PublicKeys.init(new PublicKeyCodec(), (String) null);
        publicKeyCodec.write(hostKey, buffer);
        return buffer.toByteArray();
    }

    /**
     * Declared above the static block so the array exists before the block fills it, since static
     * initializers run in textual order.
     */
    private static final String[] messageStrings = new String[3];

    static {
        messageStrings[0] = decode("");
        messageStrings[1] = decode("");
        messageStrings[2] = decode("");
    }

    // Removes the XOR mask from an encoded string literal
    private static String decode(String s) {
        // Each character is XORed with a key picked by its index mod 5, so index 7 uses the case 2
        // key; the result is interned.
        char[] data = s.toCharArray();
        char key;

        int dataLength = data.length;
        for (int i = 0; dataLength > i; i++) {
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = '\033';
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 'l';
                    break;
            }

            data[i] = (char) (data[i] ^ key);
        }

        return new String(data).intern();
    }
}
