package com.elrorio.inet.ssh.protocol.v2.messages;

/**
 * Public key algorithms (RFC 4253 section 6.6) and the JCE key algorithm of each.
 */
public enum KeyType {

    RSA("ssh-rsa", "RSA"),
    DSA("ssh-dss", "DSA");

    /**
     * SSH name, as written in key and signature blobs.
     */
    public final String name;
    public final String keyAlgorithm;

    KeyType(String name, String keyAlgorithm) {
        this.name = name;
        this.keyAlgorithm = keyAlgorithm;
    }

    /**
     * @param keyAlgorithm JCE key algorithm, as {@link java.security.Key#getAlgorithm()} names it
     * @return SSH name of the key type
     */
    public static String nameOf(String keyAlgorithm) {
        for (KeyType type : values()) {
            // Case is ignored, so "rsa" and "RSA" both match.
            if (type.keyAlgorithm.equalsIgnoreCase(keyAlgorithm)) {
                return type.name;
            }
        }
        // Any other algorithm ends here, and so does null, because equalsIgnoreCase(null) is
        // false.
        throw new IllegalArgumentException("Unsupported key algorithm: " + keyAlgorithm);
    }
}
