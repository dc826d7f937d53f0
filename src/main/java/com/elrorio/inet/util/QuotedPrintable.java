/*
 * Converts bytes to quoted-printable characters and back. encode escapes bytes outside printable
 * ASCII, '=', and the bytes in unsafeChars as "=XX", turns the sequence held in lookupStrings[0]
 * into a CRLF hard break, and inserts "=\r\n" soft breaks so no output line runs past about 70
 * characters. decode reverses the escapes, drops soft breaks, and at each hard break removes
 * trailing spaces and tabs and writes a separator read from a system property. Both methods write
 * into an oversized buffer that grows by 500 slots when nearly full, then copy out the used part.
 */
package com.elrorio.inet.util;

import java.util.BitSet;

public class QuotedPrintable implements Codec {

  /**
   * Byte values that are printable but still escaped by encode; filled by the static block at the
   * end of the class.
   */
  private static BitSet unsafeChars;
  private static final String[] lookupStrings;

  static {
    // Each string's characters are XORed with a key picked by position modulo 5 and interned;
    // encode uses entry 0 as its hard-break sequence, and decode uses entry 1 as a system property
    // name.
    String strings[] = new String[2];
    strings[0] = "";
    strings[1] = "";
    String frags[] = new String[strings.length];
    for (int ii = 0; ii < frags.length; ii++) {
      char cc[] = strings[ii].toCharArray();
      for (int ss = 0; ss < cc.length; ss++) {
        switch (ss % 5) {
          case 0:
            cc[ss] = (char) (cc[ss] ^ '\024');
            break;
          case 1:
            cc[ss] = (char) (cc[ss] ^ 'G');
            break;
          case 2:
            cc[ss] = (char) (cc[ss] ^ '\177');
            break;
          case 3:
            cc[ss] = (char) (cc[ss] ^ 'v');
            break;
          default:
            cc[ss] = (char) (cc[ss] ^ 'z');
            break;
        }
      }
      frags[ii] = (new String(cc)).intern();
    }
    lookupStrings = frags;
  }

  @Override
  public char[] encode(byte data[]) {
    char hex[] = {
  '0', '1', '2', '3', '4', 
  '5', '6', '7', '8', '9', 
  'A', 'B', 'C', 'D', 'E', 
  'F'     };
    // Input matching this sequence becomes a CRLF hard break instead of being escaped; the first
    // character is compared inline and matchesAt checks the rest.
    char badAtStart[] = lookupStrings[0].toCharArray();
    char buffer[];
    // Slot 0 stays unused as a sentinel, so buffer[leadingSpace - 1] can always be read, even
    // before the first output character.
    if (data.length == 1)
      buffer = new char[4];
    else
      buffer = new char[(int)((double)data.length * 4D)];
    // output starts at index 1 so the previous character can always be inspected
    int leadingSpace = 1;
    int lineStart = 0;
    for (int i = 0; i < data.length; i++) {
      // Casting a negative byte sign-extends it, so 0xE9 becomes 0xFFE9; that is above '~' and
      // gets escaped, and the hex lookup masks it back to "=E9".
      char ch = (char)data[i];
      boolean badStartFound = false;
      if (ch == badAtStart[0])
        badStartFound = matchesAt(data, i, badAtStart);
      if (badStartFound) {
        // A space or tab just before a hard break is rewritten as "=20" or "=09", because decode
        // strips trailing whitespace at line ends.
        if (buffer[leadingSpace - 1] == ' ') {
          buffer[leadingSpace - 1] = '=';
          buffer[leadingSpace++] = '2';
          buffer[leadingSpace++] = '0';
        } else if (buffer[leadingSpace - 1] == '\t') {
          buffer[leadingSpace - 1] = '=';
          buffer[leadingSpace++] = '0';
          buffer[leadingSpace++] = '9';
        }
        buffer[leadingSpace++] = '\r';
        buffer[leadingSpace++] = '\n';
        // Skips the rest of the matched sequence; the loop's i++ moves past its last byte.
        i += badAtStart.length - 1;
        lineStart = leadingSpace;
      } else if (ch > '~' || ch < ' ' && ch != '\t' || ch == '=' || unsafeChars.get(ch)) {
        buffer[leadingSpace++] = '=';
        buffer[leadingSpace++] = hex[(ch & 0xf0) >>> 4];
        buffer[leadingSpace++] = hex[ch & 0xf];
      } else {
        buffer[leadingSpace++] = ch;
      }
      // Once a line grows past 70 characters, "=\r\n" ends it as a soft break that decode removes.
      if (leadingSpace > lineStart + 70) {
        buffer[leadingSpace++] = '=';
        buffer[leadingSpace++] = '\r';
        buffer[leadingSpace++] = '\n';
        lineStart = leadingSpace;
      }
      // Grows the buffer while at least 5 slots remain, enough for the next escape and the writes
      // that follow it.
      if (leadingSpace > buffer.length - 5) {
        char larger[] = new char[buffer.length + 500];
        System.arraycopy(buffer, 0, larger, 0, leadingSpace);
        buffer = larger;
      }
    }

    // Skips the sentinel slot. Empty input gives an empty array.
    char result[] = new char[leadingSpace - 1];
    if (result.length > 0)
      System.arraycopy(buffer, 1, result, 0, leadingSpace - 1);
    return result;
  }

