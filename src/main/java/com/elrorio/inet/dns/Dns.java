/*
 * Sends one DNS query over UDP and returns the parsed reply. Each call opens its own socket, tags
 * the query with a random 16-bit id, connects to the name server so datagrams from other sources
 * are dropped, and rejects a reply whose first two bytes don't equal that id.
 */
package com.elrorio.inet.dns;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Random;

/** Sends DNS queries to a name server over UDP (RFC 1035 section 4.2.1). */
public class Dns {

    /**
     * receive truncates any longer datagram to this size; ignoreResponseLength is passed on to
     * DnsResponse.
     */
    private static final int MAX_UDP_MESSAGE = 512;

    private final Random ids = new SecureRandom();

    public DnsResponse getResponse(DnsRequest request, boolean ignoreResponseLength) throws DnsException {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Values 0 to 65535 fill exactly the 16-bit id field.
            int id = ids.nextInt(0x10000);
            byte[] query = request.encode(id);
            socket.setSoTimeout(request.getTimeout());
            InetAddress server = InetAddress.getByName(request.getNameserver());
            socket.connect(server, request.getPort());
            socket.send(new DatagramPacket(query, query.length, server, request.getPort()));
            DatagramPacket answer = new DatagramPacket(new byte[MAX_UDP_MESSAGE], MAX_UDP_MESSAGE);
            socket.receive(answer);
            byte[] message = answer.getData();
            // Example: id 0x1234 must arrive as bytes 0x12 then 0x34; the & 0xFF stops a byte such
            // as 0x92 from sign-extending into a negative int.
            if (answer.getLength() < 2 || ((message[0] & 0xFF) << 8 | message[1] & 0xFF) != id)
                throw new DnsException("Response does not answer the query");
            return new DnsResponse(message, answer.getLength(), ignoreResponseLength);
        } catch (IOException e) {
            // Lookup, timeout, send and receive errors all become DnsException, keeping only the
            // cause's text.
            throw new DnsException(e.toString());
        }
    }
}
