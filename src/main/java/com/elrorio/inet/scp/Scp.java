package com.elrorio.inet.scp;

import com.elrorio.inet.proxy.Proxy;
import com.elrorio.inet.proxy.ProxyDescriptor;
import com.elrorio.inet.proxy.ProxyService;
import com.elrorio.inet.proxy.ProxySocketConnector;
import com.elrorio.inet.scp.events.ScpConnectedEvent;
import com.elrorio.inet.scp.events.ScpDisconnectedEvent;
import com.elrorio.inet.scp.events.ScpEvent;
import com.elrorio.inet.scp.events.ScpEventListener;
import com.elrorio.inet.scp.events.ScpFileDownloadedEvent;
import com.elrorio.inet.scp.events.ScpFileUploadedEvent;
import com.elrorio.inet.scp.events.ScpTransferProgressEvent;
import com.elrorio.inet.ssh.SshConfiguration;
import com.elrorio.inet.ssh.protocol.v2.authentication.ClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.ComponentClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.KeyboardInteractiveRegexClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.NoneClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.PasswordClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.PublicKeyClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnector;
import com.elrorio.inet.ssh.util.SshHostKeys;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Checks;
import com.elrorio.util.Clock;
import com.elrorio.util.EnvironmentCheck;
import com.elrorio.util.IoHelper;
import com.elrorio.util.StringUtils;
import com.elrorio.util.Time;
import com.elrorio.util.log.SwitchableLogger;
import com.elrorio.util.filter.GlobPatternResolver;
import com.elrorio.util.filter.PathFilter;
import com.elrorio.util.filter.PatternResolver;
import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.TransportRoute;
import com.elrorio.util.network.transport.TransportConnection2;
import com.elrorio.util.network.transport.TransportConnector;
import com.elrorio.util.network.socket.PlainSocketConnector;
import com.elrorio.util.network.socket.SocketTransportOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SCP Client. This class represents a scp client that can be used to upload
 * and download files and directories from the given scp server.
 *
 * @see FileService
 */
public class Scp implements AutoCloseable {

    /**
     * The default local directory, the current working directory.
     */
    public static final File DEFAULT_LOCAL_DIRECTORY = new File("").getAbsoluteFile();

    /**
     * The default buffer size 128 KBytes.
     */
    public static final int DEFAULT_BUFFER_SIZE = 128 * 1024;

    /**
     * By default scp preserves file attributes, such as the last modification time.
     */

    public static final boolean DEFAULT_PRESERVE_FILE_ATTRIBUTES = true;

    private static final PatternResolver pathResolver = new GlobPatternResolver();

    /**
     * Message texts used by argument checks and {@link #toString()}.
     */
    private static final String[] strings;

    private SshParameters parameters;

    private SshConfiguration configuration;

    private Path localDir;

    private int transferBufferSize;

    private boolean preserveAttributes;

    private final Logger logger;

    private final Set<ScpEventListener> listeners;

    private final SshHostKeys hostKeys;

    private volatile FileService service;

    /**
     * Constructs an Scp instance.
     *
     * @param parameters connection parameters
     * @param configuration configuration parameters
     * @param localDir local directory, the directory where the upload files are located or the directory where the downloaded files will be saved. The default local directory is the directory where the virtual machine is being executed. You can change it to whatever you want by means of the {@code setLocalDir(File)} method.
     * @param bufferSize transfer buffer size, in bytes. 128 KB by default
     * @param preserveAttributes if {@code true} then file attributes such as the last modification time will be preserved
     * @param logger logger
     */
    public Scp(SshParameters parameters, SshConfiguration configuration, File localDir, int bufferSize, boolean preserveAttributes, Logger logger) {
        checkRuntime();
        Checks.checkNotNull(parameters);
        this.parameters = parameters;
        Checks.checkNotNull(configuration);
        this.configuration = configuration;
        Checks.checkArgument(localDir.isDirectory(), strings[7]);
        this.localDir = localDir.toPath().normalize();
        Checks.checkAtLeast(bufferSize, 1L, strings[1]);
        this.transferBufferSize = bufferSize;
        this.preserveAttributes = preserveAttributes;
        Checks.checkNotNull(logger);
        this.logger = logger;
        this.listeners = new CopyOnWriteArraySet<ScpEventListener>();
        this.hostKeys = new SshHostKeys();
    }

