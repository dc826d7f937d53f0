package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The implementation of FtpFileParser for VMS directory listings
 *
 */
public class VMSParser implements FtpFileParser {

		private static final int blockSize = 512;
		private final static String[] stringTable;

		static {
				// Decodes the XOR-encoded string table
				String[] encoded = { "", "", "", "", "", "" };
				stringTable = new String[encoded.length];
				for (int n = 0; n < encoded.length; n++) {
						char[] chars = encoded[n].toCharArray();
						for (int k = 0; k < chars.length; k++) {
								int key;
								switch (k % 5) {
										case 0:
												key = 17;
												break;
										case 1:
												key = 29;
												break;
										case 2:
												key = 9;
												break;
										case 3:
												key = 17;
												break;
										default:
												key = 53;
												break;
								}
								chars[k] = (char) (chars[k] ^ key);
						}
						stringTable[n] = new String(chars).intern();
				}
		}

		/**
		* The parse method as defined inthe FtpFileParser interface
		* @param reader the BufferedReader from the data connection
		* @return Enumeration - contains FtpFile objects
		*/
		@Override
		public Enumeration parse(BufferedReader reader) throws IOException {
				Vector v = new Vector();

				do {
						String line = reader.readLine();
						if (line == null)
								return v.elements();
						if (line.equals(""))
								continue;
						if (line.startsWith(stringTable[1]))
								continue;
						if (line.startsWith(stringTable[0]))
								continue;
						if (line.endsWith(""))
								continue;
						FtpFile file = null;
						if (line.endsWith("") || line.endsWith("")) {
								file = parseLine(line);
						} else {
								// The entry spans several lines; join them until its last line
								StringBuffer stringbuffer = new StringBuffer(line);
								String nextLine;
								while ((nextLine = reader.readLine()) != null) {
										stringbuffer.append(nextLine);
										if (nextLine.endsWith(""))
												break;
								}

								file = parseLine(stringbuffer.toString());
						}
						if (file != null)
								v.addElement(file);
				} while (true);
		}

		/**
		* Get a Date object from a given FtpFile
		* @param file the FtpFile returned in the parse method
		* @param timeZone the TimeZone to return the Date in
		* @param locale the Locale
		* @return a Date object for the FtpFile
		*/
		public Date getDateTime(FtpFile file, TimeZone timeZone, Locale locale) throws ParseException {
				Date date = null;
				String pattern = stringTable[2];
				SimpleDateFormat simpledateformat = null;
				String fileDate = file.getDate();
				String fileTime = file.getTime();
				if (fileDate == null)
						return date;
				if (fileTime == null)
						return date;
				if (locale != null)
						simpledateformat = new SimpleDateFormat(pattern, locale);
				else
						simpledateformat = new SimpleDateFormat(pattern, Locale.US);
				if (timeZone != null)
						simpledateformat.setTimeZone(timeZone);
				date = simpledateformat.parse(file.getDate() + " " + file.getTime());
				return date;
		}

		/**
		* Get a Date object from a given FtpFile
		 * @param file the FtpFile returned in the parse method
		 * @return a Date object for the FtpFile
		 */
		@Override
		public Date getDateTime(FtpFile file) throws ParseException {
				return getDateTime(file, null, null);
		}


