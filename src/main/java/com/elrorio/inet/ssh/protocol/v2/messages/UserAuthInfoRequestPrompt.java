/*
 * Holds one prompt that a server sends for the user to answer, together with a flag saying whether
 * the user's reply should be echoed, and renders both as text through toString.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.util.Checks;

/**
 * Prompt supplied by server to be displayed to user.
 */
public class UserAuthInfoRequestPrompt {

    public final String prompt;
    public final boolean echo;

    // encoded text constants, decoded when the class is loaded
    private static final String[] STRINGS = {decode(""), decode("")};

    public UserAuthInfoRequestPrompt(String prompt, boolean echo) {
        // The prompt is checked before either field is assigned; echo is a primitive and has no
        // null case.
        Checks.checkNotNull(prompt);

        this.prompt = prompt;
        this.echo = echo;
    }

    @Override
    public String toString() {
        // The string is built by position, with STRINGS[0] before the prompt and STRINGS[1] before
        // the flag, so reordering the array changes this output.
        return STRINGS[0] + prompt + '\'' + STRINGS[1] + echo + '}';
    }

    /**
     * Each char is XORed with one of five keys chosen by its index modulo 5, so index 7 gives 7 %
     * 5 = 2 and uses key 90. An empty input gives an empty string.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
