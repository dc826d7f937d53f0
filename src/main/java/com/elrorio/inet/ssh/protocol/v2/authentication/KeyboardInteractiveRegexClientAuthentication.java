/*
 * Answers a keyboard-interactive information request by sending each prompt's text through an
 * ordered list of regex entries. Entries are tried in order, and the first whose pattern finds a
 * match anywhere in the prompt supplies the answer, so a broad pattern placed early shadows the
 * entries after it.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.UserAuthInfoRequestPrompt;
import com.elrorio.util.Checks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Keyboard-interactive authentication (RFC 4256) that answers each prompt with the response of the first entry
 * whose regular expression finds a match in the prompt. A prompt that no entry matches fails the authentication.
 */
public class KeyboardInteractiveRegexClientAuthentication extends AbstractKeyboardInteractiveClientAuthentication {

    public static KeyboardInteractiveRegexClientAuthentication defaultAuthentication(String username, Entry... entries) {
        return new KeyboardInteractiveRegexClientAuthentication(KeyboardInteractiveMessages.defaultMessages(), username, entries);
    }

    private final List<Entry> entries;

    public KeyboardInteractiveRegexClientAuthentication(MessageCodec.Factory factory, String username, Entry... entries) {
        super(factory, username);
        Checks.checkNotNull(entries);
        this.entries = Arrays.asList(entries);
    }

    @Override
    protected List<String> responsesFor(String name, String instruction, List<UserAuthInfoRequestPrompt> prompts) throws Exception {
        // One response per prompt, in prompt order; the name and instruction are ignored, and an
        // empty prompt list gives an empty list.
        List<String> responses = new ArrayList<String>(prompts.size());
        for (UserAuthInfoRequestPrompt prompt : prompts) {
            responses.add(responseFor(prompt.prompt));
        }
        return responses;
    }

    private String responseFor(String prompt) throws InvalidCredentialsException {
        for (Entry entry : entries) {
            // This uses find rather than matches, so the entry 'assword' answers the prompt
            // 'Password: '.
            if (entry.pattern.matcher(prompt).find()) {
                return entry.response;
            }
        }
        // A single unmatched prompt fails the whole request, even when the prompts before it were
        // already answered.
        throw new InvalidCredentialsException();
    }

    public static class Entry {

        public final Pattern pattern;
        public final String response;

        public Entry(String regex, String response) {
            Checks.checkNotNull(regex);
            // The pattern is compiled once here, so an invalid regex throws PatternSyntaxException
            // at construction.
            this.pattern = Pattern.compile(regex);
            Checks.checkNotNull(response);
            this.response = response;
        }
    }
}
