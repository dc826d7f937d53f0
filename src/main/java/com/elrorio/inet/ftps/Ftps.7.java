package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFileParser;
import com.elrorio.inet.ftp.FtpProgressEvent;
import com.elrorio.inet.ftp.FtpUploadEvent;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.IoHelper;
import com.elrorio.util.StringUtils;
import com.elrorio.util.filter.PathFilter;
import com.elrorio.util.filter.PatternResolver;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.activation.MimetypesFileTypeMap;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

public class Ftps implements AutoCloseable {

    // ---- Constants ------------------------------------------------------------------------
      
    private static final int         BUFFER_SIZE      = 8 * 1024;
    private static final PatternResolver DEFAULT_PROVIDER;
    private static final String      charsetName;
    // ---- Attributes -----------------------------------------------------------------------
    private String              username = null;
    private String              password = null;
    private FtpFileParser       fileParser = null;
    private String              host = null;
    private String              account = null;
    private String currentDir;

    private TransferMode        transferMode = new BinaryMode();
    private volatile boolean    aborted = false;
    private int                 blockTransferSize = BUFFER_SIZE; // block size for transfers
    private DeflaterOutputStream compressOutput = null;   // for compressing
    private String proxyDomain = charsetName;
    private File localFile = null;
    public static int abortFlag;
    // ---- Methods --------------------------------------------------------------------------

    private void upload2(InputStream input, OutputStream output, String name, long numBytes, long resumeFrom) throws
            FtpException {
        int i = abortFlag;
        long startTime = 0;
        long transferred;
        if (i == 0) {
            if (isSecureDataSession()) {
                compressOutput = new DeflaterOutputStream(output);
                startTime = System.currentTimeMillis();
                transferred = this.transferMode.transmit(input, compressOutput, name, 0, numBytes, resumeFrom);
                if (i != 0) {
                    startTime = System.currentTimeMillis();
                    transferred = transferMode.transmit(input, output, name, 0, numBytes, resumeFrom);
                }
            } else {
                startTime = System.currentTimeMillis();
                transferred = this.transferMode.transmit(input, output, name, 0, numBytes, resumeFrom);
            }
        } else {
            transferred = this.transferMode.transmit(input, output, name, 0, numBytes, resumeFrom);
        }
        long endTime = System.currentTimeMillis();
        long elapsed = endTime - startTime;
        String local = "";
        if (i == 0) {
            if (localFile != null) {
                local = localFile.getAbsolutePath();
            }
        }
        fireEvent(new FtpUploadEvent(this, name, currentDir, local , transferred, elapsed));
    }

    public synchronized String getAccount() { return account; }

    public void setAccount(String account) { this.account = account; }

