/*
 * Defines a contract for moving files and whole directories between a remote path and local
 * streams or folders, with transfers reporting start, progress and completion to a listener. All
 * transfer methods raise a single exception type, and wrap turns any other throwable into it.
 */
package com.elrorio.inet.scp;

import com.elrorio.util.service.Service;
import com.elrorio.util.service.ServiceException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileService extends Service<Void> {

    boolean available();

    Long readFile(String remoteFile, OutputStream localFile, boolean caseInsensitive, TransferListener listener) throws OperationException;

    void readFiles(String remoteDirectory, File localDirectory, boolean caseInsensitive, TransferListener listener) throws OperationException;

    void readDirectory(String remoteDirectory, File localDirectory, boolean caseInsensitive, TransferListener listener) throws OperationException;

    void writeFile(InputStream localFile, String remoteDirectory, String remoteFile, long fileSize, String userList, Long lastModifiedTime, TransferListener listener) throws OperationException;

    void writeDirectory(File localDirectory, String remoteDirectory, String localAddress, String remoteAddress, boolean overwrite, TransferListener listener) throws OperationException;

    void cancelTransferOperation();

    interface TransferListener {

        /**
         * A no-op listener that callers can pass when they do not need progress events, so
         * implementations can call the listener without null checks.
         */
        TransferListener NULL = new TransferListener() {
            @Override
            public void onTransferStarted(String file, long size) {}

            @Override
            public void onTransferProgress(long transfered) {}

            @Override
            public void onTransferCompleted(long size) {}
        };

        void onTransferStarted(String file, long size);
        void onTransferProgress(long transfered);
        void onTransferCompleted(long transfered);
    }

    class OperationException extends ServiceException {

        public static OperationException wrap(Throwable e) {
            // An existing OperationException is returned as is, so repeated wrapping never nests
            // it inside itself.
            if (e instanceof OperationException) {
                return (OperationException) e;
            } else {
                return new OperationException(e);
            }
        }

        private static final long serialVersionUID = -8933434214070929148L;

        public OperationException() {
        }

        public OperationException(String message) {
            super(message);
        }

        public OperationException(String message, Throwable e) {
            super(message, e);
        }

        /**
         * The cause must not be null, because its message is read at once.
         */
        public OperationException(Throwable e) {
            // A cause with no message falls back to toString, so a bare NullPointerException
            // yields its class name rather than a null message.
            super(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
    }
}
