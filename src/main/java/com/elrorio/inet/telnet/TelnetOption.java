package com.elrorio.inet.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves as a representation of a Telnet option. Options are negotiated during the Telnet session in the negotiation
 * state. Different Telnet implementations should try negotiating only those options that they understand and can
 * fulfill. If the other party insists on negotiating an unacceptable option, an acceptable response to a WILL request
 * is DONT, for DO request a WONT is the acceptable response. The <code>TelnetOption</code>
 * class generally serves as a base class for these options with some of the essential implementations. In most cases
 * the developer would want to extend the <code>TelnetOption</code> class, and override the appropriate methods to
 * create a specific option class. The subclass should override the <code>writeSubnegotiation</code> method to send the
 * subnegotiation bytes and the <code>readSubnegotiation</code> method to read and parse the incoming
 * subnegotiation response.
 *
 * @see Telnet
 */
public class TelnetOption implements Cloneable {
/**
 * <code>TelnetOption</code> constructor.
 */
protected TelnetOption() {
}

/**
 * Constructs a <code>TelnetOption</code> object.
 *
 * @param opCode an integer specifying the option code to associate with this <code>TelnetOption</code> object.
 */
public TelnetOption(int opCode) {
    this.optionCode = opCode;
}

/**
 * Returns the option code associated with this <code>TelnetOption</code> object.
 *
 * @return an integer value indicating the number of the option code.
 */
public int getOptionCode() {
    return this.optionCode;
}

/**
 * This method sends a subnegotiation string to the server. Here, the subnegotiation string for this TelnetOption is
 * the empty string. The send method should be designed to send a subnegotiation to the remote host appropriate to this
 * TelnetOption.  It will be executed only if both
 * sides have turned on this option and a subnegotiation request is sent from the remote host. Note, here, that one
 * can use an arbitrary TelnetOutputStream to build a
 * subnegotiation string, which is something that you should do for a meaningful implementation of an option.
 * <blockquote><pre>
 * public void writeSubnegotiation(TelnetOutputStream t)
 *         throw TelnetTerminationException {
 *     if (*Need to Send Subnegotation?*) {
 *         telnetOutputStream.write(a set of bytes);
 *     }
 * }
 * </pre></blockquote>
 *
 * @throws IOException while writing the subnegotiation bytes to the telnet stream.
 */
public void writeSubnegotiation(OutputStream out)
throws IOException {
}

/**
 * This method reads a subnegotiation string from the server. Here, the subnegotiation string for this TelnetOption
 * is the empty string. ie. The subnegotiation for this option consists of nothing. The read method should be
 * subclassed only if the option has a non-empty subnegotiation. This method will be executed only if both sides
 * have turned on the option and a subnegotiation response is received. If the response does not conform to the
 * structure of the response, the option should deny the server's subnegotiation request. The method could read a
 * subnegotiation from the remote server as below.
 * <blockquote><pre>
 * TelnetOption.readSubnegotiation(TelnetInputStream inStream) {
 *     if (inStream != null) {
 *         //Need to Read Subnegotation?
 *         byte msg;
 *         msg=telnetInputStream.read();
 *     }
 * }
 * </pre></blockquote>
 *
 * @throws IOException while reading the subnegotiation from the telnet stream.
 */
public void readSubnegotiation(InputStream in)
throws IOException {
}

/**
 * Returns the string representation of this <code>TelnetOption</code> object.
 *
 * @return a <code>String</code> object representing this option.
 */
public String getOptionName() {
    return optionNames[optionCode];
}


//---------------- Instance variable declaration ------------------//
protected int optionCode = -1;

private static final String[] strings = {
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", ""
    };

private static final String[] optionNames = new String[256];

// option names indexed by option code
static {
    optionNames[0] = new String(strings[14]);
    optionNames[1] = new String(strings[6]);
    optionNames[3] = new String(strings[21]);
    optionNames[5] = new String(strings[15]);
    optionNames[6] = new String(strings[1]);
    optionNames[7] = new String(strings[11]);
    optionNames[17] = new String(strings[24]);
    optionNames[18] = new String(strings[26]);
    optionNames[19] = new String(strings[18]);
    optionNames[21] = new String(strings[12]);
    optionNames[22] = new String(strings[8]);
    optionNames[23] = new String(strings[23]);
    optionNames[24] = new String(strings[19]);
    optionNames[25] = new String(strings[4]);
    optionNames[26] = new String(strings[22]);
    optionNames[27] = new String(strings[3]);
    optionNames[28] = new String(strings[5]);
    optionNames[29] = new String(strings[2]);
    optionNames[30] = new String(strings[17]);
    optionNames[31] = new String(strings[16]);
    optionNames[32] = new String(strings[20]);
    optionNames[33] = new String(strings[10]);
    optionNames[34] = new String(strings[9]);
    optionNames[35] = new String(strings[0]);
    optionNames[36] = new String(strings[7]);
    optionNames[37] = new String(strings[13]);
    optionNames[39] = new String(strings[25]);
}

}
