/*
 * Server-side state of one SSH session channel. The pseudo-terminal, environment and window-change
 * request handlers copy the peer's values into fields, then answer through sendRequestSuccess with
 * the message's wantReply flag. The accessors let the code serving the session read those values
 * back. A window change overwrites only the four dimensions, so the terminal type and modes from
 * the last pty request stay in place. exitStatus sends the process result to the peer's channel
 * id.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestEnv;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestExitStatus;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestPtyReq;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestWindowChange;
import com.elrorio.inet.ssh.protocol.v2.messages.TerminalMode;
import com.elrorio.util.network.connection.Connection;
import com.elrorio.util.network.messaging.MessageContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionChannel
        extends Channel
        implements
        SshMsgChannelRequestPtyReq.Handler,
        SshMsgChannelRequestEnv.Handler,
        SshMsgChannelRequestWindowChange.Handler {

    /**
     * This is a concurrent map, so it rejects null names and values: an env request carrying
     * either makes put throw NullPointerException. If a name is repeated, only its latest value is
     * kept.
     */
    private final Map<String, String> environment;
    /**
     * Set to true only by setOccupied and never cleared in this class.
     */
    private boolean occupied;
    private String terminalEnvironment;
    /**
     * These four dimensions stay 0 until a pty or window-change request arrives.
     */
    private int terminalCharactersWidth;
    private int terminalRowsHeight;
    private int terminalPixelsWidth;
    private int terminalPixelsHeight;
    private List<TerminalMode> terminalModes;
    private static final String[] STRINGS;

    // Decodes the class's string table.
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
        int[] key = {59, 63, 15, 60, 101};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                // Each character is XORed with the key entry at its position modulo five, so
                // position 7 uses key[2]. Applying the same operation twice gives back the input.
                chars[position] = (char) (chars[position] ^ key[position % 5]);
            }
            // Interning makes each entry the pooled instance of its text.
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    public SessionChannel(MessageContext<Message> context, int localId, int remoteId, long localWindow,
                          int localWindowMinSize, long remoteWindow, int remoteMaxPacketSize) {
        super(context, localId, remoteId, localWindow, localWindowMinSize, remoteWindow, remoteMaxPacketSize);
        this.environment = new ConcurrentHashMap<>();
        // Starts empty rather than null, so terminalModes() can be iterated before any pty request
        // has arrived.
        this.terminalModes = Collections.emptyList();
    }

    @Override
    public void handle(SshMsgChannelRequestPtyReq message, Connection<Message> context) {
        this.terminalEnvironment = message.terminalEnvironmentVariable;
        this.terminalCharactersWidth = message.terminalCharactersWidth;
        this.terminalRowsHeight = message.terminalRowsHeight;
        this.terminalPixelsWidth = message.terminalPixelsWidth;
        this.terminalPixelsHeight = message.terminalPixelsHeight;
        // The whole mode list is replaced; modes from an earlier pty request are not merged with
        // the new ones.
        this.terminalModes = message.terminalModes;
        sendRequestSuccess(message.wantReply);
    }

    @Override
    public void handle(SshMsgChannelRequestEnv message, Connection<Message> context) {
        this.environment.put(message.name, message.value);
        sendRequestSuccess(message.wantReply);
    }

    @Override
    public void handle(SshMsgChannelRequestWindowChange message, Connection<Message> context) {
        this.terminalCharactersWidth = message.terminalCharactersWidth;
        this.terminalRowsHeight = message.terminalRowsHeight;
        this.terminalPixelsWidth = message.terminalPixelsWidth;
        this.terminalPixelsHeight = message.terminalPixelsHeight;
        sendRequestSuccess(message.wantReply);
    }

    public boolean occupied() {
        return occupied;
    }

    public void setOccupied() {
        this.occupied = true;
    }

    /**
     * Returns the live map, not a copy: later env requests show up in it, and changes made by the
     * caller alter the channel's own state.
     */
    public Map<String, String> environmentVariables() {
        return environment;
    }

    public String terminalEnvironmentVariable() {
        return terminalEnvironment;
    }

    public int terminalCharactersWidth() {
        return terminalCharactersWidth;
    }

    public int terminalRowsHeight() {
        return terminalRowsHeight;
    }

    public int terminalPixelsWidth() {
        return terminalPixelsWidth;
    }

    public int terminalPixelsHeight() {
        return terminalPixelsHeight;
    }

    public List<TerminalMode> terminalModes() {
        return terminalModes;
    }

    public void exitStatus(int status) {
        // The message is addressed with remoteId, the peer's number for this channel.
        send(new SshMsgChannelRequestExitStatus(remoteId, status));
    }

    @Override
    public String toString() {
        // Field labels come from the string table in a non-sequential index order, so moving a
        // field means moving its index with it. The terminal fields are not part of this text.
        return STRINGS[1] + localId +
                STRINGS[2] + remoteId +
                STRINGS[3] + localWindow +
                STRINGS[5] + localWindowMinSize +
                STRINGS[4] + localMaxPacketSize +
                STRINGS[7] + remoteWindow +
                STRINGS[8] + remoteMaxPacketSize +
                STRINGS[6] + environment +
                STRINGS[9] + occupied +
                STRINGS[0] + closed +
                '}';
    }

}
