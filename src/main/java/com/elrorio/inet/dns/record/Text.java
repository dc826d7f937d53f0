/*
 * Holds a DNS text-style record as an ordered list of strings. decode pulls strings from the
 * DnsInputStream until readString returns null, appending each one to a Vector. getTexts exposes
 * them as an Enumeration, and toString joins them after the record name. Both loops also stop
 * after the first element when the shared DnsRecord.earlyExit flag is set. The static block builds
 * the two-entry string table that supplies the join separator and the name suffix.
 */
package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class Text extends DnsRecord {
    private static final String[] strings;
    /**
     * Strings kept in arrival order; the list is empty until decode runs and is never cleared, so
     * a second decode appends to the first.
     */
    private Vector texts = new Vector();

    public Text() {
    }

    @Override
    protected void decode(DnsInputStream in) throws IOException {
        // Snapshot of the shared flag; when it is true the loop stops after adding one string.
        boolean earlyExit = DnsRecord.earlyExit;
        String text;
        do {
            text = in.readString();
            // A null return ends the list, and the null itself is not stored.
            if (text == null) {
                break;
            }

            this.texts.addElement(text);
        } while(!earlyExit);

    }

    public Enumeration getTexts() {
        return this.texts.elements();
    }

    @Override
    public String toString() {
        // With earlyExit set, only the first string is appended.
        boolean earlyExit = DnsRecord.earlyExit;
        StringBuffer sb = new StringBuffer();
        int i = 0;

        while(i < this.texts.size()) {
            // strings[0] goes only between entries, so texts a and b give a, separator, b, with
            // nothing at either end.
            if (i > 0) {
                sb.append(strings[0]);
            }

            sb.append(this.texts.elementAt(i));
            ++i;
            if (earlyExit) {
                break;
            }
        }

        return this.getRecordName() + strings[1] + sb;
    }

    // Decodes the XOR-masked string table.
    static {
        String[] table = new String[2];
        char[] chars = "".toCharArray();
        byte stage = -1;
        int index = 0;
        int len = chars.length;

        decoding:
        while(true) {
            while(len > index) {
                char c = chars[index];
                byte b = -1;
                switch(index % 5) {
                    case 0:
                        b = 79;
                        break;
                    case 1:
                        b = 54;
                        break;
                    case 2:
                        b = 57;
                        break;
                    case 3:
                        b = 34;
                        break;
                    default:
                        b = 65;
                }

                chars[index] = (char)(c ^ b);
                ++index;
                len = chars.length;
            }

            // Each pass interns its text, and the stage picks the slot: the first pass (stage -1)
            // fills table[0], and the second fills table[1] and publishes the array to strings.
            String r = (new String(chars)).intern();
            switch(stage) {
                case 0:
                    table[1] = r;
                    strings = table;
                    break decoding;
                default:
                    table[0] = r;
                    chars = "".toCharArray();
                    stage = 0;
                    index = 0;
                    len = chars.length;
            }
        }
    }
}
