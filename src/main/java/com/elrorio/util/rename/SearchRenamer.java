/*
 * Rename strategy that looks for an unlocked resource whose name equals the request's name and
 * takes the resource right after it as the new value. When it finds one, it checks that the value
 * resource is unlocked, calls setValue on the request with that resource's name, and locks both
 * resources so later requests pass over them. If no such pair exists, the request fails only when
 * it is itself locked. The request must be a NamedResource.
 */
package com.elrorio.util.rename;

import java.util.Iterator;

public class SearchRenamer implements RenameStrategy {

    @Override
    public void apply(RenameRequest renameRequest, ResourceList resources) throws RenameException {
        boolean bl = Control.stopped;
        // A request that is not a NamedResource throws ClassCastException here, before the list is
        // read.
        NamedResource namedResource = (NamedResource)renameRequest;
        String string = namedResource.getName();
        Iterator<ResourceHandle> iterator = resources.iterator();
        while (iterator.hasNext()) {
            ResourceHandle resourceHandle = iterator.next();
            if (bl) {
                return;
            }
            // a free entry carrying the name takes the entry after it as the new value
            if (!resourceHandle.isLocked() && string.equals(resourceHandle.getName()) && iterator.hasNext()) {
                // The value resource is taken from the same iterator. A matching resource at the
                // end of the list has no partner, so the scan goes on past it.
                ResourceHandle valueHandle = iterator.next();
                // The value resource is checked first, and setValue runs before anything is
                // locked. So a locked value resource, or a failed setValue, raises RenameException
                // with both resources left unlocked.
                this.ensureUnlocked(namedResource, valueHandle);
                this.renameTo(namedResource, valueHandle.getName());
                // Both resources are locked only after a successful rename. Example: for the list
                // [a, x, a, y] with none locked, a request named a gets x and locks the first
                // pair. A second request named a then matches the third resource and gets y.
                resourceHandle.lock();
                valueHandle.lock();
                return;
            }
            if (bl) break;
        }
        // Reached when no usable pair was found. A locked request throws, and an unlocked one
        // returns with its value unchanged.
        this.ensureNotLocked(namedResource);
    }

    private void ensureUnlocked(NamedResource namedResource, ResourceHandle resourceHandle) throws RenameException {
        if (resourceHandle.isLocked()) {
            throw new RenameException(String.format(strings[0], namedResource.getName()));
        }
    }

    private void renameTo(NamedResource namedResource, String string) throws RenameException {
        try {
            namedResource.setValue(string);
        } catch (Exception e) {
            // Any exception from setValue becomes a RenameException whose message is built from
            // the request's name.
            throw new RenameException(String.format(strings[2], namedResource.getName()));
        }
    }

    private void ensureNotLocked(NamedResource namedResource) throws RenameException {
        if (namedResource.isLocked()) {
            throw new RenameException(String.format(strings[1], namedResource.getName()));
        }
    }

    private static final String[] strings;

    // decodes the message table
    static {
        // The message table is filled in three passes, slot 0, then 1, then 2, as step goes -1, 0,
        // 1. Each character is XORed with a key that cycles every five positions, and strings is
        // assigned only after the last pass.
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
                        key = 28;
                        break;
                    }
                    case 1: {
                        key = 20;
                        break;
                    }
                    case 2: {
                        key = 42;
                        break;
                    }
                    case 3: {
                        key = 71;
                        break;
                    }
                    default: {
                        key = 23;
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
