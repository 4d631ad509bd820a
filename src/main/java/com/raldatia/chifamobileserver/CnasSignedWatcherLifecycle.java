package com.raldatia.chifamobileserver;

import java.nio.file.Path;

import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

/**
 * Decides when the CNAS signed folder watchers start: once per CNAS signed folder, after the first
 * PostgreSQL connection, and never after shutdown.
 */
@Component
public class CnasSignedWatcherLifecycle {
    private Path watchedPath;
    private boolean shutDown;

    /**
     * True the first time a folder is given, so the caller starts its watchers. A different folder
     * (the Chifa 2 path changed) closes the old watchers first and also answers true.
     */
    public synchronized boolean activateAfterFirstPostgresConnection(Path cnasSignedPath) {
        if (shutDown || cnasSignedPath.equals(watchedPath)) {
            return false;
        }
        if (watchedPath != null) {
            closeWatchers();
        }
        watchedPath = cnasSignedPath;
        return true;
    }

    public synchronized boolean isWatchingActive() {
        return watchedPath != null && !shutDown;
    }

    @PreDestroy
    public synchronized void shutdown() {
        shutDown = true;
        closeWatchers();
    }

    private static void closeWatchers() {
        DirectoryWatcherService.closeAll();
        CnasSignedWatcher.closeAll();
    }
}
