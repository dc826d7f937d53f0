/*
 * Authenticates a client by public key in two rounds over one transport connection. applyTo first
 * registers the public key message entries on the session codec. It then sends the key without a
 * signature and requires an SshMsgUserAuthPkOk reply. Only after that does it send the same key
 * again with a signature over the session id, user and service, and passes the reply to
 * assertSuccess. One SignatureService, built once with the default security provider, creates
 * every signature.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.KeyType;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthPkOk;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPublicKey;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPublicKeySignature;
import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.util.Checks;

import java.security.KeyPair;

public class PublicKeyClientAuthentication extends AbstractClientAuthentication {

	private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode("")};

	/**
	 * Shared by all instances and created when the class loads.
	 */
	private static final SignatureService signatureService = SignatureService.defaultService();

	// Restores a string stored in encoded form.
	private static String decode(String encoded) {
		// Has its own five-key cycle. For example, index 5 wraps to 5 % 5 = 0 and key 126.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 126;
					break;
				case 1:
					key = 73;
					break;
				case 2:
					key = 59;
					break;
				case 3:
					key = 106;
					break;
				default:
					key = 90;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public static PublicKeyClientAuthentication defaultAuthentication(String username, KeyPair keyPair) {
		return new PublicKeyClientAuthentication(PublicKeyAuthenticationMessages.defaultMessages(), username, keyPair);
	}

	private final String username;
	private final KeyPair keyPair;

	public PublicKeyClientAuthentication(MessageCodec.Factory messageFactory, String username, KeyPair keyPair) {
		super(messageFactory);

		Checks.checkNotNull(username);
		this.username = username;
		Checks.checkNotNull(keyPair);
		this.keyPair = keyPair;
	}

	@Override
	public void applyTo(TransportConnection connection, String serviceName) throws Exception {
		// Must run first so the session codec can encode both request messages and decode the PkOk
		// reply; the signed round runs only if the first round did not throw.
		init(connection);
		sendPublicKeyRequest(connection, serviceName);
		sendPublicKeySignature(connection, serviceName);
	}

	@Override
	public String toString() {
		// Joins the STRINGS pieces, in index order 2, 3, 0, 1, with the username, key pair, banner
		// and banner language tag.
		return STRINGS[2] + username + '\'' +
				STRINGS[3] + keyPair +
				STRINGS[0] + banner + '\'' +
				STRINGS[1] + bannerLanguageTag + '\'' +
				'}';
	}

	@Override
	protected void init(TransportConnection connection) {
		super.init(connection);
		// Sets the number 50 and 60 entries on the live session codec after the base class setup.
		PublicKeyAuthenticationMessages.init(connection.session().messageCodec);
	}

	private void sendPublicKeyRequest(TransportConnection connection, String serviceName) throws Exception {
		// The key type name comes from the Java algorithm name through KeyType.nameOf, just as in
		// the signed round, so both rounds name the key alike.
		connection.write(
				new SshMsgUserAuthRequestPublicKey(
						username, serviceName,
						KeyType.nameOf(keyPair.getPublic().getAlgorithm()), keyPair.getPublic()
				)
		);
		assertPublicKeyOk(receive(connection));
	}

	private void sendPublicKeySignature(TransportConnection connection, String serviceName) throws Exception {
		// The session id read here binds the signature to the current session.
		Signature signature = signatureService.signatureFor(connection.session().sessionId, username, serviceName, keyPair);
		connection.write(
				new SshMsgUserAuthRequestPublicKeySignature(
						username, serviceName,
						KeyType.nameOf(keyPair.getPublic().getAlgorithm()), keyPair.getPublic(), signature
				)
		);
		assertSuccess(receive(connection));
	}

	private void assertPublicKeyOk(com.elrorio.inet.ssh.protocol.messages.Message message) throws InvalidCredentialsException {
		// Any other message, including a failure reply, is reported as rejected credentials.
		if (!(message instanceof SshMsgUserAuthPkOk)) {
			throw new InvalidCredentialsException();
		}
	}
}
