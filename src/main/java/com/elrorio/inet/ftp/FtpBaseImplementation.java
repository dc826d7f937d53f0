/*
 * Runs an FTP session over one control connection: sendCommand writes a line, and receiveReply
 * reads a reply and records its code and text in fields that issueCommand, check and the transfer
 * steps read right after. A transfer goes through openDataConnection, which opens the passive or
 * active socket and sends REST and the transfer command, then copies through the data streams,
 * deflated or inflated when compression is on, and ends in finishTransfer, which closes the data
 * socket before reading the final reply. connect must run before any command. Every public method
 * is synchronized on the instance, so only one exchange runs at a time. The streams from
 * getInputStream and getOutputStream read their final reply only on close, so they must be closed
 * before the next command.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.StringUtils;
import com.elrorio.util.filter.DefaultPatternResolver;
import com.elrorio.util.filter.PathFilter;
import com.elrorio.util.io.NewlineNormalizingStream;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The FTP protocol engine (RFC 959, 2428, 3659) that {@link Ftp} runs on: the control connection, login, passive
 * and active data connections, ASCII and binary transfers, listings and the commands behind each operation.
 * It is also the {@link ClientProtocolInterpreter} the requests ({@link FeatRequest}, {@link MLSTRequest}) go
 * through.
 */
public class FtpBaseImplementation extends FtpImplementation implements ClientProtocolInterpreter {

    private static final String CRLF = "\r\n";
    /**
     * Finds the six numbers of a PASV reply, e.g. in (a,b,c,d,19,137) the first four form the host
     * and the last two give port 19*256+137 = 5001.
     */
    private static final Pattern PASV_REPLY = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");
    /**
     * Matches the EPSV form (|||6446|): one delimiter character three times, the port, then the
     * same delimiter; the backreference accepts whatever delimiter the server uses.
     */
    private static final Pattern EPSV_REPLY = Pattern.compile("\\((.)\\1\\1(\\d+)\\1\\)");
    /**
     * Takes the stored name from a STOU reply, e.g. "150 FILE: report.1" gives report.1.
     */
    private static final Pattern UNIQUE_NAME = Pattern.compile("FILE: *(.+)");
    /**
     * Layout of the timestamps that MDTM returns and MFMT and MFCT send.
     */
    private static final String TIME_FORMAT = "yyyyMMddHHmmss";

    private Socket control;
    private BufferedReader reader;
    private Writer writer;
    /**
     * Set by receiveReply; issueCommand, check, login and startTransfer read it straight after, so
     * it always belongs to the last reply read.
     */
    private int responseCode;
    /**
     * The full text of the last reply; store reads it for the name a STOU reply reports.
     */
    private String lastReply = "";
    /**
     * Refreshed by login and changedDir and passed in the events.
     */
    private String currentDir = "";
    /**
     * Features from FEAT; empty when connect skips FEAT or the server refuses it.
     * isFeatureSupported looks only at this list.
     */
    private Vector features = new Vector();

    private boolean passive = true;
    private boolean useEPSV;
    private boolean useEPRT;
    private boolean errorOnSizeCommand;
    /**
     * For passive transfers: true connects the data socket before the transfer command is sent,
     * false connects it after the command's first reply.
     */
    private boolean connectBeforeCommand = true;
    private boolean compression;
    private String natAddress;
    private int transferMode = Ftp.BINARY;
    /**
     * The port range for active transfers; with both ends 0, listen binds any free port.
     */
    private int dataPortStart;
    private int dataPortEnd;
    /**
     * A value of 0 or below keeps the system's default buffer size.
     */
    private int sendBufferSize;
    private int receiveBufferSize;

    @Override
    public synchronized void connect() throws FtpException {
        connect(true);
    }

    /**
     * Opens the control connection, reads the greeting and logs in when a user is set.
     *
     * @param issueFeat whether the server's features are read (FEAT) after the login
     */
    @Override
    public synchronized void connect(boolean issueFeat) throws FtpException {
        if (host == null) {
            throw new FtpException("No host set");
        }
        try {
            control = createSocket();
            control.setKeepAlive(keepAlive);
            control.setTcpNoDelay(tcpNoDelay);
            // A negative linger leaves SO_LINGER as the socket already has it.
            if (linger >= 0) {
                control.setSoLinger(true, linger);
            }
            // A port of 0 or below means the default FTP port; the timeout bounds the connect, and
            // setSoTimeout then bounds each read.
            control.connect(new InetSocketAddress(host, port > 0 ? port : DEFAULT_FTP_PORT), timeout);
            control.setSoTimeout(timeout);
            reader = new BufferedReader(getInputStreamReader(control.getInputStream()));
            writer = getOutputStreamWriter(control.getOutputStream());
        } catch (IOException e) {
            // Drops the half-opened socket so isConnected reports false.
            closeControl();
            throw new FtpException(e.getMessage(), e);
        }
        try {
            // The greeting must carry a code below 400, e.g. 220; a 421 greeting ends the connect
            // here.
            check(receiveReply());
            fireEvent(new FtpConnectedEvent(ftp, host));
            // Without a user no login is sent.
            if (user != null) {
                login();
            }
            if (issueFeat) {
                // A server that refuses FEAT still connects; the feature list is then empty.
                try {
                    features = getFeatures();
                } catch (FtpException e) {
                    features = new Vector();
                }
            }
        } catch (FtpException e) {
            // Any failure after the socket opened, in the greeting, the login or the event, closes
            // the control connection before the error goes on.
            closeControl();
            throw e;
        }
    }

