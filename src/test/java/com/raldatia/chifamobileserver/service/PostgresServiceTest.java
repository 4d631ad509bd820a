/*
 * Tests PostgresService's copy jobs from a local PostgreSQL CHIFA_OFFICINE into a Firebird
 * APP_CHIFA that AppChifaTestDatabase creates once for the class. The service and its
 * AppChifaMdbService get that database's config by reflection. Each test first empties the listed
 * tables, then runs a job and polls APP_CHIFA with await until the expected LIST result appears.
 * Rows a test adds to PostgreSQL are deleted in its finally block. The push tests swap in a mocked
 * PushNotifications and a mocked JavaFX toolkit, and endPushAndRunLater clears them again.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.CnasSignedWatcherLifecycle;
import com.raldatia.chifamobileserver.MyParametre;
import com.raldatia.chifamobileserver.PushNotifications;
import com.sun.javafx.application.PlatformImpl;
import com.sun.javafx.tk.Toolkit;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Answers.RETURNS_DEFAULTS;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.withSettings;

/**
 * The PostgreSQL jobs copy Chifa 2's CHIFA_OFFICINE (stubs/chifa2/chifa_officine.sql) into a fresh APP_CHIFA. They run
 * async and report nothing back, so each test waits until APP_CHIFA holds what the job should leave.
 */
class PostgresServiceTest {
    /**
     * Every table a job writes to. Each one is emptied before every test, so no test sees rows
     * left by another.
     */
    private static final String[] TABLES = {"DETAIL_FACT", "ENTETEFACT", "BENEFICIAIRE", "ASSURE", "BOR", "CENTRE", "CONFIG", "MEDICAMENT"};
    /**
     * Shared by all tests, since creating the database once per class is the only setup done.
     */
    private static AppChifaTestDatabase db;
    private static PostgresService service;

    @BeforeAll
    static void createAppChifa() throws Exception {
        db = new AppChifaTestDatabase("t-pg-appchifa");
        // Chifa 2's files sit under the test database's folder. The signed-XML test builds its
        // cnas_signed paths from this same folder.
        MyParametre.setChifa2DatabasePath(db.dir + "/chifa2/STOCK.MDB");
        // It gets the same config as the service, so both read and write the one test database.
        AppChifaMdbService appChifa = new AppChifaMdbService();
        ReflectionTestUtils.setField(appChifa, "firebirdDataSourceConfig", db.config);
        service = new PostgresService();
        ReflectionTestUtils.setField(service, "firebirdDataSourceConfig", db.config);
        ReflectionTestUtils.setField(service, "appChifaMdbService", appChifa);
        ReflectionTestUtils.setField(service, "cnasSignedService", new CnasSignedService());
        // A mock does nothing when called, so no watcher is started during these tests.
        ReflectionTestUtils.setField(service, "watcherLifecycle", mock(CnasSignedWatcherLifecycle.class));
    }

    @AfterAll
    static void dropAppChifa() throws Exception {
        db.drop();
    }

    @BeforeEach
    void emptyTables() throws Exception {
        // Deletes every row from each table in the order listed.
        for (String table : TABLES) {
            db.sql("DELETE FROM " + table);
        }
    }

    @Test
    void startupSequenceStartsOnceWhenATickComesWhileItRuns() {
        // the steps are stubbed: the first run sleeps between them while the second tick comes
        PostgresService startup = mock(PostgresService.class, withSettings().spiedInstance(service).defaultAnswer(RETURNS_DEFAULTS));
        // Only checkPostgresConnection runs for real, and isUp reports true. Every other method
        // answers a default and does nothing, so syncCenterTable only records the call.
        doCallRealMethod().when(startup).checkPostgresConnection();
        doReturn(true).when(startup).isUp();
        startup.checkPostgresConnection();
        startup.checkPostgresConnection();

        // after(3000) waits the full three seconds before checking. The default count of one then
        // fails if the second tick started the sequence again.
        verify(startup, after(3000)).syncCenterTable();
    }

