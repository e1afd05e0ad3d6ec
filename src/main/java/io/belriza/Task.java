package io.belriza;

/**
 * Work that settles the promise it is given, possibly later and on another thread.
 */
interface Task<T, E extends Exception> {
    void execute(Promise<T, E> promise);
}
