package com.elrorio.inet.ftp;

/**
 * The control connection as a request sees it: one command out, one (possibly multi-line) reply in.
 */
public interface ClientProtocolInterpreter {

    /**
     * Sends one command line.
     *
     * @param command the command without its line end
     * @throws FtpException if it cannot be sent
     */
    void sendCommand(String command) throws FtpException;

    /**
     * Reads the next reply; the lines of a multi-line reply are joined with line ends.
     *
     * @return the reply, starting with its code
     * @throws FtpException if it cannot be read
     */
    String receiveReply() throws FtpException;
}
