/*
 * Carries the path and attribute flag of a directory-tree request. accept passes the command to
 * its own Handler type, so the handler gets the concrete command along with the connection.
 */
package com.elrorio.inet.scp.protocol.messages;

import com.elrorio.util.Checks;
import com.elrorio.util.network.transport.TransportConnection2;

/**
 * Asks the remote side to send a directory tree.
 */
public class ReadDirectoryCommand extends Command<ReadDirectoryCommand.Handler> {

    public final String path;
    public final boolean preserveAttributes;

    public ReadDirectoryCommand(String path, boolean preserveAttributes) {
        Checks.checkNotNull(path);
        this.path = path;
        this.preserveAttributes = preserveAttributes;
    }

    @Override
    public void accept(Handler handler, TransportConnection2 conn) {
        // Calling the handler's overload for this exact type lets code holding a Command<Handler>
        // reach handle without a cast.
        handler.handle(this, conn);
    }

    public interface Handler extends HandlerBase {
        void handle(ReadDirectoryCommand readDirectoryCommand, TransportConnection2 conn);
    }
}
