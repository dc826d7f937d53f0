/*
 * Holds the settings for one SSH connection: optional proxy details, the target host and port,
 * connect and read timeouts, socket options, a host-key verifier and credentials (a username with
 * a password, a key pair or both, plus an optional client authentication). Every constructor
 * chains down to the sixteen-argument one, filling in port 22, 30000 for both timeouts, the NULL
 * verifier and TCP no-delay on. Constructors and setters that take a key file first restore a key
 * pair through one shared KeyPairAssembler. Several properties have alias accessors that read and
 * write the same field, and toString lists every field but shows passwords only as set or not set.
 */
package com.elrorio.inet.ssh.util;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.authentication.ClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.HostKeyVerificationService;
import com.elrorio.util.Checks;

import java.io.File;
import java.io.Serializable;
import java.security.KeyPair;

public class SshParameters implements Serializable {

	/**
	 * Used by every constructor overload that takes no port argument.
	 */
	private static final int defaultPort = 22;
	/**
	 * The five-argument constructor uses this for both the connection and the reading timeout.
	 */
	private static final int defaultTimeout = 30000;

	/**
	 * Static, so every instance shares one assembler and it is not written out when an instance is
	 * serialized.
	 */
	private static final KeyPairAssembler keyPairAssembler = new KeyPairAssembler();

