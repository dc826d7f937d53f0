/*
 * Wraps a JSSE HandshakeCompletedEvent so listeners receive it as a file-transfer event, with each
 * getter forwarding to the wrapped handshake. The peer getters turn SSLPeerUnverifiedException
 * into a null result, so callers must check them for null. accept routes the event to the
 * listener's sslHandshakeCompleted method, and toString appends the handshake to a label built
 * once at class load.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.Checks;

import java.security.Principal;
import java.security.cert.Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

public class FileTransferSslHandshakeEvent extends FileTransferEvent {
    /**
     * Must be non-null, since every getter dereferences it.
     */
    private final HandshakeCompletedEvent handshake;

    public FileTransferSslHandshakeEvent(FileTransfer fileTransfer, HandshakeCompletedEvent handshake) {
        super(fileTransfer);
        Checks.checkNotNull(handshake);
        this.handshake = handshake;
    }

    public SSLSession getSession() {
        return handshake.getSession();
    }

    public String getCipherSuite() {
        return handshake.getCipherSuite();
    }

    /**
     * JSSE returns null here when no local certificates were sent.
     */
    public Certificate[] getLocalCertificates() {
        return handshake.getLocalCertificates();
    }

    /**
     * Returns null, not an empty array, when the peer was not verified.
     */
    public Certificate[] getPeerCertificates() {
        Certificate[] result = {};
        try {
            result = handshake.getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            result = null;
        }
        return result;
    }

    /**
     * Uses the deprecated javax.security.cert chain API, hence the suppressed warning; returns
     * null when the peer is unverified.
     */
    @SuppressWarnings({"deprecation"})
    public X509Certificate[] getPeerCertificateChain() {
        X509Certificate[] result;
        try {
            result = handshake.getPeerCertificateChain();
        } catch (SSLPeerUnverifiedException e) {
            result = null;
        }
        return result;
    }

    public Principal getPeerPrincipal() {
        Principal result;
        try {
            result = handshake.getPeerPrincipal();
        } catch (SSLPeerUnverifiedException e) {
            result = null;
        }
        return result;
    }

    /**
     * Null when no local certificates were sent.
     */
    public Principal getLocalPrincipal() {
        return handshake.getLocalPrincipal();
    }

    public void accept(FileTransferListener listener) {
        listener.sslHandshakeCompleted(this);
    }


    public String toString() {
        return label + handshake +
                '}';
    }

    private static final String label;
    static {
        // XORs each char with a key picked by its position modulo 5, building the toString label
        // once at class load.
        char[] str = "".toCharArray();
        for (int i = 0, c = '\0'; (c = str.length) > i; i++) {
            str[i] ^= i % 5 != 0 ? i % 5 != 2 ? i % 5 != 1 ? i % 5 != 3 ? '!' : 'R' : '\u0019' : '@' : 't';
        }
        label = new String(str).intern();;
    }
}
