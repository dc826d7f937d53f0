/*
 * Holds one entry of a remote directory listing as a mutable bean: name, link target, directory
 * and link flags, size, date, read and write flags, and a year flag. The nested NaturalComparator
 * puts directories first and then orders by exact filename. The two Filter constants split entries
 * into directories and everything else. A static block builds the label table once at class load,
 * and toString joins those labels with the field values into one line.
 */
package com.elrorio.filetransfer;

import java.util.Comparator;
import java.util.Date;

public class FileTransferRemoteFile {
	/**
	 * Filled once by the static initializer with nine labels; toString reads them by fixed index
	 * rather than in fill order, so a change to the table must be matched in both places.
	 */
	private static final String[] strings;

	private String filename;
	private String linkTarget;
	private boolean directory;
	private boolean link;
	private long filesize;
	private Date fileDate;
	private boolean readable;
	private boolean writable;
	private boolean yearSet;
	/**
	 * Accepts any entry whose directory flag is false, which includes links unless they are also
	 * flagged as directories.
	 */
	public static final Filter FILE_FILTER = new Filter(){
		public boolean accept(FileTransferRemoteFile file) {
			return (!file.isDirectory());
		}
	};
	public static final Filter DIRECTORY_FILTER = new Filter(){
		public boolean accept(FileTransferRemoteFile file) {
			return (file.isDirectory());
		}
	};

	public FileTransferRemoteFile(String filename, String linkTarget,
			boolean directory, boolean link, long filesize, Date fileDate, boolean readable, boolean writable,
			boolean yearSet) {
		this.filename = filename;
		this.linkTarget = linkTarget;
		this.directory = directory;
		this.link = link;
		this.filesize = filesize;
		this.fileDate = fileDate;
		this.readable = readable;
		this.writable = writable;
		this.yearSet = yearSet;
	}

	/**
	 * Same as the full constructor, with the year flag left false.
	 */
	public FileTransferRemoteFile(String filename, String linkTarget,
			boolean directory, boolean link, long filesize, Date fileDate, boolean readable, boolean writable) {
		this(filename, linkTarget, directory, link, filesize, fileDate, readable, writable, false);
	}

	/**
	 * Empty entry meant to be filled through the setters: null name, link target and date, zero
	 * size, and readable and writable both preset to true.
	 */
	public FileTransferRemoteFile() {
		this(null, null, false, false, 0, null, true, true, false);
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getLinkTarget() {
		return linkTarget;
	}

	public void setLinkTarget(String linkTarget) {
		this.linkTarget = linkTarget;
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

	public void setLink(boolean link) {
		this.link = link;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public Date getFileDate() {
		return fileDate;
	}

	public void setFileDate(Date fileDate) {
		this.fileDate = fileDate;
	}

	public boolean isReadable() {
		return readable;
	}

	public void setReadable(boolean readable) {
		this.readable = readable;
	}

	public boolean isWritable() {
		return writable;
	}

	public void setWritable(boolean writable) {
		this.writable = writable;
	}

	public boolean isHidden() {
		return filename.startsWith("");
	}

	public boolean getIsYearSet() {
		return yearSet;
	}

	public void setIsYearSet(boolean yearSet) {
		this.yearSet = yearSet;
	}

	/**
	 * String concatenation prints null fields as the text "null" instead of failing; the name and
	 * the link target are each followed by a closing quote.
	 */
	public String toString() {
		return strings[2] + filename + '\'' +
				strings[3] + linkTarget + '\'' +
				strings[1] + directory +
				strings[8] + link +
				strings[6] + filesize +
				strings[4] + fileDate +
				strings[0] + readable +
				strings[7] + writable +
				strings[5] + yearSet +
				'}';
	}

	/**
	 * Example: a directory "zeta" sorts before a file "alpha"; between two files, "B" comes before
	 * "a" because compareTo compares char codes (66 against 97). Both filenames must be non-null,
	 * or compareTo throws NullPointerException.
	 */
	public static class NaturalComparator implements Comparator<FileTransferRemoteFile> {
		public int compare(FileTransferRemoteFile file1, FileTransferRemoteFile file2) {
			// Directories sort before files
			if (file1.directory && !file2.directory) {
				return -1;
			}
			if (!file1.directory && file2.directory) {
				return 1;
			}

			// Reached only when both entries have the same directory flag, so the name alone
			// decides; equal names give 0.
			return file1.filename.compareTo(file2.filename);
		}
	}

	/**
	 * Predicate behind FILE_FILTER and DIRECTORY_FILTER; returning true keeps the entry.
	 */
	public interface Filter {
		boolean accept(FileTransferRemoteFile file);
	}

    // Decodes the string table used by toString()
    static {
        String[] values = new String[9];
        int index = 0;
        String encoded = "";
        int step = -1;
        // Each pass XORs the current text with a key chosen by character position modulo 5, stores
        // the result at index, then sets up the next slot; step -1 (default) fills slot 0, steps 0
        // to 6 fill slots 1 to 7, and step 7 fills slot 8, leaves the switch, and the break after
        // it ends the loop.
        do {
            String current = encoded;
            char chars[] = current.toCharArray();
            for(int k = 0, l = chars.length; k < l; k++)
                chars[k] ^=
                    k % 5 != 0 ? k % 5 != 2 ? k % 5 != 1 ? k % 5 != 3 ? 64 : 50 : 20 : 120 : 15;

            // intern makes each label the canonical String instance for its text.
            String decoded = (new String(chars)).intern();
            switch(step) {
            default:
                values[index] = decoded;
                index = 1;
                encoded = "";
                step = 0;
                continue;

            case 0:
                values[index] = decoded;
                index = 2;
                encoded = "";
                step = 1;
                continue;

            case 1:
                values[index] = decoded;
                index = 3;
                encoded = "";
                step = 2;
                continue;

            case 2:
                values[index] = decoded;
                index = 4;
                encoded = "";
                step = 3;
                continue;

            case 3:
                values[index] = decoded;
                index = 5;
                encoded = "";
                step = 4;
                continue;

            case 4:
                values[index] = decoded;
                index = 6;
                encoded = "";
                step = 5;
                continue;

            case 5:
                values[index] = decoded;
                index = 7;
                encoded = "";
                step = 6;
                continue;

            case 6:
                values[index] = decoded;
                index = 8;
                encoded = "";
                step = 7;
                continue;

            case 7:
                values[index] = decoded;
                break;
            }
            break;
        } while(true);
        strings = values;
    }
}
