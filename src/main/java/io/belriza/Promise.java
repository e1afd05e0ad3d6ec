/*
 * Two-way callback: resolve with a result, or reject with an exception of type E.
 */
package io.belriza;

public interface Promise<V, E extends Exception> {
    void reject(E value);

    void resolve(V value);
}
