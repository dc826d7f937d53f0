package com.elrorio.inet.email;

import java.io.Serializable;
import java.util.regex.Pattern;

/** One e-mail address as written in a header: {@code user@domain}, {@code Name <user@domain>} or {@code user@domain (Name)}. */
public class EmailAddress implements Serializable {
    private static final String ATOM = "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+";
    private static final String LABEL = "[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?";
    /**
     * Local part: dot-separated atoms, or a quoted string in which a backslash escapes one
     * character. Domain: two or more labels that start and end with a letter or digit, or four
     * bracketed groups of 1 to 3 digits.
     */
    private static final Pattern VALID = Pattern.compile(
            "(" + ATOM + "(\\." + ATOM + ")*|\"([^\"\\\\]|\\\\.)*\")"
            + "@(" + LABEL + "(\\." + LABEL + ")+|\\[[0-9]{1,3}(\\.[0-9]{1,3}){3}\\])");

    private String name;
    private String email;

    public EmailAddress(String address) {
        // null is read as empty, which gives an empty address that isValid refuses.
        String text = address == null ? "" : address.trim();
        int open = text.lastIndexOf('<');
        int close = text.lastIndexOf('>');

        if (open != -1 && close > open) {
            this.name = text.substring(0, open).trim();
            this.email = text.substring(open + 1, close).trim();
        } else if (text.endsWith(")") && text.indexOf('(') != -1) {
            int comment = text.indexOf('(');
            this.name = text.substring(comment + 1, text.length() - 1).trim();
            this.email = text.substring(0, comment).trim();
        } else {
            this.name = "";
            this.email = text;
        }
    }

    /** The display name as written, quotes included; empty if there is none. */
    public String getName() {
        return this.name;
    }

    public String getEmail() {
        return this.email;
    }

    /** The part after the last '@'; empty if there is none. */
    public String getDomain() {
        return this.email.substring(this.email.lastIndexOf('@') + 1);
    }

    /** Tells whether the address is well formed: a local part, '@' and a domain of at least two labels. */
    public boolean isValid() {
        return VALID.matcher(this.email).matches();
    }

    @Override
    public String toString() {
        // An address read in the comment form is written back in the angle form.
        return this.name.length() == 0 ? this.email : this.name + " <" + this.email + ">";
    }
}
