/*
 * Runs the client side of a SOCKS5 handshake over a connection that is already open, and returns
 * that same connection once the proxy accepts the tunnel. openProxy first offers the NONE and
 * PASSWORD methods, then sends username and password if the server picks PASSWORD, sends a CONNECT
 * request for the target address, and throws ServerException unless the command status is
 * SUCCEEDED. Every message passes through one static MessageCodec by way of writeMessage and
 * readMessage, which log it at FINER. The static ProxyDescriptor.state changes this path: when it
 * is nonzero, authentication and the CONNECT request are skipped and the log guard is bypassed.
 */
package com.elrorio.inet.proxy;

import com.elrorio.inet.proxy.socks.protocol.v5.marshaling.MessageCodec;
import com.elrorio.inet.proxy.socks.protocol.v5.marshaling.Messages;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.AuthenticationMethodRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.AuthenticationMethodResponse;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.AuthenticationMethodType;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.CommandResponse;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.CommandStatus;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.ConnectRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.Message;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.PasswordAuthenticationRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.PasswordAuthenticationResponse;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.PasswordAuthenticationStatus;
import com.elrorio.util.Checks;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.transport.ConnectionInputStream;
import com.elrorio.util.network.transport.ConnectionOutputStream;
import com.elrorio.util.network.transport.TransportConnection;
import com.elrorio.util.network.transport.TransportConnection2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Socks5ProxyService implements ProxyService {

    /**
     * One codec, made by passing a new MessageCodec to Messages.init, is shared by every instance
     * and every connection.
     */
    private final static MessageCodec messageCodec = Messages.init(new MessageCodec());

    /**
     * Message texts for exceptions and log lines, filled once by the static block below; slots 0
     * to 4 are read by the methods of this class.
     */
    private static final String[] strings;

    // XOR-decoded message strings
    static {
        // Each pass of the loop decodes one literal and stores it in the slot named by index. Step
        // starts at -1, so the default branch fills slot 0 first, and steps 0 to 4 fill slots 1 to
        // 5.
        String[] decoded = new String[6];
        int index = 0;
        String encoded = "";
        int step = -1;
        while (true) {
            char[] chars = encoded.toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                // The key cycles with the character position; for example, the character at
                // position 7 uses 7 % 5 = 2, so it is XORed with 90.
                switch (k % 5) {
                    case 0:
                        key = 91;
                        break;
                    case 1:
                        key = 55;
                        break;
                    case 2:
                        key = 90;
                        break;
                    case 3:
                        key = 97;
                        break;
                    default:
                        key = 86;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            String value = new String(chars).intern();
            switch (step) {
                case 0:
                    decoded[index] = value;
                    index = 2;
                    encoded = "";
                    step = 1;
                    continue;
                case 1:
                    decoded[index] = value;
                    index = 3;
                    encoded = "";
                    step = 2;
                    continue;
                case 2:
                    decoded[index] = value;
                    index = 4;
                    encoded = "";
                    step = 3;
                    continue;
                case 3:
                    decoded[index] = value;
                    index = 5;
                    encoded = "";
                    step = 4;
                    continue;
                case 4:
                    decoded[index] = value;
                    // The array is published to the static final field only after all six slots
                    // are filled, and the loop then ends.
                    strings = decoded;
                    break;
                default:
                    decoded[index] = value;
                    index = 1;
                    encoded = "";
                    step = 0;
                    continue;
            }
            break;
        }
    }

    private final Logger logger;

    public Socks5ProxyService(Logger logger) {
        // The logger is used by both logging helpers, so a null logger is refused here rather than
        // failing later in the middle of a handshake.
        Checks.checkNotNull(logger);

        this.logger = logger;
    }

    @Override
    public TransportConnection2 openProxy(TransportConnection2 connection, TransportAddress transportAddress, String username, String password) throws IOException {
        // The mode is read once, so every step of this handshake sees the same value even if the
        // static field changes during the call.
        int mode = ProxyDescriptor.state;
        ConnectionInputStream input = new ConnectionInputStream(connection);
        ConnectionOutputStream output = new ConnectionOutputStream(connection);

        // Method negotiation runs in both modes; its result only affects what happens inside the
        // mode 0 branch.
        int selectedAuthMethod = negotiateAuthMethod(connection, input, output);
        if (mode == 0) {
            // If the server picks NONE, the code goes straight to the CONNECT request with no
            // credentials exchanged.
            if (selectedAuthMethod == AuthenticationMethodType.PASSWORD.code)
                authenticatePassword(username, password, input, output, connection);

            ConnectRequest request = new ConnectRequest(transportAddress.inetAddress(), transportAddress.getPort());
            writeMessage(request, output, connection);
        }

        // This blocks until the proxy sends its command reply; a status other than SUCCEEDED is
        // reported by appending the numeric code to strings[3].
        CommandResponse response = readMessage(CommandResponse.class, input, connection);
        if (response.status != CommandStatus.SUCCEEDED.code)
            throw new ServerException(strings[3] + response.status);
        // This toggles a shared static flag of the SFTP Message class on every successful call
        // made in a nonzero mode.
        if (mode != 0)
            com.elrorio.inet.sftp.protocol.messages.Message.flag = !com.elrorio.inet.sftp.protocol.messages.Message.flag;
        return connection;
    }

    private int negotiateAuthMethod(TransportConnection2 connection, InputStream input, OutputStream output) throws IOException {
        AuthenticationMethodRequest request = new AuthenticationMethodRequest(AuthenticationMethodType.NONE, AuthenticationMethodType.PASSWORD);
        writeMessage(request, output, connection);

        AuthenticationMethodResponse authenticationMethodResponse = readMessage(AuthenticationMethodResponse.class, input, connection);
        // Only the two offered methods are accepted; any other code, including a refusal code,
        // throws with strings[2] formatted around that number.
        if (authenticationMethodResponse.method != AuthenticationMethodType.NONE.code && authenticationMethodResponse.method != AuthenticationMethodType.PASSWORD.code)
            throw new ServerException(String.format(strings[2], authenticationMethodResponse.method));
        return authenticationMethodResponse.method;
    }

    private void authenticatePassword(String username, String password, InputStream input, OutputStream output, TransportConnection2 connection) throws IOException {
        PasswordAuthenticationRequest request = new PasswordAuthenticationRequest(username, password);
        writeMessage(request, output, connection);

        PasswordAuthenticationResponse response = readMessage(PasswordAuthenticationResponse.class, input, connection);
        // Any status other than SUCCESS stops the handshake before the CONNECT request is sent.
        if (response.statusCode != PasswordAuthenticationStatus.SUCCESS.code)
            throw new ServerException(strings[0]);
    }

    private void writeMessage(Message message, OutputStream output, TransportConnection connection) throws IOException {
        // The message is logged before the write, so it still appears in the log when the write
        // throws.
        logSentMessage(connection, message);
        messageCodec.write(message, output);
    }

    private <M extends Message> M readMessage(Class<M> messageClass, InputStream input, TransportConnection connection) throws IOException {
        Message message = messageCodec.read(messageClass, input);
        logReceivedMessage(connection, message);
        // This cast is unchecked; if the codec returns another Message type, the
        // ClassCastException appears at the caller's assignment, not here.
        return (M) message;
    }

    private void logSentMessage(TransportConnection connection, Message message) {
        // The isLoggable guard skips String.format when FINER is off; when state is nonzero, the
        // text is always built and the logger's own level still decides whether it is output.
        if (ProxyDescriptor.state != 0 || logger.isLoggable(Level.FINER))
            logger.log(
                    Level.FINER,
                    String.format(strings[1], connection.localAddress(), connection.remoteAddress(), message)
            );
    }

    private void logReceivedMessage(TransportConnection connection, Message message) {
        // This mirrors logSentMessage but formats with strings[4], so sent and received messages
        // can be told apart in the log.
        if (ProxyDescriptor.state != 0 || logger.isLoggable(Level.FINER))
            logger.log(
                    Level.FINER,
                    String.format(strings[4], connection.localAddress(), connection.remoteAddress(), message)
            );
    }

}
