/*
 * Three ways to state which remote directory a FileTransfer should work in, each applied through
 * applyTo like any other FileTransferOperation. CurrentDirectory changes nothing and leaves the
 * transfer where it is. PathDirectory makes one setDir call with its stored path.
 * PathElementsDirectory makes one setDir call per list element in order, so each step starts from
 * wherever the previous one left the transfer. Every applyTo returns the same object rather than a
 * result and neither checks nor opens a connection.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.ApiMarker;
import com.elrorio.util.Checks;

import java.util.List;

@ApiMarker
public interface RemoteDirectory extends FileTransferOperation {

    @ApiMarker
    class CurrentDirectory implements RemoteDirectory {

        @Override
        public FileTransferOperation applyTo(FileTransfer transfer) throws FileTransferException {
            // A no-op, so passing this where a RemoteDirectory is expected keeps the transfer's
            // current directory.
            return this;
        }

    }

    @ApiMarker
    class PathDirectory implements RemoteDirectory {

        /**
         * Stored without a null check, so whatever was passed reaches setDir unchanged.
         */
        private final String path;
        private static final String TO_STRING_PREFIX;

        static {
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // The key is chosen by character position modulo 5. The same loop appears in
                // PathElementsDirectory with different keys.
                switch (i % 5) {
                    case 0:
                        key = 99;
                        break;
                    case 1:
                        key = 110;
                        break;
                    case 2:
                        key = 121;
                        break;
                    case 3:
                        key = 118;
                        break;
                    default:
                        key = 46;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            TO_STRING_PREFIX = new String(chars).intern();
        }

        public PathDirectory(String path) {
            this.path = path;
        }

        @Override
        public FileTransferOperation applyTo(FileTransfer transfer) throws FileTransferException {
            transfer.setDir(path);
            return this;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            // The path is closed by a quote after the decoded label, and the whole text by a
            // brace.
            sb.append(TO_STRING_PREFIX).append(path).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    @ApiMarker
    class PathElementsDirectory implements RemoteDirectory {

        private final List<String> pathElements;
        private static final String TO_STRING_PREFIX;

        static {
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 27;
                        break;
                    case 1:
                        key = 65;
                        break;
                    case 2:
                        key = 70;
                        break;
                    case 3:
                        key = 21;
                        break;
                    default:
                        key = 106;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            TO_STRING_PREFIX = new String(chars).intern();
        }

        public PathElementsDirectory(List<String> pathElements) {
            Checks.checkNotNull(pathElements);
            // The list reference is kept as passed. If the caller changes the list later, later
            // applyTo calls walk the changed contents.
            this.pathElements = pathElements;
        }

        @Override
        public FileTransferOperation applyTo(FileTransfer transfer) throws FileTransferException {
            // For ["a", "b"], setDir("a") runs before setDir("b"). An empty list makes no call and
            // leaves the directory as it was, and a throwing setDir leaves the later elements
            // unapplied.
            for (String dir : pathElements) {
                transfer.setDir(dir);
            }
            return this;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            // The list prints through its own toString, so the elements show in order.
            sb.append(TO_STRING_PREFIX).append(pathElements);
            sb.append('}');
            return sb.toString();
        }
    }
}
