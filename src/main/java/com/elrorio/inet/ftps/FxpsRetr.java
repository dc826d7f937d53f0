package com.elrorio.inet.ftps;

/**
 * Issues the source-side command of a transfer started by the <b>FXPS</b> object.
 */
public class FxpsRetr extends Thread {

  private Fxps fxps;
  private Ftps source, target;
  private String filename;
  private static final String strings;
  // Decodes the XOR-masked command string.
  static {
    char[] data = "".toCharArray();
    int i, len = data.length;
    char[] save = data;
    for (i = 0; i < len; i++) {
      char c = save[i];
      int mask = 0;
      switch (i % 5) {
        case 0: mask = 78; break;
        case 1: mask = 17; break;
        case 2: mask = 21; break;
        case 3: mask = 38; break;
        default: mask = 91;
      }
      save[i] = (char)(c ^ mask);
    }
    strings = new String(save).intern();
  }

  /**
   * Creates a new retr object.
   *
   * @param fxps a fxps object.
   * @param source the <b>FTPS</b> source connection.
   * @param target the <b>FTPS</b> target connection.
   * @param filename the source filename to transfer.
   */
  public FxpsRetr(Fxps fxps, Ftps source, Ftps target, String filename) {
    this.fxps = fxps;
    this.source = source;
    this.target = target;
    this.filename = filename;
  }

  /**
   * Runs the fxps retr.
   */
  @Override
  public void run() {
    try {
      source.issueCommand(strings + filename);
      source.readResponse();
    } catch (Exception e) {
      fxps.fireFxpFailed(source, target, filename, e);
    }
  }
}
