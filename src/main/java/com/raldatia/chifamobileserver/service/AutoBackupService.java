/*
 * Runs two periodic jobs that each make a database backup file and then upload it to cloud
 * storage: Firebird every six hours and PostgreSQL every hour. Each job first passes the shared
 * shouldRun gate, then claims its own AtomicBoolean so an overlapping run is skipped, and releases
 * it when the asynchronous backup-then-upload chain finishes. Failures are sorted by helper checks
 * into inactive cloud access (logged only), cloud folder failure, or any other error; the last two
 * also show a JavaFX error notification.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.MyParametre;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javafx.application.Platform;

import org.controlsfx.control.Notifications;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class AutoBackupService {
    private static final Logger LOGGER = LoggerFactory.getLogger(AutoBackupService.class);

    @Autowired
    private AppChifaMdbService appChifaMdbService;

    @Autowired
    private CloudBackupService cloudBackupService;

    /**
     * Each job has its own flag, so a slow Firebird run never blocks PostgreSQL. A flag is set on
     * the scheduler thread and cleared in a completion callback that may run on another thread,
     * hence atomic.
     */
    private final AtomicBoolean firebirdRunning = new AtomicBoolean(false);
    private final AtomicBoolean postgresRunning = new AtomicBoolean(false);

    /**
     * First run after 60*60*1000 = 3,600,000 ms (one hour), then every 6 * 3,600,000 = 21,600,000
     * ms (six hours). The method returns as soon as the future is started, so only the flag stops
     * runs from overlapping.
     */
    @Scheduled(initialDelay = 60L * 60L * 1000L, fixedRate = 6L * 60L * 60L * 1000L)
    public void scheduledFirebirdBackup() {
        if (!shouldRun()) {
            return;
        }
        // Atomically switches false to true; if the flag is already true, an earlier chain has not
        // completed yet.
        if (!firebirdRunning.compareAndSet(false, true)) {
            LOGGER.info("Firebird auto backup skipped because a previous run is still in progress");
            return;
        }

        LOGGER.info("Firebird auto backup starting");
        // thenCompose starts the upload only after the backup succeeds. A backup failure skips the
        // upload and reaches whenComplete as the throwable.
        appChifaMdbService.backupDatabase(true)
                .thenCompose(filePath -> cloudBackupService.uploadFile(filePath, CloudBackupService.BackupUploadSource.AUTO))
                .whenComplete((ignored, throwable) -> {
                    // The flag is cleared before any branching, so it resets on success and on
                    // every kind of failure. If it stayed true, every later run would be skipped.
                    firebirdRunning.set(false);
                    if (throwable != null) {
                        if (CloudBackupService.isBackupAccessDenied(throwable)) {
                            LOGGER.info("Firebird auto backup skipped because cloud backup access is inactive");
                        } else if (AppChifaMdbService.isCloudBackupFolderFailure(throwable)) {
                            LOGGER.error("Firebird auto backup failed because cloud backup folder is unavailable", throwable);
                            // runLater puts the notification on the JavaFX Application Thread,
                            // because the callback may run on a background thread.
                            Platform.runLater(() -> Notifications.create()
                                    .text("Impossible de créer le dossier de sauvegarde cloud. Veuillez contacter le support Chifa Mobile.")
                                    .showError());
                        } else {
                            LOGGER.error("Firebird auto backup failed", throwable);
                            Platform.runLater(() -> Notifications.create()
                                    .text("Erreur sauvegarde Firebird automatique")
                                    .showError());
                        }
                    } else {
                        LOGGER.info("Firebird auto backup and upload completed");
                    }
                });
    }

    /**
     * First run after 30*60*1000 = 1,800,000 ms (thirty minutes), then every 3,600,000 ms
     * (hourly).
     */
    @Scheduled(initialDelay = 30L * 60L * 1000L, fixedRate = 60L * 60L * 1000L)
    public void scheduledPostgresBackup() {
        if (!shouldRun()) {
            return;
        }
        if (!postgresRunning.compareAndSet(false, true)) {
            LOGGER.info("PostgreSQL auto backup skipped because a previous run is still in progress");
            return;
        }

        LOGGER.info("PostgreSQL auto backup starting");
        appChifaMdbService.backupPostgreSqlDatabase()
                .thenCompose(filePath -> cloudBackupService.uploadFile(filePath, CloudBackupService.BackupUploadSource.AUTO))
                .whenComplete((ignored, throwable) -> {
                    // Same reset as the Firebird job, so a failed run never blocks later
                    // PostgreSQL runs.
                    postgresRunning.set(false);
                    if (throwable != null) {
                        if (CloudBackupService.isBackupAccessDenied(throwable)) {
                            LOGGER.info("PostgreSQL auto backup skipped because cloud backup access is inactive");
                        } else if (AppChifaMdbService.isCloudBackupFolderFailure(throwable)) {
                            LOGGER.error("PostgreSQL auto backup failed because cloud backup folder is unavailable", throwable);
                            Platform.runLater(() -> Notifications.create()
                                    .text("Impossible de créer le dossier de sauvegarde cloud. Veuillez contacter le support Chifa Mobile.")
                                    .showError());
                        } else {
                            LOGGER.error("PostgreSQL auto backup failed", throwable);
                            Platform.runLater(() -> Notifications.create()
                                    .text("Erreur sauvegarde Chifa automatique")
                                    .showError());
                        }
                    } else {
                        LOGGER.info("PostgreSQL auto backup and upload completed");
                    }
                });
    }

    /**
     * Both jobs use this check. It allows a run only for the SERVER app type with a non-empty
     * stored idToken.
     */
    private boolean shouldRun() {
        // Warning: automatic backup should only run for an already configured server-side app.
        if (MyParametre.getAppType() != MyParametre.AppType.SERVER) {
            return false;
        }

        Preferences prefs = Preferences.userRoot().node("chifamobilepref");
        // A missing key defaults to "", so a token that was never stored is skipped the same way
        // as an empty one.
        String idToken = prefs.get("idToken", "");
        if (idToken.isEmpty()) {
            LOGGER.info("Auto backup skipped because no idToken is stored");
            return false;
        }

        return true;
    }
}
