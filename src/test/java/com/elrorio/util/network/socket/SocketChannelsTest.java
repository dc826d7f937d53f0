/*
 * JUnit tests that run socket message channels against a local server on a free port. A blocking
 * channel and a threaded one exchange text lines with an echo server; the threaded channel reports
 * read timeout, end of stream and close to its listener; and connecting fails either with a
 * timeout or with a plain connection error. Servers, connections and sockets go into closeables,
 * which are closed after each test before the executor's threads are stopped.
 */
package com.elrorio.util.network.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.util.io.Codec;
import com.elrorio.util.network.channel.ConnectTimeoutException;
import com.elrorio.util.network.channel.ConnectionException;
import com.elrorio.util.network.channel.MessageAdapter;
import com.elrorio.util.network.channel.MessageChannel;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SocketChannelsTest {

    /** One text line per message. */
    static final Codec<String> LINES = new Codec<String>() {
        @Override
        public String read(InputStream in) throws IOException {
            // Reads byte by byte up to LF, which is dropped. End of stream before LF throws
            // EOFException, and the partial line is discarded.
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != '\n'; line.write(b))
                if (b == -1)
                    throw new EOFException();
            // Decodes the collected bytes as UTF-8, the same charset write uses.
            return line.toString("UTF-8");
        }

        @Override
        public void write(String s, OutputStream out) throws IOException {
            // Each message is one line, so the codec depends on a message not containing LF
            // itself.
            out.write((s + "\n").getBytes(StandardCharsets.UTF_8));
        }
    };

    /**
     * Runs the server tasks and the threaded channels' readers. A cached pool gives each task its
     * own thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<AutoCloseable> closeables = new ArrayList<>();

    @AfterEach
    void tearDown() throws Exception {
        // Closes the resources in the order they were added. shutdownNow then interrupts any
        // server task that is still running.
        for (AutoCloseable c : closeables)
            c.close();
        executor.shutdownNow();
    }

    /** Echo server on 127.0.0.1; with echo off it reads and stays silent. */
    private int server(boolean echo, boolean closeAtOnce) throws IOException {
        // Port 0 picks a free port, and the server binds only the loopback address, with a backlog
        // of 50.
        ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        closeables.add(server);
        executor.submit(() -> {
            // Serves a single connection and then the task ends. With closeAtOnce the socket is
            // closed right away, so the client sees end of stream.
            try (Socket s = server.accept()) {
                if (closeAtOnce)
                    return null;
                InputStream in = s.getInputStream();
                byte[] buffer = new byte[1024];
                // Sends each chunk back until the client closes. Without echo the data is read and
                // dropped.
                for (int n; (n = in.read(buffer)) != -1; )
                    if (echo)
                        s.getOutputStream().write(buffer, 0, n);
            }
            return null;
        });
        return server.getLocalPort();
    }

    private SocketConnection connect(int port, long timeout) throws ConnectionException {
        // The timeout is in milliseconds. Registering close lets tearDown release the connection.
        SocketConnection c = (SocketConnection) PlainSocketConnector.createMillis("127.0.0.1", port, timeout).connect();
        closeables.add(c::close);
        return c;
    }

    @Test
    void messagesGoBothWaysThroughBlockingAndThreadedChannels() throws Exception {
        SocketChannel<String> blocking = new SocketChannel<>(connect(server(true, false), 2000), LINES);
        blocking.write("ping");
        assertEquals("ping", blocking.read());
        // The socket's read timeout equals the 2000 given to the connector.
        assertEquals(2000, blocking.socket().getSoTimeout());

        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        ThreadedSocketChannel<String> threaded = new ThreadedSocketChannel<>(connect(server(true, false), 2000), LINES,
                executor);
        // start reads on the executor and passes each message to onMessage, which queues it for
        // the test thread.
        threaded.start(new MessageAdapter<String>() {
            @Override
            public void onMessage(MessageChannel<String> channel, String message) {
                received.add(message);
            }
        });
        threaded.write("one");
        threaded.write("two");
        // A time-limited poll makes a lost message fail the test instead of hanging it, and the
        // order sent is the order received.
        assertEquals("one", received.poll(5, TimeUnit.SECONDS));
        assertEquals("two", received.poll(5, TimeUnit.SECONDS));
        // The remote address carries the server's port, the same one the socket reports.
        assertEquals(threaded.remoteAddress().getPort(), threaded.socket().getPort());
    }

    @Test
    void threadedChannelReportsReadTimeoutEndOfStreamAndClose() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Records events in order. Timeout and end both close the channel, so "closed" should
        // follow each of them.
        MessageAdapter<String> listener = new MessageAdapter<String>() {
            @Override
            public void onReadTimeout(MessageChannel<String> channel) {
                events.add("timeout");
                channel.close();
            }

            @Override
            public void onEndOfStream(MessageChannel<String> channel) {
                events.add("end");
                channel.close();
            }

            @Override
            public void onClosed(MessageChannel<String> channel) {
                events.add("closed");
            }
        };

        // the connect time limit is also the read time limit
        ThreadedSocketChannel<String> silent = new ThreadedSocketChannel<>(connect(server(false, false), 300), LINES,
                executor);
        silent.start(listener);
        // The server never answers, so the 300 ms read limit runs out.
        assertEquals("timeout", events.poll(5, TimeUnit.SECONDS));
        assertEquals("closed", events.poll(5, TimeUnit.SECONDS));
        assertTrue(silent.closed());

        // This server closes at once, so the reader sees end of stream and then the close.
        new ThreadedSocketChannel<>(connect(server(false, true), 2000), LINES, executor).start(listener);
        assertEquals("end", events.poll(5, TimeUnit.SECONDS));
        assertEquals("closed", events.poll(5, TimeUnit.SECONDS));
        // No third event arrives, so each event was reported only once.
        assertEquals(null, events.poll(300, TimeUnit.MILLISECONDS));

        // a listener that does not close at the end of the stream is told once, and the channel closes
        ThreadedSocketChannel<String> ended = new ThreadedSocketChannel<>(connect(server(false, true), 2000), LINES,
                executor);
        ended.start(new MessageAdapter<String>() {
            @Override
            public void onEndOfStream(MessageChannel<String> channel) {
                events.add("end");
            }
        });
        assertEquals("end", events.poll(5, TimeUnit.SECONDS));
        assertEquals(null, events.poll(300, TimeUnit.MILLISECONDS));
        assertTrue(ended.closed());
    }

    @Test
    void connectFailsWithinTimeLimitOrWhenRefused() throws Exception {
        // a listener that never accepts and whose backlog is full drops further connection attempts
        ServerSocket full = new ServerSocket();
        closeables.add(full);
        // Backlog 1 and no accept. The loop stops at the first attempt that fails, or after eight,
        // and tearDown closes every socket.
        full.bind(new InetSocketAddress("127.0.0.1", 0), 1);
        for (int i = 0; i < 8; i++) {
            Socket s = new Socket();
            closeables.add(s);
            try {
                s.connect(full.getLocalSocketAddress(), 200);
            } catch (IOException dropped) {
                break;
            }
        }
        long start = System.nanoTime();
        // With the queue full, the connect must time out, and well within the 3000 ms bound
        // checked next.
        assertThrows(ConnectTimeoutException.class,
                () -> PlainSocketConnector.createMillis("127.0.0.1", full.getLocalPort(), 300).connect());
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) < 3000);

        // Binding and then closing yields a port with no listener, so the connect is refused.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        ConnectionException refused = assertThrows(ConnectionException.class,
                () -> PlainSocketConnector.createMillis("127.0.0.1", port, 1000).connect());
        // A refusal is a ConnectionException, but not the timeout subtype.
        assertFalse(refused instanceof ConnectTimeoutException);
    }
}
