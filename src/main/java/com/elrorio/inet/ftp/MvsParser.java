/*
 * Turns a line-per-dataset listing into FtpFile entries. parse drops one header line, splits each
 * remaining line on fieldSeparator into the ten fields of an MvsFileRecord, then converts every
 * record into an FtpFile tagged with this parser. Dates are parsed by trying each pattern in
 * dateFormats in array order. The separator, patterns and record labels are built once in static
 * initializers and shared by all instances.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.IoHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class MvsParser implements FtpFileParser {

    /**
     * Tried in array order; the first pattern that parses wins.
     */
    private static final String[] dateFormats;
    private static final String fieldSeparator;

    public MvsParser() {
    }

    @Override
    public Enumeration parse(BufferedReader reader) throws IOException {
        try {
            skipHeader(reader);
            List<MvsFileRecord> records = readRecords(reader);
            // All records are read before any conversion, so a failure on any line discards the
            // whole listing and surfaces as an IOException from IoHelper.
            return toFiles(records).elements();
        } catch (Exception e) {
            throw IoHelper.toIOException(e);
        }
    }

    @Override
    public Date getFileDate(String dateString) throws ParseException {
        // Each attempt builds a fresh SimpleDateFormat; a failed format is swallowed, and when
        // none matches the result is null rather than a ParseException.
        for (int i = 0; i < dateFormats.length; i++) {
            String dateFormat = dateFormats[i];
            try {
                return parseDate(dateString, dateFormat);
            } catch (Exception e) {
                // try the next format
            }
        }
        return null;
    }

    @Override
    public Date getDateTime(FtpFile file) throws ParseException {
        return getFileDate(file.getDate());
    }

    private void skipHeader(BufferedReader reader) throws IOException {
        // Exactly one line is discarded whatever it holds, so a listing with only a header yields
        // an empty enumeration.
        reader.readLine();
    }

    private List<MvsFileRecord> readRecords(BufferedReader reader) throws IOException {
        List<MvsFileRecord> records = new LinkedList<MvsFileRecord>();
        String line;
        // Blank lines are not filtered; a line that splits into fewer than ten tokens makes
        // parseRecord throw, which aborts parse.
        while ((line = reader.readLine()) != null) {
            MvsFileRecord record = parseRecord(line);
            records.add(record);
        }
        return records;
    }

    private MvsFileRecord parseRecord(String line) {
        // split treats fieldSeparator as a regular expression; tokens after the tenth are ignored,
        // and tokens 0 to 9 map in order from volume to dsname.
        String[] tokens = line.split(fieldSeparator);
        return new MvsFileRecord(line, tokens[0], tokens[1], tokens[2], tokens[3], tokens[4], tokens[5], tokens[6], tokens[7], tokens[8], tokens[9]);
    }

    private Vector toFiles(List<MvsFileRecord> records) {
        Vector files = new Vector();
        for (MvsFileRecord record : records) {
            FtpFile file = record.asFile();
            // Each FtpFile records this parser as the one that produced it.
            file.setFtpFileParser(this);
            files.add(file);
        }
        return files;
    }

    private Date parseDate(String dateString, String dateFormat) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.parse(dateString);
    }

    public static class MvsFileRecord {


        /**
         * The unsplit listing line, handed to FtpFile as its raw text.
         */
        public final String line;

        public final String volume;
        public final String unit;
        public final String referred;
        public final String ext;
        public final String used;
        public final String recfm;
        public final String lrecl;
        public final String blksize;
        public final String dsorg;
        public final String dsname;

        public MvsFileRecord(String line, String volume, String unit, String referred, String ext, String used, String recfm, String lrecl, String blksize, String dsorg, String dsname) {

            this.line = line;
            this.volume = volume;
            this.unit = unit;
            this.referred = referred;
            this.ext = ext;
            this.used = used;
            this.recfm = recfm;
            this.lrecl = lrecl;
            this.blksize = blksize;
            this.dsorg = dsorg;
            this.dsname = dsname;
        }

        public FtpFile asFile() {
            // Only name, size and raw line carry data; the rest are empty strings, false flags and
            // 0. Size comes from blksize, e.g. "6160" gives 6160.
            return new FtpFile(dsname, parseBlockSize(), "", "", "", "", "", false, false, "", 0, line);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Each field is written after its label, with the labels read from strings in a fixed
            // order that differs from their array index, and each value closed with a quote.
            sb.append(strings[4]).append(volume).append('\'');
            sb.append(strings[7]).append(unit).append('\'');
            sb.append(strings[8]).append(referred).append('\'');
            sb.append(strings[6]).append(ext).append('\'');
            sb.append(strings[3]).append(used).append('\'');
            sb.append(strings[0]).append(recfm).append('\'');
            sb.append(strings[2]).append(lrecl).append('\'');
            sb.append(strings[1]).append(blksize).append('\'');
            sb.append(strings[5]).append(dsorg).append('\'');
            sb.append(strings[9]).append(dsname).append('\'');
            sb.append('}');
            return sb.toString();
        }

        private long parseBlockSize() {
            try {
                return Long.parseLong(blksize);
            } catch (NumberFormatException e) {
                // Covers a null or non-numeric blksize such as "+", which gives size 0.
                return 0;
            }
        }

        static private final String[] strings;

        static {
            // Ten labels, one per record field, used only by toString.
            strings = new String[10];
            for (int a = 0; a < 10; a++) {
                strings[a] = decode("");
            }
        }

        // XORs each character with a five-value repeating key
        private static String decode(String input) {
            char[] k = input.toCharArray();
            for (int a = 0, kl = k.length; a < kl; a++) {
                int key;
                switch (a % 5) {
                    case 0:
                        key = 88;
                        break;
                    case 1:
                        key = 4;
                        break;
                    case 2:
                        key = 73;
                        break;
                    case 3:
                        key = 127;
                        break;
                    default:
                        key = 46;
                        break;
                }
                k[a] = (char) (k[a] ^ key);
            }
            return new String(k).intern();
        }
    }

    static {
        // Both the separator and the date patterns pass through decodeChars and then decodeString.
        fieldSeparator = decodeString(decodeChars(""));

        String[] formats = new String[2];
        formats[0] = decodeString(decodeChars(""));
        formats[1] = decodeString(decodeChars(""));
        dateFormats = formats;
    }

    private static char[] decodeChars(String input) {
        char[] data = input.toCharArray();
        // A one-character input is XORed with '}' here and then with 't' in decodeString; longer
        // inputs pass through unchanged.
        if (data.length < 2) {
            data[0] ^= '}';
        }
        return data;
    }

    private static String decodeString(char[] data) {
        for (int i = 0, l = data.length; i < l; i++) {
            // The key depends on position modulo 5, and the array is changed in place; for
            // example, index 7 gives 7 % 5 = 2 and uses 'a'.
            switch (i % 5) {
                case 0:
                    data[i] = (char) (data[i] ^ 't');
                    break;
                case 1:
                    data[i] = (char) (data[i] ^ 'Z');
                    break;
                case 2:
                    data[i] = (char) (data[i] ^ 'a');
                    break;
                case 3:
                    data[i] = (char) (data[i] ^ 1);
                    break;
                default:
                    data[i] = (char) (data[i] ^ '}');
                    break;
            }
        }
        return new String(data).intern();
    }


}
