/*
 * Exercises AppChifaMdbService against a real Firebird database built once by
 * AppChifaTestDatabase, with its collaborators injected by reflection instead of by Spring. Every
 * test starts from emptied tables, calls the service, then reads the outcome back with plain SQL
 * through sql and one. Parsing goes through CnasSignedService so the rows come from real CNAS XML
 * files written into the temp folder. Tests that move the shared "chifamobilepath" parameter put
 * it back in a finally block, because the other tests still need the install folder.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.FirebirdDataSourceConfig;
import com.raldatia.chifamobileserver.MyParametre;
import com.raldatia.chifamobileserver.MyUtil;
import com.raldatia.chifamobileserver.ParsingResult;
import com.raldatia.chifamobileserver.PushNotifications;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

/**
 * Runs against the local Firebird server (a fresh APP_CHIFA made by the changelog) and Chifa 2's
 * CHIFA_OFFICINE PostgreSQL database loaded from stubs/chifa2/chifa_officine.sql.
 */
class AppChifaMdbServiceTest {
    /**
     * Tables cleared before each test. CONFIG is included so keys such as beneficiaire_copied
     * start out absent.
     */
    private static final String[] TABLES = {"DETAIL_FACT", "ENTETEFACT", "BENEFICIAIRE", "ASSURE", "BOR", "CENTRE", "CONFIG", "MEDICAMENT"};
    /**
     * Static and shared by all tests: one database, one folder and one service for the whole
     * class.
     */
    private static AppChifaTestDatabase db;
    private static Path dir;
    private static String install;
    private static AppChifaMdbService service;

    @BeforeAll
    static void createAppChifa() throws Exception {
        db = new AppChifaTestDatabase("h4-appchifa");
        dir = db.dir;
        install = db.install;
        // Chifa 2's Access file is looked up in the temp folder; only the migrate test actually
        // creates it there.
        MyParametre.setChifa2DatabasePath(dir + "/STOCK.MDB");
        // the server writes the backups, so their folders must be writable by its user
        Path backups = worldWritable(Files.createDirectories(Paths.get(install + "\\backups")));
        // The cloud backup folder is made ahead of time, inside the backups folder, and also
        // opened to all users.
        worldWritable(Files.createDirectories(backups.resolve(AppChifaMdbService.CLOUD_BACKUP_FOLDER)));
        // Built by hand: the reconciliation service and the main service share the same data
        // source config, so both reach the same APP_CHIFA.
        service = new AppChifaMdbService();
        BordereauReconciliationService reconciliation = new BordereauReconciliationService();
        ReflectionTestUtils.setField(reconciliation, "firebirdDataSourceConfig", db.config);
        ReflectionTestUtils.setField(service, "firebirdDataSourceConfig", db.config);
        ReflectionTestUtils.setField(service, "bordereauReconciliationService", reconciliation);
        ReflectionTestUtils.setField(service, "stockMdbService", new StockMdbService());
    }

    @AfterAll
    static void dropAppChifa() throws Exception {
        db.drop();
    }

    @BeforeEach
    void emptyTables() throws Exception {
        // Runs before each test, so rows left by one test never reach the next.
        for (String table : TABLES) {
            sql("DELETE FROM " + table);
        }
    }

