package com.elrorio.inet.telnet;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes data to a Telnet connection: a data byte 255 goes out doubled so that it is not read as IAC, and every
 * write is flushed.
 */
public class TelnetOutputStream extends FilterOutputStream {

    public TelnetOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public synchronized void write(int b) throws IOException {
        // Masking with 0xff makes both -1 and 255 count as IAC, since write(int) sends only the
        // low eight bits.
        if ((b & 0xff) == Telnet.IAC)
            out.write(Telnet.IAC);
        out.write(b);
        out.flush();
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        // Goes byte by byte so each IAC can be doubled; the flush comes once, after the whole
        // range.
        for (int i = off; i < off + len; i++) {
            if ((b[i] & 0xff) == Telnet.IAC)
                out.write(Telnet.IAC);
            out.write(b[i]);
        }
        out.flush();
    }

    /**
     * Writes the line and the terminator in the platform's default character set.
     */
    public void println(String line, String terminator) throws IOException {
        write((line + terminator).getBytes());
    }

    // IAC and the codes, not escaped
    synchronized void writeCommand(int[] codes) throws IOException {
        // The codes are not escaped, so a 255 among them goes out single and is read as IAC.
        out.write(Telnet.IAC);
        for (int code : codes)
            out.write(code);
        out.flush();
    }
}
