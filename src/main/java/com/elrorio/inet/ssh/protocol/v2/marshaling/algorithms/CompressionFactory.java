package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Mac.OperationException;

import java.util.List;

/**
 * The compressions one side offers, by name, and the compression of each direction.
 */
public interface CompressionFactory {

    List<String> compressions();

    Compression clientToServerCompressionFor(String name, Mode mode) throws OperationException;

    Compression serverToClientCompressionFor(String name, Mode mode) throws OperationException;

    /**
     * Mode chooses whether the returned Compression compresses outgoing payloads or decompresses
     * incoming ones.
     */
    enum Mode {
        COMPRESSION,
        DECOMPRESSION
    }
}
