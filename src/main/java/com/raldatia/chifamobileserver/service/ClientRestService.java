package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.MyParametre;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Used by the client app: calls the server PC's ClientRestController at the address from
 * config.xml and the shared server port.
 */
@Service
public class ClientRestService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientRestService.class);
    private static final String DATABASE_PATH_ENDPOINT = "/v1/databasePath";
    private static final String HUBSPOT_REPORT_ENDPOINT = "/v1/hubspotReport";

    private final ConfigFileService configFileService;
    private final int serverPort;
    private final OkHttpClient client = new OkHttpClient();

    @Autowired
    public ClientRestService(ConfigFileService configFileService, @Value("${server.port}") int serverPort) {
        this.configFileService = configFileService;
        this.serverPort = serverPort;
    }

    /**
     * Blocks until the server answers, so the path is stored before the data source reads it. On
     * failure the stored path is kept and the error is only logged.
     */
    public void getDatabasePath() {
        try {
            String databasePath = get(DATABASE_PATH_ENDPOINT);
            MyParametre.setDatabasePath(databasePath);
            LOGGER.info("Database path from server: {}", databasePath);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not get the database path from the server", e);
        }
    }

    public CompletableFuture<Void> markIntervention() {
        return CompletableFuture.runAsync(() -> {
            try {
                get(HUBSPOT_REPORT_ENDPOINT);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * A non-2xx answer throws IOException.
     */
    private String get(String endpoint) throws IOException {
        String url = "http://" + configFileService.readServerIP() + ":" + serverPort + endpoint;
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(url + " answered HTTP " + response.code());
            }
            return response.body() == null ? "" : response.body().string();
        }
    }
}
