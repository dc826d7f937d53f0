/*
 * Runs the Telnet client classes against one busybox telnetd process that is started once for the
 * class and shared by every test through the static port. The first test drives a raw Telnet
 * connection: a listener refuses each DO, accepts each WILL, and collects the received text, which
 * waitFor polls and then clears. The next two tests log in to the same peer, one through
 * TelnetSession and one through a TelnetScript of ordered tasks, and each checks that a prompt
 * which never comes ends in a timeout. The last test reads a TelnetInputStream over in-memory
 * bytes, with no network.
 */
package com.elrorio.inet.telnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Telnet, TelnetScript and TelnetSession against busybox telnetd with /usr/bin/login (see {@link TelnetPeer}).
 */
class TelnetTest {

    /**
     * Set once in startPeer and read by every test; destroyed in stopPeer.
     */
    private static Process telnetd;
    private static int port;

    @BeforeAll
    static void startPeer(@TempDir Path dir) throws Exception {
        // The peer is set up in this order: the login account, a free port, then telnetd listening
        // on that port.
        TelnetPeer.ensureUser();
        port = TelnetPeer.freePort();
        telnetd = TelnetPeer.startTelnetd(dir, port);
    }

    @AfterAll
    static void stopPeer() {
        // Null when startPeer failed before telnetd was assigned.
        if (telnetd != null)
            telnetd.destroy();
    }

    @Test
    void telnetNegotiatesLogsInAndReadsCommandOutput() throws Exception {
        Telnet telnet = new Telnet("127.0.0.1", port);
        telnet.setCharacterSet("UTF-8");
        // Listener callbacks fill this list while this thread polls its last element, so a list
        // that allows concurrent reads and writes is used.
        List<Object> events = new CopyOnWriteArrayList<>();
        // Filled by dataReceived and emptied by waitFor after each match, so each wait sees only
        // text that arrived after the previous one.
        StringBuffer data = new StringBuffer();
        telnet.addTelnetListener(new TelnetAdapter() {
            public void connected(TelnetConnectedEvent event) {
                events.add(event);
            }

            public void disconnected(TelnetDisconnectedEvent event) {
                events.add(event);
            }

            public void doOption(DoOptionEvent event) {
                // DO codes are stored as positive numbers and WILL codes as negative ones, so both
                // kinds fit in one list in arrival order: DO ECHO is 1 and WILL ECHO is -1.
                events.add(event.getOption().getOptionCode());
                telnet.sendWontOption(event.getOption());
            }

            public void willOption(WillOptionEvent event) {
                events.add(-event.getOption().getOptionCode());
                telnet.sendDoOption(event.getOption());
            }

            public void dataReceived(TelnetDataReceivedEvent event) {
                data.append(event.getData());
            }
        });
        telnet.connect();
        TelnetOutputStream out = (TelnetOutputStream) telnet.getOutputStream();
        waitFor(data, "login: ");
        out.println(TelnetPeer.USER, "\n");
        waitFor(data, "Password: ");
        out.println(TelnetPeer.PASSWORD, "\n");
        waitFor(data, TelnetPeer.SHELL_PROMPT);
        // The shell prints the command line back unchanged, so only the command's output contains
        // te42st; waiting for that text proves the command ran.
        out.println("echo te$((40+2))st", "\n");
        waitFor(data, "te42st");
        // the two bytes of a UTF-8 character arrive a second apart
        out.println("printf '\\303'; sleep 1; printf '\\251t\\n'", "\n");
        // The bytes \303\251 are the UTF-8 encoding of é, so the decoder has to hold the first
        // byte until the second one arrives.
        waitFor(data, "\u00e9t");
        telnet.disconnect();
        // Polls up to 100 times 50 ms, about 5 s, until the last event is the disconnect; the list
        // is never empty here because the connected event comes first.
        for (int i = 0; i < 100 && !(events.get(events.size() - 1) instanceof TelnetDisconnectedEvent); i++)
            Thread.sleep(50);

        assertInstanceOf(TelnetConnectedEvent.class, events.get(0));
        // busybox asks DO ECHO, DO NAWS and offers WILL ECHO, WILL SUPPRESS-GO-AHEAD
        assertEquals(List.of(1, 31, -1, -3), events.subList(1, 5));
        assertInstanceOf(TelnetDisconnectedEvent.class, events.get(events.size() - 1));
    }

