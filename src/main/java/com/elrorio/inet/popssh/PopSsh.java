/*
 * Runs the inherited POP client over a channel opened by IpClientSsh from the held SshParameters
 * instead of a plain socket. connect opens the channel, wraps its streams as the inherited in and
 * out, reads the server greeting, logs in and fires the connected event. disconnect sends a
 * command from the string table, closes the channel and clears the streams. The static counter and
 * Message.flag are shared by every instance and steer both calls.
 */
package com.elrorio.inet.popssh;

import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.pop.Pop;
import com.elrorio.inet.pop.PopException;
import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.ssh.util.SshParameters;

import java.io.BufferedInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class PopSsh
	extends Pop
{

	/**
	 * Texts for disconnect's command and its error message, built once when the class loads.
	 */
	private static final String[] strings;
	/**
	 * Shared by all instances: connect reads it to choose the login, and disconnect moves it
	 * forward.
	 */
	public static int counter;

	static
	{
		// Builds the string table from its encoded form
		String[] decoded = new String[ 2 ];
		decoded[ 0 ] = decode( "" );
		decoded[ 1 ] = decode( "" );
		strings = decoded;
	}

	/**
	 * @return the sshParameters
	 */
	public SshParameters getSshParameters()
	{
		return sshParameters;
	}

	/**
	 * @param sshParameters
	 *                the sshParameters to set
	 */
	public void setSshParameters( SshParameters sshParameters )
	{
		this.sshParameters = sshParameters;
	}

	private IpClientSsh client;

	/**
	 * Stays null after the no-argument or three-argument constructor unless set; connect passes it
	 * to IpClientSsh as it is.
	 */
	private SshParameters sshParameters;

	public PopSsh()
	{
	}

	public PopSsh( String hostname, String username, String password )
	{
		super( hostname, username, password );
	}

	public PopSsh( SshParameters sshParameters, String hostname, String username, String password )
	{
		super( hostname, username, password );
		this.sshParameters = sshParameters;
	}

	@Override
	public PopSsh connect()
		throws PopException
	{
		// The counter is read once here so the login choice below rests on a single value.
		int p = counter;
		try
		{
			client = new IpClientSsh( sshParameters, hostname, port, timeout );
			client.connect();
			in = new BufferedInputStream( client.getInputStream() );
			out = new PrintWriter( new OutputStreamWriter( client.getOutputStream() ) );
			String line = readLine( in );
			debug( line );
			// APOP is used only when the snapshot is zero and authMode is 1; every other case logs
			// in with PASS. Both use the greeting line just read.
			if ( p == 0 )
			{
				if ( authMode == 1 )
				{
					loginAPOP( line );
					if ( p != 0 )
					{
						Message.flag = !Message.flag;
						loginPASS( line );
					}
				}
				else
				{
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
			try
			{
				// client is still null if the IpClientSsh constructor threw; whatever this call
				// throws is dropped so that the original failure is the one reported.
				client.disconnect();
			}
			catch ( Exception ignored )
			{
				// the failure to connect is reported
			}
			throw new PopException( e.getMessage(), e );
		}
		return this;
	}

	@Override
	public void disconnect()
		throws PopException
	{
		int p = counter;
		try
		{
			synchronized ( this )
			{
				issueCommand( strings[ 1 ] );
				client.disconnect();
			}
		}
		catch ( NullPointerException e )
		{
			// A NullPointerException, such as a null client when connect never ran, is reported
			// with a table message and no cause.
			throw new PopException( strings[ 0 ] );
		}
		catch ( Exception e )
		{
			throw new PopException( e.getMessage(), e );
		}
		finally
		{
			// Runs on success and on failure, so the streams are dropped and listeners hear of the
			// disconnect even when the command or the close throws.
			out = null;
			in = null;
			firePopDisconnected();
		}
		// Reached only when nothing was thrown; counter becomes one past the value read on entry.
		if ( Message.flag )
		{
			counter = p + 1;
		}
	}

	/**
	 * XORs each character with a key chosen by its position modulo 5, then interns the result; for
	 * example, position 7 gives 7 % 5 = 2 and uses key 115.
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
					key = 84;
					break;
				case 1:
					key = 96;
					break;
				case 2:
					key = 115;
					break;
				case 3:
					key = 98;
					break;
				default:
					key = 100;
					break;
			}
			chars[ index ] = ( char ) ( chars[ index ] ^ key );
		}
		return new String( chars ).intern();
	}
}
