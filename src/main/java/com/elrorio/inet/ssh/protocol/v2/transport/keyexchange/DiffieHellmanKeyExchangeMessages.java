/*
 * Supplies the codec entries for SSH_MSG_KEXDH_INIT (message number 30) and SSH_MSG_KEXDH_REPLY
 * (31). The factory methods build a public key codec for a provider given by name or as an object.
 * They pair it with a signature codec so that the reply codec can decode the host key and
 * signature. update then puts both entries into a MessageCodec.
 */
package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhInitCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhReplyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.SignatureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signatures;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhInit;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhReply;
import com.elrorio.util.Checks;

import java.security.Provider;

/**
 * The messages of the Diffie-Hellman key exchange (RFC 4253 section 8): SSH_MSG_KEXDH_INIT and SSH_MSG_KEXDH_REPLY.
 */
public class DiffieHellmanKeyExchangeMessages implements MessageCodec.Factory {

    public static DiffieHellmanKeyExchangeMessages defaultMessages(String provider) {
        // Both overloads differ only in how the provider is named, and both end in messagesFor.
        return messagesFor(PublicKeys.init(new PublicKeyCodec(), provider));
    }

    public static DiffieHellmanKeyExchangeMessages defaultMessages(Provider provider) {
        return messagesFor(PublicKeys.init(new PublicKeyCodec(), provider));
    }

    private static DiffieHellmanKeyExchangeMessages messagesFor(PublicKeyCodec publicKeyCodec) {
        SignatureCodec signatureCodec = Signatures.init(new SignatureCodec());
        // The init codec takes no helpers, while the reply codec needs the key codec and the
        // signature codec.
        return new DiffieHellmanKeyExchangeMessages(
                new MessageCodec.Entry(30, new SshMsgKexDhInitCodec(), SshMsgKexDhInit.class),
                new MessageCodec.Entry(31, new SshMsgKexDhReplyCodec(publicKeyCodec, signatureCodec), SshMsgKexDhReply.class));
    }

    private final MessageCodec.Entry[] entries;

    public DiffieHellmanKeyExchangeMessages(MessageCodec.Entry... entries) {
        // Rejects a null array but not null elements; the array itself is kept without a copy.
        Checks.checkNotNull(entries);
        this.entries = entries;
    }

    @Override
    public MessageCodec update(MessageCodec messageCodec) {
        // Returns whatever set returns, so callers should use the result rather than assume it is
        // the same codec.
        return messageCodec.set(entries);
    }
}
