/*
 * Base for client authentication methods: it keeps the codec factory, records any banner the
 * server sends, and supplies the read loop and the result check that subclasses drive. receive
 * pulls messages from the transport, sends the ones this object can handle back to it through
 * accept, and returns the first other message. assertSuccess turns that message into either a
 * normal return or an exception. init clears the stored banner so that a banner from an earlier
 * attempt is not reported again.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthBanner;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthSuccess;
import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.util.network.connection.Connection;
import com.elrorio.util.Checks;

public abstract class AbstractClientAuthentication implements ClientAuthentication, SshMsgUserAuthBanner.Handler {
    /**
     * Two entries, used only by toString.
     */
    private static final String[] strings;
    protected final MessageCodec.Factory codecFactory;
    protected String banner;
    protected String bannerLanguageTag;
    /**
     * Read at the start of receive and assertSuccess and by the subclasses' loops; it is false by
     * default.
     */
    public static boolean pending;
    
    static {
        strings = new String[] { decode(""), decode("") };
    }

    // strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        // Same position-modulo-5 XOR as elsewhere, with its own keys; for example, index 3 uses
        // key 8.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    public AbstractClientAuthentication(MessageCodec.Factory codecFactory) {
        // A null factory is rejected here, so subclasses can call update on it without a check.
        Checks.checkNotNull(codecFactory);
        this.codecFactory = codecFactory;
    }

    public void handle(SshMsgUserAuthBanner bannerMessage, Connection<Message> connection) {
        // A later banner overwrites an earlier one; only the last one received is kept.
        this.banner = bannerMessage.message;
        this.bannerLanguageTag = bannerMessage.languageTag;
    }

    public String banner() {
        return this.banner;
    }

    public String bannerLanguageTag() {
        return this.bannerLanguageTag;
    }

    @Override
    public String toString() {
        String prefix = strings[0];
        String bannerText = this.banner;
        // A null banner or language tag prints as "null".
        return prefix + bannerText + '\'' + strings[1] + this.bannerLanguageTag + '\'' + '}';
    }

    protected void init(TransportConnection connection) {
        this.banner = null;
        this.bannerLanguageTag = null;
    }

    /**
     * With pending false, this returns the first message that is not dispatched to this object;
     * messages that are dispatched are consumed and the loop reads again.
     */
    protected Message receive(TransportConnection connection) throws Exception {
        boolean flag = pending;
        while(true) {
            Message message = connection.read();
            if(this.intermediateMessage(message)) {
                message.accept(this, connection);
                // Clearing the message skips the inner loop, so control goes back to read.
                message = null;
            }

            Message result = message;
            // With pending false, this loop returns the non-null message on its first pass.
            while(result != null) {
                result = message;
                if(!flag) {
                    return result;
                }
            }
        }
    }

    protected boolean intermediateMessage(Message message) {
        // True when this object's class implements the message's handler interface; for example, a
        // message whose handlerClass is SshMsgUserAuthBanner.Handler matches, because this class
        // implements that interface.
        return message.handlerClass().isAssignableFrom(this.getClass());
    }

    protected void assertSuccess(Message message) throws PartialSuccessException, InvalidCredentialsException {
        boolean flag = pending;
        boolean matched = message instanceof SshMsgUserAuthSuccess;
        // With pending false, success returns at once and a failure message is then tested for
        // partial success; the cast below is reached only when the message really is a failure.
        if(!flag) {
            if(matched) {
                return;
            }

            matched = message instanceof SshMsgUserAuthFailure;
        }

        // A failure with partialSuccess set means the step was accepted but more is needed.
        if(matched && ((SshMsgUserAuthFailure)message).partialSuccess) {
            throw new PartialSuccessException();
        }

        // Any other message, including a failure without partial success, ends as invalid
        // credentials.
        throw new InvalidCredentialsException();
    }
}
