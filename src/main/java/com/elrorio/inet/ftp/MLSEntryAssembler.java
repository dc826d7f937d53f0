/*
 * Converts MLSEntry objects to and from one text line made of name=value facts, then a space, then
 * the pathname. storeEntry writes the known facts in a fixed order, then any additional facts,
 * then the path. restoreEntry splits at the first space, splits the fact part, and matches each
 * fact name case-insensitively. Names it does not recognise go into the entry's additional facts.
 * Fact names, date patterns and the two error messages are static strings set once by the static
 * initializer, which runs before any instance method, and are shared by every instance.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Checks;
import com.elrorio.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Assembler used as a helper for compound MLST/MLSD parsing procedures.
 * <p/>
 * An instance of this class performs object-string translation of MLST/MLSD
 * entries.
 */
public final class MLSEntryAssembler {

    /**
     * Holds two error messages: index 0 is used for a fact, type or date that cannot be parsed,
     * and index 1 for a line with no space before the pathname.
     */
    private static String[] messages;
    /**
     * Fact names are written as they stand by storeEntry but compared case-insensitively by
     * restoreEntry.
     */
    private static String sizeFact;
    private static String modifyFact;
    private static String createFact;
    private static String typeFact;
    private static String uniqueIdFact;
    private static String permFact;
    private static String languageFact;
    private static String mediaTypeFact;
    private static String charsetFact;
    /**
     * Each permission letter is used both by formatPermissions to write a flag and by
     * parsePermissions to read it back.
     */
    private static final char appendPermission = 'a';
    private static final char createPermission = 'c';
    private static final char deletePermission = 'd';
    private static final char enterPermission = 'e';
    private static final char renamePermission = 'f';
    private static final char listPermission = 'l';
    private static final char mkdirPermission = 'm';
    private static final char purgePermission = 'p';
    private static final char readPermission = 'r';
    private static final char writePermission = 'w';
    private static final char spaceChar = ' ';
    private static final char equalsChar = '=';
    private static final String emptyString = "";
    /**
     * Two date patterns: formatDate picks one per date, and parseDate tries the millisecond
     * pattern first, then the seconds pattern.
     */
    private static String dateFormatSeconds;
    private static String dateFormatMillis;

    // Decodes the encoded string constants.
    static {
        // Fills the fact names, date patterns and messages in one loop; the n counter sets which
        // field the current string goes into.
        String[] result = {emptyString, emptyString};
        String str = emptyString;
        int n = 1;
        String[] strings = result;
        int i = 0;
        // Each pass transforms str, then the switch stores it and moves n on; n runs 1 through 11
        // for the single fields, then -1 and 0 fill result[0] and result[1].
        for (;;)
        {
            char[] chars = str.toCharArray();
            for (int j = 0, length = chars.length; j < length; j = ++j)
            {
                char c = chars[j];
                int mask;
                // The mask repeats every five characters, so character j is paired with mask j %
                // 5.
                switch (j % 5)
                {
                    case 0:
                        mask = 115;
                        break;
                    case 1:
                        mask = 4;
                        break;
                    case 2:
                        mask = 20;
                        break;
                    case 3:
                        mask = 30;
                        break;
                    default:
                        mask = 103;
                }
                chars[j] = (char)(c ^ mask);
            }
            // Interning lets equal strings share one instance.
            str = new String(chars).intern();
            switch (n)
            {
                case 0:
                    strings[i] = str;
                    // messages is published only after both array slots are set, and the break
                    // then ends the loop.
                    messages = result;
                    break;
                case 1:
                    permFact = str;
                    str = emptyString;
                    n = 2;
                    continue;
                case 2:
                    createFact = str;
                    str = emptyString;
                    n = 3;
                    continue;
                case 3:
                    dateFormatSeconds = str;
                    str = emptyString;
                    n = 4;
                    continue;
                case 4:
                    typeFact = str;
                    str = emptyString;
                    n = 5;
                    continue;
                case 5:
                    sizeFact = str;
                    str = emptyString;
                    n = 6;
                    continue;
                case 6:
                    uniqueIdFact = str;
                    str = emptyString;
                    n = 7;
                    continue;
                case 7:
                    dateFormatMillis = str;
                    str = emptyString;
                    n = 8;
                    continue;
                case 8:
                    modifyFact = str;
                    str = emptyString;
                    n = 9;
                    continue;
                case 9:
                    mediaTypeFact = str;
                    str = emptyString;
                    n = 10;
                    continue;
                case 10:
                    languageFact = str;
                    str = emptyString;
                    n = 11;
                    continue;
                case 11:
                    charsetFact = str;
                    str = emptyString;
                    n = -1;
                    continue;
                // Reached with n == -1 after the last single field; it stores result[0] and
                // switches to slot 1 for the last pass.
                default:
                    strings[i] = str;
                    strings = result;
                    str = emptyString;
                    i = 1;
                    n = 0;
                    continue;
            }
            break;
        }
    }

