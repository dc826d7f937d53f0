/*
 * Callbacks for archive work: one per finished file and one per progress report, for compression
 * and for extraction.
 */
package com.elrorio.zip;

import java.util.EventListener;

/**
 * Receives the events of an {@link Archive}.
 */
public interface ArchiveListener extends EventListener {

    void compressed(ArchiveCompressedEvent event);

    void decompressed(ArchiveDecompressedEvent event);

    void compressionProgress(CompressionEvent event);

    void decompressionProgress(DecompressionEvent event);
}
