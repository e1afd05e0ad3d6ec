package io.belriza;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands resolve and reject on to the target on the main thread.
 */
class PromiseImpl<V> implements Promise<V, Exception> {
    private final Promise<V, Exception> target;
    private final Handler handler = new Handler(Looper.getMainLooper());

    PromiseImpl(Promise<V, Exception> target) {
        this.target = target;
    }

    @Override
    public void reject(Exception value) {
        handler.post(() -> target.reject(value));
    }

    @Override
    public void resolve(V value) {
        handler.post(() -> target.resolve(value));
    }
}
