package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Checks;
import com.elrorio.util.Time;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Simplified facaded API to {@link Ssh} for simple
 * terminal interaction over an SSH connection.
 *
 * Interface provided is similar to a conventional terminal
 * where commands are sent over a command shell with output received.
 *
 * As such, method arguments comprise both the command
 * to send as well as the expected shell prompt.
 *
 * Use it to create shell interaction.
 */
public class SshSession {

   private static final String DEFAULT_SHELL_PROMPT = "$"; 
   private static final String DEFAULT_COMMAND_TERMINATOR = "\n";
   private static final int DEFAULT_POLLING_INTERVAL = 100;
   private static final int DEFAULT_REGEX_MATCH_LENGTH = 20;

   /**
    * Ssh client used by session to send commands
    */
   private Ssh ssh;

   /**
    * Command prompt expected at beginning of output
    */
   private String shellPrompt;

   /**
    * If the shell prompt uses regular expressions or not
    */
   private boolean shellPromptRegex;

   /**
    * Number of additional characters from original command prompt to match against
    * response, in case command echoing is turned on and expected command prompt
    * must be reimplemented.
    */
   private int regexMatchLength;

   /**
    * Terminating character applied to end of command sent (e.g. carriage return ('\n')).
    * This will vary based on the particular remote host system.
    */
   private String commandTerminator;

   /**
    * Character set to use when encoding and decoding command and responses.
    * If not specified, raw input is encoded as UTF-8.
    */
   private String characterSet;

   /**
    * Time interval in milliseconds at which to poll for command completion,
    * as indicated by command prompt
    */
   private int pollingInterval;

   /**
    * Whether operation was interrupted or not.
    *
    * Methods accepting command input operations provide a timeout
    * option which specifies the amount of time given for the command
    * to complete.
    *
    * <p>Further, a user may interject the operation prematurely
    * by invoking the {@link #interrupt()}
    */
   private volatile boolean interrupted;

   /**
    * Output stream used to send commands
    */
   private OutputStream outputStream;

   //------------------------------------------------------------------
   //  Constructor Methods
   //------------------------------------------------------------------

   /**
    * Constructs an ssh session with the specified client,
    * command prompt, and polling interval.
    *
    * @param ssh {@link #ssh}
    * @param commandPrompt {@link #shellPrompt}
    * @param commandPromptRegex {@link #shellPromptRegex}
    * @param regexMatchLength {@link #regexMatchLength}
    * @param commandTerminator {@link #commandTerminator}
    * @param characterSet {@link #characterSet}
    * @param pollingInterval {@link #pollingInterval}
    */
   public SshSession(Ssh ssh, String commandPrompt, boolean commandPromptRegex, int regexMatchLength, String commandTerminator, String characterSet, int pollingInterval) {
      Checks.checkNotNull(ssh);
      this.ssh = ssh;
      Checks.checkNotNull(commandPrompt);
      this.shellPrompt = commandPrompt;
      this.shellPromptRegex = commandPromptRegex;
      this.regexMatchLength = regexMatchLength;
      Checks.checkNotNull(commandTerminator);
      this.commandTerminator = commandTerminator;
      this.characterSet = characterSet;
      this.pollingInterval = pollingInterval;
   }

   /**
    * Construct an ssh session with the specified client
    * using the default command prompt and polling interval
    * of {@link #DEFAULT_SHELL_PROMPT} and {@link #DEFAULT_POLLING_INTERVAL} respectively.
    *
    * @param sshParams ssh parameters
    * @param ssh {@link #ssh}
    */
   public SshSession(SshParameters sshParams, Ssh ssh) {
      this(ssh, DEFAULT_SHELL_PROMPT, false, DEFAULT_REGEX_MATCH_LENGTH, DEFAULT_COMMAND_TERMINATOR, null, DEFAULT_POLLING_INTERVAL);
   }

   /**
    * Constructs an ssh session with the specified parameters
    *
    * @param sshParameters parameters used to set fields of an ssh client
    */
   public SshSession(SshParameters sshParameters) {
      this(sshParameters, new Ssh(sshParameters));
   }

