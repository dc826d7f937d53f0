/*
 * Turns lines of a text file listing into FtpFile objects and turns their date strings into Date
 * values. The static initializer fills five strings and twelve month names. It does this by
 * running xorDecode over toXorChars, stepping first through the formats array and then through the
 * month array. parse hands each line to parseLine, which splits it into whitespace-separated
 * tokens with readToken and readNumber; any line that throws is dropped. getDateTime and
 * getFileDate parse with the stored patterns, move the result into the current year, and step it
 * back one year when that lands after now.
 */
package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class LiaisonVANParser implements FtpFileParser {
    /**
     * Indexed by month number minus one in expandMonthName, so it must hold exactly twelve entries
     * in calendar order.
     */
    private static final String[] monthNames;
    /**
     * Only written by setLocale; both getDateTime methods take their locale from a parameter
     * instead.
     */
    private Locale locale = Locale.US;
    /**
     * Index 0 is the message of readNumber's end-of-input exception, indexes 1 and 2 are the
     * primary and fallback patterns of getFileDate, and indexes 3 and 4 are those of getDateTime.
     */
    private static final String[] formats;

    static {
        String[] formatArray = new String[5];
        String[] monthArray = null;
        int i = 0;
        String s = "";
        int index = -1;
        // index starts at -1, so the first pass takes the default branch and stores formats[0].
        // Cases 0 to 3 fill formats[1] to formats[4], case 3 also allocates the month array, cases
        // 4 to 15 fill monthNames[0] to monthNames[11], and case 15 leaves the loop.
        decode:
        while (true) {
            // On each pass i is the slot the decoded string goes into, and index picks the array
            // and the next state.
            String intern = xorDecode(toXorChars(s));
            switch (index) {
                case 0:
                    formatArray[i] = intern;
                    s = "";
                    index = 1;
                    i = 2;
                    continue;
                case 1:
                    formatArray[i] = intern;
                    s = "";
                    index = 2;
                    i = 3;
                    continue;
                case 2:
                    formatArray[i] = intern;
                    s = "";
                    index = 3;
                    i = 4;
                    continue;
                case 3:
                    formatArray[i] = intern;
                    monthArray = new String[12];
                    s = "";
                    index = 4;
                    i = 0;
                    continue;
                case 4:
                    monthArray[i] = intern;
                    s = "";
                    index = 5;
                    i = 1;
                    continue;
                case 5:
                    monthArray[i] = intern;
                    s = "";
                    index = 6;
                    i = 2;
                    continue;
                case 6:
                    monthArray[i] = intern;
                    s = "";
                    index = 7;
                    i = 3;
                    continue;
                case 7:
                    monthArray[i] = intern;
                    s = "";
                    index = 8;
                    i = 4;
                    continue;
                case 8:
                    monthArray[i] = intern;
                    s = "";
                    index = 9;
                    i = 5;
                    continue;
                case 9:
                    monthArray[i] = intern;
                    s = "";
                    index = 10;
                    i = 6;
                    continue;
                case 10:
                    monthArray[i] = intern;
                    s = "";
                    index = 11;
                    i = 7;
                    continue;
                case 11:
                    monthArray[i] = intern;
                    s = "";
                    index = 12;
                    i = 8;
                    continue;
                case 12:
                    monthArray[i] = intern;
                    s = "";
                    index = 13;
                    i = 9;
                    continue;
                case 13:
                    monthArray[i] = intern;
                    s = "";
                    index = 14;
                    i = 10;
                    continue;
                case 14:
                    monthArray[i] = intern;
                    s = "";
                    index = 15;
                    i = 11;
                    continue;
                case 15:
                    monthArray[i] = intern;
                    break decode;
                default:
                    formatArray[i] = intern;
                    s = "";
                    index = 0;
                    i = 1;
            }
        }
        formats = formatArray;
        monthNames = monthArray;
    }

    @Override
    public Enumeration parse(BufferedReader reader) throws IOException {
        Vector vector = new Vector();
        String ftpFile;
        // Lines that parseLine rejects come back as null and are left out, so the enumeration can
        // be shorter than the input; an IOException from readLine ends the loop and propagates.
        while ((ftpFile = reader.readLine()) != null) {
            FtpFile ftpFile2 = parseLine(ftpFile);
            if (ftpFile2 != null) {
                vector.addElement(ftpFile2);
            }
        }
        return vector.elements();
    }

    /**
     * A null locale falls back to Locale.US and a null timeZone leaves the formatter's default
     * zone.
     */
    public Date getDateTime(FtpFile ftpFile, TimeZone timeZone, Locale locale) throws ParseException {
        SimpleDateFormat simpleDateFormat = null;
        try {
            if (locale != null) {
                simpleDateFormat = new SimpleDateFormat(formats[3], locale);
            } else {
                simpleDateFormat = new SimpleDateFormat(formats[3], Locale.US);
            }
            if (timeZone != null) {
                simpleDateFormat.setTimeZone(timeZone);
            }
            // The date and time fields are joined with one space, so pattern 3 must expect that
            // layout.
            Date parse = simpleDateFormat.parse(ftpFile.getDate() + " " + ftpFile.getTime());
            Calendar calendar = new GregorianCalendar();
            // The year from the parsed text is replaced with the current year, and shiftIfFuture
            // undoes that for future dates. For example, if it is June 2024, "Dec 20 10:00"
            // becomes 20 Dec 2024, which is after now, so it is returned as 20 Dec 2023.
            int year = calendar.get(Calendar.YEAR);
            calendar.setTime(parse);
            calendar.set(Calendar.YEAR, year);
            return shiftIfFuture(calendar.getTime(), calendar, year);
        } catch (ParseException e) {
            if (locale != null) {
                return new SimpleDateFormat(formats[4], locale).parse(ftpFile.getDate() + " " + ftpFile.getTime());
            }
            return new SimpleDateFormat(formats[4], Locale.US).parse(ftpFile.getDate() + " " + ftpFile.getTime());
        }
    }

    /**
     * Compares months only: if today is in March and date falls in October, the result is date in
     * year - 1; otherwise only the Calendar round trip is applied.
     */
    private Date shiftToPriorYear(Date date, int year) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(new Date());

        Calendar instance2 = Calendar.getInstance();
        instance2.setTime(date);
        if (instance2.get(Calendar.MONTH) > instance.get(Calendar.MONTH))
            instance2.set(Calendar.YEAR, year - 1);
        return instance2.getTime();
    }

    /**
     * calendar must already hold date, because only its year field is changed before the time is
     * read back.
     */
    private Date shiftIfFuture(Date date, Calendar calendar, int year) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(new Date());

        if (date.after(new Date())) {
            calendar.set(Calendar.YEAR, year - 1);
            date = calendar.getTime();
        }
        return date;
    }

    @Override
    public Date getDateTime(FtpFile ftpFile) throws ParseException {
        return getDateTime(ftpFile, null, null);
    }

    /**
     * Expects at least seven tokens. The first and second are kept, the third is skipped, the
     * fourth is kept, and the fifth must be a number. The sixth holds the month and day, and the
     * seventh is joined with the first to form the name. Any exception, such as too few tokens or
     * a non-numeric size, is printed and turns into null.
     */
    public FtpFile parseLine(String s) {
        try {
            StringReader stringReader = new StringReader(s);
            String readToken = readToken(stringReader);
            String readToken2 = readToken(stringReader);
            readToken(stringReader);
            String str = "";
            String readToken4 = readToken(stringReader);
            long readNumber = readNumber(stringReader);
            // The pieces of the sixth token go to expandMonthName and formatDayField, so the split
            // must give at least two.
            String[] split = readToken(stringReader).split(str);
            String str2 = readToken(stringReader) + str + readToken;
            FtpFile ftpFile = new FtpFile(str2, readNumber, readToken4, readToken2, str, expandMonthName(split[0]),
                    formatDayField(split[1]), false, false, "", 0, s, false);
            return ftpFile;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Skips whitespace and returns the first other character; at end of input it returns -1 cast
     * to char instead of failing.
     */
    private char readNonWhitespaceChar(StringReader stringReader) throws Exception {
        int read;
        do {
            read = stringReader.read();
            if (read == -1) {
                break;
            }
        } while (Character.isWhitespace((char) read));
        return (char) read;
    }

    /**
     * Always starts with the character from readNonWhitespaceChar, then appends up to the next
     * whitespace or end of input, which ends the token without being kept.
     */
    private String readToken(StringReader stringReader) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append(readNonWhitespaceChar(stringReader));
        int read;
        do {
            read = stringReader.read();
            if (read == -1) {
                break;
            }
            if (Character.isWhitespace((char) read)) {
                break;
            }
            sb.append((char) read);
        } while (true);
        return sb.toString();
    }

    // Reads a whitespace-terminated number; reaching the end of input is an error.
    private long readNumber(StringReader stringReader) throws Exception {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(readNonWhitespaceChar(stringReader));
        int read;
        while ((read = stringReader.read()) != -1 && !Character.isWhitespace((char) read)) {
            stringBuffer.append((char) read);
        }
        // read is -1 here only when the digits ran to end of input.
        if (read == -1) {
            throw new Exception(formats[0]);
        }
        // Non-digit text makes Long.parseLong throw NumberFormatException, which parseLine
        // catches.
        return Long.parseLong(stringBuffer.toString());
    }

    /**
     * Treats the first two characters as a month number from 01 to 12: "0315" gives monthNames[2]
     * + " 15". A value outside that range or non-digits throws, and parseLine catches it.
     */
    private String expandMonthName(String s) {
        return monthNames[Integer.valueOf(s.substring(0, 2)) - 1] + " " + s.substring(2);
    }

    /**
     * Joins the first two characters and the rest with nothing between them, giving a string equal
     * to s; input shorter than two characters throws StringIndexOutOfBoundsException.
     */
    private String formatDayField(String s) {
        return s.substring(0, 2) + "" + s.substring(2);
    }

    @Override
    public Date getFileDate(String s) throws ParseException {
        Date date = null;
        Calendar instance;
        try {
            date = new SimpleDateFormat(formats[1], Locale.US).parse(s);
            instance = Calendar.getInstance();
            instance.setTime(date);
            int year = Calendar.getInstance().get(Calendar.YEAR);
            instance.set(Calendar.YEAR, year);
            return shiftIfFuture(instance.getTime(), instance, year);
        } catch (ParseException e) {
            date = new SimpleDateFormat(formats[2], Locale.US).parse(s);
            instance = Calendar.getInstance();
            instance.setTime(date);
            int year = Calendar.getInstance().get(Calendar.YEAR);
            instance.set(Calendar.YEAR, year);
            return shiftIfFuture(instance.getTime(), instance, year);
        }
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Only for input of one character, that character is also XORed with '\n' ^ '_' before
     * xorDecode runs.
     */
    private static char[] toXorChars(String s) {
        char[] charArray = s.toCharArray();
        if (charArray.length < 2) {
            charArray[0] ^= '\n' ^ '_';
        }
        return charArray;
    }

    /**
     * XORs each character with a key that repeats every five positions (73, 98, 111, 117, 85),
     * changing the array in place, and interns the resulting string.
     */
    private static String xorDecode(char[] charArray) {
        for (int i = 0; i < charArray.length; ++i) {
            char c = charArray[i];
            char c2 = '\0';
            switch (i % 5) {
                case 0:
                    c2 = 73;
                    break;
                case 1:
                    c2 = 98;
                    break;
                case 2:
                    c2 = 111;
                    break;
                case 3:
                    c2 = 117;
                    break;
                default:
                    c2 = 85;
            }
            charArray[i] = (char) (c ^ c2);
        }
        return new String(charArray).intern();
    }
}
