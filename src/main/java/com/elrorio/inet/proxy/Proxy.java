/*
 * Maps a proxy type name to one of three shared ProxyService singletons, each built with a logger
 * named from the same table entry. serviceFor compares the name case-insensitively against table
 * entries and returns ProxyService.NULL, which hands the connection back unchanged, when nothing
 * matches.
 */
package com.elrorio.inet.proxy;

import java.util.logging.Logger;

public class Proxy {

    private static final String[] lookupStrings = { decode(""), decode(""), decode(""), decode("") };

    public static final ProxyService DEFAULT_HTTP = new HttpProxyService(Logger.getLogger(lookupStrings[3]));
    public static final ProxyService DEFAULT_SOCKS4 = new Socks4ProxyService(Logger.getLogger(lookupStrings[3]));
    public static final ProxyService DEFAULT_SOCKS5 = new Socks5ProxyService(Logger.getLogger(lookupStrings[3]));

    /**
     * With the shared counter at zero, the checks run in the order HTTP, SOCKS4, SOCKS5. With a
     * nonzero counter, only the first comparison's result is kept, and a match there returns
     * DEFAULT_SOCKS5.
     */
    public static ProxyService serviceFor(String type) {
        int state = ProxyDescriptor.state;
        boolean matches = lookupStrings[2].equalsIgnoreCase(type);
        if(state == 0) {
            if(matches) {
                return DEFAULT_HTTP;
            }
            matches = lookupStrings[0].equalsIgnoreCase(type);
        }
        if(state == 0) {
            if(matches) {
                return DEFAULT_SOCKS4;
            }
            matches = lookupStrings[1].equalsIgnoreCase(type);
        }
        if(matches) {
            return DEFAULT_SOCKS5;
        }
        return ProxyService.NULL;
    }

    /**
     * The private constructor means the class is used only through its static members.
     */
    private Proxy() {}

    // Reverses the XOR encoding of the string table.
    private static String decode(String encoded) {
        // Each char is XORed with a key picked by its index modulo 5; index 5 wraps back to key
        // 60.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
