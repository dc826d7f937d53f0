/*
 * Builds and reads e-mail messages on top of MimeMessage. Header names and fixed values come from
 * a static string table that the class initializer fills before any instance exists. The
 * no-argument constructor gives a new message a header holding the current date and zone offset, a
 * generated boundary and a default content type, and each other building constructor chains to it
 * before adding its own headers. Setters replace headers through addReplaceHeader, and getters
 * return a header value or null. Adding an attachment first moves the current body into its own
 * part; getAttachments later finds attachments again by the content-type and disposition rules in
 * toAttachment.
 */
package com.elrorio.inet.email;

import com.elrorio.inet.mime.Attachment;
import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.inet.mime.MimeHeaderAttr;
import com.elrorio.inet.mime.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

public class EmailMessage extends MimeMessage
{
    /**
     * Table of 38 header names and fixed values, indexed directly by the code below; the static
     * initializer fills every slot from 0 to 37, and slot 37 also seeds offsetFormat.
     */
    private static final String[] strings;
    /**
     * Pattern for the date part of the generated header; currentDateHeader appends the zone offset
     * to it separately.
     */
    private static final String datePattern;
    /**
     * Shared formatter for the numeric zone offset; currentDateHeader clones it before changing
     * its positive prefix, so this static instance is never altered.
     */
    private static final DecimalFormat offsetFormat;
    /**
     * Default zone captured once when the class loads, so a later TimeZone.setDefault does not
     * change the offsets this class writes.
     */
    private static final TimeZone defaultTimeZone;
    private static final String EMPTY = "";

    /**
     * Seeds a fresh message with its default headers in a fixed order; the address, subject and
     * body constructors all run this first.
     */
    public EmailMessage() throws MimeException
    {
        super();
        // The date is computed once, at construction, not when the message is serialized.
        addHeader(new MimeHeader(strings[0], currentDateHeader()));
        addHeader(new MimeHeader(strings[5], strings[9]));
        // A new random boundary is generated for each message, so two messages never share one by
        // chance.
        addHeader(new MimeHeader(strings[6], newBoundary()));
        addHeader(new MimeHeader(strings[3], strings[8]));

        // The content-type header gets attribute strings[2] set to strings[4], the same default
        // setContentType applies when the charset is null.
        MimeHeader header = new MimeHeader(strings[7], strings[1]);
        header.addAttribute(new MimeHeaderAttr(strings[2],
                                               strings[4]));
        addHeader(header);
    }

    /**
     * Runs the default constructor first so the seeded headers exist; the addresses are appended
     * with addHeader rather than replaced.
     */
    public EmailMessage(String to, String from) throws MimeException
    {
        this();

        addHeader(new MimeHeader(strings[11], to));
        addHeader(new MimeHeader(strings[13], from));
    }

    /**
     * Same chaining as above, plus a subject header and a body stored under the UTF-8 charset
     * name.
     */
    public EmailMessage(String to, String from, String subject, String body) throws MimeException
    {
        this();
        addHeader(new MimeHeader(strings[11], to));
        addHeader(new MimeHeader(strings[13], from));
        addHeader(new MimeHeader(strings[12], subject));
        setBody(body, StandardCharsets.UTF_8.name());
    }

    /**
     * Parses an existing message; unlike the other constructors it adds no default headers, so a
     * parsed message may lack any of them.
     */
    public EmailMessage(byte[] message) throws MimeException
    {
        super(message);
    }

    @Override
    public byte[] getMessage() throws MimeException
    {
        // The header written by setBcc must not appear in the output, so the serialized form is
        // parsed into a separate MimeMessage and the header is removed there. This object keeps
        // it, so getBcc still returns it after serializing.
        if (getHeader(strings[10]) != null)
        {
            MimeMessage message = new MimeMessage(super.getMessage());

            message.removeHeader(strings[10]);
            return message.getMessage();
        }

        return super.getMessage();
    }

    /**
     * Builds a new header on each call and replaces any existing one, so attributes set earlier on
     * that header are dropped.
     */
    public void setContentType(String contentType, String charset) throws MimeException
    {
        MimeHeader header = new MimeHeader(strings[7], contentType);
        if (charset == null)
        {
            header.addAttribute(new MimeHeaderAttr(strings[2], strings[4]));
        }
        else
        {
            header.addAttribute(new MimeHeaderAttr(strings[2], charset));
        }
        addReplaceHeader(header);
    }

