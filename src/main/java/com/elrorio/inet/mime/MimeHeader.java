/*
 * Holds one MIME header as a name, a value and an ordered list of attributes, and converts it to
 * and from its text form. Callers build one from a name and value, whose value is encoded per
 * charset, or from raw bytes, which parse unfolds and splits into a value and attributes. toString
 * rebuilds the text and folds it into lines of at most 75 characters. Most methods read the static
 * MimeMessage.controlFlag once at entry and take a different branch when it is set. Literal texts
 * such as separators, header names and error messages come from the strings table built in the
 * static initializer.
 */
package com.elrorio.inet.mime;

import com.elrorio.inet.email.EmailAddress;
import com.elrorio.inet.email.EmailAddressList;
import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.ByteBuffer;
import com.elrorio.util.ByteBufferTokenizer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class MimeHeader implements Serializable {
    /**
     * Single byte 59, used by parse as the delimiter between the value and each attribute.
     */
    private static final byte[] attributeSeparator;
    protected String name;
    protected String value;
    /**
     * Attributes in insertion order; through addAttribute each name occurs once, compared
     * case-insensitively.
     */
    private Vector attributes = null;
    /**
     * When false, fold returns the header unchanged.
     */
    private boolean folding = true;
    /**
     * Becomes true the first time fold actually splits this header.
     */
    private boolean folded = false;
    private static final String[] strings;

    public MimeHeader() throws MimeException {
        // Empty name and value, with strings[12] as the charset; the byte-array constructor starts
        // from this state before parsing.
        this("", "", strings[12]);
    }

    public MimeHeader(String name, String value) throws MimeException {
        this(name, value, strings[12]);
    }

    public MimeHeader(String name, String value, String charset) throws MimeException {
        this.name = name;
        this.value = value;
        this.attributes = new Vector();

        // The value is replaced by its encoded form at once, so getValueString later sees the
        // encoded text.
        try {
            this.value = this.encodeAddressValue(name, value, charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset surfaces as a MimeException whose message ends with the charset
            // name.
            throw new MimeException(strings[16] + charset);
        }
    }

    public MimeHeader(byte[] message) throws MimeException {
        this();
        // parse overwrites name and value and adds attributes to the empty list made by this().
        this.parse(message);
    }

    private String encodeAddressValue(String name, String value, String charset) throws UnsupportedEncodingException {
        boolean controlFlag = MimeMessage.controlFlag;
        if (controlFlag) {
            return name;
        }

        // Three header names, matched case-insensitively, keep their value exactly as given.
        if (name.equalsIgnoreCase(strings[11]) || name.equalsIgnoreCase(strings[5]) || name.equalsIgnoreCase(strings[4])) {
            return value;
        }

        if (!name.equalsIgnoreCase(strings[8])
                && !name.equalsIgnoreCase(strings[3])
                && !name.equalsIgnoreCase(strings[7])
                && !name.equalsIgnoreCase(strings[6])) {
            // Headers outside the address group are encoded as plain text, with the header name
            // length plus two as the prefix length; a 7-character name gives 9.
            return this.encodeText(value, charset, name.length() + 2);
        }

        // address headers: each personal name is encoded on its own
        EmailAddressList addressList = new EmailAddressList(value);
        Enumeration e = addressList.getEmailAddresses();
        StringBuffer address = new StringBuffer();
        int counter = 0;

        while (e.hasMoreElements()) {
            ++counter;
            EmailAddress email = (EmailAddress) e.nextElement();
            String personal = email.getName();
            String emailStr = email.getEmail();

            // strings[10] goes before every entry except the first, so a list of three addresses
            // gets two separators.
            if (counter != 1) {
                address.append(strings[10]);
            }

            // A missing or blank personal name leaves just the address, with nothing encoded.
            if (personal == null || personal.trim().length() == 0) {
                address.append(emailStr);
            } else {
                StringBuffer entry = new StringBuffer();
                String trimmedName = personal.trim();
                String trimmedEmail = emailStr.trim();
                if (trimmedName.startsWith("") && trimmedName.endsWith("")) {
                    entry.append("");
                    entry.append(this.encodeText(trimmedName.substring(1, trimmedName.length() - 1), charset, 0));
                    entry.append("");
                } else {
                    entry.append(this.encodeText(trimmedName, charset, 0));
                }

                // After the encoded personal name comes strings[9] and the trimmed address.
                entry.append(strings[9] + trimmedEmail + "");
                address.append(entry.toString());
            }
        }

        return address.toString();
    }

    private String encodeText(String source, String charset, int prefixLength) throws UnsupportedEncodingException {
        // While the flag is set, text passes through unencoded; otherwise a null source is encoded
        // as an empty string.
        if (MimeMessage.controlFlag) {
            return source;
        } else {
            if (source == null) {
                source = "";
            }

            return RFC2047Encoder.encode(source, charset, prefixLength);
        }
    }

    protected void parse(byte[] message) throws MimeException {
        this.parse(new ByteBuffer(message));
    }

    protected void parse(ByteBuffer message) throws MimeException {
        boolean controlFlag = MimeMessage.controlFlag;
        // Continuation lines are joined first, so the split below works on one logical line.
        message = new ByteBuffer(this.unfold(message.toString()).getBytes(StandardCharsets.US_ASCII));

        parsing: {
            try {
                // Name and value are split at the first byte equal to 58; the value is everything
                // after it.
                int i = message.indexOf((byte) 58);
                ByteBuffer name = message.getBuffer(0, i);
                ByteBuffer value = message.getBuffer(i + 1);
                // This leading-space test only survives on the flag path; otherwise it strips one
                // leading space and is then replaced by the name test below.
                boolean tokenize = value.startsWith(" ", StandardCharsets.US_ASCII);
                if (!controlFlag) {
                    if (tokenize) {
                        value = value.getBuffer(1);
                    }

                    this.name = name.toString(StandardCharsets.US_ASCII);
                    // Only names starting with strings[13] or strings[15] have their value split
                    // into value and attributes.
                    tokenize = this.name.toLowerCase().startsWith(strings[13])
                            || this.name.toLowerCase().startsWith(strings[15]);
                }

                if (!tokenize) {
                    this.value = value.toString(StandardCharsets.US_ASCII);
                    break parsing;
                }

                // headers with attributes: first token is the value, the rest are attributes
                ByteBufferTokenizer tk = new ByteBufferTokenizer(value, attributeSeparator);
                // The first token becomes the value; every later token is treated as one
                // attribute.
                this.value = tk.nextBuffer().toString(StandardCharsets.US_ASCII);

                while (tk.hasMoreElements()) {
                    ByteBuffer t = tk.nextBuffer();
                    if (controlFlag) {
                        break parsing;
                    }

                    String str = t.toString();
                    String trimmed = str.trim();
                    // A blank token ends attribute parsing, so anything after an empty segment is
                    // ignored.
                    if (trimmed.length() == 0) {
                        break;
                    }

                    MimeHeaderAttr attr = new MimeHeaderAttr();
                    attr.parse(t);
                    // Goes through addAttribute, so a repeated attribute name replaces the earlier
                    // one instead of appearing twice.
                    this.addAttribute(attr);
                }

                if (controlFlag) {
                    this.value = value.toString(StandardCharsets.US_ASCII);
                }
            } catch (UnsupportedEncodingException e) {
                throw new MimeException(strings[17]);
            } catch (Exception e) {
                // Any other failure during parsing, including a malformed buffer, is wrapped with
                // the original exception kept as the cause.
                throw new MimeException(strings[18] + e, e);
            }
        }

        if (Message.flag) {
            MimeMessage.controlFlag = !controlFlag;
        }

    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        // Same as getValueString, but with every double-quote character removed by
        // MimeMessage.removeChar.
        return MimeMessage.removeChar(this.getValueString(), '"');
    }

    /**
     * Returns the readable value: raw for names equal to strings[13] or strings[15], raw when
     * strings[14] is absent, and otherwise decoded by RFC2047Encoder.
     */
    public String getValueString() {
        boolean controlFlag = MimeMessage.controlFlag;
        String lowerName = this.name.toLowerCase();
        if (controlFlag) {
            return lowerName;
        }

        if (lowerName.equals(strings[13]) || this.name.toLowerCase().equals(strings[15])) {
            return this.value;
        }

        if (!this.value.contains(strings[14])) {
            return this.value;
        }

        return RFC2047Encoder.getDecodedValue(this.value);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Inserts or replaces by case-insensitive name. A match keeps its position in the list, so
     * order is stable. With the flag set, nothing is added.
     */
    public void addAttribute(MimeHeaderAttr attr) {
        boolean controlFlag = MimeMessage.controlFlag;
        int index = -1;

        int i = 0;

        // The scan runs to the end rather than stopping at the first match, so with duplicates the
        // last matching index is the one replaced.
        while (i < this.attributes.size()) {
            MimeHeaderAttr existing = (MimeHeaderAttr) this.attributes.elementAt(i);
            if (!controlFlag) {
                boolean exists = existing.name.toLowerCase().equals(attr.name.toLowerCase());
                if (controlFlag) {
                    break;
                }

                if (exists) {
                    index = i;
                }

                ++i;
            }

            if (controlFlag) {
                break;
            }
        }

        if (!controlFlag) {
            if (index != -1) {
                this.attributes.set(index, attr);
            } else {
                this.attributes.add(attr);
            }
        }
    }

    public void addAttribute(String name, String value) throws MimeException {
        this.addAttribute(new MimeHeaderAttr(name, value));
    }

    /**
     * Removes by position and shifts later attributes down; an index out of range fails in the
     * Vector.
     */
    public void removeAttribute(int index) {
        this.attributes.removeElementAt(index);
    }

    /**
     * Returns the first attribute whose name matches case-insensitively, or null if none does.
     */
    public MimeHeaderAttr getAttribute(String name) {
        boolean controlFlag = MimeMessage.controlFlag;

        int i = 0;

        while (i < this.attributes.size()) {
            MimeHeaderAttr attr = (MimeHeaderAttr) this.attributes.elementAt(i);
            if (!controlFlag) {
                if (attr.name.toLowerCase().equals(name.toLowerCase())) {
                    return attr;
                }

                ++i;
            }

            if (controlFlag) {
                break;
            }
        }

        return null;
    }

    public Enumeration getAttributes() {
        return this.attributes.elements();
    }

    @Override
    public String toString() {
        boolean controlFlag = MimeMessage.controlFlag;
        // Built as the name, strings[0], the value, then strings[1] before each attribute's own
        // text; the whole string is then folded.
        StringBuffer value = new StringBuffer(this.name);
        value.append(strings[0]);
        value.append(this.value);

        int i = 0;

        while (i < this.attributes.size()) {
            value.append(strings[1]);
            if (!controlFlag) {
                MimeHeaderAttr attr = (MimeHeaderAttr) this.attributes.elementAt(i);
                value.append(attr.toString());
                ++i;
            }

            if (controlFlag) {
                break;
            }
        }

        return this.fold(value.toString());
    }

    /**
     * Headers of 75 characters or less, or with folding off, come back unchanged. Longer ones are
     * cut at the last space at or before position 75 of what remains, and strings[2] is placed
     * between the lines.
     */
    protected String fold(String header) {
        boolean controlFlag = MimeMessage.controlFlag;
        int maxLineLength = 75;
        if (!controlFlag) {
            if (!this.folding) {
                return header;
            }

            if (header.length() > maxLineLength) {
                StringBuffer returnHeader = new StringBuffer();
                String h = header;
                int j = 0;
                int start = h.indexOf("") + 1;
                String line = h.substring(0, start);
                h = h.substring(start);
                returnHeader.append(line);

                while (true) {
                    // After a cut the remainder starts with the space, so index 0 means no usable
                    // space, and only an index above 0 counts as a break point.
                    int index = h.lastIndexOf(" ", maxLineLength);

                    if (index <= 0) {
                        // no usable space: split the rest into fixed-length pieces
                        try {
                            do {
                                if (j == 0) {
                                    int length = maxLineLength - line.length();
                                    line = h.substring(0, length);
                                    h = h.substring(length);
                                } else {
                                    line = h.substring(0, maxLineLength);
                                    h = h.substring(maxLineLength);
                                }

                                if (j == 0) {
                                    ++j;
                                    returnHeader.append(line);
                                } else {
                                    // Pieces after the first are prefixed with a space, so each
                                    // continuation line begins with whitespace.
                                    returnHeader.append(" " + line);
                                }

                                if (h.length() <= maxLineLength) {
                                    break;
                                }

                                returnHeader.append(strings[2]);
                            } while (true);

                            returnHeader.append(strings[19] + h);
                        } catch (IndexOutOfBoundsException e) {
                            // When the remainder is shorter than the piece length, the substring
                            // call throws, and the rest is appended as it is.
                            returnHeader.append(h + strings[2]);
                        }

                        break;
                    }

                    line = h.substring(0, index);
                    // The space stays at the front of the remainder and starts the next line.
                    h = h.substring(index);

                    if (j == 0) {
                        ++j;
                        returnHeader.append(line);
                    } else {
                        returnHeader.append(" " + line);
                    }

                    // Once 75 characters or fewer remain, they go out after strings[19] and
                    // folding stops.
                    if (h.length() > maxLineLength) {
                        returnHeader.append(strings[2]);
                    } else {
                        returnHeader.append(strings[19] + h);
                        break;
                    }
                }

                this.folded = true;
                return returnHeader.toString();
            }
        }

        return header;
    }

    protected String unfold(String multilineString) {
        boolean controlFlag = MimeMessage.controlFlag;
        StringBuffer unfoldedString = new StringBuffer();
        // Every character of strings[2] acts as a delimiter. Each line is trimmed and joined to
        // the next with one space, and empty lines disappear because StringTokenizer skips empty
        // tokens.
        StringTokenizer st = new StringTokenizer(multilineString, strings[2]);
        boolean first = true;

        while (st.hasMoreElements()) {
            String line = ((String) st.nextElement()).trim();
            if (controlFlag) {
                // With the flag set, only the first trimmed line is returned.
                return line;
            }

            if (!first) {
                unfoldedString.append(" " + line);
            } else {
                unfoldedString.append(line);
            }

            first = false;
        }

        return unfoldedString.toString();
    }

    public boolean isFolding() {
        return this.folding;
    }

    public void setFolding(boolean folding) {
        this.folding = folding;
    }

    /**
     * Without the flag, a header is valid only when its name is non-null and not blank.
     */
    public boolean isValid() {
        boolean controlFlag = MimeMessage.controlFlag;
        if (!controlFlag) {
            if (this.name == null) {
                return false;
            }

            return this.name.trim().length() > 0;
        } else {
            return (this.name.length() & 1) != 0;
        }
    }

    // decodes the XOR-masked string table
    static {
        // Fills ss in order, index 0 to 19. Each pass XORs the characters of str with a key that
        // repeats every five positions, interns the result, and stores it at index j. The state
        // variable i starts at -1 and the loop ends after case 18 stores index 19.
        String[] ss = new String[20];
        String[] ss1 = ss;
        int j = 0;
        String str = "";
        int i = -1;

        decoding:
        while (true) {
            char[] chars = str.toCharArray();
            for (int k = 0; k < chars.length; k++) {
                char key;
                switch (k % 5) {
                    case 0:
                        key = 5;
                        break;
                    case 1:
                        key = 74;
                        break;
                    case 2:
                        key = 94;
                        break;
                    case 3:
                        key = 17;
                        break;
                    default:
                        key = 28;
                }

                chars[k] = (char) (chars[k] ^ key);
            }

            String decoded = new String(chars).intern();

            switch (i) {
                case 0:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 2;
                    str = "";
                    i = 1;
                    break;
                case 1:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 3;
                    str = "";
                    i = 2;
                    break;
                case 2:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 4;
                    str = "";
                    i = 3;
                    break;
                case 3:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 5;
                    str = "";
                    i = 4;
                    break;
                case 4:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 6;
                    str = "";
                    i = 5;
                    break;
                case 5:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 7;
                    str = "";
                    i = 6;
                    break;
                case 6:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 8;
                    str = "";
                    i = 7;
                    break;
                case 7:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 9;
                    str = "";
                    i = 8;
                    break;
                case 8:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 10;
                    str = "";
                    i = 9;
                    break;
                case 9:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 11;
                    str = "";
                    i = 10;
                    break;
                case 10:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 12;
                    str = "";
                    i = 11;
                    break;
                case 11:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 13;
                    str = "";
                    i = 12;
                    break;
                case 12:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 14;
                    str = "";
                    i = 13;
                    break;
                case 13:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 15;
                    str = "";
                    i = 14;
                    break;
                case 14:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 16;
                    str = "";
                    i = 15;
                    break;
                case 15:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 17;
                    str = "";
                    i = 16;
                    break;
                case 16:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 18;
                    str = "";
                    i = 17;
                    break;
                case 17:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 19;
                    str = "";
                    i = 18;
                    break;
                case 18:
                    ss1[j] = decoded;
                    break decoding;
                default:
                    ss1[j] = decoded;
                    ss1 = ss;
                    j = 1;
                    str = "";
                    i = 0;
            }
        }

        strings = ss;
        // The separator is set here, together with the table, so both are ready before any
        // instance exists.
        attributeSeparator = new byte[]{59};
    }
}