    @Test
    void facturesParsedFromCnasXmlLandWithDetailsNamesAndFinDroit() throws Exception {
        // The name's parts repeat the XML's centre-free values (bordereau 000042, facture 000301,
        // assure 123456789012); centre 16001 appears only here, yet it is asserted in ENTETEFACT.
        File xml = dir.resolve("16001_1600012345_000042_000301_123456789012.xml").toFile();
        Files.writeString(xml.toPath(), "<FACTURE><VERSION>2.1.0.0</VERSION><NO_FACT>000301</NO_FACT>"
                + "<NO_ASSURE>123456789012</NO_ASSURE><RANG_AD>01</RANG_AD><NO_BORDEREAU_FACT>000042</NO_BORDEREAU_FACT>"
                + "<DATE_FACT>15/01/2024</DATE_FACT><MT_ASSURE>720,00</MT_ASSURE><MT_OFFICINE>180,00</MT_OFFICINE>"
                + "<DATE_FIN_DROIT_AS>31/12/2025</DATE_FIN_DROIT_AS><DATE_FIN_DROIT_BENEF>30/06/2025</DATE_FIN_DROIT_BENEF>"
                + "<NOM_AS>BENALI</NOM_AS><PRENOM_AS>KARIM</PRENOM_AS><NOM_BENEF>BENALI</NOM_BENEF><PRENOM_BENEF>AMINA</PRENOM_BENEF>"
                + "<DETAILFACT><NUM_ENR>01A001</NUM_ENR><PRIX_PPA>250.00</PRIX_PPA><QUANTITE>2</QUANTITE>"
                + "<MT_ASSURE>400,00</MT_ASSURE><MT_OFFICINE>100,00</MT_OFFICINE></DETAILFACT>"
                + "<DETAILFACT><NUM_ENR>02B014</NUM_ENR><PRIX_PPA>400.00</PRIX_PPA><QUANTITE>1</QUANTITE>"
                + "<MT_ASSURE>320,00</MT_ASSURE><MT_OFFICINE>80,00</MT_OFFICINE></DETAILFACT></FACTURE>");
        ParsingResult result = new CnasSignedService().parseXml(xml);

        // an old-version file parses to null and is skipped; the marking statement runs after
        service.insertFactures(Arrays.asList(null, result), "UPDATE OR INSERT INTO BOR (NUM, CENTRE, PARSED) VALUES ('000042', '16001', 1)");
        // Inserting the same facture again must not add rows: the counts below stay at 1 header
        // and 2 details.
        service.insertFactures(List.of(result), null);

        // The comma amount "720,00" is stored as 720.00 and the date "15/01/2024" as 2024-01-15.
        assertEquals("1|16001|000042|2024-01-15|720.00", one("SELECT COUNT(*) || '|' || MAX(CENTRE) || '|' || MAX(N_BOURDEREAU) "
                + "|| '|' || MAX(DATE_FACTURE) || '|' || MAX(MONT_ASS) FROM ENTETEFACT"));
        // 900.00 is (400 + 100) + (320 + 80), each detail's assure plus officine amounts; PPA
        // times quantity gives the same total here.
        assertEquals("2|900.00", one("SELECT COUNT(*) || '|' || SUM(MONT) FROM DETAIL_FACT WHERE N_FACTURE = '000301'"));
        // The beneficiary row carries its own name plus the insured's first name.
        assertEquals("BENALI AMINA KARIM", one("SELECT NOM || ' ' || PRENOM || ' ' || PRENOM_ASSURE FROM BENEFICIAIRE WHERE RANG_AD = '01'"));
        // Two ASSURE rows come from one facture: rank 00 gets the insured's end date and rank 01
        // gets the beneficiary's.
        assertEquals("00:2025-12-31 01:2025-06-30", one("SELECT LIST(RANG_AD || ':' || FIN_DROIT, ' ') FROM (SELECT * FROM ASSURE ORDER BY RANG_AD)"));
        // Only the first call had a marking statement, and it marked bordereau 000042 as parsed.
        assertEquals(List.of("000042"), service.fetchParsedBords().get());
    }

    @Test
    void anEmptyDetailAmountCountsAsZero() throws Exception {
        File xml = dir.resolve("16001_1600012345_000042_000302_123456789012.xml").toFile();
        // MT_OFFICINE is empty and no PPA is given, so the only amount is MT_ASSURE.
        Files.writeString(xml.toPath(), "<FACTURE><VERSION>2.1.0.0</VERSION><NO_FACT>000302</NO_FACT><DETAILFACT><NUM_ENR>01A001</NUM_ENR>"
                + "<MT_ASSURE>400,00</MT_ASSURE><MT_OFFICINE></MT_OFFICINE></DETAILFACT></FACTURE>");
        service.insertFactures(List.of(new CnasSignedService().parseXml(xml)), null);

        // 400 + empty officine amount = 400.00, not null.
        assertEquals("400.00", one("SELECT MONT FROM DETAIL_FACT WHERE N_FACTURE = '000302'"));
    }