    /**
     * Constructs an Scp instance. Local directory is the directory where the virtual machine is being executed.
     * You can change it to whatever you want by means of
     * the {@code setLocalDir(File)} method. Scp buffer size is set to default to 128 KBytes. See {@link #DEFAULT_BUFFER_SIZE}.
     *
     * @param parameters Connection parameters
     * @param configuration configuration parameters
     */
    public Scp(SshParameters parameters, SshConfiguration configuration) {
        this(parameters, configuration, DEFAULT_LOCAL_DIRECTORY, DEFAULT_BUFFER_SIZE, DEFAULT_PRESERVE_FILE_ATTRIBUTES,
             SwitchableLogger.create(Level.OFF));
    }

    /**
     * Constructs an Scp instance. Local directory is the directory where the virtual machine is being executed.
     * You can change it to whatever you want by means of
     * the {@code setLocalDir(File)} method. Scp buffer size is set to default to 128 KBytes. See {@link #DEFAULT_BUFFER_SIZE}.
     *
     * @param parameters Connection parameters
     * @param logger logger
     */
    public Scp(SshParameters parameters, Logger logger) {
        this(parameters, SshConfiguration.defaultClientConfiguration(), DEFAULT_LOCAL_DIRECTORY, DEFAULT_BUFFER_SIZE,
            DEFAULT_PRESERVE_FILE_ATTRIBUTES, logger);
    }

    /**
     * Constructs an Scp instance. Local directory is the directory where the virtual machine is being executed.
     * You can change it to whatever you want by means of
     * the {@code setLocalDir(File)} method. Scp buffer size is set to default to 128 KBytes. See {@link #DEFAULT_BUFFER_SIZE}.
     *
     * @param parameters Connection parameters
     */
    public Scp(SshParameters parameters) {
        this(parameters, SshConfiguration.defaultClientConfiguration());
    }

    /**
     * Returns the parameters to be used to establish the connection.
     * @return SshParameters the parameters
     */
    public SshParameters getParameters() {
        return parameters;
    }

    /**
     * Sets the parameters to be used to establish the connection. This does not affect a current connection
     * @param parameters Connection parameters
     */
    public void setParameters(SshParameters parameters) {
        Checks.checkNotNull(parameters);
        this.parameters = parameters;
    }

    /**
     * Returns configuration parameters
     * @return configuration parameters
     */
    public SshConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Sets configuration parameters
     * @param configuration configuration parameters
     */
    public void setConfiguration(SshConfiguration configuration) {
        Checks.checkNotNull(configuration);
        this.configuration = configuration;
    }

    /**
     * Returns the current local directory
     * @return The current local directory
     */
    public File getLocalDir() {
        return localDir.toFile();
    }

    /**
     * Sets the current local directory. Must exist and be a directory
     * @param localDir Must exist and be a directory
     */
    public void setLocalDir(File localDir) {
        Checks.checkArgument(localDir.isDirectory(), strings[7]);
        this.localDir = localDir.toPath().normalize();
    }

    /**
     * Returns the current transfer buffer size
     * @return The current transfer buffer size
     */
    public int getTransferBufferSizeBytes() {
        return this.transferBufferSize;
    }

    /**
     * Sets the current transfer buffer size
     * @param bufferSize The current transfer buffer size
     */
    public void setTransferBufferSizeBytes(int bufferSize) {
        Checks.checkAtLeast(bufferSize, 1L, strings[1]);
        this.transferBufferSize = bufferSize;
    }

    /**
     * Returns the upload block size, same as {@link #getTransferBufferSizeBytes()}.
     * @return The upload block size
     */
    public int getUploadBlockSize() {
        return getTransferBufferSizeBytes();
    }

    /**
     * Sets the upload block size, same as {@link #setTransferBufferSizeBytes(int)}.
     * @param uploadBlockSize The transfer buffer size, used for uploads and downloads
     */
    public void setUploadBlockSize(int uploadBlockSize) {
        setTransferBufferSizeBytes(uploadBlockSize);
    }

