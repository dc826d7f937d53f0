package com.elrorio.util.network;

import com.elrorio.util.transform.Predicate;
import com.elrorio.util.transform.Transform;

import java.net.InetAddress;

/**
 * Maps an address to its text: the host name for the addresses that the given predicate accepts, else the
 * literal address.
 */
public class AddressStringMapper extends Transform<InetAddress, String> {

    private final Predicate<? super InetAddress> hostNames;

    /**
     * @param hostNames addresses to give as host names, or <code>null</code> for literal addresses only
     */
    public AddressStringMapper(Predicate<? super InetAddress> hostNames) {
        this.hostNames = hostNames;
    }

    @Override
    public String apply(InetAddress address) {
        // getHostName may do a reverse lookup and block; only accepted addresses pay for it. A
        // null predicate means literals only.
        if (hostNames != null && hostNames.matches(address))
            return address.getHostName();

        // Literal form, without any name lookup.
        return address.getHostAddress();
    }
}
