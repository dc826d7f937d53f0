package com.elrorio.util.dispatch;

/**
 * Convenience/encapsulation data type to encapsulate the mapping between a {@link MessageType MessageType} and a {@link Request Request} class, and the handler registered for them.
 */
public class HandlerEntry {

    public final MessageType type;
    public final Class messageClass;
    public final MessageType handler;
    private static final String[] strings;

    public HandlerEntry(MessageType type, Class messageClass, MessageType handler) {
        this.type = type;
        this.messageClass = messageClass;
        this.handler = handler;
    }

    @Override
    public String toString() {
        return strings[1] + type + strings[2] + messageClass + strings[0] + handler + '}';
    }

    static {
        strings = new String[]{decode(""), decode(""), decode("")};
    }

    // strings are stored XOR-masked with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 6;
                    break;
                case 1:
                    mask = 120;
                    break;
                case 2:
                    mask = 102;
                    break;
                case 3:
                    mask = 96;
                    break;
                default:
                    mask = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
