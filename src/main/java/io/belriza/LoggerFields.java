/*
 * Key and value pairs attached to a log call, all values held as strings.
 */
package io.belriza;

import java.util.Map;

public interface LoggerFields {
    Map<String, String> getFields();
}
