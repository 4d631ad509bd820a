/*
 * Builds a throwaway APP_CHIFA Firebird database for tests and removes it afterwards. The
 * constructor makes a world-writable temp folder, points "chifamobilepath" at its inst subfolder,
 * creates the database through FBManager, then runs the Liquibase changelog through the project's
 * data source config. sql and one borrow a pooled connection for each call, and drop closes the
 * pool before dropping the database and deleting the folder.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.FirebirdDataSourceConfig;
import com.raldatia.chifamobileserver.LiquibaseConfiguration;
import com.raldatia.chifamobileserver.MyParametre;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.firebirdsql.management.FBManager;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.util.FileSystemUtils;

/**
 * A fresh APP_CHIFA made by the changelog on the local Firebird server, as the code finds it:
 * {@code <chifamobilepath>\APP_CHIFA.mdb}, the install folder lying in a world-writable temp folder.
 */
final class AppChifaTestDatabase {
    final Path dir;
    final String install;
    final FirebirdDataSourceConfig config;

    AppChifaTestDatabase(String prefix) throws Exception {
        dir = worldWritable(Files.createTempDirectory(prefix));
        install = dir + "/inst";
        // Set before the database and config are made, so both use this install folder.
        MyParametre.put("chifamobilepath", install);
        try (FBManager manager = fbManager()) {
            // On a POSIX server the backslash stays in the name, so the file is
            // "inst\APP_CHIFA.mdb" inside the temp folder.
            manager.createDatabase(install + "\\APP_CHIFA.mdb", "SYSDBA", "masterkey");
        }
        config = new FirebirdDataSourceConfig();
        // Builds the schema from the changelog; afterPropertiesSet is what runs it.
        new LiquibaseConfiguration().liquibase(config, new DefaultResourceLoader()).afterPropertiesSet();
    }

    void drop() throws Exception {
        // Closed first so no pooled connection keeps the database open while it is dropped.
        config.closeDataSource();
        try (FBManager manager = fbManager()) {
            manager.dropDatabase(install + "\\APP_CHIFA.mdb", "SYSDBA", "masterkey");
        }
        FileSystemUtils.deleteRecursively(dir);
    }

    void sql(String... statements) throws Exception {
        try (Connection connection = config.getOrCreateDataSource().getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.executeUpdate(sql);
            }
        }
    }

    String one(String query) throws Exception {
        try (Connection connection = config.getOrCreateDataSource().getConnection(); Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(query)) {
            // Only the first column of the first row; null when the query returns no rows.
            return result.next() ? result.getString(1) : null;
        }
    }

    static Path worldWritable(Path path) throws Exception {
        return Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwxrwxrwx"));
    }

    /**
     * Started and returned open; callers close it with try-with-resources.
     */
    private static FBManager fbManager() throws Exception {
        FBManager manager = new FBManager();
        manager.setServer("localhost");
        manager.setPort(3050);
        manager.start();
        return manager;
    }
}
