/*
 * Sends authenticated JSON POST requests and turns each reply into a Result. post fetches a valid
 * token from AuthService, and send adds it as idToken, enqueues the call and parses the body. A
 * changed session fails the future with CancellationException, revoked-account codes invalidate
 * the token, and rejected-token codes trigger one refresh and resend. Each future completes on an
 * OkHttp thread, and a non-2xx reply without those codes still completes normally, so callers
 * check Result.isSuccessful.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.exceptions.RefreshTokenRevokedException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FirebaseSessionClient {

    private final AuthService auth;
    private final OkHttpClient client;

    @Autowired
    public FirebaseSessionClient(AuthService auth) {
        this(auth, new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build());
    }

    FirebaseSessionClient(AuthService auth, OkHttpClient client) {
        this.auth = auth;
        // newBuilder keeps the given client's settings and connection pool but turns off OkHttp's
        // own retry, so OkHttp does not resend a POST after a connection failure. The only resend
        // is the token-refresh retry in send.
        this.client = client.newBuilder()
                .retryOnConnectionFailure(false)
                .build();
    }

    public CompletableFuture<Result> post(String url, JSONObject payload,
                                          Consumer<Call> onCall) {
        // The payload becomes text once, so each attempt rebuilds it from the caller's fields and
        // carries only its own idToken.
        String body = payload.toString();
        return auth.getValidToken()
                .thenCompose(token -> send(url, body, token, onCall, true));
    }

    private CompletableFuture<Result> send(String url, String body,
                                           AuthService.Token token,
                                           Consumer<Call> onCall, boolean canRefresh) {
        CompletableFuture<Result> result = new CompletableFuture<>();
        // A token that auth.isCurrent no longer accepts is not sent. The same check runs again
        // when the reply arrives, so a reply for a replaced session is dropped.
        if (!auth.isCurrent(token)) {
            result.completeExceptionally(new CancellationException("Firebase session changed"));
            return result;
        }

        JSONObject payload = new JSONObject(body)
                .put("idToken", token.value);
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        payload.toString()))
                .build();
        Call call = client.newCall(request);
        // The caller receives the Call before it is enqueued and can keep it to cancel the
        // request; a cancelled call ends in onFailure.
        onCall.accept(call);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call ignored, IOException error) {
                result.completeExceptionally(error);
            }

            @Override
            public void onResponse(Call ignored, Response response) {
                try (Response received = response) {
                    if (!auth.isCurrent(token)) {
                        throw new CancellationException("Firebase session changed");
                    }
                    // An empty or missing body becomes an empty JSON object; for example, a 204
                    // reply gives a Result with status 204 and {}.
                    String text = received.body() == null ? "" : received.body().string();
                    JsonNode json;
                    try {
                        json = text.isEmpty()
                                ? new ObjectMapper().createObjectNode()
                                : new ObjectMapper().readTree(text);
                    } catch (IOException invalidJson) {
                        // a plain "OK" body on success is accepted as an empty result
                        if (!received.isSuccessful() || !"OK".equals(text.trim())) {
                            throw new IOException("Invalid Firebase response (HTTP " + received.code() + ")");
                        }
                        json = new ObjectMapper().createObjectNode();
                    }
                    // A body such as "[1]" or "42" parses as JSON but is not an object, so it is
                    // rejected.
                    if (json == null || !json.isObject()) {
                        throw new IOException("Invalid Firebase response");
                    }

                    // path gives an empty string when code is absent, so only error replies that
                    // name one of the codes below get special handling.
                    String code = json.path("code")
                            .asText();
                    if (!received.isSuccessful() && (
                            "auth/id-token-revoked".equals(code) ||
                            "auth/user-disabled".equals(code) ||
                            "auth/user-not-found".equals(code))) {
                        // A revoked, disabled or missing account cannot be fixed by a refresh, so
                        // the token is invalidated and the future fails with
                        // RefreshTokenRevokedException.
                        auth.invalidate(token);
                        throw new RefreshTokenRevokedException("Please sign in again");
                    }

                    // retry once with a refreshed token when the current one is rejected
                    if (!received.isSuccessful() && canRefresh && (
                            "auth/id-token-expired".equals(code) ||
                            "auth/argument-error".equals(code) ||
                            "auth/invalid-id-token".equals(code))) {
                        // The retry passes canRefresh false, so a second rejection completes as an
                        // error Result instead of looping. The return skips completing here
                        // because the retry chain completes result.
                        auth.refreshAfterRejection(token)
                                .thenCompose(fresh -> send(url, body, fresh, onCall, false))
                                .whenComplete((retry, error) -> {
                                    if (error == null) result.complete(retry);
                                    else result.completeExceptionally(error);
                                });
                        return;
                    }
                    // Any other status completes normally; for example, a 500 reply yields a
                    // Result whose isSuccessful is false.
                    result.complete(new Result(received.code(), json));
                } catch (IOException | RuntimeException error) {
                    result.completeExceptionally(error);
                }
            }
        });
        return result;
    }

    /**
     * Holds the HTTP status and the parsed JSON object. isSuccessful is true for 200 through 299,
     * so 204 counts as success and 301 does not.
     */
    public static final class Result {
        public final int statusCode;
        public final JsonNode json;

        Result(int statusCode, JsonNode json) {
            this.statusCode = statusCode;
            this.json = json;
        }

        public boolean isSuccessful() {
            return statusCode >= 200 && statusCode < 300;
        }
    }
}
