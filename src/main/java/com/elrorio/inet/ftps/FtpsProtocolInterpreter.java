package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.ClientProtocolInterpreter;
import com.elrorio.inet.ftp.FtpException;

/**
 * The control connection of an {@link FtpsClient} as the FTP requests (FEAT, MLST) see it.
 */
class FtpsProtocolInterpreter implements ClientProtocolInterpreter {

    private final FtpsClient client;

    FtpsProtocolInterpreter(FtpsClient client) {
        this.client = client;
    }

    @Override
    public void sendCommand(String command) throws FtpException {
        client.sendCommand(command);
    }

    @Override
    public String receiveReply() throws FtpException {
        // nextReply() is used so a negative reply comes back as text, not an exception, and the
        // caller judges its code.
        return client.nextReply().toString();
    }
}
