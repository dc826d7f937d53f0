/*
 * Wraps a Telnet connection in blocking login and command calls that wait for prompts. Each call
 * builds one or more TelnetTask objects with the session's prompts, terminator, regex settings and
 * timeouts, and queues them on a TelnetScript bound to the same Telnet. The call then polls the
 * tasks until they complete, time out or are interrupted, and clears the script on its return
 * path. connect must run first to open the link and perform login before send or sendWait are
 * used. The interrupted flag is shared between the unsynchronized interrupt() and the synchronized
 * waiting loops.
 */
package com.elrorio.inet.telnet;

import java.io.IOException;
import java.io.PrintStream;

/**
 telnet session会话的快捷接口，该接口增强了简单性和易用性。
 它提供了发送且等待和仅发送的功能。

 当使用此接口时，只需发出<code>connect()</code>命令建立连接，
 然后发送命令到控制台，并等待shell提示符返回。
 */
public class TelnetSession {
    /**
     * Prompt waited for before the login name is sent; it defaults to an entry of the static
     * strings table.
     */
    private String loginPrompt;
    private String passwordPrompt;
    /**
     * End prompt for send and for the last login task of connect; it defaults to the empty string.
     */
    private String shellPrompt;
    /**
     * Appended by each task and by sendNoWait after the command text; it defaults to "\n".
     */
    private String commandTerminator;
    private Telnet telnet;
    /**
     * Task queue bound to telnet; connect, send and sendWait add tasks to it and call clear() on
     * their return path.
     */
    private TelnetScript script;
    /**
     * These three flags are copied into each task as its start or end prompt regex setting when
     * the task is built, so changing them affects only later calls.
     */
    private boolean loginPromptRegex;
    private boolean passwordPromptRegex;
    private boolean shellPromptRegex;
    /**
     * Sleep between completion checks in sendWait only; send polls every 100 ms and connect every
     * 500 ms regardless of this value.
     */
    private int pollingInterval;
    /**
     * Copied into each new task; it defaults to 20.
     */
    private int regexMatchLength;
    /**
     * Set by interrupt() from another thread and read by the wait loops, which cancel the current
     * task and reset the flag to false.
     */
    private boolean interrupted;

    // 发送时使用的字符集，为 null 时使用平台默认字符集
    private String characterSet;

    /**
     * Uses port 23 and adds the option-refusing listener.
     */
    public TelnetSession(String hostname) {
        this(hostname, 23, null, true);

    }

    public TelnetSession(String hostname, boolean addListener) {
        this(hostname, 23, null, addListener);
    }

    public TelnetSession(String hostname, String characterSet) {
        this(hostname, 23, characterSet, true);
    }

    public TelnetSession(String hostname, String characterSet, boolean addListener) {
        this(hostname, 23, characterSet, addListener);
    }

    public TelnetSession(String hostname, int port, boolean addListener) {
        this(hostname, port, null, addListener);
    }

    public TelnetSession(String hostname, int port) {
        this(hostname, port, null, true);
    }

    public TelnetSession(String hostname, int port, String characterSet) {
        this(hostname, port, characterSet, true);
    }

    /**
     * Creates a new telnet session.<br />
     *
     * @param hostname 要连接的主机名或IP地址。
     * @param port 要连接的主机端口。
     * @param characterSet 用于发送和获取的字符集。
     * @param addListener 指示是否应添加telnet会话侦听器。
     **/
    public TelnetSession(String hostname, int port, String characterSet,
                         boolean addListener) {
        // Sets defaults: prompts from the strings table, empty shell prompt, "\n" terminator, 100
        // ms polling and a regex match length of 20.
        this.loginPrompt = strings[2];
        this.passwordPrompt = strings[1];
        this.shellPrompt = "";
        this.commandTerminator = "\n";
        this.loginPromptRegex = false;
        this.passwordPromptRegex = false;
        this.shellPromptRegex = false;
        this.pollingInterval = 100;
        this.regexMatchLength = 20;
        this.interrupted = false;
        this.characterSet = null;
        // The Telnet object is only created here; no connection is opened until connect() is
        // called.
        this.telnet = new Telnet(hostname, port);
        // A non-null character set is stored in the field and passed to Telnet. A null one leaves
        // the field null, so sendRaw falls back to the platform default encoding.
        if (!Telnet.controlFlag) {
            if (characterSet != null) {
                this.characterSet = characterSet;
                this.telnet.setCharacterSet(characterSet);
            }
        } else {
            this.telnet.setCharacterSet(characterSet);
        }

        // The listener answers every DO with WONT and every WILL with DONT, so no option is agreed
        // with the peer.
        if (addListener) {
            this.telnet.addTelnetListener(new TelnetSessionListener(this));
        }

        // The script shares this session's Telnet, so its tasks read and write the same
        // connection.
        this.script = new TelnetScript(this.telnet);
    }

