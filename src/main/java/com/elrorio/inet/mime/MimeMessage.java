/*
 * Holds a MIME entity as ordered headers, a decoded body and nested parts, and converts it to and
 * from its wire bytes. The byte constructor parses header lines up to the first empty line, then
 * either splits the content at boundary delimiter lines into child messages, each parsed the same
 * way, or decodes the body by its Content-Transfer-Encoding. getMessage reverses this: headers, an
 * empty line, then the encoded body, or the preamble followed by each part between delimiter lines
 * and a closing delimiter. The contentType field caches the Content-Type value and is updated by
 * setContentType, addPart and parsing, but not by addHeader. A byte body and a body file are
 * exclusive: setting one clears the other.
 */
package com.elrorio.inet.mime;

import com.elrorio.inet.util.Base64;
import com.elrorio.inet.util.QuotedPrintable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.UUID;
import java.util.Vector;

/** A MIME message: headers, a body held decoded (encoded only when written) and, if multipart, its parts. */
public class MimeMessage implements Serializable {
    public static boolean controlFlag;
    public static int skipFlag;

    private static final String CRLF = "\r\n";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String TRANSFER_ENCODING = "Content-Transfer-Encoding";
    private static final String BOUNDARY = "boundary";
    private static final String CHARSET = "charset";
    private static final String MULTIPART = "multipart/";

    /**
     * MimeHeader elements in written order; duplicates are allowed, lookups ignore case and take
     * the first match.
     */
    protected Vector headers = new Vector();
    /**
     * Child MimeMessage elements; a non-empty list makes getMessage write the multipart form.
     */
    protected Vector parts = new Vector();
    protected String contentType;
    /**
     * Starts empty so getMessage and getBody work on a new message; holds decoded bytes.
     */
    private byte[] body = new byte[0];
    private File bodyFile;

    public MimeMessage() {
    }

    public MimeMessage(byte[] message) throws MimeException {
        this.parse(message);
    }

