package com.elrorio.inet.ssh.util.keyreader.vandyke;

/**
 * RSA private keys as VanDyke's clients save them, which is the ssh.com layout.
 */
public class RSAFormat extends com.elrorio.inet.ssh.util.keyreader.sshcom.RSAFormat {
}
