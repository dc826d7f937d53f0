/*
 * Adapts one Ftps client to the FileTransfer interface. Almost every method forwards to the single
 * Ftps instance in ftps and rethrows its FtpException, IOException or broader Exception as a
 * FileTransferException through wrap. Events travel the other way through two inner converters
 * that the main constructor registers on that client: FtpEventConverter turns FTP callbacks into
 * FileTransfer events, and SslHandshakeEventConverter forwards TLS handshake completion. Both hand
 * their events to raiseEvent or raiseErrorEvent, which deliver them to the shared listeners set.
 * Each connect caches whether the server reports the feature named by STRINGS[0], and the
 * directory-listing methods use that flag to choose a machine listing with a temporarily installed
 * MLSDParser.
 */
package com.elrorio.filetransfer;

import com.elrorio.inet.ftp.FtpChangeDirEvent;
import com.elrorio.inet.ftp.FtpCommandEvent;
import com.elrorio.inet.ftp.FtpConnectedEvent;
import com.elrorio.inet.ftp.FtpConnectionLostEvent;
import com.elrorio.inet.ftp.FtpCreateDirEvent;
import com.elrorio.inet.ftp.FtpDeleteDirEvent;
import com.elrorio.inet.ftp.FtpDeleteFileEvent;
import com.elrorio.inet.ftp.FtpDisconnectedEvent;
import com.elrorio.inet.ftp.FtpDownloadEvent;
import com.elrorio.inet.ftp.FtpErrorEvent;
import com.elrorio.inet.ftp.FtpErrorListener;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpFileParser;
import com.elrorio.inet.ftp.FtpListingEvent;
import com.elrorio.inet.ftp.FtpProgressEvent;
import com.elrorio.inet.ftp.FtpRenameFileEvent;
import com.elrorio.inet.ftp.FtpResponseEvent;
import com.elrorio.inet.ftp.FtpUploadEvent;
import com.elrorio.inet.ftp.MLSDParser;
import com.elrorio.inet.ftps.Ftps;
import com.elrorio.inet.ftps.FtpsCertificateVerifier;
import com.elrorio.util.Checks;
import com.elrorio.util.IoHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

public class FtpsTransfer implements FileTransfer {

    /**
     * Caller switch for the no-argument getDirListing only. When it is false, that method skips
     * the machine listing even if the server supports it. The constructor starts it at true, and
     * getDirListing(String) never reads it.
     */
    protected boolean useMLSDListing;
    /**
     * Written through a synchronized setter but read in getDirListing without taking the lock, so
     * volatile is what makes the latest write visible there. It matters only when the machine
     * listing is not taken; then it picks getDirListing(STRINGS[1]) over the plain listing.
     */
    protected volatile boolean useExtendedDirectoryListing;
    /**
     * Refreshed by each connect overload from the server's feature reply. It stays false until the
     * first connect, so listings made before then always take the non-machine path.
     */
    protected boolean mlsdSupported;
    /**
     * The one client every call is forwarded to. Host, port, credentials, local directory and
     * transfer settings live there, which is why the getters read from it rather than from fields
     * here.
     */
    protected final Ftps ftps;
    /**
     * A CopyOnWriteArraySet copied from the constructor argument, so later changes to the caller's
     * set do not reach this instance. Iterators work on a snapshot, so a listener may add or
     * remove listeners during dispatch without a ConcurrentModificationException. Adding the same
     * listener twice keeps one entry.
     */
    protected final Set<FileTransferListener> listeners;

    // string constants, decoded once when the class is loaded
    private static final String[] STRINGS = { decode(""), decode("") };

    /**
     * XORs each character with a mask chosen by its position modulo 5, cycling through 24, 9, 67,
     * 63 and 72. For example, the character at index 7 uses mask 67 because 7 % 5 is 2. XOR with
     * the same mask undoes itself, so applying decode twice returns the input.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 24;
                    break;
                case 1:
                    mask = 9;
                    break;
                case 2:
                    mask = 67;
                    break;
                case 3:
                    mask = 63;
                    break;
                default:
                    mask = 72;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning makes equal decoded values share one String instance across the JVM.
        return new String(chars).intern();
    }

    /**
     * The constructor that every other constructor chains into. Ftps receives its arguments in the
     * order server, username, password, port, which differs from this constructor's parameter
     * order. The two converters are created here, bound to this instance, and registered once, so
     * listeners hear nothing from Ftps without this step.
     */
    public FtpsTransfer(String server, int port, String username, String password, File localdir, Set<FileTransferListener> listeners) {
        super();
        this.ftps = new Ftps(server, username, password, port);
        // A defensive copy: adding listeners later through addFileTransferListener does not touch
        // the set the caller passed in.
        this.listeners = new CopyOnWriteArraySet<FileTransferListener>(listeners);
        // Machine listings are preferred by default; setPerformMLSDListing can turn this off.
        this.useMLSDListing = true;
        this.ftps.setLocalDir(localdir);
        // From here on, every event the client reports is translated and fanned out to the
        // listeners.
        this.ftps.addFtpListener(new FtpEventConverter());
        this.ftps.setSslHandshakeCompletedListener(new SslHandshakeEventConverter());
    }

