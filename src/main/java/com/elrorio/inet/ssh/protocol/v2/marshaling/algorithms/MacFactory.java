package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Mac.OperationException;

import java.util.List;

/**
 * The MACs one side offers, by name, and the MAC of each direction once keys are exchanged.
 */
public interface MacFactory {

    List<String> macs();

    /**
     * Each direction gets its own Mac, built from that direction's keys through keyFactory.
     */
    Mac clientToServerMacFor(String name, KeyFactory keyFactory) throws OperationException;

    Mac serverToClientMacFor(String name, KeyFactory keyFactory) throws OperationException;
}
