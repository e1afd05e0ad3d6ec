/*
 * Collects an event name, up to three text dimensions and a value with its unit, then turns them
 * into a PublishableUserEvent on build(). Every constructor rejects an empty name, and the shorter
 * ones fill in empty-string dimensions. The setters change the builder in place and return it so
 * calls can be chained. The name format is checked only when build() runs.
 */
package io.belriza;

import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Pattern;

class UserEventBase implements UserEventBuilder {
    /**
     * Accepts exactly three runs of lowercase ASCII letters joined by single underscores, e.g.
     * "app_screen_open", but not "app_screen" or "App_screen_open".
     */
    private static final Pattern VALID_NAME = Pattern.compile("[a-z]+_[a-z]+_[a-z]+");
    private final String name;
    private String dimension1;
    private String dimension2;
    private String dimension3;
    private double value;
    private Unit unit;

    public UserEventBase(String name) {
        // Goes through the two- and three-argument constructors to the four-dimension one, so all
        // dimensions become "" and the value is 1 with no unit.
        this(name, "");
    }

    public UserEventBase(String name, double value, Unit unit) {
        this(name, "", "", "", value, unit);
    }

    public UserEventBase(String name, String dimension1) {
        this(name, dimension1, "");
    }

    public UserEventBase(String name, String dimension1, String dimension2) {
        this(name, dimension1, dimension2, "");
    }

    public UserEventBase(String name, String dimension1, String dimension2, String dimension3) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Event name must not be empty");
        }

        this.name = name;
        this.dimension1 = dimension1;
        this.dimension2 = dimension2;
        this.dimension3 = dimension3;
        // Events built without an explicit value default to 1 with a null unit.
        value = 1;
        unit = null;
    }

    public UserEventBase(String name, String dimension1, String dimension2, String dimension3, double value, Unit unit) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Event name must not be empty");
        }

        this.name = name;
        this.dimension1 = dimension1;
        this.dimension2 = dimension2;
        this.dimension3 = dimension3;
        this.value = value;
        this.unit = unit;
    }

    @Override
    public PublishableUserEvent build() {
        // A name that does not match only logs a warning with a stack trace; build still returns
        // an event.
        if (!VALID_NAME.matcher(name).matches()) {
            Log.w(LoggerImpl.TAG, new RuntimeException("Invalid event name, should be 'namespace_event_action': " + name));
        }
        return new PublishableUserEvent(name, dimension1, dimension2, dimension3, value, unit);
    }

    String getName() {
        return name;
    }

    @Override
    public UserEventBuilder setAverageCount(double value) {
        // Each typed setter calls setValue, so a later setter replaces both the value and the unit
        // set by an earlier one.
        setValue(value, Unit.COUNT_AVERAGE);
        return this;
    }

    @Override
    public UserEventBuilder setCount(double value) {
        setValue(value, Unit.COUNT);
        return this;
    }

    @Override
    public UserEventBuilder setCurrency(double value) {
        setValue(value, Unit.CURRENCY);
        return this;
    }

    @Override
    public UserEventBuilder setDimension1(String dimension1) {
        this.dimension1 = dimension1;
        return this;
    }

    @Override
    public UserEventBuilder setDimension2(String dimension2) {
        this.dimension2 = dimension2;
        return this;
    }

    @Override
    public UserEventBuilder setDimension3(String dimension3) {
        this.dimension3 = dimension3;
        return this;
    }

    @Override
    public UserEventBuilder setLevel(double value) {
        setValue(value, Unit.LEVEL);
        return this;
    }

    @Override
    public UserEventBuilder setMilliseconds(double value) {
        setValue(value, Unit.MILLISECONDS);
        return this;
    }

    @Override
    public UserEventBuilder setSeconds(double value) {
        setValue(value, Unit.SECONDS);
        return this;
    }

    @Override
    public UserEventBuilder setValue(double value, Unit unit) {
        this.value = value;
        this.unit = unit;
        return this;
    }
}
