/*
 * Chooses where the server log file goes and publishes its path through the logging.file.name
 * system property. install builds up to three candidate directories from environment variables and
 * user.home, then probes them in order for writability. If none works, it falls back to a logs
 * folder under java.io.tmpdir, then to tmpdir itself. announce logs whatever the property holds,
 * so it prints null unless install ran first.
 */
package com.raldatia.chifamobileserver.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime log location for packaged deployments: chooses a writable
 * directory from the server's environment and points
 * {@code logging.file.name} at {@code server.log} there.
 */
public final class ServerLog {

    static final String FILE_NAME = "server.log";
    private static final String APP_DIRECTORY = "Chifa Mobile Serveur";
    private static final String LOG_DIRECTORY = "logs";

    private ServerLog() {
    }

    /** Pick the highest-priority writable directory and write to {@code server.log} there. */
    public static void install() {
        useLogFile(resolveLogFile(defaultCandidates()));
    }

    public static void announce() {
        Logger logger = LoggerFactory.getLogger(ServerLog.class);
        logger.info("Server log file: {}", System.getProperty("logging.file.name"));
    }

    /**
     * For example, C:\ProgramData\Chifa Mobile Serveur\logs\server.log becomes
     * C:/ProgramData/Chifa Mobile Serveur/logs/server.log.
     */
    static void useLogFile(File logFile) {
        // Normalize Windows separators to forward slashes.
        System.setProperty("logging.file.name",
                logFile.getAbsolutePath().replace('\\', '/'));
    }

    static File resolveLogFile(List<File> candidates) {
        File directory = firstWritableDirectory(candidates);
        if (directory == null) {
            directory = firstWritableDirectory(Collections.singletonList(
                    new File(System.getProperty("java.io.tmpdir"), APP_DIRECTORY + File.separator + LOG_DIRECTORY)));
        }
        // This last fallback is returned without a writability probe, so the result is never null.
        if (directory == null) {
            directory = new File(System.getProperty("java.io.tmpdir"));
        }
        return new File(directory, FILE_NAME);
    }

    /**
     * ALLUSERSPROFILE is used only when ProgramData is null or blank, so at most one
     * shared-profile candidate comes from the pair.
     */
    static List<File> defaultCandidates() {
        return candidateDirectories(
                firstNonBlank(System.getenv("ProgramData"), System.getenv("ALLUSERSPROFILE")),
                System.getenv("LOCALAPPDATA"),
                System.getProperty("user.home"));
    }

    /**
     * The argument order is the probing priority. Null or blank roots are dropped, so the list may
     * be empty, which resolveLogFile handles like having no writable candidate.
     */
    static List<File> candidateDirectories(String allUsersProfile,
                                           String localAppDataRoot,
                                           String userHome) {
        List<File> candidates = new ArrayList<>();
        addIfPresent(candidates, allUsersProfile);
        addIfPresent(candidates, localAppDataRoot);
        addIfPresent(candidates, userHome);
        return candidates;
    }

    private static void addIfPresent(List<File> candidates, String root) {
        if (root != null && !root.trim().isEmpty()) {
            // Every root gets the same two-level suffix: /home/u becomes /home/u/Chifa Mobile
            // Serveur/logs.
            candidates.add(new File(new File(root, APP_DIRECTORY), LOG_DIRECTORY));
        }
    }

    private static String firstNonBlank(String first, String second) {
        if (first != null && !first.trim().isEmpty()) {
            return first;
        }
        if (second != null && !second.trim().isEmpty()) {
            return second;
        }
        return null;
    }

    private static File firstWritableDirectory(List<File> candidates) {
        if (candidates == null) {
            return null;
        }
        for (File candidate : candidates) {
            if (isWritableDirectory(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean isWritableDirectory(File candidate) {
        if (candidate == null) {
            return false;
        }
        try {
            // A missing directory is created here as a side effect, even if the probe below later
            // fails.
            if (!candidate.exists() && !candidate.mkdirs()) {
                return false;
            }
            if (!candidate.isDirectory()) {
                return false;
            }
            // Existence and isDirectory do not prove write access, so a real temporary file is
            // created; if it cannot be deleted now, it is removed at JVM exit.
            File probe = File.createTempFile("chifa-log-", ".probe", candidate);
            if (!probe.delete()) {
                probe.deleteOnExit();
            }
            return true;
        } catch (IOException | SecurityException ex) {
            // Any IOException or SecurityException counts as not writable, which lets the search
            // move on to the next candidate.
            return false;
        }
    }
}
