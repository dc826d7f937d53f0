package com.elrorio.inet.imapssh;

import com.elrorio.inet.imap.Imap;
import com.elrorio.inet.imap.ImapException;
import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.ssh.util.SshParameters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

/**
 * <code>ImapSsh</code> is an IMAP client that implements the Internet Message
 * Access Protocol (IMAP) and performs its data exchanges over an SSH tunnel.
 */
public class ImapSsh extends Imap {
    private SshParameters sshParameters;
    private IpClientSsh ipClient;

    public static boolean forcePassLogin;

    /**
     * the strings to lookup
     */
    private static final String lookupStrings[];

    // decodes the lookup strings with a repeating five-value XOR key
    static {
        String[] encoded = {"", "", "", "", ""};
        lookupStrings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 73;
                        break;
                    case 1:
                        key = 47;
                        break;
                    case 2:
                        key = 122;
                        break;
                    case 3:
                        key = 40;
                        break;
                    default:
                        key = 111;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            lookupStrings[index] = new String(chars).intern();
        }
    }

    /**
     * Instantiates an <code>ImapSsh</code>.
     */
    public ImapSsh() {

    }

    /**
     * Instantiates a <code>ImapSsh</code> with the specified hostname,
     * username and password.
     * @param host the IMAP hostname
     * @param username the username to log in with
     * @param password the password to log in with
     */
    public ImapSsh(String host, String username, String password) {
        super(host, username, password);
    }

    /**
     * Instantiates a <code>ImapSsh</code> with the specified hostname,
     * username, password, and SshParameters.
     * @param sshParameters the parameters for SSH
     * @param host the IMAP hostname
     * @param username the username to log in with
     * @param password the password to log in with
     */
    public ImapSsh(SshParameters sshParameters, String host, String username, String password) {
        super(host, username, password);
        this.sshParameters = sshParameters;
    }

    /**
     * Opens a socket connection and completes the login sequence using the
     * hostname, username, and password specified in the constructor.
     * @throws ImapException if there is trouble opening the socket connection or logging in
     */
    @Override
    public ImapSsh connect() throws ImapException {
    	boolean forcePass = forcePassLogin;
        try {
            ipClient = new IpClientSsh(sshParameters, hostname, port, timeout);
            ipClient.connect();
            in       = new BufferedInputStream(ipClient.getInputStream());
            out      = new BufferedOutputStream(ipClient.getOutputStream());
            fireImapConnected(hostname);
            debug(readLine(in));

            // authentication mode 1 logs in with CRAM-MD5
            if (authMode == 1 && !forcePass){
            	loginCRAMMD5();
                if (forcePass) {
            	Message.flag = !Message.flag;
            	loginPASS();
                }
            } else {
            	loginPASS();
            }
            issueCommand(lookupStrings[1]);
            currentMailbox = lookupStrings[0];
            return this;
        }
        catch (Exception e) {
            try {
                ipClient.disconnect();
            } catch (Exception ignored) {
                // the failure to connect is reported
            }
            throw new ImapException(e.getMessage(), e);
        }
    }

    /**
     * Closes the connection.
     * @throws ImapException if there is trouble logging out
     */
    @Override
    public void disconnect() throws ImapException {
    	boolean forcePass = forcePassLogin;
        try {
            synchronized (this) {
                issueCommand(lookupStrings[2]);
                issueCommand(lookupStrings[3]);
                ipClient.disconnect();
            }
        }
        catch (NullPointerException e) {
            throw new ImapException(lookupStrings[4]);
        }
        catch (Exception e) {
            throw new ImapException(e.getMessage(), e);
        }
        finally {
            out = null;
            in  = null;
            fireImapDisconnected(hostname);
        }
        if (Message.flag)
        	forcePassLogin = !forcePass;
    }

    /**
     * @return the SshParameters for Ssh
     */
    public SshParameters getSshParameters() {
        return sshParameters;
    }

    /**
     * sets the SshParameters for Ssh
     */
    public void setSshParameters(SshParameters sshParameters) {
        this.sshParameters = sshParameters;
    }
}
