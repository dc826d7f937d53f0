/*
 * Represents a command to write a directory at a path, with a flag for preserving attributes. It
 * works in a visitor-style dispatch: accept passes the command and the given connection to the
 * matching Handler, so a receiver routes by type without casts. Both fields are final, and the
 * path is checked non-null at construction. toString builds a description from two labels decoded
 * once at class load.
 */
package com.elrorio.inet.scp.protocol.messages;

import com.elrorio.util.Checks;
import com.elrorio.util.network.transport.TransportConnection2;

public class WriteDirectoryCommand extends Command<WriteDirectoryCommand.Handler> {

    /**
     * Both labels are decoded at class load. toString places index 1 before the path and index 0
     * before the flag.
     */
    private static final String[] labels = {decode(""), decode("")};

    public final String path;
    public final boolean preserveAttributes;

    public WriteDirectoryCommand(String path, boolean preserveAttributes) {
        Checks.checkNotNull(path);
        this.path = path;
        this.preserveAttributes = preserveAttributes;
    }

    @Override
    public void accept(Handler handler, TransportConnection2 conn) {
        // Because this is typed as WriteDirectoryCommand, the call binds to the handle overload
        // for that type, the one method Handler declares.
        handler.handle(this, conn);
    }

    @Override
    public String toString() {
        return labels[1] + path + '\'' + labels[0] + preserveAttributes + '}';
    }

    // Restores a string stored XOR-obfuscated with a five-value rolling key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Index i uses the key for i % 5, so i = 6 gives case 1 and key 15. Applying the same XOR
        // again would give back the input. intern lets equal results share one instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Implemented by whatever processes directory-write commands. It receives the command itself
     * and the connection that was passed to accept.
     */
    public interface Handler extends HandlerBase {
        void handle(WriteDirectoryCommand writeDirCommand, TransportConnection2 conn);
    }

}
