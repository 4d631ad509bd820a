/*
 * Tests CloudBackupService's two-step upload against LocalCloud. The first step is a POST to
 * requestBackupUpload carrying the id token, file name, size and source. The second is a PUT of
 * the file bytes to the uploadUrl the POST returns. The two handlers read the volatile fields the
 * test sets for status and answer, and they record the payload, the bytes and the content type. A
 * dedicated Preferences node holds a token that expires an hour ahead, and the payload assertions
 * show it is sent exactly as stored.
 */
package com.raldatia.chifamobileserver.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldatia.chifamobileserver.exceptions.CloudBackupAccessDeniedException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LocalCloud plays the cloud, so the service keeps its real URLs.
 */
class CloudBackupServiceTest {

    /**
     * Both the uploaded bytes and the "size" field are checked against this array.
     */
    private static final byte[] CONTENT = "firebird backup bytes".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    private LocalCloud cloud;
    private Preferences prefs;
    private CloudBackupService service;
    /**
     * These fields are written by the test thread and read or filled on the server's handler
     * threads, so each is volatile.
     */
    private volatile String cloudAnswer;
    private volatile int cloudStatus;
    private volatile int putStatus;
    private volatile JSONObject requestPayload;
    private volatile byte[] uploaded;
    private volatile String uploadedType;

    @BeforeEach
    void setUp() throws IOException {
        cloud = new LocalCloud();
        // Parses the POST body as JSON so tests can check each field, then answers with whatever
        // status and body the test set.
        cloud.server.createContext("/requestBackupUpload", exchange -> {
            requestPayload = new JSONObject(LocalCloud.body(exchange));
            LocalCloud.answer(exchange, cloudStatus, cloudAnswer);
        });
        // Contexts match by path prefix, so any object name under /bucket/ lands here. That covers
        // the PUT to the returned uploadUrl.
        cloud.server.createContext("/bucket/", exchange -> {
            uploaded = exchange.getRequestBody().readAllBytes();
            uploadedType = exchange.getRequestHeaders().getFirst("Content-Type");
            LocalCloud.answer(exchange, putStatus, "");
        });

        // A node of its own, which tearDown removes, keeps the test token out of the real
        // preferences.
        prefs = Preferences.userRoot().node("cloudBackupServiceTest");
        prefs.put("idToken", "token-1");
        prefs.putLong("idTokenExpiresAt", System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1));
        // Runnable::run runs any task it is given on the calling thread. The service and the
        // session client share cloud.client, so every request passes through LocalCloud's
        // rewriting interceptor.
        AuthService auth = new AuthService(prefs, cloud.client, System::currentTimeMillis, Runnable::run, null);
        service = new CloudBackupService(new FirebaseSessionClient(auth, cloud.client), cloud.client);
    }

    @AfterEach
    void tearDown() throws Exception {
        cloud.close();
        prefs.removeNode();
    }

    /**
     * The file sits in a temp directory, yet the payload's fileName must be only
     * "APP_CHIFA_20240101.fbk". This shows the service sends the base name, not the path.
     */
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

        // LocalCloud records URLs before rewriting them. The list therefore shows the real
        // cloud-function URL and then the storage URL taken from the POST answer, in that order.
        assertEquals(List.of(
                "POST https://cloud-functions.example/requestBackupUpload",
                "PUT https://storage.example/bucket/APP_CHIFA_20240101.fbk"), cloud.urls);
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

        // thenCompose wraps the service's failure in a CompletionException. isBackupAccessDenied
        // still recognises it by its CloudBackupAccessDeniedException cause.
        assertInstanceOf(CompletionException.class, failure);
        assertInstanceOf(CloudBackupAccessDeniedException.class, failure.getCause());
        assertTrue(CloudBackupService.isBackupAccessDenied(failure));
        assertEquals("AUTO", requestPayload.getString("source"));
        // A denied request never reaches the PUT, so no bytes were captured.
        assertNull(uploaded);
        // A wrapped IOException is an ordinary failure, not a denial.
        assertFalse(CloudBackupService.isBackupAccessDenied(new CompletionException(new IOException("offline"))));
    }

    @Test
    void otherCloudAndUploadErrorsFailWithIOException() throws Exception {
        // A status other than the 403 denial makes the request step fail with an IOException
        // cause, and no PUT follows.
        cloudStatus = 500;
        cloudAnswer = "{\"code\": \"internal\"}";
        ExecutionException refused = assertThrows(ExecutionException.class, () ->
                service.uploadFile(backupFile(), CloudBackupService.BackupUploadSource.MANUAL).get(10, TimeUnit.SECONDS));
        assertInstanceOf(IOException.class, refused.getCause());
        assertNull(uploaded);

        // The request step succeeds now, but the storage PUT returns 500. That fails with an
        // IOException too, and it does not count as a denial even when wrapped in
        // ExecutionException.
        cloudStatus = 200;
        cloudAnswer = "{\"uploadUrl\": \"https://storage.example/bucket/APP_CHIFA_20240101.fbk\"}";
        putStatus = 500;
        ExecutionException failed = assertThrows(ExecutionException.class, () ->
                service.uploadFile(backupFile(), CloudBackupService.BackupUploadSource.MANUAL).get(10, TimeUnit.SECONDS));
        assertInstanceOf(IOException.class, failed.getCause());
        assertFalse(CloudBackupService.isBackupAccessDenied(failed));
    }
}
