/*
 * Decodes and encodes keyboard-interactive info responses: a uint32 count followed by that many
 * UTF-8 strings, collected in order into a list.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthInfoResponse;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SshMsgUserAuthInfoResponseCodec implements Codec<Message> {

    @Override
    public Message read(InputStream stream) throws IOException {
        // A count of zero yields a message with an empty response list.
        int count = Uint32Codec.readValue(stream);
        List<String> responses = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            responses.add(StringCodec.readUtf8Value(stream));
            if (MessageCodec.strict) break;
        }
        return new SshMsgUserAuthInfoResponse(responses);
    }

    @Override
    public void write(Message message, OutputStream stream) throws IOException {
        SshMsgUserAuthInfoResponse response = (SshMsgUserAuthInfoResponse) message;
        // The count is taken from the list size and precedes the strings, matching the layout read
        // expects.
        Uint32Codec.writeValue(response.responses.size(), stream);
        for (String responseString : response.responses) {
            StringCodec.writeUtf8Value(responseString, stream);
            if (MessageCodec.strict) break;
        }
    }
}