	/**
	 * Filled once by the static initializer. Index 0 is the message used when a key fails to load,
	 * and the other entries are the field labels that toString joins together.
	 */
	private static final String[] strings;

	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", ""
		};
		// Each decoded string keeps the index of its encoded source, so the indexes used in
		// toString and loadKeyPair refer to the entries of the encoded array.
		strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			strings[index] = decode(encoded[index]);
		}
	}

	// Text is stored XOR-scrambled with a repeating five-value pattern and restored at class load.
	private static String decode(String encoded) {
		// toCharArray returns a fresh array, so decoding in place leaves the argument string
		// untouched.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key depends only on the position modulo 5. For example, positions 2, 7 and 12
			// all take the case-2 value.
			switch (index % 5) {
				case 0:
					key = 50;
					break;
				case 1:
					key = 76;
					break;
				case 2:
					key = 41;
					break;
				case 3:
					key = 9;
					break;
				default:
					key = 15;
					break;
			}
			// XOR with the same key is its own inverse, so applying the same pattern again would
			// give back the stored form.
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interning makes equal decoded texts share one String instance.
		return new String(chars).intern();
	}

	/**
	 * Any exception from restoring the key, such as an unreadable file or a wrong passphrase,
	 * becomes an IllegalArgumentException that keeps the original as its cause.
	 */
	private static KeyPair loadKeyPair(File file, String passphrase) {
		try {
			return keyPairAssembler.restoreKeyPair(file, passphrase);
		} catch (Exception ex) {
			throw new IllegalArgumentException(strings[0], ex);
		}
	}

	/**
	 * Every other constructor ends up here. The hostname, the host-key verifier and the username
	 * are passed to Checks.checkNotNull before they are stored.
	 */
	public SshParameters(String proxyType,
						 String proxyHost,
						 int proxyPort,
						 String proxyUsername,
						 String proxyPassword,
						 String hostname,
						 int port,
						 long connectionTimeout,
						 long readingTimeout,
						 Integer socketTrafficClass,
						 Boolean tcpNoDelay,
						 HostKeyVerificationService hostKeyVerifier,
						 String username,
						 String password,
						 KeyPair keyPair,
						 ClientAuthentication clientAuthentication) {
		boolean previousMaskSecrets = SshParameters.maskSecrets;
		this.proxyType = proxyType;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUsername = proxyUsername;
		this.proxyPassword = proxyPassword;
		Checks.checkNotNull(hostname);
		this.hostname = hostname;
		this.port = port;
		this.connectionTimeout = connectionTimeout;
		this.readingTimeout = readingTimeout;
		this.socketTrafficClass = socketTrafficClass;
		this.tcpNoDelay = tcpNoDelay;
		Checks.checkNotNull(hostKeyVerifier);
		this.hostKeyVerifier = hostKeyVerifier;
		Checks.checkNotNull(username);
		this.username = username;
		this.password = password;
		this.keyPair = keyPair;
		this.clientAuthentication = clientAuthentication;
		if (Message.flag) {
			SshParameters.maskSecrets = !previousMaskSecrets;
		}
	}

	public SshParameters(String proxyType,
						 String proxyHost,
						 int proxyPort,
						 String proxyUsername,
						 String proxyPassword,
						 String hostname,
						 int port,
						 long connectionTimeout,
						 long readingTimeout,
						 Integer socketTrafficClass,
						 Boolean tcpNoDelay,
						 HostKeyVerificationService hostKeyVerifier,
						 String username,
						 String password,
						 File privateKeyFile,
						 String passphrase,
						 ClientAuthentication clientAuthentication) {

		// The key file is loaded before delegating, so a bad file fails construction. A null file
		// gives a null key pair, and the passphrase is then ignored.
		this(proxyType, proxyHost, proxyPort, proxyUsername, proxyPassword, hostname, port, connectionTimeout, readingTimeout, socketTrafficClass, tcpNoDelay, hostKeyVerifier, username, password, (privateKeyFile != null ? loadKeyPair(privateKeyFile, passphrase) : null), clientAuthentication);
	}

	public SshParameters(String hostname, int port, String username, String password, KeyPair keyPair) {
		// Sets no proxy (null type and host, port 0), null traffic class and client
		// authentication, TCP no-delay true, and the NULL host-key verifier.
		this(null,
				null,
				0,
				null,
				null,
				hostname,
				port,
				defaultTimeout,
				defaultTimeout,
				null,
				true,
				HostKeyVerificationService.NULL,
				username,
				password,
				keyPair,
				null);
	}

	public SshParameters(String hostname, String username, String password, KeyPair keyPair) {
		this(hostname, defaultPort, username, password, keyPair);
	}

	public SshParameters(String hostname, int port, String username, String password, File privateKeyFile, String passphrase) {
		this(hostname, port, username, password, (privateKeyFile != null ? loadKeyPair(privateKeyFile, passphrase) : null));
	}

	public SshParameters(String hostname, int port, String username, String password, File privateKeyFile) {
		// A key file given without a passphrase is loaded with an empty one.
		this(hostname, port, username, password, privateKeyFile, "");
	}

	public SshParameters(String hostname, String username, String password, File privateKeyFile) {
		this(hostname, defaultPort, username, password, privateKeyFile);
	}

	public SshParameters(String hostname, int port, String username, File privateKeyFile, String passphrase) {
		// Key-only login: the password stays null.
		this(hostname, port, username, null, privateKeyFile, passphrase);
	}

	public SshParameters(String hostname, String username, File privateKeyFile, String passphrase) {
		this(hostname, defaultPort, username, privateKeyFile, passphrase);
	}

	public SshParameters(String hostname, int port, String username, File privateKeyFile) {
		this(hostname, port, username, privateKeyFile, "");
	}

	public SshParameters(String hostname, String username, File privateKeyFile) {
		this(hostname, defaultPort, username, privateKeyFile);
	}

	public SshParameters(String hostname, int port, String username, String password) {
		// Password-only login: the file is null, so no key is loaded and the empty passphrase is
		// never used.
		this(hostname, port, username, password, null, "");
	}

	public SshParameters(String hostname, String username, String password) {
		this(hostname, defaultPort, username, password);
	}

	/**
	 * A shallow copy: the new object holds the same key pair, verifier and client-authentication
	 * references as the source. It also re-runs the null checks of the main constructor.
	 */
	public SshParameters(SshParameters source) {
		this(source.proxyType, source.proxyHost, source.proxyPort, source.proxyUsername, source.proxyPassword, source.hostname, source.port, source.connectionTimeout, source.readingTimeout, source.socketTrafficClass, source.tcpNoDelay, source.hostKeyVerifier, source.username, source.password, source.keyPair, source.clientAuthentication);
	}

	private String proxyType;
	private String proxyHost;
	private int proxyPort;
	private String proxyUsername;
	private String proxyPassword;
	private String hostname;
	private int port;
	private long connectionTimeout;
	private long readingTimeout;
	private Integer socketTrafficClass;
	private Boolean tcpNoDelay;
	private HostKeyVerificationService hostKeyVerifier;
	private String username;
	private String password;
	private KeyPair keyPair;
	private ClientAuthentication clientAuthentication;

	public String getProxyType() {
		return proxyType;
	}

	public void setProxyType(String proxyType) {
		this.proxyType = proxyType;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	/**
	 * Alias of getProxyUsername and reads the same field.
	 */
	public String getProxyUserId() {
		return proxyUsername;
	}

	/**
	 * Alias of setProxyUsername and overwrites the same field.
	 */
	public void setProxyUserId(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		// A null hostname goes to the check and is not stored as the new value.
		Checks.checkNotNull(hostname);
		this.hostname = hostname;
	}

	/**
	 * Alias of getHostname.
	 */
	public String getSshHostname() {
		return hostname;
	}

	/**
	 * Alias of setHostname, with the same null check.
	 */
	public void setSshHostname(String hostname) {
		Checks.checkNotNull(hostname);
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Alias of getPort.
	 */
	public int getSshPort() {
		return port;
	}

	public void setSshPort(int port) {
		this.port = port;
	}

	public long getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(long connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public long getReadingTimeout() {
		return readingTimeout;
	}

	public void setReadingTimeout(long readingTimeout) {
		this.readingTimeout = readingTimeout;
	}

	public Integer getSocketTrafficClass() {
		return socketTrafficClass;
	}

	public void setSocketTrafficClass(Integer socketTrafficClass) {
		this.socketTrafficClass = socketTrafficClass;
	}

	public Boolean getTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(Boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public HostKeyVerificationService getHostKeyVerifier() {
		return hostKeyVerifier;
	}

	public void setHostKeyVerifier(HostKeyVerificationService hostKeyVerifier) {
		// The three constructor-checked fields (verifier, hostname, username) get the same check
		// again in their setters.
		Checks.checkNotNull(hostKeyVerifier);
		this.hostKeyVerifier = hostKeyVerifier;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		Checks.checkNotNull(username);
		this.username = username;
	}

	/**
	 * Alias of getUsername. setSshUsername below applies the same null check.
	 */
	public String getSshUsername() {
		return username;
	}

	public void setSshUsername(String username) {
		Checks.checkNotNull(username);
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Alias of getPassword, and setSshPassword writes the same field.
	 */
	public String getSshPassword() {
		return password;
	}

	public void setSshPassword(String password) {
		this.password = password;
	}

	public KeyPair getKeyPair() {
		return keyPair;
	}

	public void setKeyPair(KeyPair keyPair) {
		this.keyPair = keyPair;
	}

	public void setPrivateKey(File file, String passphrase) {
		// The field is assigned only after loading succeeds, so on failure the previous key pair
		// is kept.
		this.keyPair = loadKeyPair(file, passphrase);
	}

	public void setPrivateKey(File file) {
		// Loads the file with an empty passphrase.
		setPrivateKey(file, "");
	}

	/**
	 * Takes the path as a String and calls the assembler directly instead of going through
	 * loadKeyPair, but wraps failures the same way. The previous key pair is kept on failure.
	 */
	public void setPrivateKey(String file, String passphrase) {
		try {
			this.keyPair = keyPairAssembler.restoreKeyPair(file, passphrase);
		} catch (Exception ex) {
			throw new IllegalArgumentException(strings[0], ex);
		}
	}

	public void setPrivateKey(String file) {
		setPrivateKey(file, "");
	}

	public ClientAuthentication getClientAuthentication() {
		return clientAuthentication;
	}

	public void setClientAuthentication(ClientAuthentication clientAuthentication) {
		this.clientAuthentication = clientAuthentication;
	}

    /**
     * Public and static, so one value is shared by every instance and can be changed by any
     * caller.
     */
    public static boolean maskSecrets = false;

    @Override
	public String toString() {
        boolean maskSecrets = SshParameters.maskSecrets;
		// Neither password's value is printed. Each appears only as one of two fixed texts, chosen
		// by whether it is null, while every other field is printed through its own toString.
		String result = strings[5] + proxyType + '\''
				+ strings[11] + proxyHost + '\''
				+ strings[12] + proxyPort
				+ strings[13] + proxyUsername + '\''
				+ strings[18] + (proxyPassword != null ? strings[8] : strings[16]) + '\''
				+ strings[17] + hostname + '\''
				+ strings[9] + port
				+ strings[4] + connectionTimeout
				+ strings[6] + readingTimeout
				+ strings[10] + socketTrafficClass
				+ strings[15] + tcpNoDelay
				+ strings[3] + hostKeyVerifier
				+ strings[2] + username + '\''
				+ strings[7] + (password != null ? strings[8] : strings[16]) + '\''
				+ strings[1] + keyPair
				+ strings[14] + clientAuthentication
				+ '}';
		if (maskSecrets) {
			Message.flag = !Message.flag;
		}
		return result;
	}
}
