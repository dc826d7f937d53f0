/*
 * Builds an outgoing request message on top of MimeMessage. The constructor and setURL store the
 * target URL and keep a Strings[18] header, holding the target's host, in step with it. Cookies,
 * parameters, proxy settings and credentials are kept in fields and turned into headers as they
 * change, or in getMessage. getRequestLine assembles the first line from the method, the request
 * target and httpVersion, and getMessage, for the Strings[8] method, moves the parameters into the
 * body and adds length headers before delegating to MimeMessage. Header names, methods and fixed
 * values come from the Strings table, and per-byte escapes come from the Encode table; the static
 * initializer fills both once through decrypt, and these comments follow the path taken while the
 * public flag stays false.
 */
package com.elrorio.inet.http;

import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.inet.mime.MimeMessage;
import com.elrorio.inet.util.Base64;
import com.elrorio.inet.util.URLParser;
import com.elrorio.util.ByteBuffer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps request state in instance fields and turns it into MimeMessage headers as setters run, so
 * the host and cookie headers are already current when getMessage or getRequestLine reads them.
 * Several setters lock on the instance, while others, such as setProxyPort, setHttpVersion and
 * setUTF8, write fields without taking that lock.
 */
public class HttpRequest extends MimeMessage implements Serializable {
    private static final byte CR = 13;
    private static final byte LF = 10;
    /**
     * Maps each cookie name to its value. A repeated name overwrites the earlier value, and
     * Hashtable rejects a null name or value with NullPointerException. addCookie rebuilds the
     * whole cookie header from this map on every call.
     */
    private Hashtable cookies = new Hashtable();
    /**
     * HttpParameter objects in the order they were added, with duplicate names allowed through
     * addParameter. getRequestLine puts them into the query for two methods, and getMessage sends
     * them through getRequestData as the Strings[8] body.
     */
    private Vector parameters = new Vector();
    /**
     * Defaults to Strings[2], the same value the one-argument constructor passes. Setters store it
     * upper-cased, and getRequestLine compares it by exact equals against Strings[2], Strings[8]
     * and Strings[7].
     */
    private String method = Strings[2];
    /**
     * The URL exactly as given to setURL, stored even when parsing fails. It is the base for
     * requestTarget, the query built for the request line and the Strings[8] target.
     */
    private String url;
    /**
     * Only stored and returned in this class; it enters neither the host header nor the request
     * line.
     */
    private int proxyPort;
    /**
     * A non-null value switches requestTarget and the request line to the full URL form and makes
     * getMessage add proxy authorization. setProxyHost refreshes the host header whenever this
     * changes.
     */
    private String proxyHost;
    /**
     * Read by updateProxyAuthorization, which adds nothing while this is null.
     */
    private String proxyUsername;
    /**
     * Joined after the username before encoding; a null here is written as the text null.
     */
    private String proxyPassword;
    /**
     * Appended after Strings[10] at the end of every request line getRequestLine builds;
     * setHttpVersion replaces it without any check.
     */
    private String httpVersion = Strings[13];
    /**
     * True selects the table-driven UTF-8 escaping in encodeValue; false hands values to
     * URLEncoder with the platform's default charset.
     */
    private boolean utf8 = true;
    /**
     * Holds 256 escape strings indexed by byte value 0 to 255. encodeValue appends Encode[b] for
     * each byte b of a character that it does not copy as-is.
     */
    private static final String[] Encode;
    /**
     * Public and mutable, and tested by most methods here. The behaviour these comments describe
     * is the one taken while it keeps its default false.
     */
    public static boolean flag;
    /**
     * Holds 26 fixed strings used as header names, header values, method names and request-line
     * pieces, addressed by index throughout the class.
     */
    private static final String[] Strings;