    @Test
    void correctBordereauCopiesChifa2BordereauxAndRemembersTheLastId() throws Exception {
        // Both jobs run asynchronously, one after the other, so await waits until their combined
        // effect is visible.
        service.copyBordFromLastId();
        service.insertMissingDateExtract();

        // the 1900-01-01 deposit placeholder becomes NULL
        await("000040:" + day(-40) + ",000041:" + day(-10) + ",000042:", "SELECT LIST(NUM || ':' || COALESCE(DATE_EXTRACT, ''))"
                + " FROM (SELECT * FROM BOR WHERE CENTRE = '16001' ORDER BY NUM)");
        // Once the copy ends, CONFIG's last_id holds the highest id_bord in PostgreSQL.
        assertEquals(pg("SELECT MAX(id_bord) FROM bordereau"), db.one("SELECT VALUE_CONFIG FROM CONFIG WHERE KEY_CONFIG = 'last_id'"));
    }

    @Test
    void bordereauCopyResumesAfterLastIdUnlessACurrentBordereauIsMissing() throws Exception {
        int lastId = Integer.parseInt(pg("SELECT MAX(id_bord) FROM bordereau"));
        // With last_id one below the highest id, only the newest bordereau, 000042, is copied.
        // last_id then moves up to the highest id.
        db.sql("INSERT INTO CONFIG (KEY_CONFIG, VALUE_CONFIG) VALUES ('last_id', '" + (lastId - 1) + "')");
        service.copyBordFromLastId();
        // The query joins CONFIG's single value and BOR's list with "|", for example "42|000042"
        // when lastId is 42.
        await(lastId + "|000042", "SELECT (SELECT VALUE_CONFIG FROM CONFIG) || '|' || (SELECT LIST(NUM) FROM BOR) FROM RDB$DATABASE");

        // CENTRE now points at 000099 as its current bordereau, which BOR does not hold. The next
        // run therefore copies from the start, and BOR ends with all three bordereaux.
        db.sql("INSERT INTO CENTRE (CODE_CP, EN_COURS) VALUES ('16001', '000099')");
        service.copyBordFromLastId();
        await("000040,000041,000042", "SELECT LIST(NUM) FROM (SELECT NUM FROM BOR ORDER BY NUM)");
    }

    @Test
    void missingDateExtractTakesTheDepositDateButNeverItsPlaceholder() throws Exception {
        // Both rows lack DATE_EXTRACT. 000040 takes its deposit date, 40 days ago, while 000042
        // stays empty because its deposit is the placeholder.
        db.sql("INSERT INTO BOR (NUM, CENTRE) VALUES ('000040', '16001')", "INSERT INTO BOR (NUM, CENTRE) VALUES ('000042', '16001')");
        service.insertMissingDateExtract();
        await("000040:" + day(-40) + ",000042:", "SELECT LIST(NUM || ':' || COALESCE(DATE_EXTRACT, '')) FROM (SELECT * FROM BOR ORDER BY NUM)");
    }

    @Test
    void beneficiairesAreCopiedWithTheirHolderNamesAndMarkedDone() throws Exception {
        service.copyBeneficiaireFromPostgres();
        // Awaiting the marker first means the beneficiary rows are complete when they are checked.
        // The holder names come from rank 00, so 123456789012/01 BENALI AMINA carries BENALI
        // KARIM.
        await("1", "SELECT VALUE_CONFIG FROM CONFIG WHERE KEY_CONFIG = 'beneficiaire_copied'");
        assertEquals("123456789012/00 BENALI KARIM (BENALI KARIM),123456789012/01 BENALI AMINA (BENALI KARIM),210987654321/00 HADJ SAMIR (HADJ SAMIR)",
                db.one("SELECT LIST(NO_ASSURE || '/' || RANG_AD || ' ' || NOM || ' ' || PRENOM || ' (' || NOM_ASSURE || ' ' || PRENOM_ASSURE || ')')"
                        + " FROM (SELECT * FROM BENEFICIAIRE ORDER BY NO_ASSURE, RANG_AD)"));
    }

    @Test
    void centreTableIsRebuiltFromChifa2() throws Exception {
        // A CENTRE row missing from Chifa 2 disappears after the rebuild, leaving only 16001 with
        // an empty IN_BOR.
        db.sql("INSERT INTO CENTRE (CODE_CP, EN_COURS, CODE_OFFICINE, IN_BOR) VALUES ('29001', '000007', '2900012345', '000007')");
        service.syncCenterTable();
        await("16001|000042|1600012345|", "SELECT LIST(CODE_CP || '|' || EN_COURS || '|' || CODE_OFFICINE || '|' || COALESCE(IN_BOR, '')) FROM CENTRE");
    }

