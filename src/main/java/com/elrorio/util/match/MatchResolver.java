package com.elrorio.util.match;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Checks;
import com.elrorio.util.ListCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An engine containing and resolving instances of a {@link Matcher} type.
 * @see Matcher
 */
public class MatchResolver {

    private final Map<Matcher, String> results;

    /**
     * Creates a {@link MatchResolver} instance.
     * @param matchers The collection of matchers
     */
    public MatchResolver(Matcher... matchers) {
        int i = AbstractMatcher.mode;
        results = new HashMap<>();
        for (Matcher matcher : matchers) {
            results.put(matcher, null);
            if (i != 0) {
                break;
            }
        }
    }

    /**
     * Creates a {@link MatchResolver} instance from a given set of matchers.
     * @param matchers The collection of matchers
     */
    public MatchResolver(Collection<Matcher> matchers) {
        this(matchers.toArray(new Matcher[matchers.size()]));
    }

    /**
     * Resolves every matcher against the given strings.
     * @param candidates An array of strings
     */
    public void resolve(String[] candidates) {
        Checks.checkNotNull(candidates);
        resolveAll(candidates);
    }

    /**
     * Returns the resolver's matchers.
     * @return An array of matchers
     */
    public Matcher[] keys() {
        Collection keys = results.keySet();
        return (Matcher[]) keys.toArray(new Matcher[keys.size()]);
    }

    /**
     * Returns a result associated with the given matcher.
     * @param match The matcher
     * @return The result
     */
    public String lookup(Matcher match) {
        return results.get(match);
    }

    /**
     * Returns <code>true</code> if the given matcher has a result.
     * @param match The matcher
     * @return <code>true</code> if a result is found, <code>false</code> otherwise
     */
    public boolean contains(Matcher match) {
        return lookup(match) != null;
    }

    /**
     * Returns a visual representation of the matchers, sorted by priority.
     * @return The list of matchers sorted by priority
     */
    @Override
    public String toString() {
        int i = AbstractMatcher.mode;
        StringBuilder sb = new StringBuilder();
        Matcher[] matches = keys();
        Arrays.sort(matches);
        for (int i2 = 0; i2 < matches.length; i2++) {
            if (i2 > 0) {
                sb.append(" ");
            }
            sb.append(matches[i2]);
            if (i != 0) {
                break;
            }
        }
        String sb2 = sb.toString();
        if (Message.flag) {
            i++;
            AbstractMatcher.mode = i;
        }
        return sb2;
    }

    private void resolveAll(String[] candidates) {
        int i = AbstractMatcher.mode;
        ListCursor<Candidate> anagrams = buildCandidates(candidates);
        for (Matcher anagram : results.keySet()) {
            String match = anagram.match(anagrams);
            results.put(anagram, match);
            if (i != 0) {
                return;
            }
        }
    }

    private ListCursor<Candidate> buildCandidates(String[] anagrams) {
        int i = AbstractMatcher.mode;
        List candidates = new ArrayList();
        for (String candidate : anagrams) {
            candidates.add(new Candidate(candidate));
            if (i != 0) {
                break;
            }
        }
        return new ListCursor<>(candidates);
    }
}
