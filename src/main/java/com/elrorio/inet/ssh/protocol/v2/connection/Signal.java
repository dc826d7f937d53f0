package com.elrorio.inet.ssh.protocol.v2.connection;

/**
 * Signal names of the "signal" channel request (RFC 4254 section 6.10), without the "SIG" prefix.
 */
public enum Signal {

    /**
     * Each constant is written without the "SIG" prefix, for example TERM rather than SIGTERM.
     */
    ABRT, ALRM, FPE, HUP, ILL, INT, KILL, PIPE, QUIT, SEGV, TERM, USR1, USR2;

    /**
     * The wire value is the constant's name, so renaming a constant changes what is sent or
     * matched.
     */
    public final String code = name();
}
