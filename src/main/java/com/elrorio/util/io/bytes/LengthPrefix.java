/*
 * Writes and reads a signed 16-bit length as two bytes through a chosen LengthFormat. The methods
 * without a format use the big endian codec, and the Alternate methods use a shared little endian
 * format. A reader must use the same order as the writer, or the length comes out wrong.
 */
package com.elrorio.util.io.bytes;

import com.elrorio.util.BigEndianCodec;
import com.elrorio.util.IoHelper;
import com.elrorio.util.LengthFormat;
import com.elrorio.util.LittleEndianFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A 16-bit length in a given byte order: big endian by default, little endian as the alternate. */
public class LengthPrefix {

	/**
	 * One shared instance serves both writeAlternate and readAlternate.
	 */
	private static final LengthFormat ALTERNATE = new LittleEndianFormat();

	public static void write(short length, LengthFormat format, OutputStream stream) throws IOException {
		stream.write(format.writeShort(length, new byte[2], 0));
	}

	public static void write(short length, OutputStream stream) throws IOException {
		write(length, BigEndianCodec.INSTANCE, stream);
	}

	public static void writeAlternate(short length, OutputStream stream) throws IOException {
		write(length, ALTERNATE, stream);
	}

	public static short read(LengthFormat format, InputStream stream) throws IOException {
		// Example: the bytes 01 02 read as 258 in big endian order but as 513 in little endian
		// order.
		return format.readShort(IoHelper.readFully(new byte[2], stream), 0);
	}

	public static short read(InputStream stream) throws IOException {
		return read(BigEndianCodec.INSTANCE, stream);
	}

	public static short readAlternate(InputStream stream) throws IOException {
		return read(ALTERNATE, stream);
	}

	private LengthPrefix() {}
}
