/*
 * Runs a blocking loop that takes create events from a WatchService registered on one folder and
 * routes each new entry name by pattern to PostgresService. A facture file leads to a copy of that
 * facture, and the folder's own bordereau XML leads to storing its dates. A subfolder named like a
 * bordereau is passed to PostgresService to be watched as well. A static registry keyed by
 * absolute path, guarded by its own monitor, refuses a second watcher for a folder and loses each
 * entry when close runs, either when run's loop ends or through closeAll. run blocks until the
 * watch ends, so it needs its own thread.
 */
package com.raldatia.chifamobileserver;

import com.raldatia.chifamobileserver.service.BordereauFileDates;
import com.raldatia.chifamobileserver.service.PostgresService;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches one CNAS signed folder (a centre folder or a bordereau folder) for newly created entries
 * and hands them to PostgresService: facture files, bordereau XML files and new bordereau folders.
 * At most one instance exists per normalized absolute path, tracked in activeWatchers.
 */
public class CnasSignedWatcher implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(CnasSignedWatcher.class);
    /**
     * Shared by all instances and only touched inside synchronized (activeWatchers); keys are
     * normalized absolute paths, so two spellings of one folder count as the same folder.
     */
    private static final Map<Path, CnasSignedWatcher> activeWatchers = new HashMap<>();
    // centre_officine_bordereau_facture_assure, signed (.P7M) or plain (.xml), as Chifa 2 names it.
    private static final Pattern FACTURE_FILENAME_PATTERN =
            Pattern.compile("^\\d{5}_\\d{10}_\\d{5,}_\\d{6,}_\\d{12}\\.(P7M|xml)$");
    // centre_officine_bordereau
    private static final Pattern BORD_FOLDER_NAME_PATTERN = Pattern.compile("^\\d{5}_\\d{10}_\\d{5,}$");
    private final WatchService watcher;
    private final Path dir;
    /**
     * Makes close run its body once: the first caller wins the compareAndSet, and later calls from
     * run's finally or from closeAll return at once.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final PostgresService postgresService;

    public CnasSignedWatcher(Path directory, PostgresService postgresService) throws IOException {
        this.watcher = FileSystems.getDefault().newWatchService();
        this.dir = directory.toAbsolutePath().normalize();

        // The check and the put happen under one lock, so two threads constructing watchers for
        // the same folder cannot both register.
        synchronized (activeWatchers) {
            if (activeWatchers.containsKey(this.dir)) {
                // The WatchService was opened above, so it is closed before throwing, or it would
                // stay open with nothing to close it.
                watcher.close();
                throw new IllegalArgumentException("Directory is already being watched: " + this.dir);
            }
            try {
                // A missing folder fails here with NoSuchFileException.
                this.dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
                // The entry is added only after register succeeded, so a failed constructor leaves
                // no entry behind.
                activeWatchers.put(this.dir, this);
            } catch (IOException | RuntimeException e) {
                watcher.close();
                throw e;
            }
        }
        this.postgresService = postgresService;
    }

    @Override
    public void run() {
        LOGGER.info("Watching CNAS signed folder {}", dir);
        try {
            for (;;) {
                // take blocks until a key is signalled; closing the WatchService from another
                // thread makes it throw ClosedWatchServiceException, which ends the loop.
                WatchKey key = watcher.take();
                for (WatchEvent<?> event : key.pollEvents()) {
                    if (event.kind() != StandardWatchEventKinds.ENTRY_CREATE) {
                        continue;
                    }
                    handleCreated(((Path) event.context()).toString());
                }
                // reset returns false once the key is no longer valid, for example when the
                // watched folder is deleted; the loop then stops and finally closes the watcher.
                if (!key.reset()) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the code that owns this thread still sees the
            // interrupt.
            Thread.currentThread().interrupt();
        } catch (ClosedWatchServiceException e) {
            // The watcher was closed: stop quietly.
        } finally {
            close();
        }
    }

    private void handleCreated(String name) {
        // For a bordereau folder named 12345_0123456789_00042, its XML is either
        // 12345_0123456789_00042.xml or N_12345_0123456789_00042.xml, as tested below.
        String folderName = dir.getFileName().toString();
        if (FACTURE_FILENAME_PATTERN.matcher(name).find()) {
            // For 12345_0123456789_00042_000123_000000000001.P7M the facture is 000123.
            String factureNumber = name.split("_")[3];
            LOGGER.info("Facture {} detected in {}", factureNumber, dir);
            postgresService.copyFactureFromPostgres(factureNumber);
        } else if (name.equals(folderName + ".xml") || name.equals("N_" + folderName + ".xml")) {
            LOGGER.info("Bordereau xml {} detected", name);
            postgresService.storeDatesFromMetadata(BordereauFileDates.bordereauNumber(name),
                    dir.resolve(name).toString());
        } else if (BORD_FOLDER_NAME_PATTERN.matcher(name).find()) {
            // A new bordereau folder in a centre folder: watch it as well.
            LOGGER.info("Bordereau folder {} detected", name);
            postgresService.startCnasSignedWatcher(dir.resolve(name));
        }
    }

    private void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        try {
            watcher.close();
        } catch (IOException e) {
            LOGGER.warn("Could not close the watcher of {}", dir, e);
        } finally {
            synchronized (activeWatchers) {
                // The two-argument remove drops the entry only while it still maps to this
                // instance.
                activeWatchers.remove(dir, this);
            }
        }
    }

    public static void closeAll() {
        final ArrayList<CnasSignedWatcher> watchers;
        synchronized (activeWatchers) {
            // Copies the values under the lock and closes them outside it, because each close
            // removes its own entry from the map and would change it during iteration.
            watchers = new ArrayList<>(activeWatchers.values());
        }
        watchers.forEach(CnasSignedWatcher::close);
    }
}
