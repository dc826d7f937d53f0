/*
 * Queues byte chunks received for one reader and hands them out in arrival order, keeping a count
 * of unread bytes and an end-of-stream flag. put appends whole arrays. read copies from one chunk
 * per call, moving readOffset through the head chunk and dropping that chunk once it is used up.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.util.ArrayUtils;

import java.util.LinkedList;
import java.util.List;

public class ReadingBuffer {

    /**
     * Chunks are queued as the same array objects that were passed to put.
     */
    private final List<byte[]> bytes;
    private int readOffset;

    /**
     * Volatile so that threads calling available or empty see the count that other threads update.
     */
    private volatile int bufferedBytes;

    private volatile boolean closedFlag;

    private static final String[] strings;

    public ReadingBuffer() {
        bytes = new LinkedList<>();
    }

    public int available() {
        return bufferedBytes;
    }

    public boolean empty() {
        return bufferedBytes == 0;
    }

    public void put(byte[] b) {
        // Empty arrays are skipped so that no zero-length chunk sits in the queue.
        if (b.length == 0) {
            return;
        }
        bytes.add(b);
        bufferedBytes += b.length;
    }

    public int read(byte[] b, int off, int len) {
        if (empty()) {
            // Returns -1 only once the buffer is closed and drained; while open and empty it
            // returns 0.
            return closedFlag ? -1 : 0;
        }
        byte[] head = currentChunk();
        // Reads at most the rest of the head chunk; with chunks of 10 and 20 bytes, readOffset 4
        // and len 50, it returns 6, and the next call starts on the second chunk.
        int bytesToRead = Math.min(head.length - readOffset, len);
        ArrayUtils.copyRange(head, readOffset, b, off, bytesToRead);
        readOffset += bytesToRead;
        bufferedBytes -= bytesToRead;
        return bytesToRead;
    }

    public void close() {
        closedFlag = true;
    }

    public boolean closed() {
        return closedFlag;
    }

    @Override
    public String toString() {
        return strings[0] +
                bytes +
                strings[2] + readOffset +
                strings[1] + bufferedBytes + '}';
    }

    private byte[] currentChunk() {
        byte[] head = bytes.get(0);
        // A chunk that has been used up is removed on the next read, not at the moment it runs
        // out.
        if (readOffset >= head.length) {
            bytes.remove(0);
            readOffset = 0;
            head =  bytes.get(0);
        }
        return head;
    }

    // Reverses the XOR encoding applied to the string literals
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        strings = new String[]{
                decode(""),
                decode(""),
                decode("")
        };
    }

}