    // Builds the string table and the 256-entry byte escape table.
    static {
        // Receives the first 26 decoded strings; state 24 later hands this array to strings and
        // replaces it with a 256-slot array.
        String[] table = new String[26];
        int index = 0;
        // The array the current pass writes into. Each step sets it back to table, so every store
        // lands in whichever array table names at that moment.
        String[] target = table;
        String encoded = "";
        // Starting at -1 matches no case, so the first pass takes default, which fills slot 0 and
        // moves on to state 0.
        int state = -1;
        // Stays null until state 24 hands it the full 26-entry array.
        String[] strings = null;

        // Each pass stores one decoded string at index and then sets index and state for the next
        // pass, giving 282 passes in all: 26 for Strings and 256 for Encode.
        init:
        while(true) {
            // decrypt works in place on the array from toChars and returns an interned String, so
            // equal decoded entries share one instance.
            String decoded = decrypt(toChars(encoded));
            switch(state) {
                // States 0 to 23 each fill slot state + 1 and advance state by one; for example,
                // state 5 writes slot 6 and then sets index 7 and state 6.
                case 0:
                    target[index] = decoded;
                    target = table;
                    index = 2;
                    encoded = "";
                    state = 1;
                    break;
                case 1:
                    target[index] = decoded;
                    target = table;
                    index = 3;
                    encoded = "";
                    state = 2;
                    break;
                case 2:
                    target[index] = decoded;
                    target = table;
                    index = 4;
                    encoded = "";
                    state = 3;
                    break;
                case 3:
                    target[index] = decoded;
                    target = table;
                    index = 5;
                    encoded = "";
                    state = 4;
                    break;
                case 4:
                    target[index] = decoded;
                    target = table;
                    index = 6;
                    encoded = "";
                    state = 5;
                    break;
                case 5:
                    target[index] = decoded;
                    target = table;
                    index = 7;
                    encoded = "";
                    state = 6;
                    break;
                case 6:
                    target[index] = decoded;
                    target = table;
                    index = 8;
                    encoded = "";
                    state = 7;
                    break;
                case 7:
                    target[index] = decoded;
                    target = table;
                    index = 9;
                    encoded = "";
                    state = 8;
                    break;
                case 8:
                    target[index] = decoded;
                    target = table;
                    index = 10;
                    encoded = "";
                    state = 9;
                    break;
                case 9:
                    target[index] = decoded;
                    target = table;
                    index = 11;
                    encoded = "";
                    state = 10;
                    break;
                case 10:
                    target[index] = decoded;
                    target = table;
                    index = 12;
                    encoded = "";
                    state = 11;
                    break;
                case 11:
                    target[index] = decoded;
                    target = table;
                    index = 13;
                    encoded = "";
                    state = 12;
                    break;
                case 12:
                    target[index] = decoded;
                    target = table;
                    index = 14;
                    encoded = "";
                    state = 13;
                    break;
                case 13:
                    target[index] = decoded;
                    target = table;
                    index = 15;
                    encoded = "";
                    state = 14;
                    break;
                case 14:
                    target[index] = decoded;
                    target = table;
                    index = 16;
                    encoded = "";
                    state = 15;
                    break;
                case 15:
                    target[index] = decoded;
                    target = table;
                    index = 17;
                    encoded = "";
                    state = 16;
                    break;
                case 16:
                    target[index] = decoded;
                    target = table;
                    index = 18;
                    encoded = "";
                    state = 17;
                    break;
                case 17:
                    target[index] = decoded;
                    target = table;
                    index = 19;
                    encoded = "";
                    state = 18;
                    break;
                case 18:
                    target[index] = decoded;
                    target = table;
                    index = 20;
                    encoded = "";
                    state = 19;
                    break;
                case 19:
                    target[index] = decoded;
                    target = table;
                    index = 21;
                    encoded = "";
                    state = 20;
                    break;
                case 20:
                    target[index] = decoded;
                    target = table;
                    index = 22;
                    encoded = "";
                    state = 21;
                    break;
                case 21:
                    target[index] = decoded;
                    target = table;
                    index = 23;
                    encoded = "";
                    state = 22;
                    break;
                case 22:
                    target[index] = decoded;
                    target = table;
                    index = 24;
                    encoded = "";
                    state = 23;
                    break;
                case 23:
                    target[index] = decoded;
                    target = table;
                    index = 25;
                    encoded = "";
                    state = 24;
                    break;
                // Last step for the first array. Slot 25 is written, the full 26-entry array
                // becomes strings, and a fresh 256-slot array takes over as table and target with
                // index back at 0.
                case 24:
                    target[index] = decoded;
                    strings = table;
                    table = new String[256];
                    target = table;
                    index = 0;
                    encoded = "";
                    state = 25;
                    break;
                // From here on, state s writes Encode slot s − 25 and prepares slot s − 24; state
                // 25 writes slot 0, and state 100 writes slot 75.
                case 25:
                    target[index] = decoded;
                    target = table;
                    index = 1;
                    encoded = "";
                    state = 26;
                    break;
                case 26:
                    target[index] = decoded;
                    target = table;
                    index = 2;
                    encoded = "";
                    state = 27;
                    break;
                case 27:
                    target[index] = decoded;
                    target = table;
                    index = 3;
                    encoded = "";
                    state = 28;
                    break;
                case 28:
                    target[index] = decoded;
                    target = table;
                    index = 4;
                    encoded = "";
                    state = 29;
                    break;
                case 29:
                    target[index] = decoded;
                    target = table;
                    index = 5;
                    encoded = "";
                    state = 30;
                    break;
                case 30:
                    target[index] = decoded;
                    target = table;
                    index = 6;
                    encoded = "";
                    state = 31;
                    break;
                case 31:
                    target[index] = decoded;
                    target = table;
                    index = 7;
                    encoded = "";
                    state = 32;
                    break;
                case 32:
                    target[index] = decoded;
                    target = table;
                    index = 8;
                    encoded = "";
                    state = 33;
                    break;
                case 33:
                    target[index] = decoded;
                    target = table;
                    index = 9;
                    encoded = "";
                    state = 34;
                    break;
                case 34:
                    target[index] = decoded;
                    target = table;
                    index = 10;
                    encoded = "";
                    state = 35;
                    break;
                case 35:
                    target[index] = decoded;
                    target = table;
                    index = 11;
                    encoded = "";
                    state = 36;
                    break;
                case 36:
                    target[index] = decoded;
                    target = table;
                    index = 12;
                    encoded = "";
                    state = 37;
                    break;
                case 37:
                    target[index] = decoded;
                    target = table;
                    index = 13;
                    encoded = "";
                    state = 38;
                    break;
                case 38:
                    target[index] = decoded;
                    target = table;
                    index = 14;
                    encoded = "";
                    state = 39;
                    break;
                case 39:
                    target[index] = decoded;
                    target = table;
                    index = 15;
                    encoded = "";
                    state = 40;
                    break;
                case 40:
                    target[index] = decoded;
                    target = table;
                    index = 16;
                    encoded = "";
                    state = 41;
                    break;
                case 41:
                    target[index] = decoded;
                    target = table;
                    index = 17;
                    encoded = "";
                    state = 42;
                    break;
                case 42:
                    target[index] = decoded;
                    target = table;
                    index = 18;
                    encoded = "";
                    state = 43;
                    break;
                case 43:
                    target[index] = decoded;
                    target = table;
                    index = 19;
                    encoded = "";
                    state = 44;
                    break;
                case 44:
                    target[index] = decoded;
                    target = table;
                    index = 20;
                    encoded = "";
                    state = 45;
                    break;
                case 45:
                    target[index] = decoded;
                    target = table;
                    index = 21;
                    encoded = "";
                    state = 46;
                    break;
                case 46:
                    target[index] = decoded;
                    target = table;
                    index = 22;
                    encoded = "";
                    state = 47;
                    break;
                case 47:
                    target[index] = decoded;
                    target = table;
                    index = 23;
                    encoded = "";
                    state = 48;
                    break;
                case 48:
                    target[index] = decoded;
                    target = table;
                    index = 24;
                    encoded = "";
                    state = 49;
                    break;
                case 49:
                    target[index] = decoded;
                    target = table;
                    index = 25;
                    encoded = "";
                    state = 50;
                    break;
                case 50:
                    target[index] = decoded;
                    target = table;
                    index = 26;
                    encoded = "";
                    state = 51;
                    break;
                case 51:
                    target[index] = decoded;
                    target = table;
                    index = 27;
                    encoded = "";
                    state = 52;
                    break;
                case 52:
                    target[index] = decoded;
                    target = table;
                    index = 28;
                    encoded = "";
                    state = 53;
                    break;
                case 53:
                    target[index] = decoded;
                    target = table;
                    index = 29;
                    encoded = "";
                    state = 54;
                    break;
                case 54:
                    target[index] = decoded;
                    target = table;
                    index = 30;
                    encoded = "";
                    state = 55;
                    break;
                case 55:
                    target[index] = decoded;
                    target = table;
                    index = 31;
                    encoded = "";
                    state = 56;
                    break;
                case 56:
                    target[index] = decoded;
                    target = table;
                    index = 32;
                    encoded = "";
                    state = 57;
                    break;
                case 57:
                    target[index] = decoded;
                    target = table;
                    index = 33;
                    encoded = "";
                    state = 58;
                    break;
                case 58:
                    target[index] = decoded;
                    target = table;
                    index = 34;
                    encoded = "";
                    state = 59;
                    break;
                case 59:
                    target[index] = decoded;
                    target = table;
                    index = 35;
                    encoded = "";
                    state = 60;
                    break;
                case 60:
                    target[index] = decoded;
                    target = table;
                    index = 36;
                    encoded = "";
                    state = 61;
                    break;
                case 61:
                    target[index] = decoded;
                    target = table;
                    index = 37;
                    encoded = "";
                    state = 62;
                    break;
                case 62:
                    target[index] = decoded;
                    target = table;
                    index = 38;
                    encoded = "";
                    state = 63;
                    break;
                case 63:
                    target[index] = decoded;
                    target = table;
                    index = 39;
                    encoded = "";
                    state = 64;
                    break;
                case 64:
                    target[index] = decoded;
                    target = table;
                    index = 40;
                    encoded = "";
                    state = 65;
                    break;
                case 65:
                    target[index] = decoded;
                    target = table;
                    index = 41;
                    encoded = "";
                    state = 66;
                    break;
                case 66:
                    target[index] = decoded;
                    target = table;
                    index = 42;
                    encoded = "";
                    state = 67;
                    break;
                case 67:
                    target[index] = decoded;
                    target = table;
                    index = 43;
                    encoded = "";
                    state = 68;
                    break;
                case 68:
                    target[index] = decoded;
                    target = table;
                    index = 44;
                    encoded = "";
                    state = 69;
                    break;
                case 69:
                    target[index] = decoded;
                    target = table;
                    index = 45;
                    encoded = "";
                    state = 70;
                    break;
                case 70:
                    target[index] = decoded;
                    target = table;
                    index = 46;
                    encoded = "";
                    state = 71;
                    break;
                case 71:
                    target[index] = decoded;
                    target = table;
                    index = 47;
                    encoded = "";
                    state = 72;
                    break;
                case 72:
                    target[index] = decoded;
                    target = table;
                    index = 48;
                    encoded = "";
                    state = 73;
                    break;
                case 73:
                    target[index] = decoded;
                    target = table;
                    index = 49;
                    encoded = "";
                    state = 74;
                    break;
                case 74:
                    target[index] = decoded;
                    target = table;
                    index = 50;
                    encoded = "";
                    state = 75;
                    break;
                case 75:
                    target[index] = decoded;
                    target = table;
                    index = 51;
                    encoded = "";
                    state = 76;
                    break;
                case 76:
                    target[index] = decoded;
                    target = table;
                    index = 52;
                    encoded = "";
                    state = 77;
                    break;
                case 77:
                    target[index] = decoded;
                    target = table;
                    index = 53;
                    encoded = "";
                    state = 78;
                    break;
                case 78:
                    target[index] = decoded;
                    target = table;
                    index = 54;
                    encoded = "";
                    state = 79;
                    break;
                case 79:
                    target[index] = decoded;
                    target = table;
                    index = 55;
                    encoded = "";
                    state = 80;
                    break;
                case 80:
                    target[index] = decoded;
                    target = table;
                    index = 56;
                    encoded = "";
                    state = 81;
                    break;
                case 81:
                    target[index] = decoded;
                    target = table;
                    index = 57;
                    encoded = "";
                    state = 82;
                    break;
                case 82:
                    target[index] = decoded;
                    target = table;
                    index = 58;
                    encoded = "";
                    state = 83;
                    break;
                case 83:
                    target[index] = decoded;
                    target = table;
                    index = 59;
                    encoded = "";
                    state = 84;
                    break;
                case 84:
                    target[index] = decoded;
                    target = table;
                    index = 60;
                    encoded = "";
                    state = 85;
                    break;
                case 85:
                    target[index] = decoded;
                    target = table;
                    index = 61;
                    encoded = "";
                    state = 86;
                    break;
                case 86:
                    target[index] = decoded;
                    target = table;
                    index = 62;
                    encoded = "";
                    state = 87;
                    break;
                case 87:
                    target[index] = decoded;
                    target = table;
                    index = 63;
                    encoded = "";
                    state = 88;
                    break;
                case 88:
                    target[index] = decoded;
                    target = table;
                    index = 64;
                    encoded = "";
                    state = 89;
                    break;
                case 89:
                    target[index] = decoded;
                    target = table;
                    index = 65;
                    encoded = "";
                    state = 90;
                    break;
                case 90:
                    target[index] = decoded;
                    target = table;
                    index = 66;
                    encoded = "";
                    state = 91;
                    break;
                case 91:
                    target[index] = decoded;
                    target = table;
                    index = 67;
                    encoded = "";
                    state = 92;
                    break;
                case 92:
                    target[index] = decoded;
                    target = table;
                    index = 68;
                    encoded = "";
                    state = 93;
                    break;
                case 93:
                    target[index] = decoded;
                    target = table;
                    index = 69;
                    encoded = "";
                    state = 94;
                    break;
                case 94:
                    target[index] = decoded;
                    target = table;
                    index = 70;
                    encoded = "";
                    state = 95;
                    break;
                case 95:
                    target[index] = decoded;
                    target = table;
                    index = 71;
                    encoded = "";
                    state = 96;
                    break;
                case 96:
                    target[index] = decoded;
                    target = table;
                    index = 72;
                    encoded = "";
                    state = 97;
                    break;
                case 97:
                    target[index] = decoded;
                    target = table;
                    index = 73;
                    encoded = "";
                    state = 98;
                    break;
                case 98:
                    target[index] = decoded;
                    target = table;
                    index = 74;
                    encoded = "";
                    state = 99;
                    break;
                case 99:
                    target[index] = decoded;
                    target = table;
                    index = 75;
                    encoded = "";
                    state = 100;
                    break;
                case 100:
                    target[index] = decoded;
                    target = table;
                    index = 76;
                    encoded = "";
                    state = 101;
                    break;
                case 101:
                    target[index] = decoded;
                    target = table;
                    index = 77;
                    encoded = "";
                    state = 102;
                    break;
                case 102:
                    target[index] = decoded;
                    target = table;
                    index = 78;
                    encoded = "";
                    state = 103;
                    break;
                case 103:
                    target[index] = decoded;
                    target = table;
                    index = 79;
                    encoded = "";
                    state = 104;
                    break;
                case 104:
                    target[index] = decoded;
                    target = table;
                    index = 80;
                    encoded = "";
                    state = 105;
                    break;
                case 105:
                    target[index] = decoded;
                    target = table;
                    index = 81;
                    encoded = "";
                    state = 106;
                    break;
                case 106:
                    target[index] = decoded;
                    target = table;
                    index = 82;
                    encoded = "";
                    state = 107;
                    break;
                case 107:
                    target[index] = decoded;
                    target = table;
                    index = 83;
                    encoded = "";
                    state = 108;
                    break;
                case 108:
                    target[index] = decoded;
                    target = table;
                    index = 84;
                    encoded = "";
                    state = 109;
                    break;
                case 109:
                    target[index] = decoded;
                    target = table;
                    index = 85;
                    encoded = "";
                    state = 110;
                    break;
                case 110:
                    target[index] = decoded;
                    target = table;
                    index = 86;
                    encoded = "";
                    state = 111;
                    break;
                case 111:
                    target[index] = decoded;
                    target = table;
                    index = 87;
                    encoded = "";
                    state = 112;
                    break;
                case 112:
                    target[index] = decoded;
                    target = table;
                    index = 88;
                    encoded = "";
                    state = 113;
                    break;
                case 113:
                    target[index] = decoded;
                    target = table;
                    index = 89;
                    encoded = "";
                    state = 114;
                    break;
                case 114:
                    target[index] = decoded;
                    target = table;
                    index = 90;
                    encoded = "";
                    state = 115;
                    break;
                case 115:
                    target[index] = decoded;
                    target = table;
                    index = 91;
                    encoded = "";
                    state = 116;
                    break;
                case 116:
                    target[index] = decoded;
                    target = table;
                    index = 92;
                    encoded = "";
                    state = 117;
                    break;
                case 117:
                    target[index] = decoded;
                    target = table;
                    index = 93;
                    encoded = "";
                    state = 118;
                    break;
                case 118:
                    target[index] = decoded;
                    target = table;
                    index = 94;
                    encoded = "";
                    state = 119;
                    break;
                case 119:
                    target[index] = decoded;
                    target = table;
                    index = 95;
                    encoded = "";
                    state = 120;
                    break;
                case 120:
                    target[index] = decoded;
                    target = table;
                    index = 96;
                    encoded = "";
                    state = 121;
                    break;
                case 121:
                    target[index] = decoded;
                    target = table;
                    index = 97;
                    encoded = "";
                    state = 122;
                    break;
                case 122:
                    target[index] = decoded;
                    target = table;
                    index = 98;
                    encoded = "";
                    state = 123;
                    break;
                case 123:
                    target[index] = decoded;
                    target = table;
                    index = 99;
                    encoded = "";
                    state = 124;
                    break;
                case 124:
                    target[index] = decoded;
                    target = table;
                    index = 100;
                    encoded = "";
                    state = 125;
                    break;
                case 125:
                    target[index] = decoded;
                    target = table;
                    index = 101;
                    encoded = "";
                    state = 126;
                    break;
                case 126:
                    target[index] = decoded;
                    target = table;
                    index = 102;
                    encoded = "";
                    state = 127;
                    break;
                case 127:
                    target[index] = decoded;
                    target = table;
                    index = 103;
                    encoded = "";
                    state = 128;
                    break;
                case 128:
                    target[index] = decoded;
                    target = table;
                    index = 104;
                    encoded = "";
                    state = 129;
                    break;
                case 129:
                    target[index] = decoded;
                    target = table;
                    index = 105;
                    encoded = "";
                    state = 130;
                    break;
                case 130:
                    target[index] = decoded;
                    target = table;
                    index = 106;
                    encoded = "";
                    state = 131;
                    break;
                case 131:
                    target[index] = decoded;
                    target = table;
                    index = 107;
                    encoded = "";
                    state = 132;
                    break;
                case 132:
                    target[index] = decoded;
                    target = table;
                    index = 108;
                    encoded = "";
                    state = 133;
                    break;
                case 133:
                    target[index] = decoded;
                    target = table;
                    index = 109;
                    encoded = "";
                    state = 134;
                    break;
                case 134:
                    target[index] = decoded;
                    target = table;
                    index = 110;
                    encoded = "";
                    state = 135;
                    break;
                case 135:
                    target[index] = decoded;
                    target = table;
                    index = 111;
                    encoded = "";
                    state = 136;
                    break;
                case 136:
                    target[index] = decoded;
                    target = table;
                    index = 112;
                    encoded = "";
                    state = 137;
                    break;
                case 137:
                    target[index] = decoded;
                    target = table;
                    index = 113;
                    encoded = "";
                    state = 138;
                    break;
                case 138:
                    target[index] = decoded;
                    target = table;
                    index = 114;
                    encoded = "";
                    state = 139;
                    break;
                case 139:
                    target[index] = decoded;
                    target = table;
                    index = 115;
                    encoded = "";
                    state = 140;
                    break;
                case 140:
                    target[index] = decoded;
                    target = table;
                    index = 116;
                    encoded = "";
                    state = 141;
                    break;
                case 141:
                    target[index] = decoded;
                    target = table;
                    index = 117;
                    encoded = "";
                    state = 142;
                    break;
                case 142:
                    target[index] = decoded;
                    target = table;
                    index = 118;
                    encoded = "";
                    state = 143;
                    break;
                case 143:
                    target[index] = decoded;
                    target = table;
                    index = 119;
                    encoded = "";
                    state = 144;
                    break;
                case 144:
                    target[index] = decoded;
                    target = table;
                    index = 120;
                    encoded = "";
                    state = 145;
                    break;
                case 145:
                    target[index] = decoded;
                    target = table;
                    index = 121;
                    encoded = "";
                    state = 146;
                    break;
                case 146:
                    target[index] = decoded;
                    target = table;
                    index = 122;
                    encoded = "";
                    state = 147;
                    break;
                case 147:
                    target[index] = decoded;
                    target = table;
                    index = 123;
                    encoded = "";
                    state = 148;
                    break;
                case 148:
                    target[index] = decoded;
                    target = table;
                    index = 124;
                    encoded = "";
                    state = 149;
                    break;
                case 149:
                    target[index] = decoded;
                    target = table;
                    index = 125;
                    encoded = "";
                    state = 150;
                    break;
                case 150:
                    target[index] = decoded;
                    target = table;
                    index = 126;
                    encoded = "";
                    state = 151;
                    break;
                case 151:
                    target[index] = decoded;
                    target = table;
                    index = 127;
                    encoded = "";
                    state = 152;
                    break;
                case 152:
                    target[index] = decoded;
                    target = table;
                    index = 128;
                    encoded = "";
                    state = 153;
                    break;
                case 153:
                    target[index] = decoded;
                    target = table;
                    index = 129;
                    encoded = "";
                    state = 154;
                    break;
                case 154:
                    target[index] = decoded;
                    target = table;
                    index = 130;
                    encoded = "";
                    state = 155;
                    break;
                case 155:
                    target[index] = decoded;
                    target = table;
                    index = 131;
                    encoded = "";
                    state = 156;
                    break;
                case 156:
                    target[index] = decoded;
                    target = table;
                    index = 132;
                    encoded = "";
                    state = 157;
                    break;
                case 157:
                    target[index] = decoded;
                    target = table;
                    index = 133;
                    encoded = "";
                    state = 158;
                    break;
                case 158:
                    target[index] = decoded;
                    target = table;
                    index = 134;
                    encoded = "";
                    state = 159;
                    break;
                case 159:
                    target[index] = decoded;
                    target = table;
                    index = 135;
                    encoded = "";
                    state = 160;
                    break;
                case 160:
                    target[index] = decoded;
                    target = table;
                    index = 136;
                    encoded = "";
                    state = 161;
                    break;
                case 161:
                    target[index] = decoded;
                    target = table;
                    index = 137;
                    encoded = "";
                    state = 162;
                    break;
                case 162:
                    target[index] = decoded;
                    target = table;
                    index = 138;
                    encoded = "";
                    state = 163;
                    break;
                case 163:
                    target[index] = decoded;
                    target = table;
                    index = 139;
                    encoded = "";
                    state = 164;
                    break;
                case 164:
                    target[index] = decoded;
                    target = table;
                    index = 140;
                    encoded = "";
                    state = 165;
                    break;
                case 165:
                    target[index] = decoded;
                    target = table;
                    index = 141;
                    encoded = "";
                    state = 166;
                    break;
                case 166:
                    target[index] = decoded;
                    target = table;
                    index = 142;
                    encoded = "";
                    state = 167;
                    break;
                case 167:
                    target[index] = decoded;
                    target = table;
                    index = 143;
                    encoded = "";
                    state = 168;
                    break;
                case 168:
                    target[index] = decoded;
                    target = table;
                    index = 144;
                    encoded = "";
                    state = 169;
                    break;
                case 169:
                    target[index] = decoded;
                    target = table;
                    index = 145;
                    encoded = "";
                    state = 170;
                    break;
                case 170:
                    target[index] = decoded;
                    target = table;
                    index = 146;
                    encoded = "";
                    state = 171;
                    break;
                case 171:
                    target[index] = decoded;
                    target = table;
                    index = 147;
                    encoded = "";
                    state = 172;
                    break;
                case 172:
                    target[index] = decoded;
                    target = table;
                    index = 148;
                    encoded = "";
                    state = 173;
                    break;
                case 173:
                    target[index] = decoded;
                    target = table;
                    index = 149;
                    encoded = "";
                    state = 174;
                    break;
                case 174:
                    target[index] = decoded;
                    target = table;
                    index = 150;
                    encoded = "";
                    state = 175;
                    break;
                case 175:
                    target[index] = decoded;
                    target = table;
                    index = 151;
                    encoded = "";
                    state = 176;
                    break;
                case 176:
                    target[index] = decoded;
                    target = table;
                    index = 152;
                    encoded = "";
                    state = 177;
                    break;
                case 177:
                    target[index] = decoded;
                    target = table;
                    index = 153;
                    encoded = "";
                    state = 178;
                    break;
                case 178:
                    target[index] = decoded;
                    target = table;
                    index = 154;
                    encoded = "";
                    state = 179;
                    break;
                case 179:
                    target[index] = decoded;
                    target = table;
                    index = 155;
                    encoded = "";
                    state = 180;
                    break;
                case 180:
                    target[index] = decoded;
                    target = table;
                    index = 156;
                    encoded = "";
                    state = 181;
                    break;
                case 181:
                    target[index] = decoded;
                    target = table;
                    index = 157;
                    encoded = "";
                    state = 182;
                    break;
                case 182:
                    target[index] = decoded;
                    target = table;
                    index = 158;
                    encoded = "";
                    state = 183;
                    break;
                case 183:
                    target[index] = decoded;
                    target = table;
                    index = 159;
                    encoded = "";
                    state = 184;
                    break;
                case 184:
                    target[index] = decoded;
                    target = table;
                    index = 160;
                    encoded = "";
                    state = 185;
                    break;
                case 185:
                    target[index] = decoded;
                    target = table;
                    index = 161;
                    encoded = "";
                    state = 186;
                    break;
                case 186:
                    target[index] = decoded;
                    target = table;
                    index = 162;
                    encoded = "";
                    state = 187;
                    break;
                case 187:
                    target[index] = decoded;
                    target = table;
                    index = 163;
                    encoded = "";
                    state = 188;
                    break;
                case 188:
                    target[index] = decoded;
                    target = table;
                    index = 164;
                    encoded = "";
                    state = 189;
                    break;
                case 189:
                    target[index] = decoded;
                    target = table;
                    index = 165;
                    encoded = "";
                    state = 190;
                    break;
                case 190:
                    target[index] = decoded;
                    target = table;
                    index = 166;
                    encoded = "";
                    state = 191;
                    break;
                case 191:
                    target[index] = decoded;
                    target = table;
                    index = 167;
                    encoded = "";
                    state = 192;
                    break;
                case 192:
                    target[index] = decoded;
                    target = table;
                    index = 168;
                    encoded = "";
                    state = 193;
                    break;
                case 193:
                    target[index] = decoded;
                    target = table;
                    index = 169;
                    encoded = "";
                    state = 194;
                    break;
                case 194:
                    target[index] = decoded;
                    target = table;
                    index = 170;
                    encoded = "";
                    state = 195;
                    break;
                case 195:
                    target[index] = decoded;
                    target = table;
                    index = 171;
                    encoded = "";
                    state = 196;
                    break;
                case 196:
                    target[index] = decoded;
                    target = table;
                    index = 172;
                    encoded = "";
                    state = 197;
                    break;
                case 197:
                    target[index] = decoded;
                    target = table;
                    index = 173;
                    encoded = "";
                    state = 198;
                    break;
                case 198:
                    target[index] = decoded;
                    target = table;
                    index = 174;
                    encoded = "";
                    state = 199;
                    break;
                case 199:
                    target[index] = decoded;
                    target = table;
                    index = 175;
                    encoded = "";
                    state = 200;
                    break;
                case 200:
                    target[index] = decoded;
                    target = table;
                    index = 176;
                    encoded = "";
                    state = 201;
                    break;
                case 201:
                    target[index] = decoded;
                    target = table;
                    index = 177;
                    encoded = "";
                    state = 202;
                    break;
                case 202:
                    target[index] = decoded;
                    target = table;
                    index = 178;
                    encoded = "";
                    state = 203;
                    break;
                case 203:
                    target[index] = decoded;
                    target = table;
                    index = 179;
                    encoded = "";
                    state = 204;
                    break;
                case 204:
                    target[index] = decoded;
                    target = table;
                    index = 180;
                    encoded = "";
                    state = 205;
                    break;
                case 205:
                    target[index] = decoded;
                    target = table;
                    index = 181;
                    encoded = "";
                    state = 206;
                    break;
                case 206:
                    target[index] = decoded;
                    target = table;
                    index = 182;
                    encoded = "";
                    state = 207;
                    break;
                case 207:
                    target[index] = decoded;
                    target = table;
                    index = 183;
                    encoded = "";
                    state = 208;
                    break;
                case 208:
                    target[index] = decoded;
                    target = table;
                    index = 184;
                    encoded = "";
                    state = 209;
                    break;
                case 209:
                    target[index] = decoded;
                    target = table;
                    index = 185;
                    encoded = "";
                    state = 210;
                    break;
                case 210:
                    target[index] = decoded;
                    target = table;
                    index = 186;
                    encoded = "";
                    state = 211;
                    break;
                case 211:
                    target[index] = decoded;
                    target = table;
                    index = 187;
                    encoded = "";
                    state = 212;
                    break;
                case 212:
                    target[index] = decoded;
                    target = table;
                    index = 188;
                    encoded = "";
                    state = 213;
                    break;
                case 213:
                    target[index] = decoded;
                    target = table;
                    index = 189;
                    encoded = "";
                    state = 214;
                    break;
                case 214:
                    target[index] = decoded;
                    target = table;
                    index = 190;
                    encoded = "";
                    state = 215;
                    break;
                case 215:
                    target[index] = decoded;
                    target = table;
                    index = 191;
                    encoded = "";
                    state = 216;
                    break;
                case 216:
                    target[index] = decoded;
                    target = table;
                    index = 192;
                    encoded = "";
                    state = 217;
                    break;
                case 217:
                    target[index] = decoded;
                    target = table;
                    index = 193;
                    encoded = "";
                    state = 218;
                    break;
                case 218:
                    target[index] = decoded;
                    target = table;
                    index = 194;
                    encoded = "";
                    state = 219;
                    break;
                case 219:
                    target[index] = decoded;
                    target = table;
                    index = 195;
                    encoded = "";
                    state = 220;
                    break;
                case 220:
                    target[index] = decoded;
                    target = table;
                    index = 196;
                    encoded = "";
                    state = 221;
                    break;
                case 221:
                    target[index] = decoded;
                    target = table;
                    index = 197;
                    encoded = "";
                    state = 222;
                    break;
                case 222:
                    target[index] = decoded;
                    target = table;
                    index = 198;
                    encoded = "";
                    state = 223;
                    break;
                case 223:
                    target[index] = decoded;
                    target = table;
                    index = 199;
                    encoded = "";
                    state = 224;
                    break;
                case 224:
                    target[index] = decoded;
                    target = table;
                    index = 200;
                    encoded = "";
                    state = 225;
                    break;
                case 225:
                    target[index] = decoded;
                    target = table;
                    index = 201;
                    encoded = "";
                    state = 226;
                    break;
                case 226:
                    target[index] = decoded;
                    target = table;
                    index = 202;
                    encoded = "";
                    state = 227;
                    break;
                case 227:
                    target[index] = decoded;
                    target = table;
                    index = 203;
                    encoded = "";
                    state = 228;
                    break;
                case 228:
                    target[index] = decoded;
                    target = table;
                    index = 204;
                    encoded = "";
                    state = 229;
                    break;
                case 229:
                    target[index] = decoded;
                    target = table;
                    index = 205;
                    encoded = "";
                    state = 230;
                    break;
                case 230:
                    target[index] = decoded;
                    target = table;
                    index = 206;
                    encoded = "";
                    state = 231;
                    break;
                case 231:
                    target[index] = decoded;
                    target = table;
                    index = 207;
                    encoded = "";
                    state = 232;
                    break;
                case 232:
                    target[index] = decoded;
                    target = table;
                    index = 208;
                    encoded = "";
                    state = 233;
                    break;
                case 233:
                    target[index] = decoded;
                    target = table;
                    index = 209;
                    encoded = "";
                    state = 234;
                    break;
                case 234:
                    target[index] = decoded;
                    target = table;
                    index = 210;
                    encoded = "";
                    state = 235;
                    break;
                case 235:
                    target[index] = decoded;
                    target = table;
                    index = 211;
                    encoded = "";
                    state = 236;
                    break;
                case 236:
                    target[index] = decoded;
                    target = table;
                    index = 212;
                    encoded = "";
                    state = 237;
                    break;
                case 237:
                    target[index] = decoded;
                    target = table;
                    index = 213;
                    encoded = "";
                    state = 238;
                    break;
                case 238:
                    target[index] = decoded;
                    target = table;
                    index = 214;
                    encoded = "";
                    state = 239;
                    break;
                case 239:
                    target[index] = decoded;
                    target = table;
                    index = 215;
                    encoded = "";
                    state = 240;
                    break;
                case 240:
                    target[index] = decoded;
                    target = table;
                    index = 216;
                    encoded = "";
                    state = 241;
                    break;
                case 241:
                    target[index] = decoded;
                    target = table;
                    index = 217;
                    encoded = "";
                    state = 242;
                    break;
                case 242:
                    target[index] = decoded;
                    target = table;
                    index = 218;
                    encoded = "";
                    state = 243;
                    break;
                case 243:
                    target[index] = decoded;
                    target = table;
                    index = 219;
                    encoded = "";
                    state = 244;
                    break;
                case 244:
                    target[index] = decoded;
                    target = table;
                    index = 220;
                    encoded = "";
                    state = 245;
                    break;
                case 245:
                    target[index] = decoded;
                    target = table;
                    index = 221;
                    encoded = "";
                    state = 246;
                    break;
                case 246:
                    target[index] = decoded;
                    target = table;
                    index = 222;
                    encoded = "";
                    state = 247;
                    break;
                case 247:
                    target[index] = decoded;
                    target = table;
                    index = 223;
                    encoded = "";
                    state = 248;
                    break;
                case 248:
                    target[index] = decoded;
                    target = table;
                    index = 224;
                    encoded = "";
                    state = 249;
                    break;
                case 249:
                    target[index] = decoded;
                    target = table;
                    index = 225;
                    encoded = "";
                    state = 250;
                    break;
                case 250:
                    target[index] = decoded;
                    target = table;
                    index = 226;
                    encoded = "";
                    state = 251;
                    break;
                case 251:
                    target[index] = decoded;
                    target = table;
                    index = 227;
                    encoded = "";
                    state = 252;
                    break;
                case 252:
                    target[index] = decoded;
                    target = table;
                    index = 228;
                    encoded = "";
                    state = 253;
                    break;
                case 253:
                    target[index] = decoded;
                    target = table;
                    index = 229;
                    encoded = "";
                    state = 254;
                    break;
                case 254:
                    target[index] = decoded;
                    target = table;
                    index = 230;
                    encoded = "";
                    state = 255;
                    break;
                case 255:
                    target[index] = decoded;
                    target = table;
                    index = 231;
                    encoded = "";
                    state = 256;
                    break;
                case 256:
                    target[index] = decoded;
                    target = table;
                    index = 232;
                    encoded = "";
                    state = 257;
                    break;
                case 257:
                    target[index] = decoded;
                    target = table;
                    index = 233;
                    encoded = "";
                    state = 258;
                    break;
                case 258:
                    target[index] = decoded;
                    target = table;
                    index = 234;
                    encoded = "";
                    state = 259;
                    break;
                case 259:
                    target[index] = decoded;
                    target = table;
                    index = 235;
                    encoded = "";
                    state = 260;
                    break;
                case 260:
                    target[index] = decoded;
                    target = table;
                    index = 236;
                    encoded = "";
                    state = 261;
                    break;
                case 261:
                    target[index] = decoded;
                    target = table;
                    index = 237;
                    encoded = "";
                    state = 262;
                    break;
                case 262:
                    target[index] = decoded;
                    target = table;
                    index = 238;
                    encoded = "";
                    state = 263;
                    break;
                case 263:
                    target[index] = decoded;
                    target = table;
                    index = 239;
                    encoded = "";
                    state = 264;
                    break;
                case 264:
                    target[index] = decoded;
                    target = table;
                    index = 240;
                    encoded = "";
                    state = 265;
                    break;
                case 265:
                    target[index] = decoded;
                    target = table;
                    index = 241;
                    encoded = "";
                    state = 266;
                    break;
                case 266:
                    target[index] = decoded;
                    target = table;
                    index = 242;
                    encoded = "";
                    state = 267;
                    break;
                case 267:
                    target[index] = decoded;
                    target = table;
                    index = 243;
                    encoded = "";
                    state = 268;
                    break;
                case 268:
                    target[index] = decoded;
                    target = table;
                    index = 244;
                    encoded = "";
                    state = 269;
                    break;
                case 269:
                    target[index] = decoded;
                    target = table;
                    index = 245;
                    encoded = "";
                    state = 270;
                    break;
                case 270:
                    target[index] = decoded;
                    target = table;
                    index = 246;
                    encoded = "";
                    state = 271;
                    break;
                case 271:
                    target[index] = decoded;
                    target = table;
                    index = 247;
                    encoded = "";
                    state = 272;
                    break;
                case 272:
                    target[index] = decoded;
                    target = table;
                    index = 248;
                    encoded = "";
                    state = 273;
                    break;
                case 273:
                    target[index] = decoded;
                    target = table;
                    index = 249;
                    encoded = "";
                    state = 274;
                    break;
                case 274:
                    target[index] = decoded;
                    target = table;
                    index = 250;
                    encoded = "";
                    state = 275;
                    break;
                case 275:
                    target[index] = decoded;
                    target = table;
                    index = 251;
                    encoded = "";
                    state = 276;
                    break;
                case 276:
                    target[index] = decoded;
                    target = table;
                    index = 252;
                    encoded = "";
                    state = 277;
                    break;
                case 277:
                    target[index] = decoded;
                    target = table;
                    index = 253;
                    encoded = "";
                    state = 278;
                    break;
                case 278:
                    target[index] = decoded;
                    target = table;
                    index = 254;
                    encoded = "";
                    state = 279;
                    break;
                case 279:
                    target[index] = decoded;
                    target = table;
                    index = 255;
                    encoded = "";
                    state = 280;
                    break;
                // Fills slot 255, the last Encode entry, and leaves the labelled loop without
                // changing index or state again.
                case 280:
                    target[index] = decoded;
                    break init;
                // Runs only on the first pass, because state starts at -1 and every case
                // afterwards sets a state from 0 to 280.
                default:
                    target[index] = decoded;
                    target = table;
                    index = 1;
                    encoded = "";
                    state = 0;
            }
        }

        // Both static finals are assigned only after the loop ends. The instance field
        // initialisers for method and httpVersion read Strings, and they run after this class
        // initialisation, so they see a filled table.
        Strings = strings;
        Encode = table;
    }

