/*
 * Tests CnasSignedWatcher and CnasSignedWatcherLifecycle on a temporary tree laid out as a centre
 * folder holding bordereau folders. Each watcher runs on its own thread, and the tests wait, using
 * Mockito timeouts, for the PostgresService call that a file event should trigger. The lifecycle
 * is put into a real PostgresService by reflection, so the service and the test consult the same
 * activation state. closeAll after each test empties the registry of watched folders, so later
 * tests can watch the same paths again.
 */
package com.raldatia.chifamobileserver;

import com.raldatia.chifamobileserver.service.PostgresService;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

class CnasSignedWatcherTest {
    /**
     * A bordereau folder name in three underscore-separated parts; the tests expect its last part,
     * 00042, as the bordereau number.
     */
    private static final String BORD = "12345_0123456789_00042";

    @TempDir
    Path cnasSigned;

    private final CnasSignedWatcherLifecycle lifecycle = new CnasSignedWatcherLifecycle();

    @AfterEach
    void closeWatchers() {
        CnasSignedWatcher.closeAll();
    }

    /**
     * Creates the nested folders under the temporary root and returns their path.
     */
    private Path folder(String relative) throws Exception {
        return Files.createDirectories(cnasSigned.resolve(relative));
    }

    /**
     * A real service whose lifecycle field is replaced, so startCnasSignedWatcher checks the
     * activation that the tests control.
     */
    private PostgresService postgresService() {
        PostgresService service = new PostgresService();
        ReflectionTestUtils.setField(service, "watcherLifecycle", lifecycle);
        return service;
    }

    /**
     * The constructor registers the folder at once; only the event loop runs on the new thread.
     */
    private Thread watch(Path dir, PostgresService service) throws Exception {
        Thread thread = new Thread(new CnasSignedWatcher(dir, service));
        thread.start();
        return thread;
    }

    @Test
    void factureDroppedIntoWatchedBordereauFolderIsCopiedFromPostgres() throws Exception {
        Path bord = folder("12345/" + BORD);
        PostgresService service = spy(postgresService());
        doNothing().when(service).copyFactureFromPostgres(anyString());
        // Activation has to come first, because after shutdown startCnasSignedWatcher starts
        // nothing.
        assertTrue(lifecycle.activateAfterFirstPostgresConnection(cnasSigned));

        service.startCnasSignedWatcher(bord);
        Files.writeString(bord.resolve(BORD + "_000123_000000000001.P7M"), "signed");

        verify(service, timeout(10000)).copyFactureFromPostgres("000123");
    }

    @Test
    void bordereauFolderEventsReachTheirServiceCall() throws Exception {
        Path bord = folder("12345/" + BORD);
        PostgresService service = mock(PostgresService.class);
        watch(bord, service);

        // A facture file triggers a copy of 000124. The plain and N_ bordereau files both store
        // dates, with number 00042 and their full path.
        Files.writeString(bord.resolve(BORD + "_000124_000000000002.xml"), "<facture/>");
        Files.writeString(bord.resolve(BORD + ".xml"), "<bordereau/>");
        Files.writeString(bord.resolve("N_" + BORD + ".xml"), "<bordereau/>");

        verify(service, timeout(10000)).copyFactureFromPostgres("000124");
        verify(service, timeout(10000)).storeDatesFromMetadata("00042", bord.resolve(BORD + ".xml").toString());
        verify(service, timeout(10000)).storeDatesFromMetadata("00042", bord.resolve("N_" + BORD + ".xml").toString());
        // Without a timeout this checks exactly one copy overall, so neither bordereau file
        // triggered a facture copy.
        verify(service).copyFactureFromPostgres(anyString());
    }

    @Test
    void newBordereauFolderInCentreFolderIsWatched() throws Exception {
        Path centre = folder("12345");
        PostgresService service = mock(PostgresService.class);
        watch(centre, service);

        // Created after the watcher started, so the watcher only learns of it through a creation
        // event.
        Path bord = folder("12345/" + BORD);

        verify(service, timeout(10000)).startCnasSignedWatcher(bord);
    }

    @Test
    void oneWatcherPerNormalizedFolder() throws Exception {
        Path centre = folder("12345");
        PostgresService service = mock(PostgresService.class);
        // Registers the folder without starting a thread; registration alone is enough to block a
        // duplicate.
        new CnasSignedWatcher(centre, service);

        // ../12345 normalizes to the same folder and is refused, while a folder that does not
        // exist fails with NoSuchFileException.
        assertThrows(IllegalArgumentException.class,
                () -> new CnasSignedWatcher(centre.resolve("../12345"), service));
        assertThrows(NoSuchFileException.class, () -> new CnasSignedWatcher(cnasSigned.resolve("missing"), service));

        CnasSignedWatcher.closeAll();
        assertDoesNotThrow(() -> new CnasSignedWatcher(centre, service));
    }

    @Test
    void lifecycleActivatesOncePerFolderAndClosesOldWatchersOnChange() throws Exception {
        Path other = folder("other");
        // This watcher belongs to no activated folder yet; it stays alive until the lifecycle
        // switches folders.
        Thread running = watch(folder("12345"), mock(PostgresService.class));

        assertFalse(lifecycle.isWatchingActive());
        assertTrue(lifecycle.activateAfterFirstPostgresConnection(cnasSigned));
        // Activating the same folder again returns false and changes nothing.
        assertFalse(lifecycle.activateAfterFirstPostgresConnection(cnasSigned));
        assertTrue(lifecycle.isWatchingActive());

        // A different folder returns true and closes the earlier watchers, so the running thread
        // ends within the join.
        assertTrue(lifecycle.activateAfterFirstPostgresConnection(other));
        running.join(5000);
        assertFalse(running.isAlive());
        assertTrue(lifecycle.isWatchingActive());
    }

    @Test
    void nothingStartsAfterShutdown() throws Exception {
        Path centre = folder("12345");
        Path bord = folder("12345/" + BORD);
        assertTrue(lifecycle.activateAfterFirstPostgresConnection(cnasSigned));
        Thread running = watch(centre, mock(PostgresService.class));

        // Shutdown ends running watchers and deactivates for good: a later activation returns
        // false, and startCnasSignedWatcher registers no folder.
        lifecycle.shutdown();
        running.join(5000);

        assertFalse(running.isAlive());
        assertFalse(lifecycle.isWatchingActive());
        assertFalse(lifecycle.activateAfterFirstPostgresConnection(folder("other")));
        postgresService().startCnasSignedWatcher(bord);
        // No watcher was registered for the folder, so a new one is accepted.
        assertDoesNotThrow(() -> new CnasSignedWatcher(bord, mock(PostgresService.class)));
    }
}
