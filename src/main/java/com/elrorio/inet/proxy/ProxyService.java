/*
 * Defines how an already open transport connection is made to tunnel through a proxy to a remote
 * address. NULL is a no-op implementation that returns the connection unchanged, and
 * ServerException is the IOException used when the proxy refuses a request.
 */
package com.elrorio.inet.proxy;

import com.elrorio.util.network.TransportAddress;
import com.elrorio.util.network.transport.TransportConnection2;

import java.io.IOException;

public interface ProxyService {
    public static final ProxyService NULL = new ProxyService() {
        @Override
        public TransportConnection2 openProxy(TransportConnection2 c, TransportAddress remote, String username, String password) {
            return c;
        }
    };

    TransportConnection2 openProxy(TransportConnection2 n, TransportAddress transportAddress, String username, String password) throws IOException;

    class ServerException extends IOException {

        private static final long serialVersionUID = 6180410779599980205L;

        public ServerException() {}
        public ServerException(String message) {
            super(message);
        }

        public ServerException(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * The message comes from the cause's own message, falling back to cause.toString() when
         * that is null; cause must be non-null.
         */
        public ServerException(Throwable cause) {
            super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        }
    }
}
