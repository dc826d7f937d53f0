/*
 * Checks a server's host key against an SshHostKeys store and fails when the store holds no
 * matching entry for the address. The store is held by reference and exposed through getKnownKeys,
 * so keys added to it later are seen by later checks.
 */
package com.elrorio.inet.ssh.util;

import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.HostKeyVerificationService;
import com.elrorio.util.Checks;

import java.net.InetAddress;
import java.security.PublicKey;

public class HostKeyFingerprintVerifier implements HostKeyVerificationService {

    private final SshHostKeys knownKeys;

    public HostKeyFingerprintVerifier(SshHostKeys knownKeys) {
        // The store is required; a verifier without one could never answer a check.
        Checks.checkNotNull(knownKeys);
        this.knownKeys = knownKeys;
    }

    public SshHostKeys getKnownKeys() {
        return knownKeys;
    }

    @Override
    public void assertKeyValid(InetAddress host, PublicKey key) throws OperationException {
        // Both the InvalidHostKeyException thrown inside the try and any failure from the store
        // lookup, such as a key whose fingerprint can't be computed, pass through
        // OperationException.wrap, so callers handle a single exception type.
        try {
            // The decision rests entirely on SshHostKeys.contains, which matches by key equality
            // or by fingerprint.
            if (!knownKeys.contains(host, key)) {
                throw new InvalidHostKeyException(host, key);
            }
        } catch (Exception e) {
            throw OperationException.wrap(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(messages).append(knownKeys).append('}');
        return sb.toString();
    }

    private static final String messages;

    // Decodes the string constant used by toString().
    static {
        char[] bytes = "".toCharArray();
        int index = 0;
        for (int max = bytes.length; max > index; index++) {
            int key;
            // The XOR key repeats every five characters: index 3 uses key 75, and index 8 (8 % 5 =
            // 3) uses it again.
            switch (index % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 110;
            }
            bytes[index] = (char) (bytes[index] ^ key);
        }
        messages = new String(bytes).intern();
    }
}
