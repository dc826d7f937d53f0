/*
 * Writes and reads byte arrays as a length prefix followed by the raw bytes, so a reader knows
 * exactly how many bytes belong to one entry. Each writer caps the length at 65535, passes it to
 * LengthPrefix as a short in one of three encodings (a given LengthFormat, the default one, or the
 * alternate one), then writes the bytes. Each reader decodes the prefix with the matching call and
 * masks it back to an unsigned value. An instance binds one LengthFormat and routes its Codec
 * methods through the format-taking pair, so a stream must be read with the same encoding it was
 * written with.
 */
package com.elrorio.util.io.bytes;

import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;
import com.elrorio.util.LengthFormat;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayFormat implements Codec<byte[]> {

	private final LengthFormat lengthFormat;
	private static final String limitMessage = "".intern();

	public static void writeRangeWithFormat(byte[] source, int start, int length, LengthFormat format, OutputStream stream) throws IOException {
		// The cap keeps the length within 16 bits, so the short cast below keeps every value. For
		// example, 65535 becomes -1 as a short and is turned back into 65535 by the mask on read.
		Checks.checkAtMost(length, 65535L, limitMessage);
		LengthPrefix.write((short) length, format, stream);
		stream.write(source, start, length);
	}

	/**
	 * Writes the whole array. A null source fails on source.length before anything is written.
	 */
	public static void writeWithFormat(byte[] source, LengthFormat format, OutputStream stream) throws IOException {
		writeRangeWithFormat(source, 0, source.length, format, stream);
	}

	public static void writeRange(byte[] source, int start, int length, OutputStream stream) throws IOException {
		Checks.checkAtMost(length, 65535L, limitMessage);
		LengthPrefix.write((short) length, stream);
		stream.write(source, start, length);
	}

	public static void writeAll(byte[] source, OutputStream stream) throws IOException {
		writeRange(source, 0, source.length, stream);
	}

	public static void writeRangeAlternate(byte[] source, int start, int length, OutputStream stream) throws IOException {
		Checks.checkAtMost(length, 65535L, limitMessage);
		LengthPrefix.writeAlternate((short) length, stream);
		stream.write(source, start, length);
	}

	public static void writeAlternate(byte[] source, OutputStream stream) throws IOException {
		writeRangeAlternate(source, 0, source.length, stream);
	}

	public static byte[] readWithFormat(LengthFormat format, InputStream stream) throws IOException {
		// Masking removes the sign of the short prefix: a stored -1 becomes 65535, so the buffer
		// holds 0 to 65535 bytes, and a zero prefix gives an empty array.
		int length = LengthPrefix.read(format, stream) & 0xFFFF;
		// The buffer is sized from the prefix alone, so only this entry's bytes are requested from
		// the stream.
		return IoHelper.readFully(new byte[length], stream);
	}

	public static byte[] readPrefixed(InputStream stream) throws IOException {
		int length = LengthPrefix.read(stream) & 0xFFFF;
		return IoHelper.readFully(new byte[length], stream);
	}

	public static byte[] readAlternate(InputStream stream) throws IOException {
		int length = LengthPrefix.readAlternate(stream) & 0xFFFF;
		return IoHelper.readFully(new byte[length], stream);
	}

	/**
	 * The format given here is used in both directions by write and read.
	 */
	public ByteArrayFormat(LengthFormat lengthFormat) {
		this.lengthFormat = lengthFormat;
	}

	@Override
	public void write(byte[] object, OutputStream stream) throws IOException {
		writeWithFormat(object, lengthFormat, stream);
	}

	@Override
	public byte[] read(InputStream stream) throws IOException {
		return readWithFormat(lengthFormat, stream);
	}

}