    /**
     * Translates entry to the string.
     *
     * @param entry entry to be translated.
     * @return string representation of the given entry.
     */
    public String storeEntry(MLSEntry entry) {
        Checks.checkNotNull(entry);
        // Facts go out in a fixed order (size, modify, create, type, unique id, permissions,
        // language, media type, charset), and each null property is left out.
        StringBuffer sb = new StringBuffer();
        if (entry.getSize() != null) {
            appendField(sizeFact, entry.getSize().toString(), sb);
        }
        if (entry.getLastModificationDate() != null) {
            appendField(modifyFact, formatDate(entry.getLastModificationDate()),
                    sb);
        }
        if (entry.getCreationDate() != null) {
            appendField(createFact, formatDate(entry.getCreationDate()), sb);
        }
        if (entry.getType() != null) {
            MLSEntry.Type type = entry.getType();
            // A type with a non-empty OS name is written as osName=name; otherwise only the name
            // is written. parseType reads both forms.
            appendField(typeFact, new StringBuilder().append(
                    type.getOsName().length() > 0 ? type.getOsName() + '='
                            : emptyString).append(
                                    type.getName()).toString(), sb);
        }
        if (entry.getUniqueId() != null) {
            appendField(uniqueIdFact, entry.getUniqueId(), sb);
        }
        if (entry.getPermissions() != null) {
            MLSEntry.Permissions perms = entry.getPermissions();
            appendField(permFact, formatPermissions(perms), sb);
        }
        if (entry.getLanguage() != null) {
            appendField(languageFact, entry.getLanguage(), sb);
        }
        if (entry.getMediaType() != null) {
            appendField(mediaTypeFact, entry.getMediaType(), sb);
        }
        if (entry.getCharset() != null) {
            appendField(charsetFact, entry.getCharset(), sb);
        }
        // Additional facts come after all the known facts and before the separating space.
        appendAdditionalFacts(entry.getAdditionalFacts(), sb);
        // The single space ends the facts; restoreEntry splits at the first space, so the pathname
        // itself may contain spaces.
        sb.append(spaceChar);
        sb.append(entry.getPathname());
        return sb.toString();
    }

    private void appendField(String name, String value, StringBuffer sb) {
        // Each field ends with the emptyString constant, the same delimiter restoreEntry passes to
        // StringUtils.split.
        sb.append(name).append(equalsChar).append(value).append(emptyString);
    }

    private void appendAdditionalFacts(Map facts, StringBuffer sb) {
        // Order follows the map's key iteration order, and entries with a null value are skipped.
        for (String key : (Set<String>) facts.keySet()) {
            String value = (String)facts.get(key);
            if (value != null) {
                appendField(key, value, sb);
            }
        }
    }

    /**
     * Parses string to entry.
     *
     * @param s string to be parsed.
     * @return entry created from the given string.
     */
    public MLSEntry restoreEntry(String s) {
        Checks.checkNotNull(s);
        // Only the first space counts: for an input whose first space is at index 7, the facts are
        // characters 0 to 6 and the pathname starts at index 8.
        int spaceIdx = s.indexOf(spaceChar);
        // The check requires at least one fact character before the space; a line starting with a
        // space, or one with no space (index -1), fails with messages[1].
        Checks.checkGreater(spaceIdx, 0L, messages[1]);
        String facts = s.substring(0, spaceIdx);
        String pathname = s.substring(spaceIdx + 1);
        MLSEntry result = new MLSEntry(pathname);
        String[] fs = StringUtils.split(facts, emptyString, false);
        for (int i = 0; i < fs.length; i = ++i) {
            // Trimming removes spaces or padding around each fact before the name is split from
            // the value.
            String line = fs[i].trim();
            int idx = line.indexOf(equalsChar);
            // Every fact must contain '='; an index of 0 passes and gives an empty key.
            Checks.checkAtLeast(idx, 0L, messages[0]);
            String key = line.substring(0, idx);
            // Only the first '=' divides the key from the value, so the value may hold more '='
            // characters.
            String val = line.substring(idx + 1);
            if (sizeFact.equalsIgnoreCase(key)) {
                // A non-numeric size value makes the Long constructor throw NumberFormatException.
                result.setSize(new Long(val));
            }
            else if (modifyFact.equalsIgnoreCase(key)) {
                result.setLastModificationDate(parseDate(val));
            }
            else if (createFact.equalsIgnoreCase(key)) {
                result.setCreationDate(parseDate(val));
            }
            else if (typeFact.equalsIgnoreCase(key)) {
                result.setType(parseType(val));
            }
            else if (uniqueIdFact.equalsIgnoreCase(key)) {
                result.setUniqueId(val);
            }
            else if (permFact.equalsIgnoreCase(key)) {
                // Lowercasing lets uppercase permission letters match the lowercase constants.
                result.setPermissions(parsePermissions(val.toLowerCase()));
            }
            else if (languageFact.equalsIgnoreCase(key)) {
                result.setLanguage(val);
            }
            else if (mediaTypeFact.equalsIgnoreCase(key)) {
                result.setMediaType(val);
            }
            else if (charsetFact.equalsIgnoreCase(key)) {
                result.setCharset(val);
            }
            else {
                // Unrecognised fact names are kept with their original case, so they can be
                // written out again by appendAdditionalFacts.
                result.setAdditionalFact(key, val);
            }
        }
        return result;
    }

