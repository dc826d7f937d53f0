/*
 * Runs one MLST-style request: execute sends a command built from filename, or the fixed
 * defaultCommand when the name is empty, then reads the reply and parses its second line with the
 * shared MLSDParser into file. setFilename must be called before execute, because isValid and
 * assertIsValid reject a null name. getFile returns null until an execute call succeeds, and each
 * successful call replaces the previous result.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Checks;

import java.io.BufferedReader;
import java.io.StringReader;

public final class MLSTRequest extends AbstractRequest {

    private static final String defaultCommand;
    private static final MLSDParser mlsdParser;
    private String filename;
    /**
     * Null until execute succeeds; a failed execute may leave the old value or null in place.
     */
    private FtpFile file;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        Checks.checkNotNull(filename);
        this.filename = filename;
    }

    public FtpFile getFile() {
        return file;
    }

    @Override
    public boolean isValid() {
        // An empty name still counts as valid; only a name never set fails.
        return ((filename != null));
    }

    @Override
    public void execute(ClientProtocolInterpreter interpreter) throws FtpException {
        Checks.checkNotNull(interpreter);
        assertIsValid();
        // For example, a name of "a.txt" sends strings[1] + "a.txt", while "" sends defaultCommand
        // unchanged.
        String cmd = filename.length() > 0 ? strings[1] + filename : defaultCommand;
        interpreter.sendCommand(cmd);
        String reply = interpreter.receiveReply();
        // Checked before any parsing, so a non-positive reply raises before file is touched.
        assertIsPositive(reply);
        BufferedReader bufferedReader = new BufferedReader(new StringReader(reply));
        try {
            //skip first line with response code and message
            bufferedReader.readLine();
            // Only the second reply line is parsed; any later lines are ignored.
            String line = bufferedReader.readLine();
            if (line == null) {
                // A reply holding only the status line ends in an FtpException whose message is
                // strings[0].
                throw new Exception(strings[0]);
            }
            file = mlsdParser.parse(line);
        } catch (Exception e) {
            // Wraps read and parser failures alike, so callers only ever see FtpException.
            throw new FtpException(e.getMessage(), e);
        }
    }

    static private final String[] strings;

    static {
        defaultCommand = decode("");
        strings = new String[2];
        strings[0] = decode("");
        strings[1] = decode("");
        mlsdParser = new MLSDParser();
    }

    // XORs each character with a five-value repeating key
    private static String decode(String input) {
        char[] k = input.toCharArray();
        for (int a = 0, kl = k.length; a < kl; a++) {
            int key;
            switch (a % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 116;
                    break;
            }
            k[a] = (char) (k[a] ^ key);
        }
        return new String(k).intern();
    }

}
