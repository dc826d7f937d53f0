/*
 * Holds the begin and end values read from one yEnc part line. A static initializer builds
 * partStrings, and parsePart splits a line on partStrings[4]. It converts each token with
 * YEncUtil.getProperty and stores begin or end when the pair's name equals partStrings[3] or
 * partStrings[2], parsing the value as a base-10 long. getBegin and getEnd unbox those fields, so
 * they need a successful parsePart first.
 */
package com.elrorio.inet.util;

import java.util.StringTokenizer;

class YEncPart
{
  private Long begin;
  private Long end;
  private static final String[] partStrings;

  // Decodes the string table with a rotating XOR key.
  static 
  {
    String str = "";
    String sArray[] = new String[5];
    // Starting at -1 sends the first pass to the default case for slot 0; case 3 stores the fifth
    // and last entry and exits.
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
        // For index 6, 6 % 5 = 1 selects key 96.
        int key = j != 4 ? j != 3 ? j != 2 ? j != 1 ? 23 : 96 : 74 : 98 : 57;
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
        partStrings = sArray;
        break loop0;
      }
    } while(true);
  }

  public long getBegin()
  {
    return begin.longValue();
  }

  public long getEnd()
  {
    return end.longValue();
  }

  public void parsePart(char chars[])
    throws Exception
  {
    boolean disabled = TimedSocket.disabled;
    StringTokenizer stringtokenizer = new StringTokenizer(new String(chars), partStrings[4]);
    while(stringtokenizer.hasMoreTokens()) 
    {
      NVPair nvpair = YEncUtil.getProperty(stringtokenizer.nextToken());
      // Parsing stops at the first token with no pair, keeping any value already stored.
      if(nvpair == null && !disabled)
      {
        return;
      }
      boolean matches = nvpair.getName().equals(partStrings[3]);
      if(!disabled)
      {
        if(matches)
        {
          begin = YEncUtil.strToLong(nvpair.getValue(), nvpair.getName());
        }
        matches = nvpair.getName().equals(partStrings[2]);
      }
      if(matches)
      {
        // A malformed number throws from strToLong, and a repeated key overwrites the earlier
        // value.
        end = YEncUtil.strToLong(nvpair.getValue(), nvpair.getName());
      }
      if(disabled)
      {
        break;
      }
    }
  }

  public String toString()
  {
    // Unset values appear as null in the result.
    return (new String(partStrings[0] + begin + partStrings[1] + end));
  }
}
