/*
 * Formats log records through one String.format template that receives the current time, the
 * localized level name, the formatted message and a stack-trace string. The template is set once
 * in the static initializer, and each call reads the shared SwitchableLogger.state to decide how
 * the throwable argument is built.
 */
package com.elrorio.util.log;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.ApiMarker;
import com.elrorio.util.ExceptionUtils;

import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

@ApiMarker
public class SimpleFormatter
    extends Formatter {

    /**
     * A java.util.Formatter pattern that gets exactly four arguments, in the order used in format.
     */
    private static final String TEMPLATE;

    static {
        TEMPLATE = decode("");
    }

    // Restores the obfuscated string constant
    private static String decode(String encoded) {
        // Each character is XORed with a key that cycles every five positions.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public String format(LogRecord record) {
        int state = SwitchableLogger.state;
        // Calendar.getInstance captures the time when the record is formatted, not when it was
        // logged, in the default time zone and locale.
        String string = String.format(
                TEMPLATE,
                Calendar.getInstance(),
                record.getLevel().getLocalizedName(),
                formatMessage(record),
                state == 0 ? (record.getThrown() == null ? "" : ExceptionUtils.stackTraceToString(record.getThrown())) : ExceptionUtils.stackTraceToString(record.getThrown())
        );
        if (Message.flag) {
            SwitchableLogger.state = state + 1;
        }
        return string;
    }

}