    private String formatDate(Date date) {
        // The seconds pattern is chosen only when the millisecond part is zero: 2000 ms gives 0
        // and uses seconds, while 1500 ms gives 500 and uses milliseconds.
        DateFormat df = utc(new SimpleDateFormat(date.getTime() % 1000 == 0
                ? dateFormatSeconds : dateFormatMillis));
        return df.format(date);
    }

    // the facts' times are in UTC (RFC 3659)
    private static DateFormat utc(DateFormat format) {
        // A new SimpleDateFormat is made for each call, so no formatter state is shared between
        // calls or threads.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private Date parseDate(String s) {
        try {
            // The millisecond pattern is tried first; if it fails, the seconds pattern is tried
            // next.
            return utc(new SimpleDateFormat(dateFormatMillis)).parse(s);
        }
        catch (ParseException e) {
            try {
                return utc(new SimpleDateFormat(dateFormatSeconds)).parse(s);
            }
            catch (ParseException e2) {
                // When both patterns fail, the ParseException becomes an IllegalArgumentException
                // carrying messages[0].
                throw new IllegalArgumentException(messages[0]);
            }
        }
    }

    private MLSEntry.Type parseType(String s) {
        // The four standard types are matched by name, ignoring case, and the shared constants are
        // returned instead of new objects.
        if (MLSEntry.Type.FILE.getName().equalsIgnoreCase(s)) {
            return MLSEntry.Type.FILE;
        }
        if (MLSEntry.Type.CURRENT_DIRECTORY.getName()
                                                    .equalsIgnoreCase(s)) {
            return MLSEntry.Type.CURRENT_DIRECTORY;
        }
        if (MLSEntry.Type.PARENT_DIRECTORY.getName()
                                                    .equalsIgnoreCase(s)) {
            return MLSEntry.Type.PARENT_DIRECTORY;
        }
        if (MLSEntry.Type.DIRECTORY.getName().equalsIgnoreCase(s)) {
            return MLSEntry.Type.DIRECTORY;
        }
        // Any other value must be osName=name, split at the first '='; a value without '=' fails
        // the check with messages[0].
        int idx = s.indexOf(equalsChar);
        Checks.checkAtLeast(idx, 0L, messages[0]);
        String osName = s.substring(0, idx);
        String name = s.substring(idx + 1);
        return new MLSEntry.Type(osName, name);
    }

    private String formatPermissions(MLSEntry.Permissions permissions) {
        // Letters are written in a fixed order, a c d e f l m p r w, one for each flag that is
        // set; with no flags set the result is empty.
        StringBuffer sb = new StringBuffer();
        if (permissions.isFileAppendingAllowed()) {
            sb.append(appendPermission);
        }
        if (permissions.isFileCreationAllowed()) {
            sb.append(createPermission);
        }
        if (permissions.isDeletionAllowed()) {
            sb.append(deletePermission);
        }
        if (permissions.isDirectoryEnteringAllowed()) {
            sb.append(enterPermission);
        }
        if (permissions.isRenamingAllowed()) {
            sb.append(renamePermission);
        }
        if (permissions.isListingAllowed()) {
            sb.append(listPermission);
        }
        if (permissions.isDirectoryCreationAllowed()) {
            sb.append(mkdirPermission);
        }
        if (permissions.isDirectoryPurgingAllowed()) {
            sb.append(purgePermission);
        }
        if (permissions.isFileReadingAllowed()) {
            sb.append(readPermission);
        }
        if (permissions.isFileWritingAllowed()) {
            sb.append(writePermission);
        }
        return sb.toString();
    }

    private MLSEntry.Permissions parsePermissions(String perms) {
        MLSEntry.Permissions result = new MLSEntry.Permissions();
        // Order does not matter, repeated letters only set the same flag again, and unknown
        // characters are ignored; for example, "wr" sets reading and writing.
        for (int i = 0, length = perms.length(); i < length; i = ++i) {
            char c = perms.charAt(i);
            if (appendPermission == c) {
                result.setFileAppendingAllowed(true);
            }
            else if (createPermission == c) {
                result.setFileCreationAllowed(true);
            }
            else if (deletePermission == c) {
                result.setDeletionAllowed(true);
            }
            else if (enterPermission == c) {
                result.setDirectoryEnteringAllowed(true);
            }
            else if (renamePermission == c) {
                result.setRenamingAllowed(true);
            }
            else if (listPermission == c) {
                result.setListingAllowed(true);
            }
            else if (mkdirPermission == c) {
                result.setDirectoryCreationAllowed(true);
            }
            else if (purgePermission == c) {
                result.setDirectoryPurgingAllowed(true);
            }
            else if (readPermission == c) {
                result.setFileReadingAllowed(true);
            }
            else if (writePermission == c) {
                result.setFileWritingAllowed(true);
            }
        }
        return result;
    }

}
