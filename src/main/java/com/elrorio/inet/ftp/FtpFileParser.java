package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Turns the lines of a directory listing into {@link FtpFile}s and reads their dates.
 */
public interface FtpFileParser {

    /**
     * Parses a listing.
     *
     * @param reader the listing, one entry a line
     * @return the {@link FtpFile}s
     * @throws IOException if the listing cannot be read
     */
    Enumeration parse(BufferedReader reader) throws IOException;

    /**
     * Parses a file time stamp as a server reports it for one file.
     *
     * @param date the time stamp
     * @return the date
     * @throws ParseException if it cannot be parsed
     */
    Date getFileDate(String date) throws ParseException;

    /**
     * Gets the date and time of a listed file from its date and time fields.
     *
     * @param file the file
     * @return the date
     * @throws ParseException if the fields cannot be parsed
     */
    Date getDateTime(FtpFile file) throws ParseException;
}
