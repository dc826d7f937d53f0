package com.elrorio.util.files;

import com.elrorio.util.Clock;
import com.elrorio.util.Time;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Scanner;

/**
 * Utility class to encapsulate logic which creates lines in file listing formats, and parses back lines in file listing format into {@link FileEntry FileEntries}.
 */
public class FileListing {

    private static final Locale locale;

    private static final String recentDateFormat;
    private static final String fullDateFormat;
    private static final String olderDateFormat;
    private static final Time recentThreshold;
    private static final String[] strings;

    /**
     * Creates an entry string in file listing format, per the provided {@link FileEntry Entry}
     * @param entry FileEntry to create string for
     * @return a String in file listing format
     */
    public static String formatEntry(FileEntry entry) {
        return String.format(strings[0],
                entry.type,
                readChar(entry.permissions.ownerCanRead),
                writeChar(entry.permissions.ownerCanWrite),
                executeChar(entry.permissions.ownerCanExecute),
                readChar(entry.permissions.groupCanRead),
                writeChar(entry.permissions.groupCanWrite),
                executeChar(entry.permissions.groupCanExecute),
                readChar(entry.permissions.otherCanRead),
                writeChar(entry.permissions.otherCanWrite),
                executeChar(entry.permissions.otherCanExecute),
                entry.linkCount,
                entry.owner,
                entry.group,
                entry.size,
                formatDate(entry.timestamp),
                entry.name);
    }

    /**
     * Creates a {@link FileEntry} using details parsed out of a line in file listing format
     * @param line a String in file listing format
     * @return newly created FileEntry
     * @throws IOException if any problems occurred during parsing
     */
    public static FileEntry parseEntry(String line) throws IOException {
        try {
            Scanner scanner = new Scanner(line).useDelimiter(strings[2]);
            String access = scanner.next();
            char type = access.charAt(0);
            PosixFilePermissions permissions = new PosixFilePermissions(
                    isReadable(access.charAt(1)),
                    isWritable(access.charAt(2)),
                    isExecutable(access.charAt(3)),
                    isReadable(access.charAt(4)),
                    isWritable(access.charAt(5)),
                    isExecutable(access.charAt(6)),
                    isReadable(access.charAt(7)),
                    isWritable(access.charAt(8)),
                    isExecutable(access.charAt(9)),
                    false,
                    false,
                    false
            );
            int linkCount = scanner.nextInt(10);
            String owner = scanner.next().trim();
            String group = scanner.next().trim();
            String size = scanner.next().trim();
            // If the fourth column is not numeric, the line has no group column: the third column
            // holds the size and the fourth column already belongs to the date.
            Long parsedSize = parseLong(size);
            String groupName = parsedSize != null ? group : "";
            Long sizeLong = parsedSize != null ? parsedSize : parseLong(group);
            long timestamp = parseDate(String.format(strings[1], parsedSize != null ? scanner.next() : size, scanner.next(), scanner.next()));
            String name = scanner.nextLine().trim();
            return new FileEntry(type, permissions, linkCount, owner, groupName, sizeLong != null ? sizeLong : 0L, timestamp, name);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    private static Long parseLong(String s) {
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    private static char readChar(boolean allowed) {
        return (char) (allowed ? 'r' : '-');
    }

    private static boolean isReadable(char c) {
        return c == 'r';
    }

    private static char writeChar(boolean allowed) {
        return (char) (allowed ? 'w' : '-');
    }

    private static boolean isWritable(char c) {
        return c == 'w';
    }

    private static char executeChar(boolean allowed) {
        return (char) (allowed ? 'x' : '-');
    }

    private static boolean isExecutable(char c) {
        return c == 'x';
    }

    // entries younger than the threshold use the recent format, all others the older one
    private static String formatDate(long timestamp) {
        DateFormat dateFormat = Clock.elapsedSince(timestamp) < recentThreshold.toMillis() ?
                new SimpleDateFormat(recentDateFormat, locale) : new SimpleDateFormat(olderDateFormat, locale);
        return dateFormat.format(new Date(timestamp));
    }

    private static long parseDate(String listingString) {
        Date date = parseDateWith(new SimpleDateFormat(recentDateFormat, locale), listingString);
        if (date != null) {
            // dates parsed with the recent format take the current year
            Calendar c = new GregorianCalendar();
            int y = c.get(Calendar.YEAR);
            c.setTime(date);
            c.set(Calendar.YEAR, y);

            date = c.getTime();
        } else {
            date = parseDateWith(new SimpleDateFormat(olderDateFormat, locale), listingString);
        }
        return date == null ? 0 : date.getTime();
    }

    private static Date parseDateWith(DateFormat fmt, String listingString) {
        try {
            return fmt.parse(listingString);
        } catch (Exception ex) {
            return null;
        }
    }

    private FileListing() {
        /* no instances */
    }

    static {
        fullDateFormat = decode("");
        olderDateFormat = decode("");
        recentDateFormat = decode("");
        strings = new String[]{decode(""), decode(""), decode("")};
        locale = Locale.US;
        recentThreshold = Time.days(183L);
    }

    // strings are stored XOR-masked with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 125;
                    break;
                case 1:
                    mask = 28;
                    break;
                case 2:
                    mask = 66;
                    break;
                case 3:
                    mask = 111;
                    break;
                default:
                    mask = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
