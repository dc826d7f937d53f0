/*
 * Parses the text armour of an ssh.com private key. The first line must be BEGIN; header lines go
 * into a map, with a trailing backslash continuing a header; all other lines up to END form the
 * base64 body. The decoded body must start with the magic number, then holds a length, a key type,
 * a cipher name and the key data, which together become a Record. An encrypted record is decrypted
 * with a key built from the passphrase, and the subclass turns the record into a KeyPairSpec.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.inet.util.Base64;
import com.elrorio.util.Checks;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

/**
 * Private keys in the ssh.com layout: "---- BEGIN SSH2 ENCRYPTED PRIVATE KEY ----", "Name: value" headers, then
 * base64 of the magic number, the length, the key type, the cipher name ("none" or "3des-cbc") and the key data.
 */
public abstract class SSHComFormat implements KeyPairFormat {

    private static final String BEGIN = "---- BEGIN SSH2 ENCRYPTED PRIVATE KEY ----";
    private static final String END = "---- END SSH2 ENCRYPTED PRIVATE KEY ----";
    private static final int MAGIC = 0x3f6ff9eb;
    private static final String TRIPLE_DES = "3des-cbc";

    private final Base64 base64;
    private final CipherFactory cipherFactory;

    protected SSHComFormat() {
        this.base64 = new Base64();
        this.cipherFactory = new CipherFactory();
        // "3des-cbc" is the only cipher this class registers.
        cipherFactory.add(TRIPLE_DES, "DESede/CBC/NoPadding", 24);
    }

    @Override
    public KeyPair restoreKeyPair(byte[] bytes, String passphrase) throws FormatException {
        // These checks run outside the try, so whatever they throw is not wrapped into
        // FormatException, and a passphrase is needed even for unencrypted keys.
        Checks.checkNotNull(bytes);
        Checks.checkNotNull(passphrase);
        try {
            Record record = parseRecord(bytes);
            if (record.isEncrypted()) {
                record = record.decrypt(cipherFactory, new KeyFactory(passphrase));
            }
            return restoreKeyPair(record).toKeyPair();
        } catch (FormatException e) {
            throw e;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            throw new FormatException(String.valueOf(e.getMessage()), e);
        }
    }

    /**
     * @return JCE name of the key algorithm that the format reads
     */
    protected abstract String getAlgorithm();

    protected abstract KeyPairSpec restoreKeyPair(Record record) throws IOException;

    private Record parseRecord(byte[] bytes) throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(new String(bytes, StandardCharsets.US_ASCII)));
        String line = reader.readLine();
        // The marker must be on the very first line, so a leading blank line is rejected.
        if (line == null || !line.trim().equals(BEGIN)) {
            throw new FormatException("Not an ssh.com private key");
        }
        Map<String, String> attributes = new HashMap<String, String>();
        StringBuilder body = new StringBuilder();
        String header = null;
        // Input that ends without the END line is not an error, and the body is whatever was
        // gathered.
        for (line = reader.readLine(); line != null && !line.trim().equals(END); line = reader.readLine()) {
            // A pending header takes the whole next line, whatever it contains.
            if (header != null) {
                header += line;
            } else if (line.indexOf(':') > 0) {
                header = line;
            } else {
                body.append(line.trim());
            }
            // Example: the lines "Comment: ab\" and "cd" give Comment = "abcd", because the
            // backslash is cut before the next line is appended.
            if (header != null && !header.endsWith("\\")) {
                int colon = header.indexOf(':');
                // Keys and values are trimmed, and a repeated name keeps its last value.
                attributes.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                header = null;
            } else if (header != null) {
                header = header.substring(0, header.length() - 1);
            }
        }
        // The body lines were trimmed and joined with no separator before decoding.
        DataReader data = new DataReader(new ByteArrayInputStream(base64.decode(body.toString().toCharArray())));
        if (data.readInt() != MAGIC) {
            throw new FormatException("Bad magic number");
        }
        // The length field is read only to skip it and is never checked.
        data.readInt();
        String keyType = data.readString();
        // An RSA format needs a type starting "if-modn" and any other format needs "dl-modp", with
        // the check ignoring case in the algorithm name.
        Checks.checkArgument(keyType.startsWith("RSA".equalsIgnoreCase(getAlgorithm()) ? "if-modn" : "dl-modp"), "Key type " + keyType);
        String cipher = data.readString();
        // The cipher name is stored unchecked, so the record decides whether decryption is needed.
        return new Record(getAlgorithm(), cipher, attributes, data.readStringAsByteArray());
    }

    @Override
    public boolean equals(Object object) {
        // Instances carry no per-instance configuration, so equality is decided by class alone.
        return object != null && getClass().equals(object.getClass());
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
