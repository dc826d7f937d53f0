/*
 * Drives a client session with a Usenet news server over one socket, using NNTP. connect() opens
 * the socket, either directly or through a proxy, reads the greeting, logs in when a username is
 * set and sends a mode command. Every later request goes through issueCommand(), which writes one
 * command line, reads one reply line and records that line in serverResponse. Callers split the
 * reply with code() and message() and then read any multi-line data from the same reader, so each
 * request must consume its data before the next command goes out. Group selection and the article
 * cursor live in currentNewsgroup, newsgroupName and articleCursorActive, and registered listeners
 * are told about connects, retrievals, posts and progress. Calls that talk to the server hold the
 * instance lock, except issueCommand and the ranged getArticleHeaders(int, int).
 */
package com.elrorio.inet.nntp;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.util.TimedSocket;
import com.elrorio.util.EnvironmentCheck;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p/>
 * Class for transfering Usenet news using the Network News Transport Protocol.
 * </p><p>
 * A NNTP object connects to a NNTP server, tracks the current state of the
 * protocol and implements commands the protocol supports.
 * </p><p>
 * <b>Timeouts:</b>  The connection timeout, which is used when opening the
 * connection to the server, can be set by calling setTimeout().  The default
 * timeout is 30 seconds.
 * </p>
 */
public class Nntp implements Serializable
{
   //--- Constants --------------------------------------------------------------

   public static final int
            CMD_AUTHUSER = 0,
            CMD_AUTHPASS = 1,
            CMD_LIST = 2,
            CMD_NEWGROUPS = 3,
            CMD_NEWNEWS = 4,
            CMD_GROUP = 5,
            CMD_HEAD = 6,
            CMD_BODY = 7,
            CMD_ARTICLE = 8,
            CMD_STAT = 9,
            CMD_NEXT = 10,
            CMD_LAST = 11,
            CMD_POST = 12,
            CMD_QUIT = 13,
            CMD_HELP = 14,
            SCMD_IHAVE = 15,
            SCMD_SLAVE = 16,
            MODE = 17,
            XOVER = 18;

   private static final byte CR_BYTE = (byte) '\r';
   private static final byte LF_BYTE = (byte) '\n';
   private static final byte DOT_BYTE = (byte) '.';
   /**
    * Indexed by the CMD_*, SCMD_*, MODE and XOVER constants above, which run from 0 to 18, so this
    * array's 19 entries must stay in the same order as those values.
    */
   private static final String[] COMMANDS;
   /**
    * Appended to every command line in issueCommand, so it ends each request the server receives.
    */
   private static final String commandTerminator;
   /**
    * Messages and protocol fragments, looked up by index. Index 0 is the I/O failure message, 1
    * the no-group-selected message, 2 the prefix for an unparsable reply, 3 the SimpleDateFormat
    * pattern, 4 the unknown-host message, 5 the argument after the mode command, 6 the bytes
    * written after a posted article, and 7 the command terminator.
    */
   private static final String[] DECODED_STRINGS;
   /**
    * Runs once at class load and fills every string constant above before any instance can use
    * COMMANDS or the terminator. Each value comes from running toDeobChars and then deob1 over a
    * literal.
    */
   static
   {
      // the strings are stored encoded and decoded once when the class is loaded
      DEFAULT_PROXY_TYPE = deob1(toDeobChars(""));
      DECODED_STRINGS = new String[]
               {
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
               };
      COMMANDS = new String[]
               {
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
                 deob1(toDeobChars("")),
               };
      // Must run after DECODED_STRINGS is filled, because it reads entry 7 of that array.
      commandTerminator = new String(DECODED_STRINGS[7]);
   }

   /**
    * Named reply codes for callers. The methods below mostly compare against the thresholds 300,
    * 400 and 500, but postArticle tests 350, 381, 450 and 480 literally. Those four equal
    * RESPONSE_CONTINUE_AUTH, RESPONSE_AUTH_FAILED_OLD, RESPONSE_AUTH_FAILED and
    * RESPONSE_AUTH_FAILED_OLD2.
    */
   public static final int
            RESPONSE_HELP = 100,
            RESPONSE_DEBUG = 199,
            RESPONSE_OK_POSTING_ALLOWED = 200,
            RESPONSE_OK_POSTING_NOT_ALLOWED = 201,
            RESPONSE_SLAVE_NOTED = 202,
            RESPONSE_CLOSING_CONNECTION = 205,
            RESPONSE_GROUP_SELECTED = 211,
            RESPONSE_ARTICLE_RETRIEVED_HEAD_AND_BODY_FOLLOW = 220,
            RESPONSE_ARTICLE_RETRIEVED_HEAD_FOLLOWS = 221,
            RESPONSE_ARTICLE_RETRIEVED_BODY_FOLLOWS = 222,
            RESPONSE_ARTICLE_RETRIEVED_REQUEST_TEXT_SEPARATELY = 223,
            RESPONSE_ARTICLE_LIST_BY_MESSAGE_ID_FOLLOWS = 230,
            RESPONSE_NEW_NEWSGROUP_LIST_FOLLOWS = 231,
            RESPONSE_ARTICLE_TRANSFERRED_OK = 235,
            RESPONSE_ARTICLE_POSTED_OK = 240,
            RESPONSE_AUTH_OK = 250,
            RESPONSE_AUTH_OK_OLD = 281,
            RESPONSE_SEND_ARTICLE_TO_TRANSFER = 335,
            RESPONSE_SEND_ARTICLE_TO_POST = 340,
            RESPONSE_CONTINUE_AUTH = 350,
            RESPONSE_AUTH_FAILED_OLD = 381,
            RESPONSE_SERVICE_DISCONTINUED = 400,
            RESPONSE_NO_SUCH_NEWSGROUP = 411,
            RESPONSE_NO_NEWSGROUP_SELECTED = 412,
            RESPONSE_NO_CURRENT_ARTICLE_SELECTED = 420,
            RESPONSE_NO_NEXT_ARTICLE = 421,
            RESPONSE_NO_PREVIOUS_ARTICLE = 422,
            RESPONSE_NO_SUCH_ARTICLE_NUMBER = 423,
            RESPONSE_NO_SUCH_ARTICLE_FOUND = 430,
            RESPONSE_ARTICLE_NOT_WANTED = 435,
            RESPONSE_TRANSFER_FAILED = 436,
            RESPONSE_ARTICLE_REJECTED = 437,
            RESPONSE_POSTING_NOT_ALLOWED = 440,
            RESPONSE_POSTING_FAILED = 441,
            RESPONSE_AUTH_FAILED = 450,
            RESPONSE_POSTING_REJECTED = 452,
            RESPONSE_AUTH_FAILED_OLD2 = 480,
            RESPONSE_POSTING_REJECTED_OLD = 482,
            RESPONSE_COMMAND_NOT_RECOGNIZED = 500,
            RESPONSE_COMMAND_SYNTAX_ERROR = 501,
            RESPONSE_PERMISSION_DENIED = 502,
            RESPONSE_PROGRAM_FAULT = 503;

