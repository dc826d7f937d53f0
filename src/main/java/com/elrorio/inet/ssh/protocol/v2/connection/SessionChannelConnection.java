/*
 * Client-side handle for a session channel. Each request method builds the matching
 * channel-request message, addressed to the peer's channel id, and sends it. Requests that carry a
 * reply flag then call processRequestResult with that flag, while window-change and signal
 * requests are sent without waiting. An exit status reported by the peer arrives through the
 * handler and is kept for exitStatus().
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestBreak;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestEnv;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestExec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestExitStatus;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestPtyReq;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestShell;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestSignal;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestSubsystem;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestWindowChange;
import com.elrorio.inet.ssh.protocol.v2.messages.TerminalMode;
import com.elrorio.util.network.channel.ConnectionException;
import com.elrorio.util.network.connection.Connection;
import com.elrorio.util.network.messaging.Transport;

import java.util.List;

public class SessionChannelConnection
        extends ChannelConnection
        implements SshMsgChannelRequestExitStatus.Handler {

    /**
     * Boxed so that null can mean the peer has not reported an exit status yet.
     */
    private Integer exitStatus;

    public SessionChannelConnection(Transport<Message> transport, int localChannelId, int remoteChannelId,
                                    long localWindow, int localMaxPacketSize,
                                    long remoteWindow, int remoteMaxPacketSize, boolean reply) {
        super(transport, localChannelId, remoteChannelId, localWindow, localMaxPacketSize,
                remoteWindow, remoteMaxPacketSize, reply);
    }

    public void pseudoTerminal(String name, int charactersWidth, int rowsHeight,
                               int pixelsWidth, int pixelsHeight, List<TerminalMode> modes,
                               boolean reply) throws ConnectionException {
        send(new SshMsgChannelRequestPtyReq(remoteId, reply, name, charactersWidth,
                rowsHeight, pixelsWidth, pixelsHeight, modes));
        // Called after send with the same flag placed in the message, so result handling matches
        // what the peer was asked to do.
        processRequestResult(reply);
    }

    public void environmentVariable(String name, String value, boolean reply)
            throws ConnectionException {
        send(new SshMsgChannelRequestEnv(remoteId, reply, name, value));
        processRequestResult(reply);
    }

    public void shell(boolean reply) throws ConnectionException {
        send(new SshMsgChannelRequestShell(remoteId, reply));
        processRequestResult(reply);
    }

    public void exec(String name, boolean reply) throws ConnectionException {
        send(new SshMsgChannelRequestExec(remoteId, reply, name));
        processRequestResult(reply);
    }

    public void subsystem(String name, boolean reply) throws ConnectionException {
        send(new SshMsgChannelRequestSubsystem(remoteId, reply, name));
        processRequestResult(reply);
    }

    public void windowChange(int charactersWidth, int rowsHeight, int pixelsWidth, int pixelsHeight)
            throws ConnectionException {
        // No reply flag is involved, so this returns as soon as the message is written.
        send(new SshMsgChannelRequestWindowChange(remoteId, charactersWidth, rowsHeight, pixelsWidth, pixelsHeight));
    }

    public void signal(String name) throws ConnectionException {
        send(new SshMsgChannelRequestSignal(remoteId, name));
    }

    public void signal(Signal signal) throws ConnectionException {
        // Sends the enum's code string, so both overloads put the same kind of message on the
        // wire.
        signal(signal.code);
    }

    public void breakSignal(int length, boolean reply) throws ConnectionException {
        send(new SshMsgChannelRequestBreak(remoteId, reply, length));
        processRequestResult(reply);
    }

    public Integer exitStatus() {
        return exitStatus;
    }

    @Override
    public void handle(SshMsgChannelRequestExitStatus message, Connection<Message> context) {
        // Overwrites any earlier value, so a later exit-status message replaces the first.
        this.exitStatus = message.exitStatus;
    }
}
