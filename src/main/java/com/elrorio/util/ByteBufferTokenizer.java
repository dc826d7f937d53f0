package com.elrorio.util;

/**
 * Splits a ByteBuffer into tokens at any of a set of delimiter bytes, as StringTokenizer does for strings.
 */
public class ByteBufferTokenizer {

  private final byte[] data;
  private final byte[] delimiters;
  private int position;

  /**
   * @param buffer     the bytes to split.
   * @param delimiters the bytes that separate the tokens.
   */
  public ByteBufferTokenizer(ByteBuffer buffer, byte[] delimiters) {
    this.data       = buffer.toByteArray();
    this.delimiters = delimiters;
    this.position   = 0;
  }

  /**
   * Returns true if another token follows.
   */
  public boolean hasMoreElements() {
    // Skipping first keeps trailing delimiters from counting as one more token.
    skipDelimiters();
    return position < data.length;
  }

  /**
   * Returns the next token; an empty buffer if there is none.
   */
  public ByteBuffer nextBuffer() {
    // A run of delimiters acts as one separator, so "a,,b" with ',' gives a and b, never an empty
    // token.
    skipDelimiters();
    int start = position;
    while (position < data.length && !isDelimiter(data[position])) {
      position++;
    }
    // At the end of the data start equals position, and an empty buffer is returned.
    byte[] token = new byte[position - start];
    System.arraycopy(data, start, token, 0, token.length);
    return new ByteBuffer(token);
  }

  private void skipDelimiters() {
    while (position < data.length && isDelimiter(data[position])) {
      position++;
    }
  }

  private boolean isDelimiter(byte b) {
    // With no delimiters the whole data is a single token.
    for (int i = 0; i < delimiters.length; i++) {
      if (delimiters[i] == b) {
        return true;
      }
    }
    return false;
  }
}