    /**
     * Uses Strings[2] as the method, the same value as the field default, and otherwise behaves
     * like the two-argument constructor.
     */
    public HttpRequest(String url) throws HttpException {
        this(url, Strings[2]);
    }

    /**
     * Builds a request for url and method. URL and header failures that reach the handlers below
     * are rethrown as HttpException with the original exception as cause.
     */
    public HttpRequest(String url, String method) throws HttpException {
        // A null method throws NullPointerException here, before any URL work. The method is kept
        // upper-cased, so later equals checks see post as POST.
        this.method = method.toUpperCase();

        try {
            // setURL stores the URL and tries the host header but swallows every error, so a bad
            // URL does not stop the constructor at this step.
            this.setURL(url);
            // Sets a fixed Strings[14] header to Strings[15], replacing any header of that name.
            this.addReplaceHeader(Strings[14], Strings[15]);
            // The parser object is not kept. Building it runs URLParser on url again, this time
            // outside any swallowing handler.
            new URLParser(url);
            // Repeats the host-header update that setURL attempted, but here MalformedURLException
            // and MimeException reach the handlers below instead of being ignored.
            this.updateHostHeader();
        } catch (MalformedURLException e) {
            // Both kinds of failure become HttpException, carrying the original message and cause.
            throw new HttpException(e.getMessage(), e);
        } catch (MimeException e) {
            throw new HttpException(e.getMessage(), e);
        }
    }

