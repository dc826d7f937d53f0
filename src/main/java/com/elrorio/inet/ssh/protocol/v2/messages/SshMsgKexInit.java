/*
 * Models the algorithm-negotiation message that opens a key exchange: ten name lists, a 16-byte
 * cookie, the first-packet flag and a reserved int. messageFor builds an outgoing message with a
 * fresh cookie drawn from one SecureRandom shared by all instances. The full constructor can
 * rebuild any message, including a peer's cookie and flags. rawData is set by neither constructor
 * and starts null, so the exact payload must be stored there before the exchange hash is computed.
 * accept dispatches the message to the Handler with the connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

/**
 * SSH_MSG_KEXINIT (RFC 4253 section 7.1): the algorithms each side offers, in the order it prefers them.
 */
public class SshMsgKexInit extends Message<SshMsgKexInit.Handler> {

    /**
     * Static, so every messageFor call in the process draws its cookie from the same generator.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Sixteen random bytes on outgoing messages. The array passed in is stored without a copy, so
     * changing it later changes this message.
     */
    public final byte[] cookie;
    /**
     * All ten lists are stored as the references passed in, not copied, so a caller that mutates
     * one afterwards changes what this message reports.
     */
    public final List<String> kexAlgorithms;
    public final List<String> serverHostKeyAlgorithms;
    public final List<String> encryptionAlgorithmsClientToServer;
    public final List<String> encryptionAlgorithmsServerToClient;
    public final List<String> macAlgorithmsClientToServer;
    public final List<String> macAlgorithmsServerToClient;
    public final List<String> compressionAlgorithmsClientToServer;
    public final List<String> compressionAlgorithmsServerToClient;
    public final List<String> languagesClientToServer;
    public final List<String> languagesServerToClient;
    /**
     * messageFor always passes false here and 0 for reserved, so messages it builds never announce
     * a guessed packet.
     */
    public final boolean firstKexPacketFollows;
    public final int reserved;

    /** The payload as it was sent or received, message code included: the exchange hash covers it. */
    public byte[] rawData;

    /**
     * @return a message with a random cookie, no guessed packet following
     */
    public static SshMsgKexInit messageFor(List<String> kexAlgorithms, List<String> serverHostKeyAlgorithms,
                                           List<String> encryptionAlgorithmsClientToServer, List<String> encryptionAlgorithmsServerToClient,
                                           List<String> macAlgorithmsClientToServer, List<String> macAlgorithmsServerToClient,
                                           List<String> compressionAlgorithmsClientToServer, List<String> compressionAlgorithmsServerToClient,
                                           List<String> languagesClientToServer, List<String> languagesServerToClient) {
        // RFC 4253 fixes the cookie at 16 bytes; any other length would break the wire layout.
        byte[] cookie = new byte[16];
        random.nextBytes(cookie);
        // Passes false and 0 as the last two arguments, the values RFC 4253 expects when no
        // guessed packet follows and for the reserved field.
        return new SshMsgKexInit(cookie, kexAlgorithms, serverHostKeyAlgorithms,
                encryptionAlgorithmsClientToServer, encryptionAlgorithmsServerToClient,
                macAlgorithmsClientToServer, macAlgorithmsServerToClient,
                compressionAlgorithmsClientToServer, compressionAlgorithmsServerToClient,
                languagesClientToServer, languagesServerToClient, false, 0);
    }

    /**
     * Takes every field, so it can rebuild any message, including a peer's cookie and flags;
     * messageFor calls it for outgoing ones. rawData is left null.
     */
    public SshMsgKexInit(byte[] cookie, List<String> kexAlgorithms, List<String> serverHostKeyAlgorithms,
                         List<String> encryptionAlgorithmsClientToServer, List<String> encryptionAlgorithmsServerToClient,
                         List<String> macAlgorithmsClientToServer, List<String> macAlgorithmsServerToClient,
                         List<String> compressionAlgorithmsClientToServer, List<String> compressionAlgorithmsServerToClient,
                         List<String> languagesClientToServer, List<String> languagesServerToClient,
                         boolean firstKexPacketFollows, int reserved) {
        this.cookie = cookie;
        this.kexAlgorithms = kexAlgorithms;
        this.serverHostKeyAlgorithms = serverHostKeyAlgorithms;
        this.encryptionAlgorithmsClientToServer = encryptionAlgorithmsClientToServer;
        this.encryptionAlgorithmsServerToClient = encryptionAlgorithmsServerToClient;
        this.macAlgorithmsClientToServer = macAlgorithmsClientToServer;
        this.macAlgorithmsServerToClient = macAlgorithmsServerToClient;
        this.compressionAlgorithmsClientToServer = compressionAlgorithmsClientToServer;
        this.compressionAlgorithmsServerToClient = compressionAlgorithmsServerToClient;
        this.languagesClientToServer = languagesClientToServer;
        this.languagesServerToClient = languagesServerToClient;
        this.firstKexPacketFollows = firstKexPacketFollows;
        this.reserved = reserved;
    }

    @Override
    public Class handlerClass() {
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, Connection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        // Prints the cookie as sixteen signed decimal bytes and each list through its own
        // toString, so a two-entry list prints as [a, b].
        return "SshMsgKexInit{cookie=" + Arrays.toString(cookie) +
                ", kexAlgorithms=" + kexAlgorithms +
                ", serverHostKeyAlgorithms=" + serverHostKeyAlgorithms +
                ", encryptionAlgorithmsClientToServer=" + encryptionAlgorithmsClientToServer +
                ", encryptionAlgorithmsServerToClient=" + encryptionAlgorithmsServerToClient +
                ", macAlgorithmsClientToServer=" + macAlgorithmsClientToServer +
                ", macAlgorithmsServerToClient=" + macAlgorithmsServerToClient +
                ", compressionAlgorithmsClientToServer=" + compressionAlgorithmsClientToServer +
                ", compressionAlgorithmsServerToClient=" + compressionAlgorithmsServerToClient +
                ", languagesClientToServer=" + languagesClientToServer +
                ", languagesServerToClient=" + languagesServerToClient +
                ", firstKexPacketFollows=" + firstKexPacketFollows +
                ", reserved=" + reserved + '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgKexInit message, Connection<Message> connection);
    }
}
