/*
 * Tests AuthService and FirebaseSessionClient against LocalCloud, an HTTP server whose handler
 * records each request body and answers with the next scripted "status body" line. AuthService
 * gets a fresh Preferences node, the cloud client, a clock that reads the mutable now field, an
 * executor that runs tasks at once or queues them while deferred is set, and an event sink that
 * appends to events. Tests seed a stored session, move now across expiry and backoff limits, and
 * check the stored keys, the recorded URLs and the futures' results or failures.
 */
package com.raldatia.chifamobileserver.service;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldatia.chifamobileserver.exceptions.EmailNotFoundException;
import com.raldatia.chifamobileserver.exceptions.InvalidPasswordException;
import com.raldatia.chifamobileserver.exceptions.RefreshTokenRevokedException;
import com.raldatia.chifamobileserver.exceptions.RefreshTokenTransientException;
import com.raldatia.chifamobileserver.exceptions.TooManyAttemptsException;
import com.raldatia.chifamobileserver.exceptions.UserDisabledException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * LocalCloud answers the calls in the order scripted; a fake clock drives expiry and backoff.
 */
class AuthServiceTest {

    private static final long T0 = 1_000_000_000L;
    private static final long HOUR = 3_600_000L;
    private static final String FN = "https://cloud-functions.example/fn";
    /**
     * expiresIn is in seconds: 3600 becomes an expiry of now + HOUR in milliseconds.
     */
    private static final String LOGGED_IN = "200 {\"idToken\":\"id-9\",\"refreshToken\":\"r-9\",\"expiresIn\":\"3600\",\"displayName\":\"Pharmacie\"}";
    /**
     * The renewal answer uses snake_case fields, unlike the sign-in answer.
     */
    private static final String RENEWED = "200 {\"id_token\":\"id-2\",\"refresh_token\":\"r-2\",\"expires_in\":\"3600\"}";

    /**
     * One entry is used per request; a request with no entry left makes remove throw inside the
     * handler.
     */
    private final Queue<String> script = new ConcurrentLinkedQueue<>();
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * Tasks held back while deferred is set; the test runs them by hand in the order it chooses.
     */
    private final List<Runnable> queued = new ArrayList<>();
    private volatile boolean deferred;
    private volatile long now = T0;
    private LocalCloud cloud;
    private Preferences prefs;
    private AuthService auth;

    @BeforeEach
    void setUp() throws Exception {
        cloud = new LocalCloud();
        cloud.server.createContext("/", exchange -> {
            bodies.add(LocalCloud.body(exchange));
            // Splits at the first space only, so the JSON body can contain spaces.
            String[] next = script.remove().split(" ", 2);
            LocalCloud.answer(exchange, Integer.parseInt(next[0]), next[1]);
        });
        // A new node for each test, removed in tearDown, so stored keys never carry over.
        prefs = Preferences.userRoot().node("test-auth-" + System.nanoTime());
        auth = new AuthService(prefs, cloud.client, () -> now,
                task -> { if (deferred) queued.add(task); else task.run(); }, events::add);
    }

    @AfterEach
    void tearDown() throws Exception {
        cloud.close();
        prefs.removeNode();
    }

    /**
     * Seeds a signed-in session whose token expires at the given time; 0 means it has already
     * expired.
     */
    private void signedIn(long expiresAt) {
        prefs.put("email", "a@x.dz");
        prefs.put("idToken", "id-1");
        prefs.put("refreshToken", "r-1");
        prefs.putLong("idTokenExpiresAt", expiresAt);
    }

    /**
     * Absent keys give null, which is why the expectations use Arrays.asList, not List.of.
     */
    private List<String> stored(String... keys) {
        return Arrays.stream(keys).map(key -> prefs.get(key, null)).collect(Collectors.toList());
    }

    private static Throwable failure(CompletableFuture<?> future) throws Exception {
        // handle turns the outcome into the exception, or null on success, and waits at most five
        // seconds.
        Throwable error = future.handle((value, thrown) -> thrown).get(5, SECONDS);
        return error instanceof CompletionException ? error.getCause() : error;
    }

    /**
     * Builds a new client for each call; the call callback does nothing.
     */
    private CompletableFuture<FirebaseSessionClient.Result> post() {
        return new FirebaseSessionClient(auth, cloud.client).post(FN, new JSONObject().put("n", 1), call -> { });
    }

