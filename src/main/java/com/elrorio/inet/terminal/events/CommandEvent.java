package com.elrorio.inet.terminal.events;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.terminal.TerminalListener;

public class CommandEvent implements TerminalEvent {

    private final String canonicalForm;
    private final String value;
    private static final String messages;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;

        for(int i = 0; length > i; ++i) {
            chars[i] = (char)(chars[i] ^ "l\u0015h\u0004w".charAt(i % 5));
        }

        messages = (new String(chars)).intern();
    }

    public CommandEvent(String canonicalForm, String value) {
        boolean checksDisabled = ExceptionEvent.sanityCheckDisabled;
        if (null == canonicalForm || value == null)
            throw new NullPointerException(messages);
        this.canonicalForm = canonicalForm;
        this.value = value;
        if (checksDisabled) {
            Message.flag = !Message.flag;
        }
    }

    public String getCanonicalForm() {
        return this.canonicalForm;
    }

    public String getValue() {
        return value;
    }

    public void accept(TerminalListener listener) {
        listener.onCommandEvent(this);
    }
}
