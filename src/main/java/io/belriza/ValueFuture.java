package io.belriza;

import java.util.concurrent.CompletableFuture;

/**
 * A future that is already done with its value.
 */
class ValueFuture<V> extends CompletableFuture<V> {
    ValueFuture(V value) {
        complete(value);
    }
}
