package com.elrorio.inet.proxy.socks.protocol.v5.messages;

/**
 * Results of the user name and password check.
 */
public enum PasswordAuthenticationStatus {

    /**
     * Zero means success; other status codes have no constant.
     */
    SUCCESS(0);

    public final int code;

    PasswordAuthenticationStatus(int code) {
        this.code = code;
    }
}
