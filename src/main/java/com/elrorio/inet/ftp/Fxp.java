package com.elrorio.inet.ftp;

import com.elrorio.util.StringUtils;
import com.elrorio.util.filter.PathFilter;
import com.elrorio.util.filter.PatternResolver;
import com.elrorio.util.filter.WildcardPatternResolver;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* The Fxp class is a FXP engine. Transfer files or directories
* from one FTP server to another without interaction with your host.
* The Fxp class uses two open FTP sessions in which both data and control commands are transfered
* directly between the FTP servers.
* <p>
* When you "get" a file from one FTP server, then "put" the file to another FTP server,
* the files are transfered through your machine. With Fxp, your machine
* is not involved in the transfer. Fxp uses two open FTP connections, one on each FTP
* server involved in the transfer.
*
*/
public class Fxp {

    private Vector listeners = new Vector();
	
	/**
	 * Adds the specified Fxp listener to a receive event
	 * from the FXP engine. If l is null
	 * no exception is thrown and no action is performed.
	 *
	 * @param l The FxpListener.
	 */
	public void addFxpListener(FxpListener l)
	{
		Vector v = (Vector)listeners.clone();
		v.addElement(l);
		synchronized (this)
		{
			listeners = v;			
		}
	}
	
	/**
	 * Removes the specified Fxp from the recipient list. If l is
	 * not on the list no exception is thrown and no action is performed.
	 *
	 * @param l The FxpListener to remove.
	 */
	public void removeFxpListener(FxpListener l)
	{
		if(listeners.contains(l))
		{
			Vector v = (Vector)listeners.clone();
			v.removeElement(l);
			synchronized (this)
			{
				listeners = v;			
			}		
		}
	}
	
	/**
     * Connects each of the two sessions that is not connected yet.
     */
    private void connectIfNeeded(Ftp src, Ftp dst)    
	throws FtpException {
		if (!src.isConnected()) {
			src.connect();
		}
		if (!dst.isConnected()) {
			dst.connect();
		}
	}

	/**
	 * Transfers an entire directory from the source FTP server to the target FTP server.
	 *
	 * @param src Source FTP server.
	 * @param dst Destination FTP server.
	 * @param dir Directory to transfer.
	 * @exception FtpException If an error occurs during transfer.
	 */
	public void transferDir(Ftp src, Ftp dst, String dir)
		throws FtpException {

		connectIfNeeded(src, dst);

		FtpException f = null;
		String srcOldDir = src.getDir();
		String dstOldDir = dst.getDir();

        src.setDir(dir);
		try {
			dst.makeDir(dir);
		} catch (Exception exc) {
			// ignored
		}
        dst.setDir(dir);

		try {
			Enumeration e = src.getDirListing();

			while (e.hasMoreElements()) {

				FtpFile file = (FtpFile) e.nextElement();

				if (file.isDirectory()) {
					transferDir(src, dst, file.getFilename());
				} else {
					transfer(src, dst, file.getFilename());
				}
			}

		} catch (FtpException exc) {

			f = exc;

		} finally {

			src.setDir(srcOldDir);
			dst.setDir(dstOldDir);
		}

		if (f != null) {
			throw f;
		}
	}

