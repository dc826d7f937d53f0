/*
 * Keeps one ResourceHandle per given name, in argument order, and iterates over them; a repeated
 * name gets a separate handle, and no names gives an empty list.
 */
package com.elrorio.util.rename;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ordered entries that {@link RenameStrategy RenameStrategies} take names and values from.
 */
public class ResourceList implements Iterable<ResourceHandle> {

    private final List<ResourceHandle> handles = new ArrayList<ResourceHandle>();

    public ResourceList(String... names) {
        for (String name : names) {
            handles.add(new ResourceHandle(name));
        }
    }

    @Override
    public Iterator<ResourceHandle> iterator() {
        // The iterator is the backing ArrayList's own, so its remove drops a handle.
        return handles.iterator();
    }
}
