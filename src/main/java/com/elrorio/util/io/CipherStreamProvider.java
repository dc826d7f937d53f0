package com.elrorio.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Wraps streams so that the bytes passing through them are encrypted or decrypted. */
public interface CipherStreamProvider {

    /**
     * Input variants transform bytes as they are read, output variants as they are written.
     */
    InputStream encryptInput(InputStream in) throws IOException;

    InputStream decryptInput(InputStream in) throws IOException;

    OutputStream encryptOutput(OutputStream out) throws IOException;

    OutputStream decryptOutput(OutputStream out) throws IOException;
}
