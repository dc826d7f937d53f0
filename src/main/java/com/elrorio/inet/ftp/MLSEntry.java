/*
 * Holds one machine-readable listing entry: a path name fixed at construction and a set of facts
 * that start out null and are filled in by setters as they are read. Facts without a field of
 * their own go into an ordered name-to-value map. The nested Type and Permissions classes carry
 * the values of the type and perm facts.
 */
package com.elrorio.inet.ftp;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One entry of an MLSD/MLST reply (RFC 3659): the path name and its facts.
 */
public final class MLSEntry {

    private final String pathname;
    /**
     * A Long rather than a long, so that null can mean the size fact was absent, as distinct from
     * a real size of 0.
     */
    private Long size;
    /**
     * Both dates stay null unless a setter is called, and no parsing happens in this class.
     */
    private Date lastModificationDate;
    private Date creationDate;
    private Type type;
    private String uniqueId;
    private Permissions permissions;
    private String language;
    private String mediaType;
    private String charset;
    /**
     * A LinkedHashMap, so iteration follows the order in which facts were first added. Setting a
     * name again replaces its value but keeps its first position: adding x=1, y=2 and then x=3
     * iterates as x=3, y=2.
     */
    private final Map additionalFacts = new LinkedHashMap();

    /**
     * The path name is the only value fixed here; it is stored as given, and null is not rejected.
     */
    public MLSEntry(String pathname) {
        this.pathname = pathname;
    }

    public String getPathname() {
        return pathname;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * Returns the map itself, not a copy, so changes made through it alter this entry.
     */
    public Map getAdditionalFacts() {
        return additionalFacts;
    }

    /**
     * Stores the value under the name exactly as given, with no case folding, so names that differ
     * only in case stay separate entries.
     */
    public void setAdditionalFact(String name, String value) {
        additionalFacts.put(name, value);
    }

    /**
     * The value of the "type" fact; an OS-specific type carries its OS name.
     */
    public static final class Type {

        /**
         * Shared instances with an empty OS name for the four standard types. Type does not
         * override equals, so a Type built with the same names is a different object and fails
         * both == and equals against these constants.
         */
        public static final Type FILE = new Type("", "file");
        public static final Type CURRENT_DIRECTORY = new Type("", "cdir");
        public static final Type PARENT_DIRECTORY = new Type("", "pdir");
        public static final Type DIRECTORY = new Type("", "dir");

        private final String osName;
        private final String name;

        /**
         * The public constructor lets OS-specific types be made with a non-empty OS name, and
         * neither argument is checked.
         */
        public Type(String osName, String name) {
            this.osName = osName;
            this.name = name;
        }

        public String getOsName() {
            return osName;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The value of the "perm" fact.
     */
    public static final class Permissions {

        /**
         * Each flag is false until its setter is called, so a fresh Permissions allows nothing.
         * The class only records the flags and enforces none of them.
         */
        private boolean fileAppendingAllowed;
        private boolean fileCreationAllowed;
        private boolean deletionAllowed;
        private boolean directoryEnteringAllowed;
        private boolean renamingAllowed;
        private boolean listingAllowed;
        private boolean directoryCreationAllowed;
        private boolean directoryPurgingAllowed;
        private boolean fileReadingAllowed;
        private boolean fileWritingAllowed;

        public boolean isFileAppendingAllowed() {
            return fileAppendingAllowed;
        }

        public void setFileAppendingAllowed(boolean allowed) {
            this.fileAppendingAllowed = allowed;
        }

        public boolean isFileCreationAllowed() {
            return fileCreationAllowed;
        }

        public void setFileCreationAllowed(boolean allowed) {
            this.fileCreationAllowed = allowed;
        }

        public boolean isDeletionAllowed() {
            return deletionAllowed;
        }

        public void setDeletionAllowed(boolean allowed) {
            this.deletionAllowed = allowed;
        }

        public boolean isDirectoryEnteringAllowed() {
            return directoryEnteringAllowed;
        }

        public void setDirectoryEnteringAllowed(boolean allowed) {
            this.directoryEnteringAllowed = allowed;
        }

        public boolean isRenamingAllowed() {
            return renamingAllowed;
        }

        public void setRenamingAllowed(boolean allowed) {
            this.renamingAllowed = allowed;
        }

        public boolean isListingAllowed() {
            return listingAllowed;
        }

        public void setListingAllowed(boolean allowed) {
            this.listingAllowed = allowed;
        }

        public boolean isDirectoryCreationAllowed() {
            return directoryCreationAllowed;
        }

        public void setDirectoryCreationAllowed(boolean allowed) {
            this.directoryCreationAllowed = allowed;
        }

        public boolean isDirectoryPurgingAllowed() {
            return directoryPurgingAllowed;
        }

        public void setDirectoryPurgingAllowed(boolean allowed) {
            this.directoryPurgingAllowed = allowed;
        }

        public boolean isFileReadingAllowed() {
            return fileReadingAllowed;
        }

        public void setFileReadingAllowed(boolean allowed) {
            this.fileReadingAllowed = allowed;
        }

        public boolean isFileWritingAllowed() {
            return fileWritingAllowed;
        }

        public void setFileWritingAllowed(boolean allowed) {
            this.fileWritingAllowed = allowed;
        }
    }
}
