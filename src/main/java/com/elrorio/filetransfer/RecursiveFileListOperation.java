/*
 * Collects every non-directory entry under a start directory of a FileTransfer into a list,
 * connecting first when needed. applyTo creates a fresh list on each call and walks depth first.
 * collectFiles changes into each directory and lists it. It rewrites each file's name into a
 * formatted string built from the directory path, the prefix and the bare name, appends the file,
 * and recurses into subdirectories. Around each recursion it returns to the directory it came from
 * and then back again, so every level ends in the directory where it began. files returns the list
 * from the latest applyTo, or null before the first.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.Checks;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class RecursiveFileListOperation implements FileTransferOperation {

    private final String startDir;
    private final String prefix;
    private FileTransfer transfer;
    /**
     * Filled in walk order: a subdirectory's files appear at the point where that directory shows
     * up in its parent's listing.
     */
    private List<FileTransferRemoteFile> files;
    private static final String[] STRINGS;

    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 31;
                        break;
                    case 1:
                        key = 100;
                        break;
                    case 2:
                        key = 28;
                        break;
                    case 3:
                        key = 41;
                        break;
                    default:
                        key = 82;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    public RecursiveFileListOperation(String startDir, String prefix) {
        Checks.checkNotNull(startDir);
        this.startDir = startDir;
        Checks.checkNotNull(prefix);
        this.prefix = prefix;
    }

    @Override
    public RecursiveFileListOperation applyTo(FileTransfer transfer) throws FileTransferException {
        Checks.checkNotNull(transfer);
        this.transfer = transfer;
        ensureConnected();
        // Replaced on each call, so a list returned earlier by files is not touched by later runs.
        files = new LinkedList<FileTransferRemoteFile>();
        collectFiles(startDir);
        return this;
    }

    public List<FileTransferRemoteFile> files() {
        return files;
    }

    private void ensureConnected() throws FileTransferException {
        FileTransfer transfer = this.transfer;
        if (!transfer.isConnected()) {
            this.transfer.connect();
        }
    }

    private void collectFiles(String path) throws FileTransferException {
        String oldDirPath = transfer.getDir();
        transfer.setDir(path);

        String filenameString;
        String currentDirString = ".";
        Enumeration e = transfer.getDirListing();
        while(e.hasMoreElements()) {
            FileTransferRemoteFile file = (FileTransferRemoteFile)e.nextElement();
            filenameString = file.getFilename();
            boolean b;
            if (file.isDirectory()) {
                // "." and STRINGS[1] are skipped so the walk does not loop back into the current
                // directory.
                if (STRINGS[1].equals(filenameString) || currentDirString.equals(filenameString)) {
                    continue;
                }
                b = file.isDirectory();
            } else {
                b = file.isDirectory();
            }
            if (b) {
                // Going back to the caller's directory first makes the joined path resolve the
                // same way path itself did. For example, from start dir "a", entry "b" recurses
                // with "a/b".
                transfer.setDir(oldDirPath);
                collectFiles(path + "/" + filenameString);
                // Restores this level's directory so the working directory matches path while the
                // rest of the listing is processed.
                transfer.setDir(path);
            } else {
                // The file object from the listing is changed in place. Its name becomes the
                // STRINGS[0] pattern filled with the directory path, the prefix and the original
                // name.
                file.setFilename(String.format(STRINGS[0], path, prefix, file.getFilename()));
                files.add(file);
            }
        }
        // Each call ends in the directory it started in, which is what lets the caller's
        // setDir(path) after a recursion line up.
        transfer.setDir(oldDirPath);
    }
}
