/*
 * Creates two Firebird databases in a temporary directory through a Firebird server on localhost
 * port 3050, points MyParametre's Chifa 1 path at them, and tests SqlController and
 * SqlLocalController against them end to end. ConnectionManager's main instance opens the file at
 * that path, and its local instance opens LOCAL.GDB in the same directory, which the setup and the
 * missing-path test rely on. The databases are static and shared by all tests, and the previous
 * path is restored when the class finishes.
 */
package com.raldatia.chifamobileserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.firebirdsql.management.FBManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.FileSystemUtils;

import com.zaxxer.hikari.HikariDataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/** Chifa 1's OFFICINE.GDB and LOCAL.GDB made on the local Firebird server. */
class ConnectionManagerTest {
    private static Path dir;
    private static String previousPath;

    @BeforeAll
    static void createChifa1Databases() throws Exception {
        // Open to every user, so the Firebird server process, which may run as another user, can
        // create and drop the files there.
        dir = Files.setPosixFilePermissions(Files.createTempDirectory("h4-chifa1"), PosixFilePermissions.fromString("rwxrwxrwx"));
        // Kept so the global setting can be restored in dropChifa1Databases.
        previousPath = MyParametre.getChifa1DatabasePath();
        MyParametre.setChifa1DatabasePath(dir + "/OFFICINE.GDB");
        try (FBManager manager = new FBManager()) {
            manager.setServer("localhost");
            manager.setPort(3050);
            manager.start();
            manager.createDatabase(dir + "/OFFICINE.GDB", "SYSDBA", "masterkey");
            manager.createDatabase(dir + "/LOCAL.GDB", "SYSDBA", "masterkey");
        }
        // Seeds one row in each database: the values the tests later read back.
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
        // Results come as one list per query, each a list of rows, each row a map from column
        // label to value.
        assertEquals(List.of(List.of(Map.of("ADRESSE", "12 RUE DES FRERES"))),
                new SqlController().sqlQuery(new ArrayList<>(List.of("SELECT ADRESSE FROM OFFICINE"))));
        // Changes the seeded 8080 to 9090 in LOCAL.GDB's CONFIG, so the query proves it sees that
        // write.
        MyUtil.storeParametre("port", "9090");
        assertEquals(List.of(List.of(Map.of("VALUEE", "9090"))),
                new SqlLocalController().sqlQuery(new ArrayList<>(List.of("SELECT VALUEE FROM CONFIG WHERE KEYY = 'port'"))));
    }

    @Test
    void sqlEndpointsFailOnAFailingQueryAndRefuseWrites() throws Exception {
        // /sqlchifa2 on OFFICINE.GDB here: its pool is the only difference
        FirebirdDataSourceConfig pool = mock(FirebirdDataSourceConfig.class);
        // The mocked pool lends OFFICINE.GDB connections, so /sqlchifa2 runs against the test
        // data.
        HikariDataSource dataSource = mock(HikariDataSource.class);
        when(pool.getOrCreateDataSource()).thenReturn(dataSource);
        when(dataSource.getConnection()).thenAnswer(invocation -> ConnectionManager.getInstance().getConnection());
        SqlController controller = new SqlController();
        ReflectionTestUtils.setField(controller, "firebirdDataSourceConfig", pool);
        List<String> failing = List.of("SELECT * FROM MISSING", "SELECT ADRESSE FROM OFFICINE");
        // One failing query fails the whole request, even though the second query on its own is
        // valid.
        assertThrows(RuntimeException.class, () -> controller.sqlQuery(new ArrayList<>(failing)));
        assertThrows(RuntimeException.class, () -> controller.sqlQueryChifa2(new ArrayList<>(failing)));
        assertThrows(RuntimeException.class, () -> new SqlLocalController().sqlQuery(new ArrayList<>(failing)));

        // UPDATE is refused by the Chifa 2 and local endpoints, and the read that follows still
        // sees the seeded address.
        assertThrows(RuntimeException.class, () -> controller.sqlQueryChifa2(new ArrayList<>(List.of("UPDATE OFFICINE SET ADRESSE = 'X'"))));
        assertThrows(RuntimeException.class, () -> new SqlLocalController().sqlQuery(new ArrayList<>(List.of("UPDATE CONFIG SET VALUEE = 'X'"))));
        assertEquals(List.of(List.of(Map.of("ADRESSE", "12 RUE DES FRERES"))),
                controller.sqlQueryChifa2(new ArrayList<>(List.of("SELECT ADRESSE FROM OFFICINE"))));
        // A query with no rows still takes its place in the result as an empty list.
        assertEquals(List.of(List.of(), List.of(Map.of("KEYY", "port"))), new SqlLocalController().sqlQuery(new ArrayList<>(List.of(
                "SELECT KEYY FROM CONFIG WHERE VALUEE = 'X'", "SELECT KEYY FROM CONFIG"))));

        // a request that fails on its way still releases its LOCAL.GDB connection
        int attachments = localAttachments();
        // The null second query fails after the first one used the connection. The unchanged
        // attachment count shows that connection was closed.
        assertThrows(NullPointerException.class, () -> new SqlLocalController().sqlQuery(new ArrayList<>(Arrays.asList("SELECT KEYY FROM CONFIG", null))));
        assertEquals(attachments, localAttachments());
    }

    /**
     * Counts user attachments to LOCAL.GDB, this one included, so counts taken before and after
     * are comparable.
     */
    private static int localAttachments() throws Exception {
        try (Connection connection = ConnectionManager.getLocalInstance().getConnection(); Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM MON$ATTACHMENTS WHERE MON$SYSTEM_FLAG = 0")) {
            result.next();
            return result.getInt(1);
        }
    }

    @Test
    void unreachableDatabaseGivesNull() {
        // An unreachable file gives null from both instances instead of an exception. The finally
        // restores the path for the other tests.
        MyParametre.setChifa1DatabasePath(dir + "/missing/OFFICINE.GDB");
        try {
            assertNull(ConnectionManager.getInstance().getConnection());
            assertNull(ConnectionManager.getLocalInstance().getConnection());
        } finally {
            MyParametre.setChifa1DatabasePath(dir + "/OFFICINE.GDB");
        }
    }

    private static void run(Connection connection, String... statements) throws Exception {
        // The connection is a try resource too, so it is closed along with the statement.
        try (connection; Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.executeUpdate(sql);
            }
        }
    }
}
