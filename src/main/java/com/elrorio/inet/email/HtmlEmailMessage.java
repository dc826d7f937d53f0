/*
 * Builds an email whose body is a multipart section holding a plain-text part and an HTML part,
 * plus inline resources registered under ids through embed. Bodies can be set directly or read
 * from files as UTF-8. Nothing is assembled until getMessage. On its first call with
 * EmailMessage.skipFlag at zero, it reads each embedded URL or file into its own part, adds those
 * parts, and then adds the text/HTML section. It then marks the body done, so later calls just
 * return the superclass output. The static block fills the seven strings used for content types
 * and header names.
 */
package com.elrorio.inet.email;

import com.elrorio.inet.mime.Attachment;
import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.inet.mime.MimeMessage;
import com.elrorio.util.IoHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.activation.MimetypesFileTypeMap;

public class HtmlEmailMessage extends EmailMessage {
    private static final String[] strings;
    /**
     * Maps each id to a URL or a File; a repeated id replaces the earlier source, and Hashtable
     * rejects a null id or source with NullPointerException.
     */
    private Hashtable embeddedResources;
    private String textBody;
    private String htmlBody;
    /**
     * Stays true until getMessage has built the body parts; body setters and embed calls made
     * after that no longer change the output.
     */
    private boolean bodyPending;

    public HtmlEmailMessage() throws MimeException {
        this.embeddedResources = new Hashtable();
        this.textBody = "";
        this.htmlBody = "";
        this.bodyPending = true;
    }

    @Override
    public void addAttachment(Attachment attachment) throws MimeException {
        // Attachments are routed to the two-argument superclass method with false.
        super.addAttachment(attachment, false);
    }

    public void setTextBody(String body) {
        this.textBody = body;
    }

    public void setHtmlBody(String body) {
        this.htmlBody = body;
    }

    public void setHtmlBody(File htmlBodyFile) throws IOException {
        byte[] data = this.readFile(htmlBodyFile);
        // The file's bytes are decoded as UTF-8 whatever the platform default charset is.
        this.htmlBody = new String(data, StandardCharsets.UTF_8);
    }

    public void setTextBody(File textBodyFile) throws IOException {
        byte[] data = this.readFile(textBodyFile);
        this.textBody = new String(data, StandardCharsets.UTF_8);
    }

    public void embed(URL url, String id) {
        this.embeddedResources.put(id, url);
    }

    public void embed(File file, String id) {
        this.embeddedResources.put(id, file);
    }

    @Override
    public byte[] getMessage() throws MimeException {
        int skipFlag = EmailMessage.skipFlag;
        int index;
        // A nonzero skipFlag skips all part building and leaves bodyPending true, so a later call
        // can still build the parts.
        if (skipFlag == 0 && this.bodyPending) {
            // Container section whose two children are added below, the text part first and then
            // the HTML part.
            MimeMessage mpart = new MimeMessage();
            mpart.setContentType(strings[2]);

            MimeMessage part;
            try {
                part = new MimeMessage();
                part.setContentType(strings[5]);
                // Both body parts carry the same header pair strings[0] and strings[6], and
                // embedded parts receive it too.
                part.addHeader(new MimeHeader(strings[0], strings[6]));
                part.setBody(this.textBody, StandardCharsets.UTF_8.name());
                mpart.addPart(part);
            } catch (Exception ex) {
                System.out.println(ex);
            }

            try {
                part = new MimeMessage();
                part.setContentType(strings[1]);
                part.addHeader(new MimeHeader(strings[0], strings[6]));
                part.setBody(this.htmlBody, StandardCharsets.UTF_8.name());
                mpart.addPart(part);
            } catch (Exception ex) {
                System.out.println(ex);
            }

            embedding: {
                try {
                    // Hashtable key order is unspecified, so embedded parts may be added in any
                    // order.
                    Enumeration e = this.embeddedResources.keys();

                    while(e.hasMoreElements()) {
                        String resourceId = (String)e.nextElement();
                        String contentType = "";
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        InputStream ins = null;
                        Object o = this.embeddedResources.get(resourceId);
                        if (skipFlag != 0) {
                            break embedding;
                        }

                        opened: {
                            Object o1 = o;
                            // URLs take their content type from the connection. Any other value is
                            // cast to File and typed from its file name through
                            // MimetypesFileTypeMap. A value that is neither fails the cast and
                            // ends the loop through the catch below.
                            if (skipFlag == 0 && o1 instanceof URL) {
                                URL url = (URL)this.embeddedResources.get(resourceId);
                                URLConnection connection = url.openConnection();
                                contentType = connection.getContentType();
                                ins = connection.getInputStream();
                                break opened;
                            }

                            o1 = this.embeddedResources.get(resourceId);
                            File file = (File)o1;
                            ins = new FileInputStream(file);
                            contentType = (new MimetypesFileTypeMap()).getContentType(file.getName());
                        }

                        try {
                            // Copies one byte at a time until end of stream, and the finally
                            // closes the stream even if a read throws.
                            while((index = ins.read()) != -1) {
                                baos.write(index);
                                if (skipFlag != 0) {
                                    break;
                                }

                                if (skipFlag != 0) {
                                    break;
                                }
                            }
                        } finally {
                            IoHelper.closeQuietly(ins);
                        }

                        part = new MimeMessage();
                        if (skipFlag == 0) {
                            // URLConnection.getContentType can return null, so strings[4] serves
                            // as the fallback type.
                            if (contentType == null) {
                                contentType = strings[4];
                            }

                            part.setContentType(contentType);
                            // Tags the part with its resource id under the header named by
                            // strings[3].
                            part.addHeader(strings[3], "" + resourceId + "");
                        }

                        part.addHeader(new MimeHeader(strings[0], strings[6]));
                        part.setBody(baos.toByteArray());
                        // Embedded parts go straight to the superclass, ahead of the text/HTML
                        // section added after the loop.
                        super.addPart(part);
                        if (skipFlag != 0) {
                            break;
                        }
                    }
                } catch (Exception ex) {
                    // Any I/O or cast failure stops processing of the remaining resources; the
                    // stack trace is printed and the body section is still added.
                    ex.printStackTrace();
                }

                super.addPart(mpart);
            }

            // Set even when some parts failed, so failed parts are never retried.
            this.bodyPending = false;
        }

        return super.getMessage();
    }

