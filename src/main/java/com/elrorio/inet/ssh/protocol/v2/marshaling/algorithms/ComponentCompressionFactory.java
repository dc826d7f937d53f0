/*
 * Keeps a registry of named compression entries and builds Compression objects for a negotiated
 * name, direction and mode. Entries are stored in a map keyed by their name; set adds or replaces
 * entries, and compressions reports the registered names in insertion order. Each lookup finds the
 * entry by exact name and delegates to its per-direction method. An unregistered name raises
 * IllegalArgumentException rather than the checked OperationException.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Mac.OperationException;
import com.elrorio.util.Checks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComponentCompressionFactory implements CompressionFactory {

    /**
     * LinkedHashMap keeps the order names were first added; putting an existing name again
     * replaces the entry but keeps its original position.
     */
    private final Map<String, Entry> entries;

    public ComponentCompressionFactory(Entry... set) {
        this.entries = new LinkedHashMap<String, Entry>();
        set(set);
    }

    /**
     * Later entries with a name already present overwrite the earlier one; returns this so calls
     * can be chained.
     */
    public ComponentCompressionFactory set(Entry... set) {
        for (Entry entry : set) {
            entries.put(entry.name, entry);
        }
        return this;
    }

    @Override
    public List<String> compressions() {
        // Returns a fresh copy so callers cannot alter the registry through the returned list.
        return new ArrayList<String>(entries.keySet());
    }

    @Override
    public Compression clientToServerCompressionFor(String name, Mode mode) throws OperationException {
        return entryFor(name).clientToServerCompressionFor(mode);
    }

    @Override
    public Compression serverToClientCompressionFor(String name, Mode mode) throws OperationException {
        return entryFor(name).serverToClientCompressionFor(mode);
    }

    @Override
    public String toString() {
        return "" +
                "" + entries +
                '}';
    }

    private Entry entryFor(String name) {
        Entry entry = entries.get(name);
        if (entry == null) {
            throw new IllegalArgumentException("" + name);
        }
        return entry;
    }

    /**
     * Pairs a name with separate factories for each direction, each taking the mode.
     */
    public static abstract class Entry {

        /**
         * Returns Compression.NULL for both directions and either mode, so choosing it leaves data
         * unchanged.
         */
        public static final Entry NONE;

        static {
            NONE = new Entry("") {

                @Override
                public Compression clientToServerCompressionFor(Mode mode) {
                    return Compression.NULL;
                }

                @Override
                public Compression serverToClientCompressionFor(Mode mode) {
                    return Compression.NULL;
                }

            };
        }

        public final String name;

        protected Entry(String name) {
            Checks.checkNotNull(name);
            this.name = name;
        }

        public abstract Compression clientToServerCompressionFor(Mode mode);
        public abstract Compression serverToClientCompressionFor(Mode mode);

    }
}
