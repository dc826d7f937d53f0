/*
 * Reads PEM-style OpenSSH private key files. It checks the begin and end marker lines for the
 * subclass's algorithm, takes the key type and the cipher name and hex IV from header lines,
 * Base64-decodes the body and stores all of it in a Record. For an encrypted record, a KeyFactory
 * built from the passphrase and IV derives the key, and Record.decrypt uses this instance's own
 * CipherFactory. The subclass supplies the algorithm name used in the markers and turns the plain
 * body into a KeyPairSpec.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.inet.util.Base64;
import com.elrorio.util.Checks;
import com.elrorio.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

public abstract class OpenSSHFormat implements KeyPairFormat {

    private static final String beginPrefix = unmask("");
    private static final String endPrefix = unmask("");
    private static final String keyTypeSuffix = unmask("");
    private static final String emptyDefault = "";
    private static final String typeHeader = unmask("");
    private static final String cipherInfoHeader = unmask("");
    private static final String emptyValue = "";
    private static final String formatErrorMessage = unmask("");
    private static final String headerErrorMessage = unmask("");
    private static final String longKeyCipherName = unmask("");
    private static final String longKeyJceName = unmask("");
    private static final String shortKeyJceName = unmask("");
    private static final String shortKeyCipherName = unmask("");
    private static final String defaultCipherName = unmask("");
    private final Base64 base64;
    /**
     * Each format object owns its registry and fills it in the constructor, so these registrations
     * never reach the global factory.
     */
    private final CipherFactory cipherFactory;

    // Restores a masked string constant.
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    protected OpenSSHFormat() {
        this.base64 = new Base64();
        this.cipherFactory = new CipherFactory();
        // The sizes are byte counts, passed to KeyFactory.createKey when a record is decrypted.
        this.cipherFactory.add(longKeyCipherName, longKeyJceName, 24);
        this.cipherFactory.add(shortKeyCipherName, shortKeyJceName, 16);
    }

    @Override
    public KeyPair restoreKeyPair(byte[] bytes, String passphrase) throws FormatException {
        Checks.checkNotNull(bytes);
        Checks.checkNotNull(passphrase);
        // Parsing errors escape from parseRecord as IllegalArgumentException, while IO and
        // security errors raised during decryption and body parsing are rethrown as
        // FormatException with only their message.
        Record record = parseRecord(bytes);
        try {
            if (record.isEncrypted()) {
                KeyFactory keyFactory = new KeyFactory(passphrase, record.getIv());
                record = record.decrypt(cipherFactory, keyFactory);
            }
            return restoreKeyPair(record).toKeyPair();
        } catch (IOException exception) {
            throw new FormatException(exception.getMessage());
        } catch (GeneralSecurityException exception) {
            throw new FormatException(exception.getMessage());
        }
    }

    protected abstract String getAlgorithm();

    protected abstract KeyPairSpec restoreKeyPair(Record record) throws IOException;

    private Record parseRecord(byte[] bytes) {
        try {
            String[] lines = readBody(new String(bytes, StandardCharsets.US_ASCII));
            String[] typeFields = StringUtils.split(findHeaderValue(typeHeader, lines), "", false);
            // A header value that splits into fewer than two fields leaves the type empty, the
            // cipher at its default name and the IV empty.
            String type = typeFields.length < 2 ? emptyValue : typeFields[0];
            String[] cipherFields = StringUtils.split(findHeaderValue(cipherInfoHeader, lines), "", false);
            String encryptionAlgorithm = cipherFields.length < 2 ? defaultCipherName : cipherFields[0];
            byte[] iv = cipherFields.length >= 2 ? hexToBytes(cipherFields[1].trim()) : new byte[0];
            byte[] body = decodeBody(lines);
            return new Record(getAlgorithm(), type, encryptionAlgorithm, iv, body);
        } catch (Exception e) {
            throw new IllegalArgumentException(formatErrorMessage);
        }
    }

    private String[] readBody(String source)
            throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(source));
        String firstLine = reader.readLine();
        // The begin marker must be the very first line and is checked only as a prefix, so
        // trailing text on that line is allowed.
        Checks.checkArgument(firstLine != null && firstLine.startsWith(beginPrefix + getAlgorithm() + keyTypeSuffix), headerErrorMessage);
        List lines = new ArrayList();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            lines.add(line);
        }
        // The end marker must be the last line and is removed here, leaving only the lines between
        // the markers; if nothing follows the begin line, remove(-1) throws, and parseRecord
        // reports it as a format error.
        Checks.checkArgument(((String) lines.remove(lines.size() - 1)).startsWith(endPrefix + getAlgorithm() + keyTypeSuffix), formatErrorMessage);
        return (String[]) lines.toArray(new String[lines.size()]);
    }

    private String findHeaderValue(String header, String[] body) {
        for (int i = 0; i < body.length; i++) {
            if (body[i].startsWith(header)) {
                // Only the first matching line counts, and the value returned has the header text
                // and surrounding blanks removed; a missing header gives the empty string.
                return body[i].substring(header.length()).trim();
            }
        }
        return "";
    }

    private byte[] hexToBytes(String value) {
        byte[] result = new byte[value.length() / 2];
        for (int i = 0; i < value.length(); i += 2) {
            // Each byte comes from two hex digits, so "0A1F" gives {0x0A, 0x1F}; an odd length
            // makes the last substring throw, and a non-hex digit makes parseInt throw.
            result[i / 2] = (byte) Integer.parseInt(value.substring(i, i + 2), 16);
        }
        return result;
    }

    private byte[] decodeBody(String[] body) {
        StringBuffer buffer = new StringBuffer();
        int start = 0;
        // Skip the leading header lines.
        while (start < body.length && body[start].indexOf("") >= 0) {
            ++start;
        }
        // The remaining lines are joined with no separator, so line breaks inside the Base64 body
        // never reach the decoder.
        for (int length = start; (length < body.length); ++length) {
            buffer.append(body[length]);
        }
        return base64.decode(buffer.toString().toCharArray());
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        // Equality is by concrete class only, since a format object holds no settings beyond what
        // its class fixes.
        return getClass().equals(object.getClass());
    }

}