    @Override
    public void setContentType(String contentType) throws MimeException
    {
        // Delegates with a null charset, so the default attribute value strings[4] is applied.
        setContentType(contentType, null);
    }

    @Override
    public String getContentType()
    {
        MimeHeader header = getHeader(strings[7]);
        // Returns null when the header is absent, which can happen for a message parsed from
        // bytes.
        if (header == null)
        {
            return null;
        }
        return header.getValue();
    }

    public void addAttachment(Attachment attachment) throws MimeException
    {
        // Treats the attachment as the last one, so the body move below runs.
        addAttachment(attachment, true);
    }

    /**
     * With last set, the message is made ready to hold parts: on the first such call the current
     * body moves into a leading part, and the top-level body is then overwritten. Passing false
     * only appends the attachment, leaving the body and earlier parts untouched.
     */
    public void addAttachment(Attachment attachment, boolean last) throws MimeException
    {
        if (last)
        {
            // move the current body into its own part before the message becomes multipart
            if (!getParts().hasMoreElements())
            {
                // Only the headers keyed by strings[7] and strings[3] are carried into the new
                // part; other headers stay at the top level.
                MimeHeader contentTypeHeader = getHeader(strings[7]);
                MimeHeader contentTransferEncodingHeader = getHeader(strings[3]);
                MimeMessage root = new MimeMessage();
                root.addHeader(contentTypeHeader);
                root.addHeader(contentTransferEncodingHeader);
                // The body bytes are read here, before setBody overwrites them below; reversing
                // these steps would lose the original body.
                root.setBody(getBodyData());
                addPart(root);
            }

            // The top-level body becomes the US-ASCII bytes of strings[20] on every call with last
            // set, even when parts already exist.
            setBody(strings[20].getBytes(StandardCharsets.US_ASCII));
        }

        addPart(attachment);
    }

    public Enumeration getAttachments() throws MimeException
    {
        // Locks this object while walking its parts and returns an enumeration over a new Vector,
        // so parts added later do not change the returned list.
        synchronized (this)
        {
            return collectAttachments(this).elements();
        }
    }

    private Vector collectAttachments(MimeMessage message) throws MimeException
    {
        // Only the direct parts are examined; toAttachment itself looks one level further into
        // parts of type strings[27]. Parts that yield null are skipped, so the result may be empty
        // but is never null.
        Enumeration parts = message.getParts();
        Vector result = new Vector();

        // a message with parts is searched part by part, otherwise the message itself is checked
        if (parts.hasMoreElements())
        {
            while (parts.hasMoreElements())
            {
                Attachment attachment = toAttachment((MimeMessage)parts.nextElement());
                if (attachment != null)
                {
                    result.add(attachment);
                }
            }
            return result;
        }

        // A message without parts can itself count as an attachment, for example when its
        // disposition header qualifies.
        Attachment attachment = toAttachment(message);
        if (attachment != null)
        {
            result.add(attachment);
        }

        return result;
    }

