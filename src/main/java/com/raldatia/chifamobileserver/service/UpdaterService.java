/*
 * Launches Updater.exe from the program folder without waiting for it to finish. silentUpdate
 * passes /S and only logs problems, while update passes /A and also shows a warning notification.
 * The folder comes from the chifamobilepath preference, in the node that OfficineGdbService also
 * uses, with AppFolder.folderContainingThisProgram as fallback.
 */
package com.raldatia.chifamobileserver.service;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import org.controlsfx.control.Notifications;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UpdaterService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdaterService.class);

    private final Preferences preferences = Preferences.userRoot().node("chifamobilepref");

    public void silentUpdate() {
        startUpdater("/S", false);
    }

    public void update() {
        startUpdater("/A", true);
    }

    private void startUpdater(String mode, boolean showVisibleErrors) {
        String updaterPath = getUpdaterPath();
        if (updaterPath == null) {
            String message = "Impossible de trouver Updater.exe";
            LOGGER.error(message);
            if (showVisibleErrors) {
                showWarning(message);
            }
            return;
        }
        // Checked before starting, so a missing file gets its own message instead of an
        // IOException from ProcessBuilder.
        if (!new File(updaterPath).isFile()) {
            String message = "Updater.exe est introuvable: " + updaterPath;
            LOGGER.error(message);
            if (showVisibleErrors) {
                showWarning(message);
            }
            return;
        }
        try {
            // start() returns at once, and the updater's output and errors go to this process's
            // console streams.
            new ProcessBuilder(updaterPath, mode)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
            LOGGER.info("Started updater {} {}", updaterPath, mode);
        } catch (IOException exception) {
            LOGGER.error("Could not start updater " + updaterPath + " " + mode, exception);
            if (showVisibleErrors) {
                showWarning(exception.getLocalizedMessage());
            }
        }
    }

    private void showWarning(String text) {
        Notifications.create()
                .title("Error")
                .text(text)
                .showWarning();
    }

    private String getUpdaterPath() {
        String path = preferences.get("chifamobilepath", "");
        // A blank or whitespace-only preference counts as missing and triggers the fallback to the
        // program folder.
        if (path == null || path.trim().isEmpty()) {
            path = AppFolder.folderContainingThisProgram();
            LOGGER.warn("chifamobilepath preference is missing; using the folder of this program: {}", path);
        }
        if (path == null || path.trim().isEmpty()) {
            LOGGER.error("chifamobilepath preference is missing and the program folder is unknown");
            return null;
        }
        // Surrounding spaces are dropped and a backslash is joined on, e.g. a stored
        // C:\ChifaMobile becomes C:\ChifaMobile\Updater.exe.
        return path.trim() + "\\Updater.exe";
    }
}
