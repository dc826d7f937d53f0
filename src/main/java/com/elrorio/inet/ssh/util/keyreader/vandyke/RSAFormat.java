package com.elrorio.inet.ssh.util.keyreader.vandyke;

/**
 * RSA private keys of VanDyke's clients, read in the ssh.com layout: the first commit gives them no reader of their own.
 */
public class RSAFormat extends com.elrorio.inet.ssh.util.keyreader.sshcom.RSAFormat {
}