    /**
     * Locks the instance so the proxy host and the host header derived from it change together
     * with respect to other locked setters.
     */
    public void setProxyHost(String host) {
        synchronized (this) {
            this.proxyHost = host;

            try {
                // The host header depends on requestTarget, which can rewrite the URL when a proxy
                // is set, so it is recomputed here. Failures are ignored and the proxy host stays
                // set.
                this.updateHostHeader();
            } catch (Exception e) {
            }

        }
    }

    public String getProxyHost() {
        return this.proxyHost;
    }

    /**
     * Stored without locking and without touching any header.
     */
    public void setProxyPort(int port) {
        this.proxyPort = port;
    }

    public int getProxyPort() {
        return this.proxyPort;
    }

    public String getProxyUsername() {
        return this.proxyUsername;
    }

    /**
     * Only stores the pair under the instance lock. The Strings[12] header is built from it later,
     * in getMessage, and only when a proxy host is set.
     */
    public void setProxyLogin(String username, String password) {
        synchronized (this) {
            this.proxyUsername = username;
            this.proxyPassword = password;
        }
    }

    /**
     * Adds or replaces one cookie, then regenerates the whole Strings[4] header from the map, so
     * the header holds every cookie set so far and not only the new one.
     */
    public void addCookie(String cookiename, String cookievalue) {
        // Reads the static flag once, so the loop below sees a single value throughout.
        boolean flag = HttpRequest.flag;
        // Runs before the try, so the map keeps the cookie even when building the header fails.
        this.cookies.put(cookiename, cookievalue);
        label36:
        {
            try {
                // A fresh header built on each call replaces any existing Strings[4] header
                // through addReplaceHeader, which also turns folding off.
                MimeHeader header = new MimeHeader();
                header.setName(Strings[4]);
                // Hashtable does not keep insertion order, so cookies can appear in the header in
                // any order.
                Enumeration keys = this.cookies.keys();
                StringBuffer buffer = new StringBuffer();

                while (keys.hasMoreElements()) {
                    String name = (String) keys.nextElement();
                    String value = (String) this.cookies.get(name);
                    buffer.append(name);
                    buffer.append("");
                    buffer.append(value);
                    // With flag false this reduces to keys.hasMoreElements(), which puts
                    // Strings[5] between entries but not after the last. Two cookies give name1,
                    // value1, Strings[5], name2, value2, with each name joined to its value by the
                    // literal appended after it.
                    if (!flag && (flag || keys.hasMoreElements())) {
                        buffer.append(Strings[5]);
                    }

                    if (flag) {
                        break;
                    }
                }

                // The joined text becomes the header value. The map cannot be empty here, because
                // the put above leaves at least one entry.
                header.setValue(buffer.toString());
                this.addReplaceHeader(header);
                break label36;
            } catch (Exception e) {
                // Errors are printed to standard error and dropped, so the caller gets no
                // exception and the old header may remain.
                e.printStackTrace();
            }

        }
    }

