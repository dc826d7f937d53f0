package com.elrorio.inet.util;

/** A text encoding of binary data (Base64, quoted-printable, uuencode, yEnc). */
public interface Codec
{
    char[] encode(byte[] data);

    /**
     * Reverses encode. Unreadable text may raise any exception.
     */
    byte[] decode(char[] data) throws Exception;
}
