/*
 * Describes a network endpoint as a host string and a port, optionally carrying an already
 * resolved InetAddress. When no address is stored, inetAddress() resolves the host on every call;
 * hostName, domainAddress and ipAddress build on that call. Equality checks the port first, then
 * compares stored addresses when both sides have one, and otherwise defers to
 * AddressUtils.sameHost, which may do name lookups. Because equal instances can spell their host
 * differently, the hash uses only the port.
 */
package com.elrorio.util.network;

import com.elrorio.util.ApiMarker;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;

@ApiMarker
public class TransportAddress implements Serializable {

    /**
     * Null when built from a host string; when present it takes precedence over host in equals and
     * asSocketAddress.
     */
    private InetAddress inetAddress;
    private String      host;
    private int         port;

    public static int flag;

    // decodes the format string
    static {
        // Each character is XORed with a five-character repeating key; the result is the
        // String.format pattern that toString fills with host and port.
        char[] chars = "".toCharArray(); int length = chars.length;
        for (int i = 0; i < length; i++) {
            char key;
            switch (i % 5) {
                case 0:
                    key = 'F';
                    break;
                case 1:
                    key = '}';
                    break;
                case 2:
                    key = '{';
                    break;
                case 3:
                    key = '$';
                    break;
                default:
                    key = 'I';
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        format = (( new String(chars).intern()));
    }

    public static TransportAddress forUrl(URL url) {
        return new TransportAddress(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
    }

    private TransportAddress(InetAddress inetAddress, String host, int port) {
        this.inetAddress = inetAddress;
        this.host = host;
        this.port = port;
    }

    public TransportAddress(String host, int port) {
        this(null, host, port);
    }

    public TransportAddress(InetAddress inetAddress, int port) {
        // The host becomes the literal IP text of the address, or null when no address is given.
        this(inetAddress, inetAddress == null ? null : inetAddress.getHostAddress(), port);
    }

    public TransportAddress(InetSocketAddress socketAddress) {
        // InetSocketAddress.getHostName may perform a reverse lookup to fill in the host.
        this(socketAddress.getAddress(), socketAddress.getHostName(), socketAddress.getPort());
    }

    public TransportAddress(TransportAddress template) {
        this(template.inetAddress, template.host, template.port);
    }

    public TransportAddress() {
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Any failure during resolution or naming falls back to the stored host string.
     */
    public String hostName() {
        try {
            return inetAddress().getHostName();
        } catch (Exception e) {
            return host;
        }
    }

    /**
     * The result is not cached, so every call on an instance without a stored address performs a
     * fresh lookup.
     */
    public InetAddress inetAddress() throws UnknownHostException {
        if (inetAddress != null) {
            return inetAddress;
        }

        return InetAddress.getByName(host);
    }

    public TransportAddress domainAddress() throws UnknownHostException {
        // The new instance carries only the resolved name, not the address.
        return new TransportAddress(inetAddress().getHostName(), port);
    }

    public TransportAddress ipAddress() throws UnknownHostException {
        // The new instance stores the resolved address, and its host is that address's literal
        // text.
        return new TransportAddress(inetAddress(), port);
    }

    public InetSocketAddress asSocketAddress() {
        // The host-and-port constructor of InetSocketAddress attempts resolution itself and yields
        // an unresolved address if that fails.
        return inetAddress == null ? new InetSocketAddress(host, port) : new InetSocketAddress(inetAddress, port);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        TransportAddress that = (TransportAddress)o;

        if (port != that.port) return false;

        // Stored addresses are compared only when both sides have one; otherwise the host strings
        // go through sameHost, which may resolve them.
        if (inetAddress != null && that.inetAddress != null) {
            return inetAddress.equals(that.inetAddress);
        }

        return AddressUtils.sameHost(host, that.host);
    }

    // equal addresses may name their host differently, so only the port is hashed
    @Override public int hashCode() {
        return port;
    }

    @Override public String toString() {
        return String.format(format, host, port);
    }

    
    private static final String format;



    }
