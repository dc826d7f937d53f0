package com.elrorio.zip;

import com.elrorio.util.EnvironmentCheck;
import com.elrorio.util.FileUtil;
import com.elrorio.util.IoHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * <code>Zip</code> is an implementation of the {@link Archive} interface, that
 * provides a way to compress/decompress files and directories into/from a
 * zip file.
 */
public class Zip implements Archive {

  public static final char FORWARD_SLASH = '/';
  public static final char BACK_SLASH = '\\';
  public static final int BUF_SIZE = 16384;

  private String relativePath  = "";
  private final transient List<ArchiveListener> listeners = new CopyOnWriteArrayList<ArchiveListener>();
  private boolean interrupted;

  private static final String STRINGS[];

  public Zip() {
    EnvironmentCheck check = new EnvironmentCheck();

    if (!check.isValid()) {
      throw new RuntimeException(check.getMessage());
    }

    interrupted = false;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.elrorio.zip.Archive#compress(java.io.File)
   */
  @Override
  public void compress(File file) throws ArchiveException {
    try {
      File output = file;
      if (!ArchiveException.controlFlag) {
        output = output.isDirectory() ? new File(file, file.getName() + STRINGS[ 0 ]) :
                                        new File(file.getAbsolutePath() + STRINGS[ 0 ]);
      }

      compress(file, output);
    } catch (Exception e) {
      throw new ArchiveException(e);
    }
  }

  /**
   * This method compresses one or more files (it also accepts directories)
   * to an output file
   * 
   * @param file
   *            can be either a File object whose path is defined by: "c:/" or a
   *            File object of one file
   * @param output
   *            is a File object whose path is defined by: "c:/<file.zip>"
   */
  @Override
  public void compress(File file, File output) throws ArchiveException {
    ZipOutputStream out = null;

    try {
      File target = resolveOutputFile(output, file.getName());

      out = new ZipOutputStream(new FileOutputStream(target));
      addToArchive(out, file, "", output);
      out.close();
    } catch (Exception e) {
      throw new ArchiveException(e);
    } finally {
      IoHelper.closeQuietly(out);
    }
  }

  /**
   * This method recursively traverses a directory (file as input) and compresses the
   * files or directories accordingly
   *
   * @param out
   * @param file
   * @param path
   * @param output
   * @throws ArchiveException
   */
  private void addToArchive(ZipOutputStream out, File file, String path, File output) throws ArchiveException {
    boolean isDirectory = file.isDirectory();
    File[] files = null;

    if (!ArchiveException.controlFlag) {
      if (isDirectory) {
        if (path.length() == 0) {
          relativePath = file.getName();
        } else {
          relativePath = path + File.separator + file.getName();
        }

        files = file.listFiles();
      } else {
        files = new File[1];
        files[0] = file;
      }
    } else {
      files = new File[isDirectory ? 1 : 0];
      files[0] = file;
    }

    byte[] buf = new byte[BUF_SIZE];
    long cumulatedLength = 0;
    double totalLength = FileUtil.sizeOf(file, true);
    int count = files.length;

    if (!ArchiveException.controlFlag) {
      if (count != 0) {
        // no-zip-in-zip anti-pattern
        FileInputStream in = null;
        for (int i = 0; i < files.length; i++) {
          try {
            File f = files[i];
            boolean containSelf = f.getAbsolutePath().equals(output.getAbsolutePath());

            if (containSelf) {
              continue;
            }

            if (f.isDirectory()) {
              addToArchive(out, f, relativePath, output);
              int index = relativePath.lastIndexOf(File.separator);
              relativePath = relativePath.substring(0, index);
              continue;
            }

            in = new FileInputStream(f);

            if (file.isFile() && (files.length == 1)) {
              out.putNextEntry(new ZipEntry(f.getName()));
            } else if(relativePath.length() == 0) {
              out.putNextEntry(new ZipEntry(f.getName()));
            } else {
              out.putNextEntry(new ZipEntry(relativePath + File.separator + f.getName()));
            }

            // Transfer bytes from the file to the ZIP file
            int len;

            while ((len = in.read(buf)) > 0) {
              out.write(buf, 0, len);
              cumulatedLength += len;
              CompressionEvent compressionEvent = new CompressionEvent(
                                                      this,
                                                      cumulatedLength,
                                                      totalLength,
                                                      ProgressEventMode.Compression);

              fireCompressionProgressEvent(compressionEvent);

              if (ArchiveException.controlFlag) {
                break;
              }
            }

            // Complete the entry
            fireCompressedEvent(new ArchiveCompressedEvent(this, f));
            out.closeEntry();
            in.close();
          } catch (Exception e) {
            throw new ArchiveException(e);
          } finally {
            try {
              out.closeEntry();
              in.close();
            } catch (Exception e) {
              // stream already closed or never opened
            }
          }

          if (ArchiveException.controlFlag) {
            break;
          }
        }
        return;
      }

      count = relativePath.length();
    }

    // an empty directory gets an entry of its own
    try {
      String fileName = count == 0 ? "" : relativePath + File.separator;
      out.putNextEntry(new ZipEntry(fileName));
    } catch (IOException e) {
      throw new ArchiveException(e);
    }
  }

  /**
   * This method calculates the sum of all files added to the files array
   *
   * @param files
   * @return total
   */
  private long sumLengths(File[] files) {
    long total = 0;

    for (File f : files) {
      total += f.length();

      if (ArchiveException.controlFlag) {
        break;
      }
    }

    return total;
  }

  /*
   * This method calculates the sum of all files added to the files Vector
   *
   * @param files
   * @return total
   */
  private long sumLengths(Vector files) {
    long total = 0;

    for (Object file : files) {
      total += ((File) file).length();

      if (ArchiveException.controlFlag) {
        break;
      }
    }

    return total;
  }

  public void interrupt() {
    interrupted = true;
  }

  public void reset() {
    interrupted = false;
  }

  public boolean isInterrupted() {
    return interrupted;
  }

  /*
   * This method compresses a files or directories into an output file accordingly
   *
   * @param output - compressed file
   * @param files - list of files, including both files and/or directories
   * @exception throws an exception
   */
  public void compress(File output, Vector files) throws ArchiveException {
    ZipOutputStream zipOutput = null;
    try {
      zipOutput = new ZipOutputStream(new FileOutputStream(output.getAbsolutePath()));
      byte[] buffer = new byte[BUF_SIZE];
      long totalLength = getSize(files);
      double cumulatedLength = 0.0;

      for (Iterator iterator = files.iterator(); iterator.hasNext();) {
        File file = (File) iterator.next();

        if (ArchiveException.controlFlag) {
          break;
        }

        if (!ArchiveException.controlFlag && file.isDirectory()) {

          for (Iterator iterator1 = getList(file.getAbsolutePath()).iterator(); iterator1.hasNext();) {
            File dirFile = (File) iterator1.next();
            zipOutput.putNextEntry(new ZipEntry(dirFile.getAbsolutePath().substring(
                dirFile.getAbsolutePath().indexOf(file.getName()))));
            FileInputStream fileInStream = new FileInputStream(dirFile);
            try {
              for (int i = 0; (i = fileInStream.read(buffer)) > 0;) {
                zipOutput.write(buffer, 0, i);
                cumulatedLength += i;
                CompressionEvent compressionEvent = new CompressionEvent(
                                                        this,
                                                        cumulatedLength,
                                                        totalLength,
                                                        ProgressEventMode.Compression);
                fireCompressionProgressEvent(compressionEvent);

                if (ArchiveException.controlFlag) {
                  break;
                }
              }

              fireCompressedEvent(new ArchiveCompressedEvent(this, file));
              zipOutput.closeEntry();
            } finally {
              IoHelper.closeQuietly(fileInStream);
            }

            if (ArchiveException.controlFlag) {
              break;
            }
          }

        }

        if (file.isFile()) {
          zipOutput.putNextEntry(new ZipEntry(file.getAbsolutePath().substring(
              file.getAbsolutePath().indexOf(file.getName()))));
          FileInputStream fileInStream = new FileInputStream(file);
          try {
            for (int i = 0; (i = fileInStream.read(buffer)) > 0;) {
              zipOutput.write(buffer, 0, i);
              cumulatedLength += i;
              CompressionEvent compressionEvent = new CompressionEvent(
                                                          this,
                                                          cumulatedLength,
                                                          totalLength,
                                                          ProgressEventMode.Compression);
              fireCompressionProgressEvent(compressionEvent);

              if (ArchiveException.controlFlag) {
                break;
              }
            }

            fireCompressedEvent(new ArchiveCompressedEvent(this, file));
            zipOutput.closeEntry();
          } finally {
            IoHelper.closeQuietly(fileInStream);
          }
        }
      }
    } catch (Throwable t) {
      throw new ArchiveException(t);
    } finally {
      try {
        zipOutput.flush();
        zipOutput.finish();
        zipOutput.close();
      } catch (Exception e) {
        // no-op
      }
    }
  }

  /**
   * This method determines the total size of the list of files added as input
   *
   * @param listofFiles
   * @return total
   */
  public long getSize(Vector listofFiles) {
    long total = 0;

    for (Iterator iterator = listofFiles.iterator(); iterator.hasNext();) {
      File file = (File) iterator.next();

      if (ArchiveException.controlFlag) {
        total += FileUtil.sizeOf(file, true);
      } else if (file.isFile()) {
        total += file.length();
      } else {
        total += FileUtil.sizeOf(file, true);
      }

      if (ArchiveException.controlFlag) {
        break;
      }
    }

    return total;
  }

  /*
   * This method recursively lists all files from the passed directory path
   *
   * @param directory
   * @return files
   */
  public static Vector getList(String directory) {
    Vector files = new Vector();
    File[] file = (new File(directory)).listFiles();

    for (int i = 0, j = file.length; i < j; i++) {
      File f = file[ i ];

      if (f.isDirectory()) {
        files.addAll(getList(f.getAbsolutePath()));
        if (ArchiveException.controlFlag) {
          files.add(f);
        }
      } else {
        files.add(f);
      }

      if (ArchiveException.controlFlag) {
        break;
      }
    }

    return files;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.elrorio.zip.Archive#decompress(java.io.File)
   */
  @Override
  public void decompress(File file) throws ArchiveException {
    File decompressedFile = new File(file.getParent());
    decompress(file, decompressedFile);
  }

  /**
   * This method checks the zipEntry name for trailing separators.
   *
   * @param zipEntry
   * @return false if the name ends with both a forward and a back slash, true otherwise
   */
  private boolean isFileEntry(ZipEntry zipEntry) {
    boolean result = zipEntry.getName().endsWith(String.valueOf(FORWARD_SLASH));

    if (!ArchiveException.controlFlag) {
      if (result) {
        result = zipEntry.getName().endsWith(String.valueOf(BACK_SLASH));
        if (ArchiveException.controlFlag) {
          return result;
        }
        if (result) {
          return false;
        }
      }
      result = true;
    }

    return result;
  }

  /**
   * This method retrieves the compressed input stream and places the extracted files into
   * the destination
   *
   * @param file
   * @param decompressedFile
   * @exception throws an exception
   */
  @Override
  public void decompress(File file, File decompressedFile) throws ArchiveException {
    FileInputStream fileInput;
    FileOutputStream fileOutput;
    ZipInputStream zipInput = null;

    try {
      fileInput = new FileInputStream(file);
      zipInput = new ZipInputStream(new BufferedInputStream(fileInput));
      ZipEntry zipEntry = null;
      int size = BUF_SIZE;
      byte[] buffer = new byte[size];

      for (; null != (zipEntry = zipInput.getNextEntry());) {

        if (!isFileEntry(zipEntry)) {
          continue;
        }

        int lastIndex = 0;
        String name = "";
        String zipParentDir = decompressedFile.getAbsolutePath().replace(BACK_SLASH, FORWARD_SLASH);
        String entryName = zipEntry.getName().replace(BACK_SLASH, FORWARD_SLASH);

        if (!ArchiveException.controlFlag) {
          if (decompressedFile.isDirectory()) {
            name = zipParentDir + FORWARD_SLASH + entryName;
            lastIndex = name.lastIndexOf(FORWARD_SLASH);

            // reject entries that would be written outside the destination directory
            String targetDir = decompressedFile.getCanonicalPath();
            String targetPath = new File(name).getCanonicalPath();
            if (!targetPath.equals(targetDir) && !targetPath.startsWith(targetDir + File.separator)) {
              throw new ArchiveException("Entry is outside of the target directory: " + entryName);
            }
          } else {
            throw new ArchiveException(STRINGS[ 2 ] + decompressedFile.getName() + STRINGS[ 1 ]);
          }
        }

        ensureDirectory(name.substring(0, lastIndex));
        if (!ArchiveException.controlFlag && lastIndex == (name.length() - 1)) { // directory
          fireDecompressedEvent(new ArchiveDecompressedEvent(this, new File(name)));
          if (ArchiveException.controlFlag) {
            break;
          }
          continue;
        }

        fileOutput = new FileOutputStream(name);
        BufferedOutputStream out = new BufferedOutputStream(fileOutput,
            size);

        while ((lastIndex = zipInput.read(buffer, 0, size)) != -1) {
          out.write(buffer, 0, lastIndex);
          DecompressionEvent decompressionEvent = new DecompressionEvent(
                                                      this,
                                                      lastIndex,
                                                      ProgressEventMode.Decompression);
          fireDecompressionProgressEvent(decompressionEvent);

          if (ArchiveException.controlFlag) {
            break;
          }
        }

        out.flush();
        out.close();
        fileOutput.flush();
        fileOutput.close();
        fireDecompressedEvent(new ArchiveDecompressedEvent(this, new File(name)));
        if (ArchiveException.controlFlag) {
          break;
        }
      }
    } catch (Throwable t) {
      throw new ArchiveException(t);
    } finally {
      IoHelper.closeQuietly(zipInput);
    }
  }

  /**
   * This method ensures that the output path is a valid one
   *
   * @param path
   * @exception throws an exception
   */
  private void ensureDirectory(String path) throws IOException {
    final File file = new File(path);
    boolean success = file.exists();

    if (!ArchiveException.controlFlag) {
      if (success) {
        return;
      }
      success = file.mkdirs();
    }

    if (!success) {
      throw new IOException(STRINGS[3]);
    }

  }

  /*
   * (non-Javadoc)
   *
   * @see com.elrorio.zip.Archive#addArchiveListener(com.elrorio.zip.ArchiveListener)
   */
  @Override
  public void addArchiveListener(ArchiveListener listener) {
    listeners.add(listener);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.elrorio.zip.Archive#removeArchiveListener(com.elrorio.zip.ArchiveListener)
   */
  @Override
  public void removeArchiveListener(ArchiveListener listener) {
    listeners.remove(listener);
  }

  /**
   * This method fires for the listeners some information that refers to the decompression
   * progress
   *
   * @param event
   */
  protected void fireDecompressionProgressEvent(DecompressionEvent event) {
    for (ArchiveListener listener : listeners) {
      listener.decompressionProgress(event);
      if (ArchiveException.controlFlag) {
        break;
      }
    }
  }

  /**
   * This method fires for the listeners some information that refers to the compression
   * progress
   *
   * @param event
   */
  protected void fireCompressionProgressEvent(CompressionEvent event) {
    for (ArchiveListener listener : listeners) {
      listener.compressionProgress(event);
      if (ArchiveException.controlFlag) {
        break;
      }
    }
  }

  /**
   * This method fires for the listeners some information that refers to what file is
   * compressed at that moment
   *
   * @param event
   */
  protected void fireCompressedEvent(ArchiveCompressedEvent event) {
    for (ArchiveListener listener : listeners) {
      listener.compressed(event);
      if (ArchiveException.controlFlag) {
        break;
      }
    }
  }

  /**
   * This method fires for the listeners some information that refers to what file is
   * decompressed at that moment
   *
   * @param event
   */
  protected void fireDecompressedEvent(ArchiveDecompressedEvent event) {
    for (ArchiveListener listener : listeners) {
      listener.decompressed(event);
      if (ArchiveException.controlFlag) {
        break;
      }
    }
  }

  // a directory target gets the archive placed inside it
  private File resolveOutputFile(File file, String name) {
    File output = file;
    if (!ArchiveException.controlFlag) {
      output = output.isDirectory() ? new File(file, name + STRINGS[ 0 ]) : file;
    }
    return output;
  }

  static {
    String[] decoded = new String[4];
    String[] target = decoded;
    int index = 0;
    String encoded = "";
    int step = -1;
    while (true) {
      int current = step;
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
          case 0:
            key = 97;
            break;
          case 1:
            key = 121;
            break;
          case 2:
            key = 5;
            break;
          case 3:
            key = 61;
            break;
          default:
            key = 113;
            break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      String value = new String(chars).intern();
      switch (current) {
        case 0:
          target[index] = value;
          target = decoded;
          index = 2;
          encoded = "";
          step = 1;
          continue;
        case 1:
          target[index] = value;
          target = decoded;
          index = 3;
          encoded = "";
          step = 2;
          continue;
        case 2:
          target[index] = value;
          break;
        default:
          target[index] = value;
          target = decoded;
          index = 1;
          encoded = "";
          step = 0;
          continue;
      }
      break;
    }
    STRINGS = decoded;
  }
}
