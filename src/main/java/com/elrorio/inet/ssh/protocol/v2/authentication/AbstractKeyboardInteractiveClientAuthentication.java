/*
 * Runs keyboard-interactive authentication. applyTo resets state and updates the codec factory,
 * sends one request, and then answers each info request the server sends with the list from
 * responsesFor. It stops at the first other message, which assertSuccess turns into a return or an
 * exception. Subclasses supply only responsesFor, so they decide how prompts get answered; the
 * message exchange stays here.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthInfoRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthInfoResponse;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestKeyboardInteractive;
import com.elrorio.inet.ssh.protocol.v2.messages.UserAuthInfoRequestPrompt;
import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.util.Checks;

import java.util.Collections;
import java.util.List;

public abstract class AbstractKeyboardInteractiveClientAuthentication extends AbstractClientAuthentication {
    /**
     * Built once in the static block with keys 55, 123, 56, 80 and 46, and passed as the third
     * argument of every keyboard-interactive request.
     */
    protected static final String LANGUAGE_TAG;
    protected final String username;
    
    static {
        // the tag is stored XOR-encoded with a repeating five-value key
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        LANGUAGE_TAG = new String(chars).intern();
    }
    
    protected AbstractKeyboardInteractiveClientAuthentication(MessageCodec.Factory factory, String username) {
        super(factory);
        // A null username is rejected before any request is built.
        Checks.checkNotNull(username);
        this.username = username;
    }

    public void applyTo(TransportConnection connection, String serviceName) throws Exception {
        boolean flag = pending;
        // init must come before sendRequest so the banner is cleared and the factory is updated
        // before the server replies.
        this.init(connection);
        this.sendRequest(connection, serviceName);

        do {
            // Banner messages are already consumed inside receive and never reach these branches.
            Message message = this.receive(connection);
            if(message instanceof SshMsgUserAuthInfoRequest) {
                this.handle((SshMsgUserAuthInfoRequest)message, connection);
                // With pending false, after a reply is sent the loop reads the next message, so
                // several rounds of prompts are answered in turn.
                if(!flag) {
                    continue;
                }
            } else {
                // A success message returns here and the method then ends; a failure escapes as
                // PartialSuccessException or InvalidCredentialsException.
                this.assertSuccess(message);
            }

            if(!flag) {
                return;
            }
        } while(!flag);
    }

    protected void init(TransportConnection connection) {
        super.init(connection);
        // super.init runs first to clear the banner; then the session's message codec is handed to
        // the factory before any request goes out.
        this.codecFactory.update(connection.session().messageCodec);
    }

    protected void sendRequest(TransportConnection connection, String serviceName) throws Exception {
        // The request carries an empty list as its last argument.
        connection.write(new SshMsgUserAuthRequestKeyboardInteractive(this.username, serviceName, LANGUAGE_TAG, Collections.emptyList()));
    }

    protected void handle(SshMsgUserAuthInfoRequest request, TransportConnection connection) throws Exception {
        // The responses list goes into the reply unchanged, so its order must match the order of
        // the prompts.
        List <String> responses = this.responsesFor(request.name, request.instruction, request.prompts);
        connection.write(new SshMsgUserAuthInfoResponse(responses));
    }

    protected abstract List<String> responsesFor(String name, String instruction, List<UserAuthInfoRequestPrompt> prompts) throws Exception;
}