    @Test
    void factureFileCutAfterItsVersionIsLeftOut() throws Exception {
        File xml = dir.resolve("16001_1600012345_000042_000303_123456789012.xml").toFile();
        // The text stops inside MT_ASSURE, so the document is not well-formed XML.
        Files.writeString(xml.toPath(), "<FACTURE><VERSION>2.1.0.0</VERSION><NO_FACT>000303</NO_FACT><MT_ASSURE>72");

        assertNull(new CnasSignedService().parseXml(xml));
    }

    @Test
    void closedBordereauCutMidParseIsNotMarkedParsed() throws Exception {
        String bord = "16001_1600012345_000043";
        // the Windows name the code joins with "\\"
        Path xml = Paths.get(MyUtil.getCnasSignedPath() + "\\16001\\" + bord + "\\" + bord + ".xml");
        xml.toFile().deleteOnExit();
        // The first FACTPHARM is complete; the second breaks off inside VERSION, so the whole file
        // fails to parse.
        Files.writeString(xml, "<BORDEREAU><FACTPHARM><VERSION>2.1.0.0</VERSION><NO_FACT>000304</NO_FACT></FACTPHARM><FACTPHARM><VERSION>2.1");
        CnasSignedService cnasSigned = new CnasSignedService();
        ReflectionTestUtils.setField(cnasSigned, "appChifaMdbService", service);
        cnasSigned.processCloturedBordXml(bord);

        // A failed parse leaves the bordereau unmarked, so it can be tried again.
        assertEquals(List.of(), service.fetchParsedBords().get());
    }

    @Test
    void namesOnlyGoToBeneficiaire() throws Exception {
        // The second map holds only names and the third argument is null, so no header fields are
        // given for writing.
        service.insertFacturesNoms(List.of(new ParsingResult(map("NO_FACT", "000401", "NO_ASSURE", "210987654321", "RANG_AD", "00"),
                map("NOM_BENEF", "HADJ", "PRENOM_BENEF", "SAMIR"), null)), null);

        assertEquals("HADJ SAMIR", one("SELECT NOM || ' ' || PRENOM FROM BENEFICIAIRE WHERE NO_ASSURE = '210987654321'"));
        // No ENTETEFACT row is written for a names-only insert.
        assertEquals("0", one("SELECT COUNT(*) FROM ENTETEFACT"));
    }

    @Test
    void contentAndCountsFollowTheFactures() throws Exception {
        // Checked before any insert, so the empty tables give DB_EMPTY.
        assertEquals("DB_EMPTY", service.checkDatabaseContent().get());
        String today = LocalDate.now().toString();
        // Three factures are dated today, in centres 16001, 16002 and 96001; the fourth is old.
        service.insertFactures(List.of(facture("1", "16001", today), facture("2", "16002", today),
                facture("3", "96001", today), facture("4", "16001", "2020-01-01")), null);
        sql("INSERT INTO MEDICAMENT (N_ENREGISTREMENT) VALUES ('01A001')");

        assertEquals("CONNECTED", service.checkDatabaseContent().get());
        List<HashMap<String, String>> stats = service.getStats().get();
        // The first count matches the four factures and the third the one medicament.
        assertEquals(List.of("4", "0", "1"), List.of(stats.get(0).get("count"), stats.get(1).get("count"), stats.get(2).get("count")));
        // Only today's three count: the two 16xxx centres are CNAS and 96001 is hors Chifa; the
        // 2020 facture is left out.
        assertEquals(Map.of("ALL", "3", "CNAS", "2", "CASNOS", "0", "PHARMNOS", "0", "HORS CHIFA", "1"), service.getTodayStats().get());
        assertTrue(service.checkDatabaseConnection().get());
        assertTrue(service.queryFirebirdVersion().get().matches("\\d+\\.\\d+\\.\\d+"));
    }

