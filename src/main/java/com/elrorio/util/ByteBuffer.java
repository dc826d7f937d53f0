package com.elrorio.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Class which manages how bytes are added to a buffer, expanding
 * the buffer size as necessary. Analogous to java.lang.StringBuffer.
 */
public class ByteBuffer {

  private static final int DEFAULT_BUFFER_SIZE = 8096;

  private byte[] buffer; // Raw byte-array.
  private int    bytes;  // Number of bytes in buffer.

  /**
   * ByteBuffer constructor.
   */
  public ByteBuffer() {
    this(DEFAULT_BUFFER_SIZE);
  }

  /**
   * ByteBuffer constructor.
   *
   * @param size the initial size of the buffer.
   */
  public ByteBuffer(int size) {
    this.buffer = new byte[size];
    this.bytes  = 0;
  }

  /**
   * ByteBuffer constructor.
   *
   * @param buffer the array of bytes that make up the initial buffer.
   */
  public ByteBuffer(byte[] buffer) {
    this.buffer = buffer;
    this.bytes  += this.buffer.length;
  }

  /**
   * Adds the specified buffer to this buffer, expanding it as necessary.
   *
   * @param buffer the buffer to append.
   */
  public void append(ByteBuffer buffer) {
    append(buffer.toByteArray());
  }

  /**
   * Adds the specified array of bytes to this buffer,
   * expanding it as necessary.
   *
   * @param buffer the array of bytes to append.
   * @param offset index at which to being appending.
   * @param length the number of bytes to append.
   */
  public void append(byte[] buffer, int offset, int length) {
    if (buffer != null) {
      expand(this.bytes + length);

      for (int i = 0; i < length; i++) {
        this.buffer[bytes++] = buffer[offset + i];
      }
    } // if
  }

  /**
   * Adds the specified array of bytes to this buffer,
   * expanding it as necessary.
   *
   * @param buffer the array of bytes to append.
   */
  public void append(byte[] buffer) {
    if (buffer != null) {
      append(buffer, 0, buffer.length);
    }
  }

  /**
   * Adds the specified byte to this buffer, expanding it as necessary.
   *
   * @param b byte to append.
   */
  public void append(byte b) {
    append(new byte[]{b}, 0, 1);
  }

  /**
   * Adds the specified string to this buffer, expanding it as necessary.
   *
   * @param s       the string to add to the buffer.
   * @param charset the charset used to parse the string into bytes.
   */
  public void append(String s, Charset charset) {
    byte[] buffer = null;

    if (s != null) {
      if (charset != null)
        buffer = s.getBytes(charset);
      else
        buffer = s.getBytes(Charset.defaultCharset());

      append(buffer);
    }
  }

  /**
   * Adds the specified character to this buffer, expanding it as necessary.
   *
   * @param buffer array of characters to append.
   */
  public void append(char[] buffer) {
    for (int i = 0; i < buffer.length; i++) {
      append(buffer[i]);
    } // for
  }

  /**
   * Adds the specified character to this buffer, expanding it as necessary.
   *
   * @param c character to append.
   */
  public void append(char c) {
    append((byte) c);
  }

  /**
   * Ensure that the buffer is big enough to hold the specified number of bytes.
   * If the buffer is currently too small, its capacity becomes 10% more than the required size.
   */
  private void expand(int requiredSize) {
    if (requiredSize <= this.buffer.length) {
      return;
    }
    requiredSize = (int) (requiredSize * 1.1); // Expand buffer by 10%.

    byte[] temp = new byte[requiredSize];
    System.arraycopy(this.buffer, 0, temp, 0, this.bytes);

    this.buffer = temp;
  }

  /**
   * Returns the contents of this ByteBuffer as an exact-sized byte-array.
   *
   * @return the contents of this ByteBuffer as a byte array.
   */
  public byte[] toByteArray() {
    byte[] temp = new byte[bytes];
    System.arraycopy(buffer, 0, temp, 0, this.bytes);
    return temp;
  }

