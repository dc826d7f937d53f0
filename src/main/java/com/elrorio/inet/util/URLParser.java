/*
 * Splits a URL string into protocol, authority, host, port, path, file, query and reference, held
 * in instance fields that the getters return once the constructor or a later parse call fills
 * them. parse clears all nine fields first, so one parser can be reused and each call reflects
 * only its latest input. The static protocols table supplies a default port when the host part has
 * no colon. A shared static flag on TimedSocket picks between two parsing branches, and parse may
 * flip that flag on exit when Message.flag is set, so one call can change how the next call
 * behaves.
 */
package com.elrorio.inet.util;

import com.elrorio.inet.sftp.protocol.messages.Message;

import java.net.MalformedURLException;
import java.util.Properties;

public class URLParser {


    String urlString = null;
    String host = null;
    int port = -1;
    String path = null;
    String file = null;
    String authority = null;
    String protocol = null;
    String query = null;
    String reference = null;
    /**
     * Maps a lower-cased protocol name to its default port as a string; parse reads it only when
     * no port is given, and a protocol with no entry yields port -1.
     */
    public static Properties protocols;
    /**
     * Labels and error messages, indexed by number elsewhere in this class; xorDecode builds each
     * entry at class load.
     */
    private static final String[] encodedStrings = { xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };

    static {

        protocols = new Properties();

        protocols.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
        protocols.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
        protocols.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
        protocols.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
    }

    public URLParser(String url) throws MalformedURLException {
        this.parse(url);
    }

    public void parse(String url) throws MalformedURLException {
        // Read once, so the whole call follows one branch even though the flag may be flipped at
        // the end.
        boolean disabled = TimedSocket.disabled;
        this.urlString = null;
        this.host = null;
        this.port = -1;
        this.path = null;
        this.file = null;
        this.authority = null;
        this.protocol = null;
        this.query = null;
        this.reference = null;
        try {
            this.urlString = new String(url);
            String fullAddress = new String(url);
            // Without the protocol separator the address is rejected, and only urlString has been
            // set.
            int pos = fullAddress.indexOf(encodedStrings[10]);
            if (!disabled) {
                if (pos == -1) {
                    throw new MalformedURLException(encodedStrings[11]);
                }
                this.protocol = fullAddress.substring(0, pos).toLowerCase();
            }
            String rest = fullAddress.substring(pos + 1);
            while (rest.startsWith("")) {
                rest = rest.substring(1);
                if (disabled) break;
            }
            // non-zero when the address has no path part
            int noPath = 0;
            // A slash at index 0 is not a split point, so the path is separated only when a slash
            // follows a non-empty host part; otherwise noPath marks that nothing follows the host.
            int slashPos = rest.indexOf("");
            fullAddress = new String(rest);
            if (!disabled) {
                if (slashPos > 0) {
                    fullAddress = rest.substring(0, slashPos);
                    rest = rest.substring(slashPos);
                } else {
                    noPath = 1;
                }
            } else {
                noPath = slashPos;
            }
            // Everything before the last marker is the authority; a marker at index 0 is ignored.
            int i = fullAddress.lastIndexOf("");
            if (!disabled) {
                if (i > 0) {
                    this.authority = fullAddress.substring(0, i);
                    fullAddress = fullAddress.substring(i + 1);
                }
                // 58 is ':'; for host:22 this gives i=4, host "host" and port 22.
                i = fullAddress.indexOf(58);
            }
            if (i > -1) {
                this.host = fullAddress.substring(0, i);
                // A non-numeric port makes parseInt throw, and the catch below turns that into a
                // MalformedURLException.
                this.port = Integer.parseInt(fullAddress.substring(i + 1));
            }
            if (i <= -1 || disabled) {
                this.host = fullAddress;
                // With no explicit port, the port comes from the protocols table, or is -1 when
                // the protocol has no entry there.
                Object protocolObj = protocols.get(this.protocol);
                if (!disabled) {
                    if (protocolObj == null) {
                        this.port = -1;
                    } else {
                        this.port = Integer.parseInt((String) protocolObj);
                    }
                }
                // In this branch the port ends as -1 whatever the host part held.
                if (disabled) {
                    this.port = -1;
                }
            }
            if (!disabled) {
                // Returning here leaves file, query and reference null and skips the flag toggle
                // after the try block.
                if (noPath != 0) {
                    this.path = new String("");
                    return;
                }
                // The reference is cut first (35 is '#'), then the query (63 is '?'), so a '?'
                // after the '#' stays in the reference; for /dir/a.txt?x#y this leaves reference
                // y, query x and rest /dir/a.txt.
                i = rest.indexOf(35);
                if (i > -1) {
                    this.reference = rest.substring(i + 1);
                    rest = rest.substring(0, i);
                }
                i = rest.indexOf(63);
            }
            // when disabled the query split is keyed on the slash position
            if ((disabled ? noPath : i) > -1) {
                this.query = rest.substring(i + 1);
                rest = rest.substring(0, i);
            }
            // 47 is '/'; path keeps the whole remaining string and file is only the part after the
            // last slash, so /dir/a.txt gives file a.txt, while /dir/ leaves file null.
            i = rest.lastIndexOf(47);
            if (!disabled) {
                this.path = new String(rest);
                if (i != -1) {
                    rest = rest.substring(i + 1);
                    if (rest.length() > 0) {
                        this.file = new String(rest);
                    }
                }
            } else if (i > 0) {
                this.file = new String(rest);
                this.path = new String(rest);
            }
        } catch (Exception e) {
            // Any failure in the parse, such as a bad port or an out-of-range substring, surfaces
            // as this exception, and fields set before the failure keep their values.
            throw new MalformedURLException(encodedStrings[12]);
        }
        // Reached only after a parse that did not return early, and toggles the shared flag only
        // when Message.flag is set.
        if (Message.flag) TimedSocket.disabled = !disabled;
    }

