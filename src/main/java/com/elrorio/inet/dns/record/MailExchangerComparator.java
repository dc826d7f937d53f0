package com.elrorio.inet.dns.record;

import java.util.Comparator;

/** Orders records by preference: mail exchangers first, the most preferred (lowest value) first among them. */
public class MailExchangerComparator implements Comparator<Object> {

    @Override
    public int compare(Object first, Object second) {
        return Integer.compare(preferenceOf(first), preferenceOf(second));
    }

    private static int preferenceOf(Object record) {
        // Anything but a MailExchanger ranks at Integer.MAX_VALUE, after every MX. Integer.compare
        // avoids the overflow that subtracting such values would risk.
        return record instanceof MailExchanger ? ((MailExchanger) record).getPreference() : Integer.MAX_VALUE;
    }
}
