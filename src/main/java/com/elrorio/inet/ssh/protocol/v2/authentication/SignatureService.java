/*
 * Creates and checks the signatures used in public key user authentication. buildSignedData lays
 * out one byte sequence from the session id, the number 50, the user and service names, TEXT, a
 * true flag, the key algorithm name and an encoded public key. signatureFor signs that sequence
 * with the key pair's private key. assertSignatureValid rebuilds it from the received fields and
 * has the signer check it against the public key. Signing and checking go through the same
 * builder, so they agree only when every input matches.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.ComponentSigner;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signer;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signers;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.KeyType;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.util.security.SecurityProviders;
import com.elrorio.util.io.bytes.BooleanCodec;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.GrowableByteArray;
import com.elrorio.util.Checks;

import java.security.KeyPair;
import java.security.Provider;
import java.security.PublicKey;

public class SignatureService {

	/**
	 * Fixed text written into every signed block, restored once at class load.
	 */
	private static final String TEXT = decode("");

	// Restores a string stored in encoded form.
	private static String decode(String encoded) {
		// The five keys cycle with the index; for example, index 3 gives key 83.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 102;
					break;
				case 1:
					key = 47;
					break;
				case 2:
					key = 125;
					break;
				case 3:
					key = 83;
					break;
				default:
					key = 34;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public static SignatureService defaultService() {
		// Passes the value from SecurityProviders to whichever overload matches its type.
		return defaultService(SecurityProviders.getDefaultProvider());
	}

	public static SignatureService defaultService(String provider) {
		// Both provider overloads build the key codec and the Signers.initSha1 signer on the same
		// provider, one by name and one by object.
		return new SignatureService(
				PublicKeys.init(new PublicKeyCodec(), provider),
				Signers.initSha1(new ComponentSigner(), provider)
		);
	}

	public static SignatureService defaultService(Provider provider) {
		return new SignatureService(
				PublicKeys.init(new PublicKeyCodec(), provider),
				Signers.initSha1(new ComponentSigner(), provider)
		);
	}

	private final Codec<PublicKey> keyWriter;
	private final Signer signer;

	public SignatureService(Codec<PublicKey> keyWriter, Signer signer) {
		Checks.checkNotNull(keyWriter);
		this.keyWriter = keyWriter;

		Checks.checkNotNull(signer);
		this.signer = signer;
	}

	public Signature signatureFor(byte[] sessionId, String username, String serviceName, KeyPair keyPair) throws Exception {
		// Here the algorithm name is derived from the key itself, whereas assertSignatureValid
		// takes it from the caller.
		byte[] signedData = buildSignedData(sessionId, username, serviceName, KeyType.nameOf(keyPair.getPublic().getAlgorithm()), keyPair.getPublic());
		return signer.sign(signedData, keyPair.getPrivate());
	}

	public void assertSignatureValid(Signature signature, byte[] sessionId,
									 String username, String serviceName, String publicKeyAlgorithm, PublicKey publicKey) throws Exception {
		byte[] signedData = buildSignedData(sessionId, username, serviceName, publicKeyAlgorithm, publicKey);
		signer.assertSignatureValid(signedData, publicKey, signature);
	}

	private byte[] buildSignedData(byte[] sessionId, String username, String serviceName, String publicKeyAlgorithm, PublicKey publicKey) throws Exception {
		GrowableByteArray result = new GrowableByteArray();
		StringCodec.writeValue(sessionId, result);
		// This byte equals the number the user authentication request codec is registered under.
		result.write(50);
		StringCodec.writeUtf8Value(username, result);
		StringCodec.writeUsAsciiValue(serviceName, result);
		StringCodec.writeUsAsciiValue(TEXT, result);
		// The flag written here is always true.
		BooleanCodec.writeBoolean(true, result);
		StringCodec.writeUsAsciiValue(publicKeyAlgorithm, result);
		// The key is first encoded on its own by publicKeyBlob and then written as a single value.
		StringCodec.writeValue(publicKeyBlob(publicKey), result);
		return result.toByteArray();
	}

	/**
	 * Protected so a subclass can change how the key is encoded. The default writes the key with
	 * keyWriter into a fresh buffer.
	 */
	protected byte[] publicKeyBlob(PublicKey publicKey) throws Exception {
		GrowableByteArray byteArray = new GrowableByteArray();
		keyWriter.write(publicKey, byteArray);
		return byteArray.toByteArray();
	}
}
