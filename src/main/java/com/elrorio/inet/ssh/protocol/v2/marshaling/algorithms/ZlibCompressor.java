/*
 * Compresses data with jzlib deflate at level 6 and writes the output to a caller's stream in
 * chunks of up to 36 KB, returning the total bytes written. The ZStream is set up once in the
 * constructor and kept for the object's lifetime, so successive apply calls share one compression
 * context and must be made in stream order.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Mac.OperationException;
import com.jcraft.jzlib.ZStream;

import java.io.OutputStream;

public class ZlibCompressor implements Compression {

    private static final int compressionLevel = 6;
    /**
     * 36 * 1024 = 36864 bytes per output chunk.
     */
    private static final int bufferSize = 36 * 1024;

    private final ZStream stream = new ZStream();
    private final byte[] outputBuffer;
    private int outputLength;
    private boolean finished;

    public ZlibCompressor() {
        stream.deflateInit(compressionLevel);
        outputBuffer = new byte[bufferSize];
    }

    public int apply(byte[] inputBuffer, int inputOffset, int inputLength, OutputStream stream) throws OperationException {
        try {
            setInput(inputBuffer, inputOffset, inputLength);

            int totalBytes = 0;

            for (boolean done = false; !done;) {
                deflateChunk();

                // Here stream is the OutputStream parameter, which shadows the ZStream field that
                // setInput and deflateChunk use.
                stream.write(outputBuffer, 0, outputLength);
                totalBytes += outputLength;

                done = finished;
            }

            return totalBytes;
        } catch (Exception e) {
            // Any failure, such as a non-zero deflate result or a write error, is wrapped in an
            // OperationException.
            throw new OperationException(e);
        }
    }

    private static final String strings;
    static {
        char[] oldString = "".toCharArray();
        int oldLength = oldString.length;
        for (int i = 0; i < oldLength; i++) oldString[i] = (char) (oldString[i] ^ ((i % 5 == 0) ? 48 : ((i % 5 == 1) ? 20 : ((i % 5 == 2) ? 26 : ((i % 5 == 3) ? 4 : 14)))));
        strings = new String(oldString).intern();
    }

    private void setInput(byte[] nextIn, int nextInIndex, int availIn) {
        stream.next_in = nextIn;
        stream.next_in_index = nextInIndex;
        stream.avail_in = availIn;

        finished = false;
    }

    private void deflateChunk() throws Exception {
        stream.next_out = outputBuffer;
        stream.next_out_index = 0;
        stream.avail_out = outputBuffer.length;

        // Any result other than 0 is treated as an error, and its value is added to the exception
        // message.
        int result = stream.deflate(1);
        if (result != 0)
            throw new Exception(strings + result);

        // The bytes produced are the buffer size minus the space deflate left unused. For example,
        // 36864 - 36000 = 864 bytes.
        outputLength = (outputBuffer.length - stream.avail_out);

        // space left in the output buffer means all pending output was flushed
        finished = (stream.avail_out != 0);
    }

}
