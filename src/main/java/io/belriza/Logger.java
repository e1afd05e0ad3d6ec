/*
 * Four-level logging interface; each call takes any number of LoggerFields, and error has a form
 * that carries an exception.
 */
package io.belriza;

public interface Logger {
    void debug(String message, LoggerFields... fields);

    void error(String message, Exception error, LoggerFields... fields);

    void error(String message, LoggerFields... fields);

    void info(String message, LoggerFields... fields);

    void warn(String message, LoggerFields... fields);
}