    /**
     * Turns folding off on each header before handing it to MimeMessage. All four add methods here
     * do the same, so no header reaches the message through this class with folding on.
     */
    @Override
    public void addHeader(MimeHeader header) {
        header.setFolding(false);
        super.addHeader(header);
    }

    /**
     * Builds the header from name and value. MimeHeader's constructor may reject them with
     * MimeException, which passes straight to the caller.
     */
    @Override
    public void addHeader(String name, String value) throws MimeException {
        MimeHeader header = new MimeHeader(name, value);
        header.setFolding(false);
        super.addHeader(header);
    }

    /**
     * Replacing form of addHeader with the same folding rule; every header update in this class
     * goes through one of the two replacing methods.
     */
    @Override
    public void addReplaceHeader(MimeHeader header) {
        header.setFolding(false);
        super.addReplaceHeader(header);
    }

    /**
     * String form used by the constructor, updateHostHeader, updateProxyAuthorization and
     * getMessage.
     */
    @Override
    public void addReplaceHeader(String name, String value) throws MimeException {
        MimeHeader header = new MimeHeader(name, value);
        header.setFolding(false);
        super.addReplaceHeader(header);
    }

    /**
     * Appends without looking for an existing name, so repeated names are all kept and sent in the
     * order added.
     */
    public void addParameter(HttpParameter parameter) {
        this.parameters.add(parameter);
    }