    /**
     * Picks a login plan from which arguments are non-null. Both non-null gives two tasks: login
     * name, then password. Only a password gives one task from the password prompt to the shell
     * prompt. Only a login gives one task from the login prompt to the shell prompt. Neither gives
     * no task, and the call just connects. The method then opens the connection, waits for every
     * task, and clears the script.
     */
    public synchronized void connect(String login, String password,
                                     final int timeout)
            throws TelnetException {
        boolean flag = Telnet.controlFlag;
        String check = login;
        // 根据给出的登录名和密码建立登录任务
        setup:
        {
            if (!flag) {
                if (check != null) {
                    check = password;
                    if (!flag) {
                        if (check != null) {
                            // Case where login and password are both present. This task waits for
                            // the login prompt, sends the login name, and completes on the
                            // password prompt.
                            TelnetTask loginTask = new TelnetTask(strings[7], this.loginPrompt, login, this.passwordPrompt);
                            loginTask.setTerminator(this.commandTerminator);
                            loginTask.setStartPromptRegex(this.loginPromptRegex);
                            loginTask.setEndPromptRegex(this.passwordPromptRegex);
                            TelnetTask passwordTask = loginTask;
                            if (!flag) {
                                passwordTask.setRegexMatchLength(this.regexMatchLength);
                                if (timeout > 0) {
                                    // A positive timeout bounds both the wait for the login prompt
                                    // and the wait for the password prompt.
                                    loginTask.setStartPromptTimeout(timeout);
                                    loginTask.setEndPromptTimeout(timeout);
                                }

                                // Second task: it waits for the password prompt, sends the
                                // password, and completes on the shell prompt.
                                passwordTask = new TelnetTask(strings[8], this.passwordPrompt, password, this.shellPrompt);
                            }

                            passwordTask.setTerminator(this.commandTerminator);
                            passwordTask.setStartPromptRegex(this.passwordPromptRegex);
                            passwordTask.setEndPromptRegex(this.shellPromptRegex);
                            passwordTask.setRegexMatchLength(this.regexMatchLength);
                            if (!flag) {
                                if (timeout > 0) {
                                    // Only the end timeout is set on this task. Its start prompt
                                    // is the same text that ends the login task.
                                    passwordTask.setEndPromptTimeout(timeout);
                                }

                                loginTask.setDebug(this.telnet.getDebug());
                                loginTask.setDebugStream(this.telnet.getDebugStream());
                                passwordTask.setDebug(this.telnet.getDebug());
                                passwordTask.setDebugStream(this.telnet.getDebugStream());
                                this.script.addTask(loginTask);
                                this.script.addTask(passwordTask);
                            }

                            if (!flag) {
                                // Both tasks are queued, so the remaining cases are skipped.
                                break setup;
                            }
                        }

                        check = login;
                    }
                } else {
                    check = login;
                }
            }

            // Reached with check still null only when login is null; here the password alone is
            // tried.
            if (!flag) {
                if (check == null) {
                    check = password;
                    if (!flag) {
                        if (check != null) {
                            TelnetTask shellTask = new TelnetTask(strings[8], this.passwordPrompt, password, this.shellPrompt);
                            shellTask.setTerminator(this.commandTerminator);
                            shellTask.setStartPromptRegex(this.passwordPromptRegex);
                            shellTask.setEndPromptRegex(this.shellPromptRegex);
                            shellTask.setRegexMatchLength(this.regexMatchLength);
                            if (!flag) {
                                if (timeout > 0) {
                                    shellTask.setStartPromptTimeout(timeout);
                                    shellTask.setEndPromptTimeout(timeout);
                                }

                                shellTask.setDebug(this.telnet.getDebug());
                                shellTask.setDebugStream(this.telnet.getDebugStream());
                                this.script.addTask(shellTask);
                            }

                            if (!flag) {
                                break setup;
                            }
                        }

                        check = login;
                    }
                } else {
                    check = login;
                }
            }

            // Both arguments null: the block is left with no task, so connect only opens the
            // connection.
            if (!flag) {
                if (check == null) {
                    break setup;
                }

                check = password;
            }

            // Login present and password null: one task sends the login name after the login
            // prompt and completes on the shell prompt.
            if (check == null) {
                TelnetTask shellTask = new TelnetTask(strings[7], this.loginPrompt, login, this.shellPrompt);
                shellTask.setTerminator(this.commandTerminator);
                shellTask.setStartPromptRegex(this.loginPromptRegex);
                shellTask.setEndPromptRegex(this.shellPromptRegex);
                shellTask.setRegexMatchLength(this.regexMatchLength);
                if (!flag) {
                    if (timeout > 0) {
                        shellTask.setStartPromptTimeout(timeout);
                        shellTask.setEndPromptTimeout(timeout);
                    }

                    shellTask.setDebug(this.telnet.getDebug());
                    shellTask.setDebugStream(this.telnet.getDebugStream());
                }

                this.script.addTask(shellTask);
            }
        }

        // A positive timeout is also set on the Telnet connection itself; -1 leaves its setting
        // unchanged.
        if (timeout > 0) {
            this.telnet.setTimeout(timeout);
        }

        // Head of the task queue, read before connecting, so the loop below starts from the first
        // login task.
        TelnetTask shellTask = this.script.firstTask;
        this.telnet.connect();
        TelnetTask status = shellTask;
        if (!flag) {
            TelnetSession session;
            // 等待除最后一个以外的登录任务完成
            waitTasks:
            {
                // Steps through the queue without waiting on the last task. It sleeps 500 ms until
                // the current task completes or an interrupt arrives, then throws if that task
                // timed out. It then moves on while a further task exists, or leaves when the
                // current task is the last one. An interrupt seen while moving on cancels the
                // current task and resets the flag.
                if (status != null) {
                    tasks:
                    while (true) {
                        TelnetTask probe;
                        if (shellTask != null) {
                            probe = shellTask;
                            if (!flag) {
                                if (!probe.isComplete() && !this.interrupted) {
                                    try {
                                        Thread.sleep(500L);
                                        continue;
                                    } catch (Exception ex) {
                                        if (!flag) {
                                            continue;
                                        }
                                    }
                                }

                                probe = shellTask;
                            }
                        } else {
                            probe = shellTask;
                        }

                        if (!flag) {
                            if (probe != null) {
                                probe = shellTask;
                                if (!flag) {
                                    if (probe.isTimedOut()) {
                                        // A timed-out intermediate task ends connect with this
                                        // exception, and the later tasks are not waited on.
                                        throw new TelnetTaskTimeoutException(shellTask);
                                    }

                                    shellTask = shellTask.next;
                                    probe = shellTask;
                                }
                            } else {
                                shellTask = shellTask.next;
                                probe = shellTask;
                            }
                        }

                        boolean stop = false;
                        int state;
                        probeNext:
                        {
                            if (!flag) {
                                if (probe == null) {
                                    state = 1;
                                    break probeNext;
                                }

                                // If the current task has no successor, it is the last one and is
                                // left to the final wait below.
                                probe = shellTask.next;
                            }

                            if (probe != null) {
                                stop = this.interrupted;
                                state = 0;
                            } else {
                                state = 1;
                            }
                        }

                        while (true) {
                            if (state == 0) {
                                if (stop) {
                                    state = 1;
                                    continue;
                                }

                                break;
                            }

                            session = this;
                            if (flag) {
                                break waitTasks;
                            }

                            // Interrupt while stepping: the task reached so far is cancelled and
                            // the flag is cleared so later calls start fresh.
                            stop = session.interrupted;
                            if (!flag) {
                                if (stop) {
                                    TelnetTask cancelled = shellTask;
                                    if (!flag) {
                                        if (cancelled != null) {
                                            this.debug(strings[4]);
                                            cancelled = shellTask;
                                            cancelled.cancel();
                                            this.debug(strings[6]);
                                        }
                                    } else {
                                        cancelled.cancel();
                                        this.debug(strings[6]);
                                    }

                                    this.interrupted = false;
                                }

                                break tasks;
                            }

                            state = 0;
                        }
                    }
                }

                session = this;
            }

            // Whatever the stepping loop did, the final wait is done on the script's last task.
            status = session.script.lastTask;
        }

        // 等待最后一个任务完成
        TelnetTask lastTask = status;
        if (!flag) {
            if (lastTask != null) {
                // Sleeps 500 ms at a time until the last task completes or interrupt() is called.
                // An interrupt cancels the task and clears the flag. A timeout is then reported as
                // TelnetTaskTimeoutException.
                while (true) {
                    boolean stopped;
                    if (lastTask != null) {
                        stopped = lastTask.isComplete();
                        if (!flag) {
                            if (!stopped) {
                                stopped = this.interrupted;
                                if (!flag) {
                                    if (!stopped) {
                                        try {
                                            Thread.sleep(500L);
                                            continue;
                                        } catch (Exception ex) {
                                            if (!flag) {
                                                continue;
                                            }
                                        }
                                    }

                                    stopped = this.interrupted;
                                }
                            } else {
                                stopped = this.interrupted;
                            }
                        }
                    } else {
                        stopped = this.interrupted;
                    }

                    if (stopped) {
                        TelnetTask cancelled = lastTask;
                        if (!flag) {
                            if (cancelled != null) {
                                cancelled = lastTask;
                                cancelled.cancel();
                            }
                        } else {
                            cancelled.cancel();
                        }

                        this.interrupted = false;
                    }

                    TelnetTask timedOut = lastTask;
                    if (!flag) {
                        if (timedOut == null) {
                            break;
                        }

                        timedOut = lastTask;
                    }

                    if (timedOut.isTimedOut()) {
                        throw new TelnetTaskTimeoutException(lastTask);
                    }

                    break;
                }
            }

            // Emptying the script here leaves the queue empty for the next send or sendWait, which
            // look only at their own task.
            this.debug(strings[3]);
            this.script.clear();
            this.debug(strings[5]);
        }
    }

