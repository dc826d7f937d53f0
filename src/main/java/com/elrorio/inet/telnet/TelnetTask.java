package com.elrorio.inet.telnet;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A step of a <code>TelnetScript</code>: it waits for its start prompt in the data read, sends its command with its
 * terminator and then collects the data read until its end prompt, which is its response. A task without start prompt
 * sends its command as soon as it is started; a task without end prompt is complete once its command is sent. A prompt
 * that is a regular expression is looked for in the last characters read, as many as the regex match length.
 * A task that waits for a prompt longer than its time limit is complete and timed out, and the script stops there.
 *
 * @see TelnetScript
 */
public class TelnetTask extends TelnetAdapter {

    /**
     * A task goes WAITING, then STARTED through setStatus, SENT once execute runs, and COMPLETE on
     * end, timeout, failure or cancel.
     */
    private static final int WAITING = 0, STARTED = 1, SENT = 2, COMPLETE = 3;
    /**
     * One daemon timer serves every task, so a pending time limit does not keep the JVM running.
     */
    private static final Timer timer = new Timer(true);

    TelnetTask previous;
    /**
     * end() registers this task, starts it and hands it the data read after the end prompt.
     */
    TelnetTask next;

    private final String name;
    private final String startPrompt;
    private final String command;
    private final String endPrompt;
    private String terminator = "\n";
    private boolean startPromptRegex;
    private boolean endPromptRegex;
    /**
     * A regex prompt must match within the last regexMatchLength characters read, by default 20.
     */
    private int regexMatchLength = 20;
    private long startPromptTimeout;
    private long endPromptTimeout;
    private boolean debug;
    private PrintStream debugStream = System.out;
    private TelnetScript script;
    /**
     * Volatile because isComplete and the timer read it outside the script lock.
     */
    private volatile int status = WAITING;
    private volatile boolean timedOut;
    /**
     * Emptied in execute, so it holds the data since the task started, or since its command was
     * sent.
     */
    private final StringBuffer received = new StringBuffer();
    private String response;
    private TimerTask watch;

    public TelnetTask(String name, String startPrompt, String command, String endPrompt) {
        this.name = name;
        this.startPrompt = startPrompt;
        this.command = command;
        this.endPrompt = endPrompt;
    }

    public TelnetTask(String startPrompt, String command, String endPrompt) {
        this(null, startPrompt, command, endPrompt);
    }

    public String getName() {
        return name;
    }

    public String getStartPrompt() {
        return startPrompt;
    }

    /**
     * @return the data read after the command was sent and before the end prompt; <code>null</code> before
     */
    public String getResponse() {
        return response;
    }

