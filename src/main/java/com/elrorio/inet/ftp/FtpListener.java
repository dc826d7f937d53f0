/*
 * Declares one callback for each kind of FTP session event, and each event's accept calls the
 * method that matches its own type, so FtpCommandEvent reaches commandSent and FtpProgressEvent
 * reaches progress. An implementation must supply all fourteen methods, even those it ignores.
 */
package com.elrorio.inet.ftp;

import java.util.EventListener;

/**
 * Receives the events of an FTP session.
 */
public interface FtpListener extends EventListener {

    void connected(FtpConnectedEvent event);

    void disconnected(FtpDisconnectedEvent event);

    void connectionLost(FtpConnectionLostEvent event);

    void commandSent(FtpCommandEvent event);

    void responseReceived(FtpResponseEvent event);

    void changeDir(FtpChangeDirEvent event);

    void createDir(FtpCreateDirEvent event);

    void deleteDir(FtpDeleteDirEvent event);

    void deleteFile(FtpDeleteFileEvent event);

    void renameFile(FtpRenameFileEvent event);

    void listing(FtpListingEvent event);

    void download(FtpDownloadEvent event);

    void upload(FtpUploadEvent event);

    void progress(FtpProgressEvent event);
}
