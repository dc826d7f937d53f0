/*
 * Immutable pairing of SSH connection settings with a flag saying whether a reply to the subsystem
 * request is required. Both factory methods build client defaults from SshConfiguration and set
 * the flag to true. The constructor passes the SSH configuration to Checks.checkNotNull before
 * storing it. toString joins the labels, both values and a closing brace.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.ssh.SshConfiguration;
import com.elrorio.util.Checks;

public class SftpConfiguration {

    public final SshConfiguration sshConfiguration;
    public final boolean          subsystemResponseRequired;

    private static final String[] labels = { decode(""), decode("") };

    /**
     * Overload for a named host; the no-argument overload takes client defaults without a
     * hostname.
     */
    public static SftpConfiguration defaultConfiguration(String hostname) {
        return new SftpConfiguration(
                SshConfiguration.defaultClientConfiguration(hostname),
                true);
    }

    public static SftpConfiguration defaultConfiguration() {
        return new SftpConfiguration(SshConfiguration.defaultClientConfiguration(), true);
    }

    public SftpConfiguration(SshConfiguration sshConfiguration, boolean subsystemResponseRequired) {
        Checks.checkNotNull(sshConfiguration);
        this.sshConfiguration = sshConfiguration;
        this.subsystemResponseRequired = subsystemResponseRequired;
    }

    @Override
    public String toString() {
        // labels[0] precedes the SSH settings and labels[1] precedes the flag; the trailing '}'
        // closes the text.
        return labels[0] + sshConfiguration + labels[1] + subsystemResponseRequired + '}';
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for(int k = 0; k < chars.length; k++) {
            int mask;
            // Masks repeat every five characters, using this class's own values.
            switch(k % 5) {
                case 0:
                    mask = 22;
                    break;
                case 1:
                    mask = 75;
                    break;
                case 2:
                    mask = 80;
                    break;
                case 3:
                    mask = 38;
                    break;
                default:
                    mask = 99;
                    break;
            }
            chars[k] = (char)(chars[k] ^ mask);
        }
        return new String(chars).intern();
    }
}
