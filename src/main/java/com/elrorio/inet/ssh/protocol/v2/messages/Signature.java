package com.elrorio.inet.ssh.protocol.v2.messages;

/**
 * A signature as SSH carries it (RFC 4253 section 6.6): each key type has its own blob.
 */
public abstract class Signature {
}
