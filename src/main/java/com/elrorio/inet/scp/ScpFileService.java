/*
 * Copies files and directories to and from a remote host with the SCP protocol over an SSH
 * session. actualStart must run first: it opens the session connection, and actualStop closes it.
 * Each public transfer opens a new session channel, starts a remote scp command, then swaps
 * protocol messages and raw bytes through buffered channel streams, and always closes the channel
 * in finally. Every received message passes through checkForErrors, so warning and fatal replies
 * become ScpException, and the public methods wrap every failure in OperationException. The
 * channel and its streams are instance fields, so two transfers running at once on one instance
 * would overwrite each other's channel.
 */
package com.elrorio.inet.scp;

import com.elrorio.inet.scp.protocol.marshaling.CommandFormat;
import com.elrorio.inet.scp.protocol.marshaling.MessageCodec;
import com.elrorio.inet.scp.protocol.marshaling.Messages;
import com.elrorio.inet.scp.protocol.messages.Command;
import com.elrorio.inet.scp.protocol.messages.DirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.EndDirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.FatalErrorMessage;
import com.elrorio.inet.scp.protocol.messages.FileMessage;
import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.inet.scp.protocol.messages.OkMessage;
import com.elrorio.inet.scp.protocol.messages.ReadDirectoryCommand;
import com.elrorio.inet.scp.protocol.messages.ReadFileCommand;
import com.elrorio.inet.scp.protocol.messages.ReadFilesCommand;
import com.elrorio.inet.scp.protocol.messages.TimeMessage;
import com.elrorio.inet.scp.protocol.messages.WarningMessage;
import com.elrorio.inet.scp.protocol.messages.WriteDirectoryCommand;
import com.elrorio.inet.scp.protocol.messages.WriteFileCommand;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionChannelConnection;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnection;
import com.elrorio.util.network.transport.ChannelInputStream;
import com.elrorio.util.network.transport.TransportConnector;
import com.elrorio.util.network.transport.ChannelOutputStream;
import com.elrorio.util.Checks;
import com.elrorio.util.service.AbstractService;
import com.elrorio.util.FileUtil;
import com.elrorio.util.IoHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScpFileService extends AbstractService<Void> implements FileService {

    /**
     * One codec, set up by Messages.init, is shared by every instance; sendMessage and readMessage
     * use it for all protocol messages.
     */
    private static final MessageCodec codec = Messages.init(new MessageCodec());

    /**
     * Used when writeFile or writeDirectory gets a null mode, and for every nested entry that
     * sendFile and sendDirectory send.
     */
    private static final String defaultFileMode = decode("");
    private static final String defaultDirectoryMode = decode("");

    /**
     * Local file streams get a buffer of max(bufferSize * 3, 8192) bytes; for example, bufferSize
     * 1024 gives 8192 and bufferSize 4096 gives 12288.
     */
    private static final int bufferMultiplier = 3;
    private static final int minBufferSize = 8192;

    /**
     * Index 0 is the constructor's check message, 2 and 3 build toString, 4 and 7 are the
     * connection log formats, 8 is the command log format, and 1 and 6 are the sent and received
     * message log formats.
     */
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    private final TransportConnector<SessionConnection> connector;
    private final int bufferSize;
    private final Logger logger;

    /**
     * Assigned only in actualStart, so available, sessionConnection and every transfer depend on
     * start having run.
     */
    private SessionConnection connection;
    /**
     * Volatile because cancelTransferOperation may close it from another thread while a transfer
     * is running; input and output are rebuilt around each new channel.
     */
    private volatile SessionChannelConnection channel;
    private InputStream input;
    private OutputStream output;

    // Strings are stored XOR-encoded and decoded when the class is loaded.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five characters, picked by index modulo 5, and XOR with the
            // same key both encodes and decodes.
            switch (index % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning lets equal decoded strings share one instance.
        return new String(chars).intern();
    }

    public ScpFileService(TransportConnector<SessionConnection> connector, int bufferSize, Logger logger) {
        Checks.checkNotNull(connector);
        this.connector = connector;

        // bufferSize must be at least 1 because it sizes the copy buffer in copyStream.
        Checks.checkAtLeast(bufferSize, 1L, strings[0]);
        this.bufferSize = bufferSize;

        Checks.checkNotNull(logger);
        this.logger = logger;
    }

    @Override
    public boolean available() {
        return !connection.closed();
    }

    @Override
    public Long readFile(String file, OutputStream output, boolean preserve, TransferListener listener) throws OperationException {
        Checks.checkNotNull(listener);
        try {
            openChannel();
            sendCommand(new ReadFileCommand(file, preserve));
            sendOk();
            Long modified = readTimeMessage(preserve);
            FileMessage message = readMessage();
            sendOk();
            listener.onTransferStarted(message.fileName, message.fileLength);
            copyStream(input, output, message.fileLength, listener);
            readAck();
            sendOk();
            return modified;
        } catch (Exception e) {
            // ScpException from error replies, I/O failures and cast failures from readMessage are
            // all turned into OperationException here.
            throw OperationException.wrap(e);
        } finally {
            closeChannel();
        }
    }

    @Override
    public void readFiles(String pattern, File destination, boolean preserve, TransferListener listener) throws OperationException {
        Checks.checkNotNull(listener);
        try {
            openChannel();
            sendCommand(new ReadFilesCommand(pattern, preserve));
            sendOk();
            // The top-level call passes false, so an end of stream that arrives between entries
            // ends the read normally rather than failing.
            receiveEntries(destination, false, listener);
        } catch (Exception e) {
            throw OperationException.wrap(e);
        } finally {
            closeChannel();
        }
    }

    @Override
    public void readDirectory(String directory, File destination, boolean preserve, TransferListener listener) throws OperationException {
        Checks.checkNotNull(listener);
        try {
            openChannel();
            sendCommand(new ReadDirectoryCommand(directory, preserve));
            sendOk();
            Long modified = readTimeMessage(preserve);
            DirectoryMessage message = readMessage();
            File received = receiveDirectory(message, destination, listener);
            // Applied after the contents are written, so the time set on the directory is the one
            // that stays.
            applyModificationDate(received, modified);
        } catch (Exception e) {
            throw OperationException.wrap(e);
        } finally {
            closeChannel();
        }
    }

    @Override
    public void writeFile(InputStream src, String target, String fileName, long length, String mode, Long modified, TransferListener listener) throws OperationException {
        try {
            openChannel();
            String trimmedTarget = target.trim();
            // The remote side runs in sink mode; when modified is given, a time message goes
            // before the file header, and both branches first wait for the remote's opening
            // acknowledgement.
            sendCommand(new WriteFileCommand(trimmedTarget.isEmpty() ? "" : trimmedTarget, modified != null));
            if (modified != null) {
                readAck();
                // The single timestamp fills both times of the time message.
                sendAndAwaitAck(new TimeMessage(modified, modified));
            } else {
                readAck();
            }
            sendAndAwaitAck(new FileMessage(fileName, length, mode != null ? mode : defaultFileMode));
            listener.onTransferStarted(fileName, length);
            copyStream(src, output, length, listener);
            // An OK after the data marks the end of the file, and the remote's reply confirms that
            // it received the file.
            sendAndAwaitAck(new OkMessage());
        } catch (Exception e) {
            throw OperationException.wrap(e);
        } finally {
            closeChannel();
        }
    }

    @Override
    public void writeDirectory(File src, String target, String dirName, String mode, boolean preserve, TransferListener listener) throws OperationException {
        try {
            openChannel();
            sendCommand(new WriteDirectoryCommand(target, preserve));
            readAck();
            if (preserve) {
                sendAndAwaitAck(new TimeMessage(src.lastModified(), src.lastModified()));
            }
            sendAndAwaitAck(new DirectoryMessage(dirName, mode != null ? mode : defaultDirectoryMode));
            // Recurses through the local tree; each level ends with an end-directory message,
            // which also closes the top directory opened just above.
            sendDirectoryContents(src, preserve, listener);
        } catch (Exception e) {
            throw OperationException.wrap(e);
        } finally {
            closeChannel();
        }
    }

    @Override
    public void cancelTransferOperation() {
        // Closing the channel and clearing the field means the running operation's finally finds
        // null and does not close it a second time.
        closeChannel();
    }

    public SessionConnection sessionConnection() {
        return connection;
    }

    @Override
    public String toString() {
        return strings[2] + connector + strings[3] + bufferSize + '}';
    }

    @Override
    protected void actualStart() throws Exception {
        connection = connector.connect();
        logConnectionOpened();
    }

    @Override
    protected void actualStop() {
        connection.close();
        logConnectionClosed();
    }

    private void openChannel() throws Exception {
        // Each call replaces the previous channel and streams; the previous channel is not closed
        // here, so callers pair it with closeChannel.
        channel = connection.openSessionChannel(true);
        input = new BufferedInputStream(new ChannelInputStream(channel));
        output = new BufferedOutputStream(new ChannelOutputStream(channel));
    }

    private void closeChannel() {
        if (channel != null) {
            channel.close();
            channel = null;
        }
    }

    private void sendCommand(Command cmd) throws Exception {
        logCommand(cmd);
        String formatted = CommandFormat.format(cmd);
        // exec starts the formatted scp command on the remote side; all further traffic uses the
        // channel streams built in openChannel.
        channel.exec(formatted, true);
    }

    private void sendMessage(Message message) throws Exception {
        logSentMessage(message);
        codec.write(message, output);
    }

    private void sendOk() throws Exception {
        sendMessage(new OkMessage());
    }

    @SuppressWarnings("unchecked")
    private <M extends Message> M readMessage() throws Exception {
        Message message = codec.read(input);
        logReceivedMessage(message);
        checkForErrors(message);
        // The cast is unchecked, so a message of a different type than the caller expects fails
        // with ClassCastException at the call site, which the public methods then wrap.
        return (M) message;
    }

    private void readAck() throws Exception {
        // Any message that is not a warning or fatal error counts as an acknowledgement; its
        // content is discarded.
        readMessage();
    }

    private Long readTimeMessage(boolean enabled) throws Exception {
        Long modified = null;
        if (enabled) {
            TimeMessage timeMessage = readMessage();
            modified = timeMessage.modificationDate;
            sendOk();
        }
        return modified;
    }

    private void checkForErrors(Message message) throws ScpException {
        if (message instanceof WarningMessage) {
            throw new ScpException(((WarningMessage) message).message);
        }
        if (message instanceof FatalErrorMessage) {
            throw new ScpException(((FatalErrorMessage) message).message);
        }
    }

    private void sendAndAwaitAck(Message message) throws Exception {
        sendMessage(message);
        readAck();
    }

    /**
     * The local file is opened before the OK is sent, so a bad name or an unwritable path fails
     * before the source starts sending data.
     */
    private File receiveFile(FileMessage fileMessage, File location, TransferListener listener) throws Exception {
        OutputStream fileOutput = null;
        try {
            File receivedFile = resolveEntry(location, fileMessage.fileName);
            fileOutput = bufferOutput(new FileOutputStream(receivedFile));
            sendOk();
            listener.onTransferStarted(fileMessage.fileName, fileMessage.fileLength);
            copyStream(input, fileOutput, fileMessage.fileLength, listener);
            readAck();
            sendOk();
            return receivedFile;
        } finally {
            IoHelper.closeQuietly(fileOutput);
        }
    }

    private File receiveDirectory(DirectoryMessage directoryMessage, File location, TransferListener listener) throws Exception {
        File receivedDirectory = resolveEntry(location, directoryMessage.directoryName);
        FileUtil.ensureDirectory(receivedDirectory);
        sendOk();
        receiveEntries(receivedDirectory, true, listener);
        return receivedDirectory;
    }

    /**
     * Rejects names whose canonical path leaves location. For example, with location /tmp/out the
     * prefix is /tmp/out/, so "../x" resolves to /tmp/x and is rejected, and "." resolves to
     * /tmp/out itself, which also lacks the prefix.
     */
    private static File resolveEntry(File location, String name) throws Exception {
        File entry = new File(location, name);
        String base = location.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!entry.getCanonicalPath().startsWith(prefix)) {
            throw new ScpException("Invalid entry name: " + name);
        }
        return entry;
    }

    /**
     * Reads entries until an end-directory message, recursing through receiveDirectory for
     * subdirectories. insideDirectory is true after a time message and during an entry, and false
     * after a completed entry, so an EOF is rethrown only in the middle of an entry. modified is
     * never cleared, so later entries without their own time message also get it. Message types
     * not handled below are skipped without a reply.
     */
    private void receiveEntries(File target, boolean insideDirectory, TransferListener listener) throws Exception {
        Long modified = null;
        try {
            while (true) {
                Message message = readMessage();
                if (message instanceof TimeMessage) {
                    modified = ((TimeMessage) message).modificationDate;
                    sendOk();
                    insideDirectory = true;
                } else if (message instanceof FileMessage) {
                    insideDirectory = true;
                    File receivedFile = receiveFile((FileMessage) message, target, listener);
                    applyModificationDate(receivedFile, modified);
                    insideDirectory = false;
                } else if (message instanceof DirectoryMessage) {
                    insideDirectory = true;
                    File receivedDirectory = receiveDirectory((DirectoryMessage) message, target, listener);
                    applyModificationDate(receivedDirectory, modified);
                    insideDirectory = false;
                } else if (message instanceof EndDirectoryMessage) {
                    sendOk();
                    break;
                }
            }
        } catch (EOFException e) {
            handleEndOfFile(e, insideDirectory);
        }
    }

    /**
     * Ends quietly when the stream closes between entries, and rethrows when it closes in the
     * middle of an entry.
     */
    private void handleEndOfFile(EOFException e, boolean insideDirectory) throws EOFException {
        if (!insideDirectory){
            return;
        }
        throw e;
    }

    private void sendDirectoryContents(File directory, boolean preserve, TransferListener listener) throws Exception {
        // listFiles returns null when the path is not a readable directory; the method then
        // returns without sending the end-directory message.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (preserve) {
                // Each entry's time message is sent and acknowledged before its file or directory
                // header.
                sendAndAwaitAck(new TimeMessage(file.lastModified(), file.lastModified()));
            }
            if (file.isDirectory()) {
                sendDirectory(file, preserve, listener);
            } else {
                sendFile(file, listener);
            }
        }
        sendAndAwaitAck(new EndDirectoryMessage());
    }

    private void sendDirectory(File directory, boolean preserve, TransferListener listener) throws Exception {
        sendAndAwaitAck(new DirectoryMessage(directory.getName(), defaultDirectoryMode));
        sendDirectoryContents(directory, preserve, listener);
    }

    private void sendFile(File file, TransferListener listener) throws Exception {
        // The file is opened before the header is sent, so a missing file fails without sending a
        // partial entry.
        InputStream fileInput = bufferInput(new FileInputStream(file));
        try {
            sendAndAwaitAck(new FileMessage(file.getName(), file.length(), defaultFileMode));
            listener.onTransferStarted(file.getName(), file.length());
            copyStream(fileInput, output, file.length(), listener);
            sendAndAwaitAck(new OkMessage());
        } finally {
            IoHelper.closeQuietly(fileInput);
        }
    }

    /**
     * Copies at most swappedLength bytes and never reads past it, so protocol bytes that follow
     * the data stay in the stream. For example, with bufferSize 8192 and length 20000 the reads
     * request 8192, 8192 and then 3616 bytes. An early end of stream stops the loop, and
     * onTransferCompleted then reports fewer bytes than expected.
     */
    private void copyStream(InputStream in, OutputStream out, long swappedLength, TransferListener listener) throws Exception {
        byte[] buffer = new byte[bufferSize];
        long totalBytes = 0;
        long toRead = Math.min(buffer.length, swappedLength);
        int bytesRead;
        while (totalBytes < swappedLength) {
            if (isEndOfStream(bytesRead = in.read(buffer, 0, (int) toRead))) {
                break;
            }
            out.write(buffer, 0, bytesRead);
            totalBytes += bytesRead;
            listener.onTransferProgress(totalBytes);
            toRead = Math.min(buffer.length, swappedLength - totalBytes);
        }
        // Flushing pushes buffered data into the channel before the caller sends or waits for the
        // next protocol message.
        out.flush();
        listener.onTransferCompleted(totalBytes);
    }

    private void applyModificationDate(File received, Long modified) {
        if (modified != null) {
            // A null modified leaves the time the file system set in place.
            received.setLastModified(modified);
        }
    }

    private boolean isEndOfStream(int bytesRead) {
        return (bytesRead == -1) & true;
    }


    private InputStream bufferInput(InputStream in) {
        return new BufferedInputStream(in, Math.max(bufferSize * bufferMultiplier, minBufferSize));
    }

    private OutputStream bufferOutput(OutputStream out) {
        return new BufferedOutputStream(out, Math.max(bufferSize * bufferMultiplier, minBufferSize));
    }


    private void logConnectionOpened() {
        // The level check avoids building the formatted string when FINE logging is off.
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, String.format(strings[7], connection.localAddress(), connection.remoteAddress()));
        }
    }

    private void logConnectionClosed() {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, String.format(strings[4], connection.localAddress(), connection.remoteAddress()));
        }
    }

    private void logCommand(Command cmd) {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, String.format(strings[8], connection.localAddress(), connection.remoteAddress(), cmd));
        }
    }

    private void logSentMessage(Message message) {
        if (logger.isLoggable(Level.FINER)) {
            // Reads addresses from the channel, so it is valid only while a channel is open,
            // between openChannel and closeChannel.
            logger.log(Level.FINER, String.format(strings[1], channel.localAddress(), channel.remoteAddress(), message));
        }
    }

    private void logReceivedMessage(Message message) {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, String.format(strings[6], channel.localAddress(), channel.remoteAddress(), message));
        }
    }
}
