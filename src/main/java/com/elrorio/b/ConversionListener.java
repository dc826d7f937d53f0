package com.elrorio.b;

import java.util.EventListener;

/**
 * Receives the events of a {@link LineEndingConverter}.
 */
public interface ConversionListener extends EventListener {

    /**
     * One event carries both the file read and the file written.
     */
    void conversionPerformed(ConversionEvent event);
}
