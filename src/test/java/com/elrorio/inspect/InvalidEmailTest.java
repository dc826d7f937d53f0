package com.elrorio.inspect;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The messages' texts come from an emptied string table: what is left of them is the address part they name. */
class InvalidEmailTest {

    @Test
    void namesTheDomainOfAddressesWithDisplayNames() {
        // With a quoted display name, the message names only the domain, and getEmail returns the
        // input unchanged.
        InvalidEmailException quoted = new InvalidEmailException("\"Müller, Jörg\" <joerg@mail.example.com>",
                InvalidEmailException.INVALID_DOMAIN_ERROR);
        assertEquals("mail.example.com", quoted.getMessage());
        assertEquals("\"Müller, Jörg\" <joerg@mail.example.com>", quoted.getEmail());

        // A trailing comment is turned into a display name: getEmail returns "name <address>".
        InvalidEmailException comment = new InvalidEmailException("joerg@example.org (Jörg Müller)",
                InvalidEmailException.DENIED_DOMAIN_ERROR);
        assertEquals("example.org", comment.getMessage());
        assertEquals("Jörg Müller <joerg@example.org>", comment.getEmail());
    }
}
