/*
 * Compares host names by the addresses they resolve to, steps to the next IP address, and expands
 * an IPv4 CIDR block into every address it covers. Host comparison falls back to case-insensitive
 * text when lookup fails, so unresolvable names still compare. CIDR expansion packs the four
 * octets into one int, checks that the block is aligned, and then converts successive ints back to
 * addresses with toInetAddress. The pattern and the error message that expansion relies on are
 * built once in the static initializer before any method can run.
 */
package com.elrorio.util.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressUtils {

    /**
     * Any failure to resolve either name, of any Throwable type, falls back to comparing the raw
     * strings ignoring case; a null host in that fallback gives false.
     */
    public static boolean sameHost(String host, String otherHost) {
        try {
            InetAddress address = InetAddress.getByName(host);
            InetAddress otherAddress = InetAddress.getByName(otherHost);
            return address.equals(otherAddress);
        } catch (Throwable e) {
            if (host == null) {
                return false;
            }
            return host.equalsIgnoreCase(otherHost);
        }
    }

    /**
     * The ports are compared first, so no lookup happens when the ports differ.
     */
    public static boolean sameEndpoint(String host, int port, String otherHost, int otherPort) {
        if (port != otherPort) return false;
        return sameHost(host, otherHost);
    }

    public static boolean sameAddress(TransportAddress address, TransportAddress otherAddress) {
        if (address.getPort() != otherAddress.getPort()) return false;
        return sameHost(address.getHost(), otherAddress.getHost());
    }

    public static InetAddress nextAddress(InetAddress inetAddress) throws UnknownHostException {
        byte octets[] = inetAddress.getAddress();

        int i = octets.length - 1;

        // carry over trailing 0xFF octets
        for (; i >= 0; --i) {
            if (octets[i] == (byte)0xFF) {
                octets[i] = 0;
            } else {
                break;
            }
        }

        // A negative index means every octet was 0xFF and was zeroed, so there is no next address
        // to return.
        if (i < 0) {
            throw new UnknownHostException();
        } else {
            octets[i]++;
            return InetAddress.getByAddress(octets);
        }
    }

    public static InetAddress[] expandToAddresses(String cidr) throws UnknownHostException {
        Matcher matcher = cidrPattern.matcher(cidr);
        if (!matcher.matches()) {
            return new InetAddress[]{ InetAddress.getByName(cidr) };
        }

        int addr = (Integer.parseInt(matcher.group(4)) & 0xff);
        addr |= ((Integer.parseInt(matcher.group(3)) & 0xff) << 8);
        addr |= ((Integer.parseInt(matcher.group(2)) & 0xff) << 16);
        addr |= ((Integer.parseInt(matcher.group(1)) & 0xff) << 24);

        int mask = Integer.parseInt(matcher.group(5));

        if ((addr & ((-1) << (32 - mask))) != addr) {
            throw new IllegalArgumentException(errorMessage);
        }

        // The block holds 2^(32 - prefix) addresses, for example 256 for /24 and 1 for /32.
        int count = 1;
        count <<= (32 - mask);

        InetAddress[] addresses = new InetAddress[count];
        for (int i = 0; i < count; ++i) {
            addresses[i] = toInetAddress(addr++);
        }
        return addresses;
    }

    /**
     * Takes the high byte first, so 0xC0A80101 becomes 192.168.1.1.
     */
    public static InetAddress toInetAddress(int octets) throws UnknownHostException {

        byte[] addr = new byte[4];
        addr[0] = (byte) ((octets >>> 24) & 0xFF);
        addr[1] = (byte) ((octets >>> 16) & 0xFF);
        addr[2] = (byte) ((octets >>> 8) & 0xFF);
        addr[3] = (byte) ((octets) & 0xFF);

        return InetAddress.getByAddress(addr);
    }

    /**
     * Gives the textual IP address of the host, or the input unchanged if the lookup throws.
     */
    public static String resolveHostAddress(String hostname) {
        try {
            return InetAddress.getByName(hostname).getHostAddress();
        } catch (Throwable e) {
            return hostname;
        }
    }

    private AddressUtils() {
    }



    /**
     * Matched against the whole input by expandToAddresses.
     */
    private static final Pattern cidrPattern;
    /**
     * Message for a CIDR block whose address has host bits set.
     */
    private static final String  errorMessage;

    // decodes the error message and the pattern text
    static {
        String encoded = "";int state = -1;
        String message = null;
        Pattern pattern;
        decode:
        while (true) {
            String decoded = fromXorChars(toXorChars(encoded));
            switch (state) {
                case 0:
                    pattern = Pattern.compile(decoded);
                    break decode;
                default:
                    message = decoded;
                    encoded = "";
                    state = 0;
            }
        }
        errorMessage = message;
        cidrPattern = pattern;
    }

/**
 * Only an array shorter than two characters has its first character XORed with '?'; longer arrays
 * come back unchanged.
 */
private static char[] toXorChars(String s)
{
    char[] xorChars = s.toCharArray();
    if (xorChars.length < 2) {
        xorChars[0] = (char) (xorChars[0] ^ '?');
    }
    return xorChars;
}

/**
 * XORs each character in place with a key that repeats every five positions, so the argument array
 * is overwritten before the interned string is built.
 */
private static String fromXorChars(char [] chars)
{
    for (int i = 0, kLen = chars.length ; i < kLen ; i++) {
        char c = chars[i];
        switch (i % 5)
        {
            case 0 :
                c = (char) (c ^ 50);
                break;
            case 1 :
                c = (char) (c ^ 6);
                break;
            case 2 :
                c = (char) (c ^ 87);
                break;
            case 3 :
                c = (char) (c ^ 17);
                break;
            default :
                c = (char) (c ^ 63);
        }
        chars[i] = c;
    }

    return new String(chars).intern();
}
}
