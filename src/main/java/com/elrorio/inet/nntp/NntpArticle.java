package com.elrorio.inet.nntp;

import com.elrorio.inet.mime.MimeException;

/**
 * Instances of this class abstracts the header and body of an NNTP article.
 */

public class NntpArticle extends NntpArticleHeader {
    private static final String[] headerNames;

    static {
        String[] strings = new String[3];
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
                        key = 111;
                        break;
                    case 1:
                        key = 85;
                        break;
                    case 2:
                        key = 83;
                        break;
                    case 3:
                        key = 4;
                        break;
                    default:
                        key = 62;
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
    public NntpArticle() {
        super();
    }

    /**
     * Initialiser
     *
     * @param from       who posted the article
     * @param newsgroups which newsgroup(s) the article is posted to
     * @param subject    subject of the article
     *
     * @exception MimeException if an error occurs
     */

    public NntpArticle(String from, String newsgroups, String subject) throws MimeException {
        this();
        setFrom(from);
        setNewsgroups(newsgroups);
        setSubject(subject);
    }

    /**
     * Initialiser
     *
     * @param source source parsed to form the article
     *
     * @exception MimeException if an error occurs
     */

    public NntpArticle(byte[] source) throws MimeException {
        super(source);
    }

    /**
     * Set who posted the article
     *
     * @param from who posted the article
     *
     * @exception MimeException if an error occurs
     */

    @Override
    public void setFrom(String from) throws MimeException {
        addHeader(headerNames[1], from);
    }

    /**
     * Set which newsgroup(s) the article is posted to
     *
     * @param newsgroups which newsgroup(s) the article is posted to
     *
     * @exception MimeException if an error occurs
     */

    public void setNewsgroups(String newsgroups) throws MimeException {
        addHeader(headerNames[2], newsgroups);
    }

    /**
     * Set the subject of the article
     *
     * @param subject subject of the article
     *
     * @exception MimeException if an error occurs
     */

    @Override
    public void setSubject(String subject) throws MimeException {
        addHeader(headerNames[0], subject);
    }
}