   /**
    * Constructs an ssh session with the specified parameters
    *
    * @param host host to connect to
    * @param port destination port
    * @param user login user
    * @param password login password
    */
   public SshSession(String host, int port, String user, String password) {
      this(new SshParameters(host, port, user, password));
   }

   /**
    * Constructs an ssh session for the specified host with user authentication.
    *
    * @param host  host to connect to
    * @param user  login user
    * @param password login password
    */
   public SshSession(String host, String user, String password) {
      this(host, 22, user, password);
   }

   //------------------------------------------------------------------
   //  Accessor Methods
   //------------------------------------------------------------------

   /**
    * Returns ssh client used by session
    *
    * @return ssh client
    */
   public synchronized Ssh getSsh() {
      return ssh;
   }

   /**
    * Sets the ssh client to be used with this session
    *
    * @param ssh new client to use
    */
   public synchronized void setSsh(Ssh ssh) {
      Checks.checkNotNull(ssh);
      this.ssh = ssh;
   }

   /**
    * Returns the command prompt pattern matched against all prompt
    * for all session commands
    *
    * @return expected command prompt
    */
   public synchronized String getShellPrompt() {
      return shellPrompt;
   }

   /**
    * Set the command prompt to expect during command processing.
    * If the prompt is to be interpreted as a regular expression,
    * use the {@link #setShellPrompt(String, boolean)} method instead.
    *
    * @param shellPrompt command prompt to expect during command processing
    */
   public synchronized void setShellPrompt(String shellPrompt) {
      setShellPrompt(shellPrompt, false);
   }

   /**
    * Sets the shell prompt that will be expected during session command processing.
    * If the prompt pattern is to be interpreted as a regular expression, set this flag to <code>true</code>.
    * Otherwise, set flag to <code>false</code> and the task will attempt to match the {@link #regexMatchLength}
    * number of additional characters of the declared prompt pattern.
    *
    * @param shellPrompt       prompt pattern to expect during command session
    * @param shellPromptRegex  interpret prompt as a  regular expression
    */
   public synchronized void setShellPrompt(String shellPrompt, boolean shellPromptRegex) {
      Checks.checkNotNull(shellPrompt);
      this.shellPrompt = shellPrompt;
      this.shellPromptRegex = shellPromptRegex;
   }

   /**
    * Returns command terminator string used to determine end of command input.
    *
    * @return command terminator string
    */
   public synchronized String getCommandTerminator() {
      return commandTerminator;
   }

   /**
    * Sets string used to determine end of command input when sending a command.
    * For example this could be carriage return ('\n').  This setting
    * is system dependent.
    *
    * @param commandTerminator string to be used to determine the end of command input
    */
   public synchronized void setCommandTerminator(String commandTerminator) {
      Checks.checkNotNull(commandTerminator);
      this.commandTerminator = commandTerminator;
   }

   /**
    * Returns flag that determines whether to filter out command echoing from input data.
    *
    * @return whether to filter out command echoing from input data
    */
   public synchronized boolean getEcho() {
      return ssh.getEcho();
   }

   /**
    * Sets flag that determines whether to filter out command echoing from input data.
    *
    * @param echo whether to filter out command echoing from input data
    */
   public synchronized void setEcho(boolean echo) {
      ssh.setEcho(echo);
   }

   /**
    * Returns the length of characters from the shell prompt to attempt matching against
    * the response.  See {@link com.elrorio.inet.ssh.SshTask#setRegexMatchLength(int)} for more detail.
    *
    * @return length of characters from the shell prompt to attempt matching against the response
    */
   public synchronized int getRegexMatchLength() {
      return regexMatchLength;
   }

   /**
    * Sets length of characters from the shell prompt to attempt matching against the
    * response.  See {@link com.elrorio.inet.ssh.SshTask#setRegexMatchLength(int)} for more detail.
    *
    * @param regexMatchLength length of characters from the shell prompt to attempt matching against the response
    */
   public synchronized void setRegexMatchLength(int regexMatchLength) {
      this.regexMatchLength = regexMatchLength;
   }