    /**
     * Returns the download block size, same as {@link #getTransferBufferSizeBytes()}.
     * @return The download block size
     */
    public int getDownloadBlockSize() {
        return getTransferBufferSizeBytes();
    }

    /**
     * Sets the download block size, same as {@link #setTransferBufferSizeBytes(int)}.
     * @param downloadBlockSize The transfer buffer size, used for uploads and downloads
     */
    public void setDownloadBlockSize(int downloadBlockSize) {
        setTransferBufferSizeBytes(downloadBlockSize);
    }

    /**
     * Returns whether to preserve file attributes while transfers
     * @return {@code true} if file attributes will be preserved while transfers.
     */
    public boolean isFileAttributesPreservingRequired() {
        return preserveAttributes;
    }

    /**
     * Sets the current value for preserve time.
     * @param preserveAttributes The current value for preserve time
     */
    public void setFileAttributesPreservingRequired(boolean preserveAttributes) {
        this.preserveAttributes = preserveAttributes;
    }

    /**
     * Returns the current value for preserve time, same as {@link #isFileAttributesPreservingRequired()}.
     * @return The current value for preserve time
     */
    public boolean getPreserveTime() {
        return isFileAttributesPreservingRequired();
    }

    /**
     * Sets the current value for preserve time, same as {@link #setFileAttributesPreservingRequired(boolean)}.
     * @param preserveTime The current value for preserve time
     */
    public void setPreserveTime(boolean preserveTime) {
        setFileAttributesPreservingRequired(preserveTime);
    }

    public Level getLogLevel() {
        return logger.getLevel();
    }

    public void setLogLevel(Level logLevel) {
        logger.setLevel(logLevel);
    }

    /**
     * Returns if the debug mode is set
     * @return If the debug mode is set
     */
    public boolean getDebug() {
        return logger.getLevel() == Level.FINEST;
    }

    /**
     * Enables/disables the debug mode or level. Level will be set to FINEST for a {@code true} parameter, or to OFF for {@code false}
     * @param debug If the debug mode is set
     */
    public void setDebug(boolean debug) {
        logger.setLevel(debug ? Level.FINEST : Level.OFF);
    }

    /**
     * Returns the current debug stream, or {@code null} unless the logger is a {@link SwitchableLogger}
     *
     * @return The current debug stream
     * @see com.elrorio.util.log.SwitchableLogger
     */
    public PrintStream getDebugStream() {
        if (!(logger instanceof SwitchableLogger)) {
            return null;
        }
        return (PrintStream) ((SwitchableLogger) logger).getOutputStream();
    }

    /**
     * Sets the debug stream. Does nothing unless the logger is a {@link SwitchableLogger}
     * @param debugStream A previously existing print stream. You can provide your own implementation
     */
    public void setDebugStream(PrintStream debugStream) {
        if (!(logger instanceof SwitchableLogger)) {
            return;
        }
        ((SwitchableLogger) logger).replaceOutput(debugStream);
    }

    /**
     * Adds a new Scp event listener
     * @param listener A SCP event listener.
     * @see ScpEventListener
     */
    public void addListener(ScpEventListener listener) {
        Checks.checkNotNull(listener);
        this.listeners.add(listener);
    }

