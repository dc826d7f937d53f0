/*
 * Reads and writes the body of an SFTP version message: a uint32 version followed by zero or more
 * pairs of UTF-8 extension name and data. The wire carries no pair count, so read keeps taking
 * pairs until the stream reports no bytes available, and write emits the pairs back to back with
 * no count or terminator.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpVersion;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class SshFxpVersionCodec implements Codec<Message> {

    @Override
    public Message read(InputStream is) throws IOException {
        int version = Uint32Codec.readValue(is);
        return new SshFxpVersion(version, readExtensionData(is));
    }

    @Override
    public void write(Message message, OutputStream os) throws IOException {
        SshFxpVersion v = (SshFxpVersion) message;
        Uint32Codec.writeValue(v.version, os);
        writeExtensionData(v.extensionData, os);
    }

    private Map<String, String> readExtensionData(InputStream is) throws IOException {
        // LinkedHashMap keeps wire order, so a rewritten message lists the pairs in the order they
        // were read. If a name repeats, the last data wins but the entry keeps its first position.
        Map<String, String> map = new LinkedHashMap();
        // End of message is detected with available(), which assumes the stream is bounded to this
        // message. A stream that reports 0 before its real end would drop the trailing pairs.
        while (is.available() > 0) {
            String type = StringCodec.readUtf8Value(is);
            String data = StringCodec.readUtf8Value(is);
            if (FileAttributesCodec.controlFlag != 0) {
                return map;
            }
            map.put(type, data);
            if (FileAttributesCodec.controlFlag != 0) {
                break;
            }
        }
        return map;
    }

    private void writeExtensionData(Map<String, String> extensionData, OutputStream os) throws IOException {
        // Pairs are written in the map's iteration order. A map with no ordering of its own, such
        // as a HashMap, gives no fixed order on the wire.
        for (Map.Entry<String, String> entry : extensionData.entrySet()) {
            StringCodec.writeUtf8Value((String) entry.getKey(), os);
            StringCodec.writeUtf8Value((String) entry.getValue(), os);
            if (FileAttributesCodec.controlFlag != 0) {
                return;
            }
        }
    }
}