    private Socket createSocket() {
        if (proxyHostname == null) {
            return new Socket();
        }
        // Any proxy type other than HTTP, in any case, is taken as SOCKS.
        Proxy.Type type = "HTTP".equalsIgnoreCase(proxyType) ? Proxy.Type.HTTP : Proxy.Type.SOCKS;
        return new Socket(new Proxy(type, new InetSocketAddress(proxyHostname, proxyPort)));
    }

    /**
     * Logs in with the user, password and (when the server asks for one) account, then sets the transfer type.
     */
    @Override
    public synchronized void login() throws FtpException {
        // USER alone may already give 230; 331 asks for a password, and 332, after USER or PASS,
        // asks for an account.
        String reply = issueCommand("USER " + user);
        if (responseCode == 331) {
            reply = issueCommand("PASS " + (password == null ? "" : password));
        }
        if (responseCode == 332) {
            reply = issueCommand("ACCT " + (account == null ? "" : account));
        }
        // Only 230 or 202 counts as logged in; e.g. 530 after PASS throws with that reply.
        if (responseCode != 230 && responseCode != 202) {
            throw new FtpException(reply);
        }
        // TYPE is sent here because setTransferMode sends it only while connected; PWD then fills
        // currentDir.
        sendType();
        currentDir = getDir();
    }

    @Override
    public synchronized void changePassword(String oldPassword, String newPassword) throws FtpException {
        issueCommandCheck("SITE PSWD " + oldPassword + " " + newPassword);
        // The stored password changes only after the server accepted the command, so a later login
        // uses the new one.
        password = newPassword;
    }

    @Override
    public synchronized void disconnect() {
        // Disconnecting a closed session does nothing and fires no event.
        if (!isConnected()) {
            return;
        }
        try {
            // QUIT and its reply are best effort; a failure there still closes the socket and
            // fires the disconnect event.
            sendCommand("QUIT");
            receiveReply();
        } catch (FtpException ignored) {
            // the connection is closed below in any case
        }
        closeControl();
        fireEvent(new FtpDisconnectedEvent(ftp, host));
    }

    private void closeControl() {
        if (control != null) {
            try {
                control.close();
            } catch (IOException ignored) {
                // nothing left to release
            }
        }
        // Null even when close failed, which isConnected reads as disconnected.
        control = null;
    }

    @Override
    public synchronized boolean isConnected() {
        // A socket that the peer closed can still pass these checks; readLine and sendCommand find
        // that out and call connectionLost.
        return control != null && control.isConnected() && !control.isClosed();
    }

    @Override
    public synchronized void sendCommand(String command) throws FtpException {
        if (!isConnected()) {
            throw new FtpException("Not connected");
        }
        try {
            // The protocol ends every command with CRLF; the writer's charset comes from
            // getOutputStreamWriter.
            writer.write(command + CRLF);
            writer.flush();
        } catch (IOException e) {
            // A failed write drops the control connection and fires a lost-connection event before
            // the error goes on.
            connectionLost();
            throw new FtpException(e.getMessage(), e);
        }
        debugPrint(command);
        fireEvent(new FtpCommandEvent(ftp, command));
    }