    /**
     * Returns null for null; for example removeChar("\"a b\"", '"') gives "a b".
     */
    public static String removeChar(String s, char c) {
        if (s == null) {
            return null;
        }

        StringBuffer result = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != c) {
                result.append(s.charAt(i));
            }
        }

        return result.toString();
    }

    public void addHeader(MimeHeader header) {
        if (header != null) {
            this.headers.addElement(header);
        }
    }

    /**
     * Appends even when a header of that name exists; addReplaceHeader keeps a single one.
     */
    public void addHeader(String name, String value) throws MimeException {
        this.addHeader(new MimeHeader(name, value));
    }

    /** Adds the header in place of the first header of the same name, or at the end if there is none. */
    public void addReplaceHeader(MimeHeader header) {
        for (int i = 0; i < this.headers.size(); i++) {
            if (((MimeHeader) this.headers.elementAt(i)).getName().equalsIgnoreCase(header.getName())) {
                this.headers.setElementAt(header, i);
                return;
            }
        }

        this.headers.addElement(header);
    }

    public void addReplaceHeader(String name, String value) throws MimeException {
        this.addReplaceHeader(new MimeHeader(name, value));
    }

    public MimeHeader getHeader(String name) {
        for (int i = 0; i < this.headers.size(); i++) {
            MimeHeader header = (MimeHeader) this.headers.elementAt(i);
            if (header.getName().equalsIgnoreCase(name)) {
                return header;
            }
        }

        return null;
    }

    public String getHeaderValue(String name) {
        MimeHeader header = this.getHeader(name);
        return header == null ? null : header.getValue();
    }

    public void removeHeader(String name) {
        // Walks backwards so removing an element does not shift the ones still to be checked.
        for (int i = this.headers.size() - 1; i >= 0; i--) {
            if (((MimeHeader) this.headers.elementAt(i)).getName().equalsIgnoreCase(name)) {
                this.headers.removeElementAt(i);
            }
        }
    }

    public void setContentType(String contentType) throws MimeException {
        // The new header replaces the old one whole, so attributes it had, such as boundary or
        // charset, are lost.
        this.addReplaceHeader(new MimeHeader(CONTENT_TYPE, contentType));
        this.contentType = contentType;
    }

    public String getContentType() {
        return this.contentType;
    }

    /** Returns the boundary attribute of the Content-Type header, or null. */
    public String getBoundary() {
        return this.attribute(CONTENT_TYPE, BOUNDARY);
    }

    public void setBody(byte[] body) {
        // Keeps the caller's array itself, so later changes to it show in the message.
        this.body = body;
        this.bodyFile = null;
    }

    /** Sets the body in the charset of the Content-Type header (UTF-8 if it names none). */
    public void setBody(String body) throws MimeException {
        this.setBody(body, this.charset());
    }

    /** Sets the body in the given charset and names it in the Content-Type header, if there is one. */
    public void setBody(String body, String charset) throws MimeException {
        // Encodes before touching the header, so an unsupported charset throws MimeException with
        // body and header unchanged; without a Content-Type header the charset is not recorded and
        // getBody decodes as UTF-8.
        this.setBody(body.getBytes(this.toCharset(charset)));

        MimeHeader header = this.getHeader(CONTENT_TYPE);
        if (header != null) {
            header.addAttribute(CHARSET, charset);
        }
    }

    public String getBody() throws MimeException {
        return new String(this.getBodyData(), this.toCharset(this.charset()));
    }

    public byte[] getBodyData() {
        return this.body;
    }

    /** The body is this file; it is left out of getMessage(), whose caller sends the file itself. */
    public void setBodyAsFile(File file) {
        this.bodyFile = file;
        this.body = new byte[0];
    }

    public File getBodyAsFile() {
        return this.bodyFile;
    }

    public Enumeration getParts() {
        return this.parts.elements();
    }

    /** Adds parts, making the message multipart/mixed if it is not multipart (varargs: HttpFileUpload has its own addPart). */
    public void addPart(MimeMessage... parts) throws MimeException {
        for (int i = 0; i < parts.length; i++) {
            this.parts.addElement(parts[i]);
        }

        // A boundary is added only once, so later calls reuse it; an existing multipart type such
        // as multipart/alternative is kept, while text/plain is replaced by multipart/mixed with
        // boundary "part." plus a random UUID.
        if (this.getBoundary() == null) {
            MimeHeader header = this.getHeader(CONTENT_TYPE);
            if (header == null || !valueOf(header).toLowerCase().startsWith(MULTIPART)) {
                header = new MimeHeader(CONTENT_TYPE, MULTIPART + "mixed");
            }

            header.addAttribute(BOUNDARY, "part." + UUID.randomUUID());
            this.addReplaceHeader(header);
            // Keeps the cached type in step with the header, since addReplaceHeader does not
            // update it.
            this.contentType = valueOf(header);
        }
    }

    public byte[] getMessage() throws MimeException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            for (int i = 0; i < this.headers.size(); i++) {
                out.write((this.headers.elementAt(i).toString() + CRLF).getBytes(StandardCharsets.US_ASCII));
            }
            out.write(CRLF.getBytes(StandardCharsets.US_ASCII));

            // A leaf message: with a body file, nothing follows the empty line, as the caller
            // sends the file.
            if (this.parts.isEmpty()) {
                if (this.bodyFile == null) {
                    out.write(this.encodeBody());
                }
                return out.toByteArray();
            }

            String boundary = this.getBoundary();
            if (boundary == null) {
                throw new MimeException("multipart message without boundary");
            }

            // The preamble is written unencoded, as parseParts stores it.
            if (this.body.length > 0) {
                out.write(this.body);
                out.write(CRLF.getBytes(StandardCharsets.US_ASCII));
            }

            // With boundary b and one part this writes "--b\r\n", the part, "\r\n" and finally
            // "--b--\r\n"; the CRLF after each part is the line break parseParts assigns to the
            // next delimiter.
            for (int i = 0; i < this.parts.size(); i++) {
                out.write(("--" + boundary + CRLF).getBytes(StandardCharsets.US_ASCII));
                out.write(((MimeMessage) this.parts.elementAt(i)).getMessage());
                out.write(CRLF.getBytes(StandardCharsets.US_ASCII));
            }
            out.write(("--" + boundary + "--" + CRLF).getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new MimeException(e.getMessage(), e);
        }

        return out.toByteArray();
    }

    private void parse(byte[] data) throws MimeException {
        int pos = 0;
        // start is -1 while no header is pending; end is where the pending header's last line
        // ends, so a folded header spans start to end, line breaks included.
        int start = -1;
        int end = 0;

        // header lines up to the first empty line; a line that starts with white space continues the header before it
        while (pos < data.length) {
            int lineEnd = pos;
            while (lineEnd < data.length && data[lineEnd] != '\n') {
                lineEnd++;
            }
            int next = lineEnd < data.length ? lineEnd + 1 : lineEnd;
            // Drops a trailing CR, so both CRLF and bare LF line ends are accepted.
            int contentEnd = lineEnd > pos && data[lineEnd - 1] == '\r' ? lineEnd - 1 : lineEnd;

            // The empty line ends the headers; pos moves past it to the body.
            if (contentEnd == pos) {
                pos = next;
                break;
            }

            // A line not starting with space or tab begins a new header, so the pending one is
            // stored first.
            if (start == -1 || (data[pos] != ' ' && data[pos] != '\t')) {
                this.addParsedHeader(data, start, end);
                start = pos;
            }
            end = contentEnd;
            pos = next;
        }
        // Stores the last header, also when the data ends without an empty line.
        this.addParsedHeader(data, start, end);

        MimeHeader header = this.getHeader(CONTENT_TYPE);
        if (header != null) {
            this.contentType = valueOf(header);
        }

        // Without an empty line pos equals data.length and the content is empty.
        byte[] content = Arrays.copyOfRange(data, Math.min(pos, data.length), data.length);
        String boundary = this.getBoundary();

        // Both a boundary and a multipart type are required; a boundary on any other type leaves
        // the content decoded as a single body.
        if (boundary != null && this.contentType != null && this.contentType.toLowerCase().startsWith(MULTIPART)) {
            this.parseParts(content, ("--" + boundary).getBytes(StandardCharsets.US_ASCII));
        } else {
            this.body = this.decodeBody(content);
        }
    }

    private void addParsedHeader(byte[] data, int start, int end) throws MimeException {
        if (start != -1) {
            MimeHeader header = new MimeHeader(Arrays.copyOfRange(data, start, end));
            // Headers that MimeHeader reports invalid are dropped without an error.
            if (header.isValid()) {
                this.headers.addElement(header);
            }
        }
    }

    /** Splits a multipart body at its delimiter lines: what comes before the first is the body, the rest are parts. */
    private void parseParts(byte[] content, byte[] delimiter) throws MimeException {
        int index = delimiterAt(content, delimiter, 0);
        // No delimiter line: the whole content becomes the body, not decoded.
        if (index == -1) {
            this.body = content;
            return;
        }
        this.body = Arrays.copyOfRange(content, 0, lineBreakBefore(content, index));

        while (true) {
            int after = index + delimiter.length;
            // "--" right after the delimiter marks the closing delimiter; anything after it is
            // ignored.
            if (after + 1 < content.length && content[after] == '-' && content[after + 1] == '-') {
                return;
            }

            // the delimiter line ends with the line break
            while (after < content.length && content[after] != '\n') {
                after++;
            }
            // The part starts after the LF ending the delimiter line, skipping any other
            // characters on that line.
            int partStart = Math.min(after + 1, content.length);

            index = delimiterAt(content, delimiter, partStart);
            // Without a further delimiter the part runs to the end of the content.
            int partEnd = index == -1 ? content.length : lineBreakBefore(content, index);
            // If the next delimiter starts at partStart, lineBreakBefore steps back into the
            // previous delimiter line's break, giving partEnd below partStart; Math.max turns that
            // into an empty part.
            this.parts.addElement(new MimeMessage(Arrays.copyOfRange(content, partStart, Math.max(partStart, partEnd))));

            if (index == -1) {
                return;
            }
        }
    }

    /** Finds the delimiter at the start of a line, from offset on. */
    private static int delimiterAt(byte[] content, byte[] delimiter, int offset) {
        for (int i = offset; i + delimiter.length <= content.length; i++) {
            // The delimiter must start the content or follow an LF, so "x--b" on one line does not
            // match "--b".
            if ((i == 0 || content[i - 1] == '\n')
                    && Arrays.equals(Arrays.copyOfRange(content, i, i + delimiter.length), delimiter)) {
                return i;
            }
        }

        return -1;
    }

    /** The line break before a delimiter belongs to the delimiter. */
    private static int lineBreakBefore(byte[] content, int index) {
        // For "...\r\n--b" with index at the first '-', returns the index of the '\r'.
        if (index > 0 && content[index - 1] == '\n') {
            index--;
            if (index > 0 && content[index - 1] == '\r') {
                index--;
            }
        }

        return index;
    }

    private byte[] encodeBody() {
        // Already lowercased, so "BASE64" matches; any other or missing encoding, such as 7bit,
        // leaves the body raw.
        String encoding = this.transferEncoding();

        if (encoding.equals("base64")) {
            return new String(new Base64().encode(this.body)).getBytes(StandardCharsets.US_ASCII);
        }

        if (encoding.equals("quoted-printable")) {
            return new String(new QuotedPrintable().encode(this.body)).getBytes(StandardCharsets.US_ASCII);
        }

        return this.body;
    }

    private byte[] decodeBody(byte[] content) throws MimeException {
        String encoding = this.transferEncoding();

        try {
            if (encoding.equals("base64")) {
                // Encoded bodies are ASCII text, so the bytes are read as US-ASCII before
                // decoding.
                return new Base64().decode(new String(content, StandardCharsets.US_ASCII).toCharArray());
            }

            if (encoding.equals("quoted-printable")) {
                return new QuotedPrintable().decode(new String(content, StandardCharsets.US_ASCII).toCharArray());
            }
        } catch (Exception e) {
            throw new MimeException("cannot decode " + encoding + " body: " + e.getMessage(), e);
        }

        return content;
    }

    private String transferEncoding() {
        MimeHeader header = this.getHeader(TRANSFER_ENCODING);
        // An empty string when there is no header, so callers compare without a null check.
        return header == null ? "" : valueOf(header).toLowerCase();
    }

    private String charset() {
        String charset = this.attribute(CONTENT_TYPE, CHARSET);
        // An empty charset attribute counts as missing.
        return charset == null || charset.length() == 0 ? StandardCharsets.UTF_8.name() : charset;
    }

    private Charset toCharset(String charset) throws MimeException {
        try {
            return Charset.forName(charset);
        } catch (RuntimeException e) {
            throw new MimeException("unsupported charset: " + charset, e);
        }
    }

    /** Structural values are read as written: RFC 2047 allows no encoded words in them. */
    private static String valueOf(MimeHeader header) {
        // Removes quotes anywhere in the value, not only at its ends; a null value gives "".
        return header.value == null ? "" : removeChar(header.value, '"').trim();
    }

    private String attribute(String headerName, String attributeName) {
        MimeHeader header = this.getHeader(headerName);
        if (header == null) {
            return null;
        }

        MimeHeaderAttr attr = header.getAttribute(attributeName);
        return attr == null || attr.value == null ? null : removeChar(attr.value, '"').trim();
    }
}
