package com.elrorio.inet.nntp;

import java.util.StringTokenizer;

/**
 * Instances of this class represent an NNTP newsgroup.
 */

public class NntpNewsgroup {
    private String name;
    private String firstText;
    private String lastText;
    private int articleCount;
    private int first;
    private int last;
    private boolean postPermission;
    private static final String parseError;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int pos = 0; length > pos; pos++) {
            char c = chars[pos];
            int key;
            switch (pos % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[pos] = (char) (c ^ key);
        }
        String string = new String(chars).intern();
        parseError = string;
    }

    /**
     * Initialiser
     *
     * @param newsgroup newsgroup data if standard NNTP form
     *
     * @exception NntpException if an error occurs
     */

    protected NntpNewsgroup(String newsgroup) throws NntpException {

        try {
            StringTokenizer st = new StringTokenizer(newsgroup, " ");

            name = st.nextToken();
            lastText = st.nextToken();
            firstText = st.nextToken();

            String permission = st.nextToken();
            postPermission = permission.equals("");

            first = Integer.parseInt(firstText);
            last = Integer.parseInt(lastText);
            articleCount = last - first + 1;
        }
        catch (Exception e) {
            throw new NntpException(parseError);
        }
    }

    /**
     * Initialiser
     *
     * @param newsgroupData newsgroup data if LIST ACTIVE form
     * @param p permission
     *
     * @exception NntpException if an error occurs
     */

    protected NntpNewsgroup(String newsgroupData, boolean p) throws NntpException {

        try {
            StringTokenizer st = new StringTokenizer(newsgroupData, " ");

            String countTxt = st.nextToken();
            firstText = st.nextToken();
            lastText = st.nextToken();
            name = st.nextToken();
            postPermission = p;

            first = Integer.parseInt(firstText);
            last = Integer.parseInt(lastText);
            articleCount = Integer.parseInt(countTxt);
        }
        catch (Exception e) {
            throw new NntpException(parseError);
        }
    }

    /**
     * @return String name of the newsgroup
     */

    public String getName() {
        return name;
    }

    /**
     * @return int first article in the newsgroup
     */

    public int getFirst() {
        return first;
    }

    /**
     * @return int last article in the newsgroup
     */

    public int getLast() {
        return last;
    }

    /**
     * @return int number of articles in the newsgroup
     */

    public int getArticleCount() {
        return articleCount;
    }

    /**
     * @return <code>true</code> if you can post to the newsgroup,
     * <code>false</code> otherwise
     */

    public boolean getPostPermission() {
        return postPermission;
    }

    /** @exclude */

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(name);
        sb.append(" ");
        sb.append(lastText);
        sb.append(" ");
        sb.append(firstText);
        sb.append(" ");
        if (postPermission) sb.append("");
        else sb.append("");

        return sb.toString();
    }
}
