package com.elrorio.inet.ftps;

/**
 * Decides, once the TLS handshake with the server is done and before the login, whether the
 * session may go on. A verifier that refuses makes the connection fail.
 *
 * @see Ftps#setFtpsCertificateVerifier(FtpsCertificateVerifier)
 */
public interface FtpsCertificateVerifier {

    /**
     * @return true if the server is accepted
     */
    boolean authorized();
}
