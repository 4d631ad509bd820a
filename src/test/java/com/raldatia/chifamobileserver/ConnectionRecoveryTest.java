/*
 * Drives ConnectionRecovery with a scripted Driver that records each callback as a text event in a
 * queue, and checks the exact order of events. Each test sets answer to decide how connect
 * completes for each method and configure flag, and sets networkChanged for checkNetwork. A
 * single-thread scheduled executor runs the recovery, so a test can take a scheduled retry off its
 * queue and run it by hand. close after each test stops the recovery.
 */
package com.raldatia.chifamobileserver;

import com.raldatia.chifamobileserver.enums.ConnectionMethods;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectionRecoveryTest {

    /**
     * Filled by the driver callbacks and drained in order by expect.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Every attempt handed to connect, so a test can inspect one that a later attempt superseded.
     */
    private final List<ConnectionRecovery.Attempt> attempts = new CopyOnWriteArrayList<>();
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    /** Answers connect by method and configure flag. */
    private volatile BiFunction<ConnectionMethods, Boolean, CompletableFuture<Boolean>> answer;
    private volatile boolean networkChanged;

    private final ConnectionRecovery recovery = new ConnectionRecovery(new ConnectionRecovery.Driver() {
        @Override
        public CompletableFuture<Boolean> connect(ConnectionMethods method, boolean configure, ConnectionRecovery.Attempt attempt) {
            events.add(method + (configure ? " open" : " verify"));
            attempts.add(attempt);
            // Each attempt gets a cancel action that logs an event, so a cancellation shows up as
            // "cancel action" in the order.
            attempt.onCancel(() -> events.add("cancel action"));
            return answer.apply(method, configure);
        }

        @Override
        public CompletableFuture<Boolean> networkChanged() {
            return CompletableFuture.completedFuture(networkChanged);
        }

        @Override public void connecting(ConnectionMethods method, int attempt) { events.add("connecting " + method + " " + attempt); }
        @Override public void connected(ConnectionMethods method) { events.add("connected " + method); }
        @Override public void failed(Throwable cause) { events.add("failed " + cause.getClass().getSimpleName() + " " + cause.getMessage()); }
    }, executor);

    @AfterEach
    void close() {
        recovery.close();
    }

    /**
     * Each expected event must arrive within 5 s and in order, then nothing more may arrive within
     * 200 ms. Called with no arguments, it only checks for silence.
     */
    private void expect(String... expected) throws InterruptedException {
        for (String event : expected) assertEquals(event, events.poll(5, TimeUnit.SECONDS));
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void triesMethodsInOrderVerifyingBeforeOpeningAndMovesOnAfterFalseOrFailure() throws Exception {
        // UPNP: verify gives false and open fails, so recovery moves on. FRP: verify gives false
        // and open gives true. The attempt counter rises from 1 to 2 with the method.
        answer = (method, configure) -> method == ConnectionMethods.UPNP
                ? (configure ? CompletableFuture.failedFuture(new IOException("no router")) : CompletableFuture.completedFuture(false))
                : CompletableFuture.completedFuture(configure);
        recovery.start();
        expect("connecting UPNP 1", "UPNP verify", "UPNP open",
                "connecting FRP 2", "FRP verify", "FRP open", "connected FRP");
    }

    @Test
    void retryLaterEndsTheAttemptAndAnotherStartsFifteenMinutesLater() throws Exception {
        answer = (method, configure) -> {
            // Thrown straight from connect, not returned in a future; it still ends the attempt
            // without trying FRP.
            throw new ConnectionRecovery.RetryLaterException("no account");
        };
        recovery.start();
        expect("connecting UPNP 1", "UPNP verify", "failed RetryLaterException no account");

        // The retry is the only task queued. Removing it keeps the executor from running it, and
        // the test then checks its delay of just under 15 minutes.
        final RunnableScheduledFuture<?> retry = (RunnableScheduledFuture<?>) executor.getQueue().peek();
        executor.remove(retry);
        final long seconds = retry.getDelay(TimeUnit.SECONDS);
        assertTrue(seconds > 14 * 60 && seconds <= 15 * 60, "retry in " + seconds + " s");
        // The retried attempt fails its future instead of throwing: it ends the same way.
        answer = (method, configure) -> CompletableFuture.failedFuture(new ConnectionRecovery.RetryLaterException("empty"));
        // Run on the test thread; it starts again at UPNP attempt 1.
        retry.run();
        expect("connecting UPNP 1", "UPNP verify", "failed RetryLaterException empty");
    }

    @Test
    void reconnectCancelsTheRunningAttemptWhichThenStoresAndReportsNothing() throws Exception {
        final List<CompletableFuture<Boolean>> pending = new CopyOnWriteArrayList<>();
        answer = (method, configure) -> {
            final CompletableFuture<Boolean> future = new CompletableFuture<>();
            pending.add(future);
            return future;
        };
        recovery.start();
        expect("connecting UPNP 1", "UPNP verify");
        // Cancels the running attempt, which fires its cancel action, then starts over at UPNP
        // attempt 1.
        recovery.reconnect();
        expect("cancel action", "connecting UPNP 1", "UPNP verify");

        final ConnectionRecovery.Attempt superseded = attempts.get(0);
        assertFalse(superseded.isActive());
        // The superseded attempt is inactive, so ifActive skips the action. Of the two
        // completions, only the new attempt's reports "connected UPNP".
        superseded.ifActive(() -> events.add("stored"));
        pending.get(0).complete(true);
        pending.get(1).complete(true);
        expect("connected UPNP");
    }

    @Test
    void verifyNowVerifiesTheConnectedMethodWithoutOpening() throws Exception {
        answer = (method, configure) -> CompletableFuture.completedFuture(true);
        recovery.start();
        expect("connecting UPNP 1", "UPNP verify", "connected UPNP");

        answer = (method, configure) -> CompletableFuture.completedFuture(false);
        // Only verifies the connected UPNP method, with configure false. A false answer fails with
        // an IllegalStateException naming the method.
        recovery.verifyNow();
        expect("connecting UPNP 1", "UPNP verify", "failed IllegalStateException UPNP connection is not reachable");
    }

    @Test
    void checkNetworkReconnectsOnlyWhenTheAddressChanged() throws Exception {
        answer = (method, configure) -> CompletableFuture.completedFuture(true);
        recovery.start();
        expect("connecting UPNP 1", "UPNP verify", "connected UPNP");

        // With networkChanged false nothing happens; after it is set true, the same call
        // reconnects from UPNP attempt 1.
        recovery.checkNetwork();
        expect();
        networkChanged = true;
        recovery.checkNetwork();
        expect("connecting UPNP 1", "UPNP verify", "connected UPNP");
    }
}
