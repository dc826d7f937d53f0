/*
 * Builds the codec entries for a reduced set of authentication requests: the none and public key
 * request classes only. Message number 50 maps to an SshMsgUserAuthRequestCodec with two
 * sub-entries, each keyed by a STRINGS value. Unlike the wider password set, number 60 is part of
 * the defaults here and decodes SshMsgUserAuthPkOk. init sets these entries on an existing codec
 * before AuthenticationMessages.init runs. defaultMessages bundles AuthenticationMessages.ENTRIES
 * with these entries into an instance whose update replays them.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthPkOkCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestNoneCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthRequestPublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.SignatureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signatures;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthPkOk;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNone;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPublicKey;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPublicKeySignature;
import com.elrorio.util.CollectionUtils;
import com.elrorio.util.Checks;

import java.util.Collection;

public class PublicKeyAuthenticationMessages implements MessageCodec.Factory {

	/**
	 * Index 1 keys the first request sub-entry and index 0 keys the second, so the order of this
	 * array matters.
	 */
	private static final String[] STRINGS = {decode(""), decode("")};

	public static final Class[] REQUEST_TYPES = new Class[]{
			SshMsgUserAuthRequestNone.class,
			SshMsgUserAuthRequestPublicKey.class,
			SshMsgUserAuthRequestPublicKeySignature.class
	};

	// Restores a string stored in encoded form.
	private static String decode(String encoded) {
		// Uses the same XOR scheme with its own five-key cycle. For example, index 9 gives 9 % 5 =
		// 4 and the default key 94.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 25;
					break;
				case 1:
					key = 60;
					break;
				case 2:
					key = 54;
					break;
				case 3:
					key = 100;
					break;
				default:
					key = 94;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public static MessageCodec init(MessageCodec messageCodec) {
		return AuthenticationMessages.init(messageCodec.set(defaultEntries()));
	}

	public static PublicKeyAuthenticationMessages defaultMessages() {
		Collection<MessageCodec.Entry> entries = CollectionUtils.concatArrays(AuthenticationMessages.ENTRIES, defaultEntries());
		return new PublicKeyAuthenticationMessages(entries.toArray(new MessageCodec.Entry[entries.size()]));
	}

	private static MessageCodec.Entry[] defaultEntries() {
		// This PublicKeyCodec serves only the PkOk reply; requestEntries builds its own separate
		// instance for the request codec.
		PublicKeyCodec publicKeyCodec = PublicKeys.init(new PublicKeyCodec());
		return new MessageCodec.Entry[]{
				new MessageCodec.Entry(50, new SshMsgUserAuthRequestCodec(requestEntries()), REQUEST_TYPES),
				new MessageCodec.Entry(60, new SshMsgUserAuthPkOkCodec(publicKeyCodec), SshMsgUserAuthPkOk.class)
		};
	}

	private static SshMsgUserAuthRequestCodec.Entry[] requestEntries() {
		PublicKeyCodec publicKeyCodec = PublicKeys.init(new PublicKeyCodec());
		SignatureCodec signatureCodec = Signatures.init(new SignatureCodec());
		return new SshMsgUserAuthRequestCodec.Entry[]{
				new SshMsgUserAuthRequestCodec.Entry(STRINGS[1], new SshMsgUserAuthRequestNoneCodec(), SshMsgUserAuthRequestNone.class),
				new SshMsgUserAuthRequestCodec.Entry(
						STRINGS[0],
						new SshMsgUserAuthRequestPublicKeyCodec(publicKeyCodec, signatureCodec),
						SshMsgUserAuthRequestPublicKey.class, SshMsgUserAuthRequestPublicKeySignature.class
				)
		};
	}

	private final MessageCodec.Entry[] entries;

	public PublicKeyAuthenticationMessages(MessageCodec.Entry... entries) {
		Checks.checkNotNull(entries);
		// Keeps the caller's array itself, so update applies its contents as they are at call
		// time.
		this.entries = entries;
	}

	@Override
	public MessageCodec update(MessageCodec codec) {
		// Every stored entry is applied in a single set call, whose result is returned to the
		// caller.
		return codec.set(entries);
	}
}
