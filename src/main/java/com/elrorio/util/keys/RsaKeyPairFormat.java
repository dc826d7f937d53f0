/*
 * Converts between a key pair and the PKCS#8 encoding of its RSA private key. Writing stores only
 * the private key's encoding. Reading parses it and derives the public key from the modulus and
 * from the public exponent carried in the key's CRT form. A null provider means the platform
 * KeyFactory lookup; otherwise the given provider is used. Any failure reaches the caller as an
 * IOException.
 */
package com.elrorio.util.keys;

import com.elrorio.util.ExceptionUtils;
import com.elrorio.util.IoHelper;
import com.elrorio.util.io.Codec;
import com.elrorio.util.security.SecurityProviders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class RsaKeyPairFormat implements Codec<KeyPair> {

    public static KeyPair readRsaKeyPair(InputStream inputStream, Provider provider) throws IOException {

        // Consumes the rest of the stream, so the encoded key must be the last thing in it.
        byte[] data = IoHelper.readAllBytes(inputStream);
        try {
            PKCS8EncodedKeySpec encodedKeySpec = new PKCS8EncodedKeySpec(data);
            KeyFactory keyFactory = provider != null ? KeyFactory.getInstance(algorithm, provider) : KeyFactory.getInstance(algorithm);
            // If the factory yields some other key type, the cast throws, and the error becomes an
            // IOException, so a caller such as KeyPairFormat2 can try another format.
            RSAPrivateKey privateKey = (RSAPrivateKey) keyFactory.generatePrivate(encodedKeySpec);
            // RSAPrivateKey exposes only the modulus and the private exponent, so the public
            // exponent is read from the CRT spec. A key without CRT parameters makes this call
            // throw, and the read fails.
            RSAPrivateCrtKeySpec rsaPrivateCrtKeySpec = keyFactory.getKeySpec(privateKey, RSAPrivateCrtKeySpec.class);
            // For example, modulus n with public exponent 65537 gives the public key (n, 65537).
            RSAPublicKeySpec rsaKeySpec = new RSAPublicKeySpec(privateKey.getModulus(), rsaPrivateCrtKeySpec.getPublicExponent());
            PublicKey publicKey = keyFactory.generatePublic(rsaKeySpec);

            return new KeyPair(publicKey, privateKey);
        } catch (Exception e) {
            throw ExceptionUtils.toIOException(e);
        }
    }

    public static void writeRsaKeyPair(KeyPair keyPair, OutputStream stream) throws IOException {

        try {
            // Only the private half is stored; the public half is recomputed on read. A null
            // encoding makes write throw, and that error is wrapped as an IOException.
            stream.write(keyPair.getPrivate().getEncoded());
        } catch (Exception e) {
            throw ExceptionUtils.toIOException(e);
        }
    }

    public static RsaKeyPairFormat createDefault() {
        return new RsaKeyPairFormat(null);
    }

    public static RsaKeyPairFormat createWithDefaultProvider() {
        return new RsaKeyPairFormat(SecurityProviders.getDefaultProvider());
    }

    private final Provider provider;
    private static final String algorithm = "".intern();

    public RsaKeyPairFormat(Provider provider) {
        this.provider = provider;
    }

    @Override
    public KeyPair read(InputStream stream) throws IOException {
        return readRsaKeyPair(stream, provider);
    }

    @Override
    public void write(KeyPair keyPair, OutputStream stream) throws IOException {
        writeRsaKeyPair(keyPair, stream);
    }
}