    private Attachment toAttachment(MimeMessage message) throws MimeException
    {
        // Rules run in order: content type first, then the disposition header. The first rule that
        // matches decides, and null means the message is not an attachment.
        MimeHeader contentTypeHeader = message.getHeader(strings[7]);

        if (contentTypeHeader != null)
        {
            // The value is lowered before equals and startsWith, so only lower-case table entries
            // can match here.
            String content = contentTypeHeader.getValue().toLowerCase();
            if (content.equals(strings[27]))
            {
                // the first nested part of a different content type becomes the attachment
                Enumeration parts = message.getParts();
                while (parts.hasMoreElements())
                {
                    MimeMessage part = (MimeMessage)parts.nextElement();
                    MimeHeader partContentTypeHeader = part.getHeader(strings[7]);
                    MimeHeader partContentDispositionHeader = part.getHeader(strings[31]);
                    // Parts without a content type, or of type strings[32], are passed over in the
                    // search for the attachment.
                    if (partContentTypeHeader == null ||
                        partContentTypeHeader.getValue().toLowerCase().equals(strings[32]))
                    {
                        continue;
                    }

                    MimeHeaderAttr name = null;
                    String s = null;
                    // The filename comes from disposition attribute strings[26] if present, else
                    // from content-type attribute strings[28]. For example, a part with both takes
                    // the disposition one, and a part with neither gets a nameless Attachment.
                    if (partContentDispositionHeader != null)
                    {
                        name = partContentDispositionHeader.getAttribute(strings[26]);
                    }
                    if (name != null)
                    {
                        s = name.getValue();
                    }
                    else
                    {
                        MimeHeaderAttr name2 = partContentTypeHeader.getAttribute(strings[28]);
                        if (name2 != null)
                        {
                            s = name2.getValue();
                        }
                    }

                    // Only the first part that gets this far is returned; later parts of the same
                    // container are ignored.
                    byte[] bodyData = part.getBodyData();
                    if (s != null)
                    {
                        return new Attachment(s, bodyData);
                    }
                    return new Attachment(bodyData);
                }
            }
            else
            {
                // These matches wrap the whole message in an Attachment, not just its body bytes.
                if (content.equals(strings[25]))
                {
                    return new Attachment(message);
                }
                if (content.equals(strings[33]))
                {
                    return new Attachment(message);
                }
                // A type starting with strings[29] counts only when it also carries attribute
                // strings[28]; without it the disposition checks below decide.
                if (content.startsWith(strings[29]) &&
                    contentTypeHeader.getAttribute(strings[28]) != null)
                {
                    return new Attachment(message);
                }
            }
        }

        // Reached when there is no content-type header, when no rule above matched, or when every
        // nested part of a strings[27] message was skipped.
        MimeHeader dispositionHeader = message.getHeader(strings[31]);
        if (dispositionHeader == null)
        {
            return null;
        }

        // Disposition strings[30] qualifies on its own, strings[34] also needs attribute
        // strings[26], and any other value yields null.
        if (dispositionHeader.getValue().toLowerCase().equals(strings[30]))
        {
            return new Attachment(message);
        }

        if (!dispositionHeader.getValue().toLowerCase().equals(strings[34]))
        {
            return null;
        }

        if (dispositionHeader.getAttribute(strings[26]) == null)
        {
            return null;
        }

        return new Attachment(message);
    }

    public void setFrom(String address) throws MimeException
    {
        // Each setter replaces any existing header with the same key, so calling it twice keeps
        // only the second value; the overloads with a charset pass it to the MimeHeader
        // constructor.
        addReplaceHeader(new MimeHeader(strings[13], address));
    }

    public void setFrom(String address, String charset) throws MimeException
    {
        addReplaceHeader(new MimeHeader(strings[13], address, charset));
    }

    public void setTo(String address) throws MimeException
    {
        addReplaceHeader(new MimeHeader(strings[11], address));
    }

    public void setTo(String address, String charset) throws MimeException
    {
        addReplaceHeader(new MimeHeader(strings[11], address, charset));
    }

    public void setCc(String address) throws MimeException
    {
        addReplaceHeader(new MimeHeader(strings[19], address));
    }

    public void setCc(String address, String charset) throws MimeException
    {
        addReplaceHeader(new MimeHeader(strings[19], address, charset));
    }

    public void setBcc(String address) throws MimeException
    {
        // This header has no charset overload; getMessage leaves it out of the serialized output.
        addReplaceHeader(new MimeHeader(strings[10], address));
    }

    public void setReplyTo(String address, String charset) throws MimeException
    {
        addReplaceHeader(new MimeHeader(strings[21], address, charset));
    }

    public void setReplyTo(String address) throws MimeException
    {
        addReplaceHeader(new MimeHeader(strings[21], address));
    }

    public void setSubject(String subject) throws MimeException
    {
        addReplaceHeader(new MimeHeader(strings[12], subject));
    }

    public void setSubject(String subject, String charset) throws MimeException
    {
        addReplaceHeader(new MimeHeader(strings[12], subject, charset));

    }

    public String getSubject()
    {
        // Like each getter below, returns the raw header value, or null when the header is absent.
        MimeHeader header = getHeader(strings[12]);
        if (header == null)
        {
            return null;
        }
        return header.getValue();

    }

