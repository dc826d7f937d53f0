package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FxpEndEvent;
import com.elrorio.inet.ftp.FxpFailedEvent;
import com.elrorio.inet.ftp.FxpListener;
import com.elrorio.inet.ftp.FxpStartEvent;

import java.util.Enumeration;
import java.util.Vector;

/**
  * An <b>FTPS</b> file transfer facilitator between two <b>FTPS</b> connections.
  *
  * By default, each connection is controlled by an <b>FTPS</b> object.
  * The transfer occurs from source object to target object. Individual file
  * transfers as well as directory trasfers may be performed.
  */
public class Fxps {

  private Vector listeners = new Vector();
  private static final String[] strings;
  // Decodes the XOR-masked string table.
  static {
    String[] out = new String[5];
    String[] current = out;
    int len;
    int i, index = 0, state = -1;
    char[] data;
    String merge = "";
    while (true) {
      i = 0;
      state++;
      data = merge.toCharArray();
      len = data.length;
      for (; i < len; i++) {
        char c = data[i];
        int mask = 0;
        switch (i % 5) {
          case 0: mask = 123; break;
          case 1: mask = 30; break;
          case 2: mask = 29; break;
          case 3: mask = 112; break;
          default: mask = 45;
        }
        data[i] = (char)(c ^ mask);
      }
      merge = new String(data).intern();
      switch (state) {
        case 0: current[index] = merge; current = out; index = 1; merge = ""; continue;
        case 1: current[index] = merge; current = out; index = 2; merge = ""; continue;
        case 2: current[index] = merge; current = out; index = 3; merge = ""; continue;
        case 3: current[index] = merge; current = out; index = 4; merge = ""; continue;
        case 4: current[index] = merge; break;
      }
      break;
    }
    strings = out;
  }

  /**
    * Adds an fxp listener to receive fxp events from this object.
    *
    * @param aListener an object requesting fxp events.
    */
  public synchronized void addFxpListener(FxpListener aListener) {
    listeners.addElement(aListener);
  }

  /**
    * Removes an fxp listener from receiving fxp events from this object.
    *
    * @param aListener an object unrequesting fxp events.
    */
  public synchronized void removeFxpListener(FxpListener aListener) {
    if (listeners.contains(aListener))
      listeners.removeElement(aListener);
  }

  // Connects both sessions if they are not connected yet.
  private void connectBoth(Ftps source, Ftps target) throws FtpException {
    if (!source.isConnected()) source.connect();
    if (!target.isConnected()) target.connect();
  }

  /**
    * Transfers the <i>aDir</i> directory contents from the source <b>FTPS</b>
    * connection to the target <b>FTPS</b> connection.
    *
    * @param source the source connection for the directory transfer.
    * @param target the target connection for the directory transfer.
    * @param aDir a source directory to transfer.
    * @exception FtpException if a <b>FTPS</b> protocol error occurs.
    */
  public void transferDir(Ftps source, Ftps target, String aDir)
         throws FtpException {
    connectBoth(source, target);

    FtpException exc = null;
    String fsou = source.getDir();
    String ftar = target.getDir();

    source.setDir(aDir);
    try { target.makeDir(aDir); } catch (Exception e) {}
    target.setDir(aDir);

    try {
      Enumeration dirListing = source.getDirListing();

      while (dirListing.hasMoreElements()) {
        FtpFile file = (FtpFile)dirListing.nextElement();
        boolean doCopy = true;

        if (!file.isDirectory()) {
          transfer(source, target, file.getFilename());
          doCopy = false;
        }
        if (doCopy) transferDir(source, target, file.getFilename());
      }
    } catch (FtpException e) {
      exc = e;
    } finally {
      source.setDir(fsou);
      target.setDir(ftar);
    }
    if (exc != null) throw exc;
  }

