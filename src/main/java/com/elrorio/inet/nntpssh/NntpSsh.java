/*
 * Runs the inherited NNTP client over an SSH channel. connect opens an IpClientSsh to hostname and
 * port, wraps its streams as the reader and writer used by the Nntp base class, checks the
 * greeting, authenticates if a username is set, sends a startup command, then fires the connected
 * event. disconnect closes the channel, drops the streams and clears serverResponse while holding
 * the object's lock. The static toggleState and Message.flag are shared by all instances, and each
 * call may flip one of them.
 */
package com.elrorio.inet.nntpssh;

import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.nntp.Nntp;
import com.elrorio.inet.nntp.NntpException;
import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.ssh.util.SshParameters;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Instances of this class handle SSH Networking News Transport Protocol.
 */

public class NntpSsh extends Nntp {
    private SshParameters sshParameters;
    private IpClientSsh sshClient;
    public static boolean toggleState;
    private static final String startupCommand;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        // Each character is XORed with a key chosen by its position modulo 5, so positions 0 and 5
        // both use key 76.
        for (int pos = 0; length > pos; pos++) {
            char c = chars[pos];
            int key;
            switch (pos % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[pos] = (char) (c ^ key);
        }
        String string = new String(chars).intern();
        startupCommand = string;
    }

    /**
     * Default constructor
     */

    public NntpSsh() {
    }

    /**
     * Initializer
     *
     * @param sshParameters ssh params used to authenticate the user
     * @param host remote host that we connect to
     */

    public NntpSsh(SshParameters sshParameters, String host) {
        super(host);
        this.sshParameters = sshParameters;
    }

    /**
     * Connects to the remote host
     *
     * @exception NntpException if an error occurs
     */

    @Override
    public void connect() throws NntpException {
        // toggleState is read once, so the checks below and the flip at the end all use the same
        // value.
        boolean bool = toggleState;
        try {
            sshClient = new IpClientSsh(sshParameters, hostname, port, timeout);
            sshClient.connect();

            reader = new BufferedReader(new InputStreamReader(sshClient.getInputStream()));
            writer = new BufferedOutputStream(sshClient.getOutputStream());

            String response = reader.readLine();
            debug(response);

            // A greeting status code of 400 or more aborts the connection; when the toggle is set,
            // the greeting is not checked.
            if (bool ? false : code(response) >= 400) throw new NntpException(message(response));

            if (bool ? false : username != null) authenticate(username, password);

            if (!bool) {
                try {
                    // A failure of the startup command is only printed and does not abort the
                    // connection.
                    issueCommand(startupCommand);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            fireNntpConnected();
        }
        catch (Exception e) {
            // Closing the channel here releases it after a partial connect; an error from this
            // close, including a null client, is swallowed so that the original cause is the one
            // thrown.
            try {
                sshClient.disconnect();
            } catch (Exception ignored) {
                // the failure to connect is reported
            }
            throw new NntpException(e.getMessage(), e);
        }
        // This is reached only after a successful connect; toggleState is inverted when
        // Message.flag is set.
        if (Message.flag) toggleState = !bool;
    }

    /**
     * Disconnects from the remote host
     */

    @Override
    public void disconnect() {
        boolean bool = toggleState;
        synchronized (this) {
            try {
                sshClient.disconnect();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            writer = null;
            reader = null;
            serverResponse.removeAllElements();

            fireNntpDisconnected();
        }

        // A toggle that was set on entry inverts Message.flag, which connect reads on the next
        // call.
        if (bool) Message.flag = !Message.flag;
    }

    /**
     * @return SshParameters associated with this connection
     */

    public SshParameters getSshParameters() {
        return sshParameters;
    }

    /**
     * Set the SSH parameters associated with this connection
     *
     * @param sshParameters SSH parameters associated with this connection
     */

    public void setSshParameters(SshParameters sshParameters) {
        this.sshParameters = sshParameters;
    }
}
