/*
 * Inflates compressed input with one long-lived jzlib ZStream, writing output to a caller's stream
 * in chunks of up to 36 KB and returning the total bytes written. apply keeps calling inflateChunk
 * until inflate returns -5. Inflater state carries across calls, so successive inputs must arrive
 * in stream order.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Mac.OperationException;
import com.jcraft.jzlib.ZStream;

import java.io.OutputStream;

public class ZlibDecompressor implements Compression {

    private static final int bufferSize = 36 * 1024;

    private final ZStream stream = new ZStream();
    private final byte[] outputBuffer;
    private int outputLength;
    private boolean finished;

    public ZlibDecompressor() {
        stream.inflateInit();
        outputBuffer = new byte[bufferSize];
    }

    public int apply(byte[] inputBuffer, int inputOffset, int inputLength, OutputStream stream) throws OperationException {
        try {
            setInput(inputBuffer, inputOffset, inputLength);

            int totalBytes = 0;

            // A chunk is written only while inflate returned 0. The loop continues whether or not
            // the buffer filled, and output from the final -5 call is not written.
            for (boolean done = false; !done;) {
                inflateChunk();

                if (!finished) {
                    // stream here is the OutputStream parameter, not the ZStream field.
                    stream.write(outputBuffer, 0, outputLength);
                    totalBytes += outputLength;
                }

                done = finished;
            }

            return totalBytes;
        } catch (Exception e) {
            // Any failure, including an unexpected inflate result or a write error, becomes an
            // OperationException.
            throw new OperationException(e);
        }
    }

    private static final String strings;
    static {
        char[] oldString = "".toCharArray();
        int oldLength = oldString.length;
        for (int i = 0; i < oldLength; i++) oldString[i] = (char) (oldString[i] ^ ((i % 5 == 0) ? 106 : ((i % 5 == 1) ? 113 : ((i % 5 == 2) ? 14 : ((i % 5 == 3) ? 74 : 50)))));
        strings = new String(oldString).intern();
    }

    private void setInput(byte[] nextIn, int nextInIndex, int availIn) {
        stream.next_in = nextIn;
        stream.next_in_index = nextInIndex;
        stream.avail_in = availIn;

        finished = false;
    }

    private void inflateChunk() throws Exception {
        stream.next_out = outputBuffer;
        stream.next_out_index = 0;
        stream.avail_out = outputBuffer.length;

        int result = stream.inflate(1);
        // Both 0 and -5 are accepted; any other result raises an exception with the result
        // appended.
        if (result != 0 && result != -5)
            throw new Exception(strings +  result);

        // The bytes produced are the buffer size minus the space inflate left unused.
        outputLength = (outputBuffer.length - stream.avail_out);

        // -5: no further progress possible, the input is used up
        finished = ( result == -5);
    }

}