   //--- Members ----------------------------------------------------------------

   private boolean articleCursorActive = false;
   /**
    * Checked by debug(); turning it on echoes every command and reply line to debugStream.
    */
   private boolean debugEnabled = false;
   /**
    * Created by connect(). Before that, reader and writer are null, so a command fails inside
    * issueCommand with a NullPointerException, which issueCommand wraps in an NntpException.
    */
   protected BufferedReader reader;
   protected BufferedOutputStream writer;
   /**
    * Read only by connect(), so changing it affects the next connection and not one already open.
    */
   protected int port = 119;
   /**
    * Milliseconds, passed to TimedSocket.getSocket when the socket is opened.
    */
   protected int timeout = 30000;
   /**
    * Set by setNewsgroup(). Most article methods refuse to run while this is null.
    */
   private NntpNewsgroup currentNewsgroup;
   private Socket socket;
   protected String hostname, username, password;
   /**
    * The name last passed to setNewsgroup(). The date-based header query sends it as its group
    * argument.
    */
   private String newsgroupName;
   /**
    * Listeners receive the fire* events. The field is transient, so it is not written when the
    * object is serialized.
    */
   private transient Vector listeners = new Vector();
   /**
    * Every reply line read by issueCommand() is appended here in order. It grows with each command
    * until disconnect() clears it.
    */
   protected Vector serverResponse = new Vector();
   private transient PrintStream debugStream = System.out;
   /**
    * Used both as the initial proxyPort and by clearProxySettings().
    */
   private static final int DEFAULT_PROXY_PORT = 1080;
   private static final String DEFAULT_PROXY_TYPE;
   /**
    * A null value means no proxy is configured, and connect() then opens a direct socket.
    */
   private String proxyHost = null;
   private int proxyPort = DEFAULT_PROXY_PORT;
   private String proxyUsername = null;
   private String proxyPassword = null;
   private String proxyType = DEFAULT_PROXY_TYPE;

   //--- Constructors -----------------------------------------------------------
   public Nntp()
   {
      // All the other constructors chain here through this(). When the environment check reports
      // invalid, construction fails with a RuntimeException that carries the check's message.
      EnvironmentCheck environmentCheck = new EnvironmentCheck();
      if (!environmentCheck.isValid())
      {
         throw new RuntimeException(environmentCheck.getMessage());
      }
   }

   public Nntp(String hostname, String username, String password)
   {
      // Only stores the credentials. Nothing is sent until connect(), which logs in with them when
      // username is not null.
      this();
      this.hostname = hostname;
      this.username = username;
      this.password = password;
   }

   public Nntp(String hostname)
   {
      this();
      this.hostname = hostname;
   }

   //--- Public Methods ---------------------------------------------------------
   public String getResponseString()
   {
      // With NntpException.controlFlag false, this returns the newest reply line recorded by
      // issueCommand(), or null when nothing has been recorded since the last disconnect().
      synchronized (this)
      {
         Object o = serverResponse;
         if (!NntpException.controlFlag)
         {
            if (serverResponse.size() <= 0)
            {
               return null;
            }
            o = serverResponse.lastElement();
         }
         return (String) o;
      }
   }

   public Enumeration getResponseStrings()
   {
      // Enumerates every recorded reply line, oldest first. disconnect() empties the list.
      return serverResponse.elements();
   }

   public void connect() throws NntpException
   {
      // Reads the shared flag once, before taking the lock, so the value stays fixed for the whole
      // connect.
      boolean b = NntpException.controlFlag;
      synchronized (this)
      {
         String serverGreeting;
         try
         {
            // Open the socket, through the proxy when one is set.
            if (!b && proxyHost == null)
            {
               // Direct connection: host, port and timeout only. The proxy fields are not used on
               // this path.
               socket = TimedSocket.getSocket(hostname, port, timeout);
            }
            else
            {
               // The proxy path passes the proxy host, port, credentials and type, along with the
               // target host and port.
               socket = TimedSocket.getSocket(hostname, port, timeout, proxyHost, proxyPort, proxyUsername, proxyPassword, this.proxyType);
            }


            // Streams setup
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer = new BufferedOutputStream(socket.getOutputStream());

            // Server greeting
            serverGreeting = reader.readLine();
            debug(serverGreeting);
            if (!b)
            {
               // Exit if an error occured with the connection
               if (code(serverGreeting) >= 400)
               {
                  throw new NntpException(message(serverGreeting));
               }
            }
            // Authenticate yourself.
            if (!b)
            {
               // Login happens only when a username was set. A null username skips it.
               if (username != null)
               {
                  authenticate(this.username, password);
               }
               // set the mode; a failure here is only printed
               try
               {
                  // The mode command's reply is not checked, and any exception from it is only
                  // printed, so the connect still succeeds.
                  issueCommand(COMMANDS[MODE] + DECODED_STRINGS[5]);
               }
               catch (Exception ex)
               {
                  ex.printStackTrace();
               }
            }
         }
         catch (UnknownHostException e)
         {
            // Caught before the general IOException case, so an unresolved host gets its own
            // message and no close is attempted.
            throw new NntpException(DECODED_STRINGS[4], e);
         }
         catch (IOException e)
         {
            // Closes the socket opened above, so a failed handshake does not leave the connection
            // open.
            closeSocket();
            throw new NntpException(DECODED_STRINGS[0], e);
         }
         catch (NntpException e)
         {
            closeSocket();
            throw e;
         }
         // Listeners hear of the connection only after the greeting and login have passed. The
         // call runs while the lock is still held.
         fireNntpConnected();
      }
   }

