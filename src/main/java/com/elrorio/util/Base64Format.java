package com.elrorio.util;

import java.util.Arrays;

/**
 * This class deals with encoding (formatting) and decoding (parsing)
 * between Base64 strings and byte arrays.
 *
*/
public @ApiMarker class Base64Format implements Codec {

  /**
   * The default Base64 line length.
   */
  public static final int DEFAULT_LINE_LENGTH = 72;

  private static char[] alphabet;
  // Maps each character code to its 6-bit value, or -1 if it is not a Base64 character.
  private static byte[] codes;
  private static final String[] strings;

  private static char[] encode(byte[] in, int lineLength) {
    Checks.checkAtLeast(lineLength, 0L, strings[2]); // 0 means no line-breaks.

    // Allocate temporary char-array.
    char[] temp = new char[((in.length + 2) / 3) * 6];

    int length    = 0;
    int lineCount = 0;
    int bit       = 0;

    while (bit < in.length) {
      boolean last2 = false,
              last3 = false;

      int group = (in[bit] & 0xff) << 8;

      if (bit + 1 < in.length) {
        group |= in[bit + 1] & 0xff;
        last2 = true;
      }

      group <<= 8;

      if (bit + 2 < in.length) {
        group |= in[bit + 2] & 0xff;
        last3 = true;
      }

      temp[length + 3] = alphabet[last3 ? group & 0x3f : 64];
      group >>= 6;

      temp[length + 2] = alphabet[last2 ? group & 0x3f : 64];
      group >>= 6;

      temp[length + 1] = alphabet[group & 0x3f];

      group >>= 6;
      temp[length] = alphabet[group & 0x3f];

      // Count the characters written on the current line.
      lineCount += 4;

      if (lineCount == lineLength) {
        //if we've reached line-length limit, add line-break:

        temp[length + 4] = '\r';
        temp[length + 5] = '\n';
        length        += 2;
        lineCount      = 0;
      }

      bit    += 3;
      length += 4;
    }

    // Allocate char-array of encoded characters exactly.
    char[] out = new char[length];

    // Copy encoded characters into target array.
    System.arraycopy(temp, 0, out, 0, length);

    return out;
  }

  private static byte[] decode(char[] in) {
    int ignored = in.length;

    for (int i = 0; i < in.length; i++) {
      if ((in[i] > 255) || (codes[in[i]] < 0))
        --ignored;
    }

    int bytes = 3 * (ignored / 4);

    if (ignored % 4 == 3)
      bytes += 2;

    if (ignored % 4 == 2)
      bytes++;

    byte[] out     = new byte[bytes];
    int    outByte = 0;

    int bits  = 0;
    int group = 0;

    for (int i = 0; i < in.length; i++) {
      int b;

      b = (in[i] > 255 ? -1 : codes[in[i]]);

       if (b >= 0) {
        group = (group << 6) | b;
        bits += 6;

        if (bits >= 8) {
          bits -= 8;
          out[outByte++] = (byte) ((group >> bits) & 0xff);
        }
      }
    }

    if (outByte != out.length)
      throw new RuntimeException(strings[1] + outByte +
                       strings[0] + out.length + "");

    return out;
  }

  /**
   * Returns the specified byte-array formatted as a Base64-encoded character-array.
   *
   * @param in         the array of bytes to encode.
   * @param lineLength the length of lines to use if line-breaks should be added to the formatted output.
   * @return the specified byte-array formatted as a Base64-encoded character-array.
   */
  public static String formatData(byte[] in, int lineLength) {
    if (in == null) {
      return "";
    } else {
      return new String(encode(in, lineLength));
    }
  }

  /**
   * Returns the specified byte-array formatted as a Base64-encoded character-array without line-breaks.
   *
   * @param in the array of bytes to encode.
   * @return the specified byte-array formatted as a Base64-encoded character-array.
   */
  public static String formatData(byte[] in) {
    return formatData(in, Integer.MAX_VALUE);
  }

  /**
   * Returns the specified byte-array formatted as a Base64-encoded character-array.
   *
   * @param in         byte-array to encode.
   * @param lineLength the length of lines to use if line-breaks should be added to the formatted output.
   * @param offset     index at which to start formatting.
   * @param length     the number of bytes to format.
   * @return the specified byte-array formatted as a Base64-encoded character-array.
   */
  public static String formatData(byte[] in, int offset, int length, int lineLength) {
    if (in == null) {
      return "";
    }
    Checks.checkBounds(in, offset, length);

    byte[] temp = new byte[length];
    System.arraycopy(in, offset, temp, 0, temp.length);

    return new String(encode(temp, lineLength));
  }

  /**
   * Returns the specified byte-array formatted as a Base64-encoded character-array.
   *
   * @param in     byte-array to encode.
   * @param offset index at which to start formatting.
   * @param length the number of bytes to format.
   * @return the specified byte-array formatted as a Base64-encoded character-array.
   */
  public static String formatData(byte[] in, int offset, int length) {
    return formatData(in, offset, length, Integer.MAX_VALUE);
  }

  /**
   * Returns the byte-array parsed from the specified string.
   *
   * @param in the Base64-encoded String to decode.
   * @return the byte-array parsed from the specified string.
   */
  public static byte[] parseData(String in) {
    Checks.checkNotNull(in);
    return decode(in.toCharArray());
  }

  // Codec interface implementation:

  /**
   * Tells the codec to format the specified byte-array.
   *
   * @param data the data to format.
   * @return the specified byte-array formatted by this codec.
   */
  @Override
  public String format(byte[] data) {
    return formatData(data);
  }

  /**
   * Tells the codec to format the specified byte-array.
   *
   * @param data   byte-array to display.
   * @param offset index at which to start formatting.
   * @param length the number of bytes to format.
   * @param limit  the length of lines to use if line-breaks should be added to the formatted output.
   * @return the specified byte-array formatted by this codec.
   */
  public String format(byte[] data, int offset, int length, int limit) {
    return formatData(data, offset, length, limit);
  }

  /**
   * Tells the codec to parse the specified String into bytes.
   *
   * @param in the Base64-encoded String to decode.
   * @return the formatted String parsed into bytes.
   */
  @Override
  public byte[] parse(String in) {
    return parseData(in);
  }

  private static String decodeString(char[] temp1) {
    // Decodes the characters with a repeating five-value XOR key.
    for (int i = 0; i < temp1.length; i++) {
      int key;
      switch (i % 5) {
        case 0:  key = 35; break;
        case 1:  key = 56; break;
        case 2:  key = 88; break;
        case 3:  key = 88; break;
        default: key = 80; break;
      }
      temp1[i] = (char) (temp1[i] ^ key);
    }
    return new String(temp1).intern();
  }

  static {
    strings = new String[] {
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars(""))
    };

    char[] temp1 = toScrambledChars("");
    alphabet = decodeString(temp1).toCharArray();
    codes = new byte[256];
    Arrays.fill(codes, (byte) -1);

    for (int i = 'A'; i <= 'Z'; i++) {
      codes[i] = (byte) (i - 'A');
    }

    for (int i = 'a'; i <= 'z'; i++) {
      codes[i] = (byte) (26 + i - 'a');
    }

    for (int i = '0'; i <= '9'; i++) {
      codes[i] = (byte) (52 + i - '0');
    }

    codes['+'] = 62;
    codes['/'] = 63;
  }

  private static char[] toScrambledChars(String text) {
    char[] chars = text.toCharArray();
    if (chars.length < 2) {
      chars[0] = (char) (chars[0] ^ 80);
    }
    return chars;
  }
}
