/*
 * Handles the text-seek fields after the id and name: a file handle, then a 64-bit line number
 * read through FileAttributesCodec.readUint64.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtended;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedTextSeek;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the data of the text-seek request after its request id and name.
 */
public class SshFxpExtendedTextSeekCodec implements SshFxpExtendedCodec.TypeCodec {

    @Override
    public SshFxpExtended read(InputStream is, int id) throws IOException {
        // The arguments are read left to right, so the handle comes off the stream before the line
        // number.
        return new SshFxpExtendedTextSeek(id,
                StringCodec.readValue(is),
                FileAttributesCodec.readUint64(is));
    }

    @Override
    public void write(SshFxpExtended message, OutputStream os) throws IOException {
        SshFxpExtendedTextSeek m = (SshFxpExtendedTextSeek) message;
        // Only the fields that read consumes are written here. The id and name are written by the
        // caller.
        StringCodec.writeValue(m.handle, os);
        FileAttributesCodec.writeUint64(m.lineNumber, os);
    }
}
