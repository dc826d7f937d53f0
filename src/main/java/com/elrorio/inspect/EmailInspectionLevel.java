package com.elrorio.inspect;

import java.io.Serializable;

/** How far {@link EmailInspector} checks an address: syntax, domain records, mail exchanger, or mailbox. */
public class EmailInspectionLevel implements Serializable {

    private final int level;

    /**
     * Package-private: only classes in this package create levels.
     */
    EmailInspectionLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
