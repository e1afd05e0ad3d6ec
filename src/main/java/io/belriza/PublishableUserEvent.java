/*
 * Immutable event value whose package-private fields are read directly by PublishEventTask. Only
 * package code can construct one; null dimensions and unit are sent as JSON null.
 */
package io.belriza;

/**
 * A built event, ready for {@link BelriZaSdk#publishEvent}.
 */
public final class PublishableUserEvent {
    final String name;
    final String dimension1;
    final String dimension2;
    final String dimension3;
    final double value;
    final Unit unit;

    PublishableUserEvent(String name, String dimension1, String dimension2, String dimension3, double value, Unit unit) {
        this.name = name;
        this.dimension1 = dimension1;
        this.dimension2 = dimension2;
        this.dimension3 = dimension3;
        this.value = value;
        this.unit = unit;
    }
}