   /**
    * Returns character set declared for client input.
    *
    * @return character set name
    */
   public synchronized String getCharacterSet() {
      return characterSet;
   }

   /**
    * Sets character set to use to encode and decode
    * command input and output.
    *
    * @param characterSet character set to use to encode and decode client input and output.
    */
   public synchronized void setCharacterSet(String characterSet) {
      this.characterSet = characterSet;
   }

   /**
    * Returns number of milliseconds at which polling occurs to attempt
    * finding the end command prompt, signifying the end of the command
    * result output.
    *
    * @return milliseconds between attempts to find the end command prompt
    */
   public synchronized int getPollingInterval() {
      return pollingInterval;
   }

   /**
    * Sets number of milliseconds to wait between attempts to find the command
    * prompt at the end of the command result.
    *
    * @param pollingInterval milliseconds between attempts to find the end command prompt
    */
   public synchronized void setPollingInterval(int pollingInterval) {
      this.pollingInterval = pollingInterval;
   }

   /**
    * Returns whether to print out low level SSH input and output information.
    *
    * @return whether to print out low level SSH input and output information with the result
    */
   public synchronized boolean getDebug() {
      return ssh.getDebug();
   }

   /**
    * Sets the flag that determines whether to print low level SSH input and output information.
    *
    * @param debug whether to print low level SSH input and output information
    */
   public synchronized void setDebug(boolean debug) {
      ssh.setDebug(debug);
   }

   /**
    * Sets print stream used to write debugging messages
    *
    * @param stream print stream used to write debugging messages
    */
   public synchronized void setDebugStream(PrintStream stream) {
      ssh.setDebugStream(stream);
   }

   /**
    * Returns the print stream to which debugging messages are written
    *
    * @return the print stream to which debugging messages are written
    */
   public synchronized PrintStream getDebugStream() {
      return ssh.getDebugStream();
   }

   /**
    * Add a listener to this session's ssh client
    *
    * @param sshListener Ssh client listener
    */
   public synchronized void addSshListener(SshListener sshListener) {
      ssh.addSshListener(sshListener);
   }

   /**
    * Remove an Ssh client listener from this session.
    *
    * @param sshListener Ssh client listener
    */
   public synchronized void removeSshListener(SshListener sshListener) {
      ssh.removeSshListener(sshListener);
   }

   //------------------------------------------------------------------
   //  Ssh Operations
   //------------------------------------------------------------------

   /**
    * Connects ssh client and awaits initial command prompt.
    *
    * @param timeout amount of time allocated for connect and initial prompt.
    * @throws SshException if an error occurs during connect
    */
   public synchronized void connect(int timeout) throws SshException {
      SshTask connectTask = createTask(shellPrompt, null, shellPrompt, shellPromptRegex, timeout);

      SshScript script = new SshScript(ssh);
      script.addTask(connectTask);

      if (SshScriptEvent.state == 0) {
         if (timeout > 0) ssh.setTimeout(timeout);
         ssh.connect();

         outputStream = ssh.getOutputStream();

         try {
            awaitTask(connectTask);
         } finally {
            releaseScript(script);
         }
      }
   }

   /**
    * Connects ssh client and awaits initial command prompt.
    *
    * @throws SshException if an error occurs during connect
    */
   public synchronized void connect() throws SshException {
      connect(0);
   }

   /**
    * Gracefully disconnect from ssh server
    */
   public synchronized void disconnect() {
      ssh.disconnect();
   }

   /**
    * Sends the keystroke representation of the supplied string.
    *
    * @param s string representation of keystrokes
    * @throws IOException if error occurs during IO operation
    */
   public synchronized void sendRaw(String s) throws IOException {
      OutputStream os = outputStream;

      byte[] b;
      if (SshScriptEvent.state == 0) {
         if (characterSet != null) {
            b = s.getBytes(Charset.forName(characterSet));
         } else {
            b = s.getBytes(StandardCharsets.UTF_8);
         }
      } else {
         b = characterSet.getBytes(StandardCharsets.UTF_8);
      }
      os.write(b);
      outputStream.flush();
   }

