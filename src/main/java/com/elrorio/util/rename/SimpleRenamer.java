/*
 * Strategy that claims the first unlocked resource whose name equals the target's name. It locks
 * that resource and sets the target's flag, changing no value. If none is found, a locked target
 * raises RenameException and an unlocked target returns with nothing changed. The request must be
 * a RenameTarget, or the cast throws ClassCastException.
 */
package com.elrorio.util.rename;

public class SimpleRenamer implements RenameStrategy {

    @Override
    public void apply(RenameRequest renameRequest, ResourceList resources) throws RenameException {
        boolean bl = Control.stopped;
        RenameTarget renameTarget = (RenameTarget)renameRequest;
        String string = renameTarget.getName();
        for (ResourceHandle resourceHandle : resources) {
            if (bl) {
                return;
            }
            // the first free entry carrying the name sets the flag and is taken
            if (!resourceHandle.isLocked() && string.equals(resourceHandle.getName())) {
                // The flag is set before the resource is locked. Both happen only for the first
                // match, so a later resource with the same name stays free for another request.
                renameTarget.setFlag();
                resourceHandle.lock();
                return;
            }
            if (bl) break;
        }
        // Reached only when no free resource with the target's name exists.
        this.ensureNotLocked(renameTarget);
    }

    private void ensureNotLocked(RenameTarget renameTarget) throws RenameException {
        if (renameTarget.isLocked()) {
            throw new RenameException(String.format(labels, renameTarget.getName()));
        }
    }

    private static final String labels;

    // decodes the message
    static {
        // Builds the single message once, at class load, by XORing each character with a key
        // chosen by its position modulo 5, then interning the result.
        char[] chars = "".toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0: {
                    key = 45;
                    break;
                }
                case 1: {
                    key = 33;
                    break;
                }
                case 2: {
                    key = 100;
                    break;
                }
                case 3: {
                    key = 113;
                    break;
                }
                default: {
                    key = 99;
                    break;
                }
            }
            chars[pos] = (char)(chars[pos] ^ key);
        }
        labels = new String(chars).intern();
    }
}
