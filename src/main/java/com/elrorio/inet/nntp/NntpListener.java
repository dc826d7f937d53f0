package com.elrorio.inet.nntp;

import java.util.EventListener;

/**
 * Told when an <code>Nntp</code> client connects, lists, reads or posts articles, and disconnects.
 */
public interface NntpListener extends EventListener {

    void connected(NntpConnectedEvent event);

    void disconnected(NntpDisconnectedEvent event);

    void articlePosted(NntpArticlePostedEvent event);

    void articleRetrieved(NntpArticleEvent event);

    void articleHeaderRetrieved(NntpArticleHeaderEvent event);

    /**
     * The event carries only the count of listing lines read so far, not the lines themselves.
     */
    void progress(NntpProgressEvent event);
}