    @Test
    void loginStoresTheSessionAndDropsTheOtherAccountsAccess() throws Exception {
        prefs.put("email", "old@x.dz");
        prefs.put("desktopAccessToken", "desk");
        prefs.put("limitdate", "2030-01-01");
        script.add(LOGGED_IN);

        assertNull(auth.login("new@x.dz", "secret").get(5, SECONDS));

        assertTrue(cloud.urls.get(0).startsWith("POST https://www.googleapis.com/identitytoolkit/v3/relyingparty/verifyPassword?key="));
        JSONObject sent = new JSONObject(bodies.get(0));
        assertEquals(List.of("new@x.dz", "secret", true), List.of(sent.get("email"), sent.get("password"), sent.get("returnSecureToken")));
        // A different email drops the previous account's desktopAccessToken and limitdate; the
        // expiry is T0 + 3600 s.
        assertEquals(Arrays.asList("new@x.dz", "Pharmacie", "id-9", "r-9", String.valueOf(T0 + HOUR), null, null),
                stored("email", "displayName", "idToken", "refreshToken", "idTokenExpiresAt", "desktopAccessToken", "limitdate"));
    }

    @Test
    void aSignedOutAccountIsStillRememberedAndComparedIgnoringCase() throws Exception {
        signedIn(T0 + HOUR);
        prefs.put("desktopAccessToken", "desk");
        // Signing out with the current token removes email from the stored session.
        auth.invalidate(auth.getValidToken().get(5, SECONDS));
        assertNull(prefs.get("email", null));
        script.add(LOGGED_IN);
        script.add(LOGGED_IN);

        auth.login("b@x.dz", "pw").get(5, SECONDS);
        assertNull(prefs.get("desktopAccessToken", null));
        prefs.put("desktopAccessToken", "desk");
        // The same account in upper case keeps the desktop token.
        auth.login("B@X.DZ", "pw").get(5, SECONDS);
        assertEquals("desk", prefs.get("desktopAccessToken", null));
    }

    @Test
    void eachSignInErrorFailsWithItsOwnExceptionAndStoresNothing() throws Exception {
        // Each sign-in error message maps to its own exception; unknown messages give
        // IllegalStateException.
        Map<String, Class<?>> expected = Map.of(
                "EMAIL_NOT_FOUND", EmailNotFoundException.class,
                "INVALID_PASSWORD", InvalidPasswordException.class,
                "USER_DISABLED", UserDisabledException.class,
                "TOO_MANY_ATTEMPTS_TRY_LATER", TooManyAttemptsException.class,
                "OTHER", IllegalStateException.class);
        for (Map.Entry<String, Class<?>> error : expected.entrySet()) {
            script.add("400 {\"error\":{\"message\":\"" + error.getKey() + "\"}}");
            assertInstanceOf(error.getValue(), failure(auth.login("a@x.dz", "pw")), error.getKey());
        }
        // an error field fails the sign-in even with status 200
        script.add(LOGGED_IN.replace("{", "{\"error\":{\"message\":\"INVALID_PASSWORD\"},"));
        assertInstanceOf(InvalidPasswordException.class, failure(auth.login("a@x.dz", "pw")));
        assertNull(prefs.get("idToken", null));
        // a dropped connection is the cause the login window shows as a connection error
        cloud.close();
        assertInstanceOf(IOException.class, failure(auth.login("a@x.dz", "pw")));
    }

    @Test
    void rejectedTokenIsRenewedOnceAndTheCallRetriedWithIt() throws Exception {
        signedIn(T0 + HOUR);
        // The first call is rejected as expired, then renewed once, then retried.
        script.add("401 {\"code\":\"auth/id-token-expired\"}");
        script.add(RENEWED);
        script.add("200 {\"ok\":true}");

        FirebaseSessionClient.Result result = post().get(5, SECONDS);

        assertTrue(result.isSuccessful() && result.json.path("ok").asBoolean());
        assertEquals(List.of("POST " + FN, "POST https://securetoken.googleapis.com/v1/token?key=" + auth.FIREBASE_KEY, "POST " + FN), cloud.urls);
        assertEquals("id-1", new JSONObject(bodies.get(0)).get("idToken"));
        // The renewal is a form post with the stored refresh token.
        assertEquals("grant_type=refresh_token&refresh_token=r-1", bodies.get(1));
        // The retry carries the new idToken next to the caller's fields.
        assertEquals("{\"idToken\":\"id-2\",\"n\":1}", new JSONObject(bodies.get(2)).toString());
        assertEquals("r-2", prefs.get("refreshToken", null));
        assertInstanceOf(AuthService.SessionRefreshed.class, events.get(0));
        assertEquals(1, events.size());

        // a second rejection is handed back, not retried again
        script.add("401 {\"code\":\"auth/invalid-id-token\"}");
        script.add(RENEWED);
        script.add("401 {\"code\":\"auth/argument-error\"}");
        assertEquals(401, post().get(5, SECONDS).statusCode);
        // 3 requests in the first round + 3 in the second = 6; the third 401 is returned, not
        // retried.
        assertEquals(6, cloud.urls.size());
    }