    /**
     * Removes a Scp event listener
     * @param listener A previously added listener
     * @see ScpEventListener
     */
    public void removeListener(ScpEventListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Returns the host keys. The server's host key is added on every connection
     * @return The current host keys
     */
    public SshHostKeys getHostKeys() {
        return hostKeys;
    }

    /********************************************************************/
    /* Operations                                                       */
    /********************************************************************/

    /**
     * Connects to the server
     * @return itself to allow for chaining operations
     * @throws ScpException if a connection error occurs
     */
    public synchronized Scp connect() throws ScpException {
        try {
            initService();
            service.connect(null);
            hostKeys.put(InetAddress.getByName(parameters.getHostname()), ((ScpFileService) service).sessionConnection().hostKey());
            fireEvent(new ScpConnectedEvent(Scp.this, parameters.getHostname(), parameters.getPort()));
        } catch (Exception t) {
            throw toScpException(t);
        }
        return this;
    }

    /**
     * Disconnects from the server
     */
    public synchronized void disconnect() {
        if (!isConnected()) {
            return;
        }

        service.disconnect();
        service = null;
        fireEvent(new ScpDisconnectedEvent(Scp.this, parameters.getHostname(), parameters.getPort()));
    }

    @Override
    public void close() {
        disconnect();
    }

    /**
     * Returns whether this Scp instance is connected to any SCP server
     * @return whether this Scp instance is connected to any SCP server
     */
    public synchronized boolean isConnected() {
        return service != null && service.isConnected();
    }

    /**
     * Cancels the ongoing upload or download.
     * Useful for canceling large file uploads/downloads
     * Does nothing if not connected
     */
    public void interrupt() {
        FileService current = service;
        if (current == null) {
            return;
        }

        current.cancelTransferOperation();
    }

    /**
     * Downloads a file into a stream
     *
     * @param out local stream
     * @param remoteDir  will be concatenated with remoteFileName to form the absolute remote path
     * @param remoteFile  will be concatenated with remoteDir to form the absolute remote path
     * @throws IOException if an IO error occurs
     */
    public void download(OutputStream out, String remoteDir, String remoteFile) throws IOException {
        String remotePath = remoteDir + remoteFile;
        try {
            service.readFile(remotePath, out, false, new DownloadListener());
        } catch (FileService.OperationException x) {
            throw new ScpException(x);
        }
    }

    /**
     * Downloads a file into a localFile
     *
     * @param remoteDir  will be concatenated with remoteFileName to form the absolute remote path
     * @param remoteFile  will be concatenated with remoteDir to form the absolute remote path
     * @param localFile  the local file to be written
     * @return the local file. Same as localFile
     * @throws IOException if an IO error occurs
     */
    public File download(String remoteDir, String remoteFile, File localFile) throws IOException {
        FileOutputStream out = new FileOutputStream(localFile);
        try {
            String remotePath = remoteDir + remoteFile;
            Long mtime = service.readFile(remotePath, out, preserveAttributes, new DownloadListener());
            IoHelper.closeQuietly(out);
            //must be closed before setting last modified
            if (preserveAttributes && mtime != null) {
                localFile.setLastModified(mtime);
            }
            return localFile;
        } catch (FileService.OperationException x) {
            throw new ScpException(x);
        } finally {
            IoHelper.closeQuietly(out);
        }
    }

    /**
     * Downloads a file into a new local file with the same name as the remote.
     *
     * @param remoteDir  will be concatenated with remoteFileName to form the absolute remote path
     * @param remoteFile will be concatenated with remoteDir to form the absolute remote path
     *
     * @return the local file. Will be same as remote file but probably in another dir
     * @throws IOException if an IO error occurs
     */
    public File download(String remoteDir, String remoteFile) throws IOException {
        return download(remoteDir, remoteFile, localFile(remoteFile));
    }

    /**
     * Downloads multiple files to the local directory
     * @param remoteDir will be concatenated with every remote name to form several absolute remote paths
     * @param remoteFileNames containing the file names to resolve to the remoteDir. Each will be concatenated to remoteDir
     * @throws IOException if an IO error occurs
     * @throws ScpException if another error occurs
     */
    public void mdownload(String remoteDir, Collection<String> remoteFileNames) throws IOException {
        for (String n: remoteFileNames) {
            download(remoteDir, n);
        }
    }

    /**
     * Downloads multiple files to the local directory
     * @param remoteDir will be concatenated with every remote name to form several absolute remote paths
     * @param remoteFileNames Each will be concatenated to remoteDir
     * @throws IOException if an IO error occurs
     * @throws ScpException if another error occurs
     */
    public void mdownload(String remoteDir, String... remoteFileNames) throws IOException {
        for (String n: remoteFileNames) {
            download(remoteDir, n);
        }
    }

    /**
     * Downloads multiple files to the local directory
     * @param remoteDir will be concatenated with every remote name to form several absolute remote paths
     * @param remoteFileNames Each will be concatenated to remoteDir
     * @throws IOException if an IO error occurs
     * @throws ScpException if another error occurs
     */
    public void mdownload(String remoteDir, Enumeration<String> remoteFileNames) throws IOException {
        while (remoteFileNames.hasMoreElements()) {
            download(remoteDir, remoteFileNames.nextElement());
        }
    }

    /**
     * Downloads multiple files to the local directory
     * @param remoteDir will be concatenated with every remote name to form several absolute remote paths
     * @param remoteFileIter Each will be concatenated to remoteDir
     * @throws IOException if an IO error occurs
     * @throws ScpException if another error occurs
     */
    public void mdownload(String remoteDir, Iterator<String> remoteFileIter) throws IOException {
        while (remoteFileIter.hasNext()) {
            download(remoteDir, remoteFileIter.next());
        }
    }

    /**
     * Downloads multiple files to the local directory.
     * @param remoteDir will be concatenated with remote file pattern
     * @param remotePattern absolute remote paths using wildcard patterns
     * @throws ScpException if another error occurs; pattern is malformed, for example
     * @throws IOException if communication errors occur
     */
    public void mdownload(String remoteDir, String remotePattern) throws IOException {
        String remotePath = remoteDir + remotePattern;
        try {
            service.readFiles(remotePath, localDir.toFile(), preserveAttributes, new DownloadListener());
        } catch (FileService.OperationException x) {
            throw new ScpException(x);
        }
    }

    /**
     * Downloads a directory tree into the local directory
     *
     * @param remoteDir  will be concatenated with remote file pattern
     * @param remotePattern  absolute remote paths using wildcard patterns
     * @throws IOException if an IO error occurs
     */
    public void downloadDir(String remoteDir, String remotePattern) throws IOException {
        String remotePath = remoteDir + remotePattern;
        try {
            service.readDirectory(remotePath, localDir.toFile(), preserveAttributes, new DownloadListener());
        } catch (FileService.OperationException x) {
            throw new ScpException(x);
        }
    }

    /**
     * Uploads a local stream into a remote file unrelated to the input stream source itself.
     *
     * @param in The input stream to be uploaded
     * @param length The length of the stream
     * @param remoteDir The remote directory, will be concatenated to remote filename
     * @param remoteFile The remote file name, will be concatenated to remote directory
     * @throws IOException if an IO error occurs
     */
    public void upload(InputStream in, long length, String remoteDir, String remoteFile) throws IOException {
        try {
            service.writeFile(in, remoteDir, remoteFile, length, null, null, new UploadListener());
        } catch (FileService.OperationException x) {
            throw new ScpException(x);
        }
    }

    /**
     * Uploads a byte[] into a remote file
     *
     * @param bytes: byte array to be uploaded
     * @param remoteDir: the remote directory, will be concatenated to remote filename
     * @param remoteFile: the remote file name, will be concatenated to remote directory
     * @throws IOException if an IO error occurs
     */
    public void upload(byte[] bytes, String remoteDir, String remoteFile) throws IOException {
        upload(new ByteArrayInputStream(bytes), bytes.length, remoteDir, remoteFile);
    }

    /**
     * Uploads a local stream into a remote file unrelated to the input stream source itself. The
     * input stream must know how much <b>bytes</b> (for example a byte array input stream or a file input stream)
     * will it upload in order to let the remote server know the size of the file. The amount of bytes is the return
     * value of the {@code available} method.
     *
     * @param in The input stream to be uploaded
     * @param remoteDir The remote directory, will be concatenated to remote filename
     * @param remoteFile The remote file name, will be concatenated to remote directory
     * @throws IOException if an IO error occurs
     */
    public void upload(InputStream in, String remoteDir, String remoteFile) throws IOException {
        upload(in, in.available(), remoteDir, remoteFile);
    }

    /**
     * Uploads a single local file into a new remote file. If the parameter preserve time is set to true, then this
     * same attribute of the local file will be used at the time of uploading this file. Otherwise, the attribute uses
     * the remote value, and this method will not preserve the file attribute.
     *
     * @param localFile: the local file
     * @param remoteDir: the remote directory
     * @param remoteFile: the remote file name
     * @throws IOException if an IO error occurs
     */
    public void upload(File localFile, String remoteDir, String remoteFile) throws IOException {
        FileInputStream fis = new FileInputStream(localFile);
        try {
            Long mtime = preserveAttributes ? Long.valueOf(localFile.lastModified()) : null;
            service.writeFile(fis, remoteDir, remoteFile, localFile.length(), null, mtime, new UploadListener());
        } catch (FileService.OperationException x) {
            throw new ScpException(x);
        } finally {
            IoHelper.closeQuietly(fis);
        }
    }

    /**
     * Uploads a single local file keeping its name
     *
     * @param localFile: the local file
     * @param remoteDir: the remote directory
     * @throws IOException if an IO error occurs
     */
    public void upload(File localFile, String remoteDir) throws IOException {
        upload(localFile, remoteDir, localFile.getName());
    }

    /**
     * Uploads a single local file into a new remote file. If the parameter preserve time is set to true, then this
     * same attribute of the local file will be used at the time of uploading this file. Otherwise, the attribute uses
     * the remote value, and this method will not preserve the file attribute.
     *
     * @param localFilePath: a relative path the will be resolved against the <b>current local directory</b>. It must point to an existent local file
     * @param remoteDir: the remote directory
     * @param remoteFile: the remote file name
     * @throws IOException if an IO error occurs or the local file does not exists
     */
    public void upload(String localFilePath, String remoteDir, String remoteFile) throws IOException {
        upload(localFile(localFilePath), remoteDir, remoteFile);
    }

    /**
     * Uploads a single local file
     *
     * @param remoteDir: the remote directory
     * @param localFilePath: a relative path the will be resolved against the <b>current local directory</b>. It must point to an existent local file
     * @throws IOException if an IO error occurs or the local file does not exists
     */
    public void upload(String remoteDir, String localFilePath) throws IOException {
        File localFile = localFile(localFilePath);
        upload(localFile, remoteDir, localFile.getName());
    }
    
    /**
     * Uploads several local files into new remote ones written in the remote files directory. If the parameter preserve time is set to true,
     * then it will use the local files attributes; otherwise it will use the remote data.
     *
     * @param remoteDir The remote directory
     * @param localFilePaths A list of strings containing relative paths to be resolved the <b>current local directory</b>.
     * @throws IOException if an IO error occurs or a local file does not exists
     */
    public void mupload(String remoteDir, Collection<String> localFilePaths) throws IOException {
        for (String f: localFilePaths) {
            upload(remoteDir, f);
        }
    }

    /**
     * Uploads several local files into new remote ones written in the remote files directory. If the parameter preserve time is set to true,
     * then it will use the local files attributes; otherwise it will use the remote data.
     *
     * @param remoteDir The remote directory
     * @param localFilePaths A list of strings containing relative paths to be resolved the <b>current local directory</b>.
     * @throws IOException if an IO error occurs or a local file does not exists
     */
    public void mupload(String remoteDir, String... localFilePaths) throws IOException {
        for (String f: localFilePaths) {
            upload(remoteDir, f);
        }
    }

    /**
     * Uploads several local files into new remote ones written in the remote files directory. If the parameter preserve time is set to true,
     * then it will use the local files attributes; otherwise it will use the remote data.
     *
     * @param remoteDir The remote directory
     * @param localFilePaths A list of strings containing relative paths to be resolved the <b>current local directory</b>.
     * @throws IOException if an IO error occurs or a local file does not exists
     */
    public void mupload(String remoteDir, Enumeration<String> localFilePaths) throws IOException {
        while (localFilePaths.hasMoreElements()) {
            upload(remoteDir, localFilePaths.nextElement());
        }
    }

    /**
     * Uploads several local files into new remote ones written in the remote files directory. If the parameter preserve time is set to true,
     * then it will use the local files attributes; otherwise it will use the remote data.
     *
     * @param remoteDir The remote directory
     * @param localFilePaths A list of strings containing relative paths to be resolved the <b>current local directory</b>.
     * @throws IOException if an IO error occurs or a local file does not exists
     */
    public void mupload(String remoteDir, Iterator<String> localFilePaths) throws IOException {
        while (localFilePaths.hasNext()) {
            upload(remoteDir, localFilePaths.next());
        }
    }

    /**
     * Uploads the files of the current local directory whose names match the given pattern.
     * 
     * @param remoteDir the remote directory
     * @param remotePathPattern pattern matched against the file names in the current local directory
     * @throws IOException if an IO error occurs
     * @throws IllegalArgumentException if the pattern is malformed
     */
    public void mupload(String remoteDir, String remotePathPattern) throws IOException {
        mupload(remoteDir, listRemoteFiles(remotePathPattern).iterator());
    }
    
    /**
     * Uploads a directory tree into the remote directory
     *
     * @param localDir the local directory to be uploaded
     * @param remoteDir the remote directory, will be concatenated to remote filename
     * @param remoteFile the remote file name, will be concatenated to remote directory
     * @throws IOException if an IO error occurs
     */
    public void uploadDir(File localDir, String remoteDir, String remoteFile) throws IOException {
        try {
            service.writeDirectory(localDir, remoteDir, remoteFile, null, preserveAttributes, new UploadListener());
        } catch (FileService.OperationException x) {
            throw new ScpException(x);
        }
    }

    /**
     * Uploads a directory tree into the remote directory using the same name for the folder
     *
     * @param localDir the local directory to be uploaded
     * @param remoteDir the remote directory, will be concatenated to remote filename
     * @throws IOException if an IO error occurs
     */
    public void uploadDir(File localDir, String remoteDir) throws IOException {
        uploadDir(localDir, remoteDir, localDir.getName());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(strings[5]).append(parameters);
        sb.append(strings[4]).append(configuration);
        sb.append(strings[6]).append(localDir);
        sb.append(strings[3]).append(transferBufferSize);
        sb.append(strings[2]).append(preserveAttributes);
        sb.append('}');
        return sb.toString();
    }

    private void checkRuntime() {
        EnvironmentCheck check = new EnvironmentCheck();
        if (!check.isValid()) {
            throw new RuntimeException(check.getMessage());
        }
    }

    protected void initService() {
        TransportConnector<TransportConnection2> connector = rawConnector();
        ClientAuthentication clientAuthentication = authentication();
        SessionConnector sc =
                new SessionConnector(connector, configuration.identificationString,
                                     configuration.keyExchangeFactory, configuration.encryptionFactory,
                                     configuration.macFactory, configuration.compressionFactory, parameters.getHostKeyVerifier(),
                                     clientAuthentication, configuration.initialWindowSize,
                                     configuration.maxPacketSize, logger);

        service = new ScpFileService(sc, transferBufferSize, logger);
    }

    protected TransportConnector<TransportConnection2> rawConnector() {
        TransportAddress target = new TransportAddress(parameters.getHostname(), parameters.getPort());
        TransportRoute route = new TransportRoute(target, parameters.getConnectionTimeout());

        SocketTransportOptions options = new SocketTransportOptions(
            true, null, null, parameters.getSocketTrafficClass(),
            parameters.getTcpNoDelay(), null, null, Time.millis(parameters.getReadingTimeout())
        );

        if (parameters.getProxyType() != null && parameters.getProxyHost() != null) {
            ProxyDescriptor proxy = new ProxyDescriptor(
                parameters.getProxyHost(), parameters.getProxyPort(), parameters.getProxyUsername(),
                parameters.getProxyPassword()
            );
            ProxyService proxyService = Proxy.serviceFor(parameters.getProxyType());
            return new ProxySocketConnector(proxy, proxyService, route, options);
        }

        return new PlainSocketConnector(route, options);
    }

    protected ClientAuthentication authentication() {
        if (parameters.getClientAuthentication() != null) {
            return parameters.getClientAuthentication();
        }

        if (parameters.getPassword() != null && parameters.getKeyPair() != null) {
            // tried in order: public key, password, keyboard interactive
            return new ComponentClientAuthentication(
                    publicKeyClientAuthentication(),
                    passwordClientAuthentication(),
                    keyboardInteractiveClientAuthentication()
            );
        }

        if (parameters.getPassword() != null) {
            return new ComponentClientAuthentication(
                    passwordClientAuthentication(),
                    keyboardInteractiveClientAuthentication()
            );
        }

        if (parameters.getKeyPair() != null) {
            return publicKeyClientAuthentication();
        }

        return noneClientAuthentication();
    }

    private PasswordClientAuthentication passwordClientAuthentication() {
        return PasswordClientAuthentication.defaultAuthentication(
                parameters.getUsername(),
                parameters.getPassword()
        );
    }

    private KeyboardInteractiveRegexClientAuthentication keyboardInteractiveClientAuthentication() {
        return KeyboardInteractiveRegexClientAuthentication.defaultAuthentication(
                parameters.getUsername(),
                new KeyboardInteractiveRegexClientAuthentication.Entry(strings[0], parameters.getPassword())
        );
    }

    private PublicKeyClientAuthentication publicKeyClientAuthentication() {
        return PublicKeyClientAuthentication.defaultAuthentication(
                parameters.getUsername(), parameters.getKeyPair()
        );
    }

    private NoneClientAuthentication noneClientAuthentication() {
        return NoneClientAuthentication.defaultAuthentication(
                parameters.getUsername()
        );
    }

    /********************************************************************/
    /* Private Helper Methods                                           */
    /********************************************************************/

    private List<String> listRemoteFiles(String remotePathPattern) throws IOException  {
        final PathFilter filter = filterFor(remotePathPattern);
        DirectoryStream.Filter<Path> scanFilter = new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) {
                return filter.accept(entry);
            }
        };
        try (DirectoryStream<Path> scan = Files.newDirectoryStream(localDir, scanFilter)) {
            List<String> remoteFiles = new LinkedList<String>();
            for (Path path: scan) {
                remoteFiles.add(path.getFileName().toString());
            }
            return remoteFiles;
        }
    }

    private File localFile(String name) {
        return localDir.resolve(name).toFile();
    }

    private PathFilter filterFor(String pattern) {
        try {
            return StringUtils.isNotEmpty(pattern) ? pathResolver.resolve(pattern) : PathFilter.ACCEPT_ALL;
        } catch (Exception x) {
            throw new IllegalArgumentException(x);
        }
    }

    private void fireEvent(ScpEvent evt) {
        for (ScpEventListener l: listeners) {
            evt.accept(l);
        }
    }

    private ScpException toScpException(Throwable cause) {
        if (cause.getCause() != null && cause.getCause().getCause() instanceof ClientAuthentication.InvalidCredentialsException) {
            return new ScpAuthenticationException();
        } else {
            return new ScpException(cause);
        }
    }

    /********************************************************************/
    /* Event handling helper classes                                    */
    /********************************************************************/

    private class DownloadListener implements FileService.TransferListener {
        /**
         * Remote file name
         */
        private String name;
        /**
         * File size
         */
        private long size;
        private long initTime;
        /**
         * Records the file name, size and start time
         */
        @Override
        public void onTransferStarted(String name, long size) {
            this.name = name;
            this.size = size;
            this.initTime = Clock.now();
        }
        /**
         * Fires {@code ScpTransferProgressEvent}
         */
        @Override
        public void onTransferProgress(long transferred) {
            // 1 marks a download
            fireEvent(new ScpTransferProgressEvent(Scp.this, name, transferred, size,
                                                1));
        }
        /**
         * Fires {@code ScpFileDownloadedEvent}
         */
        @Override
        public void onTransferCompleted(long transferred) {
            fireEvent(new ScpFileDownloadedEvent(Scp.this, name, transferred, Clock.elapsedSince(initTime)));
        }
    }

    private class UploadListener implements FileService.TransferListener {

        /**
         * Remote file name
         */
        private String name;
        /**
         * File size
         */
        private long size;
        private long initTime;
        /**
         * Records the file name, size and start time
         */
        @Override
        public void onTransferStarted(String name, long size) {
            this.name = name;
            this.size = size;
            this.initTime = Clock.now();
        }
        /**
         * Fires {@code ScpTransferProgressEvent}
         */
        @Override
        public void onTransferProgress(long transferred) {
            // 0 marks an upload
            fireEvent(new ScpTransferProgressEvent(Scp.this, name, transferred, size,
                                                0));
        }
        /**
         * Fires {@code ScpFileUploadedEvent}
         */
        @Override
        public void onTransferCompleted(long time) {
            fireEvent(new ScpFileUploadedEvent(Scp.this, name, size, Clock.elapsedSince(initTime)));
        }
    }

    static { String[] decorator = new String[8];
    decorator[0] = "";
    decorator[1] = "";
    decorator[2] = "";
    decorator[3] = "";
    decorator[4] = "";
    decorator[5] = "";
    decorator[6] = "";
    decorator[7] = "";
    strings = decorator; }
}
