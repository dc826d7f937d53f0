/*
 * Encodes and decodes the SOCKS 5 handshake messages: the method greeting and the proxy's choice,
 * the user name and password check, and CONNECT with its answer. init registers each writer and
 * reader on a MessageCodec, whose write then flushes, so a client sends and reads them in turn
 * through one codec. Writers emit bytes directly. Readers skip fields they do not return, such as
 * versions and bound addresses, so the stream is left at the start of the next message.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v5.messages.AuthenticationMethodRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.AuthenticationMethodResponse;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.AuthenticationMethodType;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.CommandResponse;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.ConnectRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.PasswordAuthenticationRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.PasswordAuthenticationResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.nio.charset.StandardCharsets;

/**
 * Wire format of the SOCKS 5 messages (RFC 1928, RFC 1929).
 */
public final class Messages {

    private static final int VERSION = 5;
    /**
     * Version byte of the user name and password subnegotiation, distinct from the protocol
     * VERSION.
     */
    private static final int PASSWORD_VERSION = 1;
    private static final int COMMAND_CONNECT = 1;
    private static final int ADDRESS_IPV4 = 1;
    private static final int ADDRESS_DOMAIN = 3;
    private static final int ADDRESS_IPV6 = 4;

    /**
     * Registers the writers and readers of the SOCKS 5 messages.
     *
     * @return the codec
     */
    public static MessageCodec init(MessageCodec codec) {
        codec.writer(AuthenticationMethodRequest.class, Messages::writeAuthenticationMethodRequest);
        codec.reader(AuthenticationMethodResponse.class, Messages::readAuthenticationMethodResponse);
        codec.writer(PasswordAuthenticationRequest.class, Messages::writePasswordAuthenticationRequest);
        codec.reader(PasswordAuthenticationResponse.class, Messages::readPasswordAuthenticationResponse);
        codec.writer(ConnectRequest.class, Messages::writeConnectRequest);
        codec.reader(CommandResponse.class, Messages::readCommandResponse);
        return codec;
    }

    // VER NMETHODS METHODS
    private static void writeAuthenticationMethodRequest(AuthenticationMethodRequest request, OutputStream output)
            throws IOException {
        output.write(VERSION);
        // The method count goes out as a single byte, ahead of one code byte per method.
        output.write(request.methods.length);
        for (AuthenticationMethodType method : request.methods)
            output.write(method.code);
    }

    // VER METHOD
    private static AuthenticationMethodResponse readAuthenticationMethodResponse(InputStream input) throws IOException {
        DataInputStream data = new DataInputStream(input);
        data.readUnsignedByte();
        return new AuthenticationMethodResponse(data.readUnsignedByte());
    }

    // VER ULEN UNAME PLEN PASSWD
    private static void writePasswordAuthenticationRequest(PasswordAuthenticationRequest request, OutputStream output)
            throws IOException {
        output.write(PASSWORD_VERSION);
        // Each field is a length byte followed by UTF-8 bytes, through writeShortString.
        writeShortString(request.username, output);
        writeShortString(request.password, output);
    }

    // VER STATUS
    private static PasswordAuthenticationResponse readPasswordAuthenticationResponse(InputStream input)
            throws IOException {
        DataInputStream data = new DataInputStream(input);
        data.readUnsignedByte();
        return new PasswordAuthenticationResponse(data.readUnsignedByte());
    }

    // VER CMD RSV ATYP DST.ADDR DST.PORT
    private static void writeConnectRequest(ConnectRequest request, OutputStream output) throws IOException {
        DataOutputStream data = new DataOutputStream(output);
        data.writeByte(VERSION);
        data.writeByte(COMMAND_CONNECT);
        data.writeByte(0);
        // Only an Inet4Address gets type 1; every other address is sent as type 4.
        data.writeByte(request.address instanceof Inet4Address ? ADDRESS_IPV4 : ADDRESS_IPV6);
        // getAddress yields 4 bytes for IPv4 and 16 for IPv6, matching the type byte.
        data.write(request.address.getAddress());
        // The port comes after the address, unlike in SOCKS 4.
        data.writeShort(request.port);
    }

    // VER REP RSV ATYP BND.ADDR BND.PORT
    private static CommandResponse readCommandResponse(InputStream input) throws IOException {
        DataInputStream data = new DataInputStream(input);
        data.readUnsignedByte();
        int status = data.readUnsignedByte();
        data.readUnsignedByte();
        int addressType = data.readUnsignedByte();
        // The address length is chosen by type. For a domain it is the next byte, so a name of 11
        // bytes skips 11 + 2 = 13 bytes. An unknown type skips only the 2 port bytes.
        int addressLength = addressType == ADDRESS_IPV4 ? 4
                : addressType == ADDRESS_IPV6 ? 16
                : addressType == ADDRESS_DOMAIN ? data.readUnsignedByte()
                : 0;
        // readFully throws EOFException if the stream ends before the bound address and port.
        data.readFully(new byte[addressLength + 2]);
        return new CommandResponse(status);
    }

    private static void writeShortString(String value, OutputStream output) throws IOException {
        // A null value is sent as an empty field; the prefix counts UTF-8 bytes, so "é" gives
        // length 2.
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        output.write(bytes.length);
        output.write(bytes);
    }

    private Messages() {
    }
}
