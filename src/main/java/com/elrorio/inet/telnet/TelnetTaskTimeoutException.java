/*
 * Reports that a TelnetTask did not see its expected prompt in time, and keeps that task for the
 * caller. TelnetSession throws it from connect, send and sendWait. The message is built from two
 * decoded static strings around the task's end-prompt timeout.
 */
package com.elrorio.inet.telnet;

public class TelnetTaskTimeoutException extends TelnetException {
    /**
     * Task that timed out, so the caller can inspect its settings or partial state.
     */
    private TelnetTask task;
    private static final String[] strings;

    public TelnetTaskTimeoutException(TelnetTask task) {
        // The message places the task's end-prompt timeout between the two decoded strings.
        super(strings[1] + task.getEndPromptTimeout() + strings[0]);
        this.task = task;
    }

    /**
     * 获取发生超时的telnet任务。
     */
    public TelnetTask getTask() {
        return this.task;
    }

    static {
        // Two-pass decode: key -1 fills slot 0, then key 0 fills slot 1 and publishes the array.
        // Each character is XORed with one of five keys chosen by position mod 5.
        String[] decoded = new String[2];
        int index = 0;
        String string = "";
        int key = -1;

        decode:
        while (true) {
            int current = key;
            char[] ignored = string.toCharArray();
            int length = ignored.length;

            for (int i = 0; length > i; ++i) {
                char[] ex = ignored;
                int c = i;
                char ch = ignored[i];
                byte switcher;
                switch (i % 5) {
                    case 0:
                        switcher = 37;
                        break;
                    case 1:
                        switcher = 57;
                        break;
                    case 2:
                        switcher = 75;
                        break;
                    case 3:
                        switcher = 97;
                        break;
                    default:
                        switcher = 3;
                }

                ex[c] = (char) (ch ^ switcher);
            }

            String value = (new String(ignored)).intern();
            switch (current) {
                case 0:
                    decoded[index] = value;
                    strings = decoded;
                    break decode;
                default:
                    decoded[index] = value;
                    key = 0;
                    index = 1;
                    string = "";
            }
        }
    }
}
