package com.elrorio.inet.nntp;

import java.util.EventObject;

/**
 * Event of an <code>Nntp</code> client: it retrieved an article.
 */
public class NntpArticleEvent extends EventObject {

    private final NntpArticle article;

    public NntpArticleEvent(Object source, NntpArticle article) {
        super(source);
        // Holds the reference it was given; the event makes no copy.
        this.article = article;
    }

    public NntpArticle getArticle() {
        return article;
    }
}
