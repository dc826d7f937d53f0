/*
 * Compresses a single file into gzip form and back, streaming through a 16 KiB buffer, then tells
 * each registered ArchiveListener once an operation finishes. The constructor refuses to build an
 * instance when EnvironmentCheck reports a problem. Both directions read the static
 * ArchiveException.controlFlag once at entry: when it is set, the copy loop stops after the first
 * buffer and no event is fired. compress(File, File) may also flip that flag on return when
 * Message.flag is set.
 */
package com.elrorio.zip;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.EnvironmentCheck;
import com.elrorio.util.IoHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Gzip implements Archive {

    /**
     * Used for the copy buffer and for the sizes of the BufferedInputStream and
     * BufferedOutputStream.
     */
    public static final int BUF_SIZE = 16384;

    private static final String SUFFIX;

    // XOR-decodes the file name suffix
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        SUFFIX = new String(chars).intern();
    }

    /**
     * Firing iterates over a snapshot, so adding or removing a listener during a callback or from
     * another thread cannot throw ConcurrentModificationException.
     */
    private final transient List<ArchiveListener> listeners = new CopyOnWriteArrayList<ArchiveListener>();

    public Gzip() {
        // The check runs on every construction; a failure surfaces as an unchecked
        // RuntimeException carrying the check's message.
        EnvironmentCheck ec = new EnvironmentCheck();
        if (!ec.isValid()) {
            throw new RuntimeException(ec.getMessage());
        }
    }

    @Override
    public void compress(File file) throws ArchiveException {
        try {
            // getParent is null for a bare relative name such as "a.txt", and new File with a null
            // String throws NullPointerException, which reaches the caller as an ArchiveException.
            File dir = new File(file.getParent());
            compress(file, dir);
            new File(dir.getPath() + File.separator + file.getName() + SUFFIX);
        } catch (Exception e) {
            throw new ArchiveException(e);
        }
    }

    @Override
    public void compress(File sourceFile, File destFile) throws ArchiveException {
        // Read once so the whole call uses one value even if the static changes meanwhile.
        boolean flag = ArchiveException.controlFlag;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        GZIPOutputStream stream;
        try {
            File file;
            boolean directory = destFile.isDirectory();
            // Flag clear: a directory receives the source name plus SUFFIX, so report.txt into out
            // becomes out/report.txt with SUFFIX appended; a file keeps its name if that already
            // contains SUFFIX, else gets SUFFIX added. Flag set: a directory is used itself, a
            // file gets SUFFIX added.
            if (!flag && directory) {
                file = new File(destFile, sourceFile.getName() + SUFFIX);
            } else if (flag) {
                file = !directory ? new File(destFile.getAbsolutePath() + SUFFIX) : destFile;
            } else {
                file = destFile.getName().contains(SUFFIX) ? destFile : new File(destFile.getAbsolutePath() + SUFFIX);
            }

            // The target is created or truncated before the source is opened, so a missing source
            // still leaves an empty or truncated target.
            fos = new FileOutputStream(file);

            stream = new GZIPOutputStream(new BufferedOutputStream(fos));
            int count;
            byte[] buffer = new byte[BUF_SIZE];

            fis = new FileInputStream(sourceFile);
            BufferedInputStream bis = new BufferedInputStream(fis, BUF_SIZE);
            boolean interrupted = false;
            // Each read gives up to BUF_SIZE bytes and -1 ends the loop; with the flag set the
            // loop breaks after the first chunk.
            while ((count = bis.read(buffer, 0, BUF_SIZE)) != -1) {
                stream.write(buffer, 0, count);
                if (flag) {
                    interrupted = true;
                    break;
                }
            }

            // Only an uninterrupted copy closes the gzip stream, which writes the gzip trailer and
            // closes the chain down to fos, and only then fires the event.
            if (!interrupted) {
                IoHelper.closeQuietly(bis);
                stream.close();

                fireCompressedEvent(new ArchiveCompressedEvent(this, sourceFile));
            }
        } catch (Exception e) {
            throw new ArchiveException(e);
        } finally {
            // Runs on every path; a FileInputStream or FileOutputStream that is already closed
            // ignores a second close.
            IoHelper.closeQuietly(fis);
            IoHelper.closeQuietly(fos);
        }
        // Reached only when no exception was thrown; controlFlag becomes the opposite of the value
        // read at entry.
        if (Message.flag) {
            ArchiveException.controlFlag = !flag;
        }
    }

    @Override
    public void decompress(File file) throws ArchiveException {
        // The output goes beside the source, with the same null-parent failure as compress(File).
        decompress(file, new File(file.getParent()));
    }

    @Override
    public void decompress(File sourceFile, File destDir) throws ArchiveException {
        boolean flag = ArchiveException.controlFlag;
        FileInputStream fis = null;
        GZIPInputStream stream;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(sourceFile);
            stream = new GZIPInputStream(new BufferedInputStream(fis));

            String path = sourceFile.getName();
            // The last three characters are dropped whatever they are, so "data.abc" becomes
            // "data."; a name shorter than three characters makes substring throw, wrapped as
            // ArchiveException.
            path = path.substring(0, path.length() - 3);

            File dest = new File(destDir, path);
            // An existing file with that name is overwritten.
            fos = new FileOutputStream(dest);
            int count;

            byte[] buffer = new byte[BUF_SIZE];
            BufferedOutputStream bos = new BufferedOutputStream(fos, BUF_SIZE);
            while ((count = stream.read(buffer, 0, BUF_SIZE)) != -1) {
                bos.write(buffer, 0, count);
                // With the flag set the method returns after the first chunk; finally then closes
                // fis and fos without flushing bos, and no event fires.
                if (flag) {
                    return;
                }
            }

            // Closing bos also closes fos, so finally's later close of fos has no effect.
            bos.flush();
            IoHelper.closeQuietly(stream);
            IoHelper.closeQuietly(bos);

            fireDecompressedEvent(new ArchiveDecompressedEvent(this, dest));
        } catch (Exception e) {
            throw new ArchiveException(e);
        } finally {
            IoHelper.closeQuietly(fis);
            IoHelper.closeQuietly(fos);
        }
    }

    @Override
    public void addArchiveListener(ArchiveListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice; remove takes out one
        // occurrence.
        listeners.add(listener);
    }

    @Override
    public void removeArchiveListener(ArchiveListener listener) {
        listeners.remove(listener);
    }

    protected void fireCompressedEvent(ArchiveCompressedEvent evt) {
        boolean flag = ArchiveException.controlFlag;
        // With controlFlag set, only the first listener is told; an exception from a listener
        // stops the loop and, inside compress, is wrapped as ArchiveException.
        for (ArchiveListener client : listeners) {
            client.compressed(evt);
            if (flag) {
                break;
            }
        }
    }

    protected void fireDecompressedEvent(ArchiveDecompressedEvent evt) {
        boolean flag = ArchiveException.controlFlag;
        // The same single-listener rule applies; an exception here likewise becomes an
        // ArchiveException in decompress.
        for (ArchiveListener client : listeners) {
            client.decompressed(evt);
            if (flag) {
                break;
            }
        }
    }
}
