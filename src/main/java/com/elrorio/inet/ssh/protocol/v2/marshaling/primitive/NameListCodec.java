/*
 * Converts between comma-separated name lists and List<String>, built on StringCodec's US-ASCII
 * and UTF-8 string reads and writes. Reading decodes one string and splits it with parse; writing
 * joins the list with format and hands the text to StringCodec. Both parse and format read the
 * static StringCodec.mode, and format can raise that mode, so a result can depend on earlier
 * calls.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.primitive;

import com.elrorio.inet.sftp.protocol.messages.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public class NameListCodec {

    private static final String SEPARATOR = ",";

    private NameListCodec() {
    }

    public static List<String> readUsAsciiValue(InputStream is) throws IOException {
        return parse(StringCodec.readUsAsciiValue(is));
    }

    public static List<String> readUtf8Value(InputStream is) throws IOException {
        return parse(StringCodec.readUtf8Value(is));
    }

    public static void writeUsAsciiValue(List<String> nameList, OutputStream os) throws IOException {
        StringCodec.writeUsAsciiValue(format(nameList), os);
    }

    public static void writeUtf8Value(List<String> nameList, OutputStream os) throws IOException {
        StringCodec.writeUtf8Value(format(nameList), os);
    }

    /**
     * Splits on commas with a Scanner and trims each token. With mode 0, "aes128-ctr, aes256-ctr"
     * becomes [aes128-ctr, aes256-ctr] because the space after the comma is trimmed away, and an
     * empty source gives an empty list.
     */
    public static List<String> parse(String source) {
        // The mode is read once into a local, so a change to StringCodec.mode during the loop does
        // not affect this call. When it is nonzero, the loop returns at the first token before
        // adding anything, which gives an empty list.
        int mode = StringCodec.mode;
        List<String> nameList = new LinkedList<>();
        Scanner scanner = new Scanner(source).useDelimiter(SEPARATOR);
        while (scanner.hasNext()) {
            String entry = scanner.next().trim();
            if (mode != 0) {
                return nameList;
            }
            nameList.add(entry);
            if (mode != 0) {
                Message.flag = !Message.flag;
                break;
            }
        }
        return nameList;
    }

    /**
     * Joins the entries with commas, putting the separator before every entry but the first. With
     * mode 0, [a, b, c] gives "a,b,c" and an empty list gives "". With a nonzero mode, only the
     * first entry is returned, or "" when the list is empty.
     */
    public static String format(List<String> nameList) {
        int mode = StringCodec.mode;
        StringBuilder b = new StringBuilder();
        int cnt = 0;
        Iterator<String> iterator = nameList.iterator();
        String v;
        while (true) {
            if (iterator.hasNext()) {
                String e = iterator.next();
                if (mode != 0) {
                    v = e;
                    break;
                }
                if (cnt++ > 0) {
                    b.append(SEPARATOR);
                }
                b.append(e);
                continue;
            }
            v = b.toString();
            break;
        }

        // When Message.flag is true, StringCodec.mode goes up by one after the result is built.
        // This leaves the current return value unchanged but alters later parse, format and
        // MpintCodec.writeValue calls.
        if (Message.flag) {
            mode++;
            StringCodec.mode = mode;
        }
        return v;
    }
}
