/*
 * Holds the size and two checksums read from one yEnc trailer line. After the static initializer
 * builds trailerStrings, parseTrailer splits the line on trailerStrings[6]. It turns each token
 * into a name/value pair with YEncUtil.getProperty and matches the name against entries 5, 4 and
 * 3. The size is parsed in base 10 and both checksums in base 16. getCRC and getPCRC report -1 for
 * a checksum that was never parsed, while getSize unboxes directly and needs a size to have been
 * stored.
 */
package com.elrorio.inet.util;

import java.util.StringTokenizer;

class YEncTrailer
{
  private Long size;
  private Long crc;
  private Long pcrc;
  private static final String[] trailerStrings;

  // Decodes the string table with a rotating XOR key.
  static 
  {
    String str = "";
    String sArray[] = new String[7];
    // i starts at -1 so the default case fills slot 0; each case then fills the next slot, and
    // case 5 stores the seventh entry and exits.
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
        // For index 9, 9 % 5 = 4 selects key 54.
        int key = j != 4 ? j != 3 ? j != 2 ? j != 1 ? 118 : 18 : 107 : 61 : 54;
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
        trailerStrings = sArray;
        break loop0;
      }
    } while(true);
  }

  public long getSize()
  {
    // Throws NullPointerException through unboxing if no size token was parsed.
    return size.longValue();
  }

  public long getCRC()
  {
    if(crc == null && !TimedSocket.disabled)
    {
      return -1L;
    } else
    {
      // A parsed checksum is returned exactly as read, e.g. hex ff as 255.
      return crc.longValue();
    }
  }

  public long getPCRC()
  {
    if(pcrc == null && !TimedSocket.disabled)
    {
      return -1L;
    } else
    {
      return pcrc.longValue();
    }
  }

  public void parseTrailer(char chars[])
    throws Exception
  {
    boolean disabled = TimedSocket.disabled;
    StringTokenizer stringtokenizer = new StringTokenizer(new String(chars), trailerStrings[6]);
    while(stringtokenizer.hasMoreTokens()) 
    {
      NVPair nvpair = YEncUtil.getProperty(stringtokenizer.nextToken());
      // The first token with no pair ends parsing, leaving earlier values in place.
      if(nvpair == null && !disabled)
      {
        return;
      }
      boolean matches = nvpair.getName().equals(trailerStrings[5]);
      if(!disabled)
      {
        if(matches)
        {
          size = YEncUtil.strToLong(nvpair.getValue(), nvpair.getName());
        }
        if(nvpair.getName().equals(trailerStrings[4]))
        {
          // Radix 16 means a value such as 1a2b becomes 6699; a non-hex value throws from
          // strToLong.
          crc = YEncUtil.strToLong(nvpair.getValue(), 16, nvpair.getName());
        }
        matches = nvpair.getName().equals(trailerStrings[3]);
      }
      if(matches)
      {
        pcrc = YEncUtil.strToLong(nvpair.getValue(), 16, nvpair.getName());
      }
      if(disabled)
      {
        break;
      }
    }
  }

  public String toString()
  {
    // Fields that were never parsed print as null.
    return (new String(trailerStrings[1] + size + trailerStrings[0] + crc + trailerStrings[2] + pcrc));
  }
}