		/**
	 * Parse a single line of text or retrieved by the FTP LIST method and
	 * return an FtpFile object with all properties set.
	 *
	 * @param line a line of text retrieved by the FTP LIST command
	 */
	private FtpFile parseLine(String line) {
		String rest = null;
		String digits = "";
		String size = "";
		String date = "";
		String time = "";
		String permission = "";
		FtpFile file = null;
		boolean isDirectory = false;
		boolean slashSeen = false;
		int pos = 0;
		int separatorIndex = line.indexOf("");
		if (separatorIndex == -1)
			return null;
		try {
			String name = line.substring(0, separatorIndex);
			if (name.trim().endsWith(stringTable[5])) {
				isDirectory = true;
				name = name.substring(0, name.indexOf(stringTable[5]));
			}
			file = new FtpFile(name, line, this);
			file.setDirectory(isDirectory);
		} catch (Exception e) {
		}
		try {
			rest = line.substring(separatorIndex + 1);
			for (int n = 0; n < rest.length(); n++) {
				char c = rest.charAt(n);
				if (!Character.isDigit(c)) {
					pos = n + 1;
					break;
				}
				digits = digits + c;
			}
			if (pos == 0)
				pos = rest.length() - 1;
		} catch (Exception e) {
		} finally {
			if (rest != null)
				rest = rest.substring(pos);
			pos = 0;
		}
		// Size in blocks: digits before the first '/', ending at whitespace
		for (int n = 0; n < rest.length(); n++) {
			char c = rest.charAt(n);
			if (!slashSeen) {
				if (c == '/') {
					slashSeen = true;
					continue;
				}
				if (Character.isWhitespace(c)) {
					if (size.length() > 0) {
						pos = n;
						break;
					}
					continue;
				}
				if (Character.isDigit(c))
					size = size + c;
			} else if (Character.isWhitespace(c)) {
				pos = n;
				break;
			}
		}
		if (file != null)
			try {
				file.setFilesize(Long.toString(blockSize * (long) Integer.parseInt(size)));
			} catch (Exception e) {
				return file;
			}

		rest = rest.substring(pos);
		pos = 0;
		for (int n = 0; n < rest.length(); n++) {
			char c = rest.charAt(n);
			boolean whitespace = Character.isWhitespace(c);
			if (whitespace && date.length() > 0) {
				pos = n;
				break;
			}
			if (!whitespace)
				date = date + c;
		}
		file.setDate(date);
		rest = rest.substring(pos);
		pos = 0;
		try {
			for (int n = 0; n < rest.length(); n++) {
				char c = rest.charAt(n);
				boolean whitespace = Character.isWhitespace(c);
				if (whitespace && time.length() > 0) {
					pos = n;
					break;
				}
				if (!whitespace)
					time = time + c;
			}
			file.setTime(time);
		} catch (Exception e) {
		} finally {
			rest = rest.substring(pos);
			pos = 0;
		}
		try {
			String groupOwner = "";
			for (int n = 0; n < rest.length(); n++) {
				char c = rest.charAt(n);
				boolean whitespace = Character.isWhitespace(c);
				if (whitespace && groupOwner.length() > 0) {
					pos = n;
					break;
				}
				if (!whitespace)
					groupOwner = groupOwner + c;
			}
			groupOwner = groupOwner.substring(1, groupOwner.length() - 1);
			String group = groupOwner.substring(0, groupOwner.indexOf(""));
			String owner = groupOwner.substring(groupOwner.indexOf("") + 1);
			file.setGroup(group);
			file.setOwner(owner);
		} catch (Exception e) {
		} finally {
			rest = rest.substring(pos);
			pos = 0;
		}

		try {
			for (int n = 0; n < rest.length(); n++) {
				char c = rest.charAt(n);
				boolean whitespace = Character.isWhitespace(c);
				if (whitespace && permission.length() > 0)
					break;
				if (!whitespace)
					permission = permission + c;
			}

			file.setPermission(permission);
		} catch (Exception e) {
		}
		return file;
	}

	/**
	 * Parse a date in String form returned from LIST method
	 * and return a java.util.Date object.
	 *
	 * @param s a date in String form as returned from the LIST method
	 * @throws ParseException
	 */
		@Override
		public Date getFileDate(String s) throws ParseException {

				Date date = null;
				try {
						date = (new SimpleDateFormat(stringTable[4], Locale.US)).parse(s);
				} catch (ParseException e) {
						date = (new SimpleDateFormat(stringTable[3], Locale.US)).parse(s);
				}
				return date;
		}
}
