/*
 * Units that an event's numeric value can carry; each unit is sent by name with the value.
 */
package io.belriza;

public enum Unit {
    COUNT,
    COUNT_AVERAGE,
    CURRENCY,
    LEVEL,
    MILLISECONDS,
    SECONDS
}
