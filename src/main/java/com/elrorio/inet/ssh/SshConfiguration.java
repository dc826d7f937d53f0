package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.protocol.messages.IdentificationString;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.ComponentCompressionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.CompressionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Compressions;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.EncryptionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.JceEncryptionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.JceEncryptions;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.JceMacFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.JceMacs;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.MacFactory;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.ClientKeyExchangeFactory;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.ClientKeyExchanges;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.ComponentClientKeyExchangeFactory;
import com.elrorio.util.Checks;

/**
 * Encapsulates configuration settings
 */
public class SshConfiguration {

	/**
	 * Default window size, initial value stating the maximum number
	 * of bytes that the other party can send before the window
	 * must be adjusted
	 */
	public static final int DEFAULT_WINDOW_SIZE = 2097152;

	/**
	 * Default maximum packet size
	 */
	public static final int DEFAULT_PACKET_SIZE = 32768;

	/**
	 * Identification string.
	 * This identification string must be exchanged between client and server at beginning
	 * of connection in order to establish compatibility based on their respective versions
	 * and supported features
	 *
	 * @see IdentificationString
	 */
	public final IdentificationString identificationString;

	/**
	 * Factory to create client key exchange strategies
	 */
	public final ClientKeyExchangeFactory keyExchangeFactory;

	/**
	 * Factory to create encryption strategies
	 */
	public final EncryptionFactory encryptionFactory;

	/**
	 * Factory to create strategies to calculate message authentication codes
	 */
	public final MacFactory macFactory;

	/**
	 * Factory to create strategies for compression and decompression
	 */
	public final CompressionFactory compressionFactory;

	/**
	 * Initial window size, stating the maximum number
	 * of bytes that the other party can send before the window
	 * must be adjusted
	 */
	public final int initialWindowSize;

	/**
	 * Maximum packet size able to be received
	 */
	public final int maxPacketSize;

	// Encoded text, decoded when the class is initialized
	private static final String[] strings = {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("")
	};

	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 100;
					break;
				case 1:
					key = 20;
					break;
				case 2:
					key = 121;
					break;
				case 3:
					key = 38;
					break;
				default:
					key = 118;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	public SshConfiguration(String version, String comments, ClientKeyExchangeFactory keyExchangeFactory, EncryptionFactory encryptionFactory, MacFactory macFactory, CompressionFactory compressionFactory, int initialWindowSize, int maxPacketSize) {
		identificationString = new IdentificationString(null, strings[1], version, comments);
		Checks.checkNotNull(keyExchangeFactory);
		this.keyExchangeFactory = keyExchangeFactory;
		Checks.checkNotNull(encryptionFactory);
		this.encryptionFactory = encryptionFactory;
		Checks.checkNotNull(macFactory);
		this.macFactory = macFactory;
		Checks.checkNotNull(compressionFactory);
		this.compressionFactory = compressionFactory;
		Checks.checkNotNull(Integer.valueOf(initialWindowSize));
		this.initialWindowSize = initialWindowSize;
		Checks.checkNotNull(Integer.valueOf(maxPacketSize));
		this.maxPacketSize = maxPacketSize;
	}

	@Override
	public String toString() {
		return strings[9] + identificationString +
				strings[5] + keyExchangeFactory +
				strings[3] + encryptionFactory +
				strings[8] + macFactory +
				strings[7] + compressionFactory +
				strings[6] + initialWindowSize +
				strings[4] + maxPacketSize +
				'}';
	}

    public static SshConfiguration defaultServerConfiguration(String version) {
		return new SshConfiguration(version, null, ClientKeyExchanges.initAll(new ComponentClientKeyExchangeFactory()), JceEncryptions.initAll(new JceEncryptionFactory()), JceMacs.initAll(new JceMacFactory()), Compressions.initAll(new ComponentCompressionFactory()), DEFAULT_WINDOW_SIZE, DEFAULT_PACKET_SIZE);
	}

	public static SshConfiguration defaultServerConfiguration() {
		return defaultServerConfiguration(strings[0]);
	}

	public static SshConfiguration defaultClientConfiguration(String version) {
		return new SshConfiguration(version, null, ClientKeyExchanges.initAllClient(new ComponentClientKeyExchangeFactory()), JceEncryptions.initAllClient(new JceEncryptionFactory()), JceMacs.initAllClient(new JceMacFactory()), Compressions.initAllClient(new ComponentCompressionFactory()), DEFAULT_WINDOW_SIZE, DEFAULT_PACKET_SIZE);
	}

	public static SshConfiguration defaultClientConfiguration() {
		return defaultClientConfiguration(strings[0]);
	}

	public static SshConfiguration configurationFor(ClientKeyExchangeFactory keyExchangeFactory, EncryptionFactory encryptionFactory, MacFactory macFactory, CompressionFactory compressionFactory) {
		return new SshConfiguration(strings[2], null, keyExchangeFactory, encryptionFactory, macFactory, compressionFactory, DEFAULT_WINDOW_SIZE, DEFAULT_PACKET_SIZE);
	}
}
