/*
 * Keeps a Firebase email-and-password session, storing the ID token, refresh token and absolute
 * expiry in user preferences. login trades credentials for tokens on the executor. Token lookups
 * return the stored ID token while more than five minutes remain; otherwise they start one shared
 * renewal that concurrent callers join. A generation counter, raised by each login and each
 * credential clear, lets an in-flight login or renewal notice the session changed and fail with
 * CancellationException instead of storing stale tokens. Shared fields are guarded by the instance
 * monitor.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.exceptions.EmailNotFoundException;
import com.raldatia.chifamobileserver.exceptions.InvalidPasswordException;
import com.raldatia.chifamobileserver.exceptions.RefreshTokenProtocolException;
import com.raldatia.chifamobileserver.exceptions.RefreshTokenRevokedException;
import com.raldatia.chifamobileserver.exceptions.RefreshTokenTransientException;
import com.raldatia.chifamobileserver.exceptions.TooManyAttemptsException;
import com.raldatia.chifamobileserver.exceptions.UserDisabledException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.prefs.Preferences;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class AuthService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthService.class);
    private static final long REFRESH_MARGIN_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private final Preferences preferences;
    private final OkHttpClient client;
    private final LongSupplier clock;
    /**
     * Runs logins, renewals and, when it can schedule, the periodic check; the production executor
     * has one daemon thread, so these tasks run one after another.
     */
    private final Executor executor;
    private final ApplicationEventPublisher events;

    // Incremented on every login or sign-out so that stale renewals are discarded
    private long generation;
    /**
     * The renewal in flight, or null; while set, token requests join it instead of starting a
     * second call.
     */
    private CompletableFuture<Token> refreshing;
    /**
     * Clock time before which renewals are refused with RefreshTokenTransientException; 0 means no
     * wait.
     */
    private long retryAt;
    /**
     * Consecutive transient renewal failures, used as the backoff exponent; reset by success,
     * login or clearing credentials.
     */
    private int failures;

    final String FIREBASE_KEY = "YOUR_FIREBASE_API_KEY";

    @Autowired
    public AuthService(ApplicationEventPublisher applicationEventPublisher) {
        // Production wiring: a preferences node under the user root, an HTTP client with a 15 s
        // connect timeout and 30 s read and write timeouts, the system clock, and a single daemon
        // thread named firebase-session.
        this(
                Preferences.userRoot().node("chifamobilepref"),
                new OkHttpClient.Builder()
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build(),
                System::currentTimeMillis,
                Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "firebase-session");
                    thread.setDaemon(true);
                    return thread;
                }),
                applicationEventPublisher
        );
    }

    AuthService(
            Preferences preferences,
            OkHttpClient client,
            LongSupplier clock,
            Executor executor,
            ApplicationEventPublisher applicationEventPublisher
    ) {
        this.preferences = preferences;
        this.client = client;
        this.clock = clock;
        this.executor = executor;
        this.events = applicationEventPublisher;
    }

    @PostConstruct
    public void startRenewal() {
        // With any other executor no periodic check runs and tokens renew only on demand;
        // otherwise the first check runs at once and each next one 30 s after the previous ends.
        if (executor instanceof ScheduledExecutorService) {
            ((ScheduledExecutorService) executor).scheduleWithFixedDelay(
                    this::scheduledTokenRefresh,
                    0,
                    30,
                    TimeUnit.SECONDS
            );
        }
    }

    @PreDestroy
    public void stopRenewal() {
        if (executor instanceof ExecutorService) {
            ((ExecutorService) executor).shutdownNow();
        }
    }

    public CompletableFuture<JSONObject> login(String email, String password) {
        long sessionGeneration;
        // Read before the network call so that a sign-out or another login in the meantime makes
        // requireGeneration discard this login's result.
        synchronized (this) {
            sessionGeneration = this.generation;
        }

        // Completes with null on success, the session then living in preferences; exceptions
        // thrown inside reach callers wrapped in CompletionException.
        return CompletableFuture.supplyAsync(() -> {
            JSONObject credentials = new JSONObject()
                    .put("email", email)
                    .put("password", password)
                    .put("returnSecureToken", true);
            Request request = new Request.Builder()
                    .url("https://www.googleapis.com/identitytoolkit/v3/relyingparty/verifyPassword?key=" + FIREBASE_KEY)
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), credentials.toString()))
                    .build();

            try (Response response = client.newCall(request).execute()) {
                JsonNode body = readJson(response);
                // readJson runs first, so a body that is not a JSON object already fails with
                // RefreshTokenProtocolException. Either a non-2xx status or an error field counts
                // as failure. The error message picks the exception; any other or absent message
                // gives IllegalStateException with the HTTP code.
                if (!response.isSuccessful() || body.has("error")) {
                    String error = body.path("error").path("message").asText();
                    switch (error) {
                        case "EMAIL_NOT_FOUND":
                            throw new EmailNotFoundException();
                        case "INVALID_PASSWORD":
                            throw new InvalidPasswordException();
                        case "USER_DISABLED":
                            throw new UserDisabledException();
                        case "TOO_MANY_ATTEMPTS_TRY_LATER":
                            throw new TooManyAttemptsException();
                        default:
                            throw new IllegalStateException("Firebase login failed (HTTP " + response.code() + ")");
                    }
                }
                // Missing or empty tokens, or a lifetime outside 1 to 86,400 seconds, throw
                // RefreshTokenProtocolException before anything is stored.
                String idToken = requiredText(body, "idToken");
                String refreshToken = requiredText(body, "refreshToken");
                long expiresAt = expiresAt(body, "expiresIn");

                synchronized (this) {
                    requireGeneration(sessionGeneration);
                    // The previous account falls back to the older email key. Signing in with a
                    // different address, compared ignoring case, removes the desktop access token
                    // and limit date left from the old account.
                    String previousEmail = this.preferences.get("authAccountEmail", this.preferences.get("email", ""));
                    if (!previousEmail.isEmpty() && !previousEmail.equalsIgnoreCase(email)) {
                        this.preferences.remove("desktopAccessToken");
                        this.preferences.remove("limitdate");
                    }
                    // Raising the generation makes any renewal for the old session discard its
                    // result; the resets let the new tokens be used at once without backoff.
                    this.generation++;
                    this.refreshing = null;
                    this.failures = 0;
                    this.retryAt = 0;
                    storeTokens(idToken, refreshToken, expiresAt);
                    this.preferences.put("authAccountEmail", email);
                    this.preferences.put("displayName", body.path("displayName").asText(""));
                    this.preferences.put("email", email);
                }
            } catch (IOException exception) {
                // Covers both the call and reading the body. The IOException is the cause the
                // login window reads as a connection error.
                throw new CompletionException(exception);
            }

            return null;
        }, executor);
    }

    /**
     * clearFirebaseCredentials ends the session but keeps the email as authAccountEmail; logout
     * then removes that too, with the desktop access keys.
     */
    public synchronized void logout() {
        clearFirebaseCredentials();
        preferences.remove("authAccountEmail");
        preferences.remove("desktopAccessToken");
        preferences.remove("limitdate");
    }

    public CompletableFuture<String> getValidIdToken() {
        return getValidToken().thenApply(token -> token.value);
    }

    /**
     * The Token carries the generation it was issued under, which isCurrent and invalidate later
     * compare.
     */
    synchronized CompletableFuture<Token> getValidToken() {
        return token(false);
    }

    public synchronized CompletableFuture<Void> refreshToken() {
        return token(true).thenApply(ignored -> null);
    }

    /**
     * For a token a server rejected, a token from an older session is not renewed. If it is still
     * the stored token, a renewal is forced. Otherwise a newer token already replaced it, and that
     * token is returned, or renewed if it too is near expiry.
     */
    synchronized CompletableFuture<Token> refreshAfterRejection(Token rejected) {
        if (!isCurrent(rejected)) {
            return failed(new CancellationException("Firebase session changed"));
        }
        boolean sameToken = rejected.value.equals(this.preferences.get("idToken", ""));
        return token(sameToken);
    }

    synchronized boolean isCurrent(Token token) {
        return token.generation == generation;
    }

    /**
     * Only a rejection of a current-generation token clears the session, so a stale rejection
     * cannot sign out a newer login.
     */
    synchronized void invalidate(Token rejected) {
        if (isCurrent(rejected)) {
            clearFirebaseCredentials();
        }
    }

    private CompletableFuture<Token> token(boolean forceRefresh) {
        if (forceRefresh) {
            // With the expiry gone, later plain lookups also renew, even if this forced call fails
            // early below.
            this.preferences.remove("idTokenExpiresAt");
        }

        String currentToken = this.preferences.get("idToken", "");
        long now = this.clock.getAsLong();
        // Example: at clock 1,000,000 ms the token is reused only if it expires after 1,300,000
        // ms; one expiring at 1,200,000 is renewed.
        if (!forceRefresh && !currentToken.isEmpty()
                && this.preferences.getLong("idTokenExpiresAt", 0) > now + REFRESH_MARGIN_MILLIS) {
            return CompletableFuture.completedFuture(new Token(currentToken, this.generation));
        }

        if (this.refreshing != null) {
            // Each caller gets its own dependent future, so cancelling one caller's copy does not
            // cancel the shared renewal.
            return this.refreshing.thenApply(token -> token);
        }

        String refreshToken = this.preferences.get("refreshToken", "");
        if (refreshToken.isEmpty()) {
            return failed(new RefreshTokenRevokedException("Please sign in again"));
        }
        if (now < this.retryAt) {
            return failed(new RefreshTokenTransientException("Firebase renewal is waiting to retry"));
        }

        long expectedGeneration = this.generation;
        CompletableFuture<Token> result = new CompletableFuture<>();
        // Set while holding the monitor and before the task is submitted, so concurrent callers
        // find it and do not start a second renewal.
        this.refreshing = result;
        CompletableFuture.runAsync(
                () -> renew(refreshToken, expectedGeneration, result),
                this.executor
        );
        return result.thenApply(token -> token);
    }

    /**
     * Holds the monitor only to check the generation and update shared state, never during the
     * HTTP call; result is completed with the new Token or with the failure.
     */
    private void renew(String refreshToken, long sessionGeneration, CompletableFuture<Token> result) {
        try {
            synchronized (this) {
                requireGeneration(sessionGeneration);
            }

            Request request = new Request.Builder()
                    .url("https://securetoken.googleapis.com/v1/token?key=" + FIREBASE_KEY)
                    .post(new FormBody.Builder()
                            .add("grant_type", "refresh_token")
                            .add("refresh_token", refreshToken)
                            .build())
                    .build();

            String newIdToken;
            String newRefreshToken;
            long expiresAt;
            try (Response response = client.newCall(request).execute()) {
                // Rate limiting and server errors count as transient before the body is read, so
                // they lead to backoff rather than sign-out.
                if (response.code() == 429 || response.code() >= 500) {
                    throw new RefreshTokenTransientException(
                            "Firebase renewal failed (HTTP " + response.code() + ")"
                    );
                }

                JsonNode json = readJson(response);
                if (!response.isSuccessful()) {
                    String error = json.path("error").path("message").asText();
                    // Only errors listed by isPermanentRefreshError revoke the session; any other
                    // rejection is a protocol error that waits the flat five minutes.
                    if (isPermanentRefreshError(error)) {
                        throw new RefreshTokenRevokedException(
                                "Firebase renewal rejected: " + error
                        );
                    }
                    throw new RefreshTokenProtocolException(
                            "Unexpected Firebase renewal response (HTTP " + response.code() + ")"
                    );
                }

                newIdToken = requiredText(json, "id_token");
                newRefreshToken = requiredText(json, "refresh_token");
                expiresAt = expiresAt(json, "expires_in");
            }

            synchronized (this) {
                // A session change during the call throws here; the catch reports a cancellation
                // and leaves the new session's state untouched.
                requireGeneration(sessionGeneration);
                storeTokens(newIdToken, newRefreshToken, expiresAt);
                this.refreshing = null;
                this.retryAt = 0;
                this.failures = 0;
            }
            LOGGER.info("Firebase session renewed successfully");
            // Completed outside the monitor so callbacks attached to the future do not run while
            // holding the lock.
            result.complete(new Token(newIdToken, sessionGeneration));
            try {
                this.events.publishEvent(new SessionRefreshed());
            } catch (RuntimeException listenerFailure) {
                LOGGER.warn(
                        "Firebase session listener failed ({})",
                        listenerFailure.getClass().getSimpleName()
                );
            }
        } catch (Exception exception) {
            // Network errors are recast as transient so they back off like HTTP 5xx responses.
            Throwable failure = exception instanceof IOException
                    ? new RefreshTokenTransientException("Network error renewing Firebase session", exception)
                    : exception;

            synchronized (this) {
                // A failure from an ended session touches none of the current session's renewal,
                // backoff or credentials.
                if (this.generation != sessionGeneration) {
                    failure = new CancellationException("Firebase session changed");
                } else {
                    this.refreshing = null;
                    if (failure instanceof RefreshTokenRevokedException) {
                        clearFirebaseCredentials();
                    } else {
                        // Exponential backoff for transient failures, capped at five minutes
                        long delay = failure instanceof RefreshTokenTransientException
                                ? Math.min(30_000L << Math.min(this.failures++, 4), 300_000L)
                                : 300_000L;
                        // Transient delays run 30, 60, 120, 240, then 300 seconds: the exponent
                        // stops at 4 (30,000 << 4 = 480,000), which the cap lowers to 300,000 ms.
                        // Other failures, such as protocol errors, always wait 300,000 ms.
                        this.retryAt = this.clock.getAsLong() + delay;
                    }
                }
            }
            LOGGER.warn("Firebase renewal failed ({})", failure.getClass().getSimpleName());
            result.completeExceptionally(failure);
        }
    }

    /**
     * Does nothing while signed out; otherwise renews through getValidToken when near expiry,
     * dropping the outcome since renew logs failures and sets backoff.
     */
    public void scheduledTokenRefresh() {
        if (this.preferences.get("refreshToken", "").isEmpty()) {
            return;
        }
        getValidToken().exceptionally(error -> null);
    }

    private void storeTokens(String idToken, String refreshToken, long expiresAt) {
        this.preferences.put("idToken", idToken);
        this.preferences.put("refreshToken", refreshToken);
        this.preferences.putLong("idTokenExpiresAt", expiresAt);
    }

    /**
     * Callers hold the monitor. Keeping the email as authAccountEmail lets the next login detect
     * an account change. Raising the generation makes any login or renewal in flight discard its
     * result.
     */
    private void clearFirebaseCredentials() {
        String email = this.preferences.get("email", "");
        if (!email.isEmpty()) {
            this.preferences.put("authAccountEmail", email);
        }
        this.generation++;
        this.refreshing = null;
        this.retryAt = 0;
        this.failures = 0;
        this.preferences.remove("idToken");
        this.preferences.remove("refreshToken");
        this.preferences.remove("idTokenExpiresAt");
        this.preferences.remove("email");
        this.preferences.remove("displayName");
    }

    private void requireGeneration(long expectedGeneration) {
        if (this.generation != expectedGeneration) {
            throw new CancellationException("Firebase session changed");
        }
    }

    /**
     * An absent body, unparsable text, or JSON that is not an object each becomes
     * RefreshTokenProtocolException; other I/O errors propagate as IOException.
     */
    private static JsonNode readJson(Response response) throws IOException {
        if (response.body() == null) {
            throw new RefreshTokenProtocolException("Empty Firebase response");
        }

        try {
            JsonNode json = new ObjectMapper().readTree(response.body().string());
            if (json == null || !json.isObject()) {
                throw new RefreshTokenProtocolException("Invalid Firebase response");
            }
            return json;
        } catch (JsonProcessingException exception) {
            throw new RefreshTokenProtocolException("Malformed Firebase response");
        }
    }

    /**
     * Only a non-empty string passes; a number, null or missing field throws
     * RefreshTokenProtocolException.
     */
    private static String requiredText(JsonNode json, String field) {
        JsonNode value = json.path(field);
        if (!value.isTextual() || value.asText().isEmpty()) {
            throw new RefreshTokenProtocolException("Incomplete Firebase response: " + field);
        }
        return value.asText();
    }

    /**
     * asLong(0) parses a numeric string such as "3600" and maps a missing or non-numeric value to
     * 0, which is rejected along with anything over one day. Example: 3600 at clock 1,000,000
     * gives 4,600,000.
     */
    private long expiresAt(JsonNode json, String field) {
        long expiresIn = json.path(field).asLong(0);
        if (expiresIn <= 0 || expiresIn > 86_400) {
            throw new RefreshTokenProtocolException("Invalid Firebase token lifetime");
        }
        return this.clock.getAsLong() + TimeUnit.SECONDS.toMillis(expiresIn);
    }

    /**
     * Errors meaning the refresh token can never work again; renew clears the session for these.
     */
    private static boolean isPermanentRefreshError(String error) {
        return "TOKEN_EXPIRED".equals(error)
                || "INVALID_REFRESH_TOKEN".equals(error)
                || "USER_DISABLED".equals(error)
                || "USER_NOT_FOUND".equals(error);
    }

    private static <T> CompletableFuture<T> failed(Throwable throwable) {
        CompletableFuture<T> result = new CompletableFuture<>();
        result.completeExceptionally(throwable);
        return result;
    }

    /**
     * A token paired with the generation it was issued for; comparing that with the current
     * generation tells whether it belongs to the live session.
     */
    static final class Token {
        final String value;
        final long generation;

        Token(String value, long generation) {
            this.value = value;
            this.generation = generation;
        }
    }

    public static final class SessionRefreshed {
    }
}
