/*
 * Holds one MIME header attribute as a name and an optional value. It is built either by parsing a
 * raw name=value fragment or from a name and value, with the value passed through
 * RFC2047Encoder.encode for a charset. Parsing splits at the first '=' and trims both halves; with
 * no '=' the value is null. getValueString decodes encoded words through
 * RFC2047Encoder.getDecodedValue when the value holds a marker from the string table, and getValue
 * also strips double quotes. Charset names, markers and message prefixes come from stringTable,
 * which the static initializer fills when the class loads.
 */
package com.elrorio.inet.mime;

import com.elrorio.util.ByteBuffer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class MimeHeaderAttr implements Serializable {

    public MimeHeaderAttr() {
        this.name    = "";
        this.value   = "";
    }

    /**
     * The header is converted to US-ASCII bytes, so any non-ASCII character reaches parse as the
     * charset's replacement byte; a null header throws NullPointerException.
     */
    public MimeHeaderAttr(String header) throws MimeException {
        this();
        parse(header.getBytes(StandardCharsets.US_ASCII));
    }

    public MimeHeaderAttr(byte[] data) throws MimeException {
        this();
        parse(data);
    }

    public MimeHeaderAttr(final String name, final String value) throws MimeException {
        // The first string-table entry serves as the default encoding.
        this(name, value, stringTable[0]);
    }

    public MimeHeaderAttr(final String name, final String value, final String encoding) throws MimeException {
        this.name  = name;
        this.value = value;

        try {
            // encodeValue passes a current length of 0, so the whole 75-character budget in
            // RFC2047Encoder.encode is available to the value.
            this.value = encodeValue(value, encoding);

            // quote values that contain special characters
            if (!value.startsWith("") && hasSpecialChar()) {
                this.value = "" + this.value + "";
            }
        }
        catch (UnsupportedEncodingException ue) {
            throw new MimeException(stringTable[2] + encoding);
        }
    }

    private String encodeValue(String value, String encoding) throws UnsupportedEncodingException {
        return RFC2047Encoder.encode(value, encoding, 0);
    }

    protected void parse(byte[] data) throws MimeException {
        parse(new ByteBuffer(data));
    }

    protected void parse(ByteBuffer data) throws MimeException {
        try {
            // The whole buffer is read and trimmed before splitting, and the split happens at the
            // first '='. For example, " a = b=c " gives name "a" and value "b=c".
            String header = data.toString(StandardCharsets.US_ASCII).trim();
            int    index  = header.indexOf('=');

            // parse normal "name=value" pair
            String name;
            if (index != -1) {
                name  = header.substring(0, index);
                value = header.substring(index + 1);
            }
            // header has NO equal sign; the whole header is the name and there is no value
            else {
                name  = header;
                // A null value marks a bare attribute: toString then returns just the name, and
                // getValueString returns null.
                value = null;
            }

            this.name  = name;

            // Trim leading and trailing whitespace from name and value, if any.
            if (this.name != null)
                this.name = this.name.trim();
            if (this.value != null)
                this.value = value.trim();
        }
        catch (StringIndexOutOfBoundsException iob) {
            throw new MimeException(stringTable[3] + data.toString(), iob);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private static final char[] specialChars = new char[] {};

    public String getValue() throws MimeException {
        String value = getValueString();

        // remove the quotes
        value = MimeMessage.removeChar(value, '"');

        return value;
    }

    public String getValueString() {
        String value = this.value;

        // RFC 2047 support: decode encoded words if present.
        if (value != null && value.indexOf(stringTable[1]) != -1)
            value = RFC2047Encoder.getDecodedValue(value);

        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        String str = value;

        if (str != null) {
            str = name + "" + value;
        } else {
            str = name;
        }

        return str;
    }

    /**
     * Compares each character of value with every entry of specialChars and stops at the first
     * hit.
     */
    private boolean hasSpecialChar() {
        char[] tempArray = value.toCharArray();
        boolean isSpecial = false;

        for(int i = 0; i < tempArray.length; i++)   {
            char temp = tempArray[i];
            for(int j = 0; j < specialChars.length; j++)    {
                if(temp == specialChars[j])   {
                    isSpecial = true;
                    break;
                }
            }
            if(isSpecial)   {
                break;
            }
        }
        return isSpecial;
    }

    // attr name
    protected String name;
    // attr value
    protected String value;

    static {
        // Fills stringTable slot by slot. Each pass XORs the characters of s with keys that repeat
        // every five positions and stores the result in slot n. The loop stops on the pass where
        // keyShift is 2, which writes slot 3, the last of the four.
        String[] tmp = new String[4];
        int n=0;
        String s="";
        int i=-1;
        while(true) {
            int keyShift=i;
            char[] chars=s.toCharArray();
            for (int i1=0,n1=chars.length; i1<n1;  i1++) {
                int key;
                switch (i1%5) {
                    case 0:key=46;break;
                    case 1:key=121;break;
                    case 2:key=74;break;
                    case 3:key=121;break;
                    default:key=51;
                }
                chars [i1]^=key;
            }
            String str=new String(chars).intern();
            switch (keyShift) {
                case 2:tmp[n]=str;break;
                default:{tmp[n]=str;s="";n++;i++;continue;}
            }
            break;
        }
        stringTable=tmp;
    }
    private static final String stringTable[];
}
