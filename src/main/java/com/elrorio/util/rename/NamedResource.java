package com.elrorio.util.rename;

/**
 * {@link RenameTarget} that takes a new value from the entry following its name.
 */
public class NamedResource extends RenameTarget {

    /**
     * Stays null until setValue is called; the constructor never sets it.
     */
    private String value;

    public NamedResource(String name, boolean locked) {
        super(name, locked);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
