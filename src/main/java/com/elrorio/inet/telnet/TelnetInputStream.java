package com.elrorio.inet.telnet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides methods for reading data from the Telnet connection stream:
 * <ul>
 * <li> read() - reads and returns the next Telnet data byte from the stream
 * <li> read(byte[] buf) - reads up to <code>buf.length</code> bytes from the stream into <code>buf</code>,
 *      returns the number of bytes that were read (could be less than <code>buf.length</code>)
 * <li> read(byte[] buf, int off, int len) - reads up to  <code>len</code> bytes from the stream to the byte array
 * <code>buf</code>, starting the data at index <code>off</code>, returns the number of bytes that were read (could
 * be less than <code>len</code>)
 * <li> flush() - flushes the internal stream buffer so that all available data has been extracted
 * <li> available() - returns the number of bytes currently available to be read
 * <li> skip(long n) - skips <code>n</code> bytes in the stream
 * <li> markSupported() - returns a boolean that indicates if the mark/reset feature is supported
 * <li> mark(int readAheadLimit) - marks a point in the session steam
 * <li> reset() - resets to the marked point in the session stream
 * <li> <a href="#readLine.details">readLine()</a> - reads the next line from the session stream, strings are return
 * as soon as a pre-defined terminator has been met.
 * </ul>
 *
 * @see Telnet
 */
