package com.elrorio.inet.ssh.util.keyreader.vandyke;

/**
 * DSA private keys of VanDyke's clients, read in the ssh.com layout: the first commit gives them no reader of their own.
 */
public class DSAFormat extends com.elrorio.inet.ssh.util.keyreader.sshcom.DSAFormat {
}
