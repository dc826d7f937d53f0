package com.elrorio.inet.mime;

import javax.activation.MimetypesFileTypeMap;

/**
 * A part of a message that carries a file: its content type, a Content-Disposition of attachment and a base64 body.
 */
public class Attachment extends MimeMessage {

    /** An attachment named after its file; the content type follows the file name's extension. */
    public Attachment(String name, byte[] data) throws MimeException {
        // MimetypesFileTypeMap picks the type from the extension and gives
        // application/octet-stream for names it does not know.
        MimeHeader type = new MimeHeader("Content-Type", new MimetypesFileTypeMap().getContentType(name));
        type.addAttribute("name", name);
        this.addHeader(type);
        // Set directly because this header is added without setContentType.
        this.contentType = type.value;

        MimeHeader disposition = new MimeHeader("Content-Disposition", "attachment");
        disposition.addAttribute("filename", name);
        this.addHeader(disposition);

        // The body stays decoded here; getMessage base64-encodes it because of this header.
        this.addHeader("Content-Transfer-Encoding", "base64");
        this.setBody(data);
    }

    /** An attachment without a name, of type application/octet-stream. */
    public Attachment(byte[] data) throws MimeException {
        this.setContentType("application/octet-stream");
        this.addHeader("Content-Disposition", "attachment");
        this.addHeader("Content-Transfer-Encoding", "base64");
        this.setBody(data);
    }

    /** The given part as an attachment: its headers, body and parts. */
    public Attachment(MimeMessage message) {
        // The parts and the body array are shared with the given message, not copied, so later
        // changes show in both. A body file of the given message is not carried over.
        this.headers.addAll(message.headers);
        this.parts.addAll(message.parts);
        this.contentType = message.contentType;
        this.setBody(message.getBodyData());
    }
}