  /**
   * Returns the contents of this ByteBuffer as a String.
   *
   * @return the contents of this ByteBuffer as a String.
   */
  @Override
  public String toString() {
    return new String(buffer, 0, bytes, Charset.defaultCharset());
  }

  /**
   * Returns the contents of this ByteBuffer as a string decoded with the specified character-set.
   *
   * @param charset the charset used to decode the data in this buffer into a string.
   * @return the contents of this ByteBuffer as a string decoded with the specified character-set.
   */
  public String toString(Charset charset) {
    return new String(buffer, 0, bytes, charset);
  }

  /**
   * Returns the number of bytes in this ByteBuffer.
   *
   * @return the number of bytes in this ByteBuffer.
   */
  public int length() {
    return bytes;
  }

  /**
   * Returns a new ByteBuffer containing the bytes from this ByteBuffer from
   * the specified start position to the specified end position.
   *
   * @param start start index of the buffer to return.
   * @param end   end index of the buffer to return.
   * @return a new ByteBuffer containing the specified segment of the original buffer.
   */
  public ByteBuffer getBuffer(int start, int end) {
    try {
      byte[] buffer = new byte[end - start];
      System.arraycopy(this.buffer, start, buffer, 0, buffer.length);
      return new ByteBuffer(buffer);
    } catch (Exception e) { return new ByteBuffer(); }
  }

  /**
   * Returns a new ByteBuffer containing the bytes from this ByteBuffer from
   * the specified start position to the end of the buffer.
   *
   * @param start the start index of the buffer to return.
   * @return a new ByteBuffer containing the specified segment of the original buffer.
   */
  public ByteBuffer getBuffer(int start) {
    return getBuffer(start, bytes);
  }

  /**
   * Returns the index within this buffer of the first occurrence of a specified byte, starting
   * the search at an offset.
   *
   * @param c      the byte to search for.
   * @param offset the offset at which to begin the search.
   * @return the position of the byte's index in the buffer -1 if byte could not be found.
   */
  public int indexOf(byte c, int offset) {
    return indexOf(new byte[]{c}, offset);
  }

  /**
   * Returns the index within this buffer of the first occurrence of a specified byte.
   *
   * @param b the byte to search for.
   * @return the position of the byte's index in the buffer -1 if byte could not be found.
   */
  public int indexOf(byte b) {
    return indexOf(b, 0);
  }

  /**
   * Returns the index within this buffer of the first occurrence of the specified byte-array,
   * starting the search at an offset.
   *
   * @param buffer the byte array to search for.
   * @param offset the offse at which to begin the search.
   * @return the position of the byte's index in the buffer -1 if byte could not be found.
   */
  public synchronized int indexOf(byte[] buffer, int offset) {
    int index = -1;
    int match = 0;

    for (int i = offset; i < bytes; i++) {

      if (buffer[match] == this.buffer[i]) {
        ++match;
      } else {
        if (match != 0) {
          // Restart the search one byte after the start of the failed partial match.
          i -= match;
          match = 0;
          continue;
        }
        if (buffer[match] == this.buffer[i]) {
          ++match;
        }
      } // if

      if (match == buffer.length) {
        index = i - buffer.length + 1;
        break;
      } // if
    } // for

    return index;
  }

  /**
   * Returns the index within this buffer of the first occurrence of the specified byte-array.
   *
   * @param buffer the byte-array to search for.
   * @return position of the byte-array's index in the buffer -1 if byte-array could not be found.
   */
  public int indexOf(byte[] buffer) {
    return indexOf(buffer, 0);
  }

  /**
   * Returns the index within this buffer of the first occurrence of the specified string,
   * starting the search at an offset.
   *
   * @param s       the string to search for.
   * @param charset the charset used to parse the string into bytes before searching.
   * @param offset  the offset at which to begin the search.
   * @return the position of the string's index in the buffer -1 if string could not be found.
   */
  public int indexOf(String s, Charset charset, int offset) throws UnsupportedEncodingException {
    return indexOf(s.getBytes(charset), offset);
  }

