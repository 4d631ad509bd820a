/*
 * Watches one directory for newly created files and acts on two kinds of XML names. Invoice
 * ("facture") files are parsed by CnasSignedService and inserted through AppChifaMdbService.
 * Bordereau files have their centre id, bordereau id and two file-date values written through
 * AppChifaMdbService. A static map keyed by the normalized absolute path lets only one live
 * instance watch a given directory. The constructor registers the directory, run() blocks on
 * events until the key becomes invalid, the thread is interrupted or the service is closed, and
 * close() deregisters exactly once, so the directory can then be watched again.
 */
package com.raldatia.chifamobileserver;

import com.raldatia.chifamobileserver.service.AppChifaMdbService;
import com.raldatia.chifamobileserver.service.CnasSignedService;

import java.io.File;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;

public class DirectoryWatcherService implements Runnable {
    /**
     * Guarded by synchronizing on the map itself; keys are absolute, normalized paths, so "a/../b"
     * and "b" count as the same directory.
     */
    private static final Map<Path, DirectoryWatcherService> activeWatchers = new HashMap<>();
    private final WatchService watcher;
    private final Path dir;
    /**
     * Flipped once by close(), so the run() finally block, a direct close() and closeAll() can all
     * call it without closing twice.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final CnasSignedService cnasSignedService;
    private final AppChifaMdbService appChifaMdbService;
    private Pattern mBordFilenameNamePattern;
    private Pattern mBordFilenameWithN_NamePattern;
    private Pattern mFactureFilenamePattern;

    @Autowired
    public DirectoryWatcherService(Path dir, CnasSignedService cnasSignedService, AppChifaMdbService appChifaMdbService) throws IOException {
        this.watcher = FileSystems.getDefault().newWatchService();
        // Normalized before the duplicate lookup, so equivalent spellings of one directory collide
        // in activeWatchers.
        this.dir = dir.toAbsolutePath().normalize();

        // The duplicate check and the put happen under one lock, so two constructors for the same
        // directory cannot both pass the check.
        synchronized (activeWatchers) {
            if (activeWatchers.containsKey(this.dir)) {
                // Close the watcher service to prevent resource leak
                watcher.close();
                throw new IllegalArgumentException("Directory is already being watched: " + this.dir);
            }
            try {
                // Only creations are registered, so modified or deleted files never produce
                // events; OVERFLOW can still arrive and is skipped in run().
                this.dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
                activeWatchers.put(this.dir, this);
            } catch (IOException | RuntimeException e) {
                watcher.close();
                throw e;
            }
        }
        this.cnasSignedService = cnasSignedService;
        this.appChifaMdbService = appChifaMdbService;

        // file name patterns for bordereau and facture files
        mBordFilenameNamePattern = Pattern.compile("^\\d{5}_\\d{10}_\\d{5,}.xml$");
        mBordFilenameWithN_NamePattern = Pattern.compile("^N_\\d{5}_\\d{10}_\\d{5,}.xml$");
        // Facture name has two more groups, at least 6 and exactly 12 digits, so a facture name
        // does not fit the bordereau patterns; run() also tests it first.
        mFactureFilenamePattern = Pattern.compile(
                "^\\d{5}_\\d{10}_\\d{5,}_\\d{6,}_\\d{12}.xml$"
        );
    }

    private boolean isBorFileName(String filename){
        // The patterns are anchored with ^ and $, so find() only succeeds when the whole file name
        // matches.
        return mBordFilenameNamePattern.matcher(filename).find()
                || mBordFilenameWithN_NamePattern.matcher(filename).find();
    }

    @Override
    public void run() {
        System.out.println("Watching: " + dir);
        try {
            for (;;) {
                // Blocks until an event is queued; once close() runs from another thread, take()
                // throws ClosedWatchServiceException, which ends the loop quietly.
                WatchKey key = watcher.take();
                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();

                    // OVERFLOW means events were dropped; files created during it are not
                    // processed.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }

                    WatchEvent<Path> ev = cast(event);
                    // The context is the file name relative to the watched directory, which is why
                    // the directory is prepended before opening it.
                    Path filename = ev.context();
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE
                        && mFactureFilenamePattern.matcher(filename.toString()).find()) {
                        System.out.println(filename + " facture detected with watcher");
                        ParsingResult result = cnasSignedService.parseXml(new File(dir + "\\" + filename.toString()));
                        List<ParsingResult> results = new ArrayList<>();
                        // insertFactures takes a list, so the single parsed result is wrapped in a
                        // one-element list.
                        results.add(result);
                        appChifaMdbService.insertFactures(results, null);
                    }
                    else if (kind == StandardWatchEventKinds.ENTRY_CREATE
                                    && isBorFileName(filename.toString())) {
                        System.out.println(filename + " bord detected with watcher");
                        // Without its "N_" prefix, "12345_1234567890_00001.xml" gives bordId
                        // "00001" (part 2) and centerId "12345" (part 0).
                        String[] parts = filename.getFileName().toString().replaceFirst("^N_", "").split("_");
                        String bordId = parts[2].replace(".xml", "");
                        String centerId = parts[0];
                        // Both the date and the signature are read by MyUtil from the newly
                        // created file.
                        String dateExtract = MyUtil.getLastModifiedDate(new File(dir + "\\" + filename.toFile()));
                        String tempSignature = MyUtil.getFirebirdLastModifiedTimestamp(new File(dir + "\\" + filename.toFile()));
                        appChifaMdbService.writeBordTempSignature(bordId, centerId, dateExtract, tempSignature);
                    }
                }
                // Re-arms the key for further events; false means the directory is no longer
                // watchable or the service is closed, so the loop ends.
                boolean valid = key.reset();
                if (!valid) {
                    break;
                }
            }

        } catch (InterruptedException e) {
            // Properly propagate the interruption
            Thread.currentThread().interrupt();
        } catch (ClosedWatchServiceException e) {
            // Silently exit if watcher service was closed
        } finally {
            // Runs on every exit path, releasing the watch service and freeing the directory in
            // activeWatchers.
            close();
        }
    }

    public void close() {
        // Only the first caller wins the compareAndSet; later callers return immediately.
        if (!closed.compareAndSet(false, true)) {
            return; // Already closed
        }

        try {
            watcher.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            synchronized (activeWatchers) {
                // Two-argument remove deletes the entry only while it still maps to this instance.
                activeWatchers.remove(dir, this);
            }
        }
    }

    // Clean up all watchers
    public static void closeAll() {
        // A copy is taken under the lock because each close() removes itself from the map;
        // iterating the map directly would modify it during iteration.
        final ArrayList<DirectoryWatcherService> watchers;
        synchronized (activeWatchers) {
            watchers = new ArrayList<>(activeWatchers.values());
        }
        watchers.forEach(DirectoryWatcherService::close);
    }

    /**
     * Only reached after OVERFLOW is excluded, and ENTRY_CREATE events carry a Path context, which
     * run() reads.
     */
    @SuppressWarnings("unchecked")
    private static <T> WatchEvent<T> cast(WatchEvent<?> event) {
        return (WatchEvent<T>) event;
    }
}