    public boolean isComplete() {
        return status == COMPLETE;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public void setTerminator(String terminator) {
        this.terminator = terminator;
    }

    public void setStartPromptRegex(boolean regex) {
        startPromptRegex = regex;
    }

    public void setEndPromptRegex(boolean regex) {
        endPromptRegex = regex;
    }

    public void setRegexMatchLength(int length) {
        regexMatchLength = length;
    }

    /**
     * @param millis time limit for the start prompt, counted from the start of the task; 0 for none
     */
    public void setStartPromptTimeout(long millis) {
        startPromptTimeout = millis;
    }

    /**
     * @param millis time limit for the end prompt, counted from the sending of the command; 0 for none
     */
    public void setEndPromptTimeout(long millis) {
        endPromptTimeout = millis;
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
     * Stops the task where it is; it is complete, and the tasks after it do not start.
     */
    public void cancel() {
        // Locks on the script like the data and timer paths, so a cancel cannot interleave with an
        // end or a timeout. A task without script throws NullPointerException here.
        synchronized (script) {
            finish();
        }
    }

    void setScript(TelnetScript script) {
        this.script = script;
    }

    /**
     * Starts the task: from now on it looks for its start prompt, within its time limit.
     */
    void setStatus(int status) {
        // Only a STARTED task with a start prompt gets a time limit here; without a start prompt
        // the caller runs execute at once.
        this.status = status;
        if (status == STARTED && startPrompt != null)
            watch(startPromptTimeout);
    }

    /**
     * Sends the command and waits for the end prompt.
     */
    void execute() {
        synchronized (script) {
            // The status must be SENT before watch, which records it; the timer acts only if the
            // task is still SENT.
            status = SENT;
            // Data read before the command, the start prompt included, is left out of the
            // response.
            received.setLength(0);
            script.fireTaskStart(this);
            watch(endPromptTimeout);
            try {
                if (command != null) {
                    if (debug)
                        debugStream.println(command);
                    ((TelnetOutputStream) script.telnet.getOutputStream()).println(command, terminator);
                }
            } catch (IOException e) {
                // The task is complete and no longer registered before listeners hear of the
                // failure; the tasks after it do not start.
                finish();
                script.fireTaskFailed(this, e);
                return;
            }
            // Without an end prompt the response is empty and the next task starts at once.
            if (endPrompt == null)
                end(0);
        }
    }

    @Override
    public void dataReceived(TelnetDataReceivedEvent event) {
        synchronized (script) {
            receive(event.getData());
        }
    }

    private void receive(String data) {
        received.append(data);
        // Each read is appended before searching, so a prompt split across reads is still found.
        if (status == STARTED && find(startPrompt, startPromptRegex) >= 0) {
            execute();
        } else if (status == SENT) {
            int at = find(endPrompt, endPromptRegex);
            if (at >= 0)
                end(at);
        }
    }

    // start of the prompt in the data read, or -1
    private int find(String prompt, boolean regex) {
        if (!regex)
            return received.indexOf(prompt);
        // Example: 130 characters read and a match length of 20: the pattern is tried from index
        // 110, and a match at 5 in that tail is returned as 115.
        int from = Math.max(0, received.length() - regexMatchLength);
        Matcher matcher = Pattern.compile(prompt).matcher(received.substring(from));
        return matcher.find() ? from + matcher.start() : -1;
    }

    // the end prompt starts at the index: the response is what came before, the next task starts on what follows
    private void end(int at) {
        // Example: data "total 4\n$ " with the end prompt "$ " found at 8 gives the response
        // "total 4\n" and the rest "$ ". The prompt stays in the rest, where the next task may
        // find its start prompt.
        response = received.substring(0, at);
        String rest = received.substring(at);
        // Completing before the event means listeners see the task complete and it reads no more
        // data.
        finish();
        script.fireTaskEnd(this);
        if (next == null)
            return;
        // Registered before it starts: later data reaches it as events, data already read comes as
        // the rest.
        script.telnet.addTelnetListener(next);
        next.setStatus(STARTED);
        // A next task without start prompt sends at once and the rest is dropped; otherwise it
        // looks for its start prompt in the rest first.
        if (next.getStartPrompt() == null)
            next.execute();
        else
            next.receive(rest);
    }

    private void finish() {
        status = COMPLETE;
        if (watch != null)
            watch.cancel();
        script.telnet.removeTelnetListener(this);
    }

    private void watch(long millis) {
        // One time limit at a time: the end-prompt limit replaces the start-prompt one.
        if (watch != null)
            watch.cancel();
        // A limit of 0 or less means none.
        if (millis <= 0)
            return;
        // cancel cannot stop a run already waiting for the script lock, so the run checks that the
        // task is still in the status it was watched in.
        final int waitingIn = status;
        watch = new TimerTask() {
            public void run() {
                synchronized (script) {
                    if (status != waitingIn)
                        return;
                    timedOut = true;
                    // The response of a timed-out task is everything read while it waited.
                    response = received.toString();
                    finish();
                    // Nothing starts the next task, so the script stops here.
                    script.fireTaskTimeout(TelnetTask.this);
                }
            }
        };
        timer.schedule(watch, millis);
    }
}
