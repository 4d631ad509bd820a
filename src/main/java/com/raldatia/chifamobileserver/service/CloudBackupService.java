/*
 * Uploads a backup file to the cloud in two chained asynchronous steps. The file name, size and
 * upload source go as JSON through the session client to request an upload URL. The reply either
 * yields that URL, a subscription denial or an HTTP failure. The file body is then PUT to the URL
 * with this service's own OkHttp client, and the returned future completes when that PUT ends.
 * Callers can pass any failure from that future to isBackupAccessDenied to tell a subscription
 * denial apart from other errors.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.exceptions.CloudBackupAccessDeniedException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends a backup file to the cloud backup in two steps: the signed-in session asks for an upload
 * URL, then the file's bytes are PUT to that URL.
 */
@Service
public class CloudBackupService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CloudBackupService.class);
    private static final String REQUEST_UPLOAD_URL = "https://cloud-functions.example/requestBackupUpload";
    private static final String SUBSCRIPTION_INACTIVE = "backup/subscription-inactive";
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    public enum BackupUploadSource {
        MANUAL, AUTO
    }

    private final FirebaseSessionClient firebaseSessionClient;
    private final OkHttpClient client;

    @Autowired
    public CloudBackupService(FirebaseSessionClient firebaseSessionClient) {
        // Backup files can be large, so the write timeout is generous.
        this(firebaseSessionClient, new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.MINUTES)
                .build());
    }

    /**
     * Takes the HTTP client ready-made; the public constructor delegates here with its
     * timeout-tuned client, and this client is used only for the PUT step.
     */
    CloudBackupService(FirebaseSessionClient firebaseSessionClient, OkHttpClient client) {
        this.firebaseSessionClient = firebaseSessionClient;
        this.client = client;
    }

    /**
     * Fails with CloudBackupAccessDeniedException when the backup subscription is not active;
     * nothing is uploaded then.
     */
    public CompletableFuture<Void> uploadFile(String filePath, BackupUploadSource source) {
        File file = new File(filePath);
        // The name after the last separator of either kind, e.g. "C:\x\backups\a.fbk" gives "a.fbk".
        String fileName = filePath.substring(Math.max(filePath.lastIndexOf('\\'), filePath.lastIndexOf('/')) + 1);
        // File.length() gives 0 for a file that does not exist, so a wrong path still produces a
        // request, with size 0.
        JSONObject payload = new JSONObject()
                .put("fileName", fileName)
                .put("size", file.length())
                .put("source", source.name());
        return firebaseSessionClient.post(REQUEST_UPLOAD_URL, payload, call -> {
                })
                .thenApply(result -> {
                    if (result.isSuccessful()) {
                        return result.json.path("uploadUrl").asText();
                    }
                    if (SUBSCRIPTION_INACTIVE.equals(result.json.path("code").asText())) {
                        // Thrown inside thenApply, so the returned future fails with a
                        // CompletionException whose cause is this denial, and the PUT step is
                        // skipped.
                        throw new CloudBackupAccessDeniedException("Cloud backup subscription is not active");
                    }
                    // Already a CompletionException, so CompletableFuture passes it on without
                    // wrapping it again; callers see the IOException as the direct cause.
                    throw new CompletionException(new IOException("Backup upload request failed (HTTP " + result.statusCode + ")"));
                })
                .thenCompose(uploadUrl -> put(uploadUrl, file, fileName, source));
    }

    /**
     * Turns OkHttp's callback-based call into a future: the callback below is the only place that
     * completes result.
     */
    private CompletableFuture<Void> put(String uploadUrl, File file, String fileName, BackupUploadSource source) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        Request request = new Request.Builder()
                .url(uploadUrl)
                .put(RequestBody.create(OCTET_STREAM, file))
                .build();
        // enqueue returns at once, and the callbacks run later on OkHttp's dispatcher thread, so
        // uploadFile never blocks on the file transfer.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                result.completeExceptionally(error);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The try-with-resources closes the response on both the error and success paths,
                // which releases the connection for reuse.
                try (Response received = response) {
                    if (!received.isSuccessful()) {
                        result.completeExceptionally(new IOException("Backup upload failed (HTTP " + received.code() + ")"));
                        return;
                    }
                    LOGGER.info("Backup {} uploaded ({})", fileName, source);
                    result.complete(null);
                }
            }
        });
        return result;
    }

    /**
     * Looks through the whole cause chain, so a CompletionException or ExecutionException wrapping
     * the denial still counts.
     */
    public static boolean isBackupAccessDenied(Throwable throwable) {
        // Walks outward from the given throwable, so it also matches when the denial itself is
        // passed in and not wrapped.
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof CloudBackupAccessDeniedException) {
                return true;
            }
        }
        return false;
    }
}