   // a connect that failed after the socket was opened
   private void closeSocket()
   {
      // Swallows every exception, including a close on a socket that was never assigned, so the
      // caller's original exception is the one that propagates.
      try
      {
         socket.close();
      }
      catch (Exception e)
      {
      }
   }

   public void disconnect()
   {
      synchronized (this)
      {
         // Each stream is closed in its own try, so a failure on one does not skip the others.
         // This also lets disconnect() run on an instance that never connected.
         try
         {
            reader.close();
         }
         catch (Exception e)
         {

         }
         try
         {
            writer.close();
         }
         catch (Exception e)
         {
         }
         try
         {
            socket.close();
         }
         catch (Exception e)
         {
         }
         // Dropping the reply history makes getResponseString() return null until the next
         // command.
         serverResponse.removeAllElements();

         // Fired even when the closes failed, so listeners always get a disconnect notice from
         // this method.
         fireNntpDisconnected();
      }
   }

   public void setHostname(String value)
   {
      synchronized (this)
      {
         // Used only at the next connect().
         hostname = value;
      }
   }

   public String getHostname()
   {
      return hostname;
   }

   public void setPort(int value)
   {
      // Not synchronized, and read only by connect().
      port = value;
   }

   public int getPort()
   {
      return port;
   }

   public Enumeration getNewsgroups() throws NntpException
   {
      boolean b = NntpException.controlFlag;
      synchronized (this)
      {
         try
         {
            // Sends the list command. A reply code of 400 or more ends the call before any data is
            // read.
            String serverGreeting = issueCommand(COMMANDS[CMD_LIST]);
            if (code(serverGreeting) >= 400)
               throw new NntpException(message(serverGreeting));

            Vector newsgroupList = new Vector();
            // Reads one group line per pass and stops at the first empty line.
            String s = reader.readLine();
            do
            {
               if (s.equals(""))
                  break;

               // Each line is parsed into an NntpNewsgroup before it is counted.
               NntpNewsgroup newsgroup = new NntpNewsgroup(s);
               // The progress count is the number of groups already collected, so the first event
               // reports 0, the second 1, and so on.
               fireNntpProgress(newsgroupList.size());
               if (b)
                  break;

               newsgroupList.addElement(newsgroup);
               s = reader.readLine();
            } while (!b);

            return newsgroupList.elements();
         }
         catch (IOException e)
         {
            // An I/O failure leaves the stream in an unknown state, so the connection is closed
            // before the error is reported.
            disconnect();
            throw new NntpException(DECODED_STRINGS[0], e);
         }
         catch (Exception e)
         {
            // An NntpException thrown inside the try also lands here and is rebuilt from its
            // message alone. Its cause is lost and the connection stays open.
            throw new NntpException(e.getMessage());
         }

      }
   }

   public Enumeration getNewsgroups(Date date) throws NntpException
   {
      boolean b = NntpException.controlFlag;
      synchronized (this)
      {
         try
         {
            // The new-groups command followed by the date formatted with the pattern from
            // formatDate(). The rest works like the parameterless getNewsgroups().
            String serverGreeting = issueCommand(COMMANDS[CMD_NEWGROUPS] + " " + formatDate(date));
            if (code(serverGreeting) >= 400)
               throw new NntpException(message(serverGreeting));

            Vector v = new Vector();
            String s = reader.readLine();
            do
            {
               if (s.equals(""))
                  break;

               NntpNewsgroup newsgroup = new NntpNewsgroup(s);
               fireNntpProgress(v.size());
               if (b)
                  break;
               v.addElement(newsgroup);
               s = reader.readLine();
            } while (!b);
            return v.elements();
         }
         catch (IOException e)
         {
            disconnect();
            throw new NntpException(DECODED_STRINGS[0], e);
         }
         catch (Exception e)
         {
            throw new NntpException(e.getMessage());
         }
      }
   }

   public NntpNewsgroup getCurrentNewsgroup()
   {
      return currentNewsgroup;
   }

   public NntpNewsgroup getNewsgroup(String newsgroup) throws NntpException
   {
      synchronized (this)
      {
         try
         {
            // checkArgument rejects names holding CR or LF, so a name cannot split into a second
            // command line.
            String s = issueCommand(COMMANDS[CMD_GROUP] + " " + checkArgument(newsgroup));
            if (code(s) >= 400)
               throw new NntpException(message(s));

            // message() strips the status code. For a reply "211 1234 3000 4234 misc.test",
            // NntpNewsgroup receives "1234 3000 4234 misc.test". This call does not change
            // currentNewsgroup.
            return new NntpNewsgroup(message(s), true);
         }
         catch (Exception e)
         {
            // Every failure here, I/O included, is rewrapped without disconnecting.
            throw new NntpException(e.getMessage());
         }
      }
   }

   public void setNewsgroup(NntpNewsgroup newsgroup) throws NntpException
   {
      synchronized (this)
      {
         // Selects by name, so the group is selected again on the server and its numbers are
         // fetched fresh.
         setNewsgroup(newsgroup.getName());
      }
   }

   public void setNewsgroup(String newsgroup) throws NntpException
   {
      synchronized (this)
      {
         // The name is stored before the group command runs. If getNewsgroup throws, newsgroupName
         // has already changed but currentNewsgroup and the cursor flag have not.
         newsgroupName = new String(newsgroup);
         currentNewsgroup = getNewsgroup(newsgroup);
         // Resetting the flag makes the next getNext* or getPrevious* call read the article that
         // the group selection made current, without stepping first.
         articleCursorActive = false;
      }
   }