    @Test
    void tokenIsReusedUntilFiveMinutesRemainThenRenewed() throws Exception {
        // Six minutes remain, more than five, so the token is reused with no request.
        signedIn(T0 + 6 * 60_000);
        auth.scheduledTokenRefresh();
        assertEquals("id-1", auth.getValidIdToken().get(5, SECONDS));
        assertTrue(cloud.urls.isEmpty());

        // Now four minutes remain, so the scheduled refresh renews it.
        now += 2 * 60_000;
        script.add(RENEWED);
        auth.scheduledTokenRefresh();
        assertEquals(List.of("id-2", String.valueOf(now + HOUR)), stored("idToken", "idTokenExpiresAt"));

        script.add(RENEWED);
        // An explicit refresh always sends a request, even for a fresh token: 2 URLs in all.
        auth.refreshToken().get(5, SECONDS);
        assertEquals(2, cloud.urls.size());
    }

    @Test
    void callersShareOneRenewalAndASignInMeanwhileDiscardsIt() throws Exception {
        signedIn(0);
        deferred = true;
        // The token has expired and tasks are queued, so both callers wait on one renewal.
        CompletableFuture<String> first = auth.getValidIdToken();
        CompletableFuture<String> second = auth.getValidIdToken();
        script.add(RENEWED);
        queued.remove(0).run();
        // Only one task was queued for the two callers.
        assertTrue(queued.isEmpty());
        assertEquals(List.of("id-2", "id-2"), List.of(first.get(5, SECONDS), second.get(5, SECONDS)));

        AuthService.Token old = auth.getValidToken().get(5, SECONDS);
        // Queued at index 0, before the login at index 1; the login is run first.
        CompletableFuture<Void> stale = auth.refreshToken();
        CompletableFuture<?> login = auth.login("a@x.dz", "pw");
        script.add(LOGGED_IN);
        queued.remove(1).run();
        queued.remove(0).run();
        login.get(5, SECONDS);
        // A sign-in that finishes first cancels the older refresh, which never sends a request.
        assertInstanceOf(CancellationException.class, failure(stale));
        // The old token no longer matches, so invalidating it keeps the new session.
        auth.invalidate(old);
        assertEquals("id-9", prefs.get("idToken", null));
        // One renewal + one login = 2 requests; the cancelled refresh sent none.
        assertEquals(2, cloud.urls.size());
    }

    @Test
    void transientRenewalFailuresBackOffThirtyThenSixtySecondsKeepingTheSession() throws Exception {
        signedIn(0);
        script.add("503 {}");
        // A 503 starts a 30 s backoff; at 29,999 ms the call fails again without a request.
        assertInstanceOf(RefreshTokenTransientException.class, failure(auth.getValidToken()));
        now += 29_999;
        assertInstanceOf(RefreshTokenTransientException.class, failure(auth.getValidToken()));
        assertEquals(1, cloud.urls.size());

        now += 1;
        // At exactly 30 s a request is sent; its 429 starts a 60 s backoff.
        script.add("429 {}");
        assertInstanceOf(RefreshTokenTransientException.class, failure(auth.getValidToken()));
        now += 59_999;
        assertInstanceOf(RefreshTokenTransientException.class, failure(auth.getValidToken()));
        assertEquals(2, cloud.urls.size());

        now += 1;
        script.add(RENEWED);
        // The session was kept through both failures, so renewal succeeds once the backoff ends.
        assertEquals("id-2", auth.getValidIdToken().get(5, SECONDS));
    }

    @Test
    void revocationCodesSignOut() throws Exception {
        // Each revocation code from the token endpoint signs out and deletes the refresh token.
        for (String code : List.of("TOKEN_EXPIRED", "INVALID_REFRESH_TOKEN", "USER_DISABLED", "USER_NOT_FOUND")) {
            signedIn(0);
            script.add("400 {\"error\":{\"message\":\"" + code + "\"}}");
            assertInstanceOf(RefreshTokenRevokedException.class, failure(auth.getValidToken()), code);
            assertNull(prefs.get("refreshToken", null), code);
        }
        // With no refresh token left it fails with no request: still 4 URLs.
        assertInstanceOf(RefreshTokenRevokedException.class, failure(auth.getValidToken()));
        assertEquals(4, cloud.urls.size());

        // Revocation codes on a function call (403) also sign out and clear the idToken.
        for (String code : List.of("auth/id-token-revoked", "auth/user-disabled", "auth/user-not-found")) {
            signedIn(T0 + HOUR);
            script.add("403 {\"code\":\"" + code + "\"}");
            assertInstanceOf(RefreshTokenRevokedException.class, failure(post()), code);
            assertNull(prefs.get("idToken", null), code);
        }
        // 4 renewals + 3 function calls = 7; none of the rejections was retried.
        assertEquals(7, cloud.urls.size());
    }
}
