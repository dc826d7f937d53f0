/*
 * Holds the values read from one yEnc header line: file name, size, line count, part number and
 * total parts. A static initializer builds the headerStrings table once, and parseHeader splits a
 * line on the delimiters in that table. Each token becomes a name/value pair through
 * YEncUtil.getProperty, and a field is stored whenever the pair's name equals one of the table's
 * entries. Numeric values go through YEncUtil.strToLong and strToInt, so a malformed number ends
 * parsing with an Exception. The getters unbox the stored fields, so parseHeader must have set
 * them first.
 */
package com.elrorio.inet.util;

import java.util.StringTokenizer;

class YEncHeader
{
  /**
   * Boxed so that a key missing from the parsed line leaves the field null; a field keeps its
   * value across later parseHeader calls unless a new token overwrites it.
   */
  private Long size;
  private Long lines;
  private Integer totalParts;
  private Integer partNumber;
  private String fileName;
  private static final String[] headerStrings;

  // Decodes the string table with a rotating XOR key.
  static 
  {
    String str = "";
    String sArray[] = new String[11];
    int i = -1;
// Fills one slot per pass: i starts at -1, so the default case stores slot 0, each later case
// stores slot i + 1 and advances i, and case 9 publishes all 11 entries and leaves the loop.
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
        // The key cycles with the index modulo 5, e.g. index 7 gives 7 % 5 = 2 and so key 56.
        int key = j != 4 ? j != 3 ? j != 2 ? j != 1 ? 50 : 101 : 56 : 6 : 113;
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
        str = "";
        i = 8;
        break;

      case 8:
        sArray[9] = s;
        str = "";
        i = 9;
        break;

      case 9:
        sArray[10] = s;
        headerStrings = sArray;
        break loop0;
      }
    } while(true);
  }

  public String getFileName()
  {
    return fileName;
  }

  /**
   * Unboxing throws NullPointerException if no part-number token has been parsed; the other
   * numeric getters behave the same way.
   */
  public int getPartNumber()
  {
    return partNumber.intValue();
  }

  public int getTotalParts()
  {
    return totalParts.intValue();
  }

  public long getLines()
  {
    return lines.longValue();
  }

  public long getSize()
  {
    return size.longValue();
  }

  public void parseHeader(char chars[])
    throws Exception
  {
    // The flag is read once, so a change to it while parsing does not affect this call.
    boolean disabled = TimedSocket.disabled;
    StringTokenizer stringtokenizer = new StringTokenizer(new String(chars), headerStrings[5]);
    while(stringtokenizer.hasMoreTokens()) 
    {
      NVPair nvpair = YEncUtil.getProperty(stringtokenizer.nextToken());
      // A token that yields no pair stops parsing at once, and fields set by earlier tokens stay
      // set.
      if(nvpair == null && !disabled)
      {
        return;
      }
      boolean matches = nvpair.getName().equals(headerStrings[4]);
      if(!disabled)
      {
        if(matches)
        {
          fileName = nvpair.getValue();
        }
        // Names are compared exactly and case-sensitively; when a name appears twice, the later
        // value wins.
        if(nvpair.getName().equals(headerStrings[2]))
        {
          // strToLong parses in base 10 and wraps a NumberFormatException in a plain Exception
          // naming the key, which leaves this method partway through the line.
          size = YEncUtil.strToLong(nvpair.getValue(), nvpair.getName());
        }
        if(nvpair.getName().equals(headerStrings[0]))
        {
          lines = YEncUtil.strToLong(nvpair.getValue(), nvpair.getName());
        }
        if(nvpair.getName().equals(headerStrings[3]))
        {
          partNumber = YEncUtil.strToInt(nvpair.getValue(), nvpair.getName());
        }
        matches = nvpair.getName().equals(headerStrings[1]);
      }
      if(matches)
      {
        totalParts = YEncUtil.strToInt(nvpair.getValue(), nvpair.getName());
      }
      if(disabled)
      {
        break;
      }
    }
  }

  public String toString()
  {
    // String concatenation prints any unset field as null rather than failing.
    return (new String(headerStrings[8] + fileName + headerStrings[9] + size + headerStrings[10] + lines + headerStrings[7] + totalParts + headerStrings[6] + partNumber));
  }
}