   public NntpArticleHeader getNextHeader() throws NntpException
   {
      boolean b = NntpException.controlFlag;
      // This check runs outside the lock, before any command is sent.
      if (!b && currentNewsgroup == null)
        throw new NntpException(DECODED_STRINGS[1]);
      synchronized (this)
      {
         try
         {
            String s;
            if (!b)
            {
               // The first call after a group selection reads the current article. Each later call
               // first steps with the next command.
               if (articleCursorActive)
               {
                  s = issueCommand(COMMANDS[CMD_NEXT]);
                  // A failing step, such as 421 for no next article, returns null to mark the end
                  // of the group rather than throwing.
                  if (code(s) >= 400)
                  {
                     return null;
                  }
               }
               articleCursorActive = true;
            }
            s = issueCommand(COMMANDS[CMD_HEAD]);
            if (code(s) >= 400)
               throw new NntpException(message(s));
            // The header text is read as raw bytes by readArticleBytes() until its end sequence.
            NntpArticleHeader header = new NntpArticleHeader(readArticleBytes());
            // code() is reused to read the article number from the reply text. For "221 3000 <id>
            // ...", message() gives "3000 <id> ..." and code() parses 3000.
            header.setID(code(message(s)));
            fireNntpArticleHeaderRetrieved(header);
            return header;
         }
         catch (NntpException e)
         {
            // Rethrown as is, so the server's message is not rewrapped by the general handler
            // below.
            throw e;
         }
         catch (IOException e)
         {
            disconnect();
            throw new NntpException(DECODED_STRINGS[0], e);
         }
         catch (Exception e)
         {
            throw new NntpException(e.getMessage());
         }
      }
   }

   public Enumeration getArticleHeaders(int fromArticle, int toArticle) throws NntpException
   {
      boolean b = NntpException.controlFlag;
      Vector list = new Vector();
      try
      {
         String serverResponse = null;
         serverResponse = issueCommand(COMMANDS[XOVER] + " " + fromArticle + "" + toArticle);

         do
         {
            // Reads one overview line per pass until end of stream or an empty line.
            serverResponse = reader.readLine();
            if (serverResponse == null || serverResponse.equals(""))
               break;

            // Each line is split on tabs, and the first four fields are taken as article number,
            // subject, sender and date. A line "3000\tHello\tuser@host\t<date>" yields ID 3000
            // with subject "Hello". A line with fewer fields throws NoSuchElementException and is
            // reported below.
            StringTokenizer tokenizer = new StringTokenizer(serverResponse, "\t");
            int articleID = Integer.parseInt(tokenizer.nextToken());
            String subject = tokenizer.nextToken();
            String from = tokenizer.nextToken();
            String date = tokenizer.nextToken();


            NntpArticleHeader header = new NntpArticleHeader();
            header.setSubject(subject);
            header.setFrom(from);
            header.setDate(date);
            header.setID(articleID);
            list.add(header);
            if (b)
            {
               break;
            }
         } while (true);
      }
      catch (IOException ioe)
      {
         // Unlike most readers in this class, an I/O failure here does not disconnect.
         throw new NntpException(ioe.getMessage(), ioe);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         throw new NntpException(e.getMessage(), e);
      }

      return list.elements();
   }

   public Enumeration getArticleHeaders() throws NntpException
   {
      // The group must be selected first, because its first and last article numbers bound the
      // request.
      if (!NntpException.controlFlag && currentNewsgroup == null)
        throw new NntpException(DECODED_STRINGS[1]);
      synchronized (this)
      {
         NntpNewsgroup newsgroup = getCurrentNewsgroup();
         // Reads the bounds from the NntpNewsgroup captured at selection time, not freshly from
         // the server.
         return getArticleHeaders(newsgroup.getFirst(), newsgroup.getLast());
      }
   }

   public Enumeration getArticleHeaders(String newsgroupName) throws NntpException
   {
      synchronized (this)
      {
         try
         {
            // Selecting the group is a side effect that outlives this call: currentNewsgroup
            // changes and the cursor is reset.
            setNewsgroup(newsgroupName);
            return getArticleHeaders();
         }
         catch (Exception e)
         {
            throw new NntpException(e.getMessage());
         }
      }
   }

   public NntpArticleHeader getArticleHeader(int index) throws NntpException
   {
      boolean b = NntpException.controlFlag;
      if (!b && currentNewsgroup == null)
        throw new NntpException(DECODED_STRINGS[1]);
      NntpArticleHeader newsgroupArticle = null;
      synchronized (this)
      {
         try
         {
            // The stat command makes article index the server's current article, so the following
            // head command needs no argument.
            String serverResponse = issueCommand(COMMANDS[CMD_STAT] + " " + Integer.toString(index));
            if (!b)
            {
               // A failing stat, such as 423 for no such article number, stops the call before the
               // head command is sent.
               if (code(serverResponse) >= 400)
               {
                  throw new NntpException(message(serverResponse));
               }
               serverResponse = issueCommand(COMMANDS[CMD_HEAD]);
            }
            if (code(serverResponse) >= 400)
            {
               throw new NntpException(message(serverResponse));
            }
            newsgroupArticle = new NntpArticleHeader(readArticleBytes());
            // The ID comes from the head reply's text. A reply "221 3000 ..." gives 3000.
            newsgroupArticle.setID(code(message(serverResponse)));
            fireNntpArticleHeaderRetrieved(newsgroupArticle);

         }
         catch (IOException e)
         {
            disconnect();
            throw new NntpException(DECODED_STRINGS[0], e);
         }
         catch (Exception e)
         {
            throw new NntpException(e.getMessage());
         }
      }
      return newsgroupArticle;
   }

   /**
    * Reads bytes from the reader until the sequence held in <code>ends</code> has been matched
    * or the end of the stream is reached.
    *
    * @return The bytes read, without the last three of them.
    */
   private byte[] readArticleBytes() throws IOException
   {
      boolean bool = NntpException.controlFlag;
      int count = 0;
      byte ends[] = new byte[]{};
      int val;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // Reads one byte at a time, appending each one to baos.
      do
      {
         val = reader.read();
         // End of stream ends the read with whatever has arrived.
         if (val == -1) break;  // end of stream

         // Every byte is kept, including the end bytes themselves, and the tail is trimmed after
         // the loop.
         baos.write(val);

         // count holds how many leading bytes of ends match the most recent bytes read.
         if (ends[count] == val)
            count++;
         else
         {
            // restart the match, the current byte may begin a new one
            count = 0;
            if (ends[count] == val)
               count++;
         }

      } while (count != ends.length && (!bool));

      byte[] originalBody = baos.toByteArray();
      // At least three bytes must have been read, or this array length goes negative.
      byte[] body = new byte[originalBody.length - 3];

      // NOTE : the last three bytes are dropped.
      System.arraycopy(originalBody, 0, body, 0, originalBody.length - 3);
      // Closing a ByteArrayOutputStream has no effect, and the bytes were already copied out
      // above.
      baos.close();
      return body;
   }

