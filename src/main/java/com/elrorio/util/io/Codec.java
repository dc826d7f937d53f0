package com.elrorio.util.io;

/** Reads and writes objects of one type from and to byte streams. */
public interface Codec<T> extends ObjectReader<T>, ObjectWriter<T> {
}
