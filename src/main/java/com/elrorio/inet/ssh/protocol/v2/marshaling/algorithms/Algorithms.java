/*
 * Negotiates the SSH algorithm set for a session from a client and a server key-exchange-init
 * message. For each of the ten categories, it walks the client's list in order and picks the first
 * name the server also lists, so the client's preference order decides. Eight categories must
 * match or the whole negotiation fails with CommonAlgorithmsNotFoundException. The two language
 * categories fall back to a fixed string instead. The chosen names are held in an immutable value
 * object whose constructor runs every value through a null check.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexInit;
import com.elrorio.util.Checks;

import java.util.List;

public class Algorithms {

    /**
     * One negotiated name per category, set once in the constructor; the two language fields may
     * hold the fallback string when nothing matched.
     */
    public final String keyExchange;
    public final String serverHostKey;
    public final String encryptionClientToServer;
    public final String encryptionServerToClient;
    public final String macClientToServer;
    public final String macServerToClient;
    public final String compressionClientToServer;
    public final String compressionServerToClient;
    public final String languageClientToServer;
    public final String languageServerToClient;

    /**
     * Runs the lookups in a fixed order; the first required category without a match throws, so
     * later categories are never evaluated and no partial result is returned.
     */
    public static Algorithms algorithmsFor(SshMsgKexInit clientKexInit,
                                           SshMsgKexInit serverKexInit)
            throws CommonAlgorithmsNotFoundException {
        String keyExchange = findCommonAlgorithm(clientKexInit.kexAlgorithms, serverKexInit.kexAlgorithms, true);
        String serverHostKey = findCommonAlgorithm(clientKexInit.serverHostKeyAlgorithms, serverKexInit.serverHostKeyAlgorithms, true);
        String clientToServerEncryption = findCommonAlgorithm(clientKexInit.encryptionAlgorithmsClientToServer, serverKexInit.encryptionAlgorithmsClientToServer, true);
        String serverToClientEncryption = findCommonAlgorithm(clientKexInit.encryptionAlgorithmsServerToClient, serverKexInit.encryptionAlgorithmsServerToClient, true);
        String clientToServerMac = findCommonAlgorithm(clientKexInit.macAlgorithmsClientToServer, serverKexInit.macAlgorithmsClientToServer, true);
        String serverToClientMac = findCommonAlgorithm(clientKexInit.macAlgorithmsServerToClient, serverKexInit.macAlgorithmsServerToClient, true);
        String clientToServerCompression = findCommonAlgorithm(clientKexInit.compressionAlgorithmsClientToServer, serverKexInit.compressionAlgorithmsClientToServer, true);
        String serverToClientCompression = findCommonAlgorithm(clientKexInit.compressionAlgorithmsServerToClient, serverKexInit.compressionAlgorithmsServerToClient, true);
        // Languages are passed required=false because a missing common language must not abort the
        // key exchange.
        String clientToServerLanguage = findCommonAlgorithm(clientKexInit.languagesClientToServer, serverKexInit.languagesClientToServer, false);
        String serverToClientLanguage = findCommonAlgorithm(clientKexInit.languagesServerToClient, serverKexInit.languagesServerToClient, false);

        return new Algorithms(keyExchange,
                serverHostKey,
                clientToServerEncryption,
                serverToClientEncryption,
                clientToServerMac,
                serverToClientMac,
                clientToServerCompression,
                serverToClientCompression,
                clientToServerLanguage,
                serverToClientLanguage);
    }

    /**
     * Returns the earliest client entry that the server also offers, compared with String.equals
     * through List.contains. Example: client [a, b, c] and server [c, b] gives b, not c, because
     * only the client's order is scanned. An empty client list or no overlap falls through to the
     * required check.
     */
    private static String findCommonAlgorithm(List<String> clientAlgorithms, List<String> serverAlgorithms, boolean required)
            throws CommonAlgorithmsNotFoundException {
        for (String verifier : clientAlgorithms) {
            if (serverAlgorithms.contains(verifier)) {
                return verifier;
            }
        }
        if (required) {
            throw new CommonAlgorithmsNotFoundException();
        } else {
            // Only reached for optional categories; the caller receives this fixed string rather
            // than an exception.
            return "";
        }
    }

    /**
     * Parameter names follow a direction-first order while fields are named category-first, so
     * each argument is mapped to its field by position; reordering arguments in algorithmsFor
     * would silently swap directions.
     */
    public Algorithms(String keyExchange,
                      String serverHostKey,
                      String clientToServerEncryption,
                      String serverToClientEncryption,
                      String clientToServerMac,
                      String serverToClientMac,
                      String clientToServerCompression,
                      String serverToClientCompression,
                      String clientToServerLanguage,
                      String serverToClientLanguage) {
        Checks.checkNotNull(keyExchange);
        this.keyExchange = keyExchange;
        Checks.checkNotNull(serverHostKey);
        this.serverHostKey = serverHostKey;
        Checks.checkNotNull(clientToServerEncryption);
        this.encryptionClientToServer = clientToServerEncryption;
        Checks.checkNotNull(serverToClientEncryption);
        this.encryptionServerToClient = serverToClientEncryption;
        Checks.checkNotNull(clientToServerMac);
        this.macClientToServer = clientToServerMac;
        Checks.checkNotNull(serverToClientMac);
        this.macServerToClient = serverToClientMac;
        Checks.checkNotNull(clientToServerCompression);
        this.compressionClientToServer = clientToServerCompression;
        Checks.checkNotNull(serverToClientCompression);
        this.compressionServerToClient = serverToClientCompression;
        Checks.checkNotNull(clientToServerLanguage);
        this.languageClientToServer = clientToServerLanguage;
        Checks.checkNotNull(serverToClientLanguage);
        this.languageServerToClient = serverToClientLanguage;
    }

    @Override
    public String toString() {
        return "" +
                "" + keyExchange + '\'' +
                "" + serverHostKey + '\'' +
                "" + encryptionClientToServer + '\'' +
                "" + encryptionServerToClient + '\'' +
                "" + macClientToServer + '\'' +
                "" + macServerToClient + '\'' +
                "" + compressionClientToServer + '\'' +
                "" + compressionServerToClient + '\'' +
                "" + languageClientToServer + '\'' +
                "" + languageServerToClient + '\'' +
                '}';
    }

    /**
     * Carries no category or algorithm names, so a caller cannot tell which list failed to match.
     */
    public static class CommonAlgorithmsNotFoundException extends Exception {
        public CommonAlgorithmsNotFoundException() {
            super("");
        }
    }
}
