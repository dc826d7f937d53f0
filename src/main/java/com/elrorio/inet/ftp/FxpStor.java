package com.elrorio.inet.ftp;

// used by fxp engine to asynchronously send the destination-side command

public class FxpStor extends Thread {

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
	          case 0: c ^= 52; break;
	          case 1: c ^= 52; break;
	          case 2: c ^= 62; break;
	          case 3: c ^= 99; break;
	          case 4: c ^= 66; break;
	        }
	        chars[i] = c;
	        i++;
        }
		command = new String(chars).intern();
	}

	public FxpStor(Fxp fxp, Ftp src, Ftp dst, String filename) {

		this.fxp = fxp;
		this.src = src;
		this.dst = dst;
        this.filename = filename;
	}

	@Override
	public void run() {

		try {
            String path = command;
            dst.issueCommand(path + filename);
		} catch (Exception e) {
			failure = e;
			fxp.fireFxpFailed(src, dst, filename, e); // notifies the listeners
		}
	}
}