    /**
     * -1 sets no task timeout and leaves the Telnet timeout unchanged, so each prompt wait is
     * bounded only by Telnet's own setting.
     */
    public synchronized void connect(String login, String password)
            throws TelnetException {
        this.connect(login, password, -1);

    }

    /**
     * Runs one command and returns the text received until the shell prompt. The task has no start
     * prompt, and its end prompt, regex flag and terminator come from the session fields.
     */
    public synchronized String send(String command, final long timeout)
            throws TelnetException {
        boolean flag = Telnet.controlFlag;
        TelnetTask task = new TelnetTask(null, command, this.shellPrompt);
        task.setTerminator(this.commandTerminator);
        task.setEndPromptRegex(this.shellPromptRegex);
        task.setRegexMatchLength(this.regexMatchLength);
        if (!flag) {
            // The command text goes to the debug stream, which is written only when debugging is
            // on.
            this.script.telnet.debug(command);
            // Only a positive timeout limits the wait for the shell prompt. Zero or negative means
            // the task waits without its own limit.
            if (timeout > 0L) {
                task.setEndPromptTimeout(timeout);
            }
        }

        this.script.addTask(task);

        boolean stopped;
        // Polls every 100 ms, ignoring pollingInterval. It leaves the loop when the task completes
        // or the interrupted flag is set. A Thread interrupt during the sleep just resumes
        // polling.
        while (true) {
            if (!task.isComplete()) {
                stopped = this.interrupted;
                if (flag) {
                    break;
                }
                if (!stopped) {
                    try {
                        Thread.sleep(100L);
                        continue;
                    } catch (InterruptedException ex) {
                        if (!flag) {
                            continue;
                        }
                    }
                }
            }
            stopped = this.interrupted;
            break;
        }

        if (!flag) {
            // An interrupt() call cancels the pending task and resets the flag.
            if (stopped) {
                task.cancel();
                this.interrupted = false;
            }

            if (flag) {
                String response = task.getResponse();
                this.script.clear();
                return response;
            }

            // A timed-out task is reported as an exception instead of returning a partial
            // response.
            stopped = task.isTimedOut();
        }
        if (stopped) {
            throw new TelnetTaskTimeoutException(task);
        }

        // The response comes from the task, and the script is cleared so the next command starts
        // with an empty queue.
        String response = task.getResponse();
        this.script.clear();
        return response;
    }