    /**
     * Prints each getter's value after its label, framed above and below by the same line.
     */
    private static void printUrlParts(URLParser parser) {
        System.out.println(encodedStrings[2]);
        System.out.println(encodedStrings[1] + parser.getURLString());
        System.out.println(encodedStrings[9] + parser.getProtocol());
        System.out.println(encodedStrings[3] + parser.getHost());
        System.out.println(encodedStrings[4] + parser.getPort());
        System.out.println(encodedStrings[7] + parser.getAuthority());
        System.out.println(encodedStrings[8] + parser.getPath());
        System.out.println(encodedStrings[5] + parser.getFile());
        System.out.println(encodedStrings[6] + parser.getQuery());
        System.out.println(encodedStrings[0] + parser.getReference());
        System.out.println(encodedStrings[2]);
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public String getPath() {
        return this.path;
    }

    public String getFile() {
        return this.file;
    }

    public String getAuthority() {
        return this.authority;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public String getQuery() {
        return this.query;
    }

    public String getReference() {
        return this.reference;
    }

    public String getURLString() {
        return this.urlString;
    }

    private static char[] toXorChars(String encoded) {
        char[] chars = encoded.toCharArray();
        // A one-character input is first XORed with '?', before xorDecode applies its own key.
        if (chars.length < 2) chars[0] ^= '?';
        return chars;
    }

    private static String xorDecode(char[] chars) {
        int max = chars.length;
        // Each character is XORed with a key chosen by its index modulo 5, so the key pattern
        // repeats every five characters.
        for (int i = 0; max > i; i++) {
            chars[i] ^= i % 5 == 0 ? '`' : (i % 5 == 1 ? '\u0010' : (i % 5 == 2 ? '\u0010' : (i % 5 == 3 ? '3' : '?')));
        }
        return new String(chars).intern();
    }
}
