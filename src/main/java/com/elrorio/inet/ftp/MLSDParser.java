/*
 * Builds FtpFile objects from MLSD response lines and parses their dates back. parse(String) trims
 * a line, has the shared static MLSEntryAssembler turn it into an MLSEntry, and copies the
 * pathname, size, directory flag, permission string and date and time strings onto a new FtpFile.
 * The constants come from decode in the static initializer. getFileDate and getDateTime parse with
 * fullDateFormat and return null rather than throw on a parse failure.
 */
package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class parses responses to the MLSD command and gives out {@link FtpFile} objects.
 */
public final class MLSDParser implements FtpFileParser {

    private static final String dateFormat;
    private static final String timeFormat;
    private static final String fullDateFormat;
    /**
     * One instance shared by every parser object and every call to parse.
     */
    private static final MLSEntryAssembler assembler;
    private static final String directoryType;
    private static final String noPermission;
    private static final String appendPermission;
    private static final String writePermission;
    private static final String readPermission;

    static {
        directoryType = decode("");
        noPermission = decode("");
        appendPermission = decode("");
        writePermission = decode("");
        readPermission = decode("");
        dateFormat = decode("");
        timeFormat = decode("");
        fullDateFormat = decode("");

        assembler = new MLSEntryAssembler();
    }

    // Decodes an XOR-masked string constant.
    private static String decode(String s) {
        // Each character is XORed with a key chosen by its position modulo 5, so the key cycles
        // 59, 30, 55, 69, 71.
        char[] charArray = s.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 71;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        return new String(charArray).intern();
    }

    /**
     * Begins with 'd' for directory types and 'c' otherwise, then adds one of four constants. It
     * adds appendPermission for read and write, writePermission for read only, readPermission for
     * write only, and noPermission for neither.
     */
    private String buildPermissionString(MLSEntry entry) {
        MLSEntry.Permissions permission = entry.getPermissions();
        StringBuilder perm = new StringBuilder();
        boolean read;
        boolean write;
        boolean dir = isDirectory(entry);
        if (dir) {
            perm.append('d');
            // Directory write needs all five of entering, directory creation, file creation,
            // purging and deletion; read needs entering and listing.
            write = permission.isDirectoryEnteringAllowed()
                    && permission.isDirectoryCreationAllowed()
                    && permission.isFileCreationAllowed()
                    && permission.isDirectoryPurgingAllowed()
                    && permission.isDeletionAllowed();
            read = permission.isDirectoryEnteringAllowed() && permission.isListingAllowed();
        } else {
            perm.append('c');
            read = permission.isFileReadingAllowed();
            // File write needs writing, appending, deletion and renaming all allowed.
            write = permission.isFileWritingAllowed()
                    && permission.isFileAppendingAllowed()
                    && permission.isDeletionAllowed()
                    && permission.isRenamingAllowed();
        }
        if (read && write) {
            perm.append(appendPermission);
        } else if (read) {
            perm.append(writePermission);
        } else if (write) {
            perm.append(readPermission);
        } else {
            perm.append(noPermission);
        }
        return perm.toString();
    }

    /**
     * True only for the current, parent and plain directory types; a null type gives false.
     */
    private boolean isDirectory(MLSEntry mLSEntry) {
        MLSEntry.Type type = mLSEntry.getType();
        boolean isDirectory = false;
        if (MLSEntry.Type.CURRENT_DIRECTORY == type) {
            isDirectory = true;
        } else if (MLSEntry.Type.PARENT_DIRECTORY == type) {
            isDirectory = true;
        } else if (MLSEntry.Type.DIRECTORY == type) {
            isDirectory = true;
        }
        return isDirectory;
    }

    public FtpFile parse(String str) {
        String entry = str.trim();
        MLSEntry mLSEntry = assembler.restoreEntry(entry);
        // The FtpFile keeps the trimmed line and this parser along with the pathname.
        FtpFile ftpFile = new FtpFile(mLSEntry.getPathname(), entry, this);
        if (mLSEntry.getSize() != null) {
            ftpFile.setFilesize(mLSEntry.getSize().toString());
        }

        if ((mLSEntry.getType() != null)) {
            // The directory flag comes from the type name containing directoryType, a different
            // test from isDirectory, which drives the permission prefix.
            if (mLSEntry.getType().getName().contains(directoryType)) {
                ftpFile.setDirectory(true);
            }
        }

        // buildPermissionString reads the permissions without a null check, so it is only reached
        // when they exist.
        if (mLSEntry.getPermissions() != null) {
            String perm = buildPermissionString(mLSEntry);
            ftpFile.setPermission(perm);
        }

        Date r = mLSEntry.getLastModificationDate();
        if (r == null) {
            return ftpFile;
        }
        r = mLSEntry.getLastModificationDate();
        // getDateTime later joins these two strings with a space and parses them with
        // fullDateFormat, so that round trip depends on that pattern matching this layout. Both
        // formatters use the default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        Date date = r;
        ftpFile.setDate(simpleDateFormat.format(date));
        ftpFile.setTime(new SimpleDateFormat(timeFormat).format(date));
        return ftpFile;
    }

    @Override
    public Enumeration parse(BufferedReader reader) throws IOException {
        Vector vector = new Vector();
        String ftpFile;
        // Every line, blank ones included, goes through parse; nothing is filtered and exceptions
        // from parse propagate.
        while ((ftpFile = reader.readLine()) != null) {
            vector.add(parse(ftpFile));
        }
        return vector.elements();
    }

    @Override
    public Date getFileDate(String modtime) {
        try {
            return new SimpleDateFormat(fullDateFormat).parse(modtime);
        } catch (ParseException ex) {
            return null;
        }
    }

    @Override
    public Date getDateTime(FtpFile file) throws ParseException {
        try {
            return new SimpleDateFormat(fullDateFormat).parse(file.getDate() + " " + file.getTime());
        } catch (ParseException ex) {
            return null;
        }
    }

}
