/*
 * Callbacks of an SCP client, one per event class; each event's accept calls the matching method.
 */
package com.elrorio.inet.scp.events;

/**
 * Receives the events of an SCP client.
 */
public interface ScpEventListener {

    void connected(ScpConnectedEvent event);

    void disconnected(ScpDisconnectedEvent event);

    void fileDownloaded(ScpFileDownloadedEvent event);

    void fileUploaded(ScpFileUploadedEvent event);

    void transferProgress(ScpTransferProgressEvent event);
}