    /**
     * Replaces every parameter whose name equals the new one's, or appends the new one when none
     * matches. With [a=1, b=2, a=3], replacing a with a=9 gives [a=9, b=2, a=9], where both a
     * slots hold the same object.
     */
    public void addReplaceParameter(HttpParameter parameter) {
        boolean flag = HttpRequest.flag;
        String name = parameter.getName();
        boolean replaced = false;
        int i = 0;
        boolean found;

        // Walks the whole list even after a match, because the loop ends only when i reaches the
        // size.
        while (true) {
            if (i < this.parameters.size()) {
                HttpParameter existing = (HttpParameter) this.parameters.get(i);
                if (!flag) {
                    // Names are compared exactly and are case-sensitive, so A and a count as
                    // different parameters.
                    found = existing.getName().equals(name);
                    if (flag) {
                        break;
                    }

                    if (found) {
                        this.parameters.set(i, parameter);
                        replaced = true;
                    }

                    ++i;
                }

                if (!flag) {
                    continue;
                }
            }

            // After the loop, found reports whether any slot was replaced.
            found = replaced;
            break;
        }

        // The list grows only for a name that is absent from it.
        if (!found) {
            this.addParameter(parameter);
        }
    }

    /**
     * Wraps the pair in a new HttpParameter and applies the replace-or-append rule above.
     */
    public void addReplaceParameter(String name, String value) {
        this.addReplaceParameter(new HttpParameter(name, value));
    }

    /**
     * Wraps the pair in a new HttpParameter and appends it even if the name already exists.
     */
    public void addParameter(String name, String value) {
        this.addParameter(new HttpParameter(name, value));
    }

    /**
     * Removes all parameters, so request lines and bodies built afterwards carry none.
     */
    public void clearParameters() {
        this.parameters.clear();
    }

    /**
     * Only the map is emptied. The Strings[4] header built by earlier addCookie calls stays until
     * the next addCookie rewrites it.
     */
    public void clearCookies() {
        this.cookies.clear();
    }

    /**
     * Enumerates the live Vector in insertion order; parameters added while enumerating can show
     * up.
     */
    public Enumeration getParameters() {
        return this.parameters.elements();
    }

    /**
     * Sets the Strings[1] header to Strings[0] followed by the Base64 form of username, colon,
     * password. The header is recomputed only when this method is called again.
     */
    public void setBasicAuthentication(String username, String password) throws HttpException {
        synchronized (this) {
            try {
                // String concatenation turns null into the text null, so a null username yields
                // null:password before encoding.
                String authcode = username + ':' + password;
                Base64 base64 = new Base64();
                // The pair is encoded from UTF-8 bytes, while new String turns the encoder's
                // output back into text with the platform's default charset.
                this.addReplaceHeader(new MimeHeader(Strings[1], Strings[0] + new String(base64.encode(authcode.getBytes(StandardCharsets.UTF_8)))));
            } catch (MimeException e) {
                throw new HttpException(e.getMessage(), e);
            }

        }
    }

    /**
     * Replaces the Strings[3] header; a MimeException from the header constructor becomes
     * HttpException.
     */
    public void setUserAgent(String agent) throws HttpException {
        try {
            this.addReplaceHeader(new MimeHeader(Strings[3], agent));
        } catch (MimeException e) {
            throw new HttpException(e.getMessage(), e);
        }
    }

    /**
     * Returns the value of the Strings[3] header, or null when no such header exists.
     */
    public String getUserAgent() {
        MimeHeader header = this.getHeader(Strings[3]);
        MimeHeader result = header;
        if (!flag) {
            if (header == null) {
                return null;
            }

            result = header;
        }

        return result.getValue();
    }

    /**
     * A null method is ignored and the old one kept; any other value is upper-cased and stored
     * under the instance lock.
     */
    public void setMethod(String method) {
        if (method != null) {
            synchronized (this) {
                this.method = method.toUpperCase();
            }

        }
    }

    public String getMethod() {
        return this.method;
    }

    /**
     * Stores url under the instance lock and refreshes the host header. Parse and header failures
     * are swallowed, so this method declares no exception.
     */
    public void setURL(String url) {
        synchronized (this) {
            try {
                // A trial parse whose result is thrown away. Any failure is ignored and does not
                // stop the URL from being stored.
                URLParser parser = new URLParser(url);
                parser.getQuery();
            } catch (Exception e) {
            }

            // Stored before the header update, because updateHostHeader reads this.url through
            // requestTarget.
            this.url = url;

            try {
                // If this fails, the earlier host header stays; the constructor repeats the call
                // without swallowing the failure.
                this.updateHostHeader();
            } catch (Exception e) {
            }

        }
    }

    public String getURL() {
        return this.url;
    }

    /**
     * Chooses the URL for the request line and the host header. Without a proxy it is the stored
     * url; with a proxy it is url, or, when the protocol equals Strings[16] ignoring case, a
     * rewritten copy.
     */
    private String requestTarget() {
        boolean flag = HttpRequest.flag;
        // A null proxy host means direct mode, and the raw url is returned below without being
        // parsed.
        String target = this.getProxyHost();
        if (!flag) {
            if (target != null) {
                try {
                    // Parses on every call, since url may have changed since the previous one.
                    URLParser uri = new URLParser(this.url);
                    String protocol = uri.getProtocol();
                    if (flag) {
                        return protocol;
                    }

                    // For a Strings[16] URL, the first 8 characters of getURLString() are dropped
                    // and Strings[17] is put in front, so a 30-character URL string keeps its last
                    // 22 characters after the prefix. Any other protocol returns url unchanged.
                    return !protocol.equalsIgnoreCase(Strings[16]) ? this.url : Strings[17] + uri.getURLString().substring(8);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure is printed and the raw url is used, so proxy mode falls back
                    // to the URL that was not rewritten.
                    return this.url;
                }
            }

            // Direct mode returns the stored url exactly as set.
            target = this.url;
        }

        return target;
    }

    /**
     * Sets the Strings[18] header from the host and port of requestTarget(), so in proxy mode it
     * follows the rewritten target rather than the raw url. Parse and header failures propagate to
     * the caller.
     */
    private void updateHostHeader() throws MalformedURLException, MimeException {
        boolean flag = HttpRequest.flag;
        String target = this.requestTarget();
        URLParser parser = new URLParser(target);
        if (!flag) {
            // Port 80 gives the bare host as the header value.
            if (parser.getPort() == 80) {
                this.addReplaceHeader(Strings[18], parser.getHost());
                return;
            }

            // Other ports are written after the host and the joining literal, so port 8080 puts
            // 8080 in decimal after the host.
            this.addReplaceHeader(Strings[18], parser.getHost() + "" + parser.getPort());
        }

        if (!flag) {
            return;
        }

        // Reached only while flag is true; the port is then left out.
        this.addReplaceHeader(Strings[18], parser.getHost());
    }

