package com.elrorio.inet.http;

import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.inet.mime.MimeHeaderAttr;
import com.elrorio.inet.mime.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.activation.MimetypesFileTypeMap;

/**
 * The {@code HttpFileUpload} class provides facilities for uploading files.
 */
public class HttpFileUpload extends HttpRequest
{
    private boolean streamingEnabled = false;

    /**
     * Creates a new HTTP file upload request.
     * @param url the URL of the request.
     * @throws HttpException     If a HTTP error occurs.
     */
    public HttpFileUpload(String url) throws HttpException
    {
        super(url, strings[13]);
        try
        {
            setContentType(strings[12]);
        }
        catch(MimeException e)
        {
            throw new HttpException(e.getMessage(), e);
        }
    }

    /**
     * Adds a parameter to this HTTP file upload request.
     * @param name  the parameter name.
     * @param value the parameter value.
     */
    @Override
    public void addParameter(String name, String value)
    {
        try
        {
            MimeMessage msg = new MimeMessage();
            MimeHeader hdr = new MimeHeader(strings[3], strings[0]);
            hdr.setFolding(false);
            if(name.length() > 0)
            {
                hdr.addAttribute(new MimeHeaderAttr(strings[5], "" + name + ""));
            }
            msg.addReplaceHeader(hdr);
            msg.setBody(value);
            addPart(msg);
        }
        catch(MimeException e)
        {
        }
        catch(HttpException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Adds a HTTP parameter to this HTTP file upload request.
     * @param p  the HTTP parameter to be added.
     */
    @Override
    public void addParameter(HttpParameter p)
    {
        addParameter(p.getName(), p.getValue());
    }

    public boolean isStreamingEnabled()
    {
        return streamingEnabled;
    }

    /**
     * Streams the file stored in the specified {@code java.io.File} object to the server.
     * @param field       the name of the field of the file.
     * @param filename    the name of the file.
     * @param file        the file to be sent to the server
     * @throws HttpException a HTTP error occurred.
     */
    public void streamFileToServer(String field, String filename, File file)
            throws HttpException
    {
        streamingEnabled = true;
        MimeMessage msg = null;
        try
        {
            msg = new MimeMessage();
            MimeHeader hdr = new MimeHeader(strings[3], strings[0]);
            hdr.setFolding(false);
            if(field.length() > 0)
            {
                hdr.addAttribute(new MimeHeaderAttr(strings[5], "" + field + ""));
            }
            hdr.addAttribute(new MimeHeaderAttr(strings[8], filename.length() == 0 ? "" + file.getName() + "" : "" + filename + ""));
            msg.addReplaceHeader(hdr);
            MimetypesFileTypeMap mimeTypes = new MimetypesFileTypeMap();
            String contentType = mimeTypes.getContentType(file.getName());
            if(contentType == null) contentType = strings[2];
            msg.addReplaceHeader(new MimeHeader(strings[6], contentType));
            MimeType mimeType = new MimeType(contentType);
            String primary = mimeType.getPrimaryType();
            if(primary != null && primary.equals(strings[4]))
            {
                msg.addReplaceHeader(new MimeHeader(strings[1], strings[9]));
            }
            else
            {
                msg.addReplaceHeader(new MimeHeader(strings[1], strings[7]));
            }
        }
        catch(MimeTypeParseException e)
        {
            try
            {
                msg.addReplaceHeader(new MimeHeader(strings[1], strings[9]));
            }
            catch(MimeException ex)
            {
                throw new HttpException(ex.getMessage(), ex);
            }
        }
        catch(Exception e)
        {
            throw new HttpException(e.getMessage(), e);
        }
        msg.setBodyAsFile(file);
        addPart(msg);
    }

    /**
     * Sets the file attached to this HTTP file upload request.
     * @param field       the name of the field of the file.
     * @param filename    the name of the file.
     * @param file        the file to be sent to the server
     * @throws HttpException A HTTP error occurred.
     */
    public void setFile(String field, String filename, File file)
            throws HttpException
    {
        streamingEnabled = false;
        MimeMessage msg = null;
        byte[] bytes = null;
        try(InputStream fis = Files.newInputStream(file.toPath());)
        {
            byte[] buffer = new byte[2048];
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            for(int len; ((len = fis.read(buffer)) != -1);)
            {
                byteOut.write(buffer, 0, len);
            }
            bytes = byteOut.toByteArray();
            msg = new MimeMessage();
            MimeHeader hdr = new MimeHeader(strings[3], strings[0]);
            hdr.setFolding(false);
            if(field.length() > 0)
            {
                hdr.addAttribute(new MimeHeaderAttr(strings[5], "" + field + ""));
            }
            hdr.addAttribute(new MimeHeaderAttr(strings[8], filename.length() == 0 ? "" + file.getName() + "" : "" + filename + ""));
            msg.addReplaceHeader(hdr);
            MimetypesFileTypeMap mimeTypes = new MimetypesFileTypeMap();
            String contentType = mimeTypes.getContentType(file.getName());
            if(contentType == null) contentType = strings[2];
            msg.addReplaceHeader(new MimeHeader(strings[6], contentType));
            MimeType mimeType = new MimeType(contentType);
            String primary = mimeType.getPrimaryType();
            if(primary != null && primary.equals(strings[4]))
            {
                msg.addReplaceHeader(new MimeHeader(strings[1], strings[9]));
            }
            else
            {
                msg.addReplaceHeader(new MimeHeader(strings[1], strings[7]));
            }
        }
        catch(MimeTypeParseException e)
        {
            try
            {
                msg.addReplaceHeader(new MimeHeader(strings[1], strings[9]));
            }
            catch(MimeException ex)
            {
                throw new HttpException(ex.getMessage(), ex);
            }
        }
        catch(Exception e)
        {
            throw new HttpException(e.getMessage(), e);
        }
        msg.setBody(bytes);
        addPart(msg);
    }

    /**
     * Sets the file attached to this HTTP file upload request.
     * The file contents is stored as an array of bytes.
     * @param field       the name of the field of the file.
     * @param filename    the name of the file.
     * @param filedata    the file data.
     * @throws HttpException A HTTP error occurred.
     */
    public void setFile(String field, String filename, byte[] filedata)
            throws HttpException
    {
        streamingEnabled = false;
        MimeMessage msg = null;
        try
        {
            msg = new MimeMessage();
            MimeHeader hdr = new MimeHeader(strings[3], strings[0]);
            hdr.setFolding(false);
            if(field.length() > 0)
            {
                hdr.addAttribute(new MimeHeaderAttr(strings[5], "" + field + ""));
            }
            hdr.addAttribute(new MimeHeaderAttr(strings[8], "" + filename + ""));
            msg.addReplaceHeader(hdr);
            MimetypesFileTypeMap mimeTypes = new MimetypesFileTypeMap();
            String contentType = mimeTypes.getContentType(filename);
            if(contentType == null) contentType = strings[2];
            msg.addReplaceHeader(new MimeHeader(strings[6], contentType));
            MimeType mimeType = new MimeType(contentType);
            String primary = mimeType.getPrimaryType();
            if(primary != null && primary.equals(strings[4]))
            {
                msg.addReplaceHeader(new MimeHeader(strings[1], strings[9]));
            }
            else
            {
                msg.addReplaceHeader(new MimeHeader(strings[1], strings[7]));
            }
        }
        catch(MimeTypeParseException e)
        {
            try
            {
                msg.addReplaceHeader(new MimeHeader(strings[1], strings[9]));
            }
            catch(MimeException ex)
            {
                throw new HttpException(ex.getMessage(), ex);
            }
        }
        catch(Exception e)
        {
            throw new HttpException(e.getMessage(), e);
        }
        msg.setBody(filedata);
        addPart(msg);
    }

    private void addPart(MimeMessage m) throws HttpException
    {
        synchronized(this)
        {
            try
            {
                parts.addElement(m);
                String boundary;
                // The multipart content type header is only set while no boundary exists yet
                if((boundary = getBoundary()) == null)
                {
                    boundary = new String(strings[10]) + Long.toString(System.currentTimeMillis());
                    MimeHeader contentType = new MimeHeader(strings[6], strings[12]);
                    contentType.addAttribute(new MimeHeaderAttr(strings[11], boundary));
                    addReplaceHeader(contentType);
                    this.contentType = new String(strings[12]);
                }
            }
            catch(MimeException e)
            {
                throw new HttpException(e.getMessage(), e);
            }
        }
    }

    public static final String PLACEHOLDER;
    private static final String[] strings;
    static
    {
        PLACEHOLDER = fromXorChars("");
        strings = new String[]{
              fromXorChars(""), fromXorChars("")
            , fromXorChars(""), fromXorChars("")
            , fromXorChars(""), fromXorChars("")
            , fromXorChars(""), fromXorChars("")
            , fromXorChars(""), fromXorChars("")
            , fromXorChars(""), fromXorChars("")
            , fromXorChars(""), fromXorChars("")
        };
    }

    // Decodes the obfuscated string constants.
    private static String fromXorChars(String s)
    {
        char[] c = s.toCharArray();
        for(int i = 0; i < c.length; ++i)
        {
            switch(i % 5)
            {
                case 0: c[i] ^= 0xc; break;
                case 1: c[i] ^= 0x58; break;
                case 2: c[i] ^= 0x2c; break;
                case 3: c[i] ^= 0x16; break;
                case 4: c[i] ^= 0x7e; break;
            }
        }
        return new String(c).intern();
    }
}
