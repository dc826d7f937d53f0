/*
 * Runs one command exchange over the bytes an Ssh client receives: SshScript calls start once this
 * task is current, then passes every received piece to received until isComplete turns true. Bytes
 * are decoded piece by piece into a text buffer, which is searched first for the start prompt and
 * cleared when the command is written. The buffer is then searched for the end prompt, and the
 * text before that prompt becomes the response. No thread measures the timeouts: isComplete
 * compares the clock with phaseStart each time it is polled.
 */
package com.elrorio.inet.ssh;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One step of an {@link SshScript}: wait for the start prompt (if any), send the command with the terminator
 * (if any), then collect what arrives up to the end prompt as the response. Prompts are plain text or, when so set,
 * regular expressions matched against the last {@link #setRegexMatchLength(int) regexMatchLength} characters.
 * A phase that waits longer than its timeout (milliseconds, 0 for none) ends the task as timed out.
 */
public class SshTask implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final long DEFAULT_TIMEOUT = 60000;

    /**
     * The states are ordered so that status < COMPLETE means still waiting and status >= COMPLETE
     * means finished; isComplete, cancel and received compare against this order, so any new state
     * must keep it.
     */
    private static final int WAITING_START = 0;
    private static final int WAITING_END = 1;
    private static final int COMPLETE = 2;
    private static final int TIMED_OUT = 3;

    private final String startPrompt;
    private final String command;
    private final String endPrompt;
    private boolean startPromptRegex;
    private boolean endPromptRegex;
    private int regexMatchLength = 20;
    private String terminator = "\n";
    private String characterSet;
    private long startPromptTimeout = DEFAULT_TIMEOUT;
    private long endPromptTimeout = DEFAULT_TIMEOUT;
    private boolean debug;
    /**
     * Transient fields are null after deserialization, so debug checks debugStream for null and
     * received rebuilds decoder and pending; a restored task then runs with no debug output.
     */
    private transient PrintStream debugStream = System.out;

    private transient Ssh ssh;
    private final StringBuilder received = new StringBuilder();
    private transient CharsetDecoder decoder;
    // bytes of a character that the previous piece left incomplete
    private transient byte[] pending;
    private String response;
    private volatile int status = WAITING_START;
    private long phaseStart;
    /**
     * Length of the last prompt match; received subtracts it from the match end to cut the end
     * prompt off the response.
     */
    private int matchLength;

    public SshTask(String startPrompt, String command, String endPrompt) {
        this.startPrompt = startPrompt;
        this.command = command;
        this.endPrompt = endPrompt;
    }

    public void setStartPromptRegex(boolean startPromptRegex) {
        this.startPromptRegex = startPromptRegex;
    }

    public void setEndPromptRegex(boolean endPromptRegex) {
        this.endPromptRegex = endPromptRegex;
    }

    public void setRegexMatchLength(int regexMatchLength) {
        this.regexMatchLength = regexMatchLength;
    }

    public void setTerminator(String terminator) {
        this.terminator = terminator;
    }

    public void setCharacterSet(String characterSet) {
        this.characterSet = characterSet;
    }

    public void setStartPromptTimeout(long startPromptTimeout) {
        this.startPromptTimeout = startPromptTimeout;
    }

    public void setEndPromptTimeout(long endPromptTimeout) {
        this.endPromptTimeout = endPromptTimeout;
    }

    public long getEndPromptTimeout() {
        return endPromptTimeout;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setDebugStream(PrintStream debugStream) {
        this.debugStream = debugStream;
    }

    /**
     * @return what arrived after the command up to the end prompt, or null before the task completes
     */
    public synchronized String getResponse() {
        return response;
    }

    /**
     * @return true when the task has completed, timed out or was cancelled
     */
    public synchronized boolean isComplete() {
        // With the default 60000 and phaseStart at 1000, a poll at 61001 turns the task TIMED_OUT;
        // a timeout of 0 or less is never checked.
        if (status < COMPLETE) {
            long timeout = status == WAITING_START ? startPromptTimeout : endPromptTimeout;
            if (timeout > 0 && System.currentTimeMillis() - phaseStart > timeout) {
                status = TIMED_OUT;
            }
        }
        return status >= COMPLETE;
    }

    public synchronized boolean isTimedOut() {
        return status == TIMED_OUT;
    }

    public synchronized void cancel() {
        // Only a task that is still waiting is marked, so a task that already completed keeps its
        // response and is not reported as timed out.
        if (status < COMPLETE) {
            status = TIMED_OUT;
        }
    }

    synchronized void start(Ssh ssh) {
        this.ssh = ssh;
        // Starts the clock for the start-prompt phase; with no start prompt the command goes out
        // at once and sendCommand restarts the clock for the end-prompt phase.
        phaseStart = System.currentTimeMillis();
        if (startPrompt == null) {
            sendCommand();
        }
    }

    synchronized void received(byte[] data, int offset, int length) {
        if (status >= COMPLETE) {
            return;
        }
        // Created on the first data, so a character set chosen after construction is used;
        // malformed or unmappable bytes become replacement characters instead of throwing.
        if (decoder == null) {
            decoder = charset().newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
            pending = new byte[0];
        }
        // Bytes left from the previous piece go first; decoding with endOfInput false leaves a
        // trailing incomplete character in the buffer, and those bytes are kept in pending. If a
        // piece ends after the first of the two UTF-8 bytes of 'é', that byte waits for the next
        // piece.
        ByteBuffer bytes = ByteBuffer.allocate(pending.length + length).put(pending).put(data, offset, length);
        bytes.flip();
        // maxCharsPerByte for every input byte, plus one, leaves room to decode every complete
        // character in a single call.
        CharBuffer chars = CharBuffer.allocate((int) (bytes.remaining() * decoder.maxCharsPerByte()) + 1);
        decoder.decode(bytes, chars, false);
        pending = new byte[bytes.remaining()];
        bytes.get(pending);
        chars.flip();
        received.append(chars);
        if (status == WAITING_START) {
            int end = find(startPrompt, startPromptRegex);
            if (end < 0) {
                return;
            }
            received.delete(0, end);
            // sendCommand empties the buffer, so the end prompt is sought only in text received
            // after this, and text after the start prompt in this same piece is dropped.
            sendCommand();
        }
        if (status == WAITING_END) {
            int end = find(endPrompt, endPromptRegex);
            if (end >= 0) {
                // end - matchLength is where the prompt begins: with 'file1\nfile2\n$ ' received
                // and the end prompt '$ ', end is 14 and matchLength 2, so the response is
                // 'file1\nfile2\n'.
                response = received.substring(0, end - matchLength);
                status = COMPLETE;
                debug("response: " + response);
            }
        }
    }

    /**
     * @return the index after the prompt in the text received, or -1
     */
    private int find(String prompt, boolean regex) {
        // A plain prompt matches at its first occurrence anywhere in the buffer.
        if (!regex) {
            int index = received.indexOf(prompt);
            matchLength = prompt.length();
            return index < 0 ? -1 : index + prompt.length();
        }
        // A regex prompt is sought only in the tail of the buffer: with regexMatchLength 20 and 50
        // characters received, the search covers indices 30 to 49, and a length of 0 or less
        // searches the whole buffer. The pattern is compiled again on every call.
        int from = regexMatchLength > 0 ? Math.max(0, received.length() - regexMatchLength) : 0;
        Matcher matcher = Pattern.compile(prompt).matcher(received);
        matcher.region(from, received.length());
        if (!matcher.find()) {
            return -1;
        }
        matchLength = matcher.end() - matcher.start();
        return matcher.end();
    }

    private void sendCommand() {
        // The end-prompt timeout counts from the moment the command is written.
        phaseStart = System.currentTimeMillis();
        // A task with no command completes as soon as its start prompt appears, and its response
        // stays null.
        if (command == null) {
            status = COMPLETE;
            return;
        }
        status = WAITING_END;
        received.setLength(0);
        try {
            debug("sending: " + command);
            // A null terminator sends the command alone; it is encoded with the same character set
            // the decoder uses.
            ssh.getOutputStream().write((command + (terminator != null ? terminator : "")).getBytes(charset()));
            ssh.getOutputStream().flush();
        } catch (IOException e) {
            // A failed write ends the task as timed out, so isTimedOut also reports send failures.
            debug("sending failed: " + e);
            status = TIMED_OUT;
        }
    }

    private Charset charset() {
        // Charset.forName throws for an unknown or illegal name, so a bad characterSet shows up on
        // first use rather than in the setter.
        return characterSet != null ? Charset.forName(characterSet) : StandardCharsets.UTF_8;
    }

    private void debug(String message) {
        if (debug && debugStream != null) {
            debugStream.println(message);
        }
    }
}
