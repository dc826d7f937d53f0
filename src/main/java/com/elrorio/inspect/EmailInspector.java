/*
 * Checks an email address at one of four cumulative levels: syntax, then a deny list of domains,
 * then DNS records for the domain, and finally a live exchange with the domain's mail server on
 * port 25. validate is the entry point. It sets the shared emailAddress field under the object
 * lock and dispatches to private checks, each of which reports failure by throwing
 * InvalidEmailException with a numeric code. DNS responses can be kept in a serialized Hashtable
 * file keyed by domain, loaded once and rewritten after each fresh lookup. All log and error texts
 * come from the static string table.
 */
package com.elrorio.inspect;

import com.elrorio.inet.dns.Dns;
import com.elrorio.inet.dns.DnsException;
import com.elrorio.inet.dns.DnsRequest;
import com.elrorio.inet.dns.DnsResponse;
import com.elrorio.inet.dns.record.Address;
import com.elrorio.inet.dns.record.CanonicalName;
import com.elrorio.inet.dns.record.DnsRecord;
import com.elrorio.inet.dns.record.MailExchanger;
import com.elrorio.inet.dns.record.MailExchangerComparator;
import com.elrorio.inet.email.EmailAddress;
import com.elrorio.inet.util.TimedSocket;
import com.elrorio.util.EnvironmentCheck;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EmailInspector implements Serializable {
    /**
     * The wrapped numbers 1 to 4 are the values the switch in validate dispatches on; any other
     * level value runs no check at all.
     */
    public static final EmailInspectionLevel SYNTAX_VALIDATION = new EmailInspectionLevel(1);

    public static final EmailInspectionLevel DOMAIN_VALIDATION = new EmailInspectionLevel(2);

    public static final EmailInspectionLevel MX_VALIDATION = new EmailInspectionLevel(3);

    public static final EmailInspectionLevel USER_VALIDATION = new EmailInspectionLevel(4);

    private static final int smtpPort = 25;

    private EmailInspectionLevel level = SYNTAX_VALIDATION;

    private EmailAddress emailAddress = null;

    /**
     * The default comes from the string table; the two-argument constructor or setNameserver
     * replaces it, and every DNS request in this class is sent to it.
     */
    private String nameserver = strings[30];

    private Vector denyDomains = new Vector();

    private boolean debug = false;

    private PrintStream debugStream = System.out;

    /**
     * The cache is used only when this file is set; dnsCacheTable holds its deserialized contents
     * once loadDnsCache has read them, so the file is read at most once per instance.
     */
    private File dnsCache = null;

    private Hashtable dnsCacheTable = null;

    /**
     * Passed to each DnsResponseCached on storage; the entry's expiry date comes from that object,
     * and getCachedResponse discards entries whose date has passed.
     */
    private int dnsCacheDays = 30;

    private boolean ignoreDnsResponseLength = false;

    /**
     * Given to every DnsRequest and to TimedSocket when connecting to the mail server, but not to
     * the plain Socket opened in the no-answer fallback of selectMailHost.
     */
    private int timeout = 10000;

    /**
     * Both override values sent to the mail server in verifyMailbox; when null it falls back to
     * the local host name and the address under test respectively.
     */
    private String heloAddress = null;

    private String fromAddress = null;

    public String getFromAddress() {
        return this.fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    private static final String[] strings;

    // Decodes the string table with a repeating five-value XOR key.
    static {
        // Holds 38 entries, indexed directly by the logDebug and exception calls below; each entry
        // is interned after its characters are XORed by position.
        String[] arrayOfString = new String[38];
        for (int index = 0; index < arrayOfString.length; index++) {
            char[] arrayOfChar = "".toCharArray();
            for (int j = 0; j < arrayOfChar.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 95;
                        break;
                    case 1:
                        key = 100;
                        break;
                    case 2:
                        key = 106;
                        break;
                    case 3:
                        key = 4;
                        break;
                    default:
                        key = 68;
                        break;
                }
                arrayOfChar[j] = (char)(arrayOfChar[j] ^ key);
            }
            arrayOfString[index] = new String(arrayOfChar).intern();
        }
        strings = arrayOfString;
    }

    /**
     * Refuses construction when EnvironmentCheck reports the environment invalid, throwing an
     * unchecked RuntimeException that carries the check's message.
     */
    public EmailInspector() {
        EnvironmentCheck environmentCheck = new EnvironmentCheck();
        if (!environmentCheck.isValid())
            throw new RuntimeException(environmentCheck.getMessage());
    }

    /**
     * Delegates to the default constructor first, so the environment check runs before the level
     * and nameserver are set.
     */
    public EmailInspector(EmailInspectionLevel level, String nameserver) {
        this();
        this.level = level;
        this.nameserver = nameserver;
    }

    public void setDnsCache(File dnsCache) {
        this.dnsCache = dnsCache;
    }

    public File getDnsCache() {
        return this.dnsCache;
    }

    public void setDnsCacheDays(int dnsCacheDays) {
        this.dnsCacheDays = dnsCacheDays;
    }

    public void setIgnoreDnsResponseLength(boolean ignoreDnsResponseLength) {
        this.ignoreDnsResponseLength = ignoreDnsResponseLength;
    }

    public boolean getIgnoreDnsResponseLength() {
        return this.ignoreDnsResponseLength;
    }

    public int getDnsCacheDays() {
        return this.dnsCacheDays;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean getDebug() {
        return this.debug;
    }

    public void setDebugStream(PrintStream debugStream) {
        this.debugStream = debugStream;
    }

    public PrintStream getDebugStream() {
        return this.debugStream;
    }

    /**
     * Every log call builds its message string even when debug is off; only the println is
     * skipped.
     */
    private void logDebug(String message) {
        if (this.debug)
            this.debugStream.println(message);
    }

    public void addDenyDomain(String domain) {
        synchronized (this) {
            this.denyDomains.addElement(domain.toLowerCase());
            return;
        }
    }

    /**
     * Each non-empty line becomes one lowercased entry, untrimmed, so surrounding spaces stay part
     * of the domain and prevent a match; the reader, and with it the stream, is closed only when
     * reading finishes without an exception.
     */
    private void loadDenyDomains(InputStream in) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
        String str = null;
        while ((str = bufferedReader.readLine()) != null) {
            if (str.length() > 0)
                synchronized (this) {
                    this.denyDomains.addElement(str.toLowerCase());
                }
        }
        bufferedReader.close();
    }

    /**
     * Holds the lock for the whole file read, so validate cannot run against a half-loaded list.
     */
    public void addDenyDomain(File file) throws IOException {
        synchronized (this) {
            loadDenyDomains(new FileInputStream(file));
            return;
        }
    }

    public void clearDenyDomain() {
        synchronized (this) {
            this.denyDomains.removeAllElements();
            return;
        }
    }

    /**
     * Lowercases the argument to match the stored form; only the first equal entry is removed if
     * duplicates were added.
     */
    public void removeDenyDomain(String domain) {
        synchronized (this) {
            this.denyDomains.remove(domain.toLowerCase());
            return;
        }
    }

    /**
     * Returns an enumeration over the live Vector, taken without the lock, so it sees changes made
     * while it is being walked.
     */
    public Enumeration getDenyDomain() {
        return this.denyDomains.elements();
    }

    public void setNameserver(String nameserver) {
        synchronized (this) {
            this.nameserver = nameserver;
            return;
        }
    }

    public String getNameserver() {
        return this.nameserver;
    }

    /**
     * Reads reply lines until the loop condition ends, logging each; a line shorter than four
     * characters makes substring throw. End of stream yields an empty string rather than null, so
     * callers can call startsWith on the result directly.
     */
    private String readResponse(BufferedReader reader) throws IOException {
        String str = null;
        do {
            str = reader.readLine();
            logDebug(str);
        } while (str != null && str.substring(3, 4).equals(""));
        if (str == null)
            str = "";
        return str;
    }

    public void setEmailInspectionLevel(EmailInspectionLevel level) {
        synchronized (this) {
            this.level = level;
            return;
        }
    }

    public EmailInspectionLevel getEmailInspectionLevel() {
        return this.level;
    }

    /**
     * Does nothing unless a cache file is set. Otherwise it merges the entry into the in-memory
     * table and rewrites the whole table to the file, so each fresh lookup costs one full
     * serialization.
     */
    private void cacheDnsResponse(String domain, DnsResponse response) throws IOException, ClassNotFoundException {
        if (this.dnsCache == null)
            return;
        ObjectOutputStream objectOutputStream = null;
        try {
            // Loads the existing file first so that writing the table does not discard entries
            // stored by earlier runs.
            loadDnsCache();
            if (this.dnsCacheTable == null)
                this.dnsCacheTable = new Hashtable();
            this.dnsCacheTable.put(domain, new DnsResponseCached(response, this.dnsCacheDays));
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(this.dnsCache));
            objectOutputStream.writeObject(this.dnsCacheTable);
            logDebug(strings[29]);
        } finally {
            if (objectOutputStream != null)
                objectOutputStream.close();
        }
    }

    /**
     * Returns at once once the table is loaded. A missing file leaves the table null, and
     * cacheDnsResponse then creates it; a null dnsCache makes exists() throw, which callers catch
     * and log.
     */
    private void loadDnsCache() throws IOException, ClassNotFoundException {
        if (this.dnsCacheTable != null)
            return;
        logDebug(strings[31]);
        ObjectInputStream objectInputStream = null;
        if (this.dnsCache.exists())
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(this.dnsCache));
                this.dnsCacheTable = (Hashtable)objectInputStream.readObject();
            } finally {
                if (objectInputStream != null)
                    objectInputStream.close();
            }
    }

    /**
     * The key is the domain alone, with no record type, so a response stored by checkDomainRecords
     * also serves lookupMailServer and the reverse. An entry whose date lies before the current
     * time counts as a miss and is left in the table.
     */
    private DnsResponse getCachedResponse(String domain) {
        DnsResponse dnsResponse = null;
        if (this.dnsCacheTable == null)
            return null;
        logDebug(strings[35]);
        DnsResponseCached dnsResponseCached = (DnsResponseCached)this.dnsCacheTable.get(domain);
        if (dnsResponseCached == null)
            return null;
        logDebug(strings[36]);
        logDebug(strings[34]);
        if (dnsResponseCached.getDate().before(new Date())) {
            logDebug(strings[37] + dnsResponseCached.getDate() + strings[33]);
            return null;
        }
        dnsResponse = dnsResponseCached.getResponse();
        return dnsResponse;
    }

    /**
     * Used at level 2: a cache hit skips the network, otherwise it queries for all record types.
     * The domain is accepted if the response has at least one answer, whatever its type; an empty
     * answer list throws code 300.
     */
    private void checkDomainRecords() throws InvalidEmailException {
        logDebug(strings[13] + this.emailAddress.getEmail());
        DnsResponse dnsResponse = getCachedResponse(this.emailAddress.getDomain());
        if (dnsResponse == null) {
            logDebug(strings[17] + this.nameserver);
            Dns dns = new Dns();
            DnsRequest dnsRequest = new DnsRequest(this.nameserver, this.emailAddress.getDomain());
            dnsRequest.setTimeout(this.timeout);
            // 255 is the DNS query type asking for all records.
            dnsRequest.setRecordType(255);
            try {
                dnsResponse = dns.getResponse(dnsRequest, this.ignoreDnsResponseLength);
            } catch (DnsException dnsException) {
                // Maps DNS failures by exact message: one known message gives code 300 and another
                // code 400; a null or any other message is wrapped with the original exception as
                // its cause.
                if (dnsException.getMessage() == null)
                    throw new InvalidEmailException(strings[14], this.emailAddress.toString(), dnsException);
                if (dnsException.getMessage().equals(strings[12]))
                    throw new InvalidEmailException(this.emailAddress.getEmail(), 300);
                if (dnsException.getMessage().equals(strings[10]))
                    throw new InvalidEmailException(this.emailAddress.getEmail(), 400);
                throw new InvalidEmailException(strings[14], this.emailAddress.toString(), dnsException);
            }
            // A failure to store the response is only logged, so a broken cache file never fails
            // validation.
            try {
                cacheDnsResponse(this.emailAddress.getDomain(), dnsResponse);
            } catch (Exception exception) {
                logDebug(strings[11] + exception.getMessage());
            }
        }
        Enumeration enumeration = dnsResponse.getAnswers();
        if (enumeration == null || !enumeration.hasMoreElements())
            throw new InvalidEmailException(this.emailAddress.getEmail(), 300);
        // Consumes the first answer only for logging; the enumeration is not used again after
        // this.
        if (this.debug) {
            DnsRecord dnsRecord = (DnsRecord)enumeration.nextElement();
            logDebug(strings[15] + this.emailAddress.getDomain() + strings[16] + dnsRecord.toString());
        }
    }

    /**
     * Used at level 4. lookupMailServer runs outside the try, so its InvalidEmailException
     * propagates unchanged. The exchange reads the server greeting, then sends three lines ending
     * with table suffixes: the first with heloAddress or the local host name, the second with
     * fromAddress or the address under test, the third with the address under test. After each of
     * the last two, the reply is tested and may throw code 500.
     */
    private void verifyMailbox() throws InvalidEmailException {
        Socket socket = null;
        boolean bool = false;
        BufferedReader bufferedReader = null;
        DataOutputStream dataOutputStream = null;
        String mailServer = lookupMailServer();
        try {
            logDebug(strings[21] + this.emailAddress.getEmail());
            logDebug(strings[19] + mailServer);
            // Connects through TimedSocket so that an unreachable server fails within the
            // configured timeout.
            socket = TimedSocket.getSocket(mailServer, 25, this.timeout);
            bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            dataOutputStream = new DataOutputStream(socket.getOutputStream());
            // The greeting is read only to consume it from the stream before the first command is
            // sent.
            String reply = readResponse(bufferedReader);
            String helo = (this.heloAddress != null) ? this.heloAddress : InetAddress.getLocalHost().getHostName();
            dataOutputStream.writeBytes(strings[22] + helo + strings[27]);
            dataOutputStream.flush();
            logDebug(strings[22] + helo);
            reply = readResponse(bufferedReader);
            if (this.fromAddress != null) {
                dataOutputStream.writeBytes(strings[24] + this.fromAddress + strings[18]);
                logDebug(strings[24] + this.fromAddress + "");
            } else {
                dataOutputStream.writeBytes(strings[24] + this.emailAddress.getEmail() + strings[18]);
                logDebug(strings[24] + this.emailAddress.getEmail() + "");
            }
            dataOutputStream.flush();
            reply = readResponse(bufferedReader);
            bool = reply.startsWith("");
            if (bool)
                throw new InvalidEmailException(this.emailAddress.getEmail(), 500);
            dataOutputStream.writeBytes(strings[20] + this.emailAddress.getEmail() + strings[18]);
            dataOutputStream.flush();
            logDebug(strings[20] + this.emailAddress.getEmail() + "");
            reply = readResponse(bufferedReader);
            bool = reply.startsWith("");
            if (bool)
                throw new InvalidEmailException(this.emailAddress.getEmail(), 500);
        } catch (SocketException socketException) {
            // A SocketException is caught before the broader IOException so that its message names
            // the mail server that failed; the finally block below closes the socket on every
            // path.
            throw new InvalidEmailException(strings[25] + mailServer + strings[23], this.emailAddress.toString(), socketException);
        } catch (IOException iOException) {
            throw new InvalidEmailException(strings[26], this.emailAddress.toString(), iOException);
        } finally {
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException iOException) {
                // closing failures are ignored
            }
        }
    }

    /**
     * A null address gives code 100 with an empty address string, as does an address that
     * EmailAddress reports as invalid.
     */
    private void checkSyntax() throws InvalidEmailException {
        logDebug(strings[28] + this.emailAddress.getEmail());
        if (this.emailAddress == null)
            throw new InvalidEmailException("", 100);
        if (!this.emailAddress.isValid())
            throw new InvalidEmailException(this.emailAddress.getEmail(), 100);
    }

    /**
     * Code 200 marks a denied domain; the domain is lowercased to match the stored entries.
     */
    private void checkDenyDomain() throws InvalidEmailException {
        if (this.denyDomains.contains(this.emailAddress.getDomain().toLowerCase()))
            throw new InvalidEmailException(this.emailAddress.getEmail(), 200);
    }

    /**
     * Used at level 3 and by verifyMailbox. A cached response for the domain goes straight to
     * selectMailHost; otherwise it queries the nameserver, maps DNS errors exactly as
     * checkDomainRecords does, and caches the response before choosing a host.
     */
    private String lookupMailServer() throws InvalidEmailException {
        logDebug(strings[32] + this.emailAddress.getEmail());
        DnsResponse dnsResponse = getCachedResponse(this.emailAddress.getDomain());
        if (dnsResponse != null)
            return selectMailHost(dnsResponse);
        logDebug(strings[17] + this.nameserver);
        Dns dns = new Dns();
        DnsRequest dnsRequest = new DnsRequest(this.nameserver, this.emailAddress.getDomain());
        dnsRequest.setTimeout(this.timeout);
        // 15 is the DNS record type for mail exchangers.
        dnsRequest.setRecordType(15);
        try {
            dnsResponse = dns.getResponse(dnsRequest, this.ignoreDnsResponseLength);
        } catch (DnsException dnsException) {
            if (dnsException.getMessage() == null)
                throw new InvalidEmailException(strings[14], this.emailAddress.toString(), dnsException);
            if (dnsException.getMessage().equals(strings[12]))
                throw new InvalidEmailException(this.emailAddress.getEmail(), 300);
            if (dnsException.getMessage().equals(strings[10]))
                throw new InvalidEmailException(this.emailAddress.getEmail(), 400);
            throw new InvalidEmailException(strings[14], this.emailAddress.toString(), dnsException);
        }
        try {
            cacheDnsResponse(this.emailAddress.getDomain(), dnsResponse);
        } catch (Exception exception) {
            logDebug(strings[11] + exception.getMessage());
        }
        return selectMailHost(dnsResponse);
    }

    /**
     * Picks the host name to contact from the response answers. With no answers it queries the
     * domain's address record instead and returns the IP text only if a connection to port 25
     * opens.
     */
    private String selectMailHost(DnsResponse response) throws InvalidEmailException {
        String host = null;
        Enumeration enumeration = response.getAnswers();
        if (enumeration != null && enumeration.hasMoreElements()) {
            Vector vector = new Vector();
            while (enumeration.hasMoreElements())
                vector.add(enumeration.nextElement());
            Object[] arrayOfObject = vector.toArray();
            // The comparator decides the order; the code relies only on the first element after
            // sorting.
            Arrays.sort(arrayOfObject, new MailExchangerComparator());
            DnsRecord dnsRecord = (DnsRecord)arrayOfObject[0];
            // Example: if the sorted answers are a CanonicalName then a MailExchanger, the loop
            // skips index 0 and takes the MailExchanger at index 1. With no MailExchanger at all,
            // the first sorted record is kept.
            if (!(dnsRecord instanceof MailExchanger))
                for (int b = 1; b < arrayOfObject.length; b++) {
                    DnsRecord dnsRecord1 = (DnsRecord)arrayOfObject[b];
                    if (dnsRecord1 instanceof MailExchanger) {
                        dnsRecord = dnsRecord1;
                        break;
                    }
                }
            // A record of some other type leaves host null, and null is returned without an
            // exception; verifyMailbox would then connect with a null host.
            if (dnsRecord instanceof MailExchanger) {
                host = ((MailExchanger)dnsRecord).getMX();
            } else if (dnsRecord instanceof CanonicalName) {
                host = ((CanonicalName)dnsRecord).getCanonicalName();
            } else if (dnsRecord instanceof Address) {
                try {
                    // A reverse lookup failure is swallowed, leaving host null.
                    host = ((Address)dnsRecord).getInetAddress().getHostName();
                } catch (Exception exception) {
                    // host name stays unresolved
                }
            }
            logDebug(strings[0] + host);
            return host;
        }
        // No answers: fall back to the domain's address record and probe its SMTP port
        try {
            logDebug(strings[5]);
            Dns dns = new Dns();
            DnsRequest dnsRequest = new DnsRequest(this.nameserver, this.emailAddress.getDomain());
            dnsRequest.setTimeout(this.timeout);
            // 1 is the DNS record type for an IPv4 address.
            dnsRequest.setRecordType(1);
            enumeration = dns.getResponse(dnsRequest, this.ignoreDnsResponseLength).getAnswers();
            Address address = null;
            while (enumeration.hasMoreElements()) {
                DnsRecord dnsRecord = (DnsRecord)enumeration.nextElement();
                logDebug(strings[3] + dnsRecord.toString());
                if (dnsRecord instanceof Address) {
                    Address address1 = (Address)dnsRecord;
                    address = address1;
                    break;
                }
            }
            if (address == null) {
                logDebug(strings[1] + this.emailAddress.getDomain());
                throw new InvalidEmailException(this.emailAddress.getEmail(), 400);
            }
            InetAddress inetAddress = address.getInetAddress();
            logDebug(strings[4] + inetAddress);
            // Opened without a timeout, so how long an unreachable host blocks depends on the
            // platform's connect behavior.
            Socket socket = new Socket(inetAddress, 25);
            InputStream inputStream = socket.getInputStream();
            if (inputStream != null) {
                host = inetAddress.getHostAddress();
                logDebug(strings[2] + host);
                inputStream.close();
                return host;
            } else {
                throw new InvalidEmailException(this.emailAddress.getEmail(), 400);
            }
        } catch (Exception exception) {
            throw new InvalidEmailException(this.emailAddress.getEmail(), 400);
        }
    }

    /**
     * Synchronized on this because each check reads the shared emailAddress field, so concurrent
     * calls on one instance run one at a time.
     */
    public void validate(String email) throws InvalidEmailException {
        synchronized (this) {
            try {
                // The cache is loaded at the start of each call but read from disk only once; a
                // load failure is logged and validation goes on without cached responses.
                loadDnsCache();
            } catch (Exception exception) {
                logDebug(strings[8] + exception.getMessage());
            }
            this.emailAddress = new EmailAddress(email);
            logDebug(strings[6]);
            long l1 = System.currentTimeMillis();
            // Levels are cumulative except that level 3 replaces the domain-record check with the
            // mail-server lookup, and level 4 reaches that lookup through verifyMailbox. Example:
            // at level 3, a domain with no answers and no address record fails with code 400.
            switch (this.level.getLevel()) {
                default:
                    break;
                case 1:
                    checkSyntax();
                    break;
                case 2:
                    checkSyntax();
                    checkDenyDomain();
                    checkDomainRecords();
                    break;
                case 3:
                    checkSyntax();
                    checkDenyDomain();
                    lookupMailServer();
                    break;
                case 4:
                    checkSyntax();
                    checkDenyDomain();
                    verifyMailbox();
                    break;
            }
            long l2 = System.currentTimeMillis();
            // Logs the elapsed milliseconds only when every check passed, since a thrown exception
            // skips this line.
            logDebug(strings[7] + (l2 - l1) + strings[9]);
        }
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getHeloAddress() {
        return this.heloAddress;
    }

    public void setHeloAddress(String heloAddress) {
        this.heloAddress = heloAddress;
    }
}
