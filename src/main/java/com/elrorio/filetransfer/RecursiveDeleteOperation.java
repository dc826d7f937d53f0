/*
 * Deletes a remote directory and everything under it over a FileTransfer, connecting first when
 * the transfer is not connected. applyTo stores the transfer in a field so the recursive helper
 * can reach it, then walks depth first. At each level it changes into the directory, deletes each
 * plain file and recurses into each subdirectory. It then changes back to the directory it started
 * in and only then removes the now-emptied directory. Directory entries named "." or
 * SKIPPED_DIR_NAME are neither descended into nor deleted.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.Checks;

import java.util.Enumeration;

public class RecursiveDeleteOperation implements FileTransferOperation {

    private final String path;
    private FileTransfer transfer;
    /**
     * Name of a directory entry that the walk skips, alongside the "." entry.
     */
    private static final String SKIPPED_DIR_NAME;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        SKIPPED_DIR_NAME = new String(chars).intern();
    }

    public RecursiveDeleteOperation(String path) {
        Checks.checkNotNull(path);
        this.path = path;
    }

    @Override
    public RecursiveDeleteOperation applyTo(FileTransfer transfer) throws FileTransferException {
        Checks.checkNotNull(transfer);
        // Kept in a field because deleteRecursive calls itself and reads the transfer from here
        // instead of taking it as a parameter.
        this.transfer = transfer;
        ensureConnected();
        deleteRecursive(path);
        return this;
    }

    private void ensureConnected() throws FileTransferException {
        FileTransfer transfer = this.transfer;
        if (!transfer.isConnected()) {
            this.transfer.connect();
        }
    }

    private void deleteRecursive(String path) throws FileTransferException {
        // Remembered so the working directory goes back to where it was before path itself is
        // deleted. deleteDir then runs from that restored directory.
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
                // Skipping "." stops the walk from re-entering the same directory without end.
                if (SKIPPED_DIR_NAME.equals(filenameString) || currentDirString.equals(filenameString)) {
                    continue;
                }
                b = file.isDirectory();
            } else {
                b = file.isDirectory();
            }
            // b repeats isDirectory in both branches, so directories recurse and every other entry
            // is deleted as a file.
            if (b) {
                // Passed as the bare entry name, so it is resolved from the directory just
                // entered. The inner call restores this directory before returning.
                deleteRecursive(filenameString);
            } else {
                transfer.deleteFile(filenameString);
            }
        }
        transfer.setDir(oldDirPath);
        transfer.deleteDir(path);
    }
}
