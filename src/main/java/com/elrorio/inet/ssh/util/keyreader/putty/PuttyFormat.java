/*
 * Turns the text of a PuTTY key file into a java.security.KeyPair. restoreKeyPair parses the text
 * into a Record and, if the record is encrypted, decrypts it with a key derived from the
 * passphrase. It then hands the record to the subclass, which decodes the algorithm-specific blobs
 * into a KeyPairSpec. Each subclass supplies its expected SSH algorithm name, and parseRecord
 * checks the file's first line against it. Every instance owns its own Base64 decoder and
 * CipherFactory, and the constructor registers one cipher in that factory.
 */
package com.elrorio.inet.ssh.util.keyreader.putty;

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

/**
 * PuTTY record format.
 *
 */
public abstract class PuttyFormat    implements KeyPairFormat {
    
    private static final String algorithmPrefix = decode("");
    private static final String encryptionPrefix = decode("");
    private static final String commentPrefix = decode("");
    private static final String publicLinesPrefix = decode("");
    private static final String privateLinesPrefix = decode("");
    private static final String macPrefix = decode("");
    /**
     * Separator passed to StringUtils.split in extractValue.
     */
    private static final String EMPTY = "";

    private static final String missingLinesMessage = decode("");
    private static final String invalidRecordMessage = decode("");
    private static final String incorrectAlgorithmMessage = decode("");
    private static final String cipherAlgorithm = decode("");
    private static final String cipherTransformation = decode("");
    
    private final Base64 base64;
    private final CipherFactory cipherFactory;

    // string constants are stored masked and unmasked when the class is loaded
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    protected PuttyFormat() {
        this.base64 = new Base64();
        this.cipherFactory = new CipherFactory();

        // This is the only cipher registration made for this format, and it is in place before any
        // record can be decrypted in restoreKeyPair.
        cipherFactory.add(cipherAlgorithm, cipherTransformation, 32);
    }
    
    @Override
    public KeyPair restoreKeyPair(byte[] recordData, String passphrase)
    throws FormatException {
        Checks.checkNotNull(recordData);
        Checks.checkNotNull(passphrase);

        // Parsing runs outside the try below, so a malformed record surfaces as
        // IllegalArgumentException rather than FormatException.
        Record r = parseRecord(recordData);

        try {
            if (r.isEncrypted()) {
                // The passphrase is used only here. For an unencrypted record it is ignored,
                // although it must still be non-null.
                KeyFactory keyFactory = new KeyFactory(passphrase);
                r = r.decrypt(cipherFactory, keyFactory);
            }

            // The subclass turns the blobs into specs, and toKeyPair builds the keys. The
            // GeneralSecurityException catch covers failures from this chain.
            return restoreKeyPair(r)
                .toKeyPair();
        } catch (IOException e) {
            // Only the exception message is kept; the same holds for the catch below.
            throw new FormatException(e.getMessage());
        } catch (GeneralSecurityException e) {
            throw new FormatException(e.getMessage());
        }
    }

    protected abstract KeyPairSpec restoreKeyPair(Record r)
    throws IOException;

    protected abstract String getSshAlgorithm();

    private Record parseRecord(byte[] recordData) {
        Record r;

        try {    
            // The record is read as US-ASCII lines in a fixed order: algorithm, encryption,
            // comment, public line count, public lines, private line count, private lines, MAC.
            BufferedReader reader = new BufferedReader(new StringReader(new String(recordData, StandardCharsets.US_ASCII)));

            String algorithm = extractValue(algorithmPrefix, reader.readLine());
            
            // A file whose first line names a different algorithm from getSshAlgorithm is
            // rejected, ignoring case, before anything else is parsed.
            Checks.checkArgument(algorithm.equalsIgnoreCase(getSshAlgorithm()), incorrectAlgorithmMessage);

            String encryptionAlgorithm = extractValue(encryptionPrefix, reader.readLine());
            String comment = extractValue(commentPrefix, reader.readLine());
            
            // The count says how many following lines hold Base64 text. Those lines are joined
            // before decoding.
            int publicKeyLinesValue = Integer.parseInt(extractValue(publicLinesPrefix, reader.readLine()));

            byte[] publicKeyData = base64.decode(readLines(reader, publicKeyLinesValue).toCharArray());

            int privateKeyLinesValue = Integer.parseInt(extractValue(privateLinesPrefix, reader.readLine()));
            byte[] privateKeyData = base64.decode(readLines(reader, privateKeyLinesValue).toCharArray());
            String mac = extractValue(macPrefix, reader.readLine());

            // Any failure above, including a missing line, a bad number or a prefix mismatch, is
            // caught below and replaced by a single generic message.
            r = new Record(algorithm, encryptionAlgorithm, comment, publicKeyData, privateKeyData, mac);
        } catch(Exception e) {
            throw new IllegalArgumentException(invalidRecordMessage);
        }    

        return r;
    }

    private String extractValue(String keyName, String line) {
        Checks.checkNotNull(line);
        // The prefix match is case-sensitive, unlike the algorithm check in parseRecord.
        Checks.checkArgument(line.startsWith(keyName), invalidRecordMessage);

        String[] p = StringUtils.split(line, EMPTY, false);
        
        // The trimmed second piece of the split is the value. A line that yields fewer than two
        // pieces throws ArrayIndexOutOfBoundsException, which parseRecord turns into its generic
        // error.
        return p[1].trim();
    }
    
    private String readLines(BufferedReader reader, int linesValue)
    throws IOException {
        StringBuffer sb = new StringBuffer();

        // Lines are joined with no separator. A count of zero or less reads nothing and returns an
        // empty string.
        for (int i = 0; i < linesValue; i++) {
            String line = reader.readLine();

            if (line != null) {
                sb.append(line);
            } else {
                // Running out of input before the count is reached is an error rather than a short
                // result.
                throw new IOException(missingLinesMessage);
            }
        }

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Equality depends only on the concrete class, because instances hold no per-record state.
        return getClass().equals(obj.getClass());
    }
}