  /**
    * Transfers the <i>aFile</i> filename from the source <b>FTPS</b> connection
    * to the target <b>FTPS</b> connection.
    *
    * @param source the source connection for the file transfer.
    * @param target the target connection for the file transfer.
    * @param aFile a source filename to transfer.
    * @exception FtpException if a <b>FTPS</b> protocol error occurs.
    */
  public void transfer(Ftps source, Ftps target, String aFile)
         throws FtpException {
    connectBoth(source, target);

    boolean supported = true;
    try {
      source.issueCommand(strings[1]);
      target.issueCommand(strings[1]);
    } catch (FtpException e) {
      supported = false;
    }
    if (supported) {
      source.issueCommand(strings[0]);
    } else {
      source.setProtectionLevel('C');
      target.setProtectionLevel('C');
    }
    fireFxpStart(source, target, aFile);
    String enclosed;
    String resp = source.issueCommand(strings[2]);
    int startIndex = resp.indexOf("");
    enclosed = resp.substring(startIndex + 1, resp.lastIndexOf(""));
    target.issueCommand(strings[3] + enclosed);

    FxpsRetr retr = new FxpsRetr(this, source, target, aFile);
    FxpsStor stor = new FxpsStor(this, source, target, aFile);

    retr.start();
    stor.start();

    while (stor.isAlive() || retr.isAlive()) {
      try {
        Thread.sleep(100);
      } catch (Exception e) {
      }
    }

    fireFxpEnd(source, target, aFile);

    if (supported) {
      source.issueCommand(strings[4]);
      return;
    }
    source.setProtectionLevel('P');
    target.setProtectionLevel('P');
  }

  /**
    * Transfers all files within the source <b>FTPS</b> connection
    * that match the filter (using globbing) from the source
    * <b>FTPS</b> connection to the target <b>FTPS</b> connection.
    *
    * @param source the source connection for the file transfer.
    * @param target the target connection for the file transfer.
    * @param filter a source filter to used to transfer files.
    * @exception FtpException if a <b>FTPS</b> protocol error occurs.
    */
  public void mtransfer(Ftps source, Ftps target, String filter)
         throws FtpException {
    Enumeration listing = source.getDirListing();

    while (true) {
      if (!listing.hasMoreElements()) break;
      FtpFile file = (FtpFile)listing.nextElement();
      boolean doCopy = false;
      String filename = file.getFilename();
      if (!file.isDirectory()) doCopy = matchesPattern(filename, filter);
      if (doCopy) transfer(source, target, filename);
    }
  }

  /**
    * Fires an fxp start event to all listeners.
    *
    * @param source the source connection for the transfer.
    * @param target the target connection for the transfer.
    * @param aFile the filename to transfer.
    */
  protected void fireFxpStart(Ftps source, Ftps target, String aFile) {
    FxpStartEvent event = new FxpStartEvent(source, target, aFile);
    Vector list;
    synchronized (this) {
      list = (Vector)listeners.clone();
    }

    for (int i = 0; i < list.size(); i++) {
      FxpListener listener = (FxpListener)list.elementAt(i);
      listener.fxpStart(event);
    }
  }

  /**
    * Fires an fxp end event to all listeners.
    *
    * @param source the source connection for the transfer.
    * @param target the target connection for the transfer.
    * @param aFile the filename to transfer.
    */
  protected void fireFxpEnd(Ftps source, Ftps target, String aFile) {
    FxpEndEvent event = new FxpEndEvent(source, target, aFile);
    Vector list;
    synchronized (this) {
      list = (Vector)listeners.clone();
    }

    for (int i = 0; i < list.size(); i++) {
      FxpListener listener = (FxpListener)list.elementAt(i);
      listener.fxpEnd(event);
    }
  }

  /**
    * Fires an fxp failed event to all listeners.
    *
    * @param source the source connection for the transfer.
    * @param target the target connection for the transfer.
    * @param aFile the filename to transfer.
    */
  protected void fireFxpFailed(Ftps source, Ftps target, String aFile,
                               Exception except) {
    FxpFailedEvent event = new FxpFailedEvent(source, target, aFile, except);
    Vector list;
    synchronized (this) {
      list = (Vector)listeners.clone();
    }

    for (int i = 0; i < list.size(); i++) {
      FxpListener listener = (FxpListener)list.elementAt(i);
      listener.fxpFailed(event);
    }
  }

  // Checks whether the filename matches the filter pattern.
  private static boolean matchesPattern(String aFile, String aPattern) {
    if (aPattern.equals("")) return true;
    if (aFile.equals(aPattern)) return true;
    if (aPattern.startsWith("")) {
      if (aFile.endsWith(aPattern.substring(1))) return true;
    }
    if (aPattern.endsWith("")) {
      if (aFile.startsWith(aPattern.substring(0, aPattern.lastIndexOf("")))) {
        return true;
      }
    }
    return false;
  }
}
