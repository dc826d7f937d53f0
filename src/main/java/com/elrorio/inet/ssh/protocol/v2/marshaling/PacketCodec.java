/*
 * Frames SSH binary packets around messages encoded by a wrapped codec. On write, the message is
 * serialized, compressed in after a five-byte header, padded to the write block size, given a MAC
 * over the plaintext, and then encrypted except for the MAC. On read, the first block is decrypted
 * to learn the length, then the rest and the MAC are read, the rest is decrypted, the MAC is
 * verified, and the payload is decompressed before decoding. Each direction has its own sequence
 * number, buffer and algorithm set, all starting as the NULL algorithms with an 8-byte block.
 * Per-call state lives in shared buffers, so concurrent reads, or concurrent writes, would
 * overwrite each other's data.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Compression;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Encryption;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Mac;
import com.elrorio.util.ArrayUtils;
import com.elrorio.util.BigEndianCodec;
import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;
import com.elrorio.util.io.ByteArrayInput;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.GrowableByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

public class PacketCodec implements Codec<Message> {

	/**
	 * Four-byte packet length plus one-byte padding length; the payload starts at this offset in
	 * both directions.
	 */
	private static final int HEADER_SIZE = 5;
	private static final int LENGTH_FIELD_SIZE = 4;
	/**
	 * Floor for both block sizes, so a cipher reporting a smaller block length still reads and
	 * pads in 8-byte units.
	 */
	private static final int MIN_BLOCK_SIZE = 8;
	private static final int PADDING_FIELD_SIZE = 4;
	private static final int MAX_PADDING_SIZE = 255;
	/**
	 * Initial size of the three buffers; the read buffer grows past it when a packet needs more
	 * room.
	 */
	private static final int BUFFER_CAPACITY = 35000;

	private final Codec<Message> messageCodec;
	/**
	 * One counter per direction, each advanced before its packet is handled, so the first packet
	 * each way carries number 0.
	 */
	private final SequenceNumber readSequence;
	private final SequenceNumber writeSequence;
	private final ReadingBuffer readBuffer;
	private final GrowableByteArray messageBuffer;
	private final GrowableByteArray packetBuffer;
	private final Random random;

	private Encryption readEncryption;
	private Encryption writeEncryption;
	private Mac readMac;
	private Mac writeMac;
	private Compression readCompression;
	private Compression writeCompression;
	private int readBlockSize;
	private int writeBlockSize;
	/**
	 * Holds the MAC received with the last packet; readingMac reallocates it so its length matches
	 * the current read MAC.
	 */
	private byte[] receivedMacDigest;

	/**
	 * Volatile so the getters can run on another thread; byte totals cover header, padding and MAC
	 * bytes.
	 */
	private volatile long readByteCount;
	private volatile long writtenByteCount;
	private volatile long readMessageCount;
	private volatile long writtenMessageCount;

	// string table, each entry masked with a five-character XOR key
	private static final String[] TEXT;

	static {
		String[] masked = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		TEXT = new String[masked.length];
		for (int index = 0; index < masked.length; index++) {
			TEXT[index] = unmask(masked[index]);
		}
	}

	private static String unmask(String masked) {
		char[] chars = masked.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 126;
					break;
				case 1:
					key = 24;
					break;
				case 2:
					key = 56;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 64;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	public PacketCodec(Codec<Message> messageCodec) {
		Checks.checkNotNull(messageCodec);
		this.messageCodec = messageCodec;
		readSequence = new SequenceNumber();
		writeSequence = new SequenceNumber();
		readBuffer = new ReadingBuffer(BUFFER_CAPACITY);
		messageBuffer = new GrowableByteArray(BUFFER_CAPACITY);
		packetBuffer = new GrowableByteArray(BUFFER_CAPACITY);
		random = new Random();
		readEncryption = Encryption.NULL;
		writeEncryption = Encryption.NULL;
		readMac = Mac.NULL;
		writeMac = Mac.NULL;
		readCompression = Compression.NULL;
		writeCompression = Compression.NULL;
		readBlockSize = MIN_BLOCK_SIZE;
		writeBlockSize = MIN_BLOCK_SIZE;
		receivedMacDigest = new byte[readMac.digestLength()];
	}

	@Override
	public Message read(InputStream inputStream) throws IOException {

		// The sequence advances before any bytes are read, so a packet that fails to read or
		// verify still uses up its number.
		advanceReadSequence();
		fillReadBuffer(inputStream);

		// The length is known only after the first block is decrypted, which is why the rest of
		// the packet is read in a second step.
		int packetLength = readPacketLength();
		readPayload(packetLength, inputStream);

		// Verification runs on the decrypted bytes before decoding, so a packet with a bad MAC
		// never reaches the message codec.
		verifyMac();

		return decodeMessage();
	}

	@Override
	public void write(Message message, OutputStream outputStream) throws IOException {

		advanceWriteSequence();
		encodeMessage(message);
		// The MAC is computed over the unencrypted packet, so it must be appended before
		// flushPacket encrypts the packet in place.
		appendMac();
		flushPacket(outputStream);
	}

	public void readingEncryption(Encryption encryption) {
		Checks.checkNotNull(encryption);
		readEncryption = encryption;
		readBlockSize = Math.max(readEncryption.blockLength(), MIN_BLOCK_SIZE);
	}

	public void writingEncryption(Encryption encryption) {
		Checks.checkNotNull(encryption);
		writeEncryption = encryption;
		writeBlockSize = Math.max(writeEncryption.blockLength(), MIN_BLOCK_SIZE);
	}

	public void readingMac(Mac mac) {
		Checks.checkNotNull(mac);
		readMac = mac;
		// Reallocated so the digest buffer matches the new MAC; the write side needs none because
		// its MAC is appended straight into the packet.
		receivedMacDigest = new byte[readMac.digestLength()];
	}

	public void writingMac(Mac mac) {
		Checks.checkNotNull(mac);
		writeMac = mac;
	}

	public void readingCompression(Compression compression) {
		Checks.checkNotNull(compression);
		readCompression = compression;
	}

	public void writingCompression(Compression compression) {
		Checks.checkNotNull(compression);
		writeCompression = compression;
	}

	public long readBytes() {
		return readByteCount;
	}

	public long writtenBytes() {
		return writtenByteCount;
	}

	public long readMessages() {
		return readMessageCount;
	}

	public long writtenMessages() {
		return writtenMessageCount;
	}

	@Override
	public String toString() {
		// @formatter:off
		return TEXT[1] + messageCodec +
			TEXT[15] + readSequence +
			TEXT[6] + writeSequence +
			TEXT[11] + readEncryption +
			TEXT[12] + writeEncryption +
			TEXT[14] + readMac +
			TEXT[7] + writeMac +
			TEXT[8] + readCompression +
			TEXT[4] + writeCompression +
			TEXT[13] + readBlockSize +
			TEXT[5] + writeBlockSize +
			TEXT[3] + readByteCount +
			TEXT[10] + writtenByteCount +
			TEXT[2] + readMessageCount +
			TEXT[9] + writtenMessageCount +
		'}';
		// @formatter:on
	}

	private void advanceReadSequence() {
		readSequence.next();
	}

	private void fillReadBuffer(InputStream inputStream) throws IOException {
		// Dropping the previous packet makes this one start at offset 0; only the first block is
		// read and decrypted in place here.
		readBuffer.reset();
		readBuffer.fill(inputStream, readBlockSize);
		readEncryption.apply(readBuffer.buffer(), 0, readBlockSize, readBuffer.buffer(), 0);
	}

	private int readPacketLength() throws IOException {

		int packetLength = BigEndianCodec.INSTANCE.readInt(readBuffer.buffer(), 0);
		// Rejects values with the top bit set, which read as negative, and anything above 1048575,
		// before the value sizes the next fill.
		if ((packetLength < 0) || (packetLength > 1048575)) {
			throw new IOException(String.format(TEXT[0], packetLength));
		}

		// Turns the field into the bytes still to read after the first block; the field excludes
		// its own 4 bytes, so a field of 20 with an 8-byte block gives 20 + 4 - 8 = 16.
		return packetLength + LENGTH_FIELD_SIZE - readBlockSize;
	}

	private void readPayload(int packetLength, InputStream inputStream) throws IOException {

		// One fill reads the remaining ciphertext and the trailing MAC; only the packetLength
		// bytes after the first block are then decrypted.
		readBuffer.fill(inputStream, packetLength + readMac.digestLength());
		readEncryption.apply(readBuffer.buffer(), readBlockSize, packetLength, readBuffer.buffer(), readBlockSize);
		// buffer() is fetched again after fill because growth may have replaced the array; the
		// digest sits just past the packet bytes.
		ArrayUtils.copyFrom(readBuffer.buffer(), readBlockSize + packetLength, receivedMacDigest);
		readByteCount += readBuffer.position();
		readMessageCount++;
	}

	private void verifyMac() throws IOException {

		try {
			// The MAC covers the 4-byte sequence number and every decrypted byte from the length
			// field through the padding, excluding the received digest.
			readMac.assertMacValid(readSequence.valueBytes(), readBuffer.buffer(), 0,
				readBuffer.position() - readMac.digestLength(), receivedMacDigest);
		} catch (Mac.InvalidMacException e) {
			throw new com.elrorio.inet.ssh.protocol.v2.marshaling.PacketCodec.InvalidMacException();
		}
	}

	private Message decodeMessage() throws IOException {

		// Byte 4 is the padding length, read unsigned so values up to 255 survive the signed byte.
		int paddingLength = readBuffer.at(LENGTH_FIELD_SIZE);
		// The payload is what is left after the MAC, the 5-byte header and the padding; a 24-byte
		// packet with 7 padding bytes and an empty MAC gives 24 - 0 - 5 - 7 = 12.
		int payloadLength = readBuffer.position() - readMac.digestLength() - HEADER_SIZE - paddingLength;
		OutputStream outputStream = readBuffer.asOutputStream(0);
		// Decompressed output is written back into the same array from offset 0, over the header;
		// the returned count bounds the stream that the message codec reads next.
		int compressedBytes = readCompression.apply(readBuffer.buffer(), HEADER_SIZE, payloadLength, outputStream);

		InputStream inputStream = readBuffer.asInputStream(0, compressedBytes);
		Message message = messageCodec.read(inputStream);
		// The message number is the read sequence value set by the advance at the start of read.
		message.number = readSequence.value();

		return message;
	}

	private void advanceWriteSequence() {
		writeSequence.next();
	}

	private void encodeMessage(Message message) throws IOException {

		message.number = writeSequence.value();

		serializeMessage(message);
		byte paddingLength = generatePadding();

		// The length field excludes its own 4 bytes: size - 5 + 1 is size - 4, which counts the
		// padding-length byte, the payload and the padding.
		int remainingPacketLength = packetBuffer.size() - HEADER_SIZE + 1;
		BigEndianCodec.INSTANCE.writeInt(remainingPacketLength, packetBuffer.getBuffer(), 0);
		// The header is filled last because its values are known only after padding;
		// serializeMessage reserved offsets 0 to 4 for it.
		packetBuffer.getBuffer()[LENGTH_FIELD_SIZE] = paddingLength;
	}

	private void appendMac() throws IOException {
		// The MAC covers the whole plaintext packet plus the write sequence bytes and is appended
		// to packetBuffer itself.
		writeMac.apply(writeSequence.valueBytes(), packetBuffer.getBuffer(), 0, packetBuffer.size(), packetBuffer);
	}

	private void flushPacket(OutputStream outputStream) throws IOException {
		// Everything except the trailing MAC is encrypted in place, so the MAC goes out
		// unencrypted after the ciphertext.
		writeEncryption.apply(packetBuffer.getBuffer(), 0, packetBuffer.size() - writeMac.digestLength(),
			packetBuffer.getBuffer(), 0);
		packetBuffer.writeTo(outputStream);
		writtenByteCount += packetBuffer.size();
		writtenMessageCount++;
	}

	private void serializeMessage(Message message) throws IOException {

		messageBuffer.reset();
		messageCodec.write(message, messageBuffer);

		// A size of 5 reserves the header slots that encodeMessage fills later; compressed payload
		// bytes are appended after them.
		packetBuffer.setSize(HEADER_SIZE);
		OutputStream payloadOutputStream = packetBuffer;
		writeCompression.apply(messageBuffer.getBuffer(), 0, messageBuffer.size(), payloadOutputStream);
	}

	private byte generatePadding() throws IOException {

		int totalSizeWithoutMAC = packetBuffer.size() + LENGTH_FIELD_SIZE;
		int paddingLength = totalSizeWithoutMAC % writeBlockSize;
		// Pads to a multiple of the block size with at least 4 bytes; with an 8-byte block and 17
		// bytes of header and payload, 17 + 4 = 21, 21 % 8 = 5, so padding is 4 + 8 - 5 = 7 and
		// the packet becomes 24 bytes.
		paddingLength = paddingLength > 0 ? LENGTH_FIELD_SIZE + writeBlockSize - paddingLength : LENGTH_FIELD_SIZE;

		byte[] padding = new byte[paddingLength];
		random.nextBytes(padding);
		packetBuffer.write(padding);

		// Cast for the header byte; the reader masks it with 0xFF, so values from 128 to 255 come
		// back unchanged.
		return (byte) paddingLength;
	}

	public static class SequenceNumber {

		/**
		 * Returned directly by valueBytes, so callers see each later next(), and any change a
		 * caller makes alters the MAC input.
		 */
		private final byte[] bytes;
		private int counter;

		// string table, each entry masked with a five-character XOR key
		private static final String[] TEXT;

		static {
			String[] masked = { "", "" };
			TEXT = new String[masked.length];
			for (int index = 0; index < masked.length; index++) {
				TEXT[index] = unmask(masked[index]);
			}
		}

		private static String unmask(String masked) {
			char[] chars = masked.toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int key;
				switch (index % 5) {
					case 0:
						key = 60;
						break;
					case 1:
						key = 63;
						break;
					case 2:
						key = 108;
						break;
					case 3:
						key = 88;
						break;
					default:
						key = 47;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
			}
			return new String(chars).intern();
		}

		public SequenceNumber() {
			bytes = new byte[LENGTH_FIELD_SIZE];
			// Starts at -1 so the first next() yields 0.
			counter = -1;
		}

		public byte[] valueBytes() {
			return bytes;
		}

		public int value() {
			return counter;
		}

		public void next() {
			// Past Integer.MAX_VALUE the counter turns negative, while the bytes keep counting as
			// an unsigned 32-bit value from 0x80000000.
			counter++;
			BigEndianCodec.INSTANCE.writeInt(counter, bytes, 0);
		}

		@Override
		public String toString() {
			return TEXT[0] + Arrays.toString(bytes) +
				TEXT[1] + counter +
			'}';
		}
	}

	/**
	 * Resettable byte array that each packet is read into, with reusable stream views over it for
	 * decompression and decoding.
	 */
	public static class ReadingBuffer {

		/**
		 * The views are built once and repointed at the current array on each use, so they stay
		 * valid after growth replaces data.
		 */
		private final ByteArrayInput inputView;
		private final GrowableByteArray outputView;

		private byte[] data;
		/**
		 * Bytes read since the last reset, which is also the offset where the next fill writes.
		 */
		private int filled;

		public ReadingBuffer(int initialCapacity) {
			data = new byte[initialCapacity];
			filled = 0;
			inputView = new ByteArrayInput(data);
			outputView = new GrowableByteArray(data);
		}

		public void reset() {
			filled = 0;
		}

		public void fill(InputStream inputStream, int length) throws IOException {
			ensureCapacity(length);
			IoHelper.readFully(data, filled, length, inputStream);
			filled += length;
		}

		/**
		 * A later fill that grows the buffer replaces this array, so callers need to fetch it
		 * again after each fill.
		 */
		public byte[] buffer() {
			return data;
		}

		public int position() {
			return filled;
		}

		public int at(int index) {
			return data[index] & 0xFF;
		}

		public InputStream asInputStream(int offset, int length) {
			inputView.setData(data, offset, length);
			return inputView;
		}

		public OutputStream asOutputStream(int offset) {
			outputView.wrap(data, offset);
			return outputView;
		}

		private int remaining() {
			return data.length - filled;
		}

		private void ensureCapacity(int length) {
			if (remaining() < length) {
				// Doubles the capacity, or grows to exactly what is needed if doubling falls
				// short, and copies only the filled prefix; 35000 bytes with 30000 filled and
				// 10000 requested becomes 70000.
				int newCapacity = Math.max(data.length * 2, filled + length);
				data = ArrayUtils.copyRange(data, 0, new byte[newCapacity], 0, filled);
			}
		}
	}

	public static class InvalidMacException extends IOException {
	}
}
