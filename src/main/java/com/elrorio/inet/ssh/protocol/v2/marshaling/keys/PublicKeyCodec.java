/*
 * Encodes and decodes public key blobs by dispatching on the key type. Reading takes the type name
 * from the blob and picks the registered entry by that name. Writing picks the entry by the key's
 * JCA algorithm name, compared in upper case, then writes the entry's type name before the type's
 * fields.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.util.Checks;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

/**
 * A public key blob (RFC 4253 section 6.6): the key type name, then the fields that the type's codec reads.
 */
public class PublicKeyCodec implements Codec<PublicKey> {

    private final Map<String, Entry> entriesByName = new HashMap<String, Entry>();
    private final Map<String, Entry> entriesByAlgorithm = new HashMap<String, Entry>();

    public PublicKeyCodec(Entry... entries) {
        set(entries);
    }

    /**
     * A later entry with the same name, or the same upper-cased algorithm, replaces the earlier
     * one in that map. Upper-casing lets "rsa" and "RSA" find the same entry.
     */
    public PublicKeyCodec set(Entry... entries) {
        for (Entry entry : entries) {
            entriesByName.put(entry.name, entry);
            entriesByAlgorithm.put(entry.keyAlgorithm.toUpperCase(), entry);
        }
        return this;
    }

    @Override
    public PublicKey read(InputStream inputStream) throws IOException {
        String name = StringCodec.readUsAsciiValue(inputStream);
        Entry entry = entriesByName.get(name);
        // An unknown type name fails the whole read with IOException instead of returning null.
        if (entry == null) {
            throw new IOException("Unsupported public key type: " + name);
        }
        return entry.codec.read(inputStream);
    }

    @Override
    public void write(PublicKey publicKey, OutputStream outputStream) throws IOException {
        // The algorithm is upper-cased here to match the keys that set stores.
        Entry entry = entriesByAlgorithm.get(publicKey.getAlgorithm().toUpperCase());
        if (entry == null) {
            throw new IOException("Unsupported public key algorithm: " + publicKey.getAlgorithm());
        }
        StringCodec.writeUsAsciiValue(entry.name, outputStream);
        entry.codec.write(publicKey, outputStream);
    }

    @Override
    public String toString() {
        return "PublicKeyCodec{" + entriesByName.keySet() + '}';
    }

    public static class Entry {

        public final String name;
        public final String keyAlgorithm;
        public final Codec<PublicKey> codec;

        public Entry(String name, String keyAlgorithm, Codec<PublicKey> codec) {
            Checks.checkNotNull(name);
            this.name = name;
            Checks.checkNotNull(keyAlgorithm);
            this.keyAlgorithm = keyAlgorithm;
            Checks.checkNotNull(codec);
            this.codec = codec;
        }
    }
}
