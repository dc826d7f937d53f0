package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * An implementation of an <a href="FtpFileParser.html">FtpFileParser</a> that
 * is capable of parsing Sun(R) Connect(R) Enterprise Server Formatted Files and
 * Directories.
 */
@SuppressWarnings("unchecked")
public class ConnectEnterpriseParser implements FtpFileParser {

    public ConnectEnterpriseParser() {}

    @Override
    public Enumeration parse(BufferedReader stream) throws IOException {
        Vector entries = new Vector();
        String line = "";
        while ((line = stream.readLine()) != null) {
            FtpFile entry = parseLine(line);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries.elements();
    }

    /**
     * Parses a line of the Sun Connect Enterprise Server format.  If a FtpFile
     * couldn't be created because of an incorrect format, then null is returned.
     * @param line an individual line in a Sun Connect Enterprise Server formatted list of files.
     * @return an encapsulation of a file or directory
     * @see FtpFile
     */
    private FtpFile parseLine(String line) {
        StringTokenizer st = new StringTokenizer(line);

        // Check to see that we have at least the minimum # of tokens
        if (st.countTokens() < 8) {
            return null;
        }

        FtpFile entry = new FtpFile("", line, this);

        // Get the permission string
        String permission = st.nextToken();
        entry.setPermission(permission);

        // Skip the next token
        st.nextToken();

        String owner = st.nextToken();
        entry.setOwner(owner);

        String group = st.nextToken();
        entry.setGroup(group);

        String size = st.nextToken();
        entry.setFilesize(size);

        // Get the month, day fields
        String date = st.nextToken() + " " + st.nextToken();
        entry.setDate(date);

        String dateField = st.nextToken();

        if (dateField.indexOf(TIME_SEPARATOR) != -1) {
            entry.setTime(dateField);
        } else {
            // No time field; use the default time
            entry.setTime(TIME_NO_CLUE);
        }

        // The rest is the file name
        StringBuffer filename = new StringBuffer();
        for (; st.hasMoreTokens(); ) {
            filename.append(st.nextToken());
            if (st.hasMoreTokens()) {
                filename.append(" ");
            }
        }
        entry.setFilename(filename.toString());

        return entry;
    }

    /**
     * Return a Date object from parsing a date string, with the year set to
     * the current year.
     * @param date a date string
     * @return a Date representation of the above string, or null if it couldn't be parsed
     * @see #getDateTime  getDateTime
     */
    @Override
    public Date getFileDate(String date) throws ParseException {
        Date d = null;
        try {
            SimpleDateFormat sdf = null;
            sdf = new SimpleDateFormat(FORMATS[0], Locale.US);
            d = sdf.parse(date);

            // Get the correct year and set it.
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            Calendar currentDate = Calendar.getInstance();
            cal.set(Calendar.YEAR, currentDate.get(Calendar.YEAR));
            d = cal.getTime();
        } catch (ParseException ex) {
            // unparseable dates give null
        }

        return d;
    }

    /**
     * Return the date and time for the given FtpFile.
     * @param ffile a file description
     * @return a Date object
     * @throws ParseException
     * @see #getDateTime
     */
    @Override
    public Date getDateTime(FtpFile ffile) throws ParseException {
        return getDateTime(ffile, null, null);
    }

    /**
     * Returns a Date that parses the string date, taking into account the indicated
     * locale and time zones.
     * @param ffile an FTP file with date and time fields.
     * @param tz the time zone
     * @param loc the locale
     */
    public Date getDateTime(FtpFile ffile, TimeZone tz, Locale loc) throws ParseException {
        Date dateTime = null;
        String date = ffile.getDate();
        String time = ffile.getTime();

        SimpleDateFormat sdf = null;
        try {
            if (loc != null) {
                sdf = new SimpleDateFormat(FORMATS[2], loc);
            } else {
                sdf = new SimpleDateFormat(FORMATS[2], Locale.US);
            }
            if (tz != null)
                sdf.setTimeZone(tz);

            dateTime = sdf.parse(date + " " + time);

            // Get the correct year and set it.
            Calendar cal = new GregorianCalendar();
            int currentYear = cal.get(Calendar.YEAR);
            cal.setTime(dateTime);
            cal.set(Calendar.YEAR, currentYear);
            dateTime = cal.getTime();

        } catch (ParseException ex) {
            // Fall back to the second pattern
            if (loc != null) {
                sdf = new SimpleDateFormat(FORMATS[1], loc);
            } else {
                sdf = new SimpleDateFormat(FORMATS[1], Locale.US);
            }
            if (tz != null)
                sdf.setTimeZone(tz);
            dateTime = sdf.parse(date + " " + time);
        }

        return dateTime;
    }


    /**
     * Constants for the time separator, the default time and the date formats.
     */
    private static final String
            TIME_SEPARATOR = "";
    private static final String TIME_NO_CLUE = decrypt("");

    private static final String[] FORMATS = {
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
                    key = 122;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