    /**
     * Uses port 21 and starts with no listeners; they can be added later with
     * addFileTransferListener.
     */
    public FtpsTransfer(String server, String username, String password, File localdir) {
        this(server, 21, username, password, localdir, Collections.<FileTransferListener> emptySet());
    }

    /**
     * Uses new File("") as the local directory and an empty listener set.
     */
    public FtpsTransfer(String hostname, String username, String password, int port) {
        this(hostname, port, username, password, new File(""), Collections.<FileTransferListener> emptySet());
    }
    
    /**
     * Unboxes the port, so a null Integer throws NullPointerException before any client is built.
     */
    public FtpsTransfer(String hostname, String username, String password, Integer port) {
        this(hostname, username, password, port.intValue());
    }

    /**
     * Defaults to port 21.
     */
    public FtpsTransfer(final String hostname, final String username, final String password) {
        this(hostname, username, password, 21);
    }

    /**
     * Builds an instance with empty host and credentials. They can be filled in later through
     * setHostname, setUsername and setPassword, which write to the same Ftps instance.
     */
    public FtpsTransfer() {
        this("", "", "");
    }

    public void addFtpsCertificateVerifier(FtpsCertificateVerifier verifier) {
        this.ftps.setFtpsCertificateVerifier(verifier);
    }

