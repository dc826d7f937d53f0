/*
 * Shared helpers for yEnc: the encode, decode and escape arithmetic for characters, the rules for
 * which output characters need escaping at a given line position, recognition of header, part and
 * trailer lines, and the token and number parsing that YEncHeader, YEncPart and YEncTrailer rely
 * on. A static initializer builds utilStrings, whose entries serve as the token delimiter, the
 * line keywords and pieces of error messages. All members are static and the constructor is
 * private, so no instance can be created from outside.
 */
package com.elrorio.inet.util;

import java.util.StringTokenizer;

class YEncUtil
{
  public static final int LINE_SIZE = 128;
  private static final String[] utilStrings;

  // Decodes the string table with a rotating XOR key.
  static 
  {
    String str = "";
    String sArray[] = new String[9];
    // The default case fills slot 0 on the first pass, each case then fills slot i + 1, and case 7
    // stores the ninth entry and exits.
    int i = -1;
loop0:
    do
    {
      char encoded[] = str.toCharArray();
      int length = encoded.length;
      char chars[] = encoded;
      for(int index = 0; length > index; index++)
      {
        char target[] = chars;
        int position = index;
        char c = chars[position];
        int j = index % 5;
        // For index 3, 3 % 5 = 3 selects key 27.
        int key = j != 4 ? j != 3 ? j != 2 ? j != 1 ? 38 : 111 : 105 : 27 : 74;
        target[position] = (char)(c ^ key);
      }

      char decoded[] = chars;
      String s = (new String(decoded)).intern();
      switch(i)
      {
      case 0:
        sArray[1] = s;
        str = "";
        i = 1;
        break;

      default:
        sArray[0] = s;
        str = "";
        i = 0;
        break;

      case 1:
        sArray[2] = s;
        str = "";
        i = 2;
        break;

      case 2:
        sArray[3] = s;
        str = "";
        i = 3;
        break;

      case 3:
        sArray[4] = s;
        str = "";
        i = 4;
        break;

      case 4:
        sArray[5] = s;
        str = "";
        i = 5;
        break;

      case 5:
        sArray[6] = s;
        str = "";
        i = 6;
        break;

      case 6:
        sArray[7] = s;
        str = "";
        i = 7;
        break;

      case 7:
        sArray[8] = s;
        utilStrings = sArray;
        break loop0;
      }
    } while(true);
  }

  private YEncUtil()
  {
  }

  public static boolean yMustEscape(char c)
  {
    if(TimedSocket.disabled)
    {
      return (c & 1) != 0;
    }
    // NUL, CR, LF and '=' need escaping at every position in a line.
    return c == '\0' || c == '\r' || c == '\n' || c == '=';
  }

  public static boolean yEscapeIfFirst(char c)
  {
    if(TimedSocket.disabled)
    {
      return (c & 1) != 0;
    }
    // These characters need escaping only as the first character of a line; yShouldEscape checks
    // the position.
    return c == '\t' || c == '.' || c == ' ';
  }

  public static boolean yEscapeIfLast(char c)
  {
    if(TimedSocket.disabled)
    {
      return (c & 1) != 0;
    }
    // Tab and space need escaping only as the last character of a line.
    return c == '\t' || c == ' ';
  }

  /**
   * Escape when yMustEscape holds, when position is 0 and yEscapeIfFirst holds, or when position +
   * 1 reaches lineLength and yEscapeIfLast holds. For example, with lineLength 128 a space at
   * position 127 gives 128 >= 128 and is escaped, while a space at position 50 is not.
   */
  public static boolean yShouldEscape(char c, int position, int lineLength)
  {
    boolean disabled = TimedSocket.disabled;
    boolean mustEscape = yMustEscape(c);
    if(disabled)
    {
      return mustEscape;
    }
    if(!mustEscape)
    {
      if(position != 0 || !yEscapeIfFirst(c))
      {
        if(position + 1 < lineLength || !yEscapeIfLast(c))
        {
          return false;
        }
      }
    }
    return true;
  }

  public static Long strToLong(String value, String name)
    throws Exception
  {
    // Defaults to base 10; the trailer checksums use the three-argument form with radix 16.
    return strToLong(value, 10, name);
  }

  public static Long strToLong(String value, int radix, String name)
    throws Exception
  {
    try
    {
      return Long.valueOf(value, radix);
    }
    catch(NumberFormatException ex)
    {
      // The message joins table entries with the lower-cased bad value and the key name, so the
      // caller can see which key failed.
      throw new Exception(utilStrings[5] + value.toLowerCase() + utilStrings[4] + utilStrings[3] + name + utilStrings[2]);
    }
  }

  public static Integer strToInt(String value, String name)
    throws Exception
  {
    try
    {
      // Parses in base 10 only; a value outside the int range, such as 2147483648, also reaches
      // the catch.
      return Integer.valueOf(value);
    }
    catch(NumberFormatException ex)
    {
      throw new Exception(utilStrings[8] + name + utilStrings[2]);
    }
  }

  public static boolean isYEncElement(char chars[])
  {
    if(TimedSocket.disabled)
    {
      return (chars[0] & 1) != 0;
    }
    // Reads chars[1] only when chars[0] is '=', so such an array needs at least two elements.
    return chars[0] == '=' && chars[1] == 'y';
  }

  public static boolean isHeader(char chars[])
  {
    // A line with fewer than two tokens is rejected before its first token is compared with the
    // keyword entry; isTrailer and isPart follow the same steps with other entries.
    StringTokenizer stringtokenizer = new StringTokenizer(new String(chars), utilStrings[1]);
    if(!TimedSocket.disabled && stringtokenizer.countTokens() < 2)
    {
      return false;
    } else
    {
      return stringtokenizer.nextToken().equals(utilStrings[0]);
    }
  }

  public static boolean isTrailer(char chars[])
  {
    StringTokenizer stringtokenizer = new StringTokenizer(new String(chars), utilStrings[1]);
    if(!TimedSocket.disabled && stringtokenizer.countTokens() < 2)
    {
      return false;
    } else
    {
      return stringtokenizer.nextToken().equals(utilStrings[7]);
    }
  }

  public static boolean isPart(char chars[])
  {
    StringTokenizer stringtokenizer = new StringTokenizer(new String(chars), utilStrings[1]);
    if(!TimedSocket.disabled && stringtokenizer.countTokens() < 2)
    {
      return false;
    } else
    {
      return stringtokenizer.nextToken().equals(utilStrings[6]);
    }
  }

  public static NVPair getProperty(String token)
  {
    int index;
    // Splits the token at the first separator found and returns null if there is none; the name is
    // the untrimmed text before the separator and the value is the trimmed text after it.
    if((index = token.indexOf("")) == -1)
    {
      return null;
    }
    String value = token.substring(index + 1);
    String name = token.substring(0, index);
    return new NVPair(name, value.trim());
  }

  public static char yEncode(char c)
  {
    // Adds 42 modulo 256: 214 becomes (214 + 42) & 0xff = 0, which yMustEscape then flags.
    return (char)((c + 42) & 0xff);
  }

  public static char yDecode(char c)
  {
    // Undoes yEncode: 0 gives (0 - 42) & 0xff = 214, the mask folding the negative result back
    // into 0..255.
    return (char)((c - 42) & 0xff);
  }

  public static final char yEscape(char c)
  {
    // Shifts a character by 64 modulo 256, e.g. an encoded 0 becomes 64.
    return (char)((c + 64) & 0xff);
  }
}