   public Enumeration getArticleHeaders(Date date) throws NntpException
   {
      boolean b0 = NntpException.controlFlag;
      if (!b0 && currentNewsgroup == null)
        throw new NntpException(DECODED_STRINGS[1]);

      synchronized (this)
      {
         try
         {
            // Asks for articles posted after the date, in the group named by the last
            // setNewsgroup() call.
            String serverResponse = issueCommand(COMMANDS[CMD_NEWNEWS] + " " + checkArgument(newsgroupName) + " " + formatDate(date));
            if (!b0)
            {
               if (code(serverResponse) >= 400)
               {
                  throw new NntpException(message(serverResponse));
               }
            }
            NntpArticleHeader newsgroupArticle;
            // Reads the listed entries, one per line, up to an empty line, before any further
            // command is sent. The stat and head commands below would otherwise mix with this list
            // on the stream.
            String[] articleIndices = readLineList();
            Vector v = new Vector();
            for (int i = 0; i < articleIndices.length; )
            {
               // Each entry costs two round trips, stat and then head. One failing reply aborts
               // the whole result, including the headers already fetched.
               serverResponse = issueCommand(COMMANDS[CMD_STAT] + " " + articleIndices[i]);
               if (!b0)
               {
                  if (code(serverResponse) >= 400)
                  {
                     throw new NntpException(message(serverResponse));
                  }
                  serverResponse = issueCommand(COMMANDS[CMD_HEAD]);
               }
               if (code(serverResponse) >= 400)
               {
                  throw new NntpException(message(serverResponse));
               }
               newsgroupArticle = new NntpArticleHeader(readArticleBytes());
               newsgroupArticle.setID(code(message(serverResponse)));
               fireNntpArticleHeaderRetrieved(newsgroupArticle);
               v.addElement(newsgroupArticle);
               // The index advances only after a header has been collected.
               i++;
               if (b0) break;
            }

            return v.elements();
         }
         catch (IOException e)
         {
            disconnect();
            throw new NntpException(DECODED_STRINGS[0], e);
         }
         catch (Exception e)
         {
            throw new NntpException(e.getMessage());
         }
      }
   }

