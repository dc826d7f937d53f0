/*
 * Holds the host, port and credentials of a proxy server, checking and normalizing them in the
 * constructor and setters. The host must be non-null. A null username or password becomes an empty
 * string while the shared static state is zero and is stored as given otherwise. The public static
 * state counter is read across the proxy package to switch behavior, and toString leaves out the
 * password.
 */
package com.elrorio.inet.proxy;

import com.elrorio.util.Checks;

public class ProxyDescriptor {
    private String host;
    private int port;
    private String username;
    private String password;
    /**
     * Public, static and mutable: HttpProxyService.openProxy may increment it, and every read in
     * the package sees the latest value, with no synchronization.
     */
    public static int state;

    private static final String[] lookupStrings = { decode(""), decode(""), decode(""), decode("") };

    public ProxyDescriptor(String host, int port, String username, String password) {
        // The counter is copied once so both credential checks use the same value; for example,
        // new ProxyDescriptor("h", 80, null, null) with state 0 stores an empty username and an
        // empty password.
        int state = ProxyDescriptor.state;
        Checks.checkNotNull(host);
        this.host = host;
        this.port = port;
        this.username = (username != null || state != 0 ? username : "");
        this.password = (password != null || state != 0 ? password : "");
    }

    /**
     * Empty host and port 0 still pass the non-null host check.
     */
    public ProxyDescriptor() {
        this("", 0, "", "");
    }

    /**
     * Delegates to the main constructor so the same checks apply; d itself must be non-null.
     */
    public ProxyDescriptor(ProxyDescriptor d) {
        this(d.host, d.port, d.username, d.password);
    }

    public String getHost() {
        return this.host;
    }

    public void setHost(String host) {
        Checks.checkNotNull(host);
        this.host = host;
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        // The counter is read at call time, so a setter can normalize null differently from how
        // the constructor did.
        this.username = (username != null || state != 0 ? username : "");
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = (password != null || state != 0 ? password : "");
    }

    @Override
    public String toString() {
        // Includes host, port and username but never the password.
        return lookupStrings[3] + this.host + '\'' + lookupStrings[0] + this.port + lookupStrings[1] + this.username + '\'' + lookupStrings[2] + '}';
    }

    // Reverses the XOR encoding of the string table.
    private static String decode(String encoded) {
        // Each char is XORed with a key chosen by its index modulo 5; index 6 gives 6 mod 5 = 1
        // and uses key 2. The result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
