/*
 * Splits a header's address list into EmailAddress objects, kept in order, in one scan that tracks
 * quoting and bracket depth.
 */
package com.elrorio.inet.email;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The comma-separated e-mail addresses of a header such as To or Cc.
 */
public class EmailAddressList implements Serializable {
    private Vector addresses = new Vector();

    /** Splits at commas that stand outside quotes, angle brackets and comments. */
    public EmailAddressList(String list) {
        boolean quoted = false;
        int depth = 0;
        int start = 0;

        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            // Inside quotes a backslash skips the next character, so an escaped quote does not end
            // the quoted name.
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == '<' || c == '(')) {
                depth++;
            } else if (!quoted && (c == '>' || c == ')') && depth > 0) {
                // A closing bracket without an opener is ignored, so depth never drops below zero.
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                this.add(list.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last separating comma, or the whole text when there is none, is the
        // final address.
        this.add(list.substring(start));
    }

    private void add(String address) {
        if (address.trim().length() > 0) {
            this.addresses.addElement(new EmailAddress(address));
        }
    }

    public Enumeration getEmailAddresses() {
        return this.addresses.elements();
    }
}
