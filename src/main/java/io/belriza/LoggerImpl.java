/*
 * Writes every level to the Android Log under one fixed tag, appending any fields to the message
 * text; nothing is kept or sent elsewhere.
 */
package io.belriza;

import android.util.Log;

import java.util.Map;

class LoggerImpl implements Logger {
    static final String TAG = "AlAttLib";

    @Override
    public void debug(String message, LoggerFields... loggerFields) {
        Log.d(TAG, encodeMessage(message, loggerFields));
    }

    @Override
    public void error(String message, Exception error, LoggerFields... loggerFields) {
        // Only this overload passes the exception to Log, which appends its stack trace to the
        // entry.
        Log.e(TAG, encodeMessage(message, loggerFields), error);
    }

    @Override
    public void error(String message, LoggerFields... loggerFields) {
        Log.e(TAG, encodeMessage(message, loggerFields));
    }

    @Override
    public void info(String message, LoggerFields... loggerFields) {
        Log.i(TAG, encodeMessage(message, loggerFields));
    }

    @Override
    public void warn(String message, LoggerFields... loggerFields) {
        Log.w(TAG, encodeMessage(message, loggerFields));
    }

    /**
     * Example: "Done" with fields {count=3} gives "Done, count = 3". A null or empty array returns
     * the message unchanged, null entries are skipped, and fields follow the map's iteration
     * order.
     */
    private String encodeMessage(String message, LoggerFields[] loggerFields) {
        if (loggerFields != null && loggerFields.length != 0) {
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append(message);
            for (LoggerFields fields : loggerFields) {
                if (fields != null) {
                    for (Map.Entry<String, String> entry : fields.getFields().entrySet()) {
                        messageBuilder.append(", ");
                        messageBuilder.append(entry.getKey());
                        messageBuilder.append(" = ");
                        messageBuilder.append(entry.getValue());
                    }
                }
            }
            return messageBuilder.toString();
        } else {
            return message;
        }
    }
}
