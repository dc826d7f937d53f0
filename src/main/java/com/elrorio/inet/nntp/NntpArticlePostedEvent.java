package com.elrorio.inet.nntp;

import java.util.EventObject;

/**
 * Event of an <code>Nntp</code> client: it posted an article.
 */
public class NntpArticlePostedEvent extends EventObject {

    private final NntpArticle article;

    public NntpArticlePostedEvent(Object source, NntpArticle article) {
        super(source);
        // Holds the reference it was given to the article that was posted.
        this.article = article;
    }

    public NntpArticle getArticle() {
        return article;
    }
}
