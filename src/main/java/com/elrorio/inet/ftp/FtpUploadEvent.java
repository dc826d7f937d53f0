package com.elrorio.inet.ftp;

/**
 * This class represents an upload event. Listen for FtpUploadEvent events from 
 * an object implementing an FtpListener interface.
 */
public class FtpUploadEvent extends FtpEvent
{
	private final String filename;
	private final String path;
	private final String localPath;
	private final long size;
	private final long time;

    /**
     * Creates an <code>FtpUploadEvent</code> object.
     * @param source Object that caused the event.
     * @param filename File name of the file that was uploaded.
     * @param path Full path to the file that was uploaded.
     * @param localPath Local path to the file being uploaded.
     * @param size Size of the file that was uploaded.
     * @param time Time required for uploading the file.
     */
	public FtpUploadEvent(Object source, String filename, String path, String localPath, long size, long time)
	{
		super(source);
		this.filename = filename;
		this.path = path;
		this.localPath = localPath;
		this.size = size;
		this.time = time;		
	}

	/**
     * Returns the file name of the file that was uploaded.
     * @return The file name of the uploaded file.
     */
	public String getFilename()
	{
		return filename;		
	}

    /**
     * Returns the full path of the uploaded file.
     * @return The full path of the uploaded file.
     */
	public String getPath()
	{
		return path;		
	}

    /**
     * Returns the local path of the uploaded file.
     * @return The local path of the uploaded file.
     */
	public String getLocalPath()
	{
		return localPath;
	}

	/**
     * Returns the size of the uploaded file.
     * @return The size of the uploaded file.
     */
	public long getSize()
	{
		return size;		
	}

	/**
     * Returns the time it took for the uploaded file to 
     * be uploaded.
     * @return The time it took for the uploaded file to 
     * be uploaded.
     */
	public long getTime()
	{
		return time;		
	}

	@Override
	public void accept(FtpListener ftpListener)
	{
		if(ftpListener != null)
			ftpListener.upload(this);
	}

	@Override
	public String toString()
	{
		return strings[3] + filename + strings[2] + size + strings[1] + time + strings[0] + path;
	}

    private static final String[] strings = new String[4];

    static {
        String[] _strArray = strings;
        int _off = 0;
        _strArray[_off] = new String(decode("".toCharArray())).intern();
        _strArray = strings;
        _off++;
        _strArray[_off] = new String(decode("".toCharArray())).intern();
        _strArray = strings;
        _off++;
        _strArray[_off] = new String(decode("".toCharArray())).intern();
        _strArray = strings;
        _off++;
        _strArray[_off] = new String(decode("".toCharArray())).intern();
        _strArray = null;


    }

    // XORs each character with a key chosen by its position
    private static char[] decode(final char[] chars) {
        for (int i = 0, length = chars.length; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 118;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return chars;
    }

}
