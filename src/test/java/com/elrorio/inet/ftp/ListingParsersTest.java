/*
 * Feeds fixed listing lines in Unix, Windows NT, Connect:Enterprise and MLSD formats to the
 * matching FtpFileParser and checks the FtpFile fields each parser yields. parse joins the lines
 * with CRLF, as a server listing arrives, wraps them in a reader, and collects the parser's
 * enumeration into a typed list. day formats a parsed date in a fixed pattern, so dates can be
 * compared as strings.
 */
package com.elrorio.inet.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * Listing lines of several server types read by their parsers. Where a parser reads an emptied string table
 * (NT's "<DIR>" marker and date formats, Connect:Enterprise's date formats, the MLSD fact names), only the fields
 * it reaches before that are checked; the README names the stops.
 */
class ListingParsersTest {

    @SuppressWarnings("unchecked")
    private static List<FtpFile> parse(FtpFileParser parser, String... lines) throws Exception {
        // The double cast turns the list of the raw enumeration into List<FtpFile>. An element of
        // another type would only show up when a test reads it.
        return (List<FtpFile>) (List<?>) Collections.list(
                parser.parse(new BufferedReader(new StringReader(String.join("\r\n", lines)))));
    }

    private static String day(java.util.Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
    }

    @Test
    void unixLinesGiveNameSizeDateAndType() throws Exception {
        UnixParser parser = new UnixParser();
        // The total line is skipped, so four lines give three files. The link line has one column
        // fewer than the others, with no group between owner and size.
        List<FtpFile> files = parse(parser,
                "total 12",
                "-rw-r--r--   1 owner  staff     1234 Mar  5  2021 my file.txt",
                "drwxr-xr-x   2 owner  staff     4096 Jan 10 12:30 dir",
                "lrwxrwxrwx   1 owner      7 Feb  1  2020 link -> target");
        assertEquals(3, files.size());
        FtpFile file = files.get(0);
        assertEquals("my file.txt", file.getFilename());
        assertEquals(1234, file.getFilesize());
        assertFalse(file.isDirectory());
        // A date that has a year but no time parses to midnight.
        assertEquals("2021-03-05 00:00", day(parser.getDateTime(file)));

        FtpFile dir = files.get(1);
        assertTrue(dir.isDirectory());
        Calendar date = Calendar.getInstance();
        date.setTime(parser.getDateTime(dir));
        assertEquals(Calendar.JANUARY, date.get(Calendar.MONTH));
        assertEquals(12, date.get(Calendar.HOUR_OF_DAY));
        assertFalse(date.getTime().after(new java.util.Date(System.currentTimeMillis() + 86_400_000L)),
                "a date without a year lies in the last twelve months");

        FtpFile link = files.get(2);
        assertEquals("link", link.getFilename());
        assertTrue(link.isLink());
        assertEquals("target", link.getLinkTarget());
        // For a link, the name stops before "->" and the rest is the target. The size still comes
        // from the column just before the date.
        assertEquals(7, link.getFilesize());
    }

    @Test
    void windowsNtLinesGiveNameAndSize() throws Exception {
        // The blank line between entries is dropped, so two entries give two files. Date and time
        // are kept as the raw strings from the line.
        List<FtpFile> files = parse(new NTParser(),
                "03-05-21  10:15AM                 1234 file name.txt",
                "",
                "03-05-21  10:16AM       <DIR>          Folder");
        assertEquals(2, files.size());
        assertEquals("file name.txt", files.get(0).getFilename());
        assertEquals(1234, files.get(0).getFilesize());
        assertEquals("03-05-21", files.get(0).getDate());
        assertEquals("10:15AM", files.get(0).getTime());
        assertEquals("Folder", files.get(1).getFilename());
        assertEquals(1, parse(new NTParser(), "", "03-05-21  10:15AM                 1234 a.txt").size(),
                "a blank first line");
    }

    @Test
    void ntParserHandsUnixListingsToTheUnixParser() throws Exception {
        // NTParser reads a line that starts with a Unix permission field as a Unix entry.
        List<FtpFile> files = parse(new NTParser(), "drwxr-xr-x 2 o g 4096 Jan 10 12:30 dir");
        assertTrue(files.get(0).isDirectory());
        assertEquals("dir", files.get(0).getFilename());
    }

    @Test
    void connectEnterpriseLinesGiveNameSizeAndListedDate() throws Exception {
        // Only the first line is a complete entry. "too short" and the line that stops after the
        // day are dropped, leaving one file whose size 41 is the column after 18128.
        List<FtpFile> files = parse(new ConnectEnterpriseParser(),
                "-C--E-----FTP B QUA1I1      18128       41 Aug 12 13:56 QUADTEST",
                "too short",
                "-C--E-----FTP B QUA1I1 18128 41 Aug 12");
        assertEquals(1, files.size());
        FtpFile file = files.get(0);
        assertEquals("QUADTEST", file.getFilename());
        assertEquals(41, file.getFilesize());
        assertEquals("Aug 12", file.getDate());
        assertEquals("13:56", file.getTime());
    }

    @Test
    void mlsdEntriesGiveTheirPathName() throws Exception {
        MLSDParser parser = new MLSDParser();
        // The single-line parse returns the name that follows the facts, with its inner space
        // kept.
        FtpFile file = parser.parse("type=file;size=1234;modify=20210305101500; my file.txt");
        assertEquals("my file.txt", file.getFilename());
        // The enumerating parse yields one entry for one line.
        assertEquals(1, parse(parser, "type=dir;modify=20210305101500; sub").size());
    }
}
