package com.raldatia.chifamobileserver.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldatia.chifamobileserver.MyParametre;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A local HTTP server plays the server PC's ClientRestController; config.xml points at it.
 */
class ClientRestServiceTest {

    private static final String SERVER_DATABASE_PATH = "C:\\Program Files (x86)\\Chifa Mobile Serveur/APP_CHIFA.mdb";

    @TempDir
    Path dir;

    private HttpServer server;
    private String previousFolder;
    private String previousDatabasePath;
    private ClientRestService service;
    /**
     * Counts the report requests that reach the server, including the ones answered with an error
     * status.
     */
    private final AtomicInteger reports = new AtomicInteger();
    /**
     * Read on the server's handler thread while the test thread changes it, hence volatile.
     */
    private volatile int reportStatus = 200;

    @BeforeEach
    void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default. The
        // chosen port is read back when the service is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/databasePath", exchange -> answer(exchange, 200, SERVER_DATABASE_PATH));
        server.createContext("/v1/hubspotReport", exchange -> {
            reports.incrementAndGet();
            answer(exchange, reportStatus, "Done");
        });
        server.start();

        previousFolder = MyParametre.getChifaClientFolder();
        previousDatabasePath = MyParametre.getDatabasePath();
        MyParametre.setChifaClientFolder(dir.resolve("CHIFA_OFFICINE").toString());
        // The name is joined with a backslash instead of using resolve, to match the name
        // ConfigFileService computes. Where backslash is not a separator, this is a single file
        // name inside the temp directory.
        Files.write(Paths.get(dir.resolve("CHIFA_OFFICINE") + "\\config.xml"),
                "<Config><ServerIP>127.0.0.1</ServerIP></Config>".getBytes(StandardCharsets.UTF_8));
        service = new ClientRestService(new ConfigFileService(), server.getAddress().getPort());
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
        MyParametre.setChifaClientFolder(previousFolder);
        MyParametre.setDatabasePath(previousDatabasePath);
    }

    /**
     * Sends the headers with the exact body length before writing the body. close then ends the
     * exchange, so the client sees a complete response.
     */
    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    void getDatabasePathStoresTheServersAnswer() {
        // Seeds a different value, so the assertion proves getDatabasePath overwrote it with the
        // server's answer.
        MyParametre.setDatabasePath("stale");

        service.getDatabasePath();

        assertEquals(SERVER_DATABASE_PATH, MyParametre.getDatabasePath());
    }

    @Test
    void markInterventionReachesTheServerAndFailsOnAnError() throws Exception {
        service.markIntervention().get(10, TimeUnit.SECONDS);
        assertEquals(1, reports.get());

        // From here the handler still counts each request but answers 500. The count reaching 2
        // shows the failed call did reach the server, and the future then fails with
        // ExecutionException.
        reportStatus = 500;
        assertThrows(ExecutionException.class, () -> service.markIntervention().get(10, TimeUnit.SECONDS));
        assertEquals(2, reports.get());
    }
}
