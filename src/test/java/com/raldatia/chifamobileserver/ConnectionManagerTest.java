package com.raldatia.chifamobileserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.firebirdsql.management.FBManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Chifa 1's OFFICINE.GDB and LOCAL.GDB made on the local Firebird server. */
class ConnectionManagerTest {
    private static Path dir;
    private static String previousPath;

    @BeforeAll
    static void createChifa1Databases() throws Exception {
        dir = Files.setPosixFilePermissions(Files.createTempDirectory("h4-chifa1"), PosixFilePermissions.fromString("rwxrwxrwx"));
        previousPath = MyParametre.getChifa1DatabasePath();
        MyParametre.setChifa1DatabasePath(dir + "/OFFICINE.GDB");
        try (FBManager manager = new FBManager()) {
            manager.setServer("localhost");
            manager.setPort(3050);
            manager.start();
            manager.createDatabase(dir + "/OFFICINE.GDB", "SYSDBA", "masterkey");
            manager.createDatabase(dir + "/LOCAL.GDB", "SYSDBA", "masterkey");
        }
        run(ConnectionManager.getInstance().getConnection(),
                "CREATE TABLE OFFICINE (ADRESSE VARCHAR(100))", "INSERT INTO OFFICINE VALUES ('12 RUE DES FRERES')");
        run(ConnectionManager.getLocalInstance().getConnection(),
                "CREATE TABLE CONFIG (KEYY VARCHAR(20), VALUEE VARCHAR(20))", "INSERT INTO CONFIG VALUES ('port', '8080')");
    }

    @AfterAll
    static void dropChifa1Databases() throws Exception {
        MyParametre.setChifa1DatabasePath(previousPath);
        try (FBManager manager = new FBManager()) {
            manager.setServer("localhost");
            manager.setPort(3050);
            manager.start();
            manager.dropDatabase(dir + "/OFFICINE.GDB", "SYSDBA", "masterkey");
            manager.dropDatabase(dir + "/LOCAL.GDB", "SYSDBA", "masterkey");
        }
        FileSystemUtils.deleteRecursively(dir);
    }

    @Test
    void sqlEndpointsAnswerFromOfficineAndLocalGdb() throws Exception {
        assertEquals(List.of(List.of(Map.of("ADRESSE", "12 RUE DES FRERES"))),
                new SqlController().sqlQuery(new ArrayList<>(List.of("SELECT ADRESSE FROM OFFICINE"))));
        MyUtil.storeParmetre("port", "9090");
        assertEquals(List.of(List.of(Map.of("VALUEE", "9090"))),
                new SqlLocalController().sqlQuery(new ArrayList<>(List.of("SELECT VALUEE FROM CONFIG WHERE KEYY = 'port'"))));
    }

    @Test
    void unreachableDatabaseGivesNull() {
        MyParametre.setChifa1DatabasePath(dir + "/missing/OFFICINE.GDB");
        try {
            assertNull(ConnectionManager.getInstance().getConnection());
            assertNull(ConnectionManager.getLocalInstance().getConnection());
        } finally {
            MyParametre.setChifa1DatabasePath(dir + "/OFFICINE.GDB");
        }
    }

    private static void run(Connection connection, String... statements) throws Exception {
        try (connection; Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.executeUpdate(sql);
            }
        }
    }
}