   public Enumeration getArticleHeaders(String msgid[], Date date) throws NntpException
   {
      boolean b0 = NntpException.controlFlag;
      Enumeration result;
      synchronized (this)
      {
         try
         {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < msgid.length; )
            {
               buffer.append(msgid[i]);
               if (!b0)
               {
                  if (i < msgid.length - 1)
                  {
                     buffer.append("");
                  }
                  i++;
               }
               if (b0) break;
            }

            // The joined entries from msgid are sent as the group argument of the new-news
            // command, followed by the formatted date.
            String serverResponse = issueCommand(COMMANDS[CMD_NEWNEWS] + " " + checkArgument(buffer.toString()) + " " + formatDate(date));

            NntpArticleHeader newsgroupArticle;
            if (!b0)
            {
               if (code(serverResponse) >= 400)
               {
                  throw new NntpException(message(serverResponse));
               }
            }
            // The parameter array is reused to hold the returned lines, so the caller's array
            // itself is not modified.
            msgid = readLineList();
            Vector v = new Vector();
            for (int i = 0; i < msgid.length; )
            {
               // Each returned line is passed straight to the head command, without a stat first.
               serverResponse = issueCommand(COMMANDS[CMD_HEAD] + " " + msgid[i]);
               if (code(serverResponse) >= 400)
               {
                  throw new NntpException(message(serverResponse));
               }
               newsgroupArticle = new NntpArticleHeader(readArticleBytes());
               newsgroupArticle.setID(code(message(serverResponse)));
               fireNntpArticleHeaderRetrieved(newsgroupArticle);
               v.addElement(newsgroupArticle);
               i++;
               if (b0) break;
            }

            result = v.elements();
         }
         catch (IOException e)
         {
            disconnect();
            throw new NntpException(DECODED_STRINGS[0], e);
         }
         catch (Exception e)
         {
            throw new NntpException(e.getMessage());
         }
      }
      if (Message.flag) NntpException.controlFlag = !b0;
      return result;
   }

   public NntpArticle getArticle(int index) throws NntpException
   {
      if (!NntpException.controlFlag && currentNewsgroup == null)
         throw new NntpException(DECODED_STRINGS[1]);

      NntpArticle newsgroupArticle = null;

      synchronized (this)
      {
         try
         {
            // Fetches article index with one command. Unlike getArticle(String), an I/O failure
            // here is rewrapped without disconnecting.
            String serverResponse = issueCommand(COMMANDS[CMD_ARTICLE] + " " + Integer.toString(index));

            if (code(serverResponse) >= 400)
            {
               throw new NntpException(message(serverResponse));
            }
            else
            {
               // The full article, head and body, is read as bytes. The cursor flag is left
               // unchanged.
               newsgroupArticle = new NntpArticle(readArticleBytes());
               fireNntpArticleRetrieved(newsgroupArticle);
            }
         }
         catch (Exception e)
         {
            throw new NntpException(e.getMessage());
         }
      }
      return newsgroupArticle;
   }

   public NntpArticle getArticle(String msgid) throws NntpException
   {
      if (!NntpException.controlFlag && currentNewsgroup == null)
        throw new NntpException(DECODED_STRINGS[1]);

      NntpArticle newsgroupArticle = null;

      synchronized (this)
      {
         try
         {
            // The identifier is checked for line breaks and sent as the article command's
            // argument.
            String serverResponse = issueCommand(COMMANDS[CMD_ARTICLE] + " " + checkArgument(msgid));
            if (code(serverResponse) >= 400)
            {
               throw new NntpException(message(serverResponse));
            }
            else
            {
               newsgroupArticle = new NntpArticle(readArticleBytes());
               fireNntpArticleRetrieved(newsgroupArticle);
            }
         }
         catch (IOException e)
         {
            disconnect();
            throw new NntpException(DECODED_STRINGS[0], e);
         }
         catch (Exception e)
         {
            throw new NntpException(e.getMessage());
         }
      }
      return newsgroupArticle;
   }

   public NntpArticle getNextArticle() throws NntpException
   {
      boolean b = NntpException.controlFlag;
      NntpArticle article = null;
      if (!b && currentNewsgroup == null)
        throw new NntpException(DECODED_STRINGS[1]);
      synchronized (this)
      {
         try
         {
            String s = null;
            if (!b)
            {
               if (articleCursorActive)
               {
                  // Steps forward before reading, except on the first call after a group
                  // selection. A failing step returns null.
                  s = issueCommand(COMMANDS[CMD_NEXT]);
                  if (code(s) >= 400)
                  {
                     return null;
                  }
               }
               articleCursorActive = true;
            }

            // With no argument, the article command reads the server's current article, which the
            // step above has just moved.
            s = issueCommand(COMMANDS[CMD_ARTICLE]);
            if (code(s) >= 400)
               throw new NntpException(message(s));
            article = new NntpArticle(readArticleBytes());
            fireNntpArticleRetrieved(article);
         }
         catch (IOException e)
         {
            disconnect();
            throw new NntpException(DECODED_STRINGS[0], e);
         }
         catch (Exception e)
         {
            throw new NntpException(e.getMessage());
         }
      }
      return article;
   }

   public NntpArticle getPreviousArticle() throws NntpException
   {
      boolean b = NntpException.controlFlag;
      NntpArticle article = null;
      if (!b && currentNewsgroup == null)
         throw new NntpException(DECODED_STRINGS[1]);
      synchronized (this)
      {
         try
         {
            String s = null;
            if (!b)
            {
               if (articleCursorActive)
               {
                  // The last command steps backward, and a failing step, such as 422 for no
                  // previous article, returns null.
                  s = issueCommand(COMMANDS[CMD_LAST]);
                  if (code(s) >= 400)
                  {
                     return null;
                  }
               }
               articleCursorActive = true;
            }
            s = issueCommand(COMMANDS[CMD_ARTICLE]);
            if (code(s) >= 400)
               throw new NntpException(message(s));
            article = new NntpArticle(readArticleBytes());
            fireNntpArticleRetrieved(article);
         }
         catch (IOException e)
         {
            disconnect();
            throw new NntpException(DECODED_STRINGS[0], e);
         }
         catch (Exception e)
         {
            throw new NntpException(e.getMessage());
         }
      }
      return article;
   }

   public NntpArticleHeader getPreviousHeader() throws NntpException
   {
      boolean b = NntpException.controlFlag;
      if (!b && currentNewsgroup == null)
        throw new NntpException(DECODED_STRINGS[1]);
      synchronized (this)
      {
         try
         {
            String s = null;
            if (!b)
            {
               if (articleCursorActive)
               {
                  // Steps backward before reading, except on the first call after a group
                  // selection.
                  s = issueCommand(COMMANDS[CMD_LAST]);
                  if (code(s) >= 400)
                  {
                     return null;
                  }
               }
               articleCursorActive = true;
            }
            s = issueCommand(COMMANDS[CMD_HEAD]);
            // The head reply's code is not checked before the bytes are read.
            NntpArticleHeader header = new NntpArticleHeader(readArticleBytes());
            header.setID(code(message(s)));
            fireNntpArticleHeaderRetrieved(header);
            return header;
         }
         catch (IOException e)
         {
            disconnect();
            throw new NntpException(DECODED_STRINGS[0], e);
         }
         catch (Exception e)
         {
            throw new NntpException(e.getMessage());
         }
      }
   }

   /**
    * Passes its username and password to the NNTP server, issued when connecting.
    *
    * @exception NntpException Indicates authentication failed.
    */
   protected void authenticate() throws NntpException
   {
      // Uses the credentials already stored in the fields. postArticle relies on this when the
      // server asks for a login.
      authenticate(username, password);
   }

   /**
    * Passes the specified username and password to the NNTP server, issued when connecting.
    *
    * @exception NntpException Indicates authentication failed.
    */
   protected void authenticate(String username, String password) throws NntpException
   {
      boolean b = NntpException.controlFlag;
      synchronized (this)
      {
         // The credentials are stored before the exchange, so they remain set even when the login
         // fails.
         setUsername(username);
         setPassword(password);
         try
         {
            // Sends the user command. A reply of 400 or more fails at once.
            String serverGreeting = issueCommand(COMMANDS[CMD_AUTHUSER] + " " + checkArgument(username));
            if (!b)
            {
               if (code(serverGreeting) >= 400)
               {
                  throw new NntpException(message(serverGreeting));
               }
               // A code above 300, such as 381, asks for the password. A reply like 281 completes
               // the login without sending it.
               if (code(serverGreeting) > 300)
               {
                  serverGreeting = issueCommand(COMMANDS[CMD_AUTHPASS] + " " + checkArgument(password));
               }
            }
            // Checks the last reply, from either the user or the password command.
            if (code(serverGreeting) >= 400)
            {
               throw new NntpException(message(serverGreeting));
            }
         }
         catch (Exception e)
         {
            // Every failure is rewrapped from its message, including the NntpException thrown
            // above.
            throw new NntpException(e.getMessage());
         }
      }
   }

   public void postArticle(NntpArticle article) throws NntpException
   {
      boolean bool1 = NntpException.controlFlag;
      synchronized (this)
      {
         try
         {
            String serverGreeting = issueCommand(COMMANDS[CMD_POST]);
            // The post command's first reply decides the path taken: 500 or more fails at once,
            // and the four login codes below trigger a login and a second post command.
            int code = code(serverGreeting);
            boolean b = code >= 500;
            if (!bool1)
            {
               if (b)
               {
                  throw new NntpException(message(serverGreeting));
               }
               // these replies ask for authentication before the post is accepted
               boolean bool2 = code == 350 || code == 381 || code == 450 || code == 480;
               if (bool2)
               {
                  // send authentication info
                  authenticate();

                  // reissue post command
                  serverGreeting = issueCommand(COMMANDS[CMD_POST]);
                  if (code(serverGreeting) >= 400)
                  {
                     throw new NntpException(message(serverGreeting));
                  }
               }
               // The article bytes go straight to the writer, followed by the fixed trailer bytes,
               // which getBytes() encodes with the platform default charset.
               writer.write(article.getMessage());
               writer.write(DECODED_STRINGS[6].getBytes());
               writer.flush();
               // The final reply is read directly, so it is not recorded in serverResponse.
               serverGreeting = reader.readLine();
               debug(serverGreeting);
               code = code(serverGreeting);
               // Reuses b to mean the final reply has a code of 400 or more.
               b = code >= 400;
            }
            if (b)
            {
               throw new NntpException(message(serverGreeting));
            }
            // Listeners are told only after the server has accepted the article.
            fireNntpArticlePosted(article);
         }
         catch (IOException e)
         {
            disconnect();
            throw new NntpException(DECODED_STRINGS[0], e);
         }
         catch (Exception e)
         {
            throw new NntpException(e.getMessage());
         }
      }
      if (bool1) Message.flag = !Message.flag;
   }

   public void setUsername(String value)
   {
      synchronized (this)
      {
         username = value;
      }
   }

   public String getUsername()
   {
      return username;
   }

   public void setPassword(String value)
   {
      synchronized (this)
      {
         password = value;
      }
   }

   /**
    * Set the host for the proxy
    *
    * @param host Host name of the proxy to use.  Set to <code>null<code> to remove current proxy settings.
    */
   public void setProxyHost(String host)
   {
      // Takes effect at the next connect(). A null value means connections go direct.
      this.proxyHost = host;
   }

   /**
    * Get the host of the proxy
    *
    * @return The host name for the proxy.  If it returns null, then no proxy has been set.
    */
   public String getProxyHost()
   {
      return proxyHost;
   }

   /**
    * Set the port for the proxy
    *
    * @param port The port for the proxy, in integer format.
    */
   public void setProxyPort(int port)
   {
      // Used only when proxyHost is set.
      this.proxyPort = port;
   }

   /**
    * Get the port for the proxy
    *
    * @return The port for the proxy, in integer format.
    */
   public int getProxyPort()
   {
      return proxyPort;
   }

   /**
    * Sets the proxy Authentication for the proxy.
    *
    * @param username String representing the username.
    * @param password String representing the password.
    */
   public void setProxyAuthentication(String username, String password)
   {
      // Passed to the proxy socket at connect() time.
      this.proxyUsername = username;
      this.proxyPassword = password;
   }

   /**
    * Sets the host and port of the proxy.
    *
    * @param host The host name for the proxy.
    * @param port The port number for the proxy, in integer format.
    */
   public void setProxyHost(String host, int port)
   {
      this.proxyHost = host;
      this.proxyPort = port;
   }

   /**
    * Sets the type of the proxy.
    *
    * @param type The type of the proxy.
    */
   public void setProxyType(String type)
   {
      // Passed unchanged to TimedSocket.getSocket at connect() time.
      this.proxyType = type;
   }

   /**
    * Clears the proxy's setting.  Resets all the fields to their initial values.
    */
   public void clearProxySettings()
   {
      // Restores the initial values: no credentials, no host, port 1080 and the default type.
      setProxyAuthentication(null, null);
      setProxyHost(null, DEFAULT_PROXY_PORT);
      setProxyType(DEFAULT_PROXY_TYPE);
   }

   public synchronized void addNntpListener(NntpListener nntpListener)
   {
      // Vector allows duplicates, so a listener added twice receives each event twice.
      listeners.addElement(nntpListener);
   }

   public synchronized void removeNntpListener(NntpListener nntpListener)
   {
      // removeElement drops only the first occurrence, so a listener added twice must be removed
      // twice.
      boolean bool1 = listeners.contains(nntpListener);
      if (!NntpException.controlFlag)
      {
         if (bool1)
         {
            listeners.removeElement(nntpListener);
         }
      }
   }

   // --- Event Methods ----------------------------------------------
   protected void fireNntpConnected()
   {
      boolean bool1 = NntpException.controlFlag;
      Vector targets = new Vector();
      NntpConnectedEvent connectedEvent = new NntpConnectedEvent(this, getHostname());
      synchronized (this)
      {
         // Listeners are called on a copy taken under the lock, so a listener that adds or removes
         // listeners does not disturb the current pass.
         targets = (Vector) listeners.clone();
      }

      int i = 0;
      // An exception thrown by one listener ends delivery to the rest and propagates to the
      // caller.
      while (i < targets.size())
      {
         ((NntpListener) targets.elementAt(i)).connected(connectedEvent);
         i++;
         if (bool1)
            break;
      }
   }

   protected void fireNntpDisconnected()
   {
      boolean bool1 = NntpException.controlFlag;
      Vector targets = new Vector();
      NntpDisconnectedEvent disconnectEvent = new NntpDisconnectedEvent(this, getHostname());
      synchronized (this)
      {
         // Copies the list under the lock, as fireNntpConnected does.
         targets = (Vector) listeners.clone();
      }
      int i = 0;
      while (i < targets.size())
      {
         ((NntpListener) targets.elementAt(i)).disconnected(disconnectEvent);
         i++;
         if (bool1)
            break;
      }
   }

   protected void fireNntpArticlePosted(NntpArticle article)
   {
      boolean bool1 = NntpException.controlFlag;
      new Vector();
      NntpArticlePostedEvent e = new NntpArticlePostedEvent(this, article);
      Vector targets;
      synchronized (this)
      {
         // Copies the list under the lock, then dispatches the posted event to each listener.
         targets = (Vector) listeners.clone();
      }

      int i = 0;
      while (i < targets.size())
      {
         ((NntpListener) targets.elementAt(i)).articlePosted(e);
         i++;
         if (bool1)
            break;
      }
   }

   protected void fireNntpArticleRetrieved(NntpArticle article)
   {
      boolean bool1 = NntpException.controlFlag;
      new Vector();
      NntpArticleEvent articleEvent = new NntpArticleEvent(this, article);
      Vector targets;
      synchronized (this)
      {
         // Copies the list under the lock, then dispatches the retrieved-article event.
         targets = (Vector) listeners.clone();
      }
      int i = 0;
      while (i < targets.size())
      {
         ((NntpListener) targets.elementAt(i)).articleRetrieved(articleEvent);
         i++;
         if (bool1)
            break;
      }
   }

   protected void fireNntpArticleHeaderRetrieved(NntpArticleHeader header)
   {
      boolean bool1 = NntpException.controlFlag;
      new Vector();
      NntpArticleHeaderEvent headerEvent = new NntpArticleHeaderEvent(this, header);
      Vector targets;
      synchronized (this)
      {
         // Copies the list under the lock, then dispatches the header event.
         targets = (Vector) listeners.clone();
      }
      int i = 0;
      while (i < targets.size())
      {
         ((NntpListener) targets.elementAt(i)).articleHeaderRetrieved(headerEvent);
         i++;
         if (bool1)
            break;
      }
   }

   protected void fireNntpProgress(int i)
   {
      boolean bool1 = NntpException.controlFlag;
      new Vector();
      // The event is built before i is reused as the loop index, so it keeps the caller's count.
      NntpProgressEvent progressEvent = new NntpProgressEvent(this, i);
      Vector targets;
      synchronized (this)
      {
         targets = (Vector) listeners.clone();
      }
      i = 0;
      while (i < targets.size())
      {
         ((NntpListener) targets.elementAt(i)).progress(progressEvent);
         i++;
         if (bool1)
            break;
      }
   }

   /*
   * Read a server "status" responses to get its numeric code
   */
   protected int code(String serverResponse) throws NntpException
   {
      int code = 503;
      try
      {
         // Parses the digits before the first space. "211 1234 ..." gives 211. A reply with no
         // space, such as "200", or a null reply throws here and is reported with the
         // unparsable-reply prefix followed by the reply.
         String str = serverResponse.substring(0, serverResponse.indexOf(" "));
         code = Integer.parseInt(str);
      }
      catch (Exception e)
      {
         throw new NntpException(DECODED_STRINGS[2] + serverResponse);
      }
      return code;
   }

   /*
   * Extracts the message part of a server status response
   */
   protected String message(String serverResponse)
   {
      // Returns the text after the first space. With no space, indexOf gives -1, so the whole
      // reply is returned.
      return serverResponse.substring(serverResponse.indexOf(" ") + 1);
   }

   private static String checkArgument(String value) throws NntpException
   {
      // Rejects CR and LF so that one argument cannot end the command line early and start
      // another. A null value passes through, and string concatenation in the callers renders it
      // as "null".
      if (value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0))
      {
         throw new NntpException("Line break in command argument");
      }
      return value;
   }

   private String formatDate(Date date)
   {
      // Builds a new SimpleDateFormat on each call, so no formatter state is shared between
      // threads. It formats in the default time zone.
      return new SimpleDateFormat(DECODED_STRINGS[3]).format(date);
   }

   private String[] readLineList() throws IOException
   {
      boolean bool1 = NntpException.controlFlag;
      Vector v = new Vector();
      // Collects lines until the first empty line. With the flag false, progress is reported after
      // each further read with the count so far, so a first entry gives progress(1).
      String s = reader.readLine();
      do
      {
         if (s.equals(""))
            break;
         v.addElement(s);
         if (bool1)
            break;
         s = reader.readLine();
         fireNntpProgress(v.size());
      } while (!bool1);
      String[] ret = new String[v.size()];
      v.copyInto(ret);
      return ret;
   }

   /**
    * Set the number of milliseconds used as timeout when opening the
    * connection.  The default is 30 seconds.
    *
    * @param milliseconds Value of the timeout in milliseconds.
    */
   public void setTimeout(int milliseconds)
   {
      // Applied only when connect() opens the socket.
      timeout = milliseconds;
   }

   /**
    * Get the timeout for the connection in milliseconds.
    *
    * @return Integer amount of time before timeout in milliseconds.
    */
   public int getTimeout()
   {
      return timeout;
   }

   public String issueCommand(String aCommand) throws NntpException
   {
      String line = "";
      try
      {
         // The terminator is appended here, so callers pass the bare command and argument.
         line = aCommand + commandTerminator;
         debug(line);
         writer.write(line.getBytes());
         // Flushing is required, because BufferedOutputStream would otherwise hold the command and
         // the readLine below would block waiting for a reply to a command never sent.
         writer.flush();
         // Reads exactly one line. Any multi-line data that follows is left on the reader for the
         // caller, and it would be taken as the next reply if the caller did not read it.
         line = reader.readLine();
         debug(line);
         // The reply is recorded before it is returned, including a null one at end of stream.
         serverResponse.addElement(line);
         return line;
      }
      catch (Exception e)
      {
         // Any failure, including the null writer before connect(), is wrapped with its cause
         // kept.
         throw new NntpException(e.getMessage(), e);
      }

   }

   public void setDebug(boolean debugEnabled)
   {
      this.debugEnabled = debugEnabled;
   }

   public boolean getDebug()
   {
      return debugEnabled;
   }

   protected void debug(String msg)
   {
      // With the flag false, nothing is printed unless debugging was enabled with setDebug(true).
      if (!NntpException.controlFlag)
      {
         if (!debugEnabled)
         {
            return;
         }
      }
      debugStream.println(msg);
   }

   /**
    * Get the debug stream
    *
    * @return PrintStream which was previously set
    */
   public PrintStream getDebugStream()
   {
      return debugStream;
   }

   /**
    * Set the debug stream
    *
    * @param debugStream PrintStream
    */
   public void setDebugStream(PrintStream debugStream)
   {
      // Every line echoed by debug() goes to this stream, which starts as System.out.
      this.debugStream = debugStream;
   }

   //  ---------------Start - coded static strings.

   private static char[] toDeobChars(String str)
   {
      // A one-character input has its only character XORed with 40 here, before deob1 applies its
      // own key.
      char[] chars = str.toCharArray();
      if (chars.length < 2)
      {
        chars[0] ^= 40;
      }
      return chars;
   }

   private static String deob1(char[] chars)
   {
      // Replaces each character in place with its XOR against a key chosen by position, and
      // returns the same array as a String.
      for (int c = 0, end = chars.length; c < end; ++c)
      {
        int key;
        // The key repeats every five positions. Index 0 uses 62, index 7 gives 7 % 5 = 2 and so
        // uses 116, and index 9 gives 4 and so uses 40.
        switch (c % 5)
        {
           case 0:
              key = 62;
              break;
           case 1:
              key = 43;
              break;
           case 2:
              key = 116;
              break;
           case 3:
              key = 7;
              break;
           default:
              key = 40;
              break;
        }
        chars[c] = (char) (chars[c] ^ key);
      }
      // Interning means equal results share one String instance.
      return new String(chars).intern();
   }
   //  ---------------END - coded static strings.
}
