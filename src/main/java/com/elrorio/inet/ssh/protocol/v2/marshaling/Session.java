/*
 * Holds per-connection SSH state: the message and packet codecs, both identification strings, the
 * two KEXINIT messages, the negotiated algorithms and the session id. The packet codec is built
 * around the given message codec and does all the framing. readingAlgorithms and writingAlgorithms
 * swap the algorithm set for one direction each, taking effect from the next packet read or
 * written.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.IdentificationString;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Algorithms;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Compression;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Encryption;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Mac;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexInit;
import com.elrorio.util.Checks;

public class Session {

	public final MessageCodec messageCodec;
	public final PacketCodec packetCodec;
	public final IdentificationString clientIdentificationString;
	public final IdentificationString serverIdentificationString;

	public SshMsgKexInit serverKexInitMessage;
	public SshMsgKexInit clientKexInitMessage;
	public Algorithms algorithms;
	public byte[] sessionId;

	public Session(MessageCodec messageCodec, IdentificationString clientIdentificationString,
				   IdentificationString serverIdentificationString) {
		Checks.checkNotNull(messageCodec);
		this.messageCodec = messageCodec;
		this.packetCodec = new PacketCodec(this.messageCodec);
		Checks.checkNotNull(clientIdentificationString);
		this.clientIdentificationString = clientIdentificationString;
		Checks.checkNotNull(serverIdentificationString);
		this.serverIdentificationString = serverIdentificationString;
	}

	public void initSessionId(byte[] value) {
		// Only the first stored value sticks; a null argument leaves the field null, so a later
		// call can still set it.
		if (sessionId == null) {
			sessionId = value;
		}
	}

	public void initAlgorithms() throws Exception {
		// Reads both KEXINIT fields as they stand at call time, so both need to be assigned before
		// this runs.
		algorithms = Algorithms.algorithmsFor(clientKexInitMessage, serverKexInitMessage);
	}

	public void readingAlgorithms(Encryption encryption, Mac mac,
								  Compression compression) {

		packetCodec.readingEncryption(encryption);
		// Besides storing the MAC, this resizes the packet codec's buffer for received digests.
		packetCodec.readingMac(mac);
		packetCodec.readingCompression(compression);
	}

	public void writingAlgorithms(Encryption encryption, Mac mac, Compression compression) {
		packetCodec.writingEncryption(encryption);
		packetCodec.writingMac(mac);
		packetCodec.writingCompression(compression);
	}
}
