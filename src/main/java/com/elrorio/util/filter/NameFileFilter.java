/*
 * Accepts only regular files whose bare name passes a PathFilter, so it can serve as a
 * java.io.FileFilter in directory listings. The name test depends on the static counter in
 * Filters: at zero, both the regular-file check and the name test apply; otherwise only the
 * regular-file check counts. toString can raise that counter when Message.flag is set, so a
 * toString call can change what later accept calls return.
 */
package com.elrorio.util.filter;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Checks;

import java.io.File;
import java.io.FileFilter;

public class NameFileFilter implements FileFilter {

    private final PathFilter filter;

    private static final String TO_STRING_PREFIX;

    // XOR-decodes the text constant
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters, so character 7 uses the same key as character
            // 2.
            switch (i % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        TO_STRING_PREFIX = new String(chars).intern();
    }

    public NameFileFilter(PathFilter filter) {
        Checks.checkNotNull(filter);
        this.filter = filter;
    }

    @Override
    public boolean accept(File file) {
        // Directories and other non-regular entries start out rejected.
        boolean accept = file.isFile();
        // With any non-zero counter this branch is skipped and the plain isFile result is
        // returned, whatever the name.
        if (Filters.counter == 0) {
            if (!accept) {
                return false;
            }
            // getName gives only the last path element, so the filter sees "a.txt" for /tmp/a.txt
            // and never the directory part.
            accept = filter.accepts(file.getName());
        }
        return accept;
    }

    @Override
    public String toString() {
        int counter = Filters.counter;
        String text = TO_STRING_PREFIX + filter + '}';
        // Filters.counter becomes the value read at entry plus one; the returned text is not
        // affected.
        if (Message.flag) {
            counter++;
            Filters.counter = counter;
        }
        return text;
    }
}
