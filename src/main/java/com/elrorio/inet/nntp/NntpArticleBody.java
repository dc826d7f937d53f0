package com.elrorio.inet.nntp;

import java.io.BufferedReader;
import java.io.Serializable;

/**
 * Instances of this class abstracts the body of an NNTP article.
 */
public class NntpArticleBody implements Serializable {
    private String body;
    private static final String[] bodyStrings;

    static {
        String[] strings = new String[2];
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
                        key = 91;
                        break;
                    case 1:
                        key = 117;
                        break;
                    case 2:
                        key = 15;
                        break;
                    case 3:
                        key = 72;
                        break;
                    default:
                        key = 15;
                        break;
                }
                chars[pos] = (char) (c ^ key);
            }
            String decoded = new String(chars).intern();
            switch (currentState) {
                case 0:
                    target[index] = decoded;
                    bodyStrings = strings;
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
     *
     * @param body body of the article
     */
    public NntpArticleBody(String body) {
        this.body = body;
    }

    /**
     * Initialiser
     *
     * @param reader reader stream containing the body of the article
     * @exception NntpException if an error occurs
     */

    public NntpArticleBody(BufferedReader reader) throws NntpException {
        boolean flag = NntpException.controlFlag;
        StringBuffer sb = new StringBuffer();

        try {
            String line = reader.readLine();
            while (!line.equals("")) {

                sb.append(line + bodyStrings[1]);
                line = reader.readLine();
                if (flag) return;
            }
        }
        catch (Exception e) {
            throw new NntpException(bodyStrings[0] + e.getMessage());
        }
        body = sb.toString();
    }

    /**
     * @return String body content of the article
     */

    public String getBody() {
        return body;
    }

    /**
     * This method will perform all the required escape operations to allow
     * the body to be posted.
     *
     * @return String post compatible body content
     */

    protected String toPostString() {
        boolean flag = NntpException.controlFlag;
        if (body == null) return null;

        StringBuffer sb = new StringBuffer();
        // empty lines between paragraphs are kept
        for (String tmp : body.split("\r\n|\r|\n")) {
            if (!flag) {
                if (tmp.startsWith(".")) sb.append('.');
                sb.append(tmp);
                sb.append(bodyStrings[1]);
            }
            if (flag) break;
        }
        return sb.toString();
    }
}