   /**
    * Type a command without waiting for output.  This command is
    * useful when the input is a terminating command which will not return
    * control.
    *
    * @param command command to type
    * @throws IOException if error occurs during IO operation
    */
   public synchronized void sendNoWait(String command) throws IOException {
      sendRaw(command + commandTerminator);
   }

   /**
    *
    * Enters the command and awaits the result.
    *
    * @param command command to send
    * @param prompt expected prompt after command response.  Can be a regular expression.
    * @param regexPrompt indicates that the prompt is a regular expression
    * @param timeout time allowed for the prompts, applied only when positive
    * @return command response
    * @throws SshException if an error occurs during operation
    */
   public synchronized String sendWait(String command, String prompt, boolean regexPrompt, long timeout) throws SshException {
      SshTask commandTask = createTask(null, command, prompt, regexPrompt, timeout);

      SshScript script = new SshScript(ssh);
      script.addTask(commandTask);

      try {
         awaitTask(commandTask);
         return commandTask.getResponse();
      } finally {
         releaseScript(script);
      }
   }

   /**
    * Enters the command and awaits the result.
    *
    * @param command command to send
    * @param prompt expected prompt after command response
    * @param timeout time allowed for the prompts, applied only when positive
    * @throws SshException if an error occurs during operation
    */
   public synchronized String sendWait(String command, String prompt, long timeout) throws SshException {
      return sendWait(command, prompt, false, timeout);
   }

   public synchronized String sendWait(String command, String prompt, boolean regexPrompt) throws SshException {
      return sendWait(command, prompt, regexPrompt, -1);
   }

   public synchronized String sendWait(String command, String prompt) throws SshException {
      return sendWait(command, prompt, false);
   }

   public synchronized String send(String command, String prompt) throws SshException {
      return sendWait(command, prompt);
   }

   public synchronized String send(String command, long timeout) throws SshException {
      return sendWait(command, shellPrompt, shellPromptRegex, timeout);
   }

   public synchronized String send(String command) throws SshException {
      return send(command, 0);
   }

   /**
    * Interrupts operation on the current thread.
    */
   public void interrupt() {
      interrupted = true;
   }

   //------------------------------------------------------------------
   //  Helper Methods
   //------------------------------------------------------------------
   private SshTask createTask(String startPrompt, String command, String endPrompt, boolean regexPrompts, long timeout) {
      SshTask commandTask = new SshTask(startPrompt, command, endPrompt);
      commandTask.setStartPromptRegex(regexPrompts);
      commandTask.setEndPromptRegex(regexPrompts);
      commandTask.setRegexMatchLength(regexMatchLength);
      commandTask.setTerminator(commandTerminator);
      commandTask.setCharacterSet(characterSet);

      if (SshScriptEvent.state == 0) {
         if (timeout > 0) {
            commandTask.setStartPromptTimeout(timeout);
            commandTask.setEndPromptTimeout(timeout);
         }

         commandTask.setDebug(ssh.getDebug());
         commandTask.setDebugStream(ssh.getDebugStream());
      }

      return commandTask;
   }

   private void awaitTask(SshTask task) throws SshTaskTimeoutException {
      int state = SshScriptEvent.state;

      // wait until task is complete or the user interrupts
      boolean interrupted;
      while (!task.isComplete()
              && !(interrupted = this.interrupted)
              && state == 0) {
         Time.millis(pollingInterval).sleepSafe();
      }

      interrupted = this.interrupted;
      if (state == 0) {
         if (interrupted) {
            task.cancel();
            this.interrupted = false;
         }

         interrupted = task.isTimedOut();
      }

      if (interrupted) {
         throw new SshTaskTimeoutException(task);
      }
   }

   private void releaseScript(SshScript script) {
      script.clear();
      ssh.removeSshListener(script);
   }
}
