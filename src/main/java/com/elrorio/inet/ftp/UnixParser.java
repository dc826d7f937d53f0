package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the "ls -l" style listing most servers give:
 * {@code drwxr-xr-x 2 owner group 4096 Jan 5 12:00 name}; the group may be missing, the time may be a year,
 * and a link reads {@code name -> target}. Lines that are no entry ("total 8") are skipped.
 */
public class UnixParser implements FtpFileParser {

    /**
     * Groups: 1 type, 2 the nine permission characters, 3 link count, 4 owner, 5 group (may be
     * absent), 6 size, 7 month and day, 8 time or year, 9 name. Only one blank is consumed before
     * the name, so any further leading blanks stay part of the name.
     */
    private static final Pattern ENTRY = Pattern.compile(
            "([-dlbcps])(\\S{9})\\S*\\s+(\\d+)\\s+(\\S+)\\s+(?:(\\S+)\\s+)?(\\d+)\\s+(\\S+\\s+\\d{1,2})\\s+(\\d{1,2}:\\d{2}|\\d{4})\\s(.*)");
    private static final String LINK_ARROW = " -> ";

    @Override
    public Enumeration parse(BufferedReader reader) throws IOException {
        Vector files = new Vector();
        String line;
        while ((line = reader.readLine()) != null) {
            FtpFile file = parseLine(line);
            if (file != null) {
                files.addElement(file);
            }
        }
        return files.elements();
    }

    private FtpFile parseLine(String line) {
        // Trimming also drops trailing blanks of a name.
        Matcher m = ENTRY.matcher(line.trim());
        if (!m.matches()) {
            return null;
        }
        char type = m.group(1).charAt(0);
        String name = m.group(9);
        String linkTarget = null;
        int arrow = name.indexOf(LINK_ARROW);
        // Only entries of type 'l' are split at the arrow, so a plain file whose name contains "
        // -> " keeps its whole name. An arrow at position 0 would leave an empty name and is not
        // split.
        if (type == 'l' && arrow > 0) {
            linkTarget = name.substring(arrow + LINK_ARROW.length());
            name = name.substring(0, arrow);
        }
        String group = m.group(5) != null ? m.group(5) : "";
        // The last argument is true when the time field is a year, that is, when it has no colon.
        FtpFile file = new FtpFile(name, Long.parseLong(m.group(6)), m.group(4), group, m.group(1) + m.group(2),
                m.group(7), m.group(8), type == 'd', type == 'l', linkTarget, Integer.parseInt(m.group(3)), line,
                m.group(8).indexOf(':') < 0);
        file.setFtpFileParser(this);
        return file;
    }

    /**
     * Reads a time stamp of the form yyyyMMddHHmmss[.fff], in UTC as servers give it (MDTM, RFC 3659).
     */
    @Override
    public Date getFileDate(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The fraction after the dot is dropped, so the date is read to the second.
        int dot = date.indexOf('.');
        return format.parse(dot < 0 ? date.trim() : date.substring(0, dot));
    }

    @Override
    public Date getDateTime(FtpFile file) throws ParseException {
        return getDateTime(file, null, null);
    }

    /**
     * Gets the date of a listed file. A listed time without a year is in the last twelve months: this year, or
     * last year when that would lie in the future.
     */
    public Date getDateTime(FtpFile file, TimeZone zone, Locale locale) throws ParseException {
        Locale loc = locale != null ? locale : Locale.US;
        String time = file.getTime();
        boolean hasYear = time.indexOf(':') < 0;
        SimpleDateFormat format = new SimpleDateFormat(hasYear ? "MMM d yyyy" : "MMM d yyyy HH:mm", loc);
        if (zone != null) {
            format.setTimeZone(zone);
        }
        // The current time is taken in the zone of the parse, so both sides agree on the year.
        Calendar now = Calendar.getInstance(format.getTimeZone(), loc);
        int year = now.get(Calendar.YEAR);
        String dayAndMonth = file.getDate().trim().replaceAll("\\s+", " ");
        if (hasYear) {
            return format.parse(dayAndMonth + " " + time);
        }
        Date date = format.parse(dayAndMonth + " " + year + " " + time);
        // One day of slack allows for clock and zone differences with the server. If today is 5
        // January, "Mar 3 10:00" lies ahead, so March 3 of last year is taken.
        if (date.getTime() > now.getTimeInMillis() + 24L * 3600 * 1000) {
            date = format.parse(dayAndMonth + " " + (year - 1) + " " + time);
        }
        return date;
    }
}
