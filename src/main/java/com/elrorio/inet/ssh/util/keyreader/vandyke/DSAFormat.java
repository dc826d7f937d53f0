package com.elrorio.inet.ssh.util.keyreader.vandyke;

/**
 * DSA private keys as VanDyke's clients save them, which is the ssh.com layout.
 */
public class DSAFormat extends com.elrorio.inet.ssh.util.keyreader.sshcom.DSAFormat {
}