    @Test
    void unreachableAppChifaFailsTheChecksAndGivesNullStats() throws Exception {
        // Gets a fresh config and points it at a folder that does not exist, so no connection can
        // be made.
        AppChifaMdbService offline = new AppChifaMdbService();
        ReflectionTestUtils.setField(offline, "firebirdDataSourceConfig", new FirebirdDataSourceConfig());
        MyParametre.put("chifamobilepath", dir + "/missing");
        try {
            // The checks fail their future, while the stats and config calls return null or false.
            assertThrows(ExecutionException.class, () -> offline.checkDatabaseContent().get());
            assertThrows(ExecutionException.class, () -> offline.checkDatabaseConnection().get());
            assertNull(offline.getStats().get());
            assertNull(offline.queryConfig("last_id"));
            assertFalse(offline.storeConfig("last_id", "1"));
        } finally {
            // Puts the install folder back for the tests that follow.
            MyParametre.put("chifamobilepath", install);
        }
    }

    @Test
    void configIsReadAndUpserted() {
        // Passes only because CONFIG was emptied before this test.
        assertNull(service.queryConfig("beneficiaire_copied"));
        assertTrue(service.storeConfig("beneficiaire_copied", "0"));
        // Storing the key a second time replaces the value instead of adding a row, as the read of
        // "1" below shows.
        assertTrue(service.storeConfig("beneficiaire_copied", "1"));
        service.storeDataAccessLimit(1700000000000L);

        assertEquals("1", service.queryConfig("beneficiaire_copied"));
        // The data access limit is kept as the decimal text of its milliseconds.
        assertEquals("1700000000000", service.queryConfig(AppChifaMdbService.DATA_ACCESS_LIMIT_KEY));
    }

    @Test
    void medicamentCsvIsImportedAndItsVersionStored() throws Exception {
        // A header row, two rows for 01A001, one for 05E300 and a blank last row.
        Files.writeString(Paths.get(service.getBackupPath() + "/medicament.csv"),
                "N_ENREGISTREMENT;NOM_COMMERCIAL;TARIF_DE_REFERENCE;PSYCHOTROPE\n01A001;DOLIPRANE;250.00;0\n"
                        + "05E300;LEXOMIL;180.00;1\n01A001;DOLIPRANE 1000;300.00;0\n;;;\n");
        MedicamentFileService medicamentFileService = new MedicamentFileService();
        ReflectionTestUtils.setField(medicamentFileService, "appChifaMdbService", service);
        // The downloaded version is set first, so the import can record it as the imported
        // version.
        service.storeConfig(FirebaseFunctionsService.MEDICAMENT_VERSION_FILE_DOWNLOADED, "3");

        medicamentFileService.copyMedicament().get();

        // the last row without N_ENREGISTREMENT is skipped, the repeated key updates its row
        assertEquals("2|DOLIPRANE 1000", one("SELECT COUNT(*) || '|' || MIN(NOM_COMMERCIAL) FROM MEDICAMENT"));
        assertEquals("3", service.queryConfig(FirebaseFunctionsService.MEDICAMENT_VERSION_FILE_IMPORTED));
        // -1 once the imported version equals the downloaded one.
        assertEquals(-1, medicamentFileService.needUpdate());
    }

