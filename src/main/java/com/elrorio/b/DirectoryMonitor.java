/*
 * Polls each directory of its owning watcher on a background thread, waiting the owner's interval
 * between passes. On each pass it prints a message for every file that appeared, every file that
 * disappeared, and every file whose modification time changed since the previous pass. Three
 * arrays of maps, indexed in step with owner.directories, hold the current listing, the previous
 * listing and the previous modification times. After each comparison the current listing is copied
 * into both previous maps. The loop has no exit, and its messages come from a string table built
 * when the class loads.
 */
package com.elrorio.b;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class DirectoryMonitor extends Thread {

    /**
     * Per directory, file name to File for the pass in progress; only regular files are added, so
     * subdirectories are never tracked.
     */
    private Map[] scanned;

    /**
     * Per directory, the listing from the previous pass; it starts empty, so the first pass
     * reports every existing file as new.
     */
    private Map[] known;

    /**
     * Per directory, name to modification time from the previous pass; it is rebuilt from the same
     * listing as known, so the lookup in the comparison loop finds a value.
     */
    private Map[] timestamps;

    private static final String[] strings;

    final DirectoryWatcher owner;

    /**
     * Only the arrays are sized here; their maps are created in run, so they stay null until the
     * thread starts.
     */
    DirectoryMonitor(DirectoryWatcher owner0) {
        owner = owner0;
        scanned = new HashMap[owner.directories.length];
        known = new HashMap[owner.directories.length];
        this.timestamps = new HashMap[owner.directories.length];
    }

    @Override
    public void run() {
        owner.running = true;
        for (int i = 0; i < owner.directories.length; i++) {
            this.scanned[i] = new HashMap();
            this.known[i] = new HashMap();
            this.timestamps[i] = new HashMap();
        }
        while (true) {
            System.out.println(strings[2]);
            for (int i = 0; i < owner.directories.length; i++) {
                // listFiles gives null for a path that is not a readable directory; scanned then
                // stays empty and every known file is reported as removed.
                File[] files = owner.directories[i].listFiles();
                this.scanned[i].clear();
                if (files != null) {
                    for (int f = 0; f < files.length; f++) {
                        if (files[f].isFile()) {
                            this.scanned[i].put(files[f].getName(), files[f]);
                        }
                    }
                }
                for (String file : (Set<String>) this.scanned[i].keySet()) {
                    if (!this.known[i].containsKey(file)) {
                        System.out.println(strings[1]);
                    }
                }
                // Example: if the last pass saw a.txt and b.txt and this one sees b.txt and c.txt,
                // then c.txt was reported new above, a.txt is reported removed, and b.txt is
                // compared by timestamp.
                for (String file : (Set<String>) this.known[i].keySet()) {
                    if (!this.scanned[i].containsKey(file)) {
                        System.out.println(strings[3]);
                        // a removed file has nothing left to compare
                        continue;
                    }
                    File knownFile = (File) this.scanned[i].get(file);
                    long timestamp = ((Long) this.timestamps[i].get(file)).longValue();
                    if (timestamp != knownFile.lastModified()) {
                        System.out.println(strings[0]);
                    }
                }
                // Replacing the previous state only after both comparisons keeps it intact while
                // they run.
                this.known[i].clear();
                this.known[i].putAll(this.scanned[i]);
                this.timestamps[i].clear();
                for (String file : (Set<String>) this.scanned[i].keySet()) {
                    File knownFile = (File) this.scanned[i].get(file);
                    this.timestamps[i].put(file, Long.valueOf(knownFile.lastModified()));
                }
            }
            try {
                Thread.sleep(owner.interval);
            } catch (InterruptedException e) {
                // An interrupt does not end polling; the next pass starts at once.
                e.printStackTrace();
            }
        }
    }

    static {
        // XOR-masked string table, unmasked with a five-character key
        String[] encoded = {"", "", "", ""};
        // Entry n becomes strings[n]; the key character depends on position mod 5, so positions 0
        // and 5 share a key.
        String[] decoded = new String[4];
        for (int n = 0; n < encoded.length; n++) {
            char[] c = encoded[n].toCharArray();
            for (int i = 0; i < c.length; i++) {
                char key;
                switch (i % 5) {
                default:
                    key = '_';
                    break;

                case 0:
                    key = '3';
                    break;

                case 1:
                    key = 'P';
                    break;

                case 2:
                    key = 'A';
                    break;

                case 3:
                    key = 'A';
                    break;
                }
                c[i] = (char) (c[i] ^ key);
            }
            decoded[n] = new String(c).intern();
        }
        strings = decoded;
    }
}
