/*
 * Wraps a byte-parsed MIME message as an HTTP response and reads typed values from its headers: a
 * length, a content type, three dates and a list of cookies. Header names and the date pattern
 * come from the static seven-entry strings table, which is filled once at class load before any
 * instance method runs. The responseCode and httpVersion fields are set only through the protected
 * setters.
 */
package com.elrorio.inet.http;

import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.inet.mime.MimeMessage;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The HttpResponse class. Contains a parsed HTTP response.
 */
public class HttpResponse extends MimeMessage implements Serializable {

    /**
     * The response code
     */
    private int responseCode;
    /**
     * The HTTP protocol version
     */
    private String httpVersion;


    /**
     * Constructs a HttpResponse object from the given bytes.
     * @param data the HTTP response in bytes.
     * @exception MimeException if a parsing error occurs.
     */
    public HttpResponse(byte[] data) throws MimeException {
        // All parsing is done by MimeMessage, so responseCode stays 0 and httpVersion stays null
        // until the setters are called.
        super(data);
    }

    /**
     * Returns the HTTP response code.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Sets the HTTP response code.
     */
    protected void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Returns the HTTP protocol version.
     */
    public String getHttpVersion() {
        return httpVersion;
    }

    /**
     * Sets the HTTP protocol version.
     */
    protected void setHttpVersion(String httpVersion) {
        this.httpVersion = httpVersion;
    }

    public int getContentLength() {
        // Returns -1 when the header is absent; a present but non-numeric value makes
        // Integer.parseInt throw NumberFormatException instead.
        MimeHeader contentLengthHeader = getHeader(strings[3]);
        return contentLengthHeader != null ? Integer.parseInt(contentLengthHeader.getValue()) : -1;
    }

    @Override
    public String getContentType() {
        MimeHeader contentTypeHeader = getHeader(strings[4]);
        return contentTypeHeader != null ? contentTypeHeader.getValue() : null;
    }

    public Date getLastModified() {
        MimeHeader lastModifiedHeader = getHeader(strings[1]);
        // Returns null only when the header is missing; an unparsable value gives -1 from
        // parseDate, so the result is a Date one millisecond before the epoch.
        return lastModifiedHeader != null ? new Date(parseDate(lastModifiedHeader.getValue())) : null;
    }

    public Date getDate() {
        MimeHeader dateHeader = getHeader(strings[0]);
        return dateHeader != null ? new Date(parseDate(dateHeader.getValue())) : null;
    }

    public Date getExpires() {
        MimeHeader expiresHeader = getHeader(strings[2]);
        return expiresHeader != null ? new Date(parseDate(expiresHeader.getValue())) : null;
    }

    /**
     * Parses a header date, returning -1 if it cannot be parsed.
     */
    private long parseDate(String value) {
        try {
            // A new SimpleDateFormat is built on each call because that class is not thread-safe;
            // catching Throwable also turns a null value or a bad pattern into -1.
            DateFormat fmt = new SimpleDateFormat(strings[6]);
            return fmt.parse(value).getTime();
        } catch (Throwable throwable) {
            return -1L;
        }
    }

    public Enumeration getCookies() throws MimeException {
        Vector cookies = new Vector();
        for (int i = 0; i < headers.size(); i++) {
            MimeHeader header = (MimeHeader) headers.elementAt(i);
            // Folding is switched off on every header, not only the matching ones, and the change
            // remains on those header objects after this call.
            header.setFolding(false);
            if (header.getName().equalsIgnoreCase(strings[5])) {
                HttpCookie cookie = new HttpCookie();
                // The header is encoded as US-ASCII, so any non-ASCII character becomes '?' before
                // HttpCookie parses it.
                cookie.parse(header.toString().getBytes(StandardCharsets.US_ASCII));
                cookies.addElement(cookie);
            }
        }
        // Cookies keep header order; with no matching header the enumeration is empty.
        return cookies.elements();
    }

    

    /**
     * The getters use these entries by index: 0 getDate, 1 getLastModified, 2 getExpires, 3
     * getContentLength, 4 getContentType, 5 the cookie header name, and 6 the date pattern.
     */
    private static final String[] strings;
    static {
        int i = 0;
        String[] decryptedStrings = new String[7];
        String string = "";
        char c = 65535;
        decrypt:
        while (true) {
            String string2 = string;
            char c2 = c;
            char[] charArray = string2.toCharArray();
            int length = charArray.length;
            for (int j = 0; j < length; j++) {
                // Each character is XORed with a key that repeats every five positions; for
                // example, position 7 uses 7 % 5 = 2, which is key 80.
                charArray[j] = (char) (charArray[j] ^ (
                        j % 5 == 0 ? 48 :
                                j % 5 == 1 ? 18 :
                                j % 5 == 2 ? 80 :
                                        j % 5 == 3 ? 75 :
                                                36
                ));
            }
            string = new String(charArray).intern();
            // The marker left by the previous pass picks the slot. The start value 65535 falls to
            // default and fills index 0, markers 0 to 4 fill indexes 1 to 5, and marker 5 fills
            // index 6 and ends the loop.
            switch(c2) {
                default:
                    decryptedStrings[i] = string;
                    i = 1;
                    string = "";
                    c = 0;
                    continue;
                case 0:
                    decryptedStrings[i] = string;
                    i = 2;
                    string = "";
                    c = 1;
                    continue;
                case 1:
                    decryptedStrings[i] = string;
                    i = 3;
                    string = "";
                    c = 2;
                    continue;
                case 2:
                    decryptedStrings[i] = string;
                    i = 4;
                    string = "";
                    c = 3;
                    continue;
                case 3:
                    decryptedStrings[i] = string;
                    i = 5;
                    string = "";
                    c = 4;
                    continue;
                case 4:
                    decryptedStrings[i] = string;
                    i = 6;
                    string = "";
                    c = 5;
                    continue;
                case 5:
                    decryptedStrings[i] = string;
                    break decrypt;
            }
        }
        strings = decryptedStrings;
    }
}
