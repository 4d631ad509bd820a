/*
 * Builds and keeps a Hikari connection pool to a Firebird database, taking host and database path
 * from the application type. createDataSource returns a real pool, or a MockDataSource when the
 * server database file is missing or construction throws. getOrCreateDataSource builds lazily and
 * replaces a mock on each call. The hourly checkAndReconnect probes the pool and rebuilds it on
 * failure. Both paths replace the shared hikariDataSource field.
 */
package com.raldatia.chifamobileserver;

import com.raldatia.chifamobileserver.service.ClientRestService;
import com.raldatia.chifamobileserver.service.ConfigFileService;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
public class FirebirdDataSourceConfig {
    /**
     * Filled with host then database path; the port is fixed at 3050.
     */
    private static final String M_CONN_STRING = "jdbc:firebirdsql://%s:3050/%s?encoding=ISO8859_1";
    private static final String USERNAME = "sysdba";
    private static final String PASSWORD = "masterkey";
    private static final String DRIVER_CLASS_NAME = "org.firebirdsql.jdbc.FBDriver";

    @Autowired
    private ConfigFileService configFileService;
    @Autowired
    private ClientRestService clientRestService;
    private HikariDataSource hikariDataSource;

    public void closeDataSource() {
        if (hikariDataSource != null) {
            hikariDataSource.close();
        }
    }

    /**
     * Server mode joins the installation folder from preferences with the database file name;
     * client mode uses the stored database path.
     */
    public String getDatabasePath(){
        if (MyParametre.getAppType() == MyParametre.AppType.SERVER){
            return MyParametre.getRaldaTiaPath()
                    + "\\"
                    + "APP_CHIFA.mdb";
        }
        else {
            return MyParametre.getDatabasePath();
        }
    }

    /**
     * Server mode connects to the local machine; client mode uses the server IP read by
     * ConfigFileService.
     */
    private String getHost(){
        if (MyParametre.getAppType() == MyParametre.AppType.SERVER) {
            return "localhost";
        }
        else {
            return configFileService.readServerIP();
        }
    }

    /**
     * Every hour (3,600,000 ms) this probes the pool and rebuilds it if no connection is obtained.
     * A MockDataSource always fails the probe, so a failed start is retried here, and a pool that
     * was never built is built here.
     */
    @Scheduled(fixedRate = 3600000)
    public void checkAndReconnect() {
        if (hikariDataSource == null || !checkConnection()) {
            // Attempt to reconnect
            if (hikariDataSource != null) {
                // The old pool is closed before being replaced, so its connections are released
                // rather than left open.
                hikariDataSource.close();
            }
            hikariDataSource = createDataSource();
        }
    }

    private boolean checkConnection() {
        // try-with-resources returns the probe connection to the pool at once; any SQLException,
        // including the one MockDataSource always throws, counts as failure.
        try (Connection connection = hikariDataSource.getConnection()) {
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    // Lazy initialization
    public HikariDataSource getOrCreateDataSource() {
        // A mock is rebuilt on every call, so each caller retries the connection while the
        // database stays unreachable.
        if (hikariDataSource == null || hikariDataSource instanceof MockDataSource) {
            hikariDataSource = createDataSource();
        }
        return hikariDataSource;
    }

    private HikariDataSource createDataSource() {
        final var fallbackDataSource = new MockDataSource();

        try {
            final var databasePath = getDatabasePath();
            // Validate essential parameters
            if (MyParametre.getAppType() == MyParametre.AppType.SERVER && (databasePath == null || !new File(databasePath).exists())) {
                System.err.println("databasePath does not exist");
                return fallbackDataSource; // Return mock to avoid bean initialization failure
            }

            HikariConfig config = new HikariConfig();
            config.setDriverClassName(DRIVER_CLASS_NAME);
            config.setJdbcUrl(String.format(M_CONN_STRING, getHost(), databasePath));
            config.setUsername(USERNAME);
            config.setPassword(PASSWORD);

            // With a positive initialization-fail timeout, the HikariDataSource constructor throws
            // if no first connection is made within 5000 ms; the catch below then returns the
            // mock.
            config.setInitializationFailTimeout(5000);

            config.setMaximumPoolSize(10);
            // Waits up to 30 s for a pooled connection and 5 s for a connection check.
            config.setConnectionTimeout(30000);
            config.setValidationTimeout(5000);

            return new HikariDataSource(config);
        } catch (Exception e) {
            // Log the error and provide a fallback
            System.err.println("Failed to initialize the DataSource: " + e.getMessage());
            // Any exception, including a pool construction failure, yields the mock, so bean
            // creation does not fail.
            return fallbackDataSource;
        }
    }
}
