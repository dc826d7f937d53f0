package com.elrorio.inet.ftps;

/**
 * One reply of the FTP server on the control connection: its three-digit code and its text,
 * the lines of a multi-line reply joined with line ends.
 */
public class Response {

    private final int code;
    private final String text;

    /**
     * Only FtpsClient in this package builds replies.
     */
    Response(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the reply as the server sent it, starting with its code.
     */
    @Override
    public String toString() {
        // The first line starts with the three-digit code; later lines follow after '\n'.
        return text;
    }
}
