/*
 * Picks a remote filename that is not in the current name listing of a FileTransfer, by formatting
 * a fixed base name together with a random hex token. applyTo reads the listing once and then
 * draws candidates until one is absent from it. It stores that name for filename to return, and
 * after maxAttempts collisions it throws. Each token is the hex of an MD5 digest over a fresh
 * random UUID string, and one Digest instance is reset and reused for every candidate. The result
 * lives in a mutable field, so an instance keeps only its latest outcome.
 */
package com.elrorio.filetransfer;

import com.elrorio.digest.Digest;
import com.elrorio.digest.MD5Digest;
import com.elrorio.util.Checks;
import com.elrorio.util.HexCodec;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

public class FindUniqueFilenameOperation implements FileTransferOperation {

    private final String baseName;

    /**
     * Null before applyTo runs and after a failed run. It is set only once a free name is found.
     */
    private String resultFilename;

    private static final String[] STRINGS;

    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 9;
                        break;
                    case 1:
                        key = 3;
                        break;
                    case 2:
                        key = 69;
                        break;
                    case 3:
                        key = 85;
                        break;
                    default:
                        key = 101;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    public FindUniqueFilenameOperation(String baseName) {
        Checks.checkNotNull(baseName);
        this.baseName = baseName;
    }

    public String filename() {
        return resultFilename;
    }

    @Override
    public FindUniqueFilenameOperation applyTo(FileTransfer fileTransfer) throws FileTransferException {
        // Cleared first so that a failed call leaves filename returning null rather than an
        // earlier result.
        resultFilename = null;
        // The listing is a snapshot taken once, so uniqueness holds only against the names present
        // at this moment.
        List<String> names = listNames(fileTransfer);
        Digest digest = MD5Digest.create();

        int attempts = 0;
        while (true) {
            String randomName = randomName(digest);
            // STRINGS[0] is a format pattern that takes baseName and then the token as its two
            // arguments.
            String filename = String.format(STRINGS[0], baseName, randomName);

            if (!names.contains(filename)) {
                resultFilename = filename;
                return this;
            }

            // Counts collisions only. The hundredth clash throws, so at most 100 candidates are
            // tried.
            attempts++;
            if (attempts == maxAttempts) {
                throw new FileTransferException(STRINGS[1]);
            }
        }
    }

    private String randomName(Digest digest) {
        final String uuid = UUID.randomUUID().toString();
        final byte[] uuidBytes = uuid.getBytes(StandardCharsets.US_ASCII);
        return digestToString(uuidBytes, digest);
    }

    private String digestToString(byte[] uuidBytes, Digest sha256Digest) {
        // Reset before each use so that no input from a previous candidate carries into this
        // digest.
        sha256Digest.reset();
        final byte[] digestBytes = sha256Digest.digest(uuidBytes);
        // An empty separator makes the token one unbroken run of hex digits, two per digest byte.
        return HexCodec.toHex(digestBytes, "");
    }

    private List<String> listNames(FileTransfer fileTransfer) throws FileTransferException {
        Enumeration nameListing = fileTransfer.getNameListing();
        // Collections.list copies the enumeration into an ArrayList, so each contains check in
        // applyTo is a linear scan.
        return Collections.list(nameListing);
    }

    private static final int maxAttempts = 100;

}
