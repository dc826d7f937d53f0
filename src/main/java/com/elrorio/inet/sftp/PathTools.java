/*
 * Static helpers for slash-separated remote paths: resolve joins a relative path onto a base path,
 * and nameOf returns the last path element. Paths that isAbsolute accepts pass through resolve
 * untouched. Other paths, apart from the parent and current markers, may lose a two-character
 * prefix before concatPath joins them. concatPath handles the parent marker by dropping the base's
 * last element, and otherwise joins the two parts with one separator at the join.
 */
package com.elrorio.inet.sftp;

public class PathTools {

    public static final String FILE_SEPARATOR = "/";
    public static final String PARENT_PATH    = decode("");
    public static final String CURRENT_PATH   = ".";
    private static final String[] decodedStrings = { decode(""), decode(""), decode("") };

    public static String resolve(String basePath, String path) {
        if(isAbsolute(path)) {
            return path;
        }

        // The parent and current markers skip the prefix strip, so they still match exactly inside
        // concatPath.
        if(!PARENT_PATH.equals(path) && !CURRENT_PATH.equals(path)) {
            // A path starting with decodedStrings[2] loses its first two characters before
            // joining.
            if(path.startsWith(decodedStrings[2])) {
                path = path.substring(2);
            }
        }

        return concatPath(basePath, path);
    }

    /**
     * Returns everything after the last separator, so "/a/b.txt" gives "b.txt". A path with no
     * separator, or one ending in a separator such as "dir/", comes back unchanged.
     */
    public static String nameOf(String path) {
        int lastSeparatorIdx = path.lastIndexOf(FILE_SEPARATOR);
        if(lastSeparatorIdx < 0) {
            return path;
        }

        if(path.length() > lastSeparatorIdx + 1) {
            return path.substring(lastSeparatorIdx + 1);
        }

        return path;
    }

    /**
     * A path is absolute if it starts with the separator, starts with a letter and colon such as
     * "C:", starts with decodedStrings[0] or contains decodedStrings[1]. It is never absolute if
     * it starts with the parent or current marker.
     */
    private static boolean isAbsolute(String path) {
        return (path.startsWith(FILE_SEPARATOR) ||
                path.length() > 1 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':' ||
                path.startsWith(decodedStrings[0]) ||
                path.contains(decodedStrings[1])) &&
               !path.startsWith(PARENT_PATH) &&
               !path.startsWith(CURRENT_PATH);
    }

    private static String concatPath(String bp, String p) {
        if(PARENT_PATH.equals(p)) {
            // For a base ending in the separator, the search starts before that trailing
            // separator: "/a/b/" searches from index 3, finds index 2 and yields "/a".
            int lastInd = bp.endsWith(FILE_SEPARATOR) ?
                          bp.lastIndexOf(FILE_SEPARATOR, bp.length() - FILE_SEPARATOR.length() - 1) :
                          bp.lastIndexOf(FILE_SEPARATOR);
            // An index of 0 or -1 means no parent remains, so "/a" (index 0) yields the root "/".
            return lastInd > 0 ? bp.substring(0, lastInd) : FILE_SEPARATOR;
        }

        // Together these give a single separator at the join: "/a" plus "/b" becomes "/a/b", and
        // "/a/" plus "b" gives the same.
        bp = !bp.endsWith(FILE_SEPARATOR) ? bp + FILE_SEPARATOR : bp;
        p = p.startsWith(FILE_SEPARATOR) ? p.substring(FILE_SEPARATOR.length()) : p;

        return bp + p;
    }

    /**
     * Private because every member is static.
     */
    private PathTools() {

    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for(int k = 0; k < chars.length; k++) {
            int mask;
            // The mask cycles with period five: index 0 uses 89, index 6 uses 54, and so on.
            switch(k % 5) {
                case 0:
                    mask = 89;
                    break;
                case 1:
                    mask = 54;
                    break;
                case 2:
                    mask = 37;
                    break;
                case 3:
                    mask = 114;
                    break;
                default:
                    mask = 91;
                    break;
            }
            chars[k] = (char)(chars[k] ^ mask);
        }
        // Interning returns the pooled instance for equal contents.
        return new String(chars).intern();
    }
}