    @Test
    void bordereauxAndCentresAreUpserted() throws Exception {
        service.insertCentres(List.of("16001", "29001"));
        service.markAsCurrentBord("16001", "000042", "1600012345");
        service.insertBord("000042", "16001");
        service.writeBordTempSignature("000041", "16001", "2024-01-20", "2024-01-20 10:15:00");
        // Same bordereau and centre again: the second date and signature overwrite the first.
        service.writeBordTempSignature("000041", "16001", "2024-01-21", "2024-01-21 08:00:00");

        assertEquals(List.of(Map.of("IN_BOR", "000042", "CODE_CP", "16001", "CODE_OFFICINE", "1600012345")), service.getCurrentBords());
        assertEquals("2", one("SELECT COUNT(*) FROM CENTRE"));
        // TEMP_SIGNATURE comes back as a timestamp with four fractional digits.
        assertEquals("2024-01-21|2024-01-21 08:00:00.0000", one("SELECT DATE_EXTRACT || '|' || TEMP_SIGNATURE FROM BOR WHERE NUM = '000041'"));
        // Neither insertBord nor the signature writes mark a bordereau as parsed.
        assertEquals(List.of(), service.fetchParsedBords().get());
    }

    @Test
    void consoleEmptiesAndCleanupsDeleteTheirRows() throws Exception {
        // Beneficiary rank 00 has only a blank NOM and ASSURE rank 00 only an end date; both
        // rank-01 rows carry data that must survive.
        sql("INSERT INTO ENTETEFACT (N_FACTURE) VALUES ('1')", "INSERT INTO DETAIL_FACT (N_FACTURE, N_ENREGISTREMENT) VALUES ('1', 'A')",
                "INSERT INTO MEDICAMENT (N_ENREGISTREMENT) VALUES ('A')",
                "INSERT INTO BENEFICIAIRE (NO_ASSURE, RANG_AD, NOM, PRENOM) VALUES ('1', '00', ' ', NULL)",
                "INSERT INTO BENEFICIAIRE (NO_ASSURE, RANG_AD, NOM) VALUES ('1', '01', 'HADJ')",
                "INSERT INTO ASSURE (N_ASSURE, RANG_AD, FIN_DROIT) VALUES ('1', '00', '2025-01-01')",
                "INSERT INTO ASSURE (N_ASSURE, RANG_AD, NOTE) VALUES ('1', '01', 'rappeler')");

        service.deleteBeneficiaireEmptyRows().get();
        assertEquals("01", one("SELECT LIST(RANG_AD) FROM BENEFICIAIRE"));
        assertTrue(service.emptyAssureRowsWhereNoPhoneNumbersNorNote());
        assertEquals("01", one("SELECT LIST(RANG_AD) FROM ASSURE"));

        // The three emptying jobs run at once; allOf waits for all of them.
        CompletableFuture.allOf(service.emptyFacturesTables(), service.emptyMedicamentsTable(), service.emptyBeneficiaireTable()).get();
        assertEquals("0", one("SELECT (SELECT COUNT(*) FROM ENTETEFACT) + (SELECT COUNT(*) FROM DETAIL_FACT) "
                + "+ (SELECT COUNT(*) FROM MEDICAMENT) + (SELECT COUNT(*) FROM BENEFICIAIRE) FROM RDB$DATABASE"));
    }

    @Test
    void firebirdBackupIsWrittenAndRestored() throws Exception {
        sql("INSERT INTO CONFIG (KEY_CONFIG, VALUE_CONFIG) VALUES ('before', '1')");
        // Both backups are taken while CONFIG holds only "before".
        String backup = service.backupDatabase().get();
        String cloudBackup = service.backupDatabase(true).get();
        sql("INSERT INTO CONFIG (KEY_CONFIG, VALUE_CONFIG) VALUES ('after', '1')");

        assertTrue(new File(backup).length() > 0);
        // The cloud variant writes into CLOUD_BACKUP_FOLDER under the backup path.
        assertEquals(new File(service.getBackupPath(), AppChifaMdbService.CLOUD_BACKUP_FOLDER), new File(cloudBackup).getParentFile());
        // The restore drops "after", which was added after both backups.
        service.restoreBackup().get();

        assertEquals("before", one("SELECT LIST(KEY_CONFIG) FROM CONFIG"));
    }