    /**
     * Not synchronized on purpose. connect, send and sendWait hold the session lock while polling,
     * so another thread must set the flag without that lock. The flag is only read by a call that
     * is waiting or by the next one.
     */
    public void interrupt() {
        this.interrupted = true;
        this.debug(strings[0]);
    }

    /**
     * -1 means no task timeout.
     */
    public synchronized String send(String command) throws TelnetException {
        return this.send(command, -1L);
    }

    /**
     * Waits for the given end prompt as literal text instead of the shell prompt.
     */
    public synchronized String sendWait(String command, String endPrompt,
                                        final long timeout)
            throws TelnetException {
        return this.sendWait(command, endPrompt, false, timeout);
    }

    /**
     * Same flow as send, but it completes on the caller's endPrompt and regex flag instead of the
     * shell prompt. It polls at pollingInterval. Useful when a command leads to a different
     * prompt, such as a confirmation question.
     */
    public synchronized String sendWait(String command, String endPrompt,
                                        boolean regex, final long timeout)
            throws TelnetException {
        boolean flag = Telnet.controlFlag;
        TelnetTask task = new TelnetTask(null, command, endPrompt);
        task.setEndPromptRegex(regex);
        task.setRegexMatchLength(this.regexMatchLength);
        if (!flag) {
            if (timeout > 0L) {
                task.setEndPromptTimeout(timeout);
            }
            // The terminator is set after the timeout, still before the task is queued, so it is
            // in place before the command is written.
            task.setTerminator(this.commandTerminator);
        }
        this.script.addTask(task);

        boolean stopped;
        while (true) {
            if (!task.isComplete()) {
                stopped = this.interrupted;
                if (flag) {
                    break;
                }

                if (!stopped) {
                    try {
                        // Polling uses the configurable interval; with the default of 100 ms, a 5
                        // s timeout allows about 50 checks.
                        Thread.sleep(this.pollingInterval);
                        continue;
                    } catch (InterruptedException ex) {
                        // A Thread interrupt during the sleep prints the trace and resumes
                        // polling. Only interrupt() stops the wait.
                        ex.printStackTrace();
                        if (!flag) {
                            continue;
                        }
                    }
                }
            }

            stopped = this.interrupted;
            break;
        }

        if (!flag) {
            if (stopped) {
                task.cancel();
                this.interrupted = false;
            }

            if (flag) {
                String response = task.getResponse();
                this.script.clear();
                return response;
            }

            stopped = task.isTimedOut();
        }
        if (stopped) {
            throw new TelnetTaskTimeoutException(task);
        }

        String response = task.getResponse();
        this.script.clear();
        return response;
    }