    /**
     * Builds the first line: a method-specific opener, the target, then Strings[10] and
     * httpVersion. Strings[2] and Strings[7] put the parameters into the target's query, and
     * Strings[8] leaves them for the body. Any other method adds nothing before Strings[10].
     */
    protected String getRequestLine() throws MalformedURLException {
        boolean flag = HttpRequest.flag;
        StringBuffer buffer = new StringBuffer();
        // Exact match against the upper-cased method; when a branch does not apply, matches is
        // reassigned for the next method test.
        boolean matches = this.getMethod().equals(Strings[2]);
        StringBuffer current;
        String result;

        done:
        {
            if (!flag) {
                if (matches) {
                    // Starts from requestTarget, so in proxy mode the rewritten URL, not url,
                    // receives the parameters.
                    String target = this.requestTarget();
                    StringBuffer newurl = new StringBuffer(target);
                    Enumeration queryParameters = this.parameters.elements();
                    // An empty parameter list appends nothing and leaves the target as it was.
                    boolean hasElements = queryParameters.hasMoreElements();
                    boolean checked;
                    if (!flag) {
                        if (hasElements) {
                            // Checks the stored url, not the target, for the marker literal to
                            // decide which separator literal opens the parameter run.
                            if (this.url.indexOf("") == -1) {
                                newurl.append("");
                                if (!flag) {
                                    checked = false;
                                } else {
                                    newurl.append("");
                                    checked = false;
                                }
                            } else {
                                newurl.append("");
                                checked = false;
                            }
                        } else {
                            checked = false;
                        }
                    } else {
                        checked = true;
                    }

                    // checked false means refresh hasElements from the enumeration, and checked
                    // true means write one parameter if any is left. The two states alternate
                    // until the enumeration is empty, then the reparse below runs.
                    while (true) {
                        if (checked) {
                            if (hasElements) {
                                HttpParameter param = (HttpParameter) queryParameters.nextElement();
                                current = newurl;
                                if (flag) {
                                    return current.toString();
                                }

                                String paramName;
                                if (!flag) {
                                    // Names go through encodeValue unless the parameter reports
                                    // itself as already encoded, in which case they are copied as
                                    // given.
                                    paramName = !param.isEncoded() ? this.encodeValue(param.getName()) : param.getName();
                                } else {
                                    paramName = param.getName();
                                }

                                current.append(paramName);
                                // Joining literal between name and value. It is written even when
                                // the value is null and only the name precedes it.
                                newurl.append("");
                                // A null value adds no value text, so that parameter ends right
                                // after the joining literal.
                                if (param.getValue() != null) {
                                    String paramValue;
                                    if (!flag) {
                                        paramValue = !param.isEncoded() ? this.encodeValue(param.getValue()) : param.getValue();
                                    } else {
                                        paramValue = param.getValue();
                                    }

                                    newurl.append(paramValue);
                                }

                                // Separator between parameters; the last parameter gets none.
                                if (queryParameters.hasMoreElements()) {
                                    newurl.append("");
                                }

                                if (!flag) {
                                    // Back to the refresh state to test for another parameter.
                                    checked = false;
                                    continue;
                                }
                            }

                            // Reparses the grown URL so path and query come out with the
                            // parameters included; a MalformedURLException here leaves the method.
                            URLParser parser = new URLParser(newurl.toString());
                            // Strings[9] opens the line for the Strings[2] method.
                            buffer.append(Strings[9]);
                            String path = this.getProxyHost();
                            getTarget:
                            {
                                if (!flag) {
                                    // With a proxy, the whole URL string goes into the line
                                    // instead of separate path and query.
                                    if (path != null) {
                                        buffer.append(parser.getURLString());
                                        if (!flag) {
                                            break getTarget;
                                        }
                                    }

                                    // Direct mode takes the path from the reparsed URL and writes
                                    // it before any query.
                                    path = parser.getPath();
                                }

                                if (!flag) {
                                    // Adds the leading literal when the path does not already
                                    // start with it.
                                    if (!path.startsWith("")) {
                                        buffer.append("");
                                    }

                                    buffer.append(parser.getPath());
                                    // The query is carried through path to decide whether a query
                                    // section follows.
                                    path = parser.getQuery();
                                }

                                String query = path;
                                if (!flag) {
                                    // No query means no query separator; otherwise the separator
                                    // literal and the query follow the path.
                                    if (query != null) {
                                        buffer.append("");
                                        buffer.append(query);
                                    }
                                } else {
                                    buffer.append(query);
                                }
                            }

                            if (flag) {
                                break;
                            }

                            break done;
                        }

                        // Refresh state: records whether the enumeration has another parameter,
                        // then switches to writing.
                        hasElements = queryParameters.hasMoreElements();
                        checked = true;
                    }
                }

                // Reached only when the method is not Strings[2].
                matches = this.getMethod().equals(Strings[8]);
            }

            if (!flag) {
                if (matches) {
                    // Uses getURL(), not requestTarget, so the Strings[16] rewrite does not apply,
                    // and no parameters are added here because getMessage puts them into the body.
                    StringBuffer postbuffer = new StringBuffer(this.getURL());
                    URLParser parser = new URLParser(postbuffer.toString());
                    // Strings[11] opens the line for the Strings[8] method.
                    buffer.append(Strings[11]);
                    String path = this.getProxyHost();
                    postTarget:
                    {
                        if (!flag) {
                            // Same proxy rule as the first branch: the full URL string in proxy
                            // mode, path and optional query otherwise.
                            if (path != null) {
                                buffer.append(parser.getURLString());
                                if (!flag) {
                                    break postTarget;
                                }
                            }

                            path = parser.getPath();
                        }

                        if (!flag) {
                            if (!path.startsWith("")) {
                                buffer.append("");
                            }

                            buffer.append(parser.getPath());
                            path = parser.getQuery();
                        }

                        String query = path;
                        if (!flag) {
                            // Query separator and query only when the URL has a query.
                            if (query != null) {
                                buffer.append("");
                                buffer.append(query);
                            }
                        } else {
                            buffer.append(query);
                        }
                    }

                    if (!flag) {
                        break done;
                    }
                }

                // Neither Strings[2] nor Strings[8]; the last test is against Strings[7].
                result = this.getMethod();
                if (flag) {
                    return result;
                }

                matches = result.equals(Strings[7]);
            }

            // Builds the query the same way as the Strings[2] branch, with Strings[6] as the line
            // opener.
            if (matches) {
                String target = this.requestTarget();
                StringBuffer newurl = new StringBuffer(target);
                Enumeration queryParameters = this.parameters.elements();
                boolean hasElements = queryParameters.hasMoreElements();
                boolean checked;
                if (!flag) {
                    if (hasElements) {
                        if (this.url.indexOf("") == -1) {
                            newurl.append("");
                            if (!flag) {
                                checked = false;
                            } else {
                                newurl.append("");
                                checked = false;
                            }
                        } else {
                            newurl.append("");
                            checked = false;
                        }
                    } else {
                        checked = false;
                    }
                } else {
                    checked = true;
                }

                while (true) {
                    if (checked) {
                        if (hasElements) {
                            HttpParameter param = (HttpParameter) queryParameters.nextElement();
                            current = newurl;
                            if (flag) {
                                return current.toString();
                            }

                            String paramName;
                            if (!flag) {
                                paramName = !param.isEncoded() ? this.encodeValue(param.getName()) : param.getName();
                            } else {
                                paramName = param.getName();
                            }

                            current.append(paramName);
                            newurl.append("");
                            if (param.getValue() != null) {
                                String paramValue;
                                if (!flag) {
                                    paramValue = !param.isEncoded() ? this.encodeValue(param.getValue()) : param.getValue();
                                } else {
                                    paramValue = param.getValue();
                                }

                                newurl.append(paramValue);
                            }

                            if (queryParameters.hasMoreElements()) {
                                newurl.append("");
                            }

                            if (!flag) {
                                checked = false;
                                continue;
                            }
                        }

                        URLParser parser = new URLParser(newurl.toString());
                        buffer.append(Strings[6]);
                        String path = this.getProxyHost();
                        if (!flag) {
                            // Proxy mode writes the full URL string, parameters included.
                            if (path != null) {
                                buffer.append(parser.getURLString());
                                if (!flag) {
                                    // Leaves the parameter loop after writing the full URL;
                                    // control then reaches the version suffix.
                                    break;
                                }
                            }

                            path = parser.getPath();
                        }

                        if (!flag) {
                            if (!path.startsWith("")) {
                                buffer.append("");
                            }

                            buffer.append(parser.getPath());
                            path = parser.getQuery();
                        }

                        String query = path;
                        result = query;
                        if (!flag) {
                            if (result != null) {
                                buffer.append("");
                                buffer.append(query);
                            }

                            // After the path and optional query the loop ends, and the version
                            // suffix is added below.
                            break;
                        }

                        return result;
                    }

                    hasElements = queryParameters.hasMoreElements();
                    checked = true;
                }
            }
        }

        // Every path with flag false ends here, so each line closes with Strings[10] and the
        // version; with an unmatched method these are the line's only contents.
        buffer.append(Strings[10] + this.httpVersion);
        current = buffer;
        result = current.toString();
        return result;
    }

    /**
     * Encodes all parameters as name, joining literal and value, separated by a literal, for use
     * as the Strings[8] body, and returns an empty string when there are none. Unlike
     * getRequestLine, names and values always pass through encodeValue, whatever isEncoded
     * reports.
     */
    protected String getRequestData() throws HttpException {
        boolean flag = HttpRequest.flag;
        StringBuffer buffer = new StringBuffer();
        String result;
        // Locks the instance while reading the method and the parameter list.
        synchronized (this) {
            collect:
            {
                try {
                    Enumeration queryParameters = this.parameters.elements();
                    boolean hasElements = queryParameters.hasMoreElements();
                    if (!flag) {
                        // No parameters: the labelled block is left, and the empty buffer becomes
                        // the result.
                        if (!hasElements) {
                            break collect;
                        }

                        // hasElements is reused to hold whether the method is Strings[2]; the
                        // loop's refresh state recomputes it before any parameter is read.
                        hasElements = this.method.equals(Strings[2]);
                    }

                    boolean checked;
                    if (!flag) {
                        // For Strings[2], a leading literal goes in front of the first parameter.
                        if (hasElements) {
                            buffer.append("");
                            checked = false;
                        } else {
                            checked = false;
                        }
                    } else {
                        checked = true;
                    }

                    // Same alternation as getRequestLine: checked false refreshes hasElements, and
                    // checked true writes one parameter or ends the loop.
                    while (true) {
                        if (checked) {
                            if (!hasElements) {
                                break;
                            }

                            HttpParameter param = (HttpParameter) queryParameters.nextElement();
                            // The name is escaped for every parameter, including those flagged as
                            // already encoded.
                            buffer.append(this.encodeValue(param.getName()));
                            String value = param.getValue();
                            if (!flag) {
                                result = value;
                                if (flag) {
                                    return result;
                                }

                                // A null value leaves the name on its own without the joining
                                // literal, unlike the request line, which writes that literal
                                // regardless.
                                if (result != null) {
                                    buffer.append("");
                                    buffer.append(this.encodeValue(value));
                                }
                            } else {
                                buffer.append(this.encodeValue(value));
                            }

                            // Separator only when another parameter follows.
                            if (queryParameters.hasMoreElements()) {
                                buffer.append("");
                            }

                            if (flag) {
                                break;
                            }

                            // Back to the refresh state before the next parameter.
                            checked = false;
                        } else {
                            hasElements = queryParameters.hasMoreElements();
                            checked = true;
                        }
                    }
                } catch (Exception e) {
                    // Any failure while encoding, such as the RuntimeException encodeValue raises
                    // for an unsupported charset, becomes HttpException.
                    throw new HttpException(e.getMessage(), e);
                }
            }
        }

        result = buffer.toString();
        return result;
    }

