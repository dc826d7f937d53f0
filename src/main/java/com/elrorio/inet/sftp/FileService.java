/*
 * Declares the contract for a file service over String paths. It covers querying and changing
 * metadata (type, size, permissions, timestamps, hashes), creating, removing, renaming and listing
 * entries, and moving file content between paths and Java streams. Each path-based method reports
 * failure through OperationException, whose subclasses carry either a server status code and
 * message or a client and server version pair. Each transfer method reports through a
 * TransferListener and has an overload that also takes an ExecutorService. cancelTransferOperation
 * and available are the only methods declared without a checked failure.
 */
package com.elrorio.inet.sftp;

import com.elrorio.util.files.PosixFilePermissions;
import com.elrorio.util.files.UnixFileType;
import com.elrorio.util.service.Service;
import com.elrorio.util.service.ServiceException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;

public interface FileService extends Service<Void> {

    boolean available();

    /**
     * Returns a PathInfo, the same type listDirectory returns for each entry, so single lookups
     * and listings can be handled alike.
     */
    PathInfo infoAbout(String path, boolean followLinks) throws OperationException;

    boolean exists(String path) throws OperationException;

    UnixFileType typeOf(String path, boolean followLinks) throws OperationException;

    long sizeOf(String path, boolean followLinks) throws OperationException;

    PosixFilePermissions permissionsOf(String path, boolean followLinks) throws OperationException;

    void permissions(String path, PosixFilePermissions permissions) throws OperationException;

    long createTimeOf(String path, boolean followLinks) throws OperationException;

    void createTime(String path, long time) throws OperationException;

    long accessTimeOf(String path, boolean followLinks) throws OperationException;

    void accessTime(String path, long seconds) throws OperationException;

    long modificationTimeOf(String path, boolean followLinks) throws OperationException;

    void modificationTime(String path, long seconds) throws OperationException;

    /**
     * algNames is varargs, so one or several names can be passed. The result is a single HashInfo,
     * which records the algorithm name that produced its bytes.
     */
    HashInfo hashOf(String path, long offset, long length, int blockSizeMultiple,
                    String... algNames) throws OperationException;

    void createSymbolicLink(String link, String target) throws OperationException;

    void createDirectory(String path, PosixFilePermissions permissions) throws OperationException;

    void removeDirectory(String dir) throws OperationException;

    void removeFile(String path) throws OperationException;

    void rename(String oldPath, String newPath) throws OperationException;

    List<PathInfo> listDirectory(String dir) throws OperationException;

    /**
     * The listener parameter has no default here. Callers that want no progress reports can pass
     * TransferListener.NULL.
     */
    void readFile(String path, long offset, OutputStream out, boolean closeOnFinish,
                  TransferListener listener) throws OperationException;

    void readFile(String path, long offset, OutputStream out, boolean closeOnFinish,
                  TransferListener listener, ExecutorService executor) throws OperationException;

    void appendFile(InputStream in, String path, boolean closeOnFinish, TransferListener listener)
            throws OperationException;

    void appendFile(InputStream in, String path, boolean closeOnFinish, TransferListener listener,
                    ExecutorService executor) throws OperationException;

    void writeFile(InputStream in, String path, long offset, boolean closeOnFinish,
                   TransferListener listener) throws OperationException;

    void writeFile(InputStream in, String path, long offset, boolean closeOnFinish,
                   TransferListener listener, ExecutorService executor) throws OperationException;

    void cancelTransferOperation();

    interface TransferListener {

        /**
         * A shared no-op listener for callers that want no progress callbacks. It holds no state,
         * so this one instance can serve all transfers at once.
         */
        TransferListener NULL = new TransferListener() {
            @Override
            public void onTransferProgress(long bytesTransferred) {
            }
        };

        void onTransferProgress(long bytesTransferred);

    }

    /**
     * The common failure type for FileService operations. Callers can catch this one type and
     * still inspect subclasses for structured details.
     */
    class OperationException extends ServiceException {

        private static final long serialVersionUID = -1646425077983797505L;

        public OperationException() {
        }

        public OperationException(String message) {
            super(message);
        }

        public OperationException(String message, Throwable throwable) {
            super(message, throwable);
        }

        public OperationException(Throwable throwable) {
            // Uses the cause's message when it has one, and otherwise the cause's toString. A
            // NullPointerException with no message therefore yields its class name instead of a
            // null message.
            super(throwable.getMessage() != null ? throwable.getMessage() : throwable.toString(), throwable);
        }

        public static OperationException wrap(Throwable t) {
            // Returns t unchanged when it is already an OperationException, including
            // ServerException and UnsupportedVersionException, so wrapping twice never nests. Any
            // other throwable becomes the cause of a new instance. A null t reaches the Throwable
            // constructor and fails on getMessage.
            return t instanceof OperationException ? (OperationException) t : new OperationException(t);
        }

    }

    /**
     * Reports a protocol version pair that cannot be handled. Both numbers are kept as public
     * final fields so callers can branch on them.
     */
    class UnsupportedVersionException extends OperationException {

        private static final long serialVersionUID = -5022009697527877234L;
        /**
         * Decoded at class load. The constructor fills it with clientVersion first and
         * serverVersion second.
         */
        private static final String formatString = decode("");

        public final int clientVersion;
        public final int serverVersion;

        public UnsupportedVersionException(int clientVersion, int serverVersion) {
            super(String.format(formatString, clientVersion, serverVersion));
            this.clientVersion = clientVersion;
            this.serverVersion = serverVersion;
        }

        // Restores a string stored XOR-obfuscated with a five-value rolling key.
        private static String decode(String encoded) {
            // The key for character i is chosen by i % 5. Cases 0 and 4 both use 65, so characters
            // 0, 4, 5 and 9 share one key. The result is interned.
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 65;
                        break;
                    case 1:
                        key = 113;
                        break;
                    case 2:
                        key = 91;
                        break;
                    case 3:
                        key = 87;
                        break;
                    default:
                        key = 65;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }

    }

    /**
     * Carries a status reported by the server: a numeric code, its text and a language tag.
     */
    class ServerException extends OperationException {

        private static final long serialVersionUID = -1843129624652018517L;
        /**
         * Filled with message, languageTag and code in that order, so the format's conversions
         * must accept a String, a String and an int in that sequence. A %d in first place would
         * throw IllegalFormatConversionException.
         */
        private static final String formatString = decode("");

        public final int code;
        /**
         * Keeps the raw server text. getMessage instead returns the formatted string passed to the
         * superclass.
         */
        public final String message;
        public final String languageTag;

        public ServerException(int code, String message, String languageTag) {
            super(String.format(formatString, message, languageTag, code));
            this.code = code;
            this.message = message;
            this.languageTag = languageTag;
        }

        // Restores a string stored XOR-obfuscated with a five-value rolling key.
        private static String decode(String encoded) {
            // XORs each character with the key for its index modulo 5, for example index 3 uses
            // 93. The result is interned.
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 7;
                        break;
                    case 1:
                        key = 46;
                        break;
                    case 2:
                        key = 44;
                        break;
                    case 3:
                        key = 93;
                        break;
                    default:
                        key = 126;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }

    }

}
