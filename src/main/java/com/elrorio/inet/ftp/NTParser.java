/*
 * Parses listings whose lines begin with a date. Each line with at least four whitespace tokens
 * becomes an FtpFile with date, time, a size or directory flag, and a name made of the rest of the
 * line from the fourth token. If the first line starts with a non-digit, the whole listing is
 * rebuilt as text and parsed by a new UnixParser kept in unixParser. That field is never cleared,
 * so from then on getDateTime and getFileDate on this instance delegate to it.
 */
package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class NTParser implements FtpFileParser {
    public NTParser() {
    }

    @Override
    public Enumeration parse(BufferedReader bufferedReader) throws IOException {
        Vector elements = new Vector();
        // Only the first line decides the format; an empty first line is treated as this format,
        // and parseLine then drops it.
        String line = bufferedReader.readLine();
        if (line != null) {
            if (!line.isEmpty() && !Character.isDigit(line.charAt(0))) {
                // listing is not in NT format, hand it over to the Unix parser
                StringBuffer emulatedUnix = new StringBuffer();
                emulatedUnix.append(line);
                // strings[1] follows every line, including the first line already read, so the
                // UnixParser sees the full listing.
                emulatedUnix.append(strings[1]);
                while ((line = bufferedReader.readLine()) != null) {
                    emulatedUnix.append(line);
                    emulatedUnix.append(strings[1]);
                }
                StringReader sReader = new StringReader(emulatedUnix.toString());
                unixParser = new UnixParser();
                return unixParser.parse(new BufferedReader(sReader));
            }
            FtpFile ftpFile = parseLine(line);
            if (ftpFile != null) {
                elements.addElement(ftpFile);
            }
        }
        // Lines with fewer than four tokens are skipped without error.
        for (line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
            FtpFile ftpFile = parseLine(line);
            if (ftpFile != null) {
                elements.addElement(ftpFile);
            }
        }
        return elements.elements();
    }

    /**
     * Parses date + " " + time with the strings[0] pattern; a null locale falls back to Locale.US,
     * and a null zone leaves the formatter's default time zone in place.
     */
    public Date getDateTime(FtpFile file, TimeZone zone, Locale locale) throws ParseException {
        if (unixParser == null) {
            SimpleDateFormat dateFormat = null;
            if (locale != null) {
                dateFormat = new SimpleDateFormat(strings[0], locale);
            } else {
                dateFormat = new SimpleDateFormat(strings[0], Locale.US);
            }
            if (zone != null) {
                dateFormat.setTimeZone(zone);
            }
            return dateFormat.parse(file.getDate() + " " + file.getTime());
        } else {
            return unixParser.getDateTime(file, zone, locale);
        }
    }

    @Override
    public Date getDateTime(FtpFile ftpFile) throws ParseException {
        return getDateTime(ftpFile, null, null);
    }

    private FtpFile parseLine(String line) {
        StringTokenizer tokenizer = new StringTokenizer(line);
        // Needs date, time, a size or directory marker, and at least one name token.
        if (tokenizer.countTokens() < 4) {
            return null; // not an entry: no name
        }
        FtpFile file = new FtpFile("", line, this);
        file.setDate(tokenizer.nextToken());
        file.setTime(tokenizer.nextToken());
        String len = tokenizer.nextToken();
        // The third token matches strings[2] case-insensitively to mark a directory; any other
        // value is stored as the size string without a numeric check.
        if (len.equalsIgnoreCase(strings[2])) {
            file.setDirectory(true);
        } else {
            file.setFilesize(len);
        }
        // The name is cut from the original line, so inner spaces survive: "01-02-03  10:00AM  123
        // my file.txt" gives "my file.txt".
        file.setFilename(extractName(line));
        return file;
    }

    private String extractName(String s) {
        int realStart = findNameStart(s);
        return s.substring(realStart);
    }

    // returns the index at which the fourth non-space token starts
    private int findNameStart(String s) {
        // Adds the length of each of the first three tokens plus one per space; with the example
        // above, 8+2+7+2+3+1 = 23, the index of 'm'. Only spaces delimit, so tabs stay inside
        // tokens.
        int realStart = 0;
        int cc = 0;
        StringTokenizer tk = new StringTokenizer(s, " ", true);
        boolean boo = false;
        while (tk.hasMoreElements()) {
            String val = tk.nextToken();
            boo = val.equals(" ");
            if (!boo) {
                cc++;
                if (cc == 4) {
                    break;
                }
                realStart += val.length();
            } else {
                realStart++;
            }
        }
        return realStart;
    }

    @Override
    public Date getFileDate(String filedate) throws ParseException {
        if (unixParser == null) {
            SimpleDateFormat sdf = null;
            try {
                // Tries strings[4] first; on ParseException it retries with strings[3], and a
                // failure there propagates.
                sdf = new SimpleDateFormat(strings[4]);
                return sdf.parse(filedate);
            } catch (ParseException pe) {
                sdf = new SimpleDateFormat(strings[3]);
                return sdf.parse(filedate);
            }
        } else {
            return unixParser.getFileDate(filedate);
        }
    }

    /**
     * Set only by the fallback branch in parse.
     */
    private UnixParser unixParser = null;

    static private final String[] strings;

    static {
        // Five pattern and literal strings, built once at class load.
        strings = new String[5];
        for (int a = 0; a < 5; a++) {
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
                    key = 96;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 72;
                    break;
            }
            k[a] = (char) (k[a] ^ key);
        }
        return new String(k).intern();
    }

}
