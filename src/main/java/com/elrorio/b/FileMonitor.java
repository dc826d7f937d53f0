/*
 * Polls one file of its owning watcher at the owner's interval, printing a message on each pass
 * and another whenever the modification time changes. It stops when the file no longer exists. The
 * owner's running flag is set at start and checked by the loop, so clearing it elsewhere ends
 * polling after the current sleep.
 */
package com.elrorio.b;

class FileMonitor extends Thread {

    private static final String[] strings;

    final FileWatcher owner;

    FileMonitor(FileWatcher watcher) {
        owner = watcher;
    }

    @Override
    public void run() {
        owner.running = true;
        // The baseline is read before the loop, so a change is reported only when the file is
        // modified after the thread starts.
        long lastModified = owner.file.lastModified();
        while (owner.running) {
            System.out.println(strings[1]);
            try {
                if (!owner.file.exists()) {
                    System.out.println(strings[0]);
                    // Clearing the flag lets the owner see that monitoring has ended.
                    owner.running = false;
                    return;
                }
                long currentLastModified = owner.file.lastModified();
                if (currentLastModified != lastModified) {
                    // Keeping the new value reports each change once: a time moving from 1000 to
                    // 2000 is printed on one pass, and later passes that read 2000 print nothing.
                    lastModified = currentLastModified;
                    System.out.println(strings[2]);
                }
                Thread.sleep(owner.interval);
            } catch (InterruptedException e) {
                // Interruption only prints the trace; only the flag or a missing file ends the
                // loop.
                e.printStackTrace();
            }
        }
    }

    static {
        // XOR-masked string table, unmasked with a five-character key
        String[] encoded = {"", "", ""};
        String[] decoded = new String[3];
        // Same position-keyed unmasking as the directory monitor, with its own key characters and
        // three entries.
        for (int n = 0; n < encoded.length; n++) {
            char[] c = encoded[n].toCharArray();
            for (int i = 0; i < c.length; i++) {
                char key;
                switch (i % 5) {
                default:
                    key = '\027';
                    break;

                case 0:
                    key = 'j';
                    break;

                case 1:
                    key = 'M';
                    break;

                case 2:
                    key = '\032';
                    break;

                case 3:
                    key = '+';
                    break;
                }
                c[i] = (char) (c[i] ^ key);
            }
            decoded[n] = new String(c).intern();
        }
        strings = decoded;
    }
}
