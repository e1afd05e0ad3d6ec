package io.belriza;

import android.util.Log;

import java.util.Map;

/**
 * Writes to the Android log under one fixed tag, with fields flattened into the message text.
 */
class LoggerImpl implements Logger {
    static final String TAG = "AlAttLib";

    @Override
    public void debug(String s, LoggerFields... loggerFields) {
        final String message = encodeMessage(s, loggerFields);
        Log.d(TAG, message);
    }

    @Override
    public void error(String s, Exception error, LoggerFields... loggerFields) {
        final String message = encodeMessage(s, loggerFields);
        // Only this overload hands the throwable to Log.e, which appends its stack trace.
        Log.e(TAG, message, error);
    }

    @Override
    public void error(String s, LoggerFields... loggerFields) {
        final String message = encodeMessage(s, loggerFields);
        Log.e(TAG, message);
    }

    @Override
    public void info(String s, LoggerFields... loggerFields) {
        final String message = encodeMessage(s, loggerFields);
        Log.i(TAG, message);
    }

    @Override
    public void warn(String s, LoggerFields... loggerFields) {
        final String message = encodeMessage(s, loggerFields);
        Log.w(TAG, message);
    }

    /**
     * Produces "msg, key = value, key2 = value2". Null sets are skipped, and order within a set
     * follows HashMap iteration, which is unspecified. With no fields the message is returned
     * unchanged.
     */
    private String encodeMessage(String s, LoggerFields[] loggerFields) {
        if (loggerFields != null && loggerFields.length != 0) {
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append(s);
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
            return s;
        }
    }
}