    /**
     * Literal end prompt, no timeout.
     */
    public synchronized String sendWait(String cmd, String rstr) throws TelnetException {
        return this.sendWait(cmd, rstr, false, -1L);
    }

    /**
     * No timeout; the regex flag is forwarded.
     */
    public synchronized String sendWait(String cmd, String rstr, boolean regex)
            throws TelnetException {
        return this.sendWait(cmd, rstr, regex, -1L);
    }

    /**
     * Writes the command and terminator through Telnet's output stream at once. It uses no task
     * and waits for no prompt, so the reply is not collected here.
     */
    public synchronized void sendNoWait(String command) throws IOException {
        ((TelnetOutputStream) this.telnet.getOutputStream()).println(command, this.commandTerminator);
    }

    /**
     * Writes the text as bytes with no terminator, then flushes. It encodes with the session
     * character set if one was given, else with the platform default.
     */
    public synchronized void sendRaw(String text) throws IOException {
        boolean flag = Telnet.controlFlag;
        TelnetOutputStream out = (TelnetOutputStream) this.telnet.getOutputStream();
        if (!flag) {
            if (this.characterSet != null) {
                out.write(text.getBytes(this.characterSet));
                out.flush();
                return;
            }
            out.write(text.getBytes());
        }
        if (flag) {
            out.write(text.getBytes(this.characterSet));
        }

        out.flush();
    }

