/*
 * Builds the codec entries for the user authentication requests in REQUEST_TYPES. Message number
 * 50 maps to one SshMsgUserAuthRequestCodec that holds four sub-entries, each pairing a STRINGS
 * value with a per-request codec and the classes that codec handles. init sets these entries on an
 * existing codec and then passes that codec to AuthenticationMessages.init. defaultMessages
 * instead puts AuthenticationMessages.ENTRIES, followed by the same entries, into an instance
 * whose update replays them onto any codec. Replies under numbers 60 and 61 are not in the
 * defaults and are added by the separate init...Entry methods.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthInfoRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthInfoResponseCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthPasswdChangeReqCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthPkOkCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestKeyboardInteractiveCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestNoneCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestPasswordCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestPublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.SignatureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signatures;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthInfoRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthInfoResponse;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthPasswdChangeReq;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthPkOk;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestKeyboardInteractive;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNewPassword;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNone;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPassword;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPublicKey;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPublicKeySignature;
import com.elrorio.util.CollectionUtils;
import com.elrorio.util.Checks;

import java.util.Collection;

/**
 * UserAuthentication messages classes.
 */
public class PasswordPublicKeyAuthenticationMessages implements MessageCodec.Factory {

	/**
	 * Filled once at class load. requestEntries uses indexes 1, 2, 3 and 0 in that order, so
	 * reordering this array changes which sub-entry gets which string.
	 */
	private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode("")};

	/**
	 * Holds the same six classes that requestEntries spreads over its four sub-entries, so the two
	 * lists must be kept in step when a request type is added.
	 */
	public static final Class[] REQUEST_TYPES = new Class[]{
			SshMsgUserAuthRequestNone.class,
			SshMsgUserAuthRequestPassword.class,
			SshMsgUserAuthRequestNewPassword.class,
			SshMsgUserAuthRequestPublicKey.class,
			SshMsgUserAuthRequestPublicKeySignature.class,
			SshMsgUserAuthRequestKeyboardInteractive.class
	};

	// Restores a string stored in encoded form.
	private static String decode(String encoded) {
		// XORs each character with a key chosen by its index modulo 5. For example, index 7 gives
		// 7 % 5 = 2 and key 114. XOR undoes itself, so the same loop also turns a plain string
		// into its stored form.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 11;
					break;
				case 1:
					key = 7;
					break;
				case 2:
					key = 114;
					break;
				case 3:
					key = 113;
					break;
				default:
					key = 127;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the canonical instance, so equal results are the same object.
		return new String(chars).intern();
	}

	public static MessageCodec init(MessageCodec messageCodec) {
		// Entries are set first, and the codec returned by set is the one
		// AuthenticationMessages.init then works on.
		return AuthenticationMessages.init(messageCodec.set(defaultEntries()));
	}

	public static PasswordPublicKeyAuthenticationMessages defaultMessages() {
		// The common AuthenticationMessages.ENTRIES come first, then this class's number 50 entry.
		Collection<MessageCodec.Entry> entries = CollectionUtils.concatArrays(AuthenticationMessages.ENTRIES, defaultEntries());
		return new PasswordPublicKeyAuthenticationMessages(entries.toArray(new MessageCodec.Entry[entries.size()]));
	}

	public static MessageCodec initPasswordChangeRequestEntry(MessageCodec messageCodec) {
		// Number 60 is also used by initPublicKeyOkEntry and initKeyboardInteractiveEntry with
		// other classes, so what a codec decodes under 60 depends on which of these set calls it
		// received.
		return messageCodec.set(new MessageCodec.Entry(60, new SshMsgUserAuthPasswdChangeReqCodec(), SshMsgUserAuthPasswdChangeReq.class));
	}

	public static MessageCodec initPublicKeyOkEntry(MessageCodec messageCodec) {
		PublicKeyCodec publicKeyCodec = PublicKeys.init(new PublicKeyCodec());
		return messageCodec.set(new MessageCodec.Entry(60, new SshMsgUserAuthPkOkCodec(publicKeyCodec), SshMsgUserAuthPkOk.class));
	}

	public static MessageCodec initKeyboardInteractiveEntry(MessageCodec messageCodec) {
		return messageCodec.set(
				new MessageCodec.Entry(60, new SshMsgUserAuthInfoRequestCodec(), SshMsgUserAuthInfoRequest.class),
				new MessageCodec.Entry(61, new SshMsgUserAuthInfoResponseCodec(), SshMsgUserAuthInfoResponse.class)
		);
	}

	private static MessageCodec.Entry[] defaultEntries() {
		return new MessageCodec.Entry[]{
				new MessageCodec.Entry(50, new SshMsgUserAuthRequestCodec(requestEntries()), REQUEST_TYPES),
		};
	}

	private static SshMsgUserAuthRequestCodec.Entry[] requestEntries() {
		// Fresh key and signature codecs are built on every call and used only by the public key
		// sub-entry.
		PublicKeyCodec publicKeyCodec = PublicKeys.init(new PublicKeyCodec());
		SignatureCodec signatureCodec = Signatures.init(new SignatureCodec());
		// Some sub-entries bind two classes to one codec, such as the password and new-password
		// requests, so that one codec handles both forms.
		return new SshMsgUserAuthRequestCodec.Entry[]{
				new SshMsgUserAuthRequestCodec.Entry(STRINGS[1], new SshMsgUserAuthRequestNoneCodec(), SshMsgUserAuthRequestNone.class),
				new SshMsgUserAuthRequestCodec.Entry(STRINGS[2], new SshMsgUserAuthRequestPasswordCodec(),
						SshMsgUserAuthRequestPassword.class, SshMsgUserAuthRequestNewPassword.class),
				new SshMsgUserAuthRequestCodec.Entry(STRINGS[3], new SshMsgUserAuthRequestPublicKeyCodec(publicKeyCodec, signatureCodec),
						SshMsgUserAuthRequestPublicKey.class, SshMsgUserAuthRequestPublicKeySignature.class),
				new SshMsgUserAuthRequestCodec.Entry(STRINGS[0], new SshMsgUserAuthRequestKeyboardInteractiveCodec(),
						SshMsgUserAuthRequestKeyboardInteractive.class)
		};
	}

	private final MessageCodec.Entry[] entries;

	public PasswordPublicKeyAuthenticationMessages(MessageCodec.Entry... entries) {
		Checks.checkNotNull(entries);
		// Stores the given array itself, not a copy, so update applies whatever the array holds
		// when it is called.
		this.entries = entries;
	}

	@Override
	public MessageCodec update(MessageCodec codec) {
		// All stored entries go to the codec in one set call, and that call's result is returned.
		return codec.set(entries);
	}
}
