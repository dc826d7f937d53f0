/*
 * Holds the name, display name and address strings of one network interface, and builds such
 * records from the interfaces the JVM reports. getSystemInterfaces walks
 * NetworkInterface.getNetworkInterfaces and skips interfaces that have no address. It maps each
 * interface's addresses to strings through AddressStringMapper and wraps them in instances through
 * the checked constructor. The getSystemInetAddresses family instead flattens the addresses of all
 * interfaces into one array, keeping those that pass a predicate; the IPv4 and IPv6 variants
 * supply class-based predicates. The setters run every value through Checks.checkNotNull, and the
 * constructors go through those setters. toString interleaves the fields with the three constants
 * filled by the static initializer.
 */
package com.elrorio.util.network;

import com.elrorio.util.ApiMarker;
import com.elrorio.util.ArrayUtils;
import com.elrorio.util.Checks;
import com.elrorio.util.collect.Accumulator;
import com.elrorio.util.collect.CollectionUtils;
import com.elrorio.util.collect.EnumerationIterator;
import com.elrorio.util.collect.EnumerationMapper;
import com.elrorio.util.collect.FilterIterator;
import com.elrorio.util.transform.AcceptAllPredicate;
import com.elrorio.util.transform.Predicate;
import com.elrorio.util.transform.filter.ClassPredicate;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@ApiMarker
public class NetworkInterfaceInfo {

    /**
     * Interface name as reported by NetworkInterface.getName.
     */
    private String  name;
    /**
     * Falls back to the name when no display name is given.
     */
    private String  displayName;
    /**
     * One string per interface address, in enumeration order.
     */
    private String[]addresses;

    // decodes the string constants
    static {
        String[] values = new String[3];
        int index = 0; String encoded = ""; int state = -1;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray(); int length = chars.length;
            for (int pos = 0; pos < length; pos++) {
                char key;
                // The XOR key cycles through five characters by position.
                switch (pos % 5) {
                    case 0: key = 'v'; break;
                    case 1: key = '3'; break;
                    case 2: key = 'w'; break;
                    case 3: key = '\b'; break;
                    default: key = 127;
                }
                chars[pos] = (char)(chars[pos] ^ key);
            }
            String decoded = (new String(chars)).intern();
            switch (state) {
                case 0: values[index] = decoded; index = 2; encoded = ""; state = 1; break;
                case 1: values[index] = decoded; break decode;
                default: values[index] = decoded; index = 1; encoded = ""; state = 0;
            }
        }
        strings = values;
    }

    /**
     * Results follow the order of the system enumeration, and the display name falls back to the
     * interface name when the platform reports none.
     */
    public static NetworkInterfaceInfo[] getSystemInterfaces() throws SocketException {
        List<NetworkInterfaceInfo> interfaceInfos = new LinkedList<NetworkInterfaceInfo>();
        
        for (Enumeration<NetworkInterface> networkInterfaceEnumeration =
                        NetworkInterface.getNetworkInterfaces(); networkInterfaceEnumeration.hasMoreElements();) {
            NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
            // interfaces without any address are skipped
            if (!networkInterface.getInetAddresses().hasMoreElements()) {
                continue;
            }
            // A fresh address enumeration is requested here, because the one used for the
            // emptiness check above has been partly consumed.
            interfaceInfos.add(new NetworkInterfaceInfo(networkInterface.getName(),
                                                        networkInterface.getDisplayName() == null ?
                                                        networkInterface.getName() :
                                                        networkInterface.getDisplayName(),
                                                        CollectionUtils.toList(EnumerationMapper.map(networkInterface.getInetAddresses(),
                                                                   new AddressStringMapper(null)))));
        }
        
        return interfaceInfos.toArray(new NetworkInterfaceInfo[interfaceInfos.size()]);
    }

    public static String[] getSystemInetAddresses() throws SocketException {
        return getSystemInetAddresses(new AcceptAllPredicate());
    }

    /**
     * Keeps only addresses accepted by a ClassPredicate for Inet4Address; the IPv6 variant below
     * differs only in the class.
     */
    public static String[] getSystemInet4Addresses() throws SocketException {
        return getSystemInetAddresses(new ClassPredicate(Inet4Address.class));
    }

    public static String[] getSystemInet6Addresses() throws SocketException {
        return getSystemInetAddresses(new ClassPredicate(Inet6Address.class));
    }

    /**
     * Applies the predicate before mapping to strings, and addresses from every interface land in
     * one flat array; interfaces without addresses simply add nothing.
     */
    public static String[] getSystemInetAddresses(Predicate<InetAddress> predicate) throws SocketException {
        Accumulator<String> accumulator = Accumulator.create();
        
        Iterator iterator = EnumerationIterator.fromEnumeration(NetworkInterface.getNetworkInterfaces());
        while (iterator.hasNext()) {
            NetworkInterface networkInterface = (NetworkInterface) iterator.next();
            CollectionUtils.addAll(EnumerationMapper.map(FilterIterator.filter(networkInterface.getInetAddresses(), predicate),
                       new AddressStringMapper(null)), accumulator);
        }
        
        return CollectionUtils.toArray(accumulator.getValues(), String.class);
    }

    /**
     * The display name falls back to the name before the setter check, so only a null name or a
     * null address array is rejected.
     */
    public NetworkInterfaceInfo(String name, String displayName, String[] addresses) {
        setName(name);
        setDisplayName(displayName == null ? name : displayName);
        setAddresses(addresses);
    }

    /**
     * Copies the collection into a new array of the same size before delegating.
     */
    public NetworkInterfaceInfo(String name, String displayName, Collection<String> addresses) {
        this(name, displayName, addresses.toArray(new String[addresses.size()]));
    }

    /**
     * Leaves all fields null and bypasses the null checks until the setters are called.
     */
    public NetworkInterfaceInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        Checks.checkNotNull(name);
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        Checks.checkNotNull(displayName);
        this.displayName = displayName;
    }

    /**
     * Returns the stored array itself, so changes by the caller show through in this instance.
     */
    public String[] getAddresses() {
        return addresses;
    }

    public void setAddresses(String[] addresses) {
        Checks.checkNotNull(addresses);
        this.addresses = addresses;
    }

    /**
     * Joins the constants strings[1], strings[0] and strings[2] with the quoted name, the quoted
     * display name and the formatted addresses.
     */
    @Override public String toString() {
        return strings[1] + name + '\'' + strings[0] + displayName + '\'' + strings[2] +
               ArrayUtils.format(addresses) + "";
    }


    
    /**
     * Assigned once by the static initializer above.
     */
    private static final String[] strings;
}
