/*
 * Holds one upload event's remote filename, path, local path, size, time and attribute map as
 * final values that are set once by a constructor and read back through getters. accept hands the
 * event to the listener's upload callback, so the listener gets it typed without a cast. The
 * six-argument constructor supplies an empty attribute map, so attribute lookups on such an event
 * return null or the given default. toString joins the fields with label pieces that are decoded
 * once in the static initializer.
 */
package com.elrorio.filetransfer;

import java.util.Collections;
import java.util.Map;

public class FileTransferUploadEvent extends FileTransferEvent {

    private final String filename;
    private final String path;
    private final String localPath;
    private final long size;
    private final long time;
    /**
     * The map reference is kept as passed, and no copy is made here.
     */
    private final Map<String, Object> attributes;
    /**
     * Label pieces for toString, built once when the class loads. toString uses them in the index
     * order 0, 5, 4, 3, 1, 2, not in array order.
     */
    private static final String[] TO_STRING_PARTS;

    static {
        String[] encoded = {"", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // Each character is XORed with a key picked by its position modulo 5, so the key
                // sequence repeats every five characters. Applying the same XOR a second time
                // restores the input.
                switch (i % 5) {
                    case 0:
                        key = 42;
                        break;
                    case 1:
                        key = 11;
                        break;
                    case 2:
                        key = 10;
                        break;
                    case 3:
                        key = 116;
                        break;
                    default:
                        key = 10;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            // Interning makes each piece the shared canonical instance of its value.
            decoded[n] = new String(chars).intern();
        }
        TO_STRING_PARTS = decoded;
    }

    public FileTransferUploadEvent(FileTransfer source, String filename, String path, String localPath, long size,
                                   long time, Map<String, Object> attributes) {
        super(source);
        this.filename = filename;
        this.path = path;
        this.localPath = localPath;
        this.size = size;
        this.time = time;
        this.attributes = attributes;
    }

    public FileTransferUploadEvent(FileTransfer source, String filename, String path, String localPath, long size,
                                   long time) {
        // Collections.emptyMap returns null for every key, so attributeFor on this event yields
        // null, or the default in the two-argument form.
        this(source, filename, path, localPath, size, time, Collections.<String, Object>emptyMap());
    }

    public String getFilename() {
        return filename;
    }

    public String getPath() {
        return path;
    }

    public String getLocalPath() {
        return localPath;
    }

    public long getSize() {
        return size;
    }

    public long getTime() {
        return time;
    }

    /**
     * Returns null both when the key is absent and when the key maps to null.
     */
    public Object attributeFor(String key) {
        return attributes.get(key);
    }

    /**
     * A stored null counts as a missing key. For example, attributeFor("k", 5) gives 5 whether "k"
     * is absent or mapped to null.
     */
    public Object attributeFor(String key, Object defaultValue) {
        Object value = attributeFor(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public void accept(FileTransferListener listener) {
        listener.upload(this);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(TO_STRING_PARTS[0]).append(filename).append('\'');
        sb.append(TO_STRING_PARTS[5]).append(path).append('\'');
        sb.append(TO_STRING_PARTS[4]).append(localPath).append('\'');
        sb.append(TO_STRING_PARTS[3]).append(size);
        sb.append(TO_STRING_PARTS[1]).append(time);
        sb.append(TO_STRING_PARTS[2]).append(attributes);
        sb.append('}');
        return sb.toString();
    }
}
