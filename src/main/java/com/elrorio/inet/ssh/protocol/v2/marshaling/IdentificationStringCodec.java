/*
 * Reads and writes an identification line, together with any banner lines before it, as an
 * IdentificationString message. read reads lines of at most 255 bytes through CommonLineReader and
 * gathers the lines that fail the startsWith test into a banner. It then splits the remaining line
 * with readProtocolVersion, readComments and readRemaining, which share one StringReader and must
 * run in that order. write emits the banner, then the formatted line, and stores a second
 * formatting of the line in rawData. Every helper branches on the static MessageCodec.strict flag,
 * so its value at call time decides which path runs.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.IdentificationString;
import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Placeholders;
import com.elrorio.util.ArrayUtils;
import com.elrorio.util.IoHelper;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.bytes.CommonLineReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

public class IdentificationStringCodec implements Codec<Message> {

    /**
     * Passed to CommonLineReader as the line length limit for every line read.
     */
    private static final int maxLineLength = 255;
    private static final String lineSeparator = decode("");
    private static final byte[] emptyBytes = new byte[0];
    private static final String identificationFormat = decode("");
    private static final String identificationFormatAlt = decode("");
    /**
     * Splits the line into its fields; for "SSH-2.0-Foo_1.0 note", the text before the first '-'
     * is discarded, the protocol version is "2.0", the software version ends at the first space as
     * "Foo_1.0", and the comments are "note".
     */
    private static final char versionDelimiter = '-';
    private static final char commentDelimiter = ' ';
    private static final String errorMessage = decode("");

    @Override
    public Message read(InputStream inputStream) throws IOException {
        CommonLineReader lineReader = new CommonLineReader(inputStream, maxLineLength);
        int lineCount = 0;
        byte[] lineBytes;
        // Stays null unless a branch below assigns it, so with no lines before the identification
        // line the message carries no banner in non-strict mode.
        String banner = null;
        StringBuilder preIdentificationStringBuilder = new StringBuilder();
        // The first line is read before the branch, so both modes work on the same starting line.
        lineBytes = CommonLineReader.readLine(lineReader);
        if (MessageCodec.strict) {
            // only the first line is examined in this mode
            if (ArrayUtils.startsWith(lineBytes, emptyBytes)) {
                lineReader.consumeLF();
                banner = preIdentificationStringBuilder.toString();
            }
        }
        else {
            while (!ArrayUtils.startsWith(lineBytes, emptyBytes)) {
                // The separator goes before every line except the first, so the joined banner
                // never ends with a separator.
                if (lineCount++ > 0) {
                    preIdentificationStringBuilder.append(lineSeparator);
                }
                // Banner lines are decoded as UTF-8, while the identification line below is
                // decoded as US-ASCII.
                preIdentificationStringBuilder.append(new String(lineBytes, StandardCharsets.UTF_8));
                lineBytes = CommonLineReader.readLine(lineReader);
            }
            lineReader.consumeLF();
            if (preIdentificationStringBuilder.length() > 0) {
                banner = preIdentificationStringBuilder.toString();
            }
        }

        // With US-ASCII decoding, any byte above 127 becomes the replacement character before the
        // line is split.
        StringReader stringReader = new StringReader(new String(lineBytes, StandardCharsets.US_ASCII));
        String protocolVersion = readProtocolVersion(stringReader);
        String softwareVersion = readComments(stringReader);
        String comments = readRemaining(stringReader);
        try {
            // Any exception the constructor throws is turned into an IOException by IoHelper, so
            // callers of read handle only IOException.
            IdentificationString identificationString = new IdentificationString(banner, protocolVersion, softwareVersion, comments);
            // The same byte array that was parsed is kept as the message's raw data.
            identificationString.rawData = lineBytes;
            return identificationString;
        }  catch (Exception e) {
            throw IoHelper.toIOException(e);
        }
    }

    @Override
    public void write(Message message, OutputStream outputStream) throws IOException {
        // A message of any other type fails here with a ClassCastException before anything is
        // written.
        IdentificationString identificationString = (IdentificationString) message;
        writeBanner(identificationString.banner, outputStream);
        writeIdentificationString(identificationString, outputStream);
        // Flushing pushes the banner and identification line out of any buffering stream before
        // write returns.
        outputStream.flush();
    }

    private void writeBanner(String banner, OutputStream outputStream) throws IOException {
        // In non-strict mode a null or empty banner writes nothing, and any other banner gets
        // exactly one trailing separator; "hello" is written as "hello" plus the separator, and
        // text that already ends with the separator is written unchanged.
        if (!MessageCodec.strict) {
            if (banner == null) {
                return;
            }
        }
        if (!MessageCodec.strict) {
            if (banner.isEmpty()) {
                return;
            }
            if (banner.endsWith(lineSeparator)) {
                outputStream.write(banner.getBytes(StandardCharsets.UTF_8));
            }
            else {
                outputStream.write((banner + lineSeparator).getBytes(StandardCharsets.UTF_8));
            }
        }
        else {
            // In strict mode an empty banner is written as it is, and any other banner always gets
            // a separator appended.
            outputStream.write((banner.isEmpty() ? banner : banner + lineSeparator).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void writeIdentificationString(IdentificationString message, OutputStream outputStream) throws IOException {
        outputStream.write(formatIdentificationLine(message));
        // rawData receives the second format rather than the bytes just written to the stream.
        message.rawData = formatIdentificationLineAlt(message);
    }

    private byte[] formatIdentificationLine(IdentificationString identificationString) {
        // In non-strict mode the third argument is "" when comments is null or empty, and
        // otherwise the comments with the delimiter in front, so "note" becomes " note"; in strict
        // mode comments is passed unchanged.
        return Placeholders.substitute(identificationFormat,
                                       identificationString.protocolVersion,
                                       identificationString.softwareVersion,
                                       !MessageCodec.strict ? (identificationString.comments == null ? "" : (identificationString.comments.length() > 0) ? commentDelimiter + identificationString.comments : "") : identificationString.comments)
                            .getBytes(StandardCharsets.US_ASCII);
    }

    private byte[] formatIdentificationLineAlt(IdentificationString identificationString) {
        return Placeholders.substitute(identificationFormatAlt,
                                       identificationString.protocolVersion,
                                       identificationString.softwareVersion,
                                       !MessageCodec.strict ? (identificationString.comments == null ? "" : (identificationString.comments.length() > 0) ? commentDelimiter + identificationString.comments : "") : identificationString.comments)
                            .getBytes(StandardCharsets.US_ASCII);
    }

    private String readProtocolVersion(StringReader stringReader) throws IOException {
        // This first call consumes and discards everything up to and including the first '-'.
        readUntil(versionDelimiter, stringReader);
        String protocolVersion = readUntil(versionDelimiter, stringReader);
        if (!MessageCodec.strict) {
            if (protocolVersion == null) {
                throw new IOException(errorMessage);
            }
        }
        if (MessageCodec.strict) {
            return protocolVersion;
        }
        // An empty version, as in "SSH--Foo", is rejected: the second readUntil meets '-' at once
        // and returns "", whose length is 0.
        if (protocolVersion.length() == 0) {
            throw new IOException(errorMessage);
        }
        return protocolVersion;
    }

    private String readComments(StringReader stringReader) throws IOException {
        // readUntil gives null when no characters remain, and non-strict mode turns that into an
        // empty software version.
        String softwareVersion = readUntil(commentDelimiter, stringReader);
        if (!MessageCodec.strict) {
            softwareVersion = softwareVersion == null ? "" : softwareVersion;
        }
        return softwareVersion;
    }

    /**
     * Collects everything after the first space, including any further spaces; in non-strict mode
     * an empty remainder gives null, so formatting the line back adds no delimiter.
     */
    private String readRemaining(StringReader stringReader) throws IOException {
        StringBuilder builder = new StringBuilder();
        int ch;
        char character;
        while ((ch = stringReader.read()) != -1) {
            // StringReader.read returns 0 to 65535 or -1, and the loop condition has already
            // excluded -1, so the mask leaves the value unchanged.
            character = (char) (ch & 0xFFFF);
            builder.append(character);
            if (MessageCodec.strict) {
                return null;
            }
        }
        if (!MessageCodec.strict) {
            if (builder.length() <= 0) {
                return null;
            }
        }
        return builder.toString();
    }

    /**
     * Returns the characters before the delimiter and consumes the delimiter without keeping it;
     * at end of input it returns what it collected, as in "Foo" giving "Foo", or null when nothing
     * was collected in non-strict mode.
     */
    private String readUntil(char delimiter, StringReader stringReader) throws IOException {
        StringBuilder builder = new StringBuilder();
        int ch;
        char character;
        while ((ch = stringReader.read()) != -1) {
            if (MessageCodec.strict) {
                return builder.toString();
            }
            if (ch != delimiter) {
                character = (char) (ch & 0xFFFF);
                builder.append(character);
            }
            else {
                break;
            }
        }
        if (ch == -1) {
            if (MessageCodec.strict || builder.length() <= 0) {
                return null;
            }
        }
        return builder.toString();
    }

    // Decodes an XOR-masked string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int mask;
            // The masks cycle every five characters, so position 6 gives 6 % 5 = 1 and uses the
            // mask 108.
            switch (position % 5) {
                case 0:
                    mask = 26;
                    break;
                case 1:
                    mask = 108;
                    break;
                case 2:
                    mask = 108;
                    break;
                case 3:
                    mask = 19;
                    break;
                default:
                    mask = 60;
                    break;
            }
            chars[position] = (char) (chars[position] ^ mask);
        }
        return new String(chars).intern();
    }
}
