/*
 * Holds a rename request: a non-null name, a locked setting fixed at construction, and a flag that
 * rename strategies can set and clear. It implements the flag part of RenameRequest. SimpleRenamer
 * sets the flag when it claims a matching resource, and a locked target makes a failed search
 * throw. copy goes through the copy constructor, so the copy's flag can change without affecting
 * the original.
 */
package com.elrorio.util.rename;

import com.elrorio.util.Checks;

public class RenameTarget implements RenameRequest {

    private final String name;
    private final boolean locked;
    private boolean flagged;

    public RenameTarget(String name, boolean locked, boolean flagged) {
        // The name is passed to Checks.checkNotNull before any field is assigned.
        Checks.checkNotNull(name);

        this.name = name;
        this.locked = locked;
        this.flagged = flagged;
    }

    /**
     * A target made this way starts with its flag cleared.
     */
    public RenameTarget(String name, boolean locked) {
        this(name, locked, false);
    }

    /**
     * Copies by going through the main constructor, so the name check runs again. The flag is
     * copied as it is at that moment.
     */
    public RenameTarget(RenameTarget that) {
        this(that.name, that.locked, that.flagged);
    }

    public String getName() {
        return name;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public void clearFlag() {
        this.flagged = false;
    }

    /**
     * Called by SimpleRenamer once a matching free resource has been locked for this target.
     */
    public void setFlag() {
        this.flagged = true;
    }

    /**
     * Returns a separate object with the same name, locked setting and current flag. Later setFlag
     * or clearFlag calls affect only one of the two.
     */
    public RenameTarget copy() {
        return new RenameTarget(this);
    }

    @Override
    public String toString() {
        // The name is followed by a closing quote, and the locked and flagged values follow their
        // labels from the strings table.
        return strings[1] + name + '\'' +
                strings[2] + locked +
                strings[0] + flagged +
                '}';
    }

    private static final String[] strings;

    // decodes the label table
    static {
        // Three passes fill slot 0, then slot 1, then slot 2, as step moves from -1 to 0 to 1.
        // Each character is XORed with a key picked by its position modulo 5, and strings is set
        // only after the last pass.
        String[] decoded = new String[3];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int step = -1;
        while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0: {
                        key = 48;
                        break;
                    }
                    case 1: {
                        key = 72;
                        break;
                    }
                    case 2: {
                        key = 23;
                        break;
                    }
                    case 3: {
                        key = 54;
                        break;
                    }
                    default: {
                        key = 10;
                        break;
                    }
                }
                chars[pos] = (char)(chars[pos] ^ key);
            }
            String value = new String(chars).intern();
            switch (current) {
                case 0:
                    target[index] = value;
                    target = decoded;
                    index = 2;
                    encoded = "";
                    step = 1;
                    continue;
                case 1:
                    target[index] = value;
                    strings = decoded;
                    break;
                default:
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    encoded = "";
                    step = 0;
                    continue;
            }
            break;
        }
    }
}
