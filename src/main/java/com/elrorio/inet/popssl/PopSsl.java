/*
 * Runs the inherited POP client over TLS, starting TLS either as soon as the connection opens or,
 * in STARTTLS mode, after the plaintext greeting and one command. connect opens a raw transport
 * connection and secures it with a TlsTransportSecurity. Its SSLContext comes from an explicit
 * context, from client and trusted key store files, or from the platform default. connect then
 * rebuilds the streams, logs in and fires the connected event. disconnect sends a command from the
 * string table and closes the connection. The static toggled field and Message.flag are shared
 * state that change these paths.
 */
package com.elrorio.inet.popssl;

import com.elrorio.inet.pop.Pop;
import com.elrorio.inet.pop.PopException;
import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.StringUtils;
import com.elrorio.util.keys.KeyStoreUtils;
import com.elrorio.util.network.transport.ConnectionInputStream;
import com.elrorio.util.network.transport.ConnectionOutputStream;
import com.elrorio.util.network.transport.TransportConnection2;
import com.elrorio.util.network.transport.TransportSecurity;
import com.elrorio.util.network.tls.ClientAuthMode;
import com.elrorio.util.network.tls.TlsTransportSecurity;
import com.elrorio.util.ssl.SslContextFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.SSLContext;

public class PopSsl
	extends Pop
{
	/**
	 * Texts for the proxy type reset, the STARTTLS command, and disconnect's command and error
	 * message, built when the class loads.
	 */
	private static final String[] strings;
	public static boolean toggled;

	static
	{
		// Builds the string table from its encoded form
		String[] decoded = new String[ 4 ];
		decoded[ 0 ] = decode( "" );
		decoded[ 1 ] = decode( "" );
		decoded[ 2 ] = decode( "" );
		decoded[ 3 ] = decode( "" );
		strings = decoded;
	}

	/**
	 * When set, createSslContext returns this context and ignores every key store setting.
	 */
	private SSLContext sslContext = null;
	private String clientKeyStorePath = null;
	private String clientKeyStorePassword = null;
	private String clientKeyPassword = null;
	private String serverKeyStorePath = null;
	private String serverKeyStorePassword = null;
	private String serverKeyPassword = null;
	/**
	 * Read by connect to decide when TLS starts: IMPLICIT_SSL secures the connection before the
	 * greeting, STARTTLS after it.
	 */
	private int connectionType = IMPLICIT_SSL;
	public static final int IMPLICIT_SSL = 0;

	public static final int STARTTLS = 1;

	/**
	 * The three-argument constructor uses this port even if connectionType is later switched to
	 * STARTTLS.
	 */
	public static final int DEFAULT_PORT = 995;

	public PopSsl( String hostname, String username, String password )
	{
		this( hostname, DEFAULT_PORT, username, password );
	}

	public PopSsl( String hostname, int port, String username, String password )
	{
		super( hostname, username, password );
		boolean b = toggled;
		setPort( port );
		// toggled flips only when Message.flag is set, and the new value comes from the value read
		// before setPort.
		if ( Message.flag )
		{
			toggled = !b;
		}
	}

	public void setClientCertificates( String keyStorePath, String keyStorePassword )
	{
		this.clientKeyStorePath = keyStorePath;
		this.clientKeyStorePassword = keyStorePassword;
	}

	/**
	 * The third argument is the password for the keys inside the store; KeyStoreUtils receives it
	 * together with the store password.
	 */
	public void setClientCertificates( String keyStorePath, String keyStorePassword, String encryptionPassword )
	{
		this.clientKeyStorePath = keyStorePath;
		this.clientKeyStorePassword = keyStorePassword;
		this.clientKeyPassword = encryptionPassword;
	}

	public void setConnectionType( int connectionType )
	{
		this.connectionType = connectionType;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setSSLContext( SSLContext sslContext )
	{
		this.sslContext = sslContext;
	}

	public void setServerCertificates( String trustedStorePath, String trustedStorePassword )
	{
		this.serverKeyStorePath = trustedStorePath;
		this.serverKeyStorePassword = trustedStorePassword;
	}

	public void setServerCertificates( String trustedStorePath, String trustedStorePassword, String encryptionPassword )
	{
		this.serverKeyStorePath = trustedStorePath;
		this.serverKeyStorePassword = trustedStorePassword;
		this.serverKeyPassword = encryptionPassword;
	}

	@Override
	public void setProxyAuthentication( String username, String password )
	{
		proxyUsername = username;
		proxyPassword = password;
	}

	@Override
	public void setProxyHost( String hostname, int port )
	{
		proxyHostname = hostname;
		proxyPort = port;
	}

	@Override
	public void setProxyType( String type )
	{
		proxyType = type;
	}

	@Override
	public void clearProxySettings()
	{
		setProxyAuthentication( null, null );
		// Resets to no proxy host and no credentials, keeping 1080 as the port and a type from the
		// string table.
		setProxyHost( null, 1080 );
		setProxyType( strings[ 0 ] );
	}

	@Override
	public PopSsl connect()
		throws PopException
	{
		// toggled is read once so the whole connect follows one path; with it false, the steps
		// below are the normal TLS sequence.
		boolean b = toggled;
		try
		{
			connection = ( TransportConnection2 ) rawConnector().connect();
			// Built before the greeting is read, so a key store or context failure stops the
			// connect before any POP exchange and is handled by the catch below.
			TransportSecurity security = createSecurity();
			if ( !b )
			{
				// In implicit mode the connection is secured before any byte is read, so the
				// greeting itself arrives over TLS.
				if ( connectionType == IMPLICIT_SSL )
				{
					security.secure( connection );
				}
				in = new BufferedInputStream( new ConnectionInputStream( connection ) );
				out = new PrintWriter( new OutputStreamWriter( new ConnectionOutputStream( connection ) ) );
			}
			String line = readLine( in );
			debug( line );
			if ( !b )
			{
				// In STARTTLS mode the greeting was read in plaintext. After the command and
				// securing, the streams are rebuilt so later reads and writes no longer go through
				// the old buffered wrappers.
				if ( connectionType == STARTTLS )
				{
					issueCommand( strings[ 1 ] );
					security.secure( connection );
					in = new BufferedInputStream( new ConnectionInputStream( connection ) );
					out = new PrintWriter( new OutputStreamWriter( new ConnectionOutputStream( connection ) ) );
				}
			}
			// With toggled false this picks APOP when authMode is 1 and PASS otherwise. Both use
			// the greeting line, which in STARTTLS mode is the plaintext one.
			if ( ( b ? connectionType : authMode ) == 1 )
			{
				loginAPOP( line );
				if ( b )
				{
					Message.flag = !Message.flag;
					loginPASS( line );
				}
			}
			else
			{
				loginPASS( line );
			}
			firePopConnected();
		}
		catch ( Exception e )
		{
			// Any failure, key store loading included, ends here; closeFailedConnection is called
			// and the cause is kept inside the PopException.
			closeFailedConnection();
			throw new PopException( e.getMessage(), e );
		}
		return this;
	}

	@Override
	public void disconnect()
		throws PopException
	{
		// With toggled false, disconnecting a client that is not connected returns quietly and
		// fires no disconnected event.
		if ( !toggled )
		{
			if ( !isConnected() )
			{
				return;
			}
		}
		try
		{
			synchronized ( this )
			{
				issueCommand( strings[ 3 ] );
				connection.close();
			}
		}
		catch ( NullPointerException e )
		{
			// A NullPointerException, such as one from a null connection, is reported with a table
			// message and no cause.
			throw new PopException( strings[ 2 ] );
		}
		catch ( Exception e )
		{
			throw new PopException( e.getMessage(), e );
		}
		finally
		{
			// Runs on every path past the connected check, so the streams are cleared and
			// listeners are told even when the command or the close fails.
			out = null;
			in = null;
			firePopDisconnected();
		}
	}

	private TransportSecurity createSecurity()
		throws Exception
	{
		SSLContext context = createSslContext();
		// Client authentication is marked as not required; the socket factory of the chosen
		// context carries the TLS work.
		return new TlsTransportSecurity( context.getSocketFactory(), null, null, ClientAuthMode.NOT_REQUIRED, true, true, null );
	}

	/**
	 * With toggled false, the choice runs as follows. An explicit sslContext comes first. Both
	 * stores give a context with client keys and server trust. A client store alone gives client
	 * keys only. Neither store gives the default context. A server store alone gives a context
	 * that trusts that store's certificates.
	 */
	private SSLContext createSslContext()
		throws Exception
	{
		KeyStore clientKeyStore = null;
		KeyStore serverKeyStore = null;
		boolean b = toggled;
		if ( !b )
		{
			if ( sslContext != null )
			{
				return sslContext;
			}
		}
		// An empty path skips loading; a load failure propagates to connect and becomes a
		// PopException.
		if ( StringUtils.isNotEmpty( clientKeyStorePath ) )
		{
			clientKeyStore = KeyStoreUtils.loadKeyStoreFromFile( new File( clientKeyStorePath ), clientKeyStorePassword, clientKeyPassword, null );
		}
		if ( StringUtils.isNotEmpty( serverKeyStorePath ) )
		{
			serverKeyStore = KeyStoreUtils.loadKeyStoreFromFile( new File( serverKeyStorePath ), serverKeyStorePassword, serverKeyPassword, null );
		}
		KeyStore keyStore = clientKeyStore;
		if ( !b )
		{
			if ( keyStore != null )
			{
				keyStore = serverKeyStore;
				if ( !b )
				{
					if ( keyStore != null )
					{
						return SslContextFactory.contextFor( clientKeyStore, clientKeyStorePassword, serverKeyStore );
					}
					keyStore = clientKeyStore;
				}
			}
			else
			{
				keyStore = clientKeyStore;
			}
		}
		if ( !b )
		{
			if ( keyStore != null )
			{
				return SslContextFactory.contextFor( clientKeyStore, clientKeyStorePassword );
			}
			keyStore = serverKeyStore;
		}
		// Reached only when there is no client store, and keyStore now holds the server store, so
		// null here means neither file was configured.
		if ( !b )
		{
			if ( keyStore == null )
			{
				return SslContextFactory.defaultContext();
			}
			keyStore = serverKeyStore;
		}
		// The trust-only case: the server store's certificates are gathered into an array and
		// passed on as the trusted set.
		return SslContextFactory.contextFor( KeyStoreUtils.getCertificates( keyStore ).toArray( new Certificate[ 0 ] ) );
	}

	/**
	 * Same position-keyed XOR as in the SSH variant but with its own five-key cycle; position 5
	 * wraps to case 0 and uses key 73.
	 */
	private static String decode( String encoded )
	{
		char[] chars = encoded.toCharArray();
		for ( int index = 0; index < chars.length; index++ )
		{
			int key;
			switch ( index % 5 )
			{
				case 0:
					key = 73;
					break;
				case 1:
					key = 14;
					break;
				case 2:
					key = 74;
					break;
				case 3:
					key = 123;
					break;
				default:
					key = 38;
					break;
			}
			chars[ index ] = ( char ) ( chars[ index ] ^ key );
		}
		return new String( chars ).intern();
	}
}
