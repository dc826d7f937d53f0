/*
 * JUnit tests for the network helpers: a pool that hands out ports from an inclusive range,
 * addresses and routes that compare by value, and the listing of this machine's interfaces, which
 * expects a loopback address to be present.
 */
package com.elrorio.util.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class NetworkUtilsTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    void portPoolAllocatesEachFreePortOnceAndKeepsAllocationsOnResize() throws Exception {
        // The range is inclusive: 5000 to 5002 yields three ports, lowest free first, and then the
        // pool is exhausted.
        PortPool pool = new PortPool(5000, 5002);
        assertEquals(5000, pool.allocate());
        assertEquals(5001, pool.allocate());
        assertEquals(5002, pool.allocate());
        assertThrows(NetworkException.class, pool::allocate);

        pool.release(5001);
        // The released port is free again, and it is the only free one.
        assertEquals(5001, pool.allocate());

        // Raising the minimum to 5001 leaves 5001 and 5002, both taken, so allocation fails.
        // Raising the maximum then frees 5003.
        pool.setMinPort(5001);
        assertThrows(NetworkException.class, pool::allocate);
        pool.setMaxPort(5003);
        assertEquals(5003, pool.allocate());
        // Widening to 4999 keeps the earlier allocations, so only 4999 and 5000 are free, and they
        // come out lowest first.
        pool.setRange(4999, 5003);
        assertEquals(4999, pool.allocate());
        assertEquals(5000, pool.allocate());

        // Port 0 and a minimum above the maximum are refused, and so is a new minimum above the
        // current maximum of 5003.
        assertThrows(IllegalArgumentException.class, () -> new PortPool(0, 10));
        assertThrows(IllegalArgumentException.class, () -> new PortPool(10, 9));
        assertThrows(IllegalArgumentException.class, () -> pool.setMinPort(5004));
    }

    @Test
    void transportAddressesAndRoutes() throws Exception {
        TransportAddress byAddress = new TransportAddress(LOOPBACK, 80);
        assertEquals(new InetSocketAddress(LOOPBACK, 80), byAddress.asSocketAddress());
        TransportAddress named = new TransportAddress(new InetSocketAddress(LOOPBACK, 80));
        // Whether built from an address and port or from a socket address, the two are equal.
        assertEquals(byAddress, named);
        assertEquals(byAddress.hashCode(), named.hashCode()); // the host strings differ
        assertNotEquals(byAddress, new TransportAddress(LOOPBACK, 81));
        assertEquals(byAddress, new TransportAddress("127.0.0.1", 80).ipAddress());
        assertEquals(LOOPBACK, new TransportAddress("127.0.0.1", 80).inetAddress());

        TransportAddress fromUrl = TransportAddress.forUrl(new URL("http://127.0.0.1:8080/x"));
        assertEquals("127.0.0.1", fromUrl.getHost());
        assertEquals(8080, fromUrl.getPort());
        assertEquals(80, TransportAddress.forUrl(new URL("http://127.0.0.1/x")).getPort(), "the scheme's default port");

        TransportRoute route = new TransportRoute(byAddress, 1500);
        // The copy constructor gives an equal route with the same timeout and no source.
        TransportRoute copy = new TransportRoute(route);
        assertEquals(route, copy);
        assertEquals(1500, copy.getTimeout());
        assertEquals(null, copy.getSource());
        // A negative timeout and a null destination are both refused.
        assertThrows(IllegalArgumentException.class, () -> new TransportRoute(byAddress, -1));
        assertThrows(NullPointerException.class, () -> new TransportRoute(null, 1));
    }

    @Test
    void systemInterfacesIncludeLoopback() throws Exception {
        // Expects the machine's interfaces to include 127.0.0.1.
        assertTrue(Arrays.asList(NetworkInterfaceInfo.getSystemInetAddresses()).contains("127.0.0.1"));
        for (String address : NetworkInterfaceInfo.getSystemInet4Addresses())
            assertTrue(InetAddress.getByName(address) instanceof Inet4Address, address);

        boolean loopbackFound = false;
        for (NetworkInterfaceInfo info : NetworkInterfaceInfo.getSystemInterfaces())
            loopbackFound |= Arrays.asList(info.getAddresses()).contains("127.0.0.1");
        assertTrue(loopbackFound);

        // Only the display name and the addresses of this hand-built instance are checked.
        NetworkInterfaceInfo named = new NetworkInterfaceInfo("lo", null, new String[]{"127.0.0.1"});
        assertEquals("lo", named.getDisplayName());
        assertArrayEquals(new String[]{"127.0.0.1"}, named.getAddresses());
    }
}
