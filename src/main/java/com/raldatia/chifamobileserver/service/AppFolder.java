/*
 * Finds the folder holding the running program from the location its classes were loaded from.
 * folderContainingThisProgram takes the code source URL and turns it into a file with
 * fileFromCodeSource. It then returns that file when it is a directory, or its parent when it is
 * an archive. Every failure path returns null instead of throwing, so callers must handle null.
 */
package com.raldatia.chifamobileserver.service;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class AppFolder {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppFolder.class);

    private AppFolder() {
    }

    static String folderContainingThisProgram() {
        try {
            CodeSource source = AppFolder.class.getProtectionDomain().getCodeSource();
            if (source == null || source.getLocation() == null) {
                return null;
            }

            File location = fileFromCodeSource(source.getLocation());
            if (location == null) {
                return null;
            }

            // A jar such as /opt/app/server.jar yields /opt/app, while a classes directory is
            // returned as is.
            File folder = location.isDirectory() ? location : location.getParentFile();
            return folder == null ? null : folder.getAbsolutePath();
        } catch (RuntimeException e) {
            LOGGER.warn("Could not resolve the program folder", e);
            return null;
        }
    }

    static File fileFromCodeSource(URL location) {
        if (location == null) {
            return null;
        }

        try {
            String locationText = location.toExternalForm();
            if (locationText.startsWith("jar:")) {
                locationText = locationText.substring("jar:".length());
            }
            if (locationText.startsWith("file:")) {
                locationText = locationText.substring("file:".length());
            }

            // For jar:file:/opt/app/server.jar!/BOOT-INF/classes!/ the prefixes are stripped and
            // everything from the first '!' is cut, leaving /opt/app/server.jar.
            int nestedArchiveSeparator = locationText.indexOf('!');
            if (nestedArchiveSeparator >= 0) {
                locationText = locationText.substring(0, nestedArchiveSeparator);
            }

            // Decoding turns "%20" back into a space; a plus sign stays a plus, as it is in the path.
            locationText = URLDecoder.decode(locationText.replace("+", "%2B"), "UTF-8");
            // Windows paths come as "/C:/..." and need the leading slashes removed
            if (locationText.matches("/+[A-Za-z]:.*")) {
                // Example: /C:/Program%20Files/app.jar, once decoded, becomes C:/Program
                // Files/app.jar.
                locationText = locationText.replaceFirst("/+", "");
            }

            return new File(locationText);
        } catch (UnsupportedEncodingException e) {
            LOGGER.warn("Could not read the program location {}", location, e);
            return null;
        }
    }
}
