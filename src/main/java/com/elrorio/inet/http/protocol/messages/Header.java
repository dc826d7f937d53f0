package com.elrorio.inet.http.protocol.messages;

import com.elrorio.util.Checks;

/**
 * HTTP header: name and value.
 */
public class Header {

    public final String name;
    public final String value;

    public Header(String name, String value) {
        Checks.checkNotNull((Object) name);
        this.name = name;
        Checks.checkNotNull((Object) value);
        this.value = value;
    }
}
