/*
 * Encodes and decodes channel-open messages by dispatching on the channel type. The common fields
 * are read or written here and the rest is handed to a per-type TypeCodec. Entries are indexed
 * twice, by channel type string for reading and by exact message class for writing. A type with no
 * registered entry is decoded into SshMsgChannelOpenUnknown, holding the remaining bytes, instead
 * of failing.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenUnknown;
import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SshMsgChannelOpenCodec implements Codec<Message> {

	private final Map<String, Entry> entriesByChannelType;
	/**
	 * Keyed by exact runtime class, so a subclass is only found if some entry lists it.
	 */
	private final Map<Class, Entry> entriesByMessageClass;

	// string table, each entry masked with a five-character XOR key
	private static final String[] TEXT;

	static {
		String[] masked = { "", "", "", "" };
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
					key = 20;
					break;
				case 1:
					key = 94;
					break;
				case 2:
					key = 2;
					break;
				case 3:
					key = 19;
					break;
				default:
					key = 125;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	public SshMsgChannelOpenCodec(Entry... entries) {
		this.entriesByChannelType = new HashMap<String, Entry>();
		this.entriesByMessageClass = new HashMap<Class, Entry>();
		set(entries);
	}

	/**
	 * Fills both maps and returns this for chaining; an entry with the same channel type or class
	 * overwrites the earlier one.
	 */
	public SshMsgChannelOpenCodec set(Entry... entries) {
		for (Entry entry : entries) {
			entriesByChannelType.put(entry.channelType, entry);
			for (Class clazz : entry.messageClasses) {
				entriesByMessageClass.put(clazz, entry);
			}
		}
		return this;
	}

	@Override
	public Message read(InputStream inputStream) throws IOException {

		String channelType = StringCodec.readUsAsciiValue(inputStream);
		int senderChannel = Uint32Codec.readValue(inputStream);
		// Read as long because a uint32 window size can exceed Integer.MAX_VALUE; the other two
		// numbers are read as int.
		long initialWindowSize = Uint32Codec.readLongValue(inputStream);
		int maxPacketSize = Uint32Codec.readValue(inputStream);

        try {
            // The four common fields are already consumed, so the type codec reads only the
            // type-specific data that follows.
            return findByChannelType(channelType).codec.read(inputStream, senderChannel, initialWindowSize, maxPacketSize);
        } catch (IllegalArgumentException e) {
            // An unregistered channel type lands here, and everything left in the stream is kept
            // as raw data so a message can still be returned.
            byte[] additionalData = IoHelper.readAllBytes(inputStream);
            return new SshMsgChannelOpenUnknown(channelType, senderChannel, initialWindowSize, maxPacketSize, additionalData);
        }
	}

	@Override
	public void write(Message message, OutputStream outputStream) throws IOException {

		// A message that is not an SshMsgChannelOpen throws ClassCastException here.
		SshMsgChannelOpen sshMsgChannelOpen = (SshMsgChannelOpen) message;
		Entry entry = findByMessage(sshMsgChannelOpen);

		// The type string comes from the entry found by class, not from the message, and goes
		// first to match the order read expects.
		StringCodec.writeUsAsciiValue(entry.channelType, outputStream);
		Uint32Codec.writeValue(sshMsgChannelOpen.senderChannel, outputStream);
		Uint32Codec.writeValue(sshMsgChannelOpen.initialWindowSize, outputStream);
		Uint32Codec.writeValue(sshMsgChannelOpen.maxPacketSize, outputStream);
		entry.codec.write(sshMsgChannelOpen, outputStream);
	}

	@Override
	public String toString() {
		return TEXT[2] + entriesByChannelType +
			TEXT[1] + entriesByMessageClass +
		'}';
	}

	private Entry findByChannelType(String channelType) {

		Entry entry = entriesByChannelType.get(channelType);
		if (entry == null) {
			throw new IllegalArgumentException(TEXT[0] + channelType);
		}
		return entry;
	}

	private Entry findByMessage(SshMsgChannelOpen message) {

		// getClass() gives exact matches only; an unregistered class throws
		// IllegalArgumentException, which write does not catch.
		Entry entry = entriesByMessageClass.get(message.getClass());
		if (entry == null) {
			throw new IllegalArgumentException(TEXT[3] + message.getClass());
		}
		return entry;
	}

	/**
	 * Handles the type-specific tail of a channel-open message; read receives the common fields
	 * already parsed so it can build the whole message.
	 */
	public interface TypeCodec {

		SshMsgChannelOpen read(InputStream inputStream, int senderChannel, long initialWindowSize, int maxPacketSize)
			throws IOException;

		void write(SshMsgChannelOpen message, OutputStream outputStream) throws IOException;
	}

	public static class Entry {

		public final String channelType;
		public final TypeCodec codec;
		/**
		 * Each class listed maps to this entry for writing, so several message classes can share
		 * one channel type.
		 */
		public final Class[] messageClasses;

		// string table, each entry masked with a five-character XOR key
		private static final String[] TEXT;

		static {
			String[] masked = { "", "", "" };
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
						key = 105;
						break;
					case 1:
						key = 113;
						break;
					case 2:
						key = 77;
						break;
					case 3:
						key = 36;
						break;
					default:
						key = 120;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
			}
			return new String(chars).intern();
		}

		public Entry(String channelType, TypeCodec codec, Class... messageClasses) {
			Checks.checkNotNull(channelType);
			this.channelType = channelType;
			Checks.checkNotNull(codec);
			this.codec = codec;
			Checks.checkNotNull(messageClasses);
			this.messageClasses = messageClasses;
		}

		@Override
		public String toString() {
			return TEXT[1] + channelType + '\'' +
				TEXT[2] + codec +
				TEXT[0] + Arrays.toString(messageClasses) +
			'}';
		}
	}
}