    /**
     * Reads one reply; the lines of a multi-line reply are joined with CRLF.
     */
    @Override
    public synchronized String receiveReply() throws FtpException {
        try {
            String line = readLine();
            StringBuilder reply = new StringBuilder(line);
            // A dash after the code starts a multi-line reply, which ends at the first line that
            // starts with the same code and a space, e.g. "211-Features", " MDTM", "211 End".
            if (line.length() > 3 && line.charAt(3) == '-') {
                String end = line.substring(0, 3) + " ";
                do {
                    line = readLine();
                    reply.append(CRLF).append(line);
                } while (!line.startsWith(end));
            }
            // The code comes from the last line; a line shorter than three characters or not
            // numeric throws a runtime exception that becomes an FtpException below.
            responseCode = Integer.parseInt(line.substring(0, 3));
            String text = reply.toString();
            lastReply = text;
            debugPrint(text);
            fireEvent(new FtpResponseEvent(ftp, text));
            return text;
        } catch (IOException | RuntimeException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    private String readLine() throws IOException {
        // A null reader means connect never got as far as opening the stream.
        String line = reader == null ? null : reader.readLine();
        // End of stream means the server closed the control connection, so it is closed here as
        // well.
        if (line == null) {
            connectionLost();
            throw new IOException("Connection closed by " + host);
        }
        return line;
    }

    private void connectionLost() {
        closeControl();
        fireEvent(new FtpConnectionLostEvent(ftp, host));
    }

    @Override
    public synchronized void readResponse() throws FtpException {
        receiveReply();
    }

    /**
     * Sends a command and returns its final reply; preliminary (1xx) replies are read past.
     */
    @Override
    public synchronized String issueCommand(String command) throws FtpException {
        sendCommand(command);
        String reply = receiveReply();
        // Preliminary replies such as 150 are skipped; the loop stops at the first code of 200 or
        // more.
        while (responseCode < 200) {
            reply = receiveReply();
        }
        return reply;
    }

    @Override
    public synchronized String issueCommandCheck(String command) throws FtpException {
        return check(issueCommand(command));
    }

    private String check(String reply) throws FtpException {
        // Only 4xx and 5xx fail; 3xx replies, e.g. 350 after RNFR, pass so the next command of the
        // sequence can follow.
        if (responseCode >= 400) {
            throw new FtpException(reply);
        }
        return reply;
    }

    @Override
    public synchronized int getResponseCode() {
        return responseCode;
    }

    @Override
    public synchronized Vector getFeatures() throws FtpException {
        FeatRequest request = new FeatRequest();
        // The request runs its FEAT exchange through this object's sendCommand and receiveReply.
        request.execute(this);
        Vector result = new Vector();
        for (String feature : request.getFeatures()) {
            // Trimmed so isFeatureSupported can match at the start of each entry.
            result.add(feature.trim());
        }
        return result;
    }

    @Override
    public synchronized boolean isFeatureSupported(String command) {
        // Matches by prefix with case ignored: "mlst" matches "MLST type*;size*;". It reads the
        // list cached at connect, not the server.
        String name = command.trim().toUpperCase(Locale.US);
        for (Object feature : features) {
            if (feature.toString().toUpperCase(Locale.US).startsWith(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized String getSystemType() throws FtpException {
        // Drops the three-digit code and the space: "215 UNIX Type: L8" gives "UNIX Type: L8".
        return issueCommandCheck("SYST").substring(4).trim();
    }

    @Override
    public synchronized String noop() throws FtpException {
        return issueCommandCheck("NOOP");
    }

    // ---- directories

    @Override
    public synchronized String getDir() throws FtpException {
        String reply = issueCommandCheck("PWD");
        // The path lies between the first and the last double quote, with inner quotes doubled:
        // 257 "/a""b" is current gives /a"b.
        int start = reply.indexOf('"');
        int end = reply.lastIndexOf('"');
        if (start < 0 || end <= start) {
            throw new FtpException(reply);
        }
        return reply.substring(start + 1, end).replace("\"\"", "\"");
    }

    /**
     * Changes the directory; an empty path stays in the current one.
     */
    @Override
    public synchronized void setDir(String path) throws FtpException {
        if (path.length() > 0) {
            issueCommandCheck("CWD " + path);
        }
        // PWD is read even after CWD succeeds, so currentDir holds the server's own form of the
        // path rather than the argument; an empty path only refreshes it.
        changedDir();
    }

    @Override
    public synchronized void dirUp() throws FtpException {
        issueCommandCheck("CDUP");
        changedDir();
    }

    private void changedDir() throws FtpException {
        currentDir = getDir();
        fireEvent(new FtpChangeDirEvent(ftp, currentDir));
    }

    @Override
    public synchronized void makeDir(String path) throws FtpException {
        issueCommandCheck("MKD " + path);
        // The event carries the path as given and the directory it was created from.
        fireEvent(new FtpCreateDirEvent(ftp, path, currentDir));
    }

    @Override
    public synchronized void deleteDir(String path, boolean recurse) throws FtpException {
        if (recurse) {
            // The recursive case is left to deleteDirRecursive and fires no event here.
            deleteDirRecursive(path);
            return;
        }
        issueCommandCheck("RMD " + path);
        fireEvent(new FtpDeleteDirEvent(ftp, path, currentDir));
    }

    @Override
    public synchronized void deleteFile(String path) throws FtpException {
        issueCommandCheck("DELE " + path);
        fireEvent(new FtpDeleteFileEvent(ftp, path, currentDir));
    }

    @Override
    public synchronized void renameFile(String oldPath, String newPath) throws FtpException {
        // A missing source makes RNFR fail with 4xx or 5xx, which throws before RNTO is sent.
        issueCommandCheck("RNFR " + oldPath);
        issueCommandCheck("RNTO " + newPath);
        fireEvent(new FtpRenameFileEvent(ftp, oldPath, newPath, currentDir));
    }

    @Override
    public synchronized long getFileSize(String path) throws FtpException {
        // "213 1024" gives 1024; a reply that is not a number throws NumberFormatException, which
        // remoteSize catches as a RuntimeException.
        return Long.parseLong(issueCommandCheck("SIZE " + path).substring(4).trim());
    }

    @Override
    public synchronized Date getFileTimeStamp(String path) throws FtpException {
        String value = issueCommandCheck("MDTM " + path).substring(4).trim();
        // Any fraction after a dot is cut off so that the seconds-only format can parse the rest.
        int dot = value.indexOf('.');
        try {
            return timeFormat().parse(dot < 0 ? value : value.substring(0, dot));
        } catch (ParseException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized void setFileModificationTime(String path, Date time) throws FtpException {
        // MFMT takes the time first and the path second, both in the session's time zone.
        issueCommandCheck("MFMT " + timeFormat().format(time) + " " + path);
    }

    @Override
    public synchronized void setFileCreationTime(String path, Date time) throws FtpException {
        issueCommandCheck("MFCT " + timeFormat().format(time) + " " + path);
    }

    private SimpleDateFormat timeFormat() {
        // A new formatter on each call, in the zone from getTimeZone, since SimpleDateFormat keeps
        // state while parsing.
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        format.setTimeZone(getTimeZone());
        return format;
    }

    // ---- listings

    /**
     * Lists a directory (LIST) and parses it with the session's parser; without one, the parser is chosen from
     * the system type (SYST) and set on the session.
     */
    @Override
    public synchronized Vector getDirListing(String path) throws FtpException {
        // The listing is read line by line with blank lines dropped, then joined again with \n
        // because the parsers take a whole reader.
        Vector lines = readListing("LIST" + argument(path));
        StringBuilder text = new StringBuilder();
        for (Object line : lines) {
            text.append(line).append('\n');
        }
        // The parser is chosen only now, after the data connection and final reply are done, since
        // it may send SYST.
        Vector files = parse(fileParser(), text.toString());
        fireEvent(new FtpListingEvent(ftp, files.elements()));
        return files;
    }

    @Override
    public synchronized Vector getNameListing(String path) throws FtpException {
        return readListing("NLST" + argument(path));
    }

    @Override
    public synchronized Vector getMachineDirListing(String path) throws FtpException {
        return getMachineDirListing(path, null);
    }

    /**
     * Lists a directory with MLSD; the entries whose names the mask does not accept are left out.
     */
    @Override
    public synchronized Vector getMachineDirListing(String path, String mask) throws FtpException {
        Vector lines = readListing("MLSD" + argument(path));
        // A null or empty mask accepts every entry.
        PathFilter filter = StringUtils.isNotEmpty(mask) ? new DefaultPatternResolver().resolve(mask)
                : PathFilter.ACCEPT_ALL;
        MLSDParser parser = new MLSDParser();
        Vector files = new Vector();
        for (Object line : lines) {
            // Each MLSD line parses to one file, and its name is what the mask is tested against.
            FtpFile file = parser.parse(line.toString());
            if (filter.accepts(file.getFilename())) {
                files.add(file);
            }
        }
        fireEvent(new FtpListingEvent(ftp, files.elements()));
        return files;
    }

    @Override
    public synchronized FtpFile getMachineFileListing(String path) throws FtpException {
        // MLST answers on the control connection, so no data connection is opened.
        MLSTRequest request = new MLSTRequest();
        request.setFilename(path);
        request.execute(this);
        return request.getFile();
    }

    private static String argument(String path) {
        // A null or empty path sends the bare command, which works on the server's current
        // directory.
        return StringUtils.isNotEmpty(path) ? " " + path : "";
    }

    private FtpFileParser fileParser() {
        // Only the first listing without a parser costs a SYST; the parser chosen then is stored
        // on the Ftp object and reused.
        FtpFileParser parser = ftp.getFtpFileParser();
        if (parser == null) {
            String system;
            try {
                system = getSystemType().toUpperCase(Locale.US);
            } catch (FtpException e) {
                system = "";
            }
            // Checked by substring in this order, so a SYST text naming WINDOWS wins over the
            // others; a failed SYST or an unknown system gets UnixParser.
            if (system.contains("WINDOWS")) {
                parser = new NTParser();
            } else if (system.contains("VMS")) {
                parser = new VMSParser();
            } else if (system.contains("OS/400")) {
                parser = new AS400Parser();
            } else if (system.contains("MVS")) {
                parser = new MvsParser();
            } else {
                parser = new UnixParser();
            }
            ftp.setFtpFileParser(parser);
        }
        return parser;
    }

    private static Vector parse(FtpFileParser parser, String listing) throws FtpException {
        try {
            Enumeration files = parser.parse(new BufferedReader(new StringReader(listing)));
            Vector result = new Vector();
            while (files.hasMoreElements()) {
                result.add(files.nextElement());
            }
            return result;
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    private Vector readListing(String command) throws FtpException {
        // An offset of 0 sends no REST.
        Socket data = openDataConnection(command, 0);
        Vector lines = new Vector();
        try {
            BufferedReader in = new BufferedReader(getInputStreamReader(dataInput(data)));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.length() > 0) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        } finally {
            // The data socket is closed before the final reply is read, also when reading fails.
            closeQuietly(data);
        }
        // An error reply after the data arrived, e.g. 451, still throws and the lines read are
        // discarded.
        check(finalReply());
        return lines;
    }

    // ---- transfer settings

    @Override
    public synchronized int getTransferMode() {
        return transferMode;
    }

    /**
     * Sets ASCII, binary or auto mode; auto mode transfers as binary.
     */
    @Override
    public synchronized void setTransferMode(int mode) throws FtpException {
        // Any other value throws before anything changes.
        if (mode != Ftp.AUTO && mode != Ftp.ASCII && mode != Ftp.BINARY) {
            throw new FtpException("Unknown transfer mode " + mode);
        }
        transferMode = mode;
        // When not connected, the type goes out with the next login.
        if (isConnected()) {
            sendType();
        }
    }

    private void sendType() throws FtpException {
        // Only ASCII sends TYPE A; binary and auto both send TYPE I.
        issueCommandCheck(transferMode == Ftp.ASCII ? "TYPE A" : "TYPE I");
    }

    @Override
    public synchronized boolean isPassive() {
        return passive;
    }

    @Override
    public synchronized void setPassive(boolean flag) {
        passive = flag;
    }

    @Override
    public synchronized void setNATAddress(String address) throws FtpException {
        if (address != null) {
            try {
                // A name that does not resolve throws and keeps the old address; null clears it,
                // and PASV replies are then used as sent.
                InetAddress.getByName(address);
            } catch (IOException e) {
                throw new FtpException(e.getMessage(), e);
            }
        }
        natAddress = address;
    }

    @Override
    public synchronized String getNATAddress() {
        return natAddress;
    }

    @Override
    public synchronized void setCompression(boolean flag) {
        compression = flag;
    }

    @Override
    public synchronized boolean getCompression() {
        return compression;
    }

    @Override
    public synchronized void setUseEPSV(boolean flag) {
        useEPSV = flag;
    }

    @Override
    public synchronized boolean getUseEPSV() {
        return useEPSV;
    }

    @Override
    public synchronized void setUseEPRT(boolean flag) {
        useEPRT = flag;
    }

    @Override
    public synchronized boolean getUseEPRT() {
        return useEPRT;
    }

    @Override
    public synchronized void setErrorOnSizeCommand(boolean flag) {
        errorOnSizeCommand = flag;
    }

    @Override
    public synchronized boolean getErrorOnSizeCommand() {
        return errorOnSizeCommand;
    }

    /**
     * Sets a one-port data port range, as {@link Ftp#setDataPort(int)} does.
     */
    @Override
    public synchronized void setDataPort(int port) {
        dataPortStart = port;
        dataPortEnd = port;
    }

    /**
     * Gets the first port of the data port range, the one {@link Ftp#setDataPort(int)} sets.
     */
    @Override
    public synchronized int getDataPort() {
        return dataPortStart;
    }

    @Override
    public synchronized void setConnectBeforeCommand(boolean flag) {
        connectBeforeCommand = flag;
    }

    @Override
    public synchronized boolean getConnectBeforeCommand() {
        return connectBeforeCommand;
    }

    @Override
    public synchronized int getDataPortStart() {
        return dataPortStart;
    }

    @Override
    public synchronized int getDataPortEnd() {
        return dataPortEnd;
    }

    @Override
    public synchronized void setDataPortStart(int portStart) {
        // Start and end may be set in either order; listen counts up to the larger, so a start
        // above the end tries only the start.
        dataPortStart = portStart;
    }

    @Override
    public synchronized void setDataPortEnd(int portEnd) {
        dataPortEnd = portEnd;
    }

    @Override
    public synchronized void setSendBufferSize(int sendBufferSize) {
        // Applied by configure to each new data socket.
        this.sendBufferSize = sendBufferSize;
    }

    @Override
    public synchronized void setReceiveBufferSize(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
    }

    // ---- data connections

    /**
     * Opens the data connection for a transfer command: passive (PASV or EPSV) or active (PORT or EPRT), after
     * a restart offset (REST) when one is given, and with MODE Z when compression is on.
     */
    private Socket openDataConnection(String command, long offset) throws FtpException {
        // On an IPv6 control connection with autoDetectIpv6 on, EPSV and EPRT are used whatever
        // the flags say, since PASV and PORT carry only four-byte addresses.
        boolean extended = autoDetectIpv6 && control != null && control.getInetAddress() instanceof Inet6Address;
        if (compression) {
            // MODE Z is sent before every data connection; finalReply sends MODE S once the
            // transfer ends.
            issueCommandCheck("MODE Z");
        }
        try {
            if (passive) {
                InetSocketAddress address = passiveAddress(useEPSV || extended);
                Socket data = createSocket();
                // Set only after the command was accepted and the socket connected; otherwise
                // finally closes the unused socket.
                boolean opened = false;
                try {
                    if (connectBeforeCommand) {
                        connectData(data, address);
                    }
                    startTransfer(command, offset);
                    if (!connectBeforeCommand) {
                        connectData(data, address);
                    }
                    opened = true;
                } finally {
                    if (!opened) {
                        closeQuietly(data);
                    }
                }
                return data;
            }
            // Active mode: this side listens and the server connects to it.
            ServerSocket listener = listen();
            try {
                // The server learns where to connect before the transfer command that makes it
                // connect; accept then waits up to the timeout.
                sendPort(listener, useEPRT || extended);
                startTransfer(command, offset);
                Socket data = listener.accept();
                configure(data);
                return data;
            } finally {
                // Only the listener is closed here; the accepted socket goes to the caller.
                listener.close();
            }
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    private void startTransfer(String command, long offset) throws FtpException {
        // REST must be answered with 350; an offset of 0 or below sends no REST.
        if (offset > 0) {
            sendCommand("REST " + offset);
            String reply = receiveReply();
            if (responseCode != 350) {
                throw new FtpException(reply);
            }
        }
        sendCommand(command);
        // Only the first reply is read here, e.g. 150; 300 or more means the transfer did not
        // start. finalReply reads the closing reply after the data ends.
        String reply = receiveReply();
        if (responseCode >= 300) {
            throw new FtpException(reply);
        }
    }

    private InetSocketAddress passiveAddress(boolean extended) throws FtpException {
        if (extended) {
            String reply = issueCommandCheck("EPSV");
            Matcher m = EPSV_REPLY.matcher(reply);
            if (!m.find()) {
                throw new FtpException(reply);
            }
            // EPSV gives only a port, so the host is the one on the control connection.
            return new InetSocketAddress(control.getInetAddress(), Integer.parseInt(m.group(2)));
        }
        String reply = issueCommandCheck("PASV");
        Matcher m = PASV_REPLY.matcher(reply);
        if (!m.find()) {
            throw new FtpException(reply);
        }
        // A NAT address replaces the host from the reply; the port still comes from the reply.
        String address = natAddress != null ? natAddress
                : m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4);
        return new InetSocketAddress(address, Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6)));
    }

    private void connectData(Socket data, InetSocketAddress address) throws IOException {
        // The options are set before connecting, since the buffer sizes are best applied before
        // the connection is made.
        configure(data);
        data.connect(address, timeout);
    }

    private void configure(Socket data) throws IOException {
        // The timeout bounds each read, so a stalled transfer ends with a SocketTimeoutException.
        data.setSoTimeout(timeout);
        data.setTcpNoDelay(tcpNoDelay);
        if (sendBufferSize > 0) {
            data.setSendBufferSize(sendBufferSize);
        }
        if (receiveBufferSize > 0) {
            data.setReceiveBufferSize(receiveBufferSize);
        }
    }

    /**
     * Listens for the server's data connection on the first free port of the data port range, or on any port
     * when no range is set.
     */
    private ServerSocket listen() throws IOException {
        // With start and end 0, the single try on port 0 binds any free port; with 5000 to 5002,
        // busy 5000 and 5001 lead to 5002, whose failure is rethrown.
        int last = Math.max(dataPortStart, dataPortEnd);
        for (int p = dataPortStart; p <= last; p++) {
            try {
                // Backlog 1 for the one expected connection, bound to the local address of the
                // control connection.
                ServerSocket listener = new ServerSocket(p, 1, control.getLocalAddress());
                listener.setSoTimeout(timeout);
                return listener;
            } catch (IOException busy) {
                if (p == last) {
                    throw busy;
                }
            }
        }
        throw new IOException("No free data port");
    }

    private void sendPort(ServerSocket listener, boolean extended) throws FtpException {
        // A set portAddress replaces the control connection's local address in what the server is
        // told.
        String address = portAddress != null ? portAddress : control.getLocalAddress().getHostAddress();
        int p = listener.getLocalPort();
        if (extended) {
            // A colon marks IPv6: EPRT |2|address|port| for IPv6, |1| for IPv4.
            boolean v6 = address.indexOf(':') >= 0;
            issueCommandCheck("EPRT |" + (v6 ? 2 : 1) + "|" + address + "|" + p + "|");
        } else {
            // PORT takes the four address numbers and the port as two bytes: port 5001 gives
            // 19,137.
            issueCommandCheck("PORT " + address.replace('.', ',') + "," + (p >> 8) + "," + (p & 0xff));
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    // ---- transfers

    /**
     * Downloads a file into the stream, from the given offset on (REST).
     */
    @Override
    public synchronized void download(OutputStream outputstream, String path, long offset) throws FtpException {
        // Fetched before the transfer so that progress events can carry the total; -1 when
        // unknown.
        long total = remoteSize(path);
        long start = System.currentTimeMillis();
        Socket data = openDataConnection("RETR " + path, offset);
        long count;
        try {
            InputStream in = dataInput(data);
            OutputStream out = outputstream;
            // ASCII downloads get this platform's line ends; the wrapper's close only flushes, so
            // closing the normalizer leaves the caller's stream open.
            if (transferMode == Ftp.ASCII) {
                out = NewlineNormalizingStream.normalizeNewlines(new FilterOutputStream(outputstream) {
                    @Override
                    public void close() throws IOException {
                        flush();
                    }
                }, System.getProperty("line.separator").getBytes(StandardCharsets.US_ASCII));
            }
            count = copy(in, out, path, 1, offset, total);
            // Closes only the normalizer added above; the caller's own stream is flushed but stays
            // open.
            if (out != outputstream) {
                out.close();
            }
            outputstream.flush();
        } catch (IOException e) {
            // On a read or write failure the data socket is closed and the error goes on as an
            // FtpException.
            closeQuietly(data);
            throw new FtpException(e.getMessage(), e);
        }
        finishTransfer(data);
        // An interrupted transfer fires no download event.
        if (!interrupted) {
            fireEvent(new FtpDownloadEvent(ftp, path, currentDir, targetPath, count,
                    System.currentTimeMillis() - start));
        }
    }

    private long remoteSize(String path) throws FtpException {
        // SIZE is sent only when listeners want a total or a failing SIZE must throw.
        if (!hasListeners() && !errorOnSizeCommand) {
            return -1;
        }
        try {
            return getFileSize(path);
        } catch (FtpException | RuntimeException e) {
            if (errorOnSizeCommand) {
                throw e instanceof FtpException ? (FtpException) e : new FtpException(e);
            }
            // -1 marks the size as unknown for the progress events.
            return -1;
        }
    }

    /**
     * Uploads the stream (STOR, or APPE when appending); a skip offset resumes the remote file there (REST)
     * after skipping as many bytes of the stream. The delete flag, which every caller passes as false, is not
     * read.
     *
     * @return the remote file name
     */
    @Override
    public synchronized String upload(InputStream inputstream, String path, boolean append, long skip, long size,
            boolean delete) throws FtpException {
        return store(inputstream, (append ? "APPE " : "STOR ") + path, path, skip, size);
    }

    @Override
    public synchronized String uploadUnique(InputStream inputstream, String path) throws FtpException {
        // No skip and an unknown size; the server picks the name, which store takes from its
        // reply.
        return store(inputstream, "STOU" + argument(path), path, 0, -1);
    }

    private String store(InputStream input, String command, String path, long skip, long size)
            throws FtpException {
        if (skip > 0) {
            // The stream is advanced by the same count that is sent as REST, so local and remote
            // positions match: skip 1000 resumes both at byte 1000.
            skip(input, skip);
        }
        long start = System.currentTimeMillis();
        Socket data = openDataConnection(command, skip);
        // lastReply is now the transfer command's first reply, which for STOU names the stored
        // file; other commands keep the path.
        Matcher unique = UNIQUE_NAME.matcher(lastReply);
        String name = unique.find() ? unique.group(1).trim() : path;
        long count;
        try {
            OutputStream out = dataOutput(data);
            if (transferMode == Ftp.ASCII) {
                // ASCII uploads send CRLF line ends.
                out = NewlineNormalizingStream.normalizeNewlines(out, CRLF.getBytes(StandardCharsets.US_ASCII));
            }
            count = copy(input, out, name, 0, skip, size);
            // Closing ends the data stream, and with compression the deflated data, before
            // finishTransfer reads the reply.
            out.close();
        } catch (IOException e) {
            closeQuietly(data);
            throw new FtpException(e.getMessage(), e);
        }
        finishTransfer(data);
        if (!interrupted) {
            fireEvent(new FtpUploadEvent(ftp, name, currentDir, targetPath, count,
                    System.currentTimeMillis() - start));
        }
        return name;
    }

    private void finishTransfer(Socket data) throws FtpException {
        // The socket is closed first so the server sees the end of the data and sends its final
        // reply.
        closeQuietly(data);
        String reply = finalReply();
        // After an interrupt an error reply, e.g. 426, does not throw.
        if (responseCode >= 400 && !interrupted) {
            throw new FtpException(reply);
        }
    }

    /**
     * Reads a transfer's last reply and, when compression is on, goes back to MODE S; the response code stays the
     * transfer's.
     */
    private String finalReply() throws FtpException {
        String reply = receiveReply();
        // MODE S gets its own reply, so the saved code is put back and callers check the
        // transfer's code, e.g. 226, not MODE's 200.
        int code = responseCode;
        if (compression) {
            issueCommandCheck("MODE S");
            responseCode = code;
        }
        return reply;
    }

    /** The data connection's input, inflated when compression (MODE Z) is on. */
    private InputStream dataInput(Socket data) throws IOException {
        InputStream in = data.getInputStream();
        return compression ? new InflaterInputStream(in) : in;
    }

    /** The data connection's output, deflated when compression (MODE Z) is on. */
    private OutputStream dataOutput(Socket data) throws IOException {
        OutputStream out = data.getOutputStream();
        return compression ? new DeflaterOutputStream(out) : out;
    }

    /**
     * Copies a transfer block by block, with a progress event after each block, until the end or an interrupt.
     *
     * @param mode 0 for an upload, 1 for a download
     */
    private long copy(InputStream in, OutputStream out, String name, int mode, long offset, long total)
            throws IOException {
        // blockSize bytes per read; each read forwards n bytes, which may be fewer than the buffer
        // holds.
        byte[] buffer = new byte[blockSize];
        long count = 0;
        int n;
        // The interrupted flag is checked before each read, so a set flag stops after the current
        // block; count is what was copied.
        while (!interrupted && (n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
            count += n;
            if (hasListeners()) {
                // The position is offset plus count: resumed at 1000, after 500 bytes it reports
                // 1500.
                fireEvent(new FtpProgressEvent(ftp, name, currentDir, targetPath, mode, offset + count, n, total));
            }
        }
        return count;
    }

    @Override
    public synchronized InputStream getInputStream(String path, long offset) throws FtpException {
        // The caller owns the stream; closing it closes the data socket and reads the final reply,
        // so it must be closed before the next command.
        final Socket data = openDataConnection("RETR " + path, offset);
        try {
            return new FilterInputStream(dataInput(data)) {
                @Override
                public void close() throws IOException {
                    try {
                        finishTransfer(data);
                    } catch (FtpException e) {
                        // An error reply reaches stream users as an IOException.
                        throw new IOException(e.getMessage(), e);
                    }
                }
            };
        } catch (IOException e) {
            closeQuietly(data);
            throw new FtpException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized OutputStream getOutputStream(String path, boolean append, long size) throws FtpException {
        final Socket data = openDataConnection((append ? "APPE " : "STOR ") + path, 0);
        try {
            return new FilterOutputStream(dataOutput(data)) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    // Forwards the whole block; FilterOutputStream's own version writes one byte
                    // at a time.
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    try {
                        // finish writes out the deflater's remaining data before the socket is
                        // closed.
                        if (out instanceof DeflaterOutputStream) {
                            ((DeflaterOutputStream) out).finish();
                        }
                        out.flush();
                        // finishTransfer closes the data socket and reads the final reply, as for
                        // the other transfers.
                        finishTransfer(data);
                    } catch (FtpException e) {
                        throw new IOException(e.getMessage(), e);
                    }
                }
            };
        } catch (IOException e) {
            closeQuietly(data);
            throw new FtpException(e.getMessage(), e);
        }
    }
}
