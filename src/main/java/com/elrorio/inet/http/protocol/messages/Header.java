/*
 * Name and value of one header, both required non-null; values are stored untrimmed, so readers
 * trim them.
 */
package com.elrorio.inet.http.protocol.messages;

import com.elrorio.util.Checks;

/**
 * HTTP header: name and value.
 */
public class Header {

    public final String name;
    public final String value;

    public Header(String name, String value) {
        Checks.checkNotNull(name);
        this.name = name;
        Checks.checkNotNull(value);
        this.value = value;
    }
}