    @Test
    void postgresBackupRunsChifa2PgDump() throws Exception {
        // On this POSIX file system the backslashes are part of one file name in the temp folder,
        // the name the service builds for Chifa 2's pg_dump.
        Path pgDump = dir.resolve("CHIFA_OFFICINE_DB\\bin\\pg_dump");
        try (var versions = Files.list(Paths.get("/usr/lib/postgresql"))) {
            // Links to the pg_dump of the first PostgreSQL version installed under
            // /usr/lib/postgresql.
            Files.createSymbolicLink(pgDump, versions.findFirst().orElseThrow().resolve("bin/pg_dump"));
        }
        String dump = service.backupPostgreSqlDatabase().get();
        // Read as ISO-8859-1 so the binary dump decodes byte for byte; a custom-format dump starts
        // with PGDMP.
        assertTrue(Files.readString(Paths.get(dump), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("PGDMP"));

        Files.delete(pgDump);
        // /bin/false exits with a failure status, so the dump fails for a reason other than the
        // cloud folder.
        Files.createSymbolicLink(pgDump, Paths.get("/bin/false"));
        ExecutionException failure = assertThrows(ExecutionException.class, () -> service.backupPostgreSqlDatabase().get());
        assertFalse(AppChifaMdbService.isCloudBackupFolderFailure(failure));
        Files.delete(pgDump);
    }

    @Test
    void cloudFolderThatCannotBeMadeFailsBothBackupsRecognisably() throws Exception {
        MyParametre.put("chifamobilepath", dir + "/blocked");
        // As above, the backslash joins the names into one folder name under the temp folder.
        Files.createDirectories(Paths.get(dir + "/blocked\\backups"));
        // A plain file takes the cloud folder's name, so that folder cannot be created.
        Files.createFile(Paths.get(dir + "/blocked\\backups", AppChifaMdbService.CLOUD_BACKUP_FOLDER));
        try {
            // Both backup kinds must fail, and the failure must be recognised as a cloud-folder
            // problem.
            for (CompletableFuture<String> backup : List.of(service.backupDatabase(true), service.backupPostgreSqlDatabase())) {
                ExecutionException failure = assertThrows(ExecutionException.class, backup::get);
                assertTrue(AppChifaMdbService.isCloudBackupFolderFailure(failure));
            }
        } finally {
            MyParametre.put("chifamobilepath", install);
        }
    }

    @Test
    void chifa2SummaryCountsPostgresRows() throws Exception {
        // Both counts must be at least 1, so the Chifa 2 stub database must hold factures and
        // bordereaux.
        assertTrue(service.fetchDatabaseStats().get().matches("[1-9]\\d* factures, [1-9]\\d* bordereaux"));
    }

    @Test
    void changedBordereauIsNotifiedAndReconciled() throws Exception {
        PushNotifications push = mock(PushNotifications.class);
        // Replaces the static PushNotifications instance; the finally block clears it so no other
        // test sees the mock.
        ReflectionTestUtils.setField(PushNotifications.class, "instance", push);
        // Centre 16001 was last seen at bordereau 41 and has reconciled nothing yet.
        MyParametre.setLastBorFromBaseR(16001, 41);
        MyParametre.setLastReconciledBor(16001, 0, 0);
        try {
            service.checkNewCloturation();
        } finally {
            ReflectionTestUtils.setField(PushNotifications.class, "instance", null);
        }

        // Bordereau 41 is reported for centre 16001, and the stored last number moves on to 42.
        verify(push).sendNewBordPushNotification("41", "16001");
        assertEquals(42, MyParametre.getLastBorFromBaseR(16001));
        // The reconciliation writes two factures with three detail lines in all.
        assertEquals("000101,000102", one("SELECT LIST(N_FACTURE) FROM (SELECT N_FACTURE FROM ENTETEFACT ORDER BY 1)"));
        assertEquals("3", one("SELECT COUNT(*) FROM DETAIL_FACT"));
    }

    @Test
    void migrateCopiesStockMdbFacturesAndMedicaments() throws Exception {
        // Creates STOCK.MDB at the path set for Chifa 2 before any test ran.
        try (Connection mdb = DriverManager.getConnection("jdbc:ucanaccess://" + dir + "/STOCK.MDB;newdatabaseversion=V2010");
             Statement statement = mdb.createStatement()) {
            statement.execute("CREATE TABLE facture (num_fact VARCHAR(10), num_bord VARCHAR(10), type_maj VARCHAR(2), "
                    + "code_centre VARCHAR(5), code_sp VARCHAR(4), num_assure VARCHAR(12), rang_ad VARCHAR(2), type_consult VARCHAR(2), "
                    + "date_fact DATETIME, date_soin DATETIME, mont_off DOUBLE, mont_as DOUBLE, mont_maj_fae DOUBLE, mont_maj DOUBLE, prescripteur VARCHAR(20))");
            statement.execute("CREATE TABLE detail_facture (num_fact VARCHAR(10), num_enr VARCHAR(20), qte INTEGER, ppa DOUBLE, "
                    + "mont DOUBLE, mont_as DOUBLE, mont_pharm DOUBLE, maj_local DOUBLE, maj_sub DOUBLE, tarif_ref DOUBLE, "
                    + "duree_trait INTEGER, num_enr_prescrit VARCHAR(20), posologie VARCHAR(60))");
            statement.execute("CREATE TABLE medicament (num_enr VARCHAR(20), nom_commercial VARCHAR(100), psychotrope INTEGER, stock DOUBLE)");
            statement.execute("INSERT INTO facture VALUES ('000901', '000030', '0', '16001', 'MG', '123456789012', '00', '1', "
                    + "#2023-05-02 09:30:00#, #2023-05-02#, 60, 240, 0, 0, 'MED1')");
            // The detail row has no bordereau column; it is tied to facture 000901 only by
            // num_fact.
            statement.execute("INSERT INTO detail_facture VALUES ('000901', '01A001', 1, 300, 300, 240, 60, 0, 0, 250, 10, '01A001', '1 CP')");
            statement.execute("INSERT INTO medicament VALUES ('05E300', 'LEXOMIL', 1, 12)");
        }

        // Both imports run at once, and allOf waits for both.
        CompletableFuture.allOf(service.importAllFactures(), service.importAllMedicaments()).get();

        assertEquals("000030|16001|2023-05-02|240.00", one("SELECT N_BOURDEREAU || '|' || CENTRE || '|' || DATE_FACTURE || '|' || MONT_ASS FROM ENTETEFACT"));
        // The detail row gets bordereau 000030 from its facture, and its quantity and amount from
        // qte and mont.
        assertEquals("000030|1|300.00", one("SELECT N_BOURDEREAU || '|' || QUANT || '|' || MONT FROM DETAIL_FACT WHERE N_ENREGISTREMENT = '01A001'"));
        assertEquals("LEXOMIL|1", one("SELECT NOM_COMMERCIAL || '|' || PSYCHOTROPE FROM MEDICAMENT WHERE N_ENREGISTREMENT = '05E300'"));
    }

    /**
     * Builds a header-only facture with no names.
     */
    private static ParsingResult facture(String number, String centre, String date) {
        return new ParsingResult(map("NO_FACT", number, "CENTRE", centre, "DATE_FACT", date), null);
    }

    /**
     * Takes keys and values in turns, so the count must be even: a lone last key throws
     * ArrayIndexOutOfBoundsException.
     */
    private static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void sql(String... statements) throws Exception {
        db.sql(statements);
    }

    private static String one(String query) throws Exception {
        return db.one(query);
    }

    /**
     * Returns the same path, so calls can be nested around Files.createDirectories.
     */
    private static Path worldWritable(Path path) throws Exception {
        return AppChifaTestDatabase.worldWritable(path);
    }
}
