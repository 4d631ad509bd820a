package com.raldatia.chifamobileserver.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldatia.chifamobileserver.exceptions.CloudBackupAccessDeniedException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A local HTTP server plays the cloud: the test client sends every request, whatever its https
 * host, to 127.0.0.1, so the service keeps its real URLs.
 */
class CloudBackupServiceTest {

    private static final byte[] CONTENT = "firebird backup bytes".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    private HttpServer server;
    private Preferences prefs;
    private CloudBackupService service;
    private final List<String> urls = new CopyOnWriteArrayList<>();
    private volatile String cloudAnswer;
    private volatile int cloudStatus;
    private volatile int putStatus;
    private volatile JSONObject requestPayload;
    private volatile byte[] uploaded;
    private volatile String uploadedType;

    @BeforeEach
    void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/requestBackupUpload", exchange -> {
            requestPayload = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, cloudStatus, cloudAnswer);
        });
        server.createContext("/bucket/", exchange -> {
            uploaded = exchange.getRequestBody().readAllBytes();
            uploadedType = exchange.getRequestHeaders().getFirst("Content-Type");
            answer(exchange, putStatus, "");
        });
        server.start();
        int port = server.getAddress().getPort();

        OkHttpClient toLocal = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            urls.add(request.method() + " " + request.url());
            return chain.proceed(request.newBuilder()
                    .url(request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build())
                    .build());
        }).build();

        prefs = Preferences.userRoot().node("cloudBackupServiceTest");
        prefs.put("idToken", "token-1");
        prefs.putLong("idTokenExpiresAt", System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1));
        AuthService auth = new AuthService(prefs, toLocal, System::currentTimeMillis, Runnable::run, null);
        service = new CloudBackupService(new FirebaseSessionClient(auth, toLocal), toLocal);
    }

    @AfterEach
    void tearDown() throws Exception {
        server.stop(0);
        prefs.removeNode();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String backupFile() throws IOException {
        Path file = dir.resolve("APP_CHIFA_20240101.fbk");
        Files.write(file, CONTENT);
        return file.toString();
    }

    @Test
    void paidAccountUploadsTheFileWithItsSource() throws Exception {
        cloudStatus = 200;
        cloudAnswer = "{\"uploadUrl\": \"https://storage.example/bucket/APP_CHIFA_20240101.fbk\"}";
        putStatus = 200;

        service.uploadFile(backupFile(), CloudBackupService.BackupUploadSource.MANUAL).get(10, TimeUnit.SECONDS);

        assertEquals(List.of(
                "POST https://cloud-functions.example/requestBackupUpload",
                "PUT https://storage.example/bucket/APP_CHIFA_20240101.fbk"), urls);
        assertEquals("token-1", requestPayload.getString("idToken"));
        assertEquals("APP_CHIFA_20240101.fbk", requestPayload.getString("fileName"));
        assertEquals(CONTENT.length, requestPayload.getLong("size"));
        assertEquals("MANUAL", requestPayload.getString("source"));
        assertArrayEquals(CONTENT, uploaded);
        assertEquals("application/octet-stream", uploadedType);
    }

    @Test
    void inactiveSubscriptionIsDeniedThroughTheCallersChainAndUploadsNothing() throws Exception {
        cloudStatus = 403;
        cloudAnswer = "{\"code\": \"backup/subscription-inactive\"}";
        String path = backupFile();

        // Chained like AutoBackupService, which sees the denial wrapped in a CompletionException.
        Throwable failure = CompletableFuture.completedFuture(path)
                .thenCompose(filePath -> service.uploadFile(filePath, CloudBackupService.BackupUploadSource.AUTO))
                .handle((ignored, throwable) -> throwable)
                .get(10, TimeUnit.SECONDS);

        assertInstanceOf(CompletionException.class, failure);
        assertInstanceOf(CloudBackupAccessDeniedException.class, failure.getCause());
        assertTrue(CloudBackupService.isBackupAccessDenied(failure));
        assertEquals("AUTO", requestPayload.getString("source"));
        assertNull(uploaded);
        assertFalse(CloudBackupService.isBackupAccessDenied(new CompletionException(new IOException("offline"))));
    }

    @Test
    void otherCloudAndUploadErrorsFailWithIOException() throws Exception {
        cloudStatus = 500;
        cloudAnswer = "{\"code\": \"internal\"}";
        ExecutionException refused = assertThrows(ExecutionException.class, () ->
                service.uploadFile(backupFile(), CloudBackupService.BackupUploadSource.MANUAL).get(10, TimeUnit.SECONDS));
        assertInstanceOf(IOException.class, refused.getCause());
        assertNull(uploaded);

        cloudStatus = 200;
        cloudAnswer = "{\"uploadUrl\": \"https://storage.example/bucket/APP_CHIFA_20240101.fbk\"}";
        putStatus = 500;
        ExecutionException failed = assertThrows(ExecutionException.class, () ->
                service.uploadFile(backupFile(), CloudBackupService.BackupUploadSource.MANUAL).get(10, TimeUnit.SECONDS));
        assertInstanceOf(IOException.class, failed.getCause());
        assertFalse(CloudBackupService.isBackupAccessDenied(failed));
    }
}
