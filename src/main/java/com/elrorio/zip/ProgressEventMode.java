package com.elrorio.zip;

/**
 * What a progress event reports on.
 */
public enum ProgressEventMode {
    /**
     * Mixed-case names; valueOf needs exactly this spelling.
     */
    Compression,
    Decompression
}
