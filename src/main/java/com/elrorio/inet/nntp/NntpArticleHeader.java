package com.elrorio.inet.nntp;

import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeMessage;

import java.io.Serializable;

/**
 * Instances of this class represent an NNTP article header.
 */

public class NntpArticleHeader extends MimeMessage implements Serializable {
    private int articleId;
    private static final String[] headerNames;

    static {
        String[] strings = new String[4];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int state = -1;
        while (true) {
            int currentState = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char c = chars[pos];
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 19;
                        break;
                    case 1:
                        key = 113;
                        break;
                    case 2:
                        key = 52;
                        break;
                    case 3:
                        key = 91;
                        break;
                    default:
                        key = 100;
                        break;
                }
                chars[pos] = (char) (c ^ key);
            }
            String decoded = new String(chars).intern();
            switch (currentState) {
                case 0:
                    target[index] = decoded;
                    target = strings;
                    index = 2;
                    encoded = "";
                    state = 1;
                    continue;
                case 1:
                    target[index] = decoded;
                    target = strings;
                    index = 3;
                    encoded = "";
                    state = 2;
                    continue;
                case 2:
                    target[index] = decoded;
                    headerNames = strings;
                    break;
                default:
                    target[index] = decoded;
                    target = strings;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
            break;
        }
    }

    /**
     * Initialiser
     */

    public NntpArticleHeader() {
        super();
    }

    /**
     * Initialiser
     *
     * @param articleStream bytes containing the article.
     *
     * @exception MimeException if an error occurs
     */

    public NntpArticleHeader(byte[] articleStream) throws MimeException {
        super(articleStream);
    }

    /**
     * @return String who posted the article
     */

    public String getFrom() {
        return getHeaderValue(headerNames[2]);
    }

    /**
     * @return String the subject of the article
     */

    public String getSubject() {
        return getHeaderValue(headerNames[0]);
    }

    /**
     * @return String which newsgroups the article was posted to
     */

    public String getNewsgroups() {
        return getHeaderValue(headerNames[3]);
    }

    /**
     * Set the article ID
     *
     * @param id the article ID
     */

    protected void setID(int id) {
        articleId = id;
    }

    /**
     * @return int the article ID
     */

    public int getID() {
        return articleId;
    }

    /**
     * Set the subject of the article
     *
     * @param subject subject of the article
     *
     * @exception MimeException if an error occurs
     */

    public void setSubject(String subject) throws MimeException {
        addReplaceHeader(headerNames[0], subject);
    }

    /**
     * Set who posted the article
     *
     * @param from who posted the article
     *
     * @exception MimeException if an error occurs
     */

    public void setFrom(String from) throws MimeException {
        addReplaceHeader(headerNames[2], from);
    }

    /**
     * Set when the article was posted
     *
     * @param date when the article was posted
     *
     * @exception MimeException if an error occurs
     */

    public void setDate(String date) throws MimeException {
        addReplaceHeader(headerNames[1], date);
    }

    /**
     * @return String when the article was posted
     */

    public String getDate() {
        return getHeaderValue(headerNames[1]);
    }
}