    private PathFilter toFilter(String pattern) throws FtpException {
        try {
            return StringUtils.isNotEmpty(pattern)? DEFAULT_PROVIDER.resolve(pattern) : PathFilter.ACCEPT_ALL;
        } catch (Exception ex) {
            throw new FtpException(ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T { throw (T)(ex); }
    private abstract class TransferMode {

        private final int code;

        private TransferMode(int code) { this.code = code; }

        public int getCode() { return code; }

        /**
         * Write bytes from input to output stream
         * @param input source of the bytes
         * @param output destination of the bytes
         * @param name file name
         * @param direction upload or download
         * @param numBytes expected size of the transfer
         * @param resumeFrom offset the transfer starts from
         * @return total bytes transmitted.
         */
        public abstract long transmit(InputStream input, OutputStream output, String name, int direction, long numBytes, long resumeFrom) throws FtpException ;
    }

    public interface ConnectionStrategy {
        void authenticate(FtpsClient client, String userName, String password, String account) throws FtpException;
        FtpsClient createClient(Ftps ftps, ConnectionParameters params, SSLContext sslContext, String[] cipherSuites, Logger log) throws FtpException;
    }

    private static class ImplicitSslStrategy extends DefaultStrategy {

        private static final String message = "";

        private ImplicitSslStrategy() {
            super();
        }

        @Override
        public void authenticate(FtpsClient client, String userName, String password, String account) throws FtpException {
            int i = abortFlag;
            boolean trusted = true;
            FtpsCertificateVerifier verifier = client.getFtpsCertificateVerifier();
            boolean authorized;
            check: {
                if (i == 0) {
                    // without a verifier the server is trusted
                    if (verifier == null) {
                        authorized = trusted;
                        break check;
                    }
                    verifier = client.getFtpsCertificateVerifier();
                }
                authorized = verifier.authorized();
                if (i == 0) {
                    if (!authorized) {
                        trusted = false;
                    }
                    authorized = trusted;
                }
            }
            if (authorized) {
                super.authenticate(client, userName, password, account);
                try {
                    client.bufferSize();
                    client.protectionLevel('P');
                    return;
                }
                catch (FtpException ex) {
                    if (i == 0) {
                        return;
                    }
                }
            }
            throw new FtpException(message);
        }

        @Override
        public FtpsClient createClient(Ftps ftps, ConnectionParameters params, SSLContext sslContext, String[] cipherSuites, Logger log) throws FtpException {
            return FtpsClient.openProtected(ftps, params, sslContext, cipherSuites, log);
        }
    }

    private static class AuthTlsStrategy extends DefaultStrategy {

        private static final String[] strings;
        static {
            String[] result = new String[2];
            String[] target = result;
            int index = 0;
            String encoded = "";
            int state = -1;

            while (true) {
                int current = state;
                char[] chars = encoded.toCharArray();

                for (int idx = 0; chars.length > idx; ++idx) {
                    char ch = chars[idx];
                    byte mask;
                    switch (idx % 5) {
                        case 0: mask = 57; break;
                        case 1: mask = 61; break;
                        case 2: mask = 32; break;
                        case 3: mask = 45; break;
                        default: mask = 123;
                    }
                    chars[idx] = (char) (ch ^ mask);
                }
                String decoded = (new String(chars)).intern();

                switch (current) {
                    case 0:
                        target[index] = decoded;
                        strings = result;
                        break;
                    default:
                        target[index] = decoded;
                        target = result;
                        index = 1;
                        encoded = "";
                        state = 0;
                        continue;
                }
                break;
            }
        }

        private AuthTlsStrategy() {
            super();
        }

        @Override
        public void authenticate(FtpsClient client, String userName, String password, String account) throws FtpException {
            int i = abortFlag;
            client.authorize(strings[1]);
            boolean trusted = true;
            FtpsCertificateVerifier verifier = client.getFtpsCertificateVerifier();
            boolean authorized;
            check: {
                if (i == 0) {
                    // without a verifier the server is trusted
                    if (verifier == null) {
                        authorized = trusted;
                        break check;
                    }
                    verifier = client.getFtpsCertificateVerifier();
                }
                authorized = verifier.authorized();
                if (i == 0) {
                    if (!authorized) {
                        trusted = false;
                    }
                    authorized = trusted;
                }
            }
            if (authorized) {
                super.authenticate(client, userName, password, account);
                client.bufferSize();
                if (i == 0) {
                    try {
                        client.protectionLevel('P');
                    } catch (FtpException ex) {
                        client.protectionLevel('C');
                    }
                    return;
                }
            }
            throw new FtpException(strings[0]);
        }
    }

    private static class DefaultStrategy implements ConnectionStrategy {

        @Override
        public void authenticate(FtpsClient client, String userName, String password, String account) throws FtpException {
            if (client.userName(userName).getCode() > 300) {
                client.password(password);
            }
            if (account != null) {
                client.account(account);
            }
        }

        @Override
        public FtpsClient createClient(Ftps ftps, ConnectionParameters params, SSLContext sslContext, String[] cipherSuites, Logger log) throws FtpException {
            return FtpsClient.openPlain(ftps, params, sslContext, cipherSuites, log);
        }
    }

    private static final class DataConnectionOutputStream extends OutputStream {

        private final Ftps ftps;
        private final OutputStream stream;
        private final Socket socket;

        private DataConnectionOutputStream(Ftps ftps, Socket socket) throws IOException{
            this.ftps = ftps;
            this.socket = socket;
            this.stream = this.socket.getOutputStream();
        }

        @Override
        public void close() throws IOException {
            IoHelper.closeQuietly(stream);
            IoHelper.closeQuietly(socket);
            try {
                ftps.readResponse();
            }
            catch (FtpException ignored) {}
        }

        @Override
        public void flush() throws IOException {
            stream.flush();
        }

        @Override
        public void write(int b) throws IOException {
            stream.write(b);
        }

        @Override
        public void write(byte[] buf) throws IOException {
            stream.write(buf);
        }

        @Override
        public void write(byte[] buf, int off, int len) throws IOException {
            stream.write(buf, off, len);
        }
    }

    private static final class DataConnectionInputStream extends  InputStream {

        private final Ftps ftps;
        private final InputStream stream;
        private final Socket socket;

        private DataConnectionInputStream(Ftps ftps, Socket socket) throws IOException{
            this.ftps = ftps;
            this.socket = socket;
            this.stream = this.socket.getInputStream();
        }

        @Override
        public int available() throws IOException {
            return stream.available();
        }

        @Override
        public void close() throws IOException {
            IoHelper.closeQuietly(stream);
            IoHelper.closeQuietly(socket);
            try {
                ftps.readResponse();
            }
            catch (FtpException ignored) {}
        }

        @Override
        public void mark(int markLimit) {
            stream.mark(markLimit);
        }

        @Override
        public boolean markSupported() {
            return stream.markSupported();
        }

        @Override
        public int read() throws IOException {
            return stream.read();
        }

        @Override
        public int read(byte[] buf) throws IOException {
            return stream.read(buf);
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            return stream.read(buf, off, len);
        }
        @Override
        public void reset() throws IOException {
            stream.reset();
        }

        @Override
        public long skip(long n) throws IOException {
            return stream.skip(n);
        }
    }

    private class BinaryMode extends TransferMode {

        private BinaryMode() {
            super(2);
        }

        @Override
        public long transmit(InputStream input, OutputStream output, String name, int direction, long numBytes, long resumeFrom) throws FtpException {
            int i = abortFlag;
            byte[] buffer = new byte[blockTransferSize];
            long totalBytes = 0;
            try {
                String local = "";
                File file = localFile;
                if (i == 0) {
                    if (file != null) {
                        file = localFile;
                        local = file.getAbsolutePath();
                    }
                } else {
                    local = file.getAbsolutePath();
                }
                int n = numBytes < 0L ? -1 : numBytes == 0L ? 0 : 1;
                if (i == 0) {
                    if (n == 0) {
                        fireEvent(new FtpProgressEvent(Ftps.this, name, currentDir, local, direction, totalBytes + resumeFrom, 0, numBytes));
                    }
                    n = input.read(buffer);
                }
                do {
                    if (n == -1) {
                        return totalBytes;
                    }
                    int next = interrupted() ? 1 : 0;
                    if (i == 0) {
                        if (next != 0) {
                            return totalBytes;
                        }
                        output.write(buffer, 0, n);
                        output.flush();
                        totalBytes += n;
                        fireEvent(new FtpProgressEvent(Ftps.this, name, currentDir, local, direction, totalBytes + resumeFrom, n, numBytes));
                        next = input.read(buffer);
                    }
                    n = next;
                } while (i == 0);
                return totalBytes;
            }
            catch (IOException e) {
                if (e instanceof SSLHandshakeException) {
                    return 0;
                }
                throw new FtpException(e.getMessage(), e);
            }
        }
    }

    private class AutoMode extends TransferMode {
        private static final String primaryType = "";
        private AutoMode() { super(0); }

        @Override
        public long transmit(InputStream input, OutputStream output, String name, int direction, long numBytes, long resumeFrom) throws FtpException {
            TransferMode mode = chooseMode(name);
            return mode.transmit(input, output, name, direction, numBytes, resumeFrom);
        }

        private TransferMode chooseMode(String name) {
            return isTextType(name) ? new TextMode() : new BinaryMode();
        }
        private boolean isTextType(String name) {
            MimetypesFileTypeMap fileTypeMap = new MimetypesFileTypeMap();
            String mimeType = fileTypeMap.getContentType(name);
            try {
                return new MimeType(mimeType).getPrimaryType().equals(primaryType);
            } catch (MimeTypeParseException ex) {
                return false;
            }
        }
    }

    private class TextMode extends TransferMode {
        private static final String[] strings;
        static {
            String[] result = new String[2];
            String[] target = result;
            int index = 0;
            String encoded = "";
            int state = -1;

            while (true) {
                int current = state;
                char[] chars = encoded.toCharArray();

                for (int idx = 0; chars.length > idx; ++idx) {
                    char ch = chars[idx];
                    byte mask;
                    switch (idx % 5) {
                        case 0: mask = 8; break;
                        case 1: mask = 43; break;
                        case 2: mask = 109; break;
                        case 3: mask = 119; break;
                        default: mask = 91;
                    }
                    chars[idx] = (char) (ch ^ mask);
                }
                String decoded = (new String(chars)).intern();

                switch (current) {
                    case 0:
                        target[index] = decoded;
                        strings = result;
                        break;
                    default:
                        target[index] = decoded;
                        target = result;
                        index = 1;
                        encoded = "";
                        state = 0;
                        continue;
                }
                break;
            }
        }

        private TextMode() {
            super(1);
        }

        /**
         * Write bytes from input to OutputStream parameter (changing EOL markers byte by byte).
         * @param input  source of the bytes.
         * @param output destination of the bytes.
         * @param name   of file for event notification.
         * @param direction transfer upload/or download (for notification).
         * @param numBytes expected size of the transfer (for notification).
         * @param resumeFrom file offset to start data (for notification).
         * @return total bytes transmitted.
         * @throws FtpException if reading or writing fails.
         */
        @Override
        public long transmit(InputStream input, OutputStream output, String name, int direction, long numBytes, long resumeFrom) throws FtpException {
            int i = abortFlag;
            try {
                String eolLocal = System.getProperties().getProperty(strings[0]); // pull from system props
                long totalBytes = 0;
                byte[] eolP = direction == 0? eolLocal.getBytes(StandardCharsets.US_ASCII) : strings[1].getBytes(StandardCharsets.US_ASCII);
                byte[] eolR = direction == 0? strings[1].getBytes(StandardCharsets.US_ASCII) : eolLocal.getBytes(StandardCharsets.US_ASCII);
                if (i == 0) {
                    if (numBytes == 0) {
                        fireEvent(new FtpProgressEvent(Ftps.this, name, currentDir, currentDir, direction, totalBytes + resumeFrom, 0, numBytes));
                    }
                }
                // eolPosition is the number of EOL bytes matched so far, 0 no match, yet.
                int eolPosition = 0;
                // progressThreshold is the next totalBytes value at which to flush and fire an event
                long progressThreshold = totalBytes + (long)blockTransferSize;
                ByteArrayOutputStream byteBuf = new ByteArrayOutputStream();
                String local = "";
                File file = localFile;
                if (i == 0) {
                    if (file != null) {
                        file = localFile;
                        local = file.getAbsolutePath();
                    }
                } else {
                    local = file.getAbsolutePath();
                }
                byte[] bytes;
                while (true) {
                    int remaining;
                    flush: {
                        finish: {
                            int n;
                            if ((n = input.read()) != -1) {
                                int value = aborted ? 1 : 0;
                                if (i == 0) {
                                    if (value != 0) {
                                        break finish;
                                    }
                                    value = n;
                                }
                                int comparison;
                                compare: {
                                    written: {
                                        if (i == 0) {
                                            if (value == eolP[eolPosition]) {
                                                ++eolPosition;
                                                comparison = eolPosition;
                                                if (i != 0) {
                                                    break compare;
                                                }
                                                if (comparison != eolP.length) {
                                                    break written;
                                                }
                                                // complete EOL marker: write the replacement
                                                byteBuf.write(eolR);
                                                totalBytes += (long)eolR.length;
                                                eolPosition = 0;
                                                if (i == 0) {
                                                    break written;
                                                }
                                            }
                                            value = eolPosition;
                                        }
                                        convert: {
                                            if (i == 0) {
                                                if (value > 0) {
                                                    // partial EOL match: write the matched bytes unchanged
                                                    byteBuf.write(eolP, 0, eolPosition);
                                                    totalBytes += (long)eolPosition;
                                                    eolPosition = 0;
                                                    if (i == 0) {
                                                        break convert;
                                                    }
                                                }
                                                value = direction;
                                            }
                                            if (i == 0) {
                                                if (value == 0) {
                                                    n = convertByte(n, getDiskEncoding(), getWireEncoding());
                                                    if (i != 0) {
                                                        value = convertByte(n, getWireEncoding(), getDiskEncoding());
                                                        n = value;
                                                    }
                                                } else {
                                                    value = convertByte(n, getWireEncoding(), getDiskEncoding());
                                                    n = value;
                                                }
                                            } else {
                                                n = value;
                                            }
                                        }
                                        byteBuf.write(n);
                                        ++totalBytes;
                                    }
                                    comparison = totalBytes < progressThreshold ? -1 : totalBytes == progressThreshold ? 0 : 1;
                                }
                                if (comparison < 0) {
                                    continue;
                                }
                                bytes = byteBuf.toByteArray();
                                output.write(byteBuf.toByteArray());
                                output.flush();
                                byteBuf.reset();
                                notify: {
                                    if (i == 0) {
                                        remaining = hasListeners() ? 1 : 0;
                                        if (i != 0) {
                                            break flush;
                                        }
                                        if (remaining == 0) {
                                            break notify;
                                        }
                                    }
                                    fireEvent(new FtpProgressEvent(this, name, currentDir, local, direction, totalBytes + resumeFrom, bytes.length, numBytes));
                                    progressThreshold = totalBytes + (long)blockTransferSize;
                                }
                                if (i == 0) {
                                    continue;
                                }
                            }
                        }
                        bytes = byteBuf.toByteArray();
                        if (i != 0) {
                            return totalBytes;
                        }
                        if (bytes == null) {
                            break;
                        }
                        remaining = bytes.length;
                    }
                    if (remaining > 0) {
                        output.write(bytes);
                        byteBuf.reset();
                    }
                    break;
                }
                output.flush();
                fireEvent(new FtpProgressEvent(this, name, name, local, direction, totalBytes + resumeFrom, bytes.length, numBytes));
                return totalBytes;
            }
            catch (IOException e) {
                if (e instanceof SSLHandshakeException) {
                    return 0;
                }
                throw new FtpException(e.getMessage(), e);
            }
        }
    }
}
