/*
 * Handles the fields of a check-file-name request that follow its id and name, which the TypeCodec
 * caller deals with. The id arrives as a parameter and is stored in the message. The field order
 * is fixed: file name, algorithms, 64-bit offset, 64-bit length and 32-bit block size.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtended;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedCheckFileName;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the data of the check-file-name request after its request id and name.
 */
public class SshFxpExtendedCheckFileNameCodec implements SshFxpExtendedCodec.TypeCodec {

    @Override
    public SshFxpExtended read(InputStream is, int id) throws IOException {
        // Java evaluates arguments left to right, so the constructor arguments follow the stream
        // order. Reordering them would swap fields.
        return new SshFxpExtendedCheckFileName(id,
                StringCodec.readUtf8Value(is),
                StringCodec.readUtf8Value(is),
                FileAttributesCodec.readUint64(is),
                FileAttributesCodec.readUint64(is),
                Uint32Codec.readValue(is));
    }

    @Override
    public void write(SshFxpExtended message, OutputStream os) throws IOException {
        SshFxpExtendedCheckFileName m = (SshFxpExtendedCheckFileName) message;
        // The id is not written here, which mirrors read, where it is supplied from outside.
        StringCodec.writeUtf8Value(m.filename, os);
        StringCodec.writeUtf8Value(m.algorithms, os);
        FileAttributesCodec.writeUint64(m.offset, os);
        FileAttributesCodec.writeUint64(m.length, os);
        Uint32Codec.writeValue(m.blockSize, os);
    }
}
