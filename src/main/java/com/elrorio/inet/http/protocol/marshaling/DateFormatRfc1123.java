/*
 * Formats and parses dates with a fixed pattern held in a static field, using English month and
 * day names. Each call builds its own SimpleDateFormat. format then applies a fixed string
 * replacement to the formatted text. parse never throws: a null argument or any failure yields the
 * current time. The static initializer fills pattern and strings before either method can run.
 */
package com.elrorio.inet.http.protocol.marshaling;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatRfc1123
{
    private static final String pattern;
    private static final String[] strings;

    public static String format(Date date)
    {
        // SimpleDateFormat keeps mutable parse state and is not thread-safe, so a fresh instance
        // per call lets concurrent callers share this class.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        String formatted = format.format(date);
        // Every occurrence of strings[1] in the formatted text is replaced with strings[0].
        return formatted.replace(strings[1], strings[0]);
    }

    public static Date parse(String date)
    {
        try
        {
            // A null date gives the current time instead of an exception.
            return date != null ? (new SimpleDateFormat(pattern, Locale.ENGLISH)).parse(date) : new Date();
        }
        catch (Exception err)
        {
            // Every failure, including malformed input, also yields the current time. A caller
            // cannot tell a bad date from a missing one.
            return new Date();
        }
    }

    private DateFormatRfc1123() {}

    static
    {
        // Decodes the XOR-encoded string constants: the pattern first, then the replacement pair
        String[] encoded = {"", "", ""};
        String[] decoded = new String[encoded.length];

        for (int n = 0; n < encoded.length; n++)
        {
            char[] chars = encoded[n].toCharArray();

            for (int c = 0; c < chars.length; c++)
            {
                int key;
                switch (c % 5)
                {
                    case 0:
                        key = 14;
                        break;
                    case 1:
                        key = 94;
                        break;
                    case 2:
                        key = 1;
                        break;
                    case 3:
                        key = 84;
                        break;
                    default:
                        key = 59;
                        break;
                }
                chars[c] = (char) (chars[c] ^ key);
            }

            decoded[n] = new String(chars).intern();
        }

        pattern = decoded[0];
        // The first decoded constant becomes the pattern. The next two are stored so that format
        // replaces decoded[2] with decoded[1].
        strings = new String[] {decoded[1], decoded[2]};
    }
}
