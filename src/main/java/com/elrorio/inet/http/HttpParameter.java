package com.elrorio.inet.http;

import java.io.Serializable;

/**
 * A name and value sent with an HTTP request, in its query or form body.
 */
public class HttpParameter implements Serializable {

    private final String name;
    private final String value;

    /**
     * Name and value are kept as given, neither encoded nor checked for null.
     */
    public HttpParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** A parameter made from a name and value is not encoded yet: the request encodes it when sent. */
    public boolean isEncoded() {
        return false;
    }
}
