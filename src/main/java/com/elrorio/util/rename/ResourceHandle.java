package com.elrorio.util.rename;

/**
 * Entry of a {@link ResourceList}; locked once a rename has taken it.
 */
public class ResourceHandle {

    private final String name;
    /**
     * Starts unlocked; nothing in this class ever unlocks it again.
     */
    private boolean locked;

    public ResourceHandle(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isLocked() {
        return locked;
    }

    public void lock() {
        locked = true;
    }
}
