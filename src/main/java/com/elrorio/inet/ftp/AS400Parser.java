package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parses AS400 FTP LIST output.
 */
@SuppressWarnings("unchecked")
public class AS400Parser implements FtpFileParser {

    @Override
    public Enumeration parse(BufferedReader stream) throws IOException {
        Vector entries = new Vector();
        String line;
        while ((line = stream.readLine()) != null) {
            FtpFile entry = parseLine(line);
            if (entry != null)
                entries.add(entry);
        }
        return entries.elements();
    }

    /**
     * Parse the line of AS400 FTP LIST
     *
     * @return FtpFile represent the line
     */
    private FtpFile parseLine(String line) {
        StringTokenizer st = new StringTokenizer(line);
        if (st.countTokens() < 6) {
            return null;
        }

        FtpFile entry = new FtpFile("", line, this);
        entry.setGroup(st.nextToken());// get the GROUP
        entry.setFilesize(st.nextToken());// get the filesize
        entry.setDate(st.nextToken());// get the file date
        entry.setTime(st.nextToken());// get the file time
        String dirOrFile = st.nextToken();
        if (!isSkippable(dirOrFile)) {
            entry.setDirectory(isDirectory(dirOrFile));
        } else {
            return null;
        }

        String filename = joinRemaining(st);// Get the filename
        entry.setFilename(filename);
        return entry;
    }

    /**
     * Join remaining token
     *
     * @param st the string tokenizer
     * @return the string of the remaining token
     */
    private String joinRemaining(StringTokenizer st) {
        String filename = "";
        while (st.hasMoreElements()) {
            filename = filename + " " + st.nextToken();
        }
        return filename.trim();
    }

    /**
     * Returns a true value if is a directory
     *
     * @param dirOrFile the special string representing the type of the file
     * @return the boolean value
     */
    private boolean isDirectory(String dirOrFile) {
        return !dirOrFile.startsWith(DIR_PREFIX);

    }

    /**
     * Returns true when the type token matches neither of the known markers,
     * in which case the line is skipped
     *
     * @param dirOrFile the special string representing the type of the file
     * @return the boolean value
     */
    private boolean isSkippable(String dirOrFile) {
        return !dirOrFile.equals(ROOT) && !dirOrFile.equals(DIR_PREFIX);
    }

    /**
     * Returns the Date of the file
     *
     * @param dateStr string for the date
     * @return the Date
     */
    @Override
    public Date getFileDate(String dateStr)
            throws java.text.ParseException {
        try {
            return new SimpleDateFormat(dateFormats[3]).parse(dateStr);
        } catch (java.text.ParseException ex) {
            return new SimpleDateFormat(dateFormats[2]).parse(dateStr);
        }

    }

    /**
     * Returns the date and time of the file, built from getDate and getTime.
     **/
    @Override
    public Date getDateTime(FtpFile ffile)
            throws java.text.ParseException {
        Date dateTime = null;
        try {
            dateTime = new SimpleDateFormat(dateFormats[0]).parse(ffile.getDate() + " " + ffile.getTime());
        } catch (java.text.ParseException ex) {
            // try to parse the date again with a different pattern
            dateTime = new SimpleDateFormat(dateFormats[1]).parse(ffile.getDate() + " " + ffile.getTime());
        }
        return dateTime;
    }

    private static final String ROOT = decrypt("");
    private static final String DIR_PREFIX = decrypt("");
    private static final String dateFormats[] = {
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt("")
    };

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
