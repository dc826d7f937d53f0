package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.AS400Parser;
import com.elrorio.inet.ftp.FtpDownloadEvent;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpFileParser;
import com.elrorio.inet.ftp.NTParser;
import com.elrorio.inet.ftp.UnixParser;
import com.elrorio.inet.ftp.VMSParser;
import com.elrorio.inet.util.ServerSocketUtil;
import com.elrorio.util.FileUtil;
import com.elrorio.util.IoHelper;
import com.elrorio.util.filter.PatternResolver;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.activation.MimeType;
import javax.activation.MimetypesFileTypeMap;

public class Ftps implements AutoCloseable {
    private static final String[] messages;
    private static final String charsetName;

    private String clientCertificatePath = null;
    private String encoding = null;
    private String password = null;
    private ConnectionStrategy connectionStrategy = AUTH_TLS;
    private File localDir = null;
    private FtpFileParser fileParser = null;
    private FtpsClient client = null;
    private LinkedList listeners = new LinkedList();
    private String host = null;
    private String currentDir;
    private String username2 = null;
    private TransferMode transferMode = new BinaryMode();
    private boolean passiveMode = true;
    private ServerSocketUtil.PortRange dataPortRange = new ServerSocketUtil.PortRange(0, 0);
    private int modeState;
    private boolean errorOnSizeCommand = false;
    private boolean autoSetup = false;
    private boolean connecting = false;
    private DeflaterOutputStream compressOutput = null;
    private InflaterInputStream compressInput = null;
    private String domain = null;
    public static int abortFlag;

    private static final int DEFAULT_PROXY_PORT = 1080;
    private static final int BUFFER_SIZE = 8192;

    private static final PatternResolver DEFAULT_PROVIDER;
    private File localFile = null;

    private void closeOutput() {
        try {
            // finish writes any remaining compressed data before close; errors are ignored, and
            // the field is cleared anyway so the next transfer starts with none.
            compressOutput.finish();
            compressOutput.close();
        } catch (Exception ex) {
            // fail silently
        }
        compressOutput = null;
    }


    private void closeInput() {
        try {
            compressInput.close();
        } catch (Exception ex) {
            // fail silently
        }
        // Cleared even when close fails, so a later transfer never reuses this stream.
        compressInput = null;
    }

    private void deleteDirRecursive(String dirname) throws FtpException {
        // save current directory so we can change back to it when done
        String currentDir = this.currentDir;
        setDir(dirname);

        try {
            // plain files are deleted, subdirectories are removed recursively
            FtpFile ftpFile;
            String entry;
            boolean isDir;
            // An empty name lists the directory just entered; "." and ".." entries are skipped so
            // the recursion never climbs into itself or its parent.
            for (Enumeration e = getDirListing(""); e.hasMoreElements();) {
                ftpFile = (FtpFile)e.nextElement();
                entry = ftpFile.getFilename();
                isDir = ftpFile.isDirectory();
                if (!isDir) {
                    deleteFile(entry);
                } else if (!isDotDirectoryEntry(ftpFile)) {
                    deleteDir(entry, true);
                }
            }

        } finally {
            // always ensure that current dir is restored
            setDir(currentDir);
        }
        // remove the directory itself last
        if (!isDotOrUpDir(dirname)) {
            deleteDir(dirname);
        }
    }

    private void retrieveToStream(
            OutputStream outputstream,
            String remoteFilename,
            long offset) throws FtpException {

        checkClientClosed();
        long remoteSize = 0;
        if (transferMode instanceof AutoMode) {
            selectModeForFile(remoteFilename);
        }
        try {
            remoteSize = getFilesize(remoteFilename);
        } catch (FtpException ex) { // check for non-size-compatible servers
            if (errorOnSizeCommand) {
                throw ex;
            }
        }
        setupDataConnection();
        // The restart offset is sent after the data connection is set up and before the retrieve,
        // since the server applies it to the next transfer command.
        if (offset > 0) {
            client.restart(Long.toString(offset));
        }
        Socket socket = client.retrieve(remoteFilename);
        long startTimer = 0;
        long elapsedTime = 0;
        long transferCnt = 0;
        try {
            InputStream inputstream = openDataInput(socket);
            startTimer = System.currentTimeMillis();
            transferCnt = transferMode.transmit(inputstream, outputstream, remoteFilename, 1, remoteSize, offset);
            elapsedTime = (System.currentTimeMillis() - startTimer);
            String lfile = "";
            // With no local file the event carries an empty path.
            if (localFile!=null)
                lfile = localFile.getAbsolutePath();

            //  Notify listeners that file has been transfered
            fireEvent(new FtpDownloadEvent(this, remoteFilename, currentDir, lfile, transferCnt, elapsedTime));

        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        } finally {
            // Compressed input is closed before the socket, and the pending reply is read only
            // after both are closed.
            if (isSecureDataSession()) {
                if (compressInput != null) {
                    closeInput();
                }
                IoHelper.closeQuietly(socket);
            } else {
                IoHelper.closeQuietly(socket);
            }
            readPendingResponse();
        }
    }