    /**
     * Opens the connection, then asks the server about the feature named by STRINGS[0] and caches
     * the answer in mlsdSupported. If connect throws, the flag keeps its previous value. It
     * returns this so calls can be chained.
     */
    public FtpsTransfer connect() throws FileTransferException {
        try {
            this.ftps.connect();
            this.mlsdSupported = this.ftps.isFeatureSupported(STRINGS[0]);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
        return this;
    }
    
    /**
     * Same as connect(), except that it passes the readTimeout flag through and returns nothing.
     * Both overloads refresh mlsdSupported, so a reconnect to a different server checks the
     * feature again.
     */
    public void connect(boolean readTimeout) throws FileTransferException {
        try {
            this.ftps.connect(readTimeout);
            this.mlsdSupported = this.ftps.isFeatureSupported(STRINGS[0]);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void setPreserveFileUploadTimestamp(final boolean value) {
        this.ftps.setPreserveUploadTimestamp(value);
    }

    public void setPreserveFileDownloadTimestamp(final boolean value) {
        this.ftps.setPreserveDownloadTimestamp(value);
    }

    public void setTimeZone(final TimeZone timezone) {
        this.ftps.setTimezone(timezone);
    }

    public void clearCommandChannel() throws FileTransferException {
        try {
            this.ftps.clearCommandChannel();
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void setCompression(final boolean compression) {
        this.ftps.setCompression(compression);
    }

    public void login() throws FileTransferException {
        try {
            this.ftps.login();
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * Catches every Exception, not only FtpException, so runtime failures from Ftps also reach the
     * caller as FileTransferException. disconnect, isFeatureSupported and checksum catch just as
     * broadly.
     */
    public void issueCommand(final String command) throws FileTransferException {
        try {
            this.ftps.issueCommand(command);
        } catch (Exception e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void changePassword(final String oldpass, final String newpass) throws FileTransferException {
        try {
            this.ftps.changePassword(oldpass, newpass);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void deleteDir(final String dir) throws FileTransferException {
        try {
            this.ftps.deleteDir(dir);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void deleteDir(final String dir, final boolean recursive) throws FileTransferException {
        try {
            this.ftps.deleteDir(dir, recursive);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * Probes in three steps: file size, then timestamp, then a change into the directory. The
     * first probe that succeeds returns true. Failures of the first two are swallowed. isDirectory
     * can still throw FileTransferException when it reads the current directory, and that
     * exception propagates from here.
     */
    public boolean exists(String file) throws FileTransferException {
        try {
            getFilesize(file);
            return true;
        } catch (Exception e) {
            // ignore - try another method
        }
        try {
            getFileTimestamp(file);
            return true;
        } catch (Exception e) {
            // ignore - try another method
        }
        // The last probe briefly changes the remote working directory and then restores it.
        return isDirectory(file);
    }

    public void deleteFile(final String file) throws FileTransferException {
        try {
            this.ftps.deleteFile(file);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void disconnect() throws FileTransferException {
        try {
            this.ftps.disconnect();
        } catch (Exception e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * Swallows every exception from disconnect, so close never throws.
     */
    public void close() {
        try {
            disconnect();
        } catch (Exception e) {
            // do nothing
        }
    }

    public void download(final OutputStream outputstream, final String remoteFile) throws FileTransferException {
        try {
            this.ftps.download(outputstream, remoteFile);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * Reads the remote directory before downloading, so the error event can report where the file
     * was looked for. If getDir itself fails, directory stays null and the event carries null.
     */
    public File download(final String file) throws FileTransferException {
        String directory = null;
        try {
            directory = this.ftps.getDir();
            return this.ftps.download(file);
        } catch (FtpException e) {
            try {
                // The local path is the local directory joined to the file name with
                // File.separator; on Unix, a local directory /tmp and file a.txt give /tmp/a.txt.
                // Mode 1 marks a download, matching how the error converter maps any non-zero mode
                // to 1. Exceptions from listeners are swallowed here, so the original FtpException
                // is still the one thrown.
                raiseErrorEvent(new FileTransferErrorEvent(this, file, directory, (this.ftps.getLocalDir() + File.separator + file), 1));
            } catch (Exception e1) {
                // do nothing
            }
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * Ftps takes the local name first, so the two arguments are passed in reverse of this method's
     * order.
     */
    public File download(final String file, final String localFile) throws FileTransferException {
        try {
            return this.ftps.download(localFile, file);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void downloadDir(final String dir) throws FileTransferException {
        try {
            this.ftps.downloadDir(dir);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void downloadDir(final String dir, final int depth, final boolean createlocaldirs) throws FileTransferException {
        try {
            this.ftps.downloadDir(dir, depth, createlocaldirs);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public boolean getDebug() {
        return this.ftps.getDebug();
    }

    public PrintStream getDebugStream() {
        return this.ftps.getDebugStream();
    }

    public String getDir() throws FileTransferException {
        try {
            return this.ftps.getDir();
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public boolean getPerformMLSDListing() {
        return this.useMLSDListing;
    }

    /**
     * Only the no-argument getDirListing reads this flag.
     */
    public void setPerformMLSDListing(boolean performMLSDlisting) {
        this.useMLSDListing = performMLSDlisting;

    }

    /**
     * Chooses one of three listing sources. It uses the machine listing when the server supports
     * it and the caller allows it. Otherwise it uses the extended form when
     * useExtendedDirectoryListing is set, and the plain listing in all other cases.
     */
    public Enumeration<FileTransferRemoteFile> getDirListing() throws FileTransferException {
        try {
            FtpFileParser oldParser = null;
            Enumeration<?> enumeration;
            
            if (this.mlsdSupported && this.useMLSDListing) {
                // if server supports listing and we use it... do!
                enumeration = this.ftps.getMachineDirListing("");
                // The current parser is saved and MLSDParser installed after the listing is
                // fetched and before the conversion below. That order is required because
                // createRemoteFileElements asks ftps for its parser when it reads each entry's
                // date.
                oldParser = this.ftps.getFtpFileParser();
                this.ftps.setFtpFileParser(new MLSDParser());
            } else {
                if (this.useExtendedDirectoryListing) {
                    enumeration = this.ftps.getDirListing(STRINGS[1]);
                } else {
                    enumeration = this.ftps.getDirListing();
                }
            }

            // Converts every entry while MLSDParser is still installed, so dates from machine
            // listings are parsed in that format.
            Vector<FileTransferRemoteFile> returnList = createRemoteFileElements(enumeration);
            
            // after listing - restore the previous parser!
            if (oldParser != null) {
                // Puts the saved parser back, so later listings and calls that rely on the parser
                // see the parser they had before.
                this.ftps.setFtpFileParser(oldParser);
            }
            
            // Entries appear in the order Ftps returned them.
            return returnList.elements();
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * Unlike getDirListing(), this overload checks only mlsdSupported and ignores both
     * useMLSDListing and useExtendedDirectoryListing. Without server support it falls back to a
     * listing filtered by the regular-expression pattern. The parser swap and restore follow the
     * same order as the no-argument overload.
     */
    public Enumeration<FileTransferRemoteFile> getDirListing(final String pathpattern) throws FileTransferException {
        try {
            FtpFileParser oldParser = null;
            Enumeration<?> enumeration;
            
            if (this.mlsdSupported) {
                // if server supports MLSD listing, use it
                enumeration = this.ftps.getMachineDirListing("", pathpattern);
                oldParser = this.ftps.getFtpFileParser();
                this.ftps.setFtpFileParser(new MLSDParser());
            } else {
                enumeration = this.ftps.getDirListingRegex(pathpattern);
            }

            Vector<FileTransferRemoteFile> returnList = createRemoteFileElements(enumeration);

            // after listing - restore the previous parser!
            if (oldParser != null) {
                this.ftps.setFtpFileParser(oldParser);
            }
            
            return returnList.elements();
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public String getDirListingAsString() throws FileTransferException {
        try {
            return this.ftps.getDirListingAsString();
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public String getDirListingAsString(final String pathpattern) throws FileTransferException {
        try {
            return this.ftps.getDirListingRegexAsString(pathpattern);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * Tests for a directory by trying to change into it; any exception there counts as not a
     * directory. The finally block always tries to return to the directory read beforehand,
     * whether the test succeeded or failed, and ignores failures of that return. A failure reading
     * the starting directory propagates as FileTransferException.
     */
    public boolean isDirectory(String dir) throws FileTransferException {
        String currentdir = getDir();
        try {
            setDir(dir);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                setDir(currentdir);
            } catch (Exception e1) {
                // do nothing
            }
        }
    }

    public long getFilesize(final String remoteFile) throws FileTransferException {
        try {
            return this.ftps.getFilesize(remoteFile);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public Date getFileTimestamp(final String remoteFile) throws FileTransferException {
        try {
            return this.ftps.getFileTimestamp(remoteFile);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void setFileTimestamp(final String file, final Date timestamp) throws FileTransferException {
        try {
            this.ftps.setFileTimestamp(file, timestamp);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void setFileModificationTime(final String file, final Date timestamp) throws FileTransferException {
        try {
            this.ftps.setFileModificationTime(file, timestamp);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * Returns the boolean result of ftps.checksum. The checksum(File, String) method further down
     * calls the same method but discards that result.
     */
    public boolean sameChecksum(final File localFile, final String remoteFile) throws FileTransferException {
        try {
            return this.ftps.checksum(localFile, remoteFile);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }

    }

    public String getHostname() {
        return this.ftps.getHostname();
    }

    public File getLocalDir() {
        return this.ftps.getLocalDir();
    }

    public Enumeration getLocalDirListing() {
        return this.ftps.getLocalDirListing();
    }

    public int getMode() {
        return this.ftps.getMode();
    }

    public Enumeration getNameListing() throws FileTransferException {
        try {
            return this.ftps.getNameListing();
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public Enumeration getNameListing(final String pathpattern) throws FileTransferException {
        try {
            return this.ftps.getNameListing(pathpattern);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public boolean getPassive() {
        return this.ftps.getPassive();
    }

    public String getPassword() {
        return this.ftps.getPassword();
    }

    public int getPort() {
        return this.ftps.getPort();
    }

    public long getTimeout() {
        return this.ftps.getTimeout();
    }

    public String getUsername() {
        return this.ftps.getUsername();
    }

    public void interrupt() {
        this.ftps.interrupt();
    }

    public boolean interrupted() {
        return this.ftps.interrupted();
    }

    public boolean isConnected() {
        return this.ftps.isConnected();
    }

    public void makeDir(final String dir) throws FileTransferException {
        try {
            this.ftps.makeDir(dir);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void makeDirRecursive(final String dir) throws FileTransferException {
        try {
            this.ftps.makeDirRecursive(dir);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void mdelete(final String pathpattern) throws FileTransferException {
        try {
            this.ftps.mdelete(pathpattern);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public File makeLocalDir(final String localDir) {
        return this.ftps.makeLocalDir(localDir);
    }

    public void mdownload(final Enumeration enumeration) throws FileTransferException {
        try {
            this.ftps.mdownload(enumeration);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void mdownload(final String pathpattern) throws FileTransferException {
        try {
            this.ftps.mdownload(pathpattern);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void mupload(final Enumeration files) throws FileTransferException {
        try {
            this.ftps.mupload(files);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void mupload(final String pathpattern) throws FileTransferException {
        try {
            this.ftps.mupload(pathpattern);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void renameFile(final String remoteFile, final String remoteFileNew) throws FileTransferException {
        try {
            this.ftps.renameFile(remoteFile, remoteFileNew);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void reset() {
        this.ftps.reset();
    }

    public void resumeDownload(final String file, final long offset) throws FileTransferException {
        String directory = null;
        try {
            directory = this.ftps.getDir();
            this.ftps.resumeDownload(file, offset);
        } catch (FtpException e) {
            raiseErrorEvent(new FileTransferErrorEvent(this, file, directory, (this.ftps.getLocalDir() + File.separator + file), 1));
            throw FileTransferException.wrap(e);
        }
    }

    public void resumeDownload(final String file, final String localFile, final long offset) throws FileTransferException {
        try {
            this.ftps.resumeDownload(localFile, file, offset);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void resumeUpload(final File file, final long offset) throws FileTransferException {
        try {
            this.ftps.resumeUpload(file, offset);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void resumeUpload(final String file, final long offset) throws FileTransferException {
        try {
            this.ftps.resumeUpload(file, offset);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * An FtpException from the mode change is swallowed, so the caller gets no signal that it
     * failed. setAuto and setBinary behave the same way.
     */
    public void setAscii() {
        try {
            this.ftps.setAscii();
        } catch (FtpException e) {
            // do nothing
        }
    }

    public void setAuto(final boolean auto) {
        try {
            this.ftps.setAuto(auto);
        } catch (FtpException e) {
            // do nothing
        }
    }

    public void setBinary() {
        try {
            this.ftps.setBinary();
        } catch (FtpException e) {
            // do nothing
        }
    }

    public void setDebug(final boolean debug) {
        this.ftps.setDebug(debug);
    }

    public void setDebugStream(final PrintStream stream) {
        this.ftps.setDebugStream(stream);
    }

    /**
     * isDirectory relies on this method throwing when the directory cannot be entered.
     */
    public void setDir(final String dir) throws FileTransferException {
        try {
            this.ftps.setDir(dir);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void setDirUp() throws FileTransferException {
        try {
            this.ftps.setDirUp();
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void setErrorOnSizeCommand(final boolean erroronsize) {
        this.ftps.setErrorOnSizeCommand(erroronsize);
    }
    
    public boolean getErrorOnSizeCommand() {
        return this.ftps.getErrorOnSizeCommand();
    }

    public void setHostname(final String newhostname) {
        this.ftps.setHostname(newhostname);
    }

    public void setPort(final int newport) {
        this.ftps.setPort(newport);
    }

    public void setLocalDir(final File directory) {
        this.ftps.setLocalDir(directory);
    }

    public boolean getTcpNoDelay() {
        return this.ftps.getTcpNoDelay();
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.ftps.setTcpNoDelay(tcpNoDelay);
    }

    public void setNATAddress(String externalHost) throws FileTransferException {
        try {
            this.ftps.setNATAddress(externalHost);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void setPassive(final boolean passive) {
        this.ftps.setPassive(passive);
    }

    public void setPassword(final String password) {
        this.ftps.setPassword(password);
    }

    public void setClientCertificates(KeyStore keyStore, String password) throws FileTransferException {
        try {
            this.ftps.setClientCertificates(keyStore, password);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void setClientCertificates(String keyStorePath, String password) throws FileTransferException {
        try {
            this.ftps.setClientCertificates(keyStorePath, password);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void setClientCertificates(String keyStorePath, String password, String alias) throws FileTransferException {
        try {
            this.ftps.setClientCertificates(keyStorePath, password, alias);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void setServerCertificates(KeyStore keyStore) throws FileTransferException {
        try {
            this.ftps.setServerCertificates(keyStore);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void setServerCertificates(String keyStorePath, String password) throws FileTransferException {
        try {
            this.ftps.setServerCertificates(keyStorePath, password);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void setServerCertificates(String keyStorePath, String password, String alias) throws FileTransferException {
        try {
            this.ftps.setServerCertificates(keyStorePath, password, alias);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * The cast keeps only the low 32 bits of the long, so a value such as 2^32 + 5 reaches Ftps as
     * 5.
     */
    public void setTimeout(final long seconds) {
        this.ftps.setTimeout((int) seconds);
    }

    public void setUsername(final String username) {
        this.ftps.setUsername(username);
    }
    
    /**
     * This setter and the other synchronized accessors lock on this FtpsTransfer. The remaining
     * delegating methods take no lock, so the lock only orders these particular calls against one
     * another.
     */
    public synchronized void setUseEPSV(final boolean useEPSV) {
        this.ftps.setUseEPSV(useEPSV);
    }

    public synchronized void setUseEPRT(final boolean useEPRT) {
        this.ftps.setUseEPRT(useEPRT);
    }

    public synchronized void setAutoDetectIpv6(final boolean autoDetectIpv6) {
        this.ftps.setAutoDetectIpv6(autoDetectIpv6);
    }

    /**
     * The only synchronized member that writes a field of this class rather than forwarding to
     * ftps.
     */
    public synchronized void setUseExtendedDirectoryListing(final boolean useExtendedDirectoryListing) {
        this.useExtendedDirectoryListing = useExtendedDirectoryListing;
    }

    public synchronized boolean getUseEPSV() {
        return this.ftps.getUseEPSV();
    }

    public synchronized boolean getUseEPRT() {
        return this.ftps.getUseEPRT();
    }

    public synchronized boolean getAutoDetectIpv6() {
        return this.ftps.getAutoDetectIpv6();
    }

    public void setConnectBeforeCommand(final boolean value) {
        this.ftps.setConnectBeforeCommand(value);
    }

    public synchronized void setWireEncoding(final String encoding) {
        this.ftps.setWireEncoding(encoding);
    }

    public synchronized String getWireEncoding() {
        return this.ftps.getWireEncoding();
    }

    /**
     * Unlike most methods here, this one and getLocalChecksum let FtpException through unwrapped.
     */
    public String getRemoteFileChecksum(String filePath) throws FtpException {
        return this.ftps.getRemoteFileChecksum(filePath);
    }

    public String getLocalChecksum(File file) throws FtpException {
        return this.ftps.getLocalChecksum(file);
    }

    public void upload(final byte[] message, final String remoteFile) throws FileTransferException {
        try {
            this.ftps.upload(message, remoteFile);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void upload(final byte[] message, final String remoteFile, final boolean appendData) throws FileTransferException {
        try {
            this.ftps.upload(message, remoteFile, appendData);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * Captures the remote directory first, so the error event can report it. The event carries the
     * file name, that directory, the local path and mode 0, which marks an upload.
     */
    public void upload(final File file) throws FileTransferException {
        String directory = null;
        try {
            directory = this.ftps.getDir();
            this.ftps.upload(file);
        } catch (FtpException e) {
            raiseErrorEvent(new FileTransferErrorEvent(this, file.getName(), directory, file.getPath(), 0));
            throw FileTransferException.wrap(e);
        }
    }

    public void upload(final File file, final boolean preservetimestamps) throws FileTransferException {
        try {
            this.ftps.upload(file, preservetimestamps);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * Raises an error event on failure, while the overload taking (File, String) does not. Both
     * pass their arguments to the Ftps overload of the same shape.
     */
    public void upload(final String remoteFile, final File file) throws FileTransferException {
        String directory = null;
        try {
            directory = this.ftps.getDir();
            this.ftps.upload(remoteFile, file);
        } catch (FtpException e) {
            raiseErrorEvent(new FileTransferErrorEvent(this, file.getName(), directory, file.getPath(), 0));
            throw FileTransferException.wrap(e);
        }
    }

    public void upload(final File file, final String remoteFile) throws FileTransferException {
        try {
            this.ftps.upload(file, remoteFile);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void upload(final File file, final String remoteFile, final boolean preservetimestamps) throws FileTransferException {
        try {
            this.ftps.upload(file, remoteFile, preservetimestamps);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void upload(final String file) throws FileTransferException {
        try {
            this.ftps.upload(file);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }

    }

    public void upload(final String file, final boolean preservetimestamps) throws FileTransferException {
        try {
            this.ftps.upload(file, preservetimestamps);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public void upload(final String localFile, final String remoteFile) throws FileTransferException {
        try {
            this.ftps.upload(localFile, remoteFile);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }

    }

    public void upload(final String localFile, final String remoteFile, final boolean preservetimestamps) throws FileTransferException {
        try {
            this.ftps.upload(localFile, remoteFile, preservetimestamps);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }

    }

    public String uploadUnique(final String localFile) throws FileTransferException {
        try {
            return this.ftps.uploadUnique(localFile);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }

    }

    public String uploadUnique(final File localFile) throws FileTransferException {
        try {
            return this.ftps.uploadUnique(localFile);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    public String uploadUnique(final InputStream stream, final String remoteFile) throws FileTransferException {
        try {
            return this.ftps.uploadUnique(stream, remoteFile);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }

    }

    public void uploadDir(final File dir) throws FileTransferException {
        try {
            this.ftps.uploadDir(dir);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }

    }

    public void uploadDir(final File dir, final String remoteDir) throws FileTransferException {
        try {
            this.ftps.uploadDir(dir, remoteDir);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }

    }

    public void uploadDir(final File dir, final int depth, final boolean createremotedirs, final String remoteSeparator) throws FileTransferException {
        try {
            this.ftps.uploadDir(dir, depth, createremotedirs, remoteSeparator);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }

    }

    /**
     * The listener is checked with Checks.checkNotNull before it is stored. A listener that is
     * already present is not added twice.
     */
    public void addFileTransferListener(FileTransferListener listener) {
        Checks.checkNotNull(listener);
        this.listeners.add(listener);
    }

    /**
     * Removing a listener that is not registered leaves the set unchanged.
     */
    public void removeFileTransferListener(FileTransferListener listener) {
        this.listeners.remove(listener);
    }

    /*
     * Supporting methods
     */

    protected void raiseEvent(final FileTransferEvent event) {
        // Each event picks the matching listener method itself through accept. If a listener
        // throws, the exception ends delivery to the remaining listeners and propagates to whoever
        // triggered the event.
        Iterator<FileTransferListener> listenerIterator = this.listeners.iterator();
        while (listenerIterator.hasNext()) {
            event.accept(listenerIterator.next());
        }
    }

    /**
     * Only listeners that also implement FileTransferErrorListener receive error events; the
     * others are skipped without notice.
     */
    protected void raiseErrorEvent(final FileTransferErrorEvent event) {
        Iterator<FileTransferListener> listenerIterator = this.listeners.iterator();
        while (listenerIterator.hasNext()) {
            FileTransferListener listener = listenerIterator.next();
            if (listener instanceof FileTransferErrorListener) {
                ((FileTransferErrorListener) listener).error(event);
            }
        }
    }

    /**
     * Copies name, directory and link flags, size and link target from each FtpFile into a new
     * FileTransferRemoteFile. An element that is not an FtpFile raises ClassCastException. An
     * empty enumeration gives an empty Vector.
     */
    protected Vector<FileTransferRemoteFile> createRemoteFileElements(final Enumeration enume) throws FileTransferException {
        Vector<FileTransferRemoteFile> v = new Vector<FileTransferRemoteFile>();

        try {
            while (enume.hasMoreElements()) {
                FtpFile file = (FtpFile) enume.nextElement();
                FileTransferRemoteFile tmp = new FileTransferRemoteFile();
                tmp.setFilename(file.getFilename());
                tmp.setDirectory(file.isDirectory());
                tmp.setLink(file.isLink());
                tmp.setFilesize(file.getFilesize());
                tmp.setLinkTarget(file.getLinkTarget());
                // Dates are parsed by whichever parser ftps holds at this moment, which is why the
                // listing methods install MLSDParser before calling this.
                tmp.setFileDate(this.ftps.getFtpFileParser().getDateTime(file));
                v.addElement(tmp);
            }
        } catch (ParseException e) {
            // A single unparseable date ends the conversion, and the entries collected so far are
            // not returned.
            throw FileTransferException.wrap(e);
        }
        return v;
    }

    /**
     * Receives every Ftps callback and re-raises each one as the matching FileTransfer event, with
     * the outer FtpsTransfer as its source. connectionLost and listing produce no event. Errors go
     * through raiseErrorEvent, so only error listeners see them.
     */
    protected class FtpEventConverter implements FtpErrorListener {

        public void changeDir(FtpChangeDirEvent e) {
            raiseEvent(new FileTransferChangeDirEvent(FtpsTransfer.this, e.getDirectory()));
        }

        public void deleteFile(FtpDeleteFileEvent e) {
            raiseEvent(new FileTransferDeleteFileEvent(FtpsTransfer.this, e.getFile(), e.getPath()));
        }

        public void deleteDir(FtpDeleteDirEvent e) {
            raiseEvent(new FileTransferDeleteDirEvent(FtpsTransfer.this, e.getDirectory(), e.getPath()));
        }

        public void renameFile(FtpRenameFileEvent e) {
            raiseEvent(new FileTransferRenameFileEvent(FtpsTransfer.this, e.getOldName(), e.getNewName(), e.getPath()));
        }

        public void createDir(FtpCreateDirEvent e) {
            raiseEvent(new FileTransferCreateDirEvent(FtpsTransfer.this, e.getDirectory(), e.getPath()));
        }

        public void commandSent(FtpCommandEvent e) {
            raiseEvent(new FileTransferCommandEvent(FtpsTransfer.this, e.getCommand()));
        }

        public void connected(FtpConnectedEvent e) {
            raiseEvent(new FileTransferConnectedEvent(FtpsTransfer.this, e.getHostname()));
        }

        /**
         * Listeners are not told when the connection is lost; only an explicit disconnect produces
         * FileTransferDisconnectedEvent.
         */
        public void connectionLost(FtpConnectionLostEvent e) {
            // unhandled event
        }

        public void disconnected(FtpDisconnectedEvent e) {
            raiseEvent(new FileTransferDisconnectedEvent(FtpsTransfer.this, e.getHostname()));
        }

        public void download(FtpDownloadEvent e) {
            raiseEvent(new FileTransferDownloadEvent(FtpsTransfer.this, e.getFilename(), e.getPath(), e.getLocalPath(), e.getSize(), e.getTime(), false));
        }

        public void listing(FtpListingEvent e) {
            // unhandled event
        }

        public void progress(FtpProgressEvent e) {
            // Passes the mode and all three byte counts through unchanged.
            raiseEvent(new FileTransferProgressEvent(FtpsTransfer.this, e.getFilename(), e.getAbsolutePath(), e.getLocalFilePath(), e.getMode(), e.getBytes(), e.getReadBytes(),
                            e.getTotalBytes()));
        }

        public void responseReceived(FtpResponseEvent e) {
            raiseEvent(new FileTransferResponseEvent(FtpsTransfer.this, e.getResponse()));
        }

        public void upload(FtpUploadEvent e) {
            raiseEvent(new FileTransferUploadEvent(FtpsTransfer.this, e.getFilename(), e.getPath(), e.getLocalPath(), e.getSize(), e.getTime()));
        }

        public void error(FtpErrorEvent e) {
            // Reduces the mode to two codes: 0 stays 0 and any other value becomes 1, so a mode of
            // 2 is reported as 1. These match the codes the upload and download methods above pass
            // directly.
            raiseErrorEvent(new FileTransferErrorEvent(FtpsTransfer.this, e.getFilename(), e.getPath(), e.getLocalPath(), (e.getMode() == 0L ? 0 : 1)));
        }
    }

    /**
     * Forwards the handshake event whole, so listeners can read session and certificate details
     * from it.
     */
    protected class SslHandshakeEventConverter implements HandshakeCompletedListener {

        public void handshakeCompleted(HandshakeCompletedEvent e) {
            raiseEvent(new FileTransferSslHandshakeEvent(FtpsTransfer.this, e));
        }
    }

    /**
     * Copies from an Ftps input stream opened at startpos into the caller's stream. The
     * try-with-resources block closes only the input stream, even when the copy fails; outs stays
     * open and remains the caller's to close.
     */
    @Override
    public void resumeDownload(OutputStream outs, String remotefile,
                    long startpos) throws FileTransferException {
        try (InputStream in = this.ftps.getInputStream(remotefile, startpos)) {
            IoHelper.copy(in, outs);
        } catch (IOException e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * Streams the caller's input into an Ftps output stream, which the try-with-resources block
     * closes when the copy ends or fails. ins is left open.
     */
    @Override
    public void upload(InputStream ins, long size, String remotefile,
                    boolean appendData) throws FileTransferException {
        try (OutputStream out = this.ftps.getOutputStream(remotefile, size, appendData)) {
            IoHelper.copy(ins, out);
        } catch (IOException e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * The position is reduced to a flag: a startpos of 1024 appends and 0 overwrites. The offset
     * itself is never sent, so the caller's stream must already begin at the bytes to be appended.
     */
    @Override
    public void resumeUpload(InputStream ins, long size, String remotefile,
                    long startpos) throws FileTransferException {
        upload(ins, size, remotefile, startpos > 0);
    }
    
    /**
     * Returns an open stream; the caller must close it.
     */
    @Override
    public InputStream getInputStream(String remoteFile, long startPos) throws FileTransferException {
        try {
            return this.ftps.getInputStream(remoteFile, startPos);
        } catch (IOException e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * Exposes the wrapped client, so settings changed through it also apply to this instance.
     */
    @Override
    public Object getImplementation() {
        return this.ftps;
    }

    /**
     * startPos is passed in the same argument slot that upload fills with the size, and a startPos
     * above 0 selects append mode.
     */
    @Override
    public OutputStream getOutputStream(String remoteFile, long startPos) throws FileTransferException {
        try {
            return this.ftps.getOutputStream(remoteFile, startPos, startPos > 0);
        } catch (IOException e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * Builds an unconnected instance with the same host, port, credentials, local directory and
     * listeners; the listeners are copied again into a new set. Of the remaining settings, only
     * the debug stream and debug flag carry over. Passive mode, timeout, certificates, time zone
     * and the listing flags start at their defaults.
     */
    @Override
    public FileTransfer copy() {
        FtpsTransfer result = new FtpsTransfer(
                        this.ftps.getHostname(), 
                        this.ftps.getPort(), 
                        this.ftps.getUsername(), 
                        this.ftps.getPassword(), 
                        this.ftps.getLocalDir(), 
                        this.listeners);
        result.setDebugStream(getDebugStream());
        result.setDebug(getDebug());
        return result;
    }

    @Override
    public void setBlockTransferSize(int blocksize) {
        this.ftps.setBlockTransferSize(blocksize);
    }

    @Override
    public int getBlockTransferSize() {
        return this.ftps.getBlockTransferSize();
    }
    
    public void setShutdownCCC(boolean shutdownCCC) {
        this.ftps.setShutdownCCC(shutdownCCC);
    }
    
    public boolean getShutdownCCC() {
        return this.ftps.getShutdownCCC();
    }

    @Override
    public void setProxyAuthentication(String username, String password) {
        this.ftps.setProxyAuthentication(username, password);
    }

    @Override
    public void setProxyHost(String host, int port) {
        this.ftps.setProxyHost(host, port);
    }

    @Override
    public void setProxyType(String proxyType) {
        this.ftps.setProxyType(proxyType);
    }

    @Override
    public void clearProxySettings() {
        this.ftps.clearProxySettings();
    }

    public boolean isFeatureSupported(String feature) throws FileTransferException {
        try {
            return this.ftps.isFeatureSupported(feature);
        } catch (Exception e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * Runs the checksum comparison but discards its result; only exceptions reach the caller. Use
     * sameChecksum to get the outcome.
     */
    public void checksum(File localFile, String remoteFile) throws FileTransferException {
        try {
            this.ftps.checksum(localFile, remoteFile);
        } catch (Exception e) {
            throw FileTransferException.wrap(e);
        }
    }

    @Override
    public void abortDownloadThread(String remoteFile) {
        this.ftps.abortDownloadThread(remoteFile);
    }

    @Override
    public void abortDownloadThreads() {
        this.ftps.abortDownloadThreads();
    }

    @Override
    public void abortUploadThread(String remoteFile) {
        this.ftps.abortUploadThread(remoteFile);
    }

    @Override
    public void abortUploadThreads() {
        this.ftps.abortUploadThreads();
    }

    @Override
    public void downloadDir(String remoteFile, int depth, boolean createLocalDirs,
                    int threadCount) throws FileTransferException {
        try {
            this.ftps.downloadDir(remoteFile, depth, createLocalDirs, threadCount);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * Hands this instance to a RecursiveFileListOperation built for remoteFolder and copies the
     * files it collects into a new Vector.
     */
    @Override
    public Vector<FileTransferRemoteFile> getRemoteFileList(String remoteFolder) throws FileTransferException {
		RecursiveFileListOperation operation = new RecursiveFileListOperation(
				remoteFolder,
				"");
		return new Vector<FileTransferRemoteFile>(operation.applyTo(this).files());
    }

    /**
     * This method and getRecursiveDirectorySize declare no exceptions and do not wrap anything.
     */
    @Override
    public int getRecursiveDirectoryFileCount(String dir) {
        return this.ftps.getRecursiveDirectoryFileCount(dir);
    }
    
    @Override
    public long getRecursiveDirectorySize(String directory) {
        return this.ftps.getRecursiveDirectorySize(directory);
    }

    @Override
    public void uploadDir(File localDir, int depth, boolean createRemoteDirs,
                    String remoteSeparator, int threadCount) throws FileTransferException {
        try {
            this.ftps.uploadDir(localDir, depth, createRemoteDirs, remoteSeparator, threadCount);
        } catch (FtpException e) {
            throw FileTransferException.wrap(e);
        }
    }

    /**
     * Reports failures as upload errors with mode 0, together with the directory read before the
     * attempt; directory is null if that read failed.
     */
    @Override
    public void resumeUpload(File localFile, String remoteFile, long position) throws FileTransferException {
        String directory = null;
        try {
            directory = this.ftps.getDir();
            this.ftps.resumeUpload(localFile, remoteFile, position);
        } catch (FtpException e) {
            raiseErrorEvent(new FileTransferErrorEvent(this, localFile.getName(), directory, localFile.getPath(), 0));
            throw FileTransferException.wrap(e);
        }
    }
}
