/*
 * Restores a KeyPair from encoded private key data by trying KeyPairFormat parsers in list order
 * until one succeeds. The constructor registers RSA and DSA readers from four key-file packages
 * and then a PKCS#8 reader. The data can arrive as bytes, a stream, a file or a string; the
 * stream, file and string overloads all funnel into the byte-array version. The format list is
 * per-instance state that callers can change with addFormat and removeFormat, and duplicates are
 * refused.
 */
package com.elrorio.inet.ssh.util;

import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.inet.ssh.util.keyreader.Pkcs8KeyPairFormat;
import com.elrorio.inet.ssh.util.keyreader.openssh.DSAFormat;
import com.elrorio.inet.ssh.util.keyreader.openssh.RSAFormat;
import com.elrorio.util.Checks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KeyPairAssembler {

    public KeyPairAssembler() {
        addFormat(new RSAFormat());
        addFormat(new DSAFormat());
        addFormat(new com.elrorio.inet.ssh.util.keyreader.putty.RSAFormat());
        addFormat(new com.elrorio.inet.ssh.util.keyreader.putty.DSAFormat());
        addFormat(new com.elrorio.inet.ssh.util.keyreader.sshcom.RSAFormat());
        addFormat(new com.elrorio.inet.ssh.util.keyreader.sshcom.DSAFormat());
        addFormat(new com.elrorio.inet.ssh.util.keyreader.vandyke.RSAFormat());
        addFormat(new com.elrorio.inet.ssh.util.keyreader.vandyke.DSAFormat());
        addFormat(new Pkcs8KeyPairFormat());
    }

    /**
     * Membership uses List.contains and therefore the formats' equals; if a format class doesn't
     * override it, two separate instances of that class count as different.
     */
    public boolean containsFormat(KeyPairFormat format) {
        Checks.checkNotNull(format);
        return formats.contains(format);
    }

    public void addFormat(KeyPairFormat format) {
        // A format already in the list is rejected through Checks.checkArgument, and
        // containsFormat has already rejected null.
        Checks.checkArgument(!containsFormat(format), messages[1]);
        formats.add(format);
    }

    public void removeFormat(KeyPairFormat format) {
        // Removing a format that isn't present leaves the list unchanged.
        formats.remove(format);
    }

    public KeyPair restoreKeyPair(byte[] encoded, String passphrase) throws FormatException {
        Checks.checkNotNull(encoded);
        Checks.checkNotNull(passphrase);
        // Only the latest failure is kept, so the thrown exception describes the last format
        // tried, not the first.
        FormatException error = null;
        Iterator i = formats.iterator();
        // Formats are tried in insertion order, and the first successful parse is returned at
        // once. The loop goes on to the next format only while SshParameters.maskSecrets is false.
        do {
            if (!i.hasNext()) {
                break;
            }
            KeyPairFormat format = (KeyPairFormat) i.next();
            try {
                return format.restoreKeyPair(encoded, passphrase);
            } catch (FormatException e) {
                error = e;
            } catch (Exception e) {
                // Unexpected exceptions are turned into FormatException, using toString when the
                // message is null, so callers see one checked type.
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                error = new FormatException(message, e);
            }
        } while (!SshParameters.maskSecrets);
        // error stays null only when no format was tried, for example after every format has been
        // removed.
        if (error == null)
            error = new FormatException(messages[0]);
        throw error;
    }

    public KeyPair restoreKeyPair(InputStream keyIn, String passphrase) throws FormatException, IOException {
        Checks.checkNotNull(keyIn);
        Checks.checkNotNull(passphrase);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[128];
        // Reads 128 bytes at a time until read returns -1; the stream is left open because the
        // caller owns it.
        for (int length = keyIn.read(buf); length != -1; length = keyIn.read(buf)) {
            baos.write(buf, 0, length);
            if (SshParameters.maskSecrets)
                break;
        }
        return restoreKeyPair(baos.toByteArray(), passphrase);
    }

    public KeyPair restoreKeyPair(File keyFile, String passphrase) throws IOException {
        // try-with-resources closes the file whether parsing succeeds or throws.
        try (InputStream keyIn = Files.newInputStream(keyFile.toPath())) {
            return this.restoreKeyPair(keyIn, passphrase);
        }
    }

    public KeyPair restoreKeyPair(String key, String passphrase) throws FormatException {
        try {
            // The text is encoded as UTF-8 before parsing, and a null key fails here with a
            // NullPointerException from getBytes.
            return restoreKeyPair(key.getBytes(StandardCharsets.UTF_8), passphrase);
        } catch (FormatException e) {
            throw e;
        }
    }

    private static final int bufferSize = 128;
    /**
     * Raw list whose insertion order is the order in which restoreKeyPair tries formats.
     */
    private final List formats = new ArrayList();
    private static final String[] messages;

    // Decodes the message constants.
    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int offset = 0; offset < encoded.length; offset++) {
            char[] bytes = encoded[offset].toCharArray();
            int index = 0;
            for (int max = bytes.length; max > index; index++) {
                int key;
                // The key cycles by index % 5: index 5 wraps back to key 77, and index 6 uses 96.
                switch (index % 5) {
                    case 0:
                        key = 77;
                        break;
                    case 1:
                        key = 96;
                        break;
                    case 2:
                        key = 127;
                        break;
                    case 3:
                        key = 49;
                        break;
                    default:
                        key = 64;
                }
                bytes[index] = (char) (bytes[index] ^ key);
            }
            decoded[offset] = new String(bytes).intern();
        }
        messages = decoded;
    }

}
