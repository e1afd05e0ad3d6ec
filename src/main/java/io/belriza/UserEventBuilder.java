/*
 * Fluent setters for an event's dimensions and value, each returning the builder so calls can be
 * chained, with build() producing the PublishableUserEvent to publish.
 */
package io.belriza;

public interface UserEventBuilder {
    PublishableUserEvent build();

    UserEventBuilder setAverageCount(double value);

    UserEventBuilder setCount(double value);

    UserEventBuilder setCurrency(double value);

    UserEventBuilder setDimension1(String dimension1);

    UserEventBuilder setDimension2(String dimension2);

    UserEventBuilder setDimension3(String dimension3);

    UserEventBuilder setLevel(double value);

    UserEventBuilder setMilliseconds(double value);

    UserEventBuilder setSeconds(double value);

    /**
     * Takes any Unit, including those that have their own setter above.
     */
    UserEventBuilder setValue(double value, Unit unit);
}