  /**
   * Returns true if this buffer contains at least one of the bytes in the specified buffer, otherwise false.
   * By default <code>contains(b)</code> simply calls <code>contains(b, false)</code>.
   *
   * @param buffer the buffer to search for.
   * @return true if this buffer contains at least one of the bytes in the specified buffer, otherwise false.
   * @see ByteBuffer#contains(byte[], boolean)
   */
  public boolean contains(byte[] buffer) {
    return contains(buffer, false);
  }

  /**
   * Returns true if this buffer contains the specified buffer as a whole (or one of its bytes),
   * otherwise false.
   *
   * @param buffer the buffer containing data to search for.
   * @param any    if true, this method checks whether the specified buffer occurs as a whole
   *               in this buffer, otherwise if false, it checks whether at least one of the
   *               bytes from buffer occurs in this buffer.
   * @return true if the searched data was found in this buffer, otherwise false.
   */
  public boolean contains(byte[] buffer, boolean any) {
    boolean state   = false;
    int     lowest  = 0;
    int     highest = buffer.length;

    if (any) {
      return (this.indexOf(buffer) != -1);
    } // if

    for (int i = lowest; i < highest; i++) {
      state = (this.indexOf(buffer[i]) != -1);

      if (state) {
        break;
      } // if
    } // for
    return state;
  }

  /**
   * Returns the index within this buffer of the first occurrence of the specified string.
   *
   * @param string  the string to search for.
   * @param charset the charset used to parse the string into bytes before searching.
   * @return position of the string's index in the buffer -1 if string could not be found.
   */
  public int indexOf(String string, Charset charset) throws UnsupportedEncodingException {
    return indexOf(string, charset, 0);
  }

  /**
   * Compares the string with the contents of the buffer to determine whether the buffer
   * <i>starts</i> with the specified string.
   *
   * @param string  the string to search for.
   * @param charset the charset used to decode the buffer into a string before comparing.
   * @return true if the contents of this buffer start with the specified string.
   */
  public boolean startsWith(String string, Charset charset) throws UnsupportedEncodingException {
    return toString(charset).startsWith(string);
  }

  /**
   * Compares the string with the contents of the buffer to determine whether the buffer
   * <i>ends</i> with the specified string.
   *
   * @param string  the string to search for.
   * @param charset the charset used to decode the buffer into a string before comparing.
   * @return true if the contents of this buffer end with the specified string.
   */
  public boolean endsWith(String string, Charset charset) throws UnsupportedEncodingException {
    return toString(charset).endsWith(string);
  }

  /**
   * Compares the specified string to the contents of the buffer to determine whether
   * the string's contents <i>equal</i> the buffer's contents.
   *
   * @param s       the string to search for.
   * @param charset the charset used to decode the buffer into a string before comparing.
   * @return true if this buffer contains exactly the specified string.
   */
  public boolean equals(String s, Charset charset) throws UnsupportedEncodingException {
    return toString(charset).equals(s);
  }

  /**
   * Compares the contents of this ByteBuffer with another Buffer Object.
   *
   * @param o the object to compare with.
   * @return true if the object is a ByteBuffer with the same byte count and backing array contents, otherwise false.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass())
      return false;

    ByteBuffer that = (ByteBuffer) o;

    if (bytes != that.bytes) return false;
    if (!Arrays.equals(buffer, that.buffer)) return false;

    return true;
  }

  /**
   * Returns the hashCode for this ByteBuffer Object.
   *
   * @return the hashCode for this ByteBuffer Object.
   */
  @Override
  public int hashCode() {
    int result;
    result = Arrays.hashCode(buffer);
    result = 31 * result + bytes;
    return result;
  }
}
