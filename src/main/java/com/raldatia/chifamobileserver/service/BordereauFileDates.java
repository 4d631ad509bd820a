/*
 * Derives dates for bordereau rows in the BOR table from bordereau XML files on disk and writes
 * them over JDBC. Any file time before 2000-01-01 UTC is treated as unusable, so file helpers
 * return null rather than an epoch-like value. A caller can wait for a file's modified time to
 * become usable, choose the plain or prefixed XML, take the bordereau number from its name and
 * store a Date and a Timestamp for that row. The clearing statements null stored dates older than
 * 2000, which lets missingDatesQuery select those rows again.
 */
package com.raldatia.chifamobileserver.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

public final class BordereauFileDates {
    public static final String CLEAR_EPOCH_TEMP_SIGNATURE_SQL =
            "UPDATE BOR SET TEMP_SIGNATURE = NULL WHERE TEMP_SIGNATURE < '2000-01-01'";
    public static final String CLEAR_EPOCH_DATE_EXTRACT_SQL =
            "UPDATE BOR SET DATE_EXTRACT = NULL WHERE DATE_EXTRACT < '2000-01-01'";
    public static final String STORE_DATE_EXTRACT_SQL =
            "UPDATE BOR SET DATE_EXTRACT = ? WHERE NUM = ?";
    public static final String STORE_TEMP_SIGNATURE_SQL =
            "UPDATE BOR SET TEMP_SIGNATURE = ? WHERE NUM = ?";
    public static final String REFILL_DATE_EXTRACT_SQL =
            "UPDATE BOR SET DATE_EXTRACT = ? WHERE NUM = ? AND DATE_EXTRACT IS NULL";
    public static final String REFILL_TEMP_SIGNATURE_SQL =
            "UPDATE BOR SET TEMP_SIGNATURE = ? WHERE NUM = ? AND TEMP_SIGNATURE IS NULL";
    /**
     * Used as the FIRST row limit in missingDatesQuery, so each query returns at most 200 rows.
     */
    public static final int REFILL_BATCH_SIZE = 200;
    public static final int FILE_TIME_ATTEMPTS = 5;
    public static final long FILE_TIME_RETRY_DELAY_MILLIS = 400L;

    /**
     * Computed once at class load; it is 946684800000 ms, midnight of 2000-01-01 in UTC.
     */
    static final long EARLIEST_USABLE_FILE_TIME_MILLIS = earliestUsableFileTime();

    private BordereauFileDates() {
    }

