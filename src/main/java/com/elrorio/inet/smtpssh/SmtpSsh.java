package com.elrorio.inet.smtpssh;

import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.smtp.Smtp;
import com.elrorio.inet.smtp.SmtpException;
import com.elrorio.inet.ssh.util.SshParameters;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SmtpSsh
        extends Smtp {

    private SshParameters sshParameters;
    private IpClientSsh ipClient;

    /**
     * Instantiates a new Smtp SSH client with the specified SSH parameters and hostname.
     *
     * @param sshParameters SSH parameters
     * @param hostname      specified hostname
     */
    public SmtpSsh(SshParameters sshParameters, String hostname) {
        super(hostname);
        this.sshParameters = sshParameters;
    }

    /**
     * Instantiates a new Smtp SSH client with the specified hostname.
     *
     * @param hostname specified hostname
     */
    public SmtpSsh(String hostname) {
        super(hostname);
    }

    /**
     * Instantiates a new Smtp SSH client.
     */
    public SmtpSsh() {
    }

    /**
     * Connects to the Smtp SSH server.
     *
     * @throws SmtpException on error
     */
    @Override
    public void connect()
            throws SmtpException {
        boolean flag = guardFlag;
        try {
            ipClient = new IpClientSsh(sshParameters, hostname, port, timeout);
            ipClient.connect();

            in = new BufferedReader(new InputStreamReader(ipClient.getInputStream(), SmtpSsh.strings[2]));
            out = new BufferedOutputStream(ipClient.getOutputStream());

            fireSmtpConnected(hostname);
            readResponse();

            // Use the configured HELO address, otherwise the local host name
            String heloLclHost;
            if(flag || heloAddress != null && heloAddress.trim().length() > 0) {
                heloLclHost = heloAddress;
            } else {
                try {
                    heloLclHost = InetAddress.getLocalHost().getHostName();
                } catch(UnknownHostException ex) {
                    heloLclHost = SmtpSsh.strings[1];
                }
            }
            try {
                writeCommand(out, SmtpSsh.strings[3] + heloLclHost);
                readResponse();
            } catch(Exception e) {
                writeCommand(out, SmtpSsh.strings[0] + heloLclHost);
                readResponse();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            try {
                ipClient.disconnect();
            } catch(Exception ignored) {
                // the failure to connect is reported
            }
            throw new SmtpException(ex.getMessage(), ex);
        }
        if(Message.flag) {
            guardFlag = !flag;
        }
    }

    /**
     * Disconnects from the Smtp server.
     *
     * @throws SmtpException on error
     */
    @Override
    public void disconnect()
            throws SmtpException {
        boolean flag = guardFlag;
        synchronized(this) {
            try {
                if(!flag) {
                    if(out != null) {
                        writeCommand(out, SmtpSsh.strings[4]);
                        readResponse();

                        ipClient.disconnect();
                        out = null;
                        in = null;
                        connection = null;
                    }
                } else {
                    connection = null;
                }
            } catch(Exception ex) {
                throw new SmtpException(ex.getMessage(), ex);
            }
        }
        fireSmtpDisconnected(hostname);
        if(flag) {
            Message.flag = !Message.flag;
        }
    }

    public SshParameters getSshParameters() {
        return sshParameters;
    }

    /**
     * Sets the SSH parameters for the client.
     *
     * @param sshParameters SSH parameters for the specified Smtp SSH client
     */
    public void setSshParameters(SshParameters sshParameters) {
        this.sshParameters = sshParameters;
    }

    public static boolean guardFlag;
    private static final String[] strings;

    static {
        String[] decoded = new String[5];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        strings = decoded;
    }

    // Decodes an entry of the obfuscated string table
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