    @Test
    void finDroitOfTheHolderAndOfEachBeneficiaryComeFromLastYearFactures() throws Exception {
        // Each ASSURE row gets its own FIN_DROIT. Holder 123456789012/00 ends 300 days out and its
        // beneficiary /01 ends 120 days out, as the expected list shows.
        service.syncAssureFinDroit();
        await("123456789012/00:" + day(300) + ",123456789012/01:" + day(120) + ",210987654321/00:" + day(200),
                "SELECT LIST(N_ASSURE || '/' || RANG_AD || ':' || FIN_DROIT) FROM (SELECT * FROM ASSURE ORDER BY N_ASSURE, RANG_AD)");
    }

    @Test
    void allFacturesAreCopiedWithDetailsExceptOneOverTheAmountLimit() throws Exception {
        // Facture 009203, with one line of 999999.01, must be missing from the four that land. The
        // finally block removes it from PostgreSQL.
        pg("INSERT INTO facture (num_fact, num_bord, code_centre, code_sp, num_assure, rang_ad, date_fact) "
                + "VALUES ('009203', '000042', '16001', 'MG', '210987654321', '00', CURRENT_DATE)",
                "INSERT INTO detail_fact (num_fact, num_enr, qte, mont) VALUES ('009203', '01A001', 1, 999999.01)");
        try {
            service.copyFactureFromLastDate();
            await("000101:MG:180.00:2,000102:PED:95.50:1,000201:MG:60.00:1,000202:MG:120.00:2", "SELECT LIST(N_FACTURE || ':' || SPECIALITE || ':' || MONT_OFF"
                    + " || ':' || (SELECT COUNT(*) FROM DETAIL_FACT d WHERE d.N_FACTURE = e.N_FACTURE)) FROM (SELECT * FROM ENTETEFACT ORDER BY N_FACTURE) e");
        } finally {
            pg("DELETE FROM detail_fact WHERE num_fact = '009203'", "DELETE FROM facture WHERE num_fact = '009203'");
        }
    }

    @Test
    void facturesFromTheLastLocalDayOnAreCopiedWithTheirBeneficiaryNames() throws Exception {
        // A local facture dated two days ago makes the copy start from that day. Only 000201 and
        // 000202, with three detail lines between them, end up in APP_CHIFA.
        db.sql("INSERT INTO ENTETEFACT (N_FACTURE, DATE_FACTURE) VALUES ('000201', '" + day(-2) + "')");
        service.copyFactureFromLastDate();
        // Each copied facture also creates its beneficiary with the holder's name.
        await("210987654321/00 HADJ SAMIR HADJ,123456789012/00 BENALI KARIM BENALI", "SELECT LIST(NO_ASSURE || '/' || RANG_AD || ' ' || NOM || ' ' || PRENOM"
                + " || ' ' || NOM_ASSURE) FROM (SELECT * FROM BENEFICIAIRE ORDER BY NOM DESC)");
        assertEquals("000201,000202|3", db.one("SELECT (SELECT LIST(N_FACTURE) FROM (SELECT N_FACTURE FROM ENTETEFACT ORDER BY 1)) || '|'"
                + " || (SELECT COUNT(*) FROM DETAIL_FACT) FROM RDB$DATABASE"));
    }

    @Test
    void facturesWithoutSpecialityAreCopiedAgain() throws Exception {
        db.sql("INSERT INTO ENTETEFACT (N_FACTURE, SPECIALITE) VALUES ('000101', 'XX')", "INSERT INTO ENTETEFACT (N_FACTURE) VALUES ('000102')");
        service.syncFactureWithoutSpeciality();
        await("000102:03C220", "SELECT LIST(N_FACTURE || ':' || N_ENREGISTREMENT) FROM DETAIL_FACT");
        assertEquals("000101:XX,000102:PED", db.one("SELECT LIST(N_FACTURE || ':' || SPECIALITE) FROM (SELECT * FROM ENTETEFACT ORDER BY 1)"));
    }

