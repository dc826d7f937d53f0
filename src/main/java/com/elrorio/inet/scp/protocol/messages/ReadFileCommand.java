/*
 * Carries the path and attribute flag of a single-file request. accept forwards the command and
 * connection to the matching Handler.
 */
package com.elrorio.inet.scp.protocol.messages;

import com.elrorio.util.Checks;
import com.elrorio.util.network.transport.TransportConnection2;

/**
 * Asks the remote side to send one file.
 */
public class ReadFileCommand extends Command<ReadFileCommand.Handler> {

    public final String path;
    public final boolean preserveAttributes;

    public ReadFileCommand(String path, boolean preserveAttributes) {
        Checks.checkNotNull(path);
        this.path = path;
        this.preserveAttributes = preserveAttributes;
    }

    @Override
    public void accept(Handler handler, TransportConnection2 conn) {
        // The handler gets the concrete ReadFileCommand, so it can read path and
        // preserveAttributes without a cast.
        handler.handle(this, conn);
    }

    public interface Handler extends HandlerBase {
        void handle(ReadFileCommand readFileCommand, TransportConnection2 conn);
    }
}
