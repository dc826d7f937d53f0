package com.elrorio.inet.http;

import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.util.ByteBuffer;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * The {@code HttpCookie} class provides a simple data structure for
 * maintaining an <b>HTTP</b> cookie.
 */
public class HttpCookie extends MimeHeader
{
    private static final String[] dateFormats;
    private String cookieName;
    private String cookieValue;
    private String path;
    private boolean secure;
    private String domain;
    private Date expires;
    private String comment;

    /**
     * Creates a new, empty HTTP cookie header.
     * @throws MimeException If a MIME exception occurs.
     */
    public HttpCookie() throws MimeException
    {
        super("", "", strings[2]);
        setFolding(false);
    }

    /**
     * Returns the cookie name for this cookie object.
     * @return The cookie name.
     */
    public String getCookieName()
    {
        return cookieName;
    }

    /**
     * Returns the cookie value for this cookie object.
     * @return The cookie value.
     */
    public String getCookieValue()
    {
        return cookieValue;
    }

    /**
     * Returns the path for this cookie object.
     * @return The path.
     */
    public String getPath()
    {
        return path;
    }

    /**
     * Returns the comment for this cookie object.
     * @return The comment.
     */
    public String getComment()
    {
        return comment;
    }

    /**
     * Returns the expiration date for this cookie object.
     * @return The expiration date.
     */
    public Date getExpires()
    {
        return expires;
    }

    /**
     * Returns the domain for this cookie object.
     * @return The domain.
     */
    public String getDomain()
    {
        return domain;
    }

    /**
     * Indicates whether to send this cookie when a secure request is made.
     * @return               {@code true} if the cookie is to be sent for
     *                       secure requests; {@code false} otherwise.
     */
    public boolean isSecure()
    {
        return secure;
    }

    /**
     * Parses the specified array of bytes for a cookie.
     * @param bytes       byte array containing the cookie
     * @throws MimeException the array contains a bad cookie
     */
    @Override
    protected void parse(byte[] bytes) throws MimeException
    {
        parse(new ByteBuffer(bytes));
    }

    /**
     * Parses the specified buffer of bytes for a cookie.
     * @param buf       buffer of bytes storing the cookie
     * @throws MimeException the buffer contains a bad cookie
     */
    @Override
    protected void parse(ByteBuffer buf) throws MimeException
    {
        super.parse(new ByteBuffer(unfold(buf.toString()).getBytes(StandardCharsets.US_ASCII)));
        StringTokenizer st = new StringTokenizer(getValue(), "");
        boolean firstToken = true;
        while(st.hasMoreTokens())
        {
            parseToken(st.nextToken(), firstToken);
            firstToken = false;
        }
    }

    private void parseToken(String token, boolean firstToken)
    {
        StringTokenizer st = new StringTokenizer(token, "");
        if(st.countTokens() == 2)
        {
            String key = st.nextToken().trim();
            String value = st.nextToken().trim();
            if(firstToken)
            {
                cookieName = key;
                cookieValue = value;
            }
            else
            {
                applyAttribute(key, value);
            }
        }
        else if(st.countTokens() == 1)
        {
            String key = st.nextToken().trim();
            if(firstToken)
            {
                cookieName = key;
                cookieValue = "";
            }
            else if(key.equalsIgnoreCase(strings[1]))
            {
                secure = true;
            }
        }
        else
        {
            String key = st.nextToken();
            try
            {
                String value = token.substring(token.indexOf("") + 1);
                if(firstToken)
                {
                    cookieName = key;
                    cookieValue = value;
                }
                else
                {
                    applyAttribute(key, value);
                }
            }
            catch(IndexOutOfBoundsException ignored)
            {
            }
        }
    }

    private void applyAttribute(String key, String value)
    {
        if(key.equalsIgnoreCase(strings[6]))
        {
            path = value;
        }
        else if(key.equalsIgnoreCase(strings[5]))
        {
            domain = value;
        }
        else if(key.equalsIgnoreCase(strings[3]))
        {
            comment = value;
        }
        else if(key.equalsIgnoreCase(strings[4]))
        {
            parseExpires(value);
        }
    }

    private void parseExpires(String expires)
    {
        for(int i = 0; i < dateFormats.length; i++)
        {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormats[i]);
            sdf.setTimeZone(TimeZone.getTimeZone(strings[0]));
            try
            {
                this.expires = sdf.parse(expires);
                return;
            }
            catch(ParseException ignored)
            {
            }
        }
    }

    private static final String[] strings;
    static
    {
        strings = new String[]{
              fromXorChars(toXorChars("")), fromXorChars(toXorChars(""))
            , fromXorChars(toXorChars("")), fromXorChars(toXorChars(""))
            , fromXorChars(toXorChars("")), fromXorChars(toXorChars(""))
            , fromXorChars(toXorChars(""))
        };
        dateFormats = new String[]{
              fromXorChars(toXorChars("")), fromXorChars(toXorChars(""))
        };
    }

    // Decodes the obfuscated string constants.
    private static char[] toXorChars(String s)
    {
        char[] result = s.toCharArray();
        if(result.length < 2)
        {
            result[0] ^= 0x67;
        }
        return result;
    }
    private static String fromXorChars(char[] c)
    {
        for(int i = 0; i < c.length; ++i)
        {
            switch(i % 5)
            {
                case 0: c[i] ^= 0x58; break;
                case 1: c[i] ^= 0x2; break;
                case 2: c[i] ^= 0x51; break;
                case 3: c[i] ^= 0x1f; break;
                case 4: c[i] ^= 0x67; break;
            }
        }
        return new String(c).intern();
    }
}
