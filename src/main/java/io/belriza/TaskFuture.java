package io.belriza;

import java.util.concurrent.CompletableFuture;

/**
 * Runs a task and is done when the task's promise settles; a reject makes get() throw an
 * ExecutionException with that cause.
 */
class TaskFuture<T, E extends Exception> extends CompletableFuture<T> implements Runnable {
    private final Task<T, E> task;

    TaskFuture(Task<T, E> task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.execute(new Promise<T, E>() {
                @Override
                public void reject(E value) {
                    completeExceptionally(value);
                }

                @Override
                public void resolve(T value) {
                    complete(value);
                }
            });
        } catch (Exception ex) {
            completeExceptionally(ex);
        }
    }
}