  @Override
  public byte[] decode(char encoded[]) throws Exception {
    // Separators written at hard breaks can make the output longer than the input, so the buffer
    // starts at 1.1 times the input size.
    byte buffer[] = new byte[(int)((double)encoded.length * 1.1000000000000001D)];
    // The line separator is read from the system property named by lookupStrings[1], with an empty
    // default.
    char badAtStart[] = System.getProperty(lookupStrings[1], "").toCharArray();
    // position after the last non-whitespace byte; trailing whitespace is dropped at line breaks
    int lineEnd = 0;
    int leadingSpace = 0;
    for (int i = 0; i < encoded.length;) {
      char ch = encoded[i++];
      if (ch == '=') {
        // An escape needs two characters after '='. If fewer remain, decoding stops there and the
        // rest is dropped.
        if (i < encoded.length - 1) {
          char c = encoded[i];
          if (c == '\n')
            i++;
          else if (c == '\r') {
            i++;
            if (encoded[i] == '\n')
              i++;
          }
          else
            {
            // For example, "=3D" gives 3 and 13, so (3 << 4) + 13 = 61, which is '='.
            int high = Character.digit(encoded[i], 16);
            int low = Character.digit(encoded[i + 1], 16);
            int value;
            if (high >= 0 && low >= 0) {
              value = (char)((high << 4) + low);
              i += 2;
            } else {
              // invalid escape: keep the character as is
              value = encoded[i];
              i++;
            }
            buffer[leadingSpace++] = (byte)value;
          }
          // Moving lineEnd here keeps escaped bytes such as "=20" from being trimmed as trailing
          // whitespace.
          lineEnd = leadingSpace;
        } else {
          break;
        }
      } else if (ch == '\n' || ch == '\r') {
        if (ch == '\r' && i < encoded.length) {
          char c1 = encoded[i];
          if (c1 == '\n')
            i++;
        }
        // Writing from lineEnd overwrites any trailing spaces or tabs left on the line.
        for (int index = 0; index < badAtStart.length; index++)
          buffer[lineEnd++] = (byte)badAtStart[index];

        leadingSpace = lineEnd;
      } else {
        buffer[leadingSpace++] = (byte)ch;
        if (ch != ' ' && ch != '\t')
          lineEnd = leadingSpace;
      }
      // Keeps room for a full separator plus two more bytes.
      if (leadingSpace > buffer.length - badAtStart.length - 2) {
        byte larger[] = new byte[buffer.length + 500];
        System.arraycopy(buffer, 0, larger, 0, leadingSpace);
        buffer = larger;
      }
    }

    byte result[] = new byte[leadingSpace];
    System.arraycopy(buffer, 0, result, 0, leadingSpace);
    return result;
  }

  /**
   * Returns false if the pattern would run past the end of data. It starts at index 1 because the
   * caller has already matched pattern[0].
   */
  private static boolean matchesAt(byte data[], int offset, char pattern[]) {
    if (data.length < offset + pattern.length)
      return false;
    for (int j = 1; j < pattern.length; j++)
      if (data[offset + j] != pattern[j])
        return false;

    return true;
  }

  public QuotedPrintable() {
  }

  static {
    unsafeChars = new BitSet(256);
    unsafeChars.set(33);
    unsafeChars.set(34);
    unsafeChars.set(35);
    unsafeChars.set(36);
    unsafeChars.set(64);
    unsafeChars.set(91);
    unsafeChars.set(92);
    unsafeChars.set(93);
    unsafeChars.set(94);
    unsafeChars.set(96);
    unsafeChars.set(123);
    unsafeChars.set(124);
    unsafeChars.set(125);
    unsafeChars.set(126);
  }
}
