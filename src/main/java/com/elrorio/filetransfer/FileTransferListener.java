/*
 * Callbacks a FileTransfer notifies, one method per event kind; the event classes reach them
 * through accept. An implementer must provide all thirteen, and error reports need
 * FileTransferErrorListener.
 */
package com.elrorio.filetransfer;

import java.util.EventListener;

/**
 * Told of what a <code>FileTransfer</code> does.
 */
public interface FileTransferListener extends EventListener {

    void connected(FileTransferConnectedEvent event);

    void disconnected(FileTransferDisconnectedEvent event);

    void commandSent(FileTransferCommandEvent event);

    void responseReceived(FileTransferResponseEvent event);

    void changeDir(FileTransferChangeDirEvent event);

    void createDir(FileTransferCreateDirEvent event);

    void deleteDir(FileTransferDeleteDirEvent event);

    void deleteFile(FileTransferDeleteFileEvent event);

    void renameFile(FileTransferRenameFileEvent event);

    void upload(FileTransferUploadEvent event);

    void download(FileTransferDownloadEvent event);

    void progress(FileTransferProgressEvent event);

    void sslHandshakeCompleted(FileTransferSslHandshakeEvent event);
}
