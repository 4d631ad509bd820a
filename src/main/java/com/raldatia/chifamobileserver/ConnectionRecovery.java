package com.raldatia.chifamobileserver;

import com.raldatia.chifamobileserver.enums.ConnectionMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps this PC reachable: one attempt at a time tries the connection methods in order, and an
 * attempt that ends without a connection is followed by a new one 15 minutes later. All state is
 * kept on one daemon thread, so the public methods only queue work on it.
 */
public class ConnectionRecovery {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionRecovery.class);
    static final long RETRY_MINUTES = 15;

    private final Driver driver;
    private final ScheduledThreadPoolExecutor executor;
    private Attempt current;
    private ScheduledFuture<?> retry;
    private ConnectionMethods connected;
    private boolean closed;

    public ConnectionRecovery(Driver driver) {
        this(driver, new ScheduledThreadPoolExecutor(1, task -> {
            final Thread thread = new Thread(task, "connection-recovery");
            thread.setDaemon(true);
            return thread;
        }));
    }

    ConnectionRecovery(Driver driver, ScheduledThreadPoolExecutor executor) {
        this.driver = driver;
        this.executor = executor;
        // A cancelled retry leaves the queue at once, and none runs after close.
        executor.setRemoveOnCancelPolicy(true);
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    public void start() {
        run(() -> begin(null));
    }

    /**
     * Cancels the running attempt, or the pending retry, and begins a new attempt.
     */
    public void reconnect() {
        run(() -> begin(null));
    }

    /**
     * A changed address means a reconnect. A failed check changes nothing.
     */
    public void checkNetwork() {
        run(() -> driver.networkChanged().whenComplete((changed, error) -> {
            if (error != null) LOGGER.warn("Network check failed", error);
            else if (Boolean.TRUE.equals(changed)) reconnect();
        }));
    }

    /**
     * Verifies the connected method again without opening a new way in. Nothing happens while an
     * attempt runs or when no method is connected.
     */
    public void verifyNow() {
        run(() -> {
            if (current == null && connected != null) begin(connected);
        });
    }

    public void close() {
        run(() -> {
            closed = true;
            cancelRunning();
        });
        executor.shutdown();
    }

    private void run(Runnable task) {
        try {
            executor.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException error) {
                    LOGGER.error("Connection recovery task failed", error);
                }
            });
        } catch (RejectedExecutionException afterClose) {
            LOGGER.debug("Connection recovery is closed");
        }
    }

    private void cancelRunning() {
        if (retry != null) retry.cancel(false);
        retry = null;
        if (current != null) current.cancel();
        current = null;
    }

    /**
     * With a method given, only that method is verified (verifyNow); otherwise every method is
     * tried from UPNP.
     */
    private void begin(ConnectionMethods verifyOnly) {
        if (closed) return;
        cancelRunning();
        connected = null;
        current = new Attempt();
        tryMethod(current, verifyOnly != null ? verifyOnly : ConnectionMethods.UPNP, 1, verifyOnly != null);
    }

    private void tryMethod(Attempt attempt, ConnectionMethods method, int count, boolean verifyOnly) {
        driver.connecting(method, count);
        connect(method, false, attempt)
                .thenCompose(ok -> ok || verifyOnly ? CompletableFuture.completedFuture(ok) : connect(method, true, attempt))
                .whenComplete((ok, error) -> run(() -> settle(attempt, method, count, verifyOnly, ok, error)));
    }

    /**
     * A RetryLaterException thrown directly fails the returned future like one thrown later.
     */
    private CompletableFuture<Boolean> connect(ConnectionMethods method, boolean configure, Attempt attempt) {
        try {
            return driver.connect(method, configure, attempt);
        } catch (RuntimeException error) {
            return CompletableFuture.failedFuture(error);
        }
    }

    private void settle(Attempt attempt, ConnectionMethods method, int count, boolean verifyOnly,
                        Boolean ok, Throwable error) {
        // A superseded attempt was cancelled already and reports nothing.
        if (attempt != current) return;
        Throwable cause = error;
        while (cause instanceof CompletionException && cause.getCause() != null) cause = cause.getCause();
        if (cause instanceof CancellationException) {
            end(attempt);
            return;
        }
        if (cause == null && Boolean.TRUE.equals(ok)) {
            end(attempt);
            connected = method;
            driver.connected(method);
            return;
        }
        if (cause == null) cause = new IllegalStateException(method + " connection is not reachable");
        LOGGER.warn("Connection method {} failed: {}", method, cause.toString());
        // next() wraps around to UPNP after the last method, which ends the attempt.
        final ConnectionMethods next = method.next();
        if (!verifyOnly && !(cause instanceof RetryLaterException) && next.ordinal() > method.ordinal()) {
            tryMethod(attempt, next, count + 1, false);
            return;
        }
        end(attempt);
        retry = executor.schedule(() -> run(() -> begin(null)), RETRY_MINUTES, TimeUnit.MINUTES);
        driver.failed(cause);
    }

    private void end(Attempt attempt) {
        attempt.finish();
        current = null;
    }

    public interface Driver {
        /**
         * Verifies what is published for the method, or opens a new way in first when configure
         * is true. Completes with whether the phone can reach this PC that way.
         */
        CompletableFuture<Boolean> connect(ConnectionMethods method, boolean configure, Attempt attempt);

        CompletableFuture<Boolean> networkChanged();

        void connecting(ConnectionMethods method, int attempt);

        void connected(ConnectionMethods method);

        void failed(Throwable cause);
    }

    /**
     * One run through the methods. Cancelling it runs its cancel actions once; an attempt that
     * ended by itself drops them, so what it opened stays open.
     */
    public static final class Attempt {
        private final List<Runnable> cancelActions = new ArrayList<>();
        private boolean active = true;

        Attempt() {
        }

        public synchronized boolean isActive() {
            return active;
        }

        /**
         * An action given after the attempt was cancelled runs at once.
         */
        public void onCancel(Runnable action) {
            synchronized (this) {
                if (active) {
                    cancelActions.add(action);
                    return;
                }
            }
            action.run();
        }

        /**
         * Runs the action under the attempt's lock, so a cancel cannot come in between the check
         * and the action.
         */
        public synchronized void ifActive(Runnable action) {
            if (active) action.run();
        }

        void cancel() {
            final List<Runnable> actions;
            synchronized (this) {
                if (!active) return;
                active = false;
                actions = new ArrayList<>(cancelActions);
                cancelActions.clear();
            }
            for (Runnable action : actions) {
                try {
                    action.run();
                } catch (RuntimeException error) {
                    LOGGER.warn("Cancel action failed", error);
                }
            }
        }

        synchronized void finish() {
            active = false;
            cancelActions.clear();
        }
    }

    /**
     * Ends the attempt at once: another method would not help. The message is shown to the user.
     */
    public static class RetryLaterException extends RuntimeException {
        public RetryLaterException(String message) {
            super(message);
        }
    }
}
