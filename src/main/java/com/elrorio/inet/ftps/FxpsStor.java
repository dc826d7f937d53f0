package com.elrorio.inet.ftps;

/**
 * Issues the target-side command of a transfer started by the <b>FXPS</b> object.
 */
public class FxpsStor extends Thread {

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
        case 0: mask = 112; break;
        case 1: mask = 74; break;
        case 2: mask = 18; break;
        case 3: mask = 13; break;
        default: mask = 100;
      }
      save[i] = (char)(c ^ mask);
    }
    strings = new String(save).intern();
  }

  /**
   * Creates a new stor object.
   *
   * @param fxps a fxps object.
   * @param source the <b>FTPS</b> source connection.
   * @param target the <b>FTPS</b> target connection.
   * @param filename the target filename to transfer.
   */
  public FxpsStor(Fxps fxps, Ftps source, Ftps target, String filename) {
    this.fxps = fxps;
    this.source = source;
    this.target = target;
    this.filename = filename;
  }

  /**
   * Runs the fxps stor.
   */
  @Override
  public void run() {
    try {
      target.issueCommand(strings + filename);
      target.readResponse();
    } catch (Exception e) {
      fxps.fireFxpFailed(source, target, filename, e);
    }
  }
}
