/*
 * Sends the feature command, rejects a failing reply through assertIsPositive, and stores the
 * remaining reply lines as the feature list. execute must complete before getFeatures, because the
 * features field stays null until then. Only lines between the first reply line and the end marker
 * are kept.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Checks;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public final class FeatRequest extends AbstractRequest {

    public String[] getFeatures() {
        // Returns a clone so callers cannot change the stored array. Because features is null
        // until execute succeeds, an earlier call throws NullPointerException.
        return (String[]) features.clone();
    }

    @Override
    public boolean isValid() {
        // The request takes no arguments, so it is always valid.
        return true;
    }

    @Override
    public void execute(ClientProtocolInterpreter interpreter) throws FtpException {
        Checks.checkNotNull(interpreter);
        assertIsValid();
        interpreter.sendCommand(featCommand);
        String reply = interpreter.receiveReply();
        assertIsPositive(reply);
        BufferedReader reader = new BufferedReader(new StringReader(reply));
        List featureList = new ArrayList();
        try {
            // The first reply line is read and discarded, never stored as a feature.
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                // The line is lowercased before the prefix test, and reading stops at the marker,
                // so later lines are dropped.
                if (line.toLowerCase().startsWith(endMarker))
                    break;
                featureList.add(line);
            }
            // features is assigned only after the loop ends, so a failure while reading leaves any
            // earlier array in place.
            features = (String[]) featureList.toArray(new String[featureList.size()]);
        } catch (Exception e) {
            // Any exception, runtime ones included, is wrapped so callers deal only with
            // FtpException.
            throw new FtpException(e.getMessage(), e);
        }
    }

    private static final String featCommand = decrypt("");
    private static final String endMarker = decrypt("");
    private String[] features;

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
