/*
 * Registers on a MessageCodec the codecs and message classes for group-exchange messages under
 * numbers 30 to 34. The two defaultMessages overloads build the same five entries and differ only
 * in whether the public-key codec gets a provider name or a Provider object. Only the reply codec
 * receives the public-key and signature codecs. The public constructor accepts any entries, so
 * other sets can be registered the same way through update.
 */
package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhGexGroupCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhGexInitCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhGexReplyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhGexRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhGexRequestOldCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.SignatureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signatures;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexGroup;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexInit;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexReply;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexRequestOld;
import com.elrorio.util.Checks;
import com.elrorio.util.security.SecurityProviders;

import java.security.Provider;

public class DiffieHellmanKeyGroupExchangeMessages implements MessageCodec.Factory {

    public static DiffieHellmanKeyGroupExchangeMessages defaultMessages() {
        // Resolves to whichever overload matches the type that
        // SecurityProviders.getDefaultProvider returns.
        return defaultMessages(SecurityProviders.getDefaultProvider());
    }

    public static DiffieHellmanKeyGroupExchangeMessages defaultMessages(String provider) {
        PublicKeyCodec publicKeyCodec = PublicKeys.init(new PublicKeyCodec(), provider);
        SignatureCodec signatureCodec = Signatures.init(new SignatureCodec());

        // Each entry ties one message number to a codec and a message class; 30 maps to the Old
        // request form and 34 to the other request form.
        return new DiffieHellmanKeyGroupExchangeMessages(
                new MessageCodec.Entry(30, new SshMsgKexDhGexRequestOldCodec(), SshMsgKexDhGexRequestOld.class),
                new MessageCodec.Entry(34, new SshMsgKexDhGexRequestCodec(), SshMsgKexDhGexRequest.class),
                new MessageCodec.Entry(31, new SshMsgKexDhGexGroupCodec(), SshMsgKexDhGexGroup.class),
                new MessageCodec.Entry(32, new SshMsgKexDhGexInitCodec(), SshMsgKexDhGexInit.class),
                new MessageCodec.Entry(33, new SshMsgKexDhGexReplyCodec(publicKeyCodec, signatureCodec), SshMsgKexDhGexReply.class)
        );
    }

    public static DiffieHellmanKeyGroupExchangeMessages defaultMessages(Provider provider) {
        PublicKeyCodec publicKeyCodec = PublicKeys.init(new PublicKeyCodec(), provider);
        SignatureCodec signatureCodec = Signatures.init(new SignatureCodec());

        return new DiffieHellmanKeyGroupExchangeMessages(
                new MessageCodec.Entry(30, new SshMsgKexDhGexRequestOldCodec(), SshMsgKexDhGexRequestOld.class),
                new MessageCodec.Entry(34, new SshMsgKexDhGexRequestCodec(), SshMsgKexDhGexRequest.class),
                new MessageCodec.Entry(31, new SshMsgKexDhGexGroupCodec(), SshMsgKexDhGexGroup.class),
                new MessageCodec.Entry(32, new SshMsgKexDhGexInitCodec(), SshMsgKexDhGexInit.class),
                new MessageCodec.Entry(33, new SshMsgKexDhGexReplyCodec(publicKeyCodec, signatureCodec), SshMsgKexDhGexReply.class)
        );
    }

    /**
     * Stored as given: the varargs array is not copied, so a caller that later changes it changes
     * what update registers.
     */
    private final MessageCodec.Entry[] entries;

    public DiffieHellmanKeyGroupExchangeMessages(MessageCodec.Entry... entries) {
        Checks.checkNotNull(entries);
        this.entries = entries;
    }

    @Override
    public MessageCodec update(MessageCodec messageCodec) {
        // Passes the whole entry array to the codec in one call and returns whatever set returns.
        return messageCodec.set(entries);
    }
}