    public String getFrom()
    {
        MimeHeader header = getHeader(strings[13]);
        if (header == null)
        {
            return null;
        }
        return header.getValue();
    }

    public String getTo()
    {
        MimeHeader header = getHeader(strings[11]);
        if (header == null)
        {
            return null;
        }
        return header.getValue();
    }

    public String getCc()
    {
        MimeHeader header = getHeader(strings[19]);
        if (header == null)
        {
            return null;
        }
        return header.getValue();
    }

    public String getBcc()
    {
        MimeHeader header = getHeader(strings[10]);
        if (header == null)
        {
            return null;
        }
        return header.getValue();
    }

    public String getDate()
    {
        // Returns the value written by currentDateHeader at construction, or the parsed value for
        // a message built from bytes.
        MimeHeader header = getHeader(strings[0]);
        if (header == null)
        {
            return null;
        }
        return header.getValue();
    }

    public String getReplyTo()
    {
        MimeHeader header = getHeader(strings[21]);
        if (header == null)
        {
            return null;
        }

        return header.getValue();
    }

    @Override
    public String getBody() throws MimeException
    {
        // Three content types, strings[22] to strings[24], go through extractBody, which descends
        // into parts; any other type, or a missing header, uses the superclass body.
        String contentType = getContentType();
        if (contentType != null)
        {
            if (contentType.equalsIgnoreCase(strings[22]))
            {
                return extractBody(this);
            }
            if (contentType.equalsIgnoreCase(strings[23]))
            {
                return extractBody(this);
            }
            if (contentType.equalsIgnoreCase(strings[24]))
            {
                return extractBody(this);
            }
            return super.getBody();
        }

        return super.getBody();
    }

    /**
     * Returns the body of the first part, descending into nested parts of the multipart types.
     */
    private String extractBody(MimeMessage message) throws MimeException
    {
        // Only the first part is read, and its siblings are ignored; each recursive call goes one
        // nesting level deeper.
        String result = null;
        Enumeration parts = message.getParts();
        // For a message without parts, the body read through MimeMessage.getBody on this object is
        // returned.
        if (!parts.hasMoreElements())
        {
            result = super.getBody();
        }

        if (!parts.hasMoreElements())
        {
            return result;
        }

        MimeMessage m = (MimeMessage)parts.nextElement();
        String partContentType = m.getContentType();
        // A first part without a content type is returned directly as text, without descending.
        if (partContentType == null)
        {
            return m.getBody();
        }

        // For example, a strings[22] message whose first part has type strings[23] recurses into
        // that part and returns the body of that part's own first part.
        if (partContentType.equalsIgnoreCase(strings[22]) ||
            partContentType.equalsIgnoreCase(strings[23]) ||
            partContentType.equalsIgnoreCase(strings[24]))
        {
            return extractBody(m);
        }

        return m.getBody();
    }

    private String newBoundary()
    {
        // The 36-character UUID string has its four dashes replaced by dots and is wrapped in
        // strings[35] and strings[36].
        return strings[35] + UUID.randomUUID().toString().replace('-', '.') +
               strings[36];
    }