    /*
     * Fails when there is no client or its connection is closed.
     */
    private void checkClientClosed() {
        if ((client == null) || client.isClosed()) {
            throw new IllegalStateException(messages[36]);
        }
    }

    /*
     * Fails while a connection is open.
     */
    private void ensureDisconnected() {
        if (isConnected())
            throw new IllegalStateException(messages[2]);
    }

    /**
     * Sets the local directory to the canonical working directory,
     * or to "." when that cannot be resolved.
     */
    private void initLocalDir() {
        String dirLoc = ".";
        try {
            dirLoc = new File(".").getCanonicalPath().replace('\\', '/');
        } catch (IOException exception) {
            // dirLoc defaults to "."
        }
        localDir = new File(dirLoc);
    }

    /**
     * Creates the path of each listed local file, relative to rootDir,
     * below the remote directory, returning to remoteDir after each one.
     */
    private void uploadFiles(Vector list, File rootDir, String remoteDir) throws FtpException {
        try {
            Enumeration e = list.elements();
            // Appending the separator makes remoteDir a directory path before it is used with
            // setDir.
            if (!remoteDir.endsWith("/") && !remoteDir.endsWith("\\")) {
                remoteDir += "/";
            }
            while (e.hasMoreElements()) {
                String filename = (String)e.nextElement();
                String remoteFilename = FileUtil.relativePath(rootDir, new File(filename), false);
                makeDirs(remoteFilename);
                // makeDirs leaves the server inside the deepest created directory, so each entry
                // has to start again from remoteDir.
                setDir(remoteDir);
            }
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage());
        }
    }

    private void makeLocalDirs(Vector list, File rootDir) throws FtpException {
        Enumeration e = list.elements();
        while (e.hasMoreElements()) {
            String filename = (String)e.nextElement();
            File localFile = new File(filename);
            String relativePath;
            // create each listed directory locally, relative to rootDir
            try {
                relativePath = FileUtil.relativePath(rootDir, localFile, false);
            } catch (IOException exception) {
                throw new FtpException(exception.getMessage());
            }

            // A path equal to rootDir itself gives an empty relative path and is skipped.
            if (relativePath != null && !relativePath.equals("")) {
                makeLocalDir(relativePath);
            }
        }
    }

    private void makeDirs(String dirname) throws FtpException {
        // Creates the given relative path on the server one component
        // at a time, changing into each directory as it goes.
        File fileToAttach = new File(dirname);
        String target = fileToAttach.getParent();
        if (target != null) {
            // reset the directory - maybe its not there yet
            makeDirs(fileToAttach.getParent());
        }
        target = (fileToAttach.getName());
        try {
            if (target != null && !target.equals(""))
                makeDir(target);
        } catch (FtpException exception) {
            // dir probably exists, ignore this exception
        }
        // change into the directory
        setDir(target);
    }

    private static void closeQuietly(RandomAccessFile tunnelOut) {
        try {
            // A null argument throws inside the try and is swallowed like any close error.
            tunnelOut.close();
        } catch (Exception ex) {
            // do nothing
        }
    }

    private synchronized void selectModeForFile(String filename)
            throws FtpException {

        String filetype = new MimetypesFileTypeMap().getContentType(filename);
        try {
            boolean primaryTypeMatches = new MimeType(filetype).getPrimaryType().equals(messages[23]);
            if (primaryTypeMatches) {
                // modeState is switched only when it differs from the state wanted; a MIME type
                // that cannot be parsed ends up as an FtpException.
                if (modeState == 2) {
                    setRepresentation(1);
                }
            } else if (modeState != 2) {
                setRepresentation(2);
            }
        } catch (Exception ex) {

            throw new FtpException(messages[24], ex);
        }
    }

    private void quitQuietly() {
        try {
            client.quit();
        } catch (Exception ex) {
            // fail quietly
        }
    }

    private synchronized void updateDataPortEnd(int end) {
        // Keeps start no greater than end; the range is replaced with a new object, never changed
        // in place.
        if (end < getDataPortStart())
            throw new IllegalArgumentException(messages[28]);
        this.dataPortRange = new ServerSocketUtil.PortRange(this.dataPortRange.start, end);
    }


    private synchronized void updateDataPortStart(int start) {
        if (start > getDataPortEnd())
            throw new IllegalArgumentException(messages[33]);
        this.dataPortRange = new ServerSocketUtil.PortRange(start, this.dataPortRange.end);
    }

    private boolean isSecureDataSession() {
        // connecting is set only by enableOptionalFeature after the server accepts the command.
        return autoSetup && connecting;
    }

    private boolean isLoginWithDomain() {
        // A login counts as having a domain when a domain is set or the user name contains '@';
        // this flag is passed to the passive setup.
        return (domain != null) || ((username2 != null) && (username2.indexOf("@") != -1));
    }

    /*
     * Wraps the connection stream as an InputStreamReader, using the encoding if one is set.
     */
    private InputStreamReader createReader(InputStream in)
            throws FtpException {
        try {
            // A null or empty encoding uses the platform default charset; an unknown name becomes
            // an FtpException.
            if ((encoding != null) && (encoding.length() > 0)) {
                return new InputStreamReader(in, encoding);
            } else {
                return new InputStreamReader(in);
            }
        } catch (Exception ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    private void setupDataConnection() throws FtpException {
        // passive or active data connection
        if (passiveMode) {
            client.passive(isLoginWithDomain());
        } else {
            client.dataPort(dataPortRange);
        }
    }

    /*
     * Read each line from the data stream.
     */
    private Vector readLines(Socket socket)
            throws FtpException {

        InputStream transfer = null;
        BufferedReader reader = null;
        try {
            transfer = openDataInput(socket);
            reader = new BufferedReader(createReader(transfer));
            Vector list = new Vector();
            String line = reader.readLine();
            while (line != null) {
                list.addElement(line);
                line = reader.readLine();
            }
            return list;
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        } finally {
            // Compressed input is closed before the reader and socket, and the pending reply is
            // read last so the next command starts clean.
            if (isSecureDataSession()) {
                if (compressInput != null) {
                    closeInput();
                }
            }
            IoHelper.closeQuietly(reader);
            IoHelper.closeQuietly(socket);
            readPendingResponse();
        }
    }

    /*
     * Read any response left hanging on the line.
     */
    private void readPendingResponse() {
        Response lastResponse = client.getLastResponse();
        // A code below 200 is a preliminary FTP reply, so the final reply for the transfer is
        // still unread; consuming it here keeps the next command from reading it as its own reply.
        if (lastResponse.getCode() < 200)
            try {
                this.client.readResponse();
            } catch (FtpException exception) {
                // don't throw an exception if no pending response is found
            }
    }

    /*
     * Get base name from given string, ignoring all but last directory
     * component in the path.
     */
    private synchronized String getBaseName2(String containedName) {
        // Walks back to just after the last '/', so "a/b/c.txt" gives "c.txt" and "x" gives "x";
        // only '/' counts as a separator, and a trailing '/' keeps the whole string.
        int beginIndex = containedName.length() - 1;
        while (beginIndex > 0 && containedName.charAt(beginIndex - 1) != '/') {
            beginIndex--;
        }
        return containedName.substring(beginIndex, containedName.length());
    }

    /*
     * Returns the first token of detailList that contains the base name of
     * partialName, or the last token of detailList when none does or when
     * partialName is null. A trailing dot is removed. Returns "" when
     * detailList is null.
     */
    private synchronized String findMatchingName(
            String detailList, String partialName) {
        String result = "";
        if ((partialName != null) && (detailList != null)) {
            partialName = getBaseName2(partialName);
            StringTokenizer st = new StringTokenizer(detailList);

            // Tokens split on whitespace; the first token containing the base name wins, so for
            // partialName "d/a.txt" the reply "150 FILE: a1b2.txt." has no match and falls back to
            // the last token "a1b2.txt.", which line 431 trims to "a1b2.txt".
            while (st.hasMoreElements() && result.equals("")) {
                String lastName = (String)st.nextElement();
                if (lastName.indexOf(partialName) != -1) {
                    result = lastName;
                }
            }
            if (result.equals("")) {
                st = new StringTokenizer(detailList);
                while (st.hasMoreElements()) {
                    result = (String)st.nextElement();
                }
            }
        } else if ((partialName == null) && (detailList != null)) {
            StringTokenizer st = new StringTokenizer(detailList);
            while (st.hasMoreElements()) {
                result = (String)st.nextElement();
            }
        }
        if (result.endsWith(".")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private void enableOptionalFeature() throws FtpException {
        if (!isFeatureSupported(messages[44])) {
            return;
        }
        client.sendCommand(messages[44]);
        readResponse();
        connecting = true;
    }

    private void detectParser() {
        // A parser already set is kept and the server is not asked.
        if (fileParser != null) {
            return;
        }
        try {
            // Only the first token of the system type is compared, ignoring case; an empty reply
            // throws in nextToken and falls through to UnixParser.
            String syst = getSystemType();
            StringTokenizer st = new StringTokenizer(syst);
            String token = st.nextToken();
            boolean hasParser = token.equalsIgnoreCase(messages[29]);
            if (hasParser) {
                setFtpFileParser(new NTParser());
                return;
            }
            hasParser = token.equalsIgnoreCase(messages[30]);
            if (hasParser) {
                setFtpFileParser(new VMSParser());
                return;
            }
            hasParser = token.equalsIgnoreCase(messages[31]);
            if (hasParser) {
                setFtpFileParser(new AS400Parser());
                return;
            }
            // otherwise assume UNIX-style dir listings
            setFtpFileParser(new UnixParser());
        } catch (Exception ex) { // system returned an exception?
            // assume UNIX
            setFtpFileParser(new UnixParser());
        }
    }

    /*
     * Convert byte representation from "src" code page to to "dest" code page.
     */
    private static int convertByte(int bval, String src, String dest)
            throws IOException {
        if ((src != null) && (dest != null) && (src.length() != 0)
                && (dest.length() != 0) && !src.equalsIgnoreCase(dest)) {
            //  Convert only if src is not the same as dest and strings non-null and non-empty
            byte ibytes[] = new byte[1];
            ibytes[0] = (byte)bval;
            // create a RAW character stream from byte
            String tstr = new String(ibytes, Charset.forName(src));
            // create a buffer based on the character stream in dest char set
            ibytes = tstr.getBytes(Charset.forName(dest));
            // Only the first byte of the converted text is kept, and it is the signed byte value,
            // so results from 0x80 upward come back negative.
            bval = ibytes[0];
        }
        return bval;
    }


    /**
     * Uploads the input stream to remoteFilename over a new data connection.
     * With {@code unique} set the server chooses a unique name; otherwise the
     * data are appended when {@code append} is set, or the file is overwritten.
     *
     * @return for unique uploads the name found in the server's reply,
     *         otherwise the server's reply itself
     */
    private String storeFromStream(
            InputStream inputstream, String remoteFilename, boolean append, long restart, long length, boolean unique) throws FtpException {

        Socket soStoreIt = null;

        if (transferMode instanceof AutoMode) {
            selectModeForFile(remoteFilename);
        }

        try {
            setupDataConnection();

            if (unique) {
                soStoreIt = client.storeUnique(remoteFilename);
            } else {
                soStoreIt = (append) ? client.append(remoteFilename) : client.store(remoteFilename);
            }

            OutputStream outputstream = soStoreIt.getOutputStream();

            if (unique) {
                // The name is looked up again after upload2 from whatever reply is last at that
                // point, and that second lookup is what is returned.
                upload2(inputstream, outputstream, findMatchingName(client.getLastResponse().toString(), remoteFilename), restart, length);
                return findMatchingName(client.getLastResponse().toString(), remoteFilename);
            } else {
                upload2(inputstream, outputstream, remoteFilename, restart, length);
            }

            return client.getLastResponse().toString();
        } catch (FtpException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        } finally {
            // Compressed output is finished and closed before the socket, so its last deflated
            // bytes reach the server before the connection ends.
            if (isSecureDataSession()) {
                if (compressOutput != null)
                    closeOutput();

                IoHelper.closeQuietly(soStoreIt);
            } else
                IoHelper.closeQuietly(soStoreIt);

            readPendingResponse();
        }
    }

}
