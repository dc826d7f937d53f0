/*
 * Wraps a java.security.MessageDigest behind the Digest interface, passing each call through.
 * update and reset return this so calls can be chained. The factory methods look up an algorithm
 * by name, with a provider given either by name or as an object, or by the default lookup when the
 * provider is null.
 */
package com.elrorio.digest;

import com.elrorio.util.Checks;

import java.security.MessageDigest;
import java.security.Provider;

public class MessageDigestAdapter implements Digest {
    private final MessageDigest digest;

    public static boolean checkFlag;

    private static final String TEXT = decode("");

    /**
     * With a null provider, MessageDigest.getInstance searches the registered providers in
     * preference order. A lookup failure, such as an unknown algorithm or provider, propagates as
     * the declared Exception.
     */
    public static MessageDigestAdapter getInstance(String algorithm, String provider) throws Exception
    {
      MessageDigest md =
        (provider != null) ? MessageDigest.getInstance(algorithm, provider) : MessageDigest.getInstance(algorithm);
      return new MessageDigestAdapter(md);
    }

    public static MessageDigestAdapter getInstance(String algorithm, Provider provider)
      throws Exception
    {
      MessageDigest md =
        (provider != null) ? MessageDigest.getInstance(algorithm, provider) : MessageDigest.getInstance(algorithm);
      return new MessageDigestAdapter(md);
    }
    
    public MessageDigestAdapter(MessageDigest digest) {
        Checks.checkNotNull(digest);

        this.digest = digest;
    }

    @Override
    public int getDigestLength() {
        return digest.getDigestLength();
    }

    @Override
    public Digest reset() {
        digest.reset();
        return this;
    }

    @Override
    public Digest update(byte input) {
        digest.update(input);
        return this;
    }

    @Override
    public Digest update(byte[] input) {
        digest.update(input);
        return this;
    }

    @Override
    public Digest update(byte[] input, int offset, int length) {
        digest.update(input, offset, length);
        return this;
    }

    /**
     * MessageDigest resets itself after finishing a digest, so the adapter can be reused straight
     * away, as MD5Digest can.
     */
    @Override
    public byte[] digest() {
        return digest.digest();
    }

    @Override
    public byte[] digest(byte[] input) {
        return digest.digest(input);
    }

    /**
     * MessageDigest's own three-argument digest writes a result into the given array instead of
     * hashing it. Going through update and then the no-argument digest gives the same meaning as
     * the Digest interface.
     */
    @Override
    public byte[] digest(byte[] input, int offset, int length) {
        update(input, offset, length);
        return digest.digest();
    }

    @Override
    public String toString() {
        return TEXT + digest.getAlgorithm() + '}';
    }

    // Strings are kept XOR-masked and unmasked when the class loads.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