    /**
     * Sets the Strings[12] header from proxyUsername and proxyPassword. Nothing is added while no
     * username is set, which leaves any earlier Strings[12] header in place.
     */
    private void updateProxyAuthorization() throws MimeException {
        String authcode = this.proxyUsername;
        if (!flag) {
            if (authcode == null) {
                return;
            }

            // Username and password are joined by the literal before encoding; a null password
            // becomes the text null.
            authcode = this.proxyUsername + "" + this.proxyPassword;
        }

        Base64 authenc = new Base64();
        // Uses the same Strings[0] prefix and UTF-8 Base64 scheme as setBasicAuthentication,
        // applied to the proxy credentials.
        this.addReplaceHeader(Strings[12], Strings[0] + new String(authenc.encode(authcode.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Brings the state-dependent headers up to date and returns MimeMessage's bytes. For
     * Strings[8] it first sets the body from the parameters and adds Strings[19] and Strings[22]
     * headers. Then it sets Strings[24] when a proxy is set or Strings[20] when none is, both to
     * Strings[23]. For Strings[8] the message is produced twice, once to measure and once to
     * return.
     */
    @Override
    public byte[] getMessage() throws MimeException {
        boolean flag = HttpRequest.flag;
        String value = this.method;
        HttpRequest request;
        if (!flag) {
            // Only the Strings[8] method gets a computed body and length.
            if (value.equals(Strings[8])) {
                try {
                    // The parameters encoded as body text; with no parameters the result is empty,
                    // and the body is left as it was.
                    String data = this.getRequestData();
                    String body = data;
                    label37:
                    {
                        if (!flag) {
                            if (body == null) {
                                break label37;
                            }

                            body = data;
                        }

                        // A non-empty result replaces any body set earlier, on every call, so
                        // repeated calls keep the same body.
                        if (body.length() > 0) {
                            this.setBody(data);
                        }
                    }

                    // Builds the message once with the current body, only to measure it.
                    ByteBuffer mbuffer = new ByteBuffer(super.getMessage());
                    byte[] find = {};
                    // bodylength counts the bytes of mbuffer from the position indexOf(find)
                    // returns, plus find's length, up to the end of the message.
                    long bodylength = mbuffer.getBuffer(mbuffer.indexOf(find) + find.length).toByteArray().length;
                    int i = 0;

                    while (true) {
                        HttpRequest target;
                        addLength:
                        {
                            MimeHeader cheader;
                            checkLength:
                            {
                                checkType:
                                {
                                    scanParts:
                                    {
                                        // Walks the message parts by index; the continue below
                                        // restarts the outer loop for the next part.
                                        if (i < this.parts.size()) {
                                            MimeMessage pmessage = (MimeMessage) this.parts.get(i);
                                            if (flag) {
                                                break checkType;
                                            }

                                            if (!flag) {
                                                // Only parts whose body is a file change the count.
                                                if (pmessage.getBodyAsFile() != null) {
                                                    // Adds the file's length and subtracts the US-ASCII
                                                    // byte length of Strings[21], so a 1000-byte file
                                                    // with a 6-byte Strings[21] adds 994.
                                                    bodylength = bodylength + pmessage.getBodyAsFile().length() - Strings[21].getBytes(StandardCharsets.US_ASCII).length;
                                                }

                                                ++i;
                                            }

                                            if (!flag) {
                                                continue;
                                            }
                                        }
                                    }

                                    // After the parts are counted, a missing Strings[19] header is
                                    // given the value Strings[25]; an existing one is kept.
                                    cheader = this.getHeader(Strings[19]);
                                    if (flag) {
                                        break checkLength;
                                    }

                                    if (cheader == null) {
                                        this.addReplaceHeader(new MimeHeader(Strings[19], Strings[25]));
                                    }
                                }

                                target = this;
                                if (flag) {
                                    break addLength;
                                }

                                // Looks for a Strings[22] header the caller may already have set.
                                cheader = target.getHeader(Strings[22]);
                            }

                            // An existing Strings[22] header is kept as it is, even if bodylength
                            // differs from it.
                            if (cheader != null) {
                                break;
                            }

                            target = this;
                        }

                        // No Strings[22] header existed, so the measured count is written as
                        // decimal text, for example 1234.
                        target.addReplaceHeader(new MimeHeader(Strings[22], Long.toString(bodylength)));
                        break;
                    }
                } catch (HttpException e) {
                    // HttpException from getRequestData is rethrown as MimeException to fit the
                    // inherited signature.
                    throw new MimeException(e.getMessage(), e);
                }
            }

            request = this;
            if (flag) {
                request.addReplaceHeader(Strings[20], Strings[23]);
                return super.getMessage();
            }

            // value now holds proxyHost, which chooses between the proxy and direct headers below.
            value = request.proxyHost;
        }

        if (value != null) {
            // Credentials are encoded on each call, so a change made through setProxyLogin shows
            // up in the next message.
            this.updateProxyAuthorization();
            // Proxy mode sets Strings[24] to Strings[23].
            this.addReplaceHeader(Strings[24], Strings[23]);
            if (flag) {
                request = this;
                request.addReplaceHeader(Strings[20], Strings[23]);
            }
        } else {
            request = this;
            // Direct mode sets Strings[20] to Strings[23].
            request.addReplaceHeader(Strings[20], Strings[23]);
        }

        // The returned bytes include every header added above; for Strings[8] this is the second
        // build of the message.
        return super.getMessage();
    }

    public String getHttpVersion() {
        return this.httpVersion;
    }

    /**
     * No check is made: any string is appended to later request lines as given, and a null is
     * written as the text null.
     */
    public void setHttpVersion(String version) {
        this.httpVersion = version;
    }

    // Percent-encodes a value as UTF-8, or with the platform charset when UTF-8 is off.
    private String encodeValue(String value) {
        boolean flag = HttpRequest.flag;
        // Non-UTF-8 mode delegates to URLEncoder with the platform default charset, and the Encode
        // table is not used at all.
        if (!this.utf8) {
            try {
                return URLEncoder.encode(value, Charset.defaultCharset().name());
            } catch (UnsupportedEncodingException e) {
                // A charset failure leaves as an unchecked RuntimeException, which getRequestData
                // turns into HttpException.
                throw new RuntimeException(e);
            }
        }

        // UTF-8 path: walks the UTF-16 chars and emits each one as itself, as '+', or as the
        // Encode entries for its UTF-8 bytes.
        StringBuilder builder = new StringBuilder();
        int length = value.length();
        int i = 0;

        while (i < length) {
            // With flag true, the value is returned unchanged as soon as the loop starts.
            if (flag) {
                return value;
            }

            char ch = value.charAt(i);
            if ('A' <= ch && ch <= 'Z') {
                // ASCII letters and digits are copied unchanged, so abc123 stays abc123.
                builder.append(ch);
            } else if ('a' <= ch && ch <= 'z') {
                builder.append(ch);
            } else if ('0' <= ch && ch <= '9') {
                builder.append(ch);
            } else if (ch == ' ') {
                // A space becomes a plus sign, so a b becomes a+b.
                builder.append('+');
            } else if (ch == '-' || ch == '_' || ch == '.' || ch == '!' || ch == '~' || ch == '*' || ch == '\'' || ch == '(' || ch == ')') {
                // These nine punctuation marks are also copied unchanged.
                builder.append(ch);
            } else if (ch <= 0x7f) {
                // The remaining ASCII chars are one byte each, looked up directly: slash, 0x2F,
                // appends Encode[0x2F].
                builder.append(Encode[ch]);
            } else if (ch <= 0x7ff) {
                // Two-byte form: é is U+00E9, giving 0xC0 | 0x03 = 0xC3 and 0x80 | 0x29 = 0xA9, so
                // Encode[0xC3] then Encode[0xA9].
                builder.append(Encode[0xc0 | ch >> 6]);
                builder.append(Encode[0x80 | ch & 0x3f]);
            } else if (Character.isHighSurrogate(ch) && i + 1 < length && Character.isLowSurrogate(value.charAt(i + 1))) {
                // a surrogate pair is one character of four bytes
                int codePoint = Character.toCodePoint(ch, value.charAt(++i));
                // U+1F600 gives the bytes 0xF0, 0x9F, 0x98 and 0x80. i was already moved onto the
                // low surrogate above, and the ++i below moves past the pair.
                builder.append(Encode[0xf0 | codePoint >> 18]);
                builder.append(Encode[0x80 | codePoint >> 12 & 0x3f]);
                builder.append(Encode[0x80 | codePoint >> 6 & 0x3f]);
                builder.append(Encode[0x80 | codePoint & 0x3f]);
            } else {
                // Three-byte form for the rest of the BMP, including a surrogate without its
                // partner: € is U+20AC, giving Encode[0xE2], Encode[0x82] and Encode[0xAC].
                builder.append(Encode[0xe0 | ch >> 12]);
                builder.append(Encode[0x80 | ch >> 6 & 0x3f]);
                builder.append(Encode[0x80 | ch & 0x3f]);
            }

            // One step per UTF-16 char, so a surrogate pair advances i twice in one loop turn.
            ++i;
        }

        return builder.toString();
    }

    public boolean isUTF8() {
        return this.utf8;
    }

    /**
     * Switches later encodeValue calls between the table-driven UTF-8 escaping and URLEncoder; it
     * takes effect the next time a request line or body is built.
     */
    public void setUTF8(boolean value) {
        this.utf8 = value;
    }

    /**
     * Copies the input into a new char array; for a one-character input, that character is XORed
     * with a fixed key before decrypt runs.
     */
    private static char[] toChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char)(chars[0] ^ 107);
        }

        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its position modulo 5, so positions 0, 5 and 10
     * share one key and the pattern repeats every five chars.
     */
    private static String decrypt(char[] chars) {
        for(int i = 0; chars.length > i; ++i) {
            char c = chars[i];
            int key;
            switch(i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 107;
            }

            chars[i] = (char)(c ^ key);
        }

        // Interning makes equal decoded strings the same object, which the static tables then
        // share.
        return (new String(chars)).intern();
    }
}
