/*
 * Reads and writes the body of a password authentication request, which follows the shared header.
 * A leading boolean flag chooses between a plain password and a password change.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNewPassword;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPassword;
import com.elrorio.util.io.bytes.BooleanCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgUserAuthRequestPasswordCodec implements SshMsgUserAuthRequestCodec.MethodCodec {

    @Override
    public SshMsgUserAuthRequest read(InputStream in, String username, String serviceName) throws IOException {

        // True means two UTF-8 strings follow, the old password and then the new one; false means
        // a single password string follows.
        boolean changePassword = BooleanCodec.readBoolean(in);
        if (changePassword) {

            String oldPassword = StringCodec.readUtf8Value(in);
            String newPassword = StringCodec.readUtf8Value(in);
            return new SshMsgUserAuthRequestNewPassword(username, serviceName, oldPassword, newPassword);

        } else {

            String password = StringCodec.readUtf8Value(in);
            return new SshMsgUserAuthRequestPassword(username, serviceName, password);
        }
    }


    @Override
    public void write(SshMsgUserAuthRequest message, OutputStream out) throws IOException {

        if (MessageCodec.strict) {

            SshMsgUserAuthRequestPassword smsg = (SshMsgUserAuthRequestPassword) message;
            BooleanCodec.writeBoolean(false, out);
            StringCodec.writeUtf8Value(smsg.password, out);

        } else if (message instanceof SshMsgUserAuthRequestNewPassword) {

            SshMsgUserAuthRequestNewPassword smsg = (SshMsgUserAuthRequestNewPassword) message;
            // Flag true, then the old and new passwords in the same order that read expects them.
            BooleanCodec.writeBoolean(true, out);
            StringCodec.writeUtf8Value(smsg.oldPassword, out);
            StringCodec.writeUtf8Value(smsg.newPassword, out);

        } else {
            // Every message that is not a change request ends up here, so a request of any other
            // class fails this cast with ClassCastException.
            SshMsgUserAuthRequestPassword smsg = (SshMsgUserAuthRequestPassword) message;
            BooleanCodec.writeBoolean(false, out);
            StringCodec.writeUtf8Value(smsg.password, out);
        }
    }
}
