package com.elrorio.inet.http;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
  * Provides the necessary decoding to read chunked-encoded HTTP messages. Once
  * {@link #read read()} has returned <CODE>-1</CODE>, the optional entity
  * trailers may be read by calling {@link #isDone isDone()} to verify that the
  * stream has completed, and then calls to {@link #getFooters getFooters()}
  * and {@link #getFooter getFooter()}.
  */
class ChunkedInputStream extends FilterInputStream {

  private DataInputStream dataIn;
  private int contentLength;
  private byte[] singleByte = new byte[1];
  private int chunkRemaining = 0;
  private Vector footerNames = null, footerValues = null;
  private static final String[] strings;
  // Decodes the XOR-masked string table.
  static {
    String[] out = new String[2];
    String[] current = out;
    int len;
    int i, index = 0, state = -1;
    char[] data;
    String merge = "";
    while (true) {
      i = 0;
      state++;
      data = merge.toCharArray();
      len = data.length;
      for (; i < len; i++) {
        char c = data[i];
        int mask = 0;
        switch (i % 5) {
          case 0: mask = 97; break;
          case 1: mask = 36; break;
          case 2: mask = 21; break;
          case 3: mask = 14; break;
          default: mask = 98;
        }
        data[i] = (char)(c ^ mask);
      }
      merge = new String(data).intern();
      switch (state) {
        case 0: current[index] = merge; current = out; index = 1; merge = ""; continue;
        case 1: current[index] = merge; break;
      }
      break;
    }
    strings = out;
  }
  private static final String terminator = new String(strings[1]);

  /**
    * Creates a new ChunkedInputStream.
    *
    * @param in the input stream to read from.
    */
  ChunkedInputStream(InputStream in) {
    super(new DataInputStream(in));
    dataIn = (DataInputStream)this.in;
    contentLength = 0;
  }

  /**
   * Reads a single byte of decoded chunked data.
   *
   * @return the byte read, or <CODE>-1</CODE> if the end of stream has been reached.
   * @exception IOException if an error occurs.
   */
  @Override
  public int read() throws IOException {
    int result = read(singleByte, 0, 1);
    if (result == -1) return -1;
    return singleByte[0] & 0xff;
  }

  /**
   * Reads decoded chunked data into specified buffer.
   *
   * @param b the specified buffer.
   * @param off the offset to begin reading data.
   * @param len the maximum amount of data to read.
   * @return the number of bytes read or <CODE>-1</CODE> if the if end of stream
   *         has been reached.
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (isDone()) return -1;
    if (chunkRemaining == 0) {
      readChunkHeader();
      if (chunkRemaining == 0) return -1;

      len = Math.min(chunkRemaining, len);
    } else {
      len = Math.min(chunkRemaining, len);
    }

    int count = dataIn.read(b, off, len);
    if (count != -1) chunkRemaining -= count;

    return count;
  }

  /**
   * Reads a chunked-encoded HTTP chunked-header.
   */
  private void readChunkHeader() throws IOException {
    String line = readLine();

    do {
      if (line == null) throw new EOFException();
      if (line.length() != 0) break;

      line = readLine();
    } while (true);

    String size = line.trim();
    int parsed;
    try {
      parsed = Integer.parseInt(size, 16);
    } catch (NumberFormatException e) {
      throw new IOException(strings[0]);
    }
    if (parsed < 0) throw new IOException(strings[0]);
    chunkRemaining = parsed;

    contentLength += chunkRemaining;
    if (chunkRemaining == 0) readFooters();
  }

  /**
   * Reads the end of the chunked-encoded HTTP message trailer.
   */
  private void readFooters() throws IOException {
    footerNames = new Vector();
    footerValues = new Vector();

    while (true) {
      String line = readLine();
      if (line == null || line.length() == 0) break;

      int breakPoint = line.indexOf(':');
      if (breakPoint != -1) {
        String name = line.substring(0, breakPoint).toLowerCase().trim();
        String value = line.substring(breakPoint + 1).trim();
        footerNames.addElement(name.toLowerCase());
        footerValues.addElement(value);
      }
    }
  }

  /**
    * Retrieves the Footer value of the footer field associated
    * with the specified footer.
    *
    * @param field the footer field.
    * @return the value of the footer field.
    */
  public String getFooter(String field) {
    if (!isDone()) return null;

    int location = footerNames.indexOf(field.toLowerCase());
    if (location == -1) return null;

    return (String)footerValues.elementAt(location);
  }

  /**
    * Retrieves a collection of the message's HTTP footers.
    * This may be used to enumerate the footers while obtaining their
    * associated values.
    *
    * @return the HTTP footers.
    */
  public Enumeration getFooters() {
    if (!isDone()) return null;

    return footerNames.elements();
  }

  /**
    * Returns the length of the decoded chunked output.
    *
    * @return the length of the decoded chunked output or <CODE>-1</CODE>
    *         if the end of stream has not yet been reached.
    */
  public int getContentLength() {
    if (!isDone()) return -1;

    return contentLength;
  }

  /**
    * Returns true if the end of the stream has been reached and subsequent read
    * calls will return -1.
    *
    * @return true if the end of the stream has been reached.
    */
  public boolean isDone() {
    return footerNames != null;
  }

  // Reads characters up to the terminator sequence, which is not included; null at the end of the stream.
  private String readLine() throws IOException {
    StringBuffer sb = new StringBuffer();
    int index = 0;

    while (index != terminator.length()) {
      int input = dataIn.read();
      if (input != -1) {
        char c = (char)input;
        if (c == terminator.charAt(index)) {
          index++;
          continue;
        }
        if (index > 0) {
          sb.append(terminator.substring(0, index));
          index = 0;
        }
        sb.append((char)input);

        continue;
      }

      if (index == 0 && sb.length() == 0) return null;  // end of stream before any byte
      break;
    }
    return sb.toString();
  }
}