public class TelnetInputStream extends InputStream {
    BufferedInputStream  bufferedIn  = null;
    int                  lastByte    = -1;
    Telnet               telnet      = null;

/**
 * Contructs a TelnetInputStream from the session stream.
 *
 * @param telnet a Telnet object associated with this stream
 * @param in an input stream to read data from.
 */
public TelnetInputStream(Telnet telnet,InputStream in){
    super();
    this.telnet = telnet;
    bufferedIn = new BufferedInputStream(in);
}

/**
 * Returns the internal input steam, without any checks for incoming control sequences.
 */
public InputStream getStream(){
    return bufferedIn;
}

/**
 *
 * Reads the next byte in the steam, returns [-1, 255].
 */
public int read()
throws  IOException {
    int i = tread();
    if (i==255){
        i= bufferedIn.read();
        if (i == 255){
            return 255;
        }
        else{
            telnet.commandRead(i);
            return read();
        }
    }
    else return i;
}

/**
 * Reads the next byte in the steam, handles "\r\0" in Telnet data.
 */
public int tread()
throws  IOException {
    int nextByte=bufferedIn.read();

    while (lastByte==13 && nextByte==0) {
        lastByte=nextByte;
        nextByte=bufferedIn.read();
    }
    lastByte=nextByte;
    return nextByte;
}

/**
 * Reads up to buf.length bytes from the stream into buf, returns the number of bytes that were read (could be less than
 * buf.length).
 *
 * @param buf a byte array to store the bytes that were read from the stream.
 *
 * @return the total number of bytes read into the buffer; fewer if the stream ended, or -1 if it had ended
 * before. If the length of buf is zero, the method returns immediately.
 *
 * @throws IOException if an I/O error occurs.
 */
public int read(byte[] buf)
throws  IOException {
    return read(buf, 0, buf.length);
}

/**
 * Reads up to len bytes from the stream to the byte array buf, starting the data at index off, returns the number of
 * bytes that were read (could be less than len).
 *
 * @param buf a byte array to store the bytes that were read from the stream.
 * @param off an offset indicating the start location of data in the buffer.
 * @param len an integer specifying the number of bytes to write to the buffer from the stream.
 *
 * @return the total number of bytes read into the buffer; fewer if the stream ended, or -1 if it had ended
 * before. If len is zero, the method returns immediately.
 *
 * @throws IOException if an I/O error occurs.
 */
public int read(byte[] buf,int off, int len)
throws  IOException {
    int c=0;

    for   (int i=off;i<off+len;i++){
        // once some bytes are read, return them rather than wait for more
        if    (i>off && bufferedIn.available()<=0) return i-off;
        c = this.read();
        if    (c==-1) return i==off ? -1 : i-off;
        buf[i] = (byte) c;
    }
    return len;
}

/**
 * Tests if the underlying buffered stream supports the mark and reset methods.
 *
 * @return a <code>boolean</code> indicating if marks are supported.
 */
public boolean markSupported(){
    return bufferedIn.markSupported();
}

/**
 * Skip over and discard <code>n</code> bytes of data from this buffered stream. The skip  method may, for a variety of
 * reasons, end up skipping over some smaller number of bytes, possibly 0. If n is negative, the method will always
 * skip 0 bytes.
 *
 * @param n the number of bytes to be skipped.
 *
 * @return the actual number of bytes skipped.
 *
 * @throws IOException if an I/O error occurs.
 */
public synchronized long skip(long n)
throws  IOException    {
    return bufferedIn.skip(n);
}

/**
 * Mark the current position in this input stream. A subsequent call to the <code>reset</code> method repositions
 * this stream at the last marked position so that subsequent reads re-read the same bytes.
 * 
 * <p>The <code>readlimit</code> arguments tells this input stream to allow that many bytes to be read before the
 * mark position becomes invalid.
 *
 * @param readLimit the maximum limit of bytes that can be read before the mark position becomes invalid.
 */
public synchronized void mark(int readLimit){
    bufferedIn.mark(readLimit);
}

/**
 * Return the number of bytes that can be read from this inputstream without blocking.
 *
 * @return an <code>int</code> indicating the number of bytes that can be read.
 *
 * @throws IOException if an I/O error occurs.
 */
public int available()
throws  IOException    {
    return bufferedIn.available();
}

/**
 * Flushes the internal buffer, so that all available bytes are extracted.
 *
 * @throws IOException if an I/O error occurs.
 */
public void flush()
throws  IOException {
    while (available() > 0) {
        read();
    }
}

/**
 * Repositions this stream to the position at the time the <code>mark</code> method was last called on this input
 * stream.
 *
 * @throws IOException if there has been no previous call to <code>mark</code>.
 */
public synchronized void reset()
throws  IOException    {
    bufferedIn.reset();
}

/**
 * <a name="readLine.details"></a>This method returns a String from the stream when one of the terminator strings has
 * been met. The byte array is converted to a <CODE>String</CODE>, assuming ASCII encoding.
 *
 * @param terminators an array of terminating strings.
 *
 * @return the text read before a terminator was matched, without carriage returns and line feeds.
 *
 * @throws IOException when there is no more data in the stream.
 * Note: assuming ASCII encoding.
 */
public String readLine(String[] terminators)
throws  IOException {
    StringBuffer sb = new StringBuffer();
    int[] offsets = new int[terminators.length];
    int ii;

    for (ii = 0; ii < offsets.length; ii++) {
        offsets[ii] = 0;
    }
    while (true) {
        for (ii = 0; ii < offsets.length; ii++) {
            if (offsets[ii] == terminators[ii].length()) {
                return sb.toString();
            }
        }
        ii = read();
        if (ii == -1) throw new IOException(text);
        char c = (char) ii;
        for (ii = 0; ii < terminators.length; ii++) {
            if (c == terminators[ii].charAt(offsets[ii])) {
                offsets[ii]++;
            }
        }
        if (c != '\n' && c != '\r') {
            sb.append((char) c);
        }
    }
}

/**
 * Reads from the stream until one of the terminator strings has been met or no more bytes are available without
 * blocking. The characters read are only matched against the terminators and are not collected.
 *
 * @param terminators an array of terminating strings.
 *
 * @return the contents of the internal buffer, which stays empty.
 *
 * @throws IOException if an I/O error occurs or the stream has ended.
 */
public String readBlock(String[] terminators)
throws  IOException {
    StringBuffer sb = new StringBuffer();
    int[] offsets = new int[terminators.length];
    int ii;

    for (ii = 0; ii < offsets.length; ii++) {
        offsets[ii] = 0;
    }
    while (true) {
        for (ii = 0; ii < offsets.length; ii++) {
            if (offsets[ii] == terminators[ii].length()) {
                return sb.toString();
            }
        }
        if (available() < 1) {
            return sb.toString();
        }
        ii = read();
        if (ii == -1) throw new IOException(text);
        char c = (char) ii;
        for (ii = 0; ii < terminators.length; ii++) {
            if (c == terminators[ii].charAt(offsets[ii])) {
                offsets[ii]++;
            }
        }
    }
}

private static final String text = "";
}
