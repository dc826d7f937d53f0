package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedReply;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedReplyCheckFileName;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.util.IoHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the data of the reply to the check-file-name request after its request id: the reply name, the
 * hash algorithm used and the hashes up to the end of the packet.
 */
public class SshFxpExtendedReplyCheckFileNameCodec implements SshFxpExtendedReplyCodec.TypeCodec {

    private static final String REPLY_NAME = "check-file";

    @Override
    public SshFxpExtendedReply read(InputStream is, int id) throws IOException {
        // The reply name is read and dropped. write always sends the fixed name.
        StringCodec.readUsAsciiValue(is);
        String algorithm = StringCodec.readUsAsciiValue(is);
        // Everything left in the stream is the hashes, so the stream must end with this packet.
        return new SshFxpExtendedReplyCheckFileName(id, algorithm, IoHelper.readAllBytes(is));
    }

    @Override
    public void write(SshFxpExtendedReply message, OutputStream os) throws IOException {
        SshFxpExtendedReplyCheckFileName m = (SshFxpExtendedReplyCheckFileName) message;
        StringCodec.writeUsAsciiValue(REPLY_NAME, os);
        StringCodec.writeUsAsciiValue(m.algorithm, os);
        // The hashes are written raw with no length prefix, and the end of the packet marks their
        // end.
        os.write(m.hashes);
    }
}
