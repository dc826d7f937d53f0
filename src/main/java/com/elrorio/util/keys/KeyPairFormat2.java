/*
 * Reads a key pair in either of two encodings. It buffers the input and hands it to
 * StreamUtils.readAny with the RSA format first and the DSA format second. Writing asks
 * StreamUtils.writeAny to choose between the same two formats, then copies the resulting buffer to
 * the caller's stream. The provider affects reading only; writes always use formats built with a
 * null provider.
 */
package com.elrorio.util.keys;

import com.elrorio.util.IoHelper;
import com.elrorio.util.io.ByteArrayStream;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.StreamUtils;
import com.elrorio.util.security.SecurityProviders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.Provider;

public class KeyPairFormat2 implements Codec<KeyPair> {

	public static KeyPair readKeyPair(InputStream inputStream, Provider provider) throws IOException {

		byte[] keyData = IoHelper.readAllBytes(inputStream);
		// The input is drained into memory first, so the candidate formats read from a byte array
		// stream and not from the caller's stream.
		ByteArrayStream byteArrayStream = new ByteArrayStream(keyData);
		return StreamUtils.readAny(byteArrayStream, new RsaKeyPairFormat(provider), new DsaKeyPairFormat(provider));
	}

	public static void writeKeyPair(KeyPair keyPair, OutputStream outputStream) throws IOException {

		ByteArrayStream byteArrayStream = new ByteArrayStream();
		// The pair is encoded into a memory buffer first, and that buffer is copied to the output
		// afterwards.
		StreamUtils.writeAny(keyPair, byteArrayStream, RsaKeyPairFormat.createDefault(), DsaKeyPairFormat.createDefault());
		outputStream.write(byteArrayStream.getBuffer());
	}

	private final Provider provider;

	public static KeyPairFormat2 createDefault() {
		return new KeyPairFormat2(null);
	}

	public static KeyPairFormat2 createWithDefaultProvider() {
		return new KeyPairFormat2(SecurityProviders.getDefaultProvider());
	}

	public KeyPairFormat2(Provider provider) {
		this.provider = provider;
	}

	@Override
	public KeyPair read(InputStream stream) throws IOException {
		return readKeyPair(stream, provider);
	}

	@Override
	public void write(KeyPair keyPair, OutputStream stream) throws IOException {
		writeKeyPair(keyPair, stream);
	}
}