    /**
     * 断开会话的telnet连接。
     */
    public synchronized void disconnect() throws TelnetException {
        // Closes the underlying Telnet connection; the script and prompt settings stay as they
        // are.
        this.telnet.disconnect();
    }

    /**
     * 获取登录提示符。
     */
    public synchronized String getLoginPrompt() {
        return this.loginPrompt;
    }

    /**
     * 获取密码提示符。
     */
    public synchronized String getPasswordPrompt() {
        return this.passwordPrompt;
    }

    /**
     * 获取shell提示符，默认为空字符串。
     */
    public synchronized String getShellPrompt() {
        return this.shellPrompt;
    }

    /**
     * 设置登录提示符，该提示符不作为正则表达式。
     */
    public synchronized void setLoginPrompt(String prompt) {
        this.setLoginPrompt(prompt, false);
    }

    /**
     * 设置登录提示符。
     *
     * @param prompt 登录提示符。
     * @param regex 表示该提示应该是一个正则表达式。
     */
    public synchronized void setLoginPrompt(String prompt, boolean regex) {
        // The new prompt and regex flag apply to tasks built by later connect calls; queued tasks
        // keep their copies.
        this.loginPrompt = prompt;
        this.loginPromptRegex = regex;
    }

    /**
     * 设置密码提示符，该提示符不作为正则表达式。
     */
    public synchronized void setPasswordPrompt(String prompt) {
        this.setPasswordPrompt(prompt, false);
    }

    /**
     * 设置密码提示符。
     *
     * @param prompt 密码提示符。
     * @param regex 表示该提示应该是一个正则表达式。
     */
    public synchronized void setPasswordPrompt(String prompt, boolean regex) {
        this.passwordPrompt = prompt;
        this.passwordPromptRegex = regex;
    }

    /**
     * 设置shell提示符，该提示符不作为正则表达式。
     */
    public synchronized void setShellPrompt(String prompt) {
        this.setShellPrompt(prompt, false);
    }

    /**
     * 设置shell提示符。
     *
     * @param prompt shell提示符。
     * @param regex 表示该提示应该是一个正则表达式。
     */
    public synchronized void setShellPrompt(String prompt, boolean regex) {
        this.shellPrompt = prompt;
        this.shellPromptRegex = regex;
    }

    /**
     * 设置正则表达式匹配的长度。
     * 默认情况下，这是20个字符。
     */
    public synchronized void setRegexMatchLength(int length) {
        // Copied into each task at creation, so it affects later calls only.
        this.regexMatchLength = length;
    }

    /**
     * 获得正则表达式匹配的长度。
     * 默认情况下，这是20个字符。
     */
    public synchronized int getRegexMatchLength() {
        return this.regexMatchLength;
    }

    /**
     * 设置等待响应时的轮询间隔。
     * 默认为100毫秒。
     */
    public synchronized void setPollingInterval(int interval) {
        this.pollingInterval = interval;
    }

    /**
     * 获取等待响应时的轮询间隔。
     * 默认为100毫秒。
     */
    public synchronized int getPollingInterval() {
        return this.pollingInterval;
    }

    /**
     * These debug members delegate to Telnet. connect and the send methods copy the Telnet debug
     * flag and stream into the tasks they build.
     */
    public synchronized boolean isDebug() {
        return this.telnet.getDebug();
    }

    public synchronized void debug(String message) {
        this.telnet.debug(message);
    }

    public synchronized void setDebug(boolean debug) {
        this.telnet.setDebug(debug);
    }

    public synchronized void setDebugStream(PrintStream stream) {
        this.telnet.setDebugStream(stream);
    }

    public synchronized PrintStream getDebugStream() {
        return this.telnet.getDebugStream();
    }

