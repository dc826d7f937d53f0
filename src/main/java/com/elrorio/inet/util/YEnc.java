package com.elrorio.inet.util;

import java.util.Arrays;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * This class provides encoding/decoding functionality using yEnc encoding algorithm.
 */
public class YEnc implements Codec {
    private YEncHeader header;
    private YEncTrailer trailer;
    private YEncPart part;
    private int maxLineLength = 128;

    public YEnc() {
    }

    public YEnc(int maxLineLength) {
        this.maxLineLength = maxLineLength;
    }

    @Override
    public byte[] decode(char[] data) throws Exception {

        header = null;
        trailer = null;
        part = null;

        byte[] result = new byte[data.length];
        byte[] buf = new byte[0];
        int offset = 0;
        int newLine = 0;
        CRC32 checkSum = new CRC32();
        CRC32 part_checkSum = new CRC32();

        Vector vData = splitLines(data);
        header = null;
        trailer = null;
        part = null;

        // in this loop we're collecting all information from the article body
        // calculating crc of the parts (pcrc) and crc of the whole article
        for (int i = 0; i < vData.size(); i++) {
            char[] ln = ((char[]) vData.get(i));

            if (YEncUtil.isHeader(ln)) {
                header = new YEncHeader();
                header.parseHeader(ln);
                buf = new byte[bufferSize(header.getSize(), data.length)];
            } else if (YEncUtil.isTrailer(ln)) {
                trailer = new YEncTrailer();
                trailer.parseTrailer(ln);
            } else if (YEncUtil.isPart(ln)) {
                part = new YEncPart();
                part.parsePart(ln);
                buf = new byte[bufferSize(part.getEnd() - part.getBegin() + 1, data.length)];
            } else if (this.header != null && this.trailer == null) {
                for (int j = 0; j < ln.length; j++) {
                    int ch = ln[j];

                    if (ch == '=') { // is ESCAPE character
                        // if this is the last character of the line, error occurred
                        if (j == ln.length - 1) {
                            throw new Exception(strings[2]);
                        }

                        j++;
                        ln[j] = (char) ((ln[j] - 64) % 255);
                    }

                    ch = YEncUtil.yDecode(ln[j]);

                    if (offset >= buf.length) {
                        throw new Exception("Decoded data exceeds the declared size");
                    }
                    buf[offset++] = (byte) ch;

                    checkSum.update(ch);
                    part_checkSum.update(ch);
                    newLine++;
                }
            }
        }

        // verify the checksums given in the trailer
        if (trailer != null) {
            // a part's trailer carries the whole file's checksum, which its data alone can't match
            if (trailer.getCRC() != -1 && part == null) {
                if (trailer.getCRC() != checkSum.getValue()) {
                    throw new Exception(strings[0]);
                }
            }
            if (trailer.getPCRC() != -1) {
                if (trailer.getPCRC() != part_checkSum.getValue()) {
                    throw new Exception(strings[3]);
                }
            }
        }

        if (header == null) {
            throw new Exception(strings[1]);
        }

        return buf;
    }

    @Override
    public char[] encode(byte[] buffer) {
        return encode(buffer, strings[8]);
    }

    /**
     * Encodes a block of data with the the use of yEnc. This method also creates and appends a proper yEnc header and trailer to the encoded output.
     *
     * @param buffer   buffer
     * @param fileName name of the file used in the header. Can be null.
     * @return data encoded with yEnc. Contains proper yEnc headers and the trailer
     */
    public char[] encode(byte[] buffer, String fileName) {
        CRC32 checksum = new CRC32();
        CRC32 partChecksum = new CRC32();
        char curChar;
        int offset = 0;
        StringBuffer result = new StringBuffer();

        if (fileName == null || fileName.length() == 0) {
            fileName = strings[8];
        }

        result.append(strings[10] + maxLineLength + strings[7] + buffer.length + strings[6] + fileName + strings[4]);

        for (int i = 0; i < buffer.length; i++) {
            checksum.update(buffer[i]);

            curChar = YEncUtil.yEncode((char) buffer[i]);

            boolean shouldEscape = YEncUtil.yShouldEscape(curChar, offset, maxLineLength);
            if (!shouldEscape) {
                result.append(curChar);
            } else {
                result.append("");
                result.append(YEncUtil.yEscape(curChar));
                offset++;
            }

            offset += 1;
            if (offset >= maxLineLength) {
                result.append(strings[4]);
                offset = 0;
            }
        }

        result.append(strings[4]);
        result.append(strings[9] + buffer.length + strings[5] + Long.toHexString(checksum.getValue()));

        char[] charBuff = new char[result.length()];
        result.getChars(0, result.length(), charBuff, 0);
        return charBuff;
    }

    /**
     * Splits lines in the input buffer into multiple char arrays. Returns all lines in the Vector.
     * Carriage returns are dropped; a line is ended by a line feed.
     *
     * @param buffer buffer whose content need to be split into lines.
     * @return returns a vector containing lines present in buffer.
     */
    private Vector splitLines(char[] buffer) {
        char[] result = new char[1024];
        Vector lines = new Vector();
        int len = 0;
        int listLen = 0;

        for (int pos = 0; pos < buffer.length; pos++) {
            if (buffer[pos] == 13) {
                continue;
            }
            if (buffer[pos] == 10) {
                char[] tmpResult = new char[len];
                for (int i = 0; i < len; i++) {
                    tmpResult[i] = result[i];
                }
                listLen++;
                lines.add(tmpResult);
                len = 0;
            } else if (len < result.length) {
                result[len++] = buffer[pos];
            } else {
                lines.add(result);
                result = new char[1024];
                result[0] = buffer[pos];
                len = 1;
            }
        }
        if (len > 0) {
            lines.add(Arrays.copyOf(result, len));
        }
        return lines;
    }

    /**
     * Returns the buffer size for a declared decoded size, which can never exceed
     * the number of encoded characters available.
     */
    private static int bufferSize(long declaredSize, int encodedLength) {
        return (int) Math.min(Math.max(declaredSize, 0L), (long) encodedLength);
    }

    public int getMaxLineLength() {
        return maxLineLength;
    }

    public void setMaxLineLength(int maxLineLength) {
        this.maxLineLength = maxLineLength;
    }

    // properties to fetch decoded info: check YEncHeader, YEncTrailer and YEncPart for
    // information about parameters returned by the methods
    public long getBegin() {
        return part.getBegin();
    }

    public long getEnd() {
        return part.getEnd();
    }

    public long getLineLength() {
        return header.getLines();
    }

    public String getFileName() {
        return header.getFileName();
    }

    public long getSize() {
        return header.getSize();
    }

    private final static String[] strings;

    static {
        strings = new String[]{
                decodeString(""),
                decodeString(""),
                decodeString(""),
                decodeString(""),
                decodeString(""),
                decodeString(""),
                decodeString(""),
                decodeString(""),
                decodeString(""),
                decodeString(""),
                decodeString("")
        };
    }

    private static String decodeString(String str) {
        char[] ar = str.toCharArray();
        for (int i = 0; i < ar.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 14;
                    break;
            }
            ar[i] = (char) (ar[i] ^ key);
        }
        return new String(ar).intern();
    }
}
