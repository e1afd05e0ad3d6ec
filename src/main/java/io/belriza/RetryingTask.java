/*
 * Runs each attempt synchronously on the caller's thread by wrapping the task in a TaskFuture and
 * blocking on get, so execute returns only once the outcome is known. Every failed attempt is
 * logged before the choice to retry or give up.
 */
package io.belriza;

import java.util.concurrent.ExecutionException;

/**
 * Runs the task again when it rejects, up to {@code tries} runs in all, pausing 1 s, 2 s, 4 s...
 * between them; then rejects with the last error.
 */
class RetryingTask<T> implements Task<T, Exception> {
    private final Task<T, Exception> task;
    private final HttpLogger logger;
    private final int tries;

    RetryingTask(Task<T, Exception> task, HttpLogger logger, int tries) {
        this.task = task;
        this.logger = logger;
        this.tries = tries;
    }

    @Override
    public void execute(Promise<T, Exception> promise) {
        long pause = 1000;
        for (int run = 1; ; run++) {
            try {
                if (run > 1) {
                    Thread.sleep(pause);
                    // With tries = 4, a task that always fails runs four times with waits of 1 s,
                    // 2 s and 4 s, 7 s in all, and the fourth error is rejected.
                    pause *= 2;
                }
                TaskFuture<T, Exception> attempt = new TaskFuture<>(task);
                attempt.run();
                promise.resolve(attempt.get());
                return;
            } catch (ExecutionException ex) {
                // Unwraps the task's own error; a cause that is not an Exception, such as an
                // Error, stays wrapped in the ExecutionException.
                Exception error = ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
                logger.warn("Task failed", new LoggerFieldsImpl().with("run", run).with("tries", tries).with("exception", error));
                // A tries of 0 or 1 both mean a single run.
                if (run >= tries) {
                    promise.reject(error);
                    return;
                }
            } catch (InterruptedException ex) {
                promise.reject(ex);
                return;
            }
        }
    }
}
