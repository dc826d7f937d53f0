/*
 * Holds the fields of one listed entry together with the raw listing line it came from, and
 * toString hands that line back. An entry is built in one of two ways. The short constructor takes
 * only the name, the line and a parser, and the setters fill in the rest. The long constructors
 * set everything at once but store no parser.
 */
package com.elrorio.inet.ftp;

/**
 * One entry of a remote directory listing, as a {@link FtpFileParser} read it from its line.
 */
public class FtpFile {

    private String filename;
    private long filesize;
    private String owner;
    private String group;
    private String permission;
    private String date;
    private String time;
    private boolean directory;
    private boolean link;
    private String linkTarget;
    private int links;
    /**
     * Final and set by every constructor, so toString returns the line the entry was read from
     * even when no other field was filled in.
     */
    private final String line;
    private boolean yearSet;
    private FtpFileParser parser;

    /**
     * Leaves the size at 0, the flags false and every other field null until the setters fill
     * them.
     */
    public FtpFile(String filename, String line, FtpFileParser parser) {
        this.filename = filename;
        this.line = line;
        this.parser = parser;
    }

    public FtpFile(String filename, long filesize, String owner, String group, String permission, String date,
            String time, boolean directory, boolean link, String linkTarget, int links, String line) {
        // Passes true for yearSet, so entries built through this form are marked as carrying a
        // year.
        this(filename, filesize, owner, group, permission, date, time, directory, link, linkTarget, links, line, true);
    }

    public FtpFile(String filename, long filesize, String owner, String group, String permission, String date,
            String time, boolean directory, boolean link, String linkTarget, int links, String line,
            boolean yearSet) {
        // Delegates with a null parser, and setFtpFileParser can attach one later.
        this(filename, line, null);
        this.filesize = filesize;
        this.owner = owner;
        this.group = group;
        this.permission = permission;
        this.date = date;
        this.time = time;
        this.directory = directory;
        this.link = link;
        this.linkTarget = linkTarget;
        this.links = links;
        this.yearSet = yearSet;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getFilesize() {
        return filesize;
    }

    /**
     * Sets the size from its listed text; text that is not a number leaves it at 0.
     */
    public void setFilesize(String filesize) {
        // Trims first, so " 4096 " gives 4096. Input such as "4k", an empty string or a value
        // beyond the long range fails parsing and replaces any earlier size with 0. A null
        // argument throws NullPointerException from trim, which this catch does not handle.
        try {
            this.filesize = Long.parseLong(filesize.trim());
        } catch (NumberFormatException e) {
            this.filesize = 0;
        }
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public boolean isLink() {
        return link;
    }

    public String getLinkTarget() {
        return linkTarget;
    }

    public void setFtpFileParser(FtpFileParser parser) {
        this.parser = parser;
    }

    /**
     * Returns the listing line the entry was read from.
     */
    @Override
    public String toString() {
        return line;
    }
}