    /**
     * Example: "C:\in\BOR_0012241.XML" loses its directory, then ".XML" case-insensitively,
     * leaving "BOR_0012241", and the text after the last underscore, "0012241", is returned. The
     * result is null if there is no underscore, the name ends with one, or the suffix is not at
     * least five digits.
     */
    public static String bordereauNumber(String fileName) {
        if (fileName == null) {
            return null;
        }
        String name = fileName;
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0 && slash < name.length() - 1) {
            name = name.substring(slash + 1);
        }
        // The length check keeps a bare ".xml" from being reduced to an empty name.
        if (name.length() > 4 && name.regionMatches(true, name.length() - 4, ".xml", 0, 4)) {
            name = name.substring(0, name.length() - 4);
        }
        int underscore = name.lastIndexOf('_');
        if (underscore < 0 || underscore >= name.length() - 1) {
            return null;
        }
        String number = name.substring(underscore + 1).trim();
        if (!number.matches("\\d{5,}")) {
            return null;
        }
        return number;
    }

    public static boolean isUsableFileTime(long millis) {
        return millis >= EARLIEST_USABLE_FILE_TIME_MILLIS;
    }

    /**
     * Checks up to attempts times, at least once, sleeping only between checks; with 5 attempts
     * and 400 ms this is at most 1.6 s of sleep. An interrupt restores the flag and returns null.
     */
    public static File waitUntilModified(File file, int attempts, long delayMillis) {
        int tryCount = Math.max(1, attempts);
        for (int i = 0; i < tryCount; i++) {
            if (hasUsableModifiedTime(file)) {
                return file;
            }
            if (i == tryCount - 1 || delayMillis <= 0) {
                break;
            }
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return hasUsableModifiedTime(file) ? file : null;
    }

    public static Timestamp lastModifiedTimestamp(File file) {
        if (!hasUsableModifiedTime(file)) {
            return null;
        }
        return new Timestamp(file.lastModified());
    }

    /**
     * Returns null for a missing or non-regular file, a read failure, or a creation time before
     * 2000.
     */
    public static Timestamp creationTimestamp(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            long creationTime = attrs.creationTime().toMillis();
            if (!isUsableFileTime(creationTime)) {
                return null;
            }
            return new Timestamp(creationTime);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Truncates the creation instant to a calendar day in the JVM default time zone, so
     * 2023-05-10T23:30Z becomes 2023-05-11 on a UTC+1 machine.
     */
    public static Date creationDate(File file) {
        Timestamp timestamp = creationTimestamp(file);
        if (timestamp == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp.getTime());
        String value = String.format("%04d-%02d-%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
        return Date.valueOf(value);
    }

    /**
     * The plain file wins when both exist; null means neither is a regular file.
     */
    public static File bordereauXml(File plainXml, File prefixedXml) {
        if (plainXml != null && plainXml.isFile()) {
            return plainXml;
        }
        if (prefixedXml != null && prefixedXml.isFile()) {
            return prefixedXml;
        }
        return null;
    }

    /**
     * Runs on the caller's connection, so whether the two updates commit together depends on its
     * auto-commit setting.
     */
    public static void clearEpochDates(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(CLEAR_EPOCH_TEMP_SIGNATURE_SQL);
             PreparedStatement dateExtractStatement = connection.prepareStatement(CLEAR_EPOCH_DATE_EXTRACT_SQL)) {
            statement.executeUpdate();
            dateExtractStatement.executeUpdate();
        }
    }

    /**
     * Each null argument skips its update. A bordId matching no NUM updates nothing and raises no
     * error.
     */
    public static void storeDates(Connection connection, String bordId, Date dateExtract,
            Timestamp tempSignature) throws SQLException {
        if (dateExtract != null) {
            try (PreparedStatement statement = connection.prepareStatement(STORE_DATE_EXTRACT_SQL)) {
                statement.setDate(1, dateExtract);
                statement.setString(2, bordId);
                statement.executeUpdate();
            }
        }
        if (tempSignature != null) {
            try (PreparedStatement statement = connection.prepareStatement(STORE_TEMP_SIGNATURE_SQL)) {
                statement.setTimestamp(1, tempSignature);
                statement.setString(2, bordId);
                statement.executeUpdate();
            }
        }
    }

    /**
     * Characters 5 and 6 of NUM are compared as text, so "0012241" gives "24", which passes ">=
     * '23'". The inner join drops bordereaux whose CENTRE has no matching centre row.
     */
    public static String missingDatesQuery() {
        return "SELECT FIRST " + REFILL_BATCH_SIZE
                + " b.NUM, b.CENTRE, c.CODE_OFFICINE"
                + " FROM BOR b"
                + " INNER JOIN centre c ON b.CENTRE = c.CODE_CP"
                + " WHERE SUBSTRING(NUM FROM 5 FOR 2) >= '23'"
                + " and (b.DATE_EXTRACT is null or b.TEMP_SIGNATURE is null)"
                + " ORDER BY SUBSTRING(NUM FROM 5 FOR 2) DESC, SUBSTRING(NUM FROM 1 FOR 4) DESC";
    }

    /**
     * A missing file fails isFile before its time is read.
     */
    private static boolean hasUsableModifiedTime(File file) {
        return file != null && file.isFile() && isUsableFileTime(file.lastModified());
    }

    private static long earliestUsableFileTime() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Without clear(), the MILLISECOND field would keep the current time's value, since set()
        // leaves it untouched.
        calendar.clear();
        calendar.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        return calendar.getTimeInMillis();
    }
}
