/*
 * Wraps the encodings of KeyPairFormat2 in PEM text. Reading parses the first PEM object with the
 * Bouncy Castle PemReader, takes its decoded content and lets KeyPairFormat2 try RSA and then DSA.
 * Writing encodes the pair with KeyPairFormat2, Base64-formats the bytes by passing 72 to
 * Base64Format.formatData, and puts the result into pemTemplate with String.format. The provider
 * affects reading only.
 */
package com.elrorio.util.keys;

import com.elrorio.util.Base64Format;
import com.elrorio.util.ExceptionUtils;
import com.elrorio.util.io.ByteArrayInput;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.GrowableByteArray;
import com.elrorio.util.security.SecurityProviders;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Provider;

import org.bouncycastle.util.io.pem.PemReader;

public class PemKeyPairFormat implements Codec<KeyPair> {

    public static KeyPair readPem(InputStream inputStream, Provider provider) throws IOException {

        try {

            // PEM is ASCII text, so bytes are decoded as US-ASCII. The reader is never closed, so
            // the caller's stream stays open.
            PemReader pemReader = new PemReader(new InputStreamReader(inputStream, StandardCharsets.US_ASCII));
            // readPemObject returns null when no PEM object is found; the resulting
            // NullPointerException is caught below and rethrown as an IOException.
            byte[] content = pemReader.readPemObject().getContent();
            return KeyPairFormat2.readKeyPair(new ByteArrayInput(content), provider);
        } catch (Exception e) {
            throw ExceptionUtils.toIOException(e);
        }
    }

    public static void writePem(KeyPair keyPair, OutputStream outputStream) throws IOException {

        GrowableByteArray byteArray = new GrowableByteArray();
        KeyPairFormat2.writeKeyPair(keyPair, byteArray);
        String data = Base64Format.formatData(byteArray.toByteArray(), 72);
        // String.format treats the template as a format string, so any literal percent sign in it
        // has to be escaped.
        outputStream.write(String.format(pemTemplate, data).getBytes(StandardCharsets.US_ASCII));
    }

    private static final String pemTemplate = "".intern();
    private final Provider provider;

    public static PemKeyPairFormat createDefault() {
        return new PemKeyPairFormat(null);
    }

    public static PemKeyPairFormat createWithDefaultProvider() {
        return new PemKeyPairFormat(SecurityProviders.getDefaultProvider());
    }

    public PemKeyPairFormat(Provider provider) {
        this.provider = provider;
    }

    @Override
    public KeyPair read(InputStream stream) throws IOException {
        return readPem(stream, provider);
    }

    @Override
    public void write(KeyPair keyPair, OutputStream stream) throws IOException {
        writePem(keyPair, stream);
    }
}