    @Test
    void sessionLogsInSendsAndTimesOut() throws Exception {
        TelnetSession session = new TelnetSession("127.0.0.1", port);
        session.setLoginPrompt("login: ");
        session.setPasswordPrompt("Password: ");
        session.setShellPrompt(TelnetPeer.SHELL_PROMPT);
        // Logs in by answering the login, password and shell prompts in turn, waiting at most
        // 10000 ms.
        session.connect(TelnetPeer.USER, TelnetPeer.PASSWORD, 10000);
        try {
            assertTrue(session.send("echo se$((1+2))ssion", 10000).contains("se3ssion"));
            // No output contains this prompt, so after 300 ms the call throws, and the exception
            // carries the task that timed out.
            TelnetTaskTimeoutException e = assertThrows(TelnetTaskTimeoutException.class,
                    () -> session.sendWait("sleep 5", "no such prompt", 300));
            assertEquals(300, e.getTask().getEndPromptTimeout());
        } finally {
            session.disconnect();
        }
    }

    @Test
    void scriptRunsItsTasksInOrderAndStopsAtATimeout() throws Exception {
        Telnet telnet = new Telnet("127.0.0.1", port);
        TelnetScript script = new TelnetScript(telnet, "\n");
        List<String> events = new CopyOnWriteArrayList<>();
        script.addTelnetScriptListener(new TelnetScriptListener() {
            public void taskStart(TelnetTaskStartEvent event) {
                events.add("start " + event.getTask().getName());
            }

            public void taskEnd(TelnetTaskEndEvent event) {
                events.add("end " + event.getTask().getName());
            }

            public void taskTimeout(TelnetTaskTimeoutEvent event) {
                events.add("timeout " + event.getTask().getName());
            }

            public void taskFailed(TelnetTaskFailedEvent event) {
                events.add("failed " + event.getTask().getName());
            }
        });
        // The end prompt is a regex: "ipt", whitespace, then "$ " at the end of the text, which
        // the output line "scr9ipt" followed by the shell prompt satisfies.
        TelnetTask echo = new TelnetTask("echo", TelnetPeer.SHELL_PROMPT, "echo scr$((3*3))ipt", "ipt\\s+\\$ $");
        echo.setEndPromptRegex(true);
        // cat never prints "never shown", so this task can only end through its 300 ms timeout.
        TelnetTask stuck = new TelnetTask("stuck", null, "cat", "never shown");
        stuck.setEndPromptTimeout(300);
        // Follows the task that times out, so it must never start.
        TelnetTask after = new TelnetTask("after", null, "exit", null);
        script.addTask(new TelnetTask("login", "login: ", TelnetPeer.USER, "Password: "));
        script.addTask(new TelnetTask("password", "Password: ", TelnetPeer.PASSWORD, TelnetPeer.SHELL_PROMPT));
        script.addTask(echo);
        script.addTask(stuck);
        script.addTask(after);
        telnet.connect();
        try {
            // Polls up to 200 times 50 ms, about 10 s, until the stuck task completes, and timing
            // out counts as completion.
            for (int i = 0; i < 200 && !stuck.isComplete(); i++)
                Thread.sleep(50);
        } finally {
            telnet.disconnect();
        }

        assertNotNull(echo.getResponse());
        assertTrue(echo.getResponse().contains("scr9"), echo.getResponse());
        assertTrue(stuck.isTimedOut());
        assertEquals(List.of("start login", "end login", "start password", "end password", "start echo", "end echo",
                "start stuck", "timeout stuck"), events);
        // The script stops at the timeout: the later task never completes, and neither does the
        // script.
        assertTrue(!after.isComplete() && !script.isComplete());
    }

    /**
     * Polls up to 200 times 50 ms for the text, fails with the received text if it never appears,
     * then clears the buffer.
     */
    private static void waitFor(StringBuffer data, String text) throws InterruptedException {
        for (int i = 0; i < 200 && data.indexOf(text) < 0; i++)
            Thread.sleep(50);
        assertTrue(data.indexOf(text) >= 0, "no " + text + " in " + data);
        data.setLength(0);
    }

    @Test
    void inputStreamReadsIntoABufferUntilMinusOneAtTheEnd() throws IOException {
        TelnetInputStream in = new TelnetInputStream(null, new ByteArrayInputStream(new byte[]{'o', 'k'}));
        byte[] buf = new byte[4];
        // Two bytes are read into a buffer of four, and the next read at the end of the stream
        // returns -1.
        assertEquals(2, in.read(buf));
        assertEquals(-1, in.read(buf));

        // a prompt is handed over without waiting for more bytes
        in = new TelnetInputStream(null, new ByteArrayInputStream("login: ".getBytes()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                assertTrue(available() > 0, "waits for a byte that the server has not sent");
                return super.read(b, off, len);
            }
        });
        assertEquals(7, in.read(new byte[64]));
    }
}