    @Test
    void bordereauDatesAreRefilledFromTheirSignedXml() throws Exception {
        // CENTRE gives 16001 its officine code, which is part of the signed file names. 000041 has
        // the epoch date and a signature time, and 000042 has neither.
        db.sql("INSERT INTO CENTRE (CODE_CP, CODE_OFFICINE) VALUES ('16001', '1600012345')",
                "INSERT INTO BOR (NUM, CENTRE, DATE_EXTRACT, TEMP_SIGNATURE) VALUES ('000041', '16001', '1970-01-01', '2024-01-20 10:15:00')",
                "INSERT INTO BOR (NUM, CENTRE) VALUES ('000042', '16001')");
        // The paths mix separators to match the names the job builds. 000041's file has the plain
        // name and 000042's has an "N_" prefix, and both must be found.
        String centre = db.dir + "/chifa2\\cnas_signed/16001/16001_1600012345_";
        Path plain = signedXml(centre + "000041/16001_1600012345_000041.xml");
        Path prefixed = signedXml(centre + "000042/N_16001_1600012345_000042.xml");

        service.copyBigFilesDates();

        // the epoch date counts as missing; a date already there is kept
        await("000041:" + created(plain).substring(0, 10) + ":2024-01-20 10:15:00.0000,000042:" + created(prefixed).substring(0, 10) + ":" + created(prefixed),
                "SELECT LIST(NUM || ':' || DATE_EXTRACT || ':' || TEMP_SIGNATURE) FROM (SELECT * FROM BOR ORDER BY NUM)");
    }

    @Test
    void signedBordereauXmlGivesItsDates() throws Exception {
        // Both dates are set in advance, and storeDatesFromMetadata must overwrite them. The
        // number passed with spaces around it still matches the row "000041".
        db.sql("INSERT INTO BOR (NUM, CENTRE, DATE_EXTRACT, TEMP_SIGNATURE) VALUES ('000041', '16001', '2020-01-01', '2020-01-01 08:00:00')");
        Path xml = signedXml(db.dir + "/16001_1600012345_000041.xml");
        // A fixed last-modified time gives TEMP_SIGNATURE a known value. DATE_EXTRACT comes from
        // the creation time, which differs on each run.
        xml.toFile().setLastModified(Timestamp.valueOf("2024-03-05 10:15:00").getTime());

        service.storeDatesFromMetadata(" 000041 ", xml.toString());
        await(created(xml).substring(0, 10) + "|2024-03-05 10:15:00.0000", "SELECT DATE_EXTRACT || '|' || TEMP_SIGNATURE FROM BOR");
    }

    @Test
    void copiedFactureLandsWholeAndPushesItsPsychotrope() throws Exception {
        // 03C220 is 000102's detail line in the stub data. Marking it psychotrope makes copying
        // the facture push sendFacturePsycoPassed("1", "000102").
        db.sql("INSERT INTO MEDICAMENT (N_ENREGISTREMENT, PSYCHOTROPE) VALUES ('03C220', 1)");
        PushNotifications push = pushAndRunLaterAtOnce();
        try {
            service.copyFactureFromPostgres("000102");
            // One query checks the header amounts, the single detail line, the beneficiary names
            // and both ASSURE rows with their FIN_DROIT values.
            await("000102|PED|380.00|0.00|1|BENALI AMINA BENALI KARIM|00:" + day(300) + ",01:" + day(120),
                    "SELECT N_FACTURE || '|' || SPECIALITE || '|' || MONT_ASS || '|' || MONT_MUT || '|' || (SELECT COUNT(*) FROM DETAIL_FACT)"
                            + " || '|' || (SELECT NOM || ' ' || PRENOM || ' ' || NOM_ASSURE || ' ' || PRENOM_ASSURE FROM BENEFICIAIRE)"
                            + " || '|' || (SELECT LIST(RANG_AD || ':' || FIN_DROIT) FROM (SELECT * FROM ASSURE ORDER BY RANG_AD)) FROM ENTETEFACT");
            // The push comes from the asynchronous job, so the check waits up to five seconds for
            // it.
            verify(push, timeout(5000)).sendFacturePsycoPassed("1", "000102");
            verify(push, never()).sendFactureMoreThanTenMedications(anyString(), anyInt(), anyString());
        } finally {
            endPushAndRunLater();
        }
    }

    @Test
    void moreThanTenDistinctMedicamentsArePushedWithTheCentreLabel() throws Exception {
        // The facture belongs to centre 29001, whose label is expected in the push. It is removed
        // in the finally block.
        pg("INSERT INTO facture (num_fact, num_bord, code_centre, num_assure, rang_ad, date_fact) "
                + "VALUES ('009301', '000007', '29001', '210987654321', '00', CURRENT_DATE)",
                // twelve lines, " M01" being M01 again: eleven medicaments
                "INSERT INTO detail_fact (num_fact, num_enr) SELECT '009301', 'M' || LPAD(n::text, 2, '0') FROM generate_series(1, 11) n",
                "INSERT INTO detail_fact (num_fact, num_enr) VALUES ('009301', ' M01')");
        PushNotifications push = pushAndRunLaterAtOnce();
        try {
            service.copyFactureFromPostgres("009301");
            // The twelve lines count as eleven distinct medicaments, which goes over ten, so the
            // push carries 11 and the centre label.
            verify(push, timeout(15000)).sendFactureMoreThanTenMedications("009301", 11, "CASNOS");
            verify(push, never()).sendFacturePsycoPassed(anyString(), anyString());
        } finally {
            endPushAndRunLater();
            pg("DELETE FROM detail_fact WHERE num_fact = '009301'", "DELETE FROM facture WHERE num_fact = '009301'");
        }
    }

