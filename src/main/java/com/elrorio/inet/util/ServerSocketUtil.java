/*
 * Opens a server socket on the first port that binds, trying ports from a PortRange in turn. The
 * range cycles through start..end inclusive and remembers its position between calls, so later
 * sockets start searching past ports already handed out. Each method stops with the last bind
 * failure once the cycle comes back to the first port it tried.
 */
package com.elrorio.inet.util;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;

public class ServerSocketUtil {

  public static class PortRange {

    public final int start;
    public final int end;
    /**
     * Next port to hand out; it stays between calls to next().
     */
    private int current;
    private static final String[] lookupStrings;

    static {
      // Each string is XORed with a position-keyed mask and interned, then used by toString.
      String strings[] = new String[3];
      strings[0] = "";
      strings[1] = "";
      strings[2] = "";
      String frags[] = new String[strings.length];
      for (int ii = 0; ii < frags.length; ii++) {
        char cc[] = strings[ii].toCharArray();
        for (int ss = 0; ss < cc.length; ss++) {
          switch (ss % 5) {
            case 0:
              cc[ss] = (char) (cc[ss] ^ '\002');
              break;
            case 1:
              cc[ss] = (char) (cc[ss] ^ 'w');
              break;
            case 2:
              cc[ss] = (char) (cc[ss] ^ '\020');
              break;
            case 3:
              cc[ss] = (char) (cc[ss] ^ 'i');
              break;
            default:
              cc[ss] = (char) (cc[ss] ^ '?');
              break;
          }
        }
        frags[ii] = (new String(cc)).intern();
      }
      lookupStrings = frags;
    }

    public PortRange(int start, int end) {
      this.start = start;
      this.end = end;
      current = this.start;
    }

    /**
     * For PortRange(8000, 8002), next() returns 8000, 8001, 8002, then 8000 again. If start > end,
     * it always returns start.
     */
    public int next() {
      int i = current++;
      if (current > end)
        current = start;
      return i;
    }

    @Override
    public String toString() {
      // Joins the decoded fragments with start, end and the current position.
      return lookupStrings[0] + start + lookupStrings[2] + end
          + lookupStrings[1] + current + '}';
    }
  }

  public static ServerSocket createServerSocket(PortRange portRange)
      throws Exception {
    ServerSocket serversocket = new ServerSocket();
    // Set before bind, where the socket option takes effect.
    serversocket.setReuseAddress(true);
    int i = portRange.next();
    int j = i;
    while (true) {
      try {
        serversocket.bind(new InetSocketAddress(i));
        serversocket.setReuseAddress(true);
        break;
      } catch (Exception exception) {
        // When the cycle returns to the first port tried, every port has failed once, and the
        // latest exception is rethrown.
        i = portRange.next();
        if (i == j)
          throw exception;
      }
    }
    return serversocket;
  }

  public static ServerSocket createServerSocket(
      ServerSocketFactory serversocketfactory, PortRange portRange)
      throws Exception {
    int i = portRange.next();
    int j = i;
    do {
      try {
        // The factory binds on creation; a backlog of 0 asks for the implementation's default
        // queue length.
        ServerSocket serversocket = serversocketfactory
            .createServerSocket(i, 0);
        serversocket.setReuseAddress(true);
        return serversocket;
      } catch (Exception exception) {
        i = portRange.next();
        if (i == j)
          throw exception;
      }
    } while (true);
  }

  private ServerSocketUtil() {
  }
}