    public synchronized String getCommandTerminator() {
        return this.commandTerminator;
    }

    /**
     * Used by the next task or sendNoWait; tasks already queued keep their own terminator.
     */
    public synchronized void setCommandTerminator(String terminator) {
        this.commandTerminator = terminator;
    }

    public synchronized int getPort() {
        return this.telnet.getPort();
    }

    public synchronized String getHostname() {
        return this.telnet.getHostname();

    }

    /**
     * Delegates to Telnet; the new host and port are held there.
     */
    public synchronized void setHostname(String hostname) {
        this.telnet.setHostname(hostname);
    }

    public synchronized void setPort(int port) {
        this.telnet.setPort(port);
    }

    public synchronized void addTelnetListener(TelnetListener listener) {
        this.telnet.addTelnetListener(listener);
    }

    public synchronized void removeTelnetListener(TelnetListener listener) {
        this.telnet.removeTelnetListener(listener);
    }


    /**
     * Sleeps while holding the session lock, so other synchronized calls on this session block
     * until it returns. Interruption is swallowed.
     */
    public synchronized void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {

        }
    }

    public synchronized Telnet getTelnet() {
        return this.telnet;
    }

    /**
     * Refuses every option the peer proposes; installed by the constructor unless addListener is
     * false.
     */
    class TelnetSessionListener extends TelnetAdapter {
        private TelnetSession session;

        TelnetSessionListener(TelnetSession session) {
            this.session = session;
        }

        @Override
        public void doOption(DoOptionEvent event) {
            // A DO request is answered with WONT.
            TelnetSession.this.telnet.sendWontOption(event.getOption());
        }

        @Override
        public void willOption(WillOptionEvent event) {
            // A WILL offer is answered with DONT.
            TelnetSession.this.telnet.sendDontOption(event.getOption());
        }
    }

    /**
     * Nine strings filled once by the static block; the class reads entries 0 and 2 to 8.
     */
    private static final String[] strings;

    static {
        // Each pass takes the current encoded string and XORs each character with one of five
        // fixed keys, chosen by position mod 5. It interns the result and stores it at the current
        // index. The key variable then selects the next string and slot.
        String[] decoded = new String[9];
        int index = 0;
        String string = "";
        int key = -1;

        decode:
        while (true) {
            int current = key;
            char[] ignored = string.toCharArray();
            int length = ignored.length;

            for (int i = 0; length > i; ++i) {
                char[] ex = ignored;
                int c = i;
                char ch = ignored[i];
                byte switcher;
                switch (i % 5) {
                    case 0:
                        switcher = 14;
                        break;
                    case 1:
                        switcher = 106;
                        break;
                    case 2:
                        switcher = 39;
                        break;
                    case 3:
                        switcher = 77;
                        break;
                    default:
                        switcher = 37;
                }

                ex[c] = (char) (ch ^ switcher);
            }

            String value = (new String(ignored)).intern();
            // Key starts at -1, so the default branch fills slot 0 first. Cases 0 to 6 then fill
            // slots 1 to 7 in order, and case 7 fills slot 8, publishes the array and ends the
            // loop.
            switch (current) {
                case 0:
                    decoded[index] = value;
                    key = 1;
                    index = 2;
                    string = "";
                    continue;
                case 1:
                    decoded[index] = value;
                    key = 2;
                    index = 3;
                    string = "";
                    continue;
                case 2:
                    decoded[index] = value;
                    key = 3;
                    index = 4;
                    string = "";
                    continue;
                case 3:
                    decoded[index] = value;
                    key = 4;
                    index = 5;
                    string = "";
                    continue;
                case 4:
                    decoded[index] = value;
                    key = 5;
                    index = 6;
                    string = "";
                    continue;
                case 5:
                    decoded[index] = value;
                    key = 6;
                    index = 7;
                    string = "";
                    continue;
                case 6:
                    decoded[index] = value;
                    key = 7;
                    index = 8;
                    string = "";
                    continue;
                case 7:
                    decoded[index] = value;
                    strings = decoded;
                    break decode;
                default:
                    decoded[index] = value;
                    key = 0;
                    index = 1;
                    string = "";
            }
        }
    }
}
