package com.elrorio.inet.ftp;

/**
 * A helper thread for the Fxp object.
 * Issues the source-side command of an FXP transfer.
 *
 */
public class FxpRetr extends Thread {

	private Fxp fxp;
	private Ftp src;
	private Ftp dst;
	private String filename;
	/** What made the command fail, read by the transfer once this thread ends. */
	Exception failure;
	private static final String command;
	
	static {
		char[] chars = "".toCharArray();
        int i = 0, j = chars.length; while (j > i) {
	        char c = chars[i];
	        switch (i % 5) {
	          case 0: c ^= 43; break;
	          case 1: c ^= 63; break;
	          case 2: c ^= 46; break;
	          case 3: c ^= 115; break;
	          case 4: c ^= 39; break;
	        }
	        chars[i] = c;
	        i++;
        }
		command = new String(chars).intern();
	}
	
	public FxpRetr(Fxp fxp, Ftp src, Ftp dst, String filename) {

		this.fxp = fxp;
		this.src = src;
		this.dst = dst;
		this.filename = filename;
	}

	@Override
	public void run() {
		try {
            String path = command;
            src.issueCommand(path+ filename);
		} catch (Exception e) {
			failure = e;
			fxp.fireFxpFailed(src, dst, filename, e); // notifies the listeners
		}
	}
}
