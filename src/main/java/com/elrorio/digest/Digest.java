package com.elrorio.digest;

/** A message digest that can be fed in pieces; reset() and update() return this digest for chaining. */
public interface Digest {

    int getDigestLength();

    /**
     * Returning this lets calls chain, as in reset().update(a).update(b).digest().
     */
    Digest reset();

    Digest update(byte input);

    Digest update(byte[] input);

    Digest update(byte[] input, int offset, int length);

    /** Completes the digest and resets it. */
    byte[] digest();

    byte[] digest(byte[] input);

    byte[] digest(byte[] input, int offset, int length);
}
