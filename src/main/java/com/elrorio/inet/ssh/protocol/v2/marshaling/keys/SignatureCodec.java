/*
 * Converts signatures to and from one outer SSH string that holds a format name followed by a
 * format-specific blob. Entries given to the constructor or to set fill two lookup tables that
 * share the same Entry objects. Reading picks the entry by the name found on the wire. Writing
 * picks it by the exact runtime class of the signature. Each entry's own codec handles only the
 * bytes after the name, and it works on an inner buffer rather than on the outer stream.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.util.Checks;
import com.elrorio.util.io.ByteArrayInput;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.GrowableByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A signature (RFC 4253 section 6.6): one string that holds the format name and the blob of that format.
 */
public class SignatureCodec implements Codec<Signature> {

    /**
     * Keyed by the format name as it appears on the wire; a later entry with the same name
     * replaces the earlier one.
     */
    private final Map<String, Entry> entriesByName = new HashMap<String, Entry>();
    /**
     * Keyed by exact class, so an instance of a subclass of a registered signature class finds no
     * entry.
     */
    private final Map<Class, Entry> entriesByClass = new HashMap<Class, Entry>();

    public SignatureCodec(Entry... entries) {
        set(entries);
    }

    /**
     * Adds each entry to both tables and returns this codec, so it can be chained after the
     * constructor.
     */
    public SignatureCodec set(Entry... entries) {
        for (Entry entry : entries) {
            entriesByName.put(entry.name, entry);
            entriesByClass.put(entry.signatureClass, entry);
        }
        return this;
    }

    @Override
    public Signature read(InputStream inputStream) throws IOException {
        // The whole outer string is consumed first, leaving the outer stream just past the
        // signature. The name and blob are then parsed from those bytes alone.
        InputStream in = new ByteArrayInput(StringCodec.readValue(inputStream));
        String name = StringCodec.readUsAsciiValue(in);
        Entry entry = entriesByName.get(name);
        if (entry == null) {
            throw new IOException("Unsupported signature format: " + name);
        }
        // Any bytes the entry codec leaves unread in the inner string are dropped along with it.
        return entry.codec.read(in);
    }

    @Override
    public void write(Signature signature, OutputStream outputStream) throws IOException {
        Entry entry = entriesByClass.get(signature.getClass());
        if (entry == null) {
            throw new IOException("Unsupported signature: " + signature.getClass());
        }
        // The blob is built in memory first because the outer string must carry its length before
        // its bytes.
        GrowableByteArray blob = new GrowableByteArray();
        StringCodec.writeUsAsciiValue(entry.name, blob);
        entry.codec.write(signature, blob);
        // Only the first size() bytes are written, because the backing buffer can be longer than
        // its content.
        StringCodec.writeValue(blob.getBuffer(), 0, blob.size(), outputStream);
    }

    public static class Entry {

        public final String name;
        public final Class signatureClass;
        public final Codec<Signature> codec;

        /**
         * Each argument goes through Checks.checkNotNull before it is stored.
         */
        public Entry(String name, Class signatureClass, Codec<Signature> codec) {
            Checks.checkNotNull(name);
            this.name = name;
            Checks.checkNotNull(signatureClass);
            this.signatureClass = signatureClass;
            Checks.checkNotNull(codec);
            this.codec = codec;
        }
    }
}
