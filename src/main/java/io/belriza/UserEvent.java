/*
 * Holds an app event: a name, optionally up to three string dimensions, and a value with its unit.
 * Every constructor passes its arguments unchanged to UserEventBase.
 */
package io.belriza;

/**
 * An event of the app's user; build() turns it into what {@link BelriZaSdk#publishEvent} sends.
 */
public class UserEvent extends UserEventBase {
    public UserEvent(String name) {
        super(name);
    }

    public UserEvent(String name, double value, Unit unit) {
        super(name, value, unit);
    }

    public UserEvent(String name, String dimension1) {
        super(name, dimension1);
    }

    public UserEvent(String name, String dimension1, String dimension2) {
        super(name, dimension1, dimension2);
    }

    public UserEvent(String name, String dimension1, String dimension2, String dimension3) {
        super(name, dimension1, dimension2, dimension3);
    }

    /**
     * This constructor takes every field; the shorter ones leave out dimensions, value and unit.
     */
    public UserEvent(String name, String dimension1, String dimension2, String dimension3, double value, Unit unit) {
        super(name, dimension1, dimension2, dimension3, value, unit);
    }
}