    private String currentDateHeader()
    {
        // Only the clone gets its positive prefix cleared, which keeps the shared formatter
        // unchanged between calls.
        DecimalFormat offsetFormat = (DecimalFormat) EmailMessage.offsetFormat.clone();
        offsetFormat.setPositivePrefix("");
        Calendar c = Calendar.getInstance(Locale.ENGLISH);
        // Milliseconds since local midnight, as TimeZone.getOffset expects; for 13:05:07.250 this
        // gives ((13*60+5)*60+7)*1000+250 = 47107250.
        int millisInDay = ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 +
                           c.get(Calendar.SECOND)) * 1000 + c.get(Calendar.MILLISECOND);
        // Uses the zone captured at class load, evaluated for the calendar's current date, so a
        // daylight-saving shift on that date is included.
        int offsetMillis = defaultTimeZone.getOffset(c.get(Calendar.ERA),
                                                     c.get(Calendar.YEAR),
                                                     c.get(Calendar.MONTH),
                                                     c.get(Calendar.DAY_OF_MONTH),
                                                     c.get(Calendar.DAY_OF_WEEK),
                                                     millisInDay);
        // zone offset written as hours * 100 + minutes
        int offset = offsetMillis / 3600000 * 100 + offsetMillis / 60000 % 60;
        // For +5:30, offsetMillis is 19800000, giving 5*100 + 330%60 = 530; for -3:30 it gives
        // -300 + (-30) = -330, because Java division and remainder keep the sign. The date and
        // this number are joined by one space.
        return new SimpleDateFormat(datePattern,
                                    Locale.ENGLISH).format(new Date()) + " " +
               offsetFormat.format(offset);
    }

    public void setPriority(int priority) throws MimeException
    {
        // Only 1, 3 and 5 are handled; any other value returns without touching any header. Each
        // handled value writes an empty strings[14] header and a strings[17] label that
        // getPriority maps back to the same number.
        switch (priority)
        {
            case 1:
            {
                addReplaceHeader(strings[14], "");
                addReplaceHeader(strings[17], strings[16]);
                return;
            }
            case 3:
            {
                addReplaceHeader(strings[14], "");
                addReplaceHeader(strings[17], strings[18]);
                return;
            }
            case 5:
            {
                addReplaceHeader(strings[14], "");
                addReplaceHeader(strings[17], strings[15]);
                return;
            }
            default:
                return;
        }
    }

    public int getPriority() throws MimeException
    {
        // The strings[14] header takes precedence over the label. Its first whitespace-separated
        // token is parsed, so "4 x" yields 4, and the number is not limited to 1 to 5; a missing
        // or non-numeric token yields 3.
        MimeHeader header = getHeader(strings[14]);
        if (header != null)
        {
            try
            {
                StringTokenizer token = new StringTokenizer(header.getValue());
                return Integer.parseInt(token.nextToken());
            }
            catch (Exception ex)
            {
                return 3;
            }
        }

        // The label decides only when strings[14] is absent; labels compare ignoring case, and a
        // missing or unknown label gives 3.
        MimeHeader priorityHeader = getHeader(strings[17]);
        if (priorityHeader == null)
        {
            return 3;
        }

        String priorityLabel = priorityHeader.getValue();
        if (priorityLabel.equalsIgnoreCase(strings[16]))
        {
            return 1;
        }
        if (priorityLabel.equalsIgnoreCase(strings[18]))
        {
            return 3;
        }
        if (priorityLabel.equalsIgnoreCase(strings[15]))
        {
            return 5;
        }

        return 3;
    }

    // Decodes the string table used for header names and values.
    static
    {
        // Runs once when the class loads, before any constructor can read the table. Selector 37
        // runs first and sets the date pattern; the default branch then fills slot 0, and each
        // case k fills slot k+1 and moves on to case k+1. Case 36 fills slot 37 and leaves the
        // labeled loop, which is its only exit.
        String[] temp = new String[38];
        String pattern = null;
        int offset = 0;
        String string = "";
        int selector = 37;

        decode:
        while (true)
        {
            // Each pass XORs every character of the current string with one of five key values
            // chosen by position modulo 5, then interns the result.
            char[] chars = string.toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int k = i % 5;
                chars[i] ^= k == 0 ?
                                   84 :
                                   k == 1 ?
                                          47 :
                                          k == 2 ?
                                                 92 :
                                                 k == 3 ?
                                                        126 :
                                                        125;
            }

            String s = new String(chars).intern();
            switch (selector)
            {
                case 0:
                    temp[offset] = s;
                    offset = 2;
                    string = "";
                    selector = 1;
                    break;

                case 1:
                    temp[offset] = s;
                    offset = 3;
                    string = "";
                    selector = 2;
                    break;

                case 2:
                    temp[offset] = s;
                    offset = 4;
                    string = "";
                    selector = 3;
                    break;

                case 3:
                    temp[offset] = s;
                    offset = 5;
                    string = "";
                    selector = 4;
                    break;

                case 4:
                    temp[offset] = s;
                    offset = 6;
                    string = "";
                    selector = 5;
                    break;

                case 5:
                    temp[offset] = s;
                    offset = 7;
                    string = "";
                    selector = 6;
                    break;

                case 6:
                    temp[offset] = s;
                    offset = 8;
                    string = "";
                    selector = 7;
                    break;

                case 7:
                    temp[offset] = s;
                    offset = 9;
                    string = "";
                    selector = 8;
                    break;

                case 8:
                    temp[offset] = s;
                    offset = 10;
                    string = "";
                    selector = 9;
                    break;

                case 9:
                    temp[offset] = s;
                    offset = 11;
                    string = "";
                    selector = 10;
                    break;

                case 10:
                    temp[offset] = s;
                    offset = 12;
                    string = "";
                    selector = 11;
                    break;

                case 11:
                    temp[offset] = s;
                    offset = 13;
                    string = "";
                    selector = 12;
                    break;

                case 12:
                    temp[offset] = s;
                    offset = 14;
                    string = "";
                    selector = 13;
                    break;

                case 13:
                    temp[offset] = s;
                    offset = 15;
                    string = "";
                    selector = 14;
                    break;

                case 14:
                    temp[offset] = s;
                    offset = 16;
                    string = "";
                    selector = 15;
                    break;

                case 15:
                    temp[offset] = s;
                    offset = 17;
                    string = "";
                    selector = 16;
                    break;

                case 16:
                    temp[offset] = s;
                    offset = 18;
                    string = "";
                    selector = 17;
                    break;

                case 17:
                    temp[offset] = s;
                    offset = 19;
                    string = "";
                    selector = 18;
                    break;

                case 18:
                    temp[offset] = s;
                    offset = 20;
                    string = "";
                    selector = 19;
                    break;

                case 19:
                    temp[offset] = s;
                    offset = 21;
                    string = "";
                    selector = 20;
                    break;

                case 20:
                    temp[offset] = s;
                    offset = 22;
                    string = "";
                    selector = 21;
                    break;

                case 21:
                    temp[offset] = s;
                    offset = 23;
                    string = "";
                    selector = 22;
                    break;

                case 22:
                    temp[offset] = s;
                    offset = 24;
                    string = "";
                    selector = 23;
                    break;

                case 23:
                    temp[offset] = s;
                    offset = 25;
                    string = "";
                    selector = 24;
                    break;

                case 24:
                    temp[offset] = s;
                    offset = 26;
                    string = "";
                    selector = 25;
                    break;

                case 25:
                    temp[offset] = s;
                    offset = 27;
                    string = "";
                    selector = 26;
                    break;

                case 26:
                    temp[offset] = s;
                    offset = 28;
                    string = "";
                    selector = 27;
                    break;

                case 27:
                    temp[offset] = s;
                    offset = 29;
                    string = "";
                    selector = 28;
                    break;

                case 28:
                    temp[offset] = s;
                    offset = 30;
                    string = "";
                    selector = 29;
                    break;

                case 29:
                    temp[offset] = s;
                    offset = 31;
                    string = "";
                    selector = 30;
                    break;

                case 30:
                    temp[offset] = s;
                    offset = 32;
                    string = "";
                    selector = 31;
                    break;

                case 31:
                    temp[offset] = s;
                    offset = 33;
                    string = "";
                    selector = 32;
                    break;

                case 32:
                    temp[offset] = s;
                    offset = 34;
                    string = "";
                    selector = 33;
                    break;

                case 33:
                    temp[offset] = s;
                    offset = 35;
                    string = "";
                    selector = 34;
                    break;

                case 34:
                    temp[offset] = s;
                    offset = 36;
                    string = "";
                    selector = 35;
                    break;

                case 35:
                    temp[offset] = s;
                    offset = 37;
                    string = "";
                    selector = 36;
                    break;

                case 36:
                    temp[offset] = s;
                    break decode;

                // Entered on the first pass; setting the selector to -1 sends the next pass to the
                // default branch.
                case 37:
                    pattern = s;
                    string = "";
                    selector = -1;
                    break;

                // Reached once, right after the pattern is set, and stores slot 0.
                default:
                    temp[offset] = s;
                    offset = 1;
                    string = "";
                    selector = 0;
                    break;
            }
        }

        // The final fields are assigned after the loop, so each is set exactly once; offsetFormat
        // reads slot 37, so it must come after the table is complete.
        datePattern = pattern;
        strings = temp;
        offsetFormat = new DecimalFormat(strings[37]);
        defaultTimeZone = TimeZone.getDefault();
    }
}
