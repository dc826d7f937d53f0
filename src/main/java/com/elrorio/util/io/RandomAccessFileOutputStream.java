/*
 * Presents a RandomAccessFile as an OutputStream that writes from a chosen offset. The open
 * factories seek, and optionally truncate, before wrapping the file, and every write lands at the
 * file's current pointer.
 */
package com.elrorio.util.io;

import com.elrorio.util.Checks;
import com.elrorio.util.ExceptionUtils;
import com.elrorio.util.IoHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RandomAccessFileOutputStream extends OutputStream {

    protected final RandomAccessFile file;

    public static RandomAccessFileOutputStream open(File file, long offset, boolean truncate) throws IOException {
        RandomAccessFile rand = new RandomAccessFile(file, ("".intern()));
        try {
            rand.seek(offset);
            if (truncate) {
                // Example: on a 100-byte file with offset 40, truncate cuts it to 40 bytes;
                // without truncate, writing 10 bytes overwrites bytes 40 to 49 and keeps bytes 50
                // to 99.
                rand.setLength(offset);
            }
            return new RandomAccessFileOutputStream(rand);
        } catch (Exception e) {
            // The file is closed before rethrowing, so a failed seek or setLength leaves no handle
            // open.
            IoHelper.closeQuietly(rand);
            throw ExceptionUtils.toIOException(e);
        }
    }

    public static RandomAccessFileOutputStream open(Path path, long offset, boolean truncate) throws IOException {
        return open(path.toFile(), offset, truncate);
    }

    public static RandomAccessFileOutputStream open(String path, long offset, boolean truncate) throws IOException {
        return open(Paths.get(path), offset, truncate);
    }

    public RandomAccessFileOutputStream(RandomAccessFile file) {
        Checks.checkNotNull(file);
        this.file = file;
    }

    @Override
    public void close() {
        IoHelper.closeQuietly(file);
    }

    @Override
    public void write(int b) throws IOException {
        file.write(b);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        file.write(buffer, offset, length);
    }
}