    private byte[] readFile(File file) throws IOException {
        // With a nonzero skipFlag the loop breaks after the first read without writing, so an
        // empty array is returned.
        int skipFlag = EmailMessage.skipFlag;
        int index = 0;
        FileInputStream fis = null;

        byte[] bytes;
        try {
            fis = new FileInputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Reads byte by byte, and the stream is closed in finally whether the read completes
            // or throws.
            while((index = fis.read()) != -1) {
                if (skipFlag != 0) {
                    break;
                }

                baos.write(index);
                if (skipFlag != 0) {
                    break;
                }
            }

            bytes = baos.toByteArray();
        } finally {
            IoHelper.closeQuietly(fis);
        }

        return bytes;
    }

    // Decodes the XOR-masked string table.
    static {
        String[] table = new String[7];
        char[] chars = "".toCharArray();
        byte stage = -1;
        int index = 0;
        int len = chars.length;

        decoding:
        while(true) {
            while(len > index) {
                char c = chars[index];
                byte b = -1;
                switch(index % 5) {
                    case 0:
                        b = 96;
                        break;
                    case 1:
                        b = 39;
                        break;
                    case 2:
                        b = 18;
                        break;
                    case 3:
                        b = 121;
                        break;
                    default:
                        b = 107;
                }

                chars[index] = (char)(c ^ b);
                ++index;
                len = chars.length;
            }

            // Passes fill table[0] through table[6] in order as stage goes from -1 to 5, and the
            // last pass publishes the array to strings.
            String r = (new String(chars)).intern();
            switch(stage) {
                case 0:
                    table[1] = r;
                    chars = "".toCharArray();
                    stage = 1;
                    index = 0;
                    len = chars.length;
                    break;
                case 1:
                    table[2] = r;
                    chars = "".toCharArray();
                    stage = 2;
                    index = 0;
                    len = chars.length;
                    break;
                case 2:
                    table[3] = r;
                    chars = "".toCharArray();
                    stage = 3;
                    index = 0;
                    len = chars.length;
                    break;
                case 3:
                    table[4] = r;
                    chars = "".toCharArray();
                    stage = 4;
                    index = 0;
                    len = chars.length;
                    break;
                case 4:
                    table[5] = r;
                    chars = "".toCharArray();
                    stage = 5;
                    index = 0;
                    len = chars.length;
                    break;
                case 5:
                    table[6] = r;
                    strings = table;
                    break decoding;
                default:
                    table[0] = r;
                    chars = "".toCharArray();
                    stage = 0;
                    index = 0;
                    len = chars.length;
            }
        }
    }
}