	/**
	 * Transfers a file from the source FTP server to the target FTP server.
	 * The actual file being transfered is never downloaded or uploaded to your client.
	 *
	 * @param srcHost Source FTP server.
	 * @param dstHost Destination FTP server.
	 * @param filename File to transfer.
	 * @exception FtpException If an error occurs during transfer.
	 */
	public void transfer(Ftp srcHost, Ftp dstHost, String filename)
		throws FtpException {

		connectIfNeeded(srcHost, dstHost);

		fireFxpStart(srcHost, dstHost, filename);

		String pasvResponse = srcHost.issueCommand(strings[0]);
		StringTokenizer st = new StringTokenizer(pasvResponse);

		int i = 0;

		// skip the first four tokens of the reply
        while (i < 4) {

          st.nextToken();
          i++;
        }

		String token = st.nextToken();
		String addr =
			token.substring(
				1,
				token.lastIndexOf(""));

		dstHost.issueCommand(strings[1] + addr);

		// start a worker thread on each session
		FxpRetr retr = new FxpRetr(this, srcHost, dstHost, filename);
		retr.start();
		FxpStor stor = new FxpStor(this, srcHost, dstHost, filename);
		stor.start();

		// wait for both workers to finish
		while (stor.isAlive() || retr.isAlive()) {

			try {

				Thread.sleep(100);

			} catch (Exception exc) {

            }
		}
		// a command that failed on either server fails the transfer
		Exception failure = retr.failure != null ? retr.failure : stor.failure;
		if (failure != null) {
			throw failure instanceof FtpException ? (FtpException) failure : new FtpException(failure);
		}
        fireFxpEnd(srcHost, dstHost, filename);
	}

	/**
	 * This method transfers files and directories matching a provided wildcard pattern
	 * from a source host to a destination host.
	 * The actual file being transfered is never downloaded or uploaded to your client.
	 * This method will not recursively transfer directories that match
	 * the filemask.
	 *
	 * @param srcHost The source FTP server from where you are transfering the files.
	 * @param dstHost The destination FTP server.
	 * @param filemask A wildcard pattern that files must match to be transfered.
	 * @exception FtpException If an error occurs during transfer.
	 */
	public void mtransfer(Ftp srcHost, Ftp dstHost, String filemask)
		throws FtpException {

		PathFilter matcher = createMatcher(filemask);
		Enumeration e = srcHost.getDirListing();

		while (e.hasMoreElements()) {
			
			FtpFile file = (FtpFile)e.nextElement();
			String name = file.getFilename();
			boolean match = file.isDirectory() ? false : matcher.accepts(name); //matching against filenames is done only if its not a dir
			
			if (match) {
				transfer(srcHost, dstHost, name);
			}
		}
	}

    protected void fireFxpStart(Ftp src, Ftp dst, String filename) {

		FxpStartEvent fxpEvent = new FxpStartEvent(src, dst, filename);

		for (int i = 0; i < listeners.size(); i++)
			((FxpListener) listeners.elementAt(i)).fxpStart(fxpEvent);
    }

    protected void fireFxpEnd(Ftp src, Ftp dst, String filename) {

		FxpEndEvent fxpEvent = new FxpEndEvent(src, dst, filename);

		for (int i = 0; i < listeners.size(); i++)
			((FxpListener) listeners.elementAt(i)).fxpEnd(fxpEvent);
	
	}

    protected void fireFxpFailed(
		    Ftp src,
			Ftp dst,
			String filename,
			Exception exc) {

		FxpFailedEvent fxpEvent =
			new FxpFailedEvent(src, dst, filename, exc);

		for (int i = 0; i < listeners.size(); i++)
			((FxpListener) listeners.elementAt(i)).fxpFailed(fxpEvent);

	}

    private PathFilter createMatcher(String filemask)
			throws FtpException {
		try {
			return StringUtils.isNotEmpty(filemask) ? matcherFactory.resolve(filemask)
					: PathFilter.ACCEPT_ALL;
		} catch (Exception ex) {
			throw new FtpException(ex);
		}
	}

    private static final PatternResolver matcherFactory = new WildcardPatternResolver();
	
	private static final String[] strings = new String[2];

	static {
		String[] _strArray = strings;
		int _off = 0;
		_strArray[_off] = new String(
				decode("".toCharArray()))
				.intern();
		_strArray = strings;
		_off++;
		_strArray[_off] = new String(
				decode("".toCharArray())).intern();
		_strArray = null;

	}

	// XORs each character with a key chosen by its position
	private static char[] decode(final char[] chars) {
		for (int i = 0, length = chars.length; i < length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 9;
					break;
				case 1:
					key = 82;
					break;
				case 2:
					key = 46;
					break;
				case 3:
					key = 114;
					break;
				default:
					key = 74;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return chars;
	}

}