    /**
     * Mocks the push singleton and, as no display may exist, stands a mock toolkit in for JavaFX's so that
     * Platform.runLater runs the push at once on the calling thread.
     */
    private static PushNotifications pushAndRunLaterAtOnce() {
        // This replaces the singleton the service pushes through, so calls reach the mock.
        PushNotifications push = mock(PushNotifications.class);
        ReflectionTestUtils.setField(PushNotifications.class, "instance", push);
        Toolkit toolkit = mock(Toolkit.class);
        // defer runs the given Runnable at once, which is how runLater reaches the push here.
        doAnswer(call -> {
            call.<Runnable>getArgument(0).run();
            return null;
        }).when(toolkit).defer(any());
        ReflectionTestUtils.setField(Toolkit.class, "TOOLKIT", toolkit);
        // A latch already at zero lets any wait for JavaFX startup return immediately.
        ReflectionTestUtils.setField(PlatformImpl.class, "startupLatch", new CountDownLatch(0));
        ((AtomicBoolean) ReflectionTestUtils.getField(PlatformImpl.class, "initialized")).set(true);
        return push;
    }

    private static void endPushAndRunLater() {
        ((AtomicBoolean) ReflectionTestUtils.getField(PlatformImpl.class, "initialized")).set(false);
        // Resets the static fields changed above, so later code sees JavaFX as not started and no
        // push instance set.
        ReflectionTestUtils.setField(PlatformImpl.class, "startupLatch", new CountDownLatch(1));
        ReflectionTestUtils.setField(Toolkit.class, "TOOLKIT", null);
        ReflectionTestUtils.setField(PushNotifications.class, "instance", null);
    }

    /** Fails unless the query answers the expected value within 20 seconds. */
    private static void await(String expected, String query) throws Exception {
        // The query is polled every 200 ms for up to 20 seconds. The final assertEquals reports
        // the last answer, with the query as its message.
        String actual = db.one(query);
        // Objects.equals lets an expected value be compared with a null answer, such as an empty
        // table.
        for (long end = System.currentTimeMillis() + 20000; !Objects.equals(expected, actual) && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            actual = db.one(query);
        }
        assertEquals(expected, actual, query);
    }

    /** Runs the statements on Chifa 2's database and answers the first column of the last query. */
    private static String pg(String... statements) throws Exception {
        // Each call opens a connection and closes it when done, so no session lasts between tests.
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/CHIFA_OFFICINE", "pharm", "");
             Statement statement = connection.createStatement()) {
            String answer = null;
            for (String sql : statements) {
                // execute returns true only for statements with results. INSERT and DELETE leave
                // answer as it was, so the value returned comes from the last query, or null if
                // that query had no rows.
                if (statement.execute(sql)) {
                    try (ResultSet result = statement.getResultSet()) {
                        answer = result.next() ? result.getString(1) : null;
                    }
                }
            }
            return answer;
        }
    }

    private static String day(int fromToday) {
        // This gives yyyy-MM-dd text, so day(-40) is the day 40 days before today, as APP_CHIFA
        // shows a DATE.
        return LocalDate.now().plusDays(fromToday).toString();
    }

    /**
     * Creates any missing parent folders and returns the written file's path.
     */
    private static Path signedXml(String path) throws Exception {
        Path xml = Paths.get(path);
        Files.createDirectories(xml.getParent());
        return Files.writeString(xml, "<BORDEREAU/>");
    }

    /** The file's creation time as APP_CHIFA shows a TIMESTAMP. */
    private static String created(Path file) throws Exception {
        // The creation time is shown in the system zone. It has milliseconds plus a literal
        // trailing 0, giving four fractional digits such as ".1230".
        return Files.readAttributes(file, BasicFileAttributes.class).creationTime().toInstant().atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS0"));
    }
}
