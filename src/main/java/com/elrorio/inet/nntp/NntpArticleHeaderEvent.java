package com.elrorio.inet.nntp;

import java.util.EventObject;

/**
 * Event of an <code>Nntp</code> client: it retrieved the header of an article.
 */
public class NntpArticleHeaderEvent extends EventObject {

    private final NntpArticleHeader header;

    public NntpArticleHeaderEvent(Object source, NntpArticleHeader header) {
        super(source);
        // Holds the header reference it was given; only the header, not the body.
        this.header = header;
    }

    public NntpArticleHeader getHeader() {
        return header;
    }
}
