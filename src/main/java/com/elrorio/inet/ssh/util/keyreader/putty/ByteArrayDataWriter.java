package com.elrorio.inet.ssh.util.keyreader.putty;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Big endian values written to a byte array; {@link #toByteArray()} hands over what was written since the last call.
 */
public class ByteArrayDataWriter {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    public void writeInt(int value) throws IOException {
        // Writes four bytes, most significant first. For example, 258 becomes 00 00 01 02.
        out.writeInt(value);
    }

    public byte[] toByteArray() {
        byte[] result = bytes.toByteArray();
        // The buffer is reset after copying, so the next call returns only bytes written after
        // this one.
        bytes.reset();
        return result;
    }
}
