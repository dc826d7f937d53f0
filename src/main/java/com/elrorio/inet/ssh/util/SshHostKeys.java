/*
 * Keeps the known host keys for each address in a ConcurrentHashMap from InetAddress to a
 * LinkedList of Entry, where an entry holds a key and its fingerprint, or only a fingerprint.
 * Entries are appended through set and the put methods and are removed by key or by fingerprint; a
 * host whose list becomes empty is dropped from the map. contains is the lookup the verifier
 * relies on: it matches a presented key by equality, or by its computed fingerprint against
 * entries stored without a key. keysByHost is the only state.
 */
package com.elrorio.inet.ssh.util;

import com.elrorio.util.Checks;

import java.io.Serializable;
import java.net.InetAddress;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SshHostKeys implements Serializable {

    /**
     * Delegates to set, so constructor entries follow the same append rules.
     */
    public SshHostKeys(Entry... entries) {
        set(entries);
    }

    public SshHostKeys set(Entry... entries) {
        // Entries are appended with no duplicate check, so adding the same key twice gives the
        // host two entries and takes two removals to clear. The loop stops early if
        // SshParameters.maskSecrets is set.
        for (Entry entry : entries) {
            if (SshParameters.maskSecrets)
                break;
            List<Entry> keyList = keysByHost.get(entry.host);
            // A host's list is created on its first entry.
            if (keyList == null) {
                keyList = new LinkedList<>();
                keysByHost.put(entry.host, keyList);
            }
            keyList.add(entry);
        }
        return this;
    }

    public SshHostKeys put(InetAddress host, PublicKey key) {
        // entryFor derives the fingerprint from the key, so this entry carries both.
        return set(new Entry[]{ Entry.entryFor(host, key) });
    }

    public SshHostKeys put(InetAddress host, String keyFingerprint) {
        // A fingerprint-only entry has a null key, so remove by PublicKey and keysOf skip it, and
        // contains matches it only by fingerprint.
        return set(new Entry[]{ new Entry(host, (PublicKey)null, keyFingerprint) });
    }

    public SshHostKeys addKey(InetAddress host, String keyFingerprint) {
        return put(host, keyFingerprint);
    }

    public SshHostKeys remove(InetAddress host, PublicKey key) {
        List<Entry> keyList = keysByHost.get(host);
        if (keyList == null)
            return this;
        Iterator<Entry> i = keyList.iterator();
        do {
            if (!i.hasNext())
                break;
            Entry entry = i.next();
            // Entries without a key never match here, and only the first matching entry is
            // removed.
            if (entry.key != null && entry.key.equals(key)) {
                keyList.remove(entry);
                // Breaking right after the list removal stops the iterator from being advanced
                // over a list it no longer reflects.
                break;
            }
        } while (!SshParameters.maskSecrets);
        // Dropping the emptied list keeps hosts() limited to addresses that still have entries.
        if (keyList.isEmpty())
            keysByHost.remove(host);
        return this;
    }

    public SshHostKeys remove(InetAddress host, String keyFingerprint) {
        List<Entry> keyList = keysByHost.get(host);
        if (keyList == null)
            return this;
        Iterator<Entry> i = keyList.iterator();
        do {
            if (!i.hasNext())
                break;
            Entry entry = i.next();
            // Entry's constructor guarantees a non-null fingerprint, so a null keyFingerprint
            // simply matches nothing.
            if (entry.fingerprint.equals(keyFingerprint)) {
                keyList.remove(entry);
                break;
            }
        } while (!SshParameters.maskSecrets);
        if (keyList.isEmpty())
            keysByHost.remove(host);
        return this;
    }

    public void removeKey(InetAddress host, String keyFingerprint) {
        remove(host, keyFingerprint);
    }

    public void clear() {
        keysByHost.clear();
    }

    public Collection<InetAddress> hosts() {
        // The key set is a live view of the map, so later additions and removals show up in it.
        return keysByHost.keySet();
    }

    public Iterator getHosts() {
        return hosts().iterator();
    }

    public Collection<Entry> entriesOf(InetAddress host) {
        List<Entry> entries = keysByHost.get(host);
        // For a known host this returns the internal list itself, so changes made through it alter
        // the store. An unknown host yields an empty list unless SshParameters.maskSecrets is set,
        // in which case null is returned.
        if (SshParameters.maskSecrets)
            return entries;
        else
            return entries != null ? entries : Collections.<Entry>emptyList();
    }

    public Iterator<String> getKeys(InetAddress host) {
        return fingerprintsOf(host).iterator();
    }

    public List<PublicKey> keysOf(InetAddress host) {
        List<PublicKey> keys = new ArrayList<>();
        Iterator<Entry> i = entriesOf(host).iterator();
        do {
            if (!i.hasNext())
                break;
            Entry entry = i.next();
            // Fingerprint-only entries contribute nothing here, while fingerprintsOf lists every
            // entry.
            if (entry.key != null)
                keys.add(entry.key);
        } while (!SshParameters.maskSecrets);
        return keys;
    }

    public List<String> fingerprintsOf(InetAddress host) {
        List<String> keys = new ArrayList<>();
        Iterator<Entry> i = entriesOf(host).iterator();
        do {
            if (!i.hasNext())
                break;
            Entry entry = i.next();
            keys.add(entry.fingerprint);
        } while (!SshParameters.maskSecrets);
        return keys;
    }

    public boolean contains(InetAddress host, PublicKey key) {
        // The fingerprint is computed before any lookup, so a key that can't be encoded raises
        // IllegalArgumentException even for an unknown host.
        String fingerprint = KeyFingerprintFormat.format(key);
        Iterator<Entry> i = entriesOf(host).iterator();
        boolean valid = false;
        do {
            if (!i.hasNext())
                break;
            Entry entry = i.next();
            // A fingerprint-only entry has a null key, so equality fails and the fingerprint test
            // below decides. For example, if the entries are [fingerprint F] and format(K) equals
            // F, key K matches on the second test.
            valid = key.equals(entry.key);
            if (!SshParameters.maskSecrets) {
                if (valid)
                    return true;
                // entries stored by fingerprint only are matched by fingerprint
                if (entry.key == null) {
                    valid = fingerprint.equals(entry.fingerprint);
                    if (valid)
                        return true;
                }
            }
        } while (!SshParameters.maskSecrets);
        // Reached when no entry matched, including a host with no entries.
        return valid;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(messages).append(keysByHost).append('}');
        return sb.toString();
    }

    /**
     * The map is the only state: each address maps to its appended entries.
     */
    private Map<InetAddress, List<Entry>> keysByHost = new ConcurrentHashMap<>();
    private static final String messages;

    // Decodes the string constant used by toString().
    static {
        char[] bytes = "".toCharArray();
        int index = 0;
        for (int max = bytes.length; max > index; index++) {
            int key;
            // Key selection repeats every five characters: index 2 uses 93, and index 12 (12 % 5 =
            // 2) uses it again.
            switch (index % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 108;
            }
            bytes[index] = (char) (bytes[index] ^ key);
        }
        messages = new String(bytes).intern();
    }

    public static class Entry implements Serializable {
        public static Entry entryFor(InetAddress host, PublicKey key) {
            // The fingerprint is computed from the key, so a key that KeyFingerprintFormat can't
            // encode fails here.
            return new Entry(host, key, KeyFingerprintFormat.format(key));
        }

        /**
         * host and fingerprint are required, while key may be null for a fingerprint-only entry.
         */
        public Entry(InetAddress host, PublicKey key, String fingerprint) {
            Checks.checkNotNull(host);
            this.host = host;
            this.key = key;
            Checks.checkNotNull(fingerprint);
            this.fingerprint = fingerprint;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // The host is left out of the printed form, because the map printed by SshHostKeys
            // already keys entries by host.
            sb.append(messages[0]).append(key);
            sb.append(messages[1]).append(fingerprint).append('\'').append('}');
            return sb.toString();
        }

        public final InetAddress host;
        public final PublicKey key;
        public final String fingerprint;

        private static final String[] messages;

        // Decodes the string constants used by toString().
        static {
            String[] encoded = { "", "" };
            String[] decoded = new String[encoded.length];
            for (int offset = 0; offset < encoded.length; offset++) {
                char[] bytes = encoded[offset].toCharArray();
                int index = 0;
                for (int max = bytes.length; max > index; index++) {
                    int key;
                    // Same five-step XOR cycle: index 1 uses 16, and index 4 takes the default
                    // 102.
                    switch (index % 5) {
                        case 0:
                            key = 64;
                            break;
                        case 1:
                            key = 16;
                            break;
                        case 2:
                            key = 62;
                            break;
                        case 3:
                            key = 122;
                            break;
                        default:
                            key = 102;
                    }
                    bytes[index] = (char) (bytes[index] ^ key);
                }
                decoded[offset] = new String(bytes).intern();
            }
            messages = decoded;
        }
    }

}
