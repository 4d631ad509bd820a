package com.raldatia.chifamobileserver;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens connections to Chifa 1's Firebird databases on this PC: OFFICINE.GDB at the stored Chifa 1
 * path, and LOCAL.GDB in the same folder. The path is read on every call, so a changed preference
 * takes effect at once. Callers own and close each connection.
 */
public class ConnectionManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionManager.class);
    private static final String M_CONN_STRING = "jdbc:firebirdsql://localhost:3050/%s?encoding=ISO8859_1";
    private static final String USERNAME = "sysdba";
    private static final String PASSWORD = "masterkey";
    private static final String LOCAL_GDB_FILENAME = "LOCAL.GDB";

    private static ConnectionManager instance;
    private static ConnectionManager localInstance;

    private final boolean local;

    private ConnectionManager(boolean local) {
        this.local = local;
    }

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager(false);
        }
        return instance;
    }

    public static synchronized ConnectionManager getLocalInstance() {
        if (localInstance == null) {
            localInstance = new ConnectionManager(true);
        }
        return localInstance;
    }

    /**
     * Returns null when the database cannot be reached.
     */
    public Connection getConnection() {
        String path = MyParametre.getChifa1DatabasePath();
        if (local) {
            // Same rule as FbCopyService: LOCAL.GDB sits beside OFFICINE.GDB.
            path = new File(new File(path).getParent(), LOCAL_GDB_FILENAME).toString();
        }
        try {
            return DriverManager.getConnection(String.format(M_CONN_STRING, path), USERNAME, PASSWORD);
        } catch (SQLException e) {
            LOGGER.error("Connection to {} failed: {}", path, e.getMessage());
            return null;
        }
    }
}
