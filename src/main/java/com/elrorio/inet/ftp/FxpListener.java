package com.elrorio.inet.ftp;

import java.util.EventListener;

/**
 * Receives the events of a server-to-server (FXP) transfer.
 */
public interface FxpListener extends EventListener {

    /**
     * Kept apart from FtpListener because the FXP events do not extend FtpEvent and have no
     * accept.
     */
    void fxpStart(FxpStartEvent event);

    void fxpEnd(FxpEndEvent event);

    void fxpFailed(FxpFailedEvent event);
}
