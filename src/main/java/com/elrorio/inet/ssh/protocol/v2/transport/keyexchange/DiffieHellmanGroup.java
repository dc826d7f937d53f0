package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.crypto.params.DHParameters;

import java.math.BigInteger;

/**
 * The MODP groups that SSH names: Oakley group 2 (RFC 2409) for "group1", and groups 14 and 18 of RFC 3526.
 */
public enum DiffieHellmanGroup {

    /**
     * Primes of 1024 bits (group1), 2048 bits (group14) and 8192 bits (group18).
     */
    GROUP_1(DHStandardGroups.rfc2409_1024),
    GROUP_14(DHStandardGroups.rfc3526_2048),
    GROUP_18(DHStandardGroups.rfc3526_8192);

    public final BigInteger p;
    public final BigInteger g;

    /**
     * Only p and g are kept; the other fields of the parameters are not used.
     */
    DiffieHellmanGroup(DHParameters parameters) {
        this.p = parameters.getP();
        this.g = parameters.getG();
    }
}
