/*
 * Wraps the APP_CHIFA Firebird database behind the pooled DataSource from
 * FirebirdDataSourceConfig: each method borrows a connection, runs its SQL and closes it. The
 * asynchronous methods do the same inside supplyAsync or runAsync and either fail their future
 * with CompletionException or complete with null or a fallback value. Row writes go through a
 * generic UPDATE OR INSERT built from map keys, with prepared statements cached per column list
 * for one transaction. It also imports STOCK.MDB data from Chifa 2, reads Chifa 2's PostgreSQL
 * counts, and backs up or restores through the Firebird service API and pg_dump.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.FirebirdDataSourceConfig;
import com.raldatia.chifamobileserver.MyParametre;
import com.raldatia.chifamobileserver.MyUtil;
import com.raldatia.chifamobileserver.ParsingResult;
import com.raldatia.chifamobileserver.PushNotifications;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.firebirdsql.management.FBBackupManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

/**
 * Reads and writes APP_CHIFA, the program's own Firebird database, and makes its backups. Work that
 * callers treat as asynchronous runs on the common ForkJoinPool through CompletableFuture. The
 * schema is applied first, so the services that use this one at start find their tables.
 */
@Service
@DependsOn("liquibase")
public class AppChifaMdbService {
    private static final Logger LOGGER = LoggerFactory.getLogger(AppChifaMdbService.class);

    /**
     * The CONFIG key under which storeDataAccessLimit keeps the limit as a decimal string.
     */
    static final String DATA_ACCESS_LIMIT_KEY = "data_access_limit";
    /**
     * Subfolder of the backups folder that receives the cloud backups, both Firebird .fbk files
     * and pg_dump archives.
     */
    static final String CLOUD_BACKUP_FOLDER = "cloud";
    /**
     * Year first and zero-padded, so backup file names sort in time order as plain text.
     */
    private static final DateTimeFormatter BACKUP_NAME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    /** First digit of CENTRE to organism, as PostgresService labels a facture's centre. */
    private static final Map<String, String> ORGANISMS = Map.of("1", "CNAS", "2", "CASNOS", "8", "PHARMNOS", "9", "HORS CHIFA");

    /**
     * Source of the pool, of the database path used for backups, and of the close and rebuild pair
     * used by restoreBackup.
     */
    @Autowired
    private FirebirdDataSourceConfig firebirdDataSourceConfig;
    /**
     * Handed to CentreClosureCheck in checkNewCloturation; fetchDatabaseStats uses the class's
     * static openPostgresConnection instead.
     */
    @Autowired
    private BordereauReconciliationService bordereauReconciliationService;
    /**
     * Used only to open the STOCK.MDB connection for the two imports.
     */
    @Autowired
    private StockMdbService stockMdbService;

    /** Returns null when the key is absent or the database cannot be read. */
    public String queryConfig(String key) {
        // connection() borrows from the pool; try-with-resources gives back the connection and
        // closes the statement even when the query fails.
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement("SELECT VALUE_CONFIG FROM CONFIG WHERE KEY_CONFIG = ?")) {
            statement.setString(1, key);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getString(1) : null;
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to read config {}", key, e);
            return null;
        }
    }

    public boolean storeConfig(String key, String value) {
        try {
            // UPDATE OR INSERT without a MATCHING clause matches rows on the table's primary key,
            // so one statement both adds a new row and replaces an existing one.
            execute("UPDATE OR INSERT INTO CONFIG (KEY_CONFIG, VALUE_CONFIG) VALUES (?, ?)", key, value);
            return true;
        } catch (SQLException e) {
            LOGGER.error("Failed to store config {}", key, e);
            return false;
        }
    }

    public void storeDataAccessLimit(long dataAccessLimit) {
        // For example 5000 is stored as "5000"; a failed write is only logged inside storeConfig.
        storeConfig(DATA_ACCESS_LIMIT_KEY, String.valueOf(dataAccessLimit));
    }

    public CompletableFuture<String> queryFirebirdVersion() {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = connection();
                 Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery("SELECT RDB$GET_CONTEXT('SYSTEM', 'ENGINE_VERSION') FROM RDB$DATABASE")) {
                // RDB$DATABASE always has exactly one row, so next() is not checked before
                // reading.
                result.next();
                return result.getString(1).trim();
            } catch (SQLException e) {
                // Wrapped so the future completes exceptionally with the SQLException as its
                // cause.
                throw new CompletionException(e);
            }
        });
    }

    /** Completes with true when APP_CHIFA answers, exceptionally when it does not. */
    public CompletableFuture<Boolean> checkDatabaseConnection() {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = connection();
                 Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery("SELECT 1 FROM RDB$DATABASE")) {
                // The one-row RDB$DATABASE makes this true whenever the query runs; a failure
                // shows only as an exceptional completion.
                return result.next();
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        });
    }

    /** "CONNECTED" when ENTETEFACT holds a facture, "DB_EMPTY" when it holds none. */
    public CompletableFuture<String> checkDatabaseContent() {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = connection();
                 Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery("SELECT FIRST 1 N_FACTURE FROM ENTETEFACT")) {
                // FIRST 1 reads at most one row, however many factures the table holds.
                return result.next() ? "CONNECTED" : "DB_EMPTY";
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Three rows in the order factures, malades, medic, each with its "count". Completes with null
     * when the database cannot be read.
     */
    public CompletableFuture<List<HashMap<String, String>>> getStats() {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = connection();
                 Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery("SELECT (SELECT COUNT(*) FROM ENTETEFACT), "
                         + "(SELECT COUNT(*) FROM BENEFICIAIRE), (SELECT COUNT(*) FROM MEDICAMENT) FROM RDB$DATABASE")) {
                result.next();
                List<HashMap<String, String>> stats = new ArrayList<>();
                String[] names = {"factures", "malades", "medic"};
                // Each row maps "stats" to its name and "count" to the text of the count, for
                // example {stats=factures, count=1520}.
                for (int i = 0; i < names.length; i++) {
                    HashMap<String, String> row = new HashMap<>();
                    row.put("stats", names[i]);
                    row.put("count", result.getString(i + 1));
                    stats.add(row);
                }
                return stats;
            } catch (SQLException e) {
                LOGGER.error("Failed to read APP_CHIFA stats", e);
                // Unlike the other readers here, a failure completes normally with null, so
                // callers must check for null.
                return null;
            }
        });
    }

    /** Today's factures under ALL, and per organism under CNAS, CASNOS, PHARMNOS and HORS CHIFA. */
    public CompletableFuture<HashMap<String, String>> getTodayStats() {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = connection();
                 Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery("SELECT SUBSTRING(TRIM(CENTRE) FROM 1 FOR 1), COUNT(*) "
                         + "FROM ENTETEFACT WHERE DATE_FACTURE = CURRENT_DATE GROUP BY 1")) {
                HashMap<String, String> stats = new HashMap<>();
                // Every organism starts at "0", so the map holds all four keys even on a day
                // without factures.
                ORGANISMS.values().forEach(organism -> stats.put(organism, "0"));
                int all = 0;
                while (result.next()) {
                    // ALL counts every group, including first digits missing from ORGANISMS:
                    // groups 1→3, 2→1 and 5→2 give CNAS "3", CASNOS "1", ALL "6".
                    all += result.getInt(2);
                    String organism = ORGANISMS.get(result.getString(1));
                    if (organism != null) {
                        stats.put(organism, result.getString(2));
                    }
                }
                stats.put("ALL", String.valueOf(all));
                return stats;
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        });
    }

    /** A one-line summary of Chifa 2's PostgreSQL database, or "Erreur de connexion". */
    public CompletableFuture<String> fetchDatabaseStats() {
        return CompletableFuture.supplyAsync(() -> {
            // A direct PostgreSQL connection, not one from the Firebird pool; try-with-resources
            // closes it.
            try (Connection postgres = BordereauReconciliationService.openPostgresConnection();
                 Statement statement = postgres.createStatement();
                 ResultSet result = statement.executeQuery(
                         "SELECT (SELECT COUNT(*) FROM facture), (SELECT COUNT(*) FROM bordereau)")) {
                result.next();
                // For example "1520 factures, 37 bordereaux".
                return result.getInt(1) + " factures, " + result.getInt(2) + " bordereaux";
            } catch (SQLException e) {
                LOGGER.warn("Chifa 2 database stats unavailable: {}", e.toString());
                // Any SQL failure, a failed connection included, completes the future normally
                // with this text, so this future never fails on SQL errors.
                return "Erreur de connexion";
            }
        });
    }

    /** One closure-monitoring pass over Chifa 2's centres; see CentreClosureCheck. */
    public void checkNewCloturation() {
        // The check receives MyParametre's last-bordereau getter and setter, a callback that sends
        // a new-bordereau push for a centre, and the reconciliation service; it runs on the
        // caller's thread.
        new CentreClosureCheck(MyParametre::getLastBorFromBaseR, MyParametre::setLastBorFromBaseR,
                (lastBordereau, centre) -> PushNotifications.getInstance().sendNewBordPushNotification(lastBordereau, centre),
                bordereauReconciliationService)
                .check(CentreClosureCheck::readCurrentBordereaux);
    }

    /**
     * Upserts each result's facture, details, names and fin droit dates, then runs the statement
     * that marks the bordereau parsed, all in one transaction. Null results are skipped.
     */
    public void insertFactures(List<ParsingResult> results, String queryToMarkBordAsParsed) {
        // false: facture headers, details, fin droit rows and beneficiaries are all written.
        insertResults(results, queryToMarkBordAsParsed, false);
    }

    public void insertFacturesNoms(List<ParsingResult> results, String queryToMarkBordAsParsed) {
        // Writes only each result's BENEFICIAIRE row, then runs the marking statement.
        insertResults(results, queryToMarkBordAsParsed, true);
    }

    private void insertResults(List<ParsingResult> results, String queryToMarkBordAsParsed, boolean namesOnly) {
        // A null list does nothing at all, not even the bordereau-marking statement.
        if (results == null) {
            return;
        }
        try (Connection connection = connection()) {
            // An error leaves the transaction uncommitted; the pool rolls it back on close.
            connection.setAutoCommit(false);
            // Keyed by SQL text, so rows with the same column list reuse one prepared statement
            // within this transaction.
            Map<String, PreparedStatement> statements = new HashMap<>();
            for (ParsingResult result : results) {
                if (result == null) {
                    continue;
                }
                // Order per result: facture header, its details, fin droit rows into ASSURE, then
                // the beneficiary.
                if (!namesOnly) {
                    upsert(connection, statements, "ENTETEFACT", result.getFacture());
                    List<HashMap<String, String>> details = result.getDetails();
                    if (details != null) {
                        for (HashMap<String, String> detail : details) {
                            upsert(connection, statements, "DETAIL_FACT", detail);
                        }
                    }
                    List<HashMap<String, String>> finDroitDates = result.getFinDroitDates();
                    if (finDroitDates != null) {
                        for (HashMap<String, String> finDroit : finDroitDates) {
                            upsert(connection, statements, "ASSURE", finDroit);
                        }
                    }
                }
                HashMap<String, String> benef = result.getBenef();
                if (benef != null) {
                    upsert(connection, statements, "BENEFICIAIRE", benef);
                }
            }
            // Runs in the same transaction, so the bordereau is marked parsed only when every
            // upsert before it succeeded.
            if (queryToMarkBordAsParsed != null) {
                try (Statement statement = connection.createStatement()) {
                    statement.executeUpdate(queryToMarkBordAsParsed);
                }
            }
            connection.commit();
        } catch (SQLException | RuntimeException e) {
            // RuntimeException is caught as well, for example a NumberFormatException from a
            // TEMP_SIGNATURE that is not a number, so the whole batch stays uncommitted and the
            // failure is only logged.
            LOGGER.error("Failed to insert factures", e);
        }
    }

    public void insertBord(String bordId, String centre) {
        // Failures are logged by executeLogged and never reach the caller.
        executeLogged("UPDATE OR INSERT INTO BOR (NUM, CENTRE) VALUES (?, ?)", bordId, centre);
    }

    public void insertCentres(List<String> centres) {
        // Each centre is written by its own statement, so one failing centre does not stop the
        // rest.
        for (String centre : centres) {
            executeLogged("UPDATE OR INSERT INTO CENTRE (CODE_CP) VALUES (?)", centre);
        }
    }

    public void markAsCurrentBord(String centre, String bordId, String codeOfficine) {
        // getCurrentBords later lists the centres whose IN_BOR was set this way.
        executeLogged("UPDATE OR INSERT INTO CENTRE (CODE_CP, IN_BOR, CODE_OFFICINE) VALUES (?, ?, ?)",
                centre, bordId, codeOfficine);
    }

    public void writeBordTempSignature(String bordId, String centre, String dateExtract, String tempSignature) {
        executeLogged("UPDATE OR INSERT INTO BOR (NUM, CENTRE, DATE_EXTRACT, TEMP_SIGNATURE) VALUES (?, ?, ?, ?)",
                bordId, centre, dateExtract, tempSignature);
    }

    /** The centres with a current bordereau, keyed IN_BOR, CODE_CP and CODE_OFFICINE. */
    public List<HashMap<String, String>> getCurrentBords() {
        List<HashMap<String, String>> centres = new ArrayList<>();
        try (Connection connection = connection();
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT IN_BOR, CODE_CP, CODE_OFFICINE FROM CENTRE WHERE IN_BOR IS NOT NULL")) {
            while (result.next()) {
                HashMap<String, String> centre = new HashMap<>();
                centre.put("IN_BOR", result.getString("IN_BOR"));
                centre.put("CODE_CP", result.getString("CODE_CP"));
                centre.put("CODE_OFFICINE", result.getString("CODE_OFFICINE"));
                centres.add(centre);
            }
        } catch (SQLException e) {
            // On error the rows read so far are returned, possibly none; the method never throws.
            LOGGER.error("Failed to read current bordereaux", e);
        }
        return centres;
    }

    public CompletableFuture<List<String>> fetchParsedBords() {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = connection();
                 Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery("SELECT NUM FROM BOR WHERE PARSED = 1")) {
                List<String> bords = new ArrayList<>();
                while (result.next()) {
                    // trim removes surrounding blanks from each bordereau number before it is
                    // compared by callers.
                    bords.add(result.getString(1).trim());
                }
                return bords;
            } catch (SQLException e) {
                LOGGER.error("Failed to read parsed bordereaux", e);
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Upserts the medicament rows (keys are columns; rows without N_ENREGISTREMENT have no key and
     * are skipped), then records {@code version} as the imported medicament file version.
     */
    public void insertMedicament(List<HashMap<String, String>> rows, int version) {
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            Map<String, PreparedStatement> statements = new HashMap<>();
            for (HashMap<String, String> row : rows) {
                if (row.get("N_ENREGISTREMENT") != null) {
                    upsert(connection, statements, "MEDICAMENT", row);
                }
            }
            connection.commit();
        } catch (SQLException | RuntimeException e) {
            LOGGER.error("Failed to insert medicaments", e);
            // The version is stored only after a successful commit, so a failed import leaves the
            // previous version recorded.
            return;
        }
        storeConfig(FirebaseFunctionsService.MEDICAMENT_VERSION_FILE_IMPORTED, String.valueOf(version));
    }

    /** Copies every facture with its details from Chifa 2's STOCK.MDB into APP_CHIFA. */
    public CompletableFuture<Void> importAllFactures() {
        return CompletableFuture.runAsync(() -> {
            // The MDB connection is opened outside the try-with-resources and closed in finally
            // through MyUtil, so it is released even when the Firebird side fails.
            Connection mdb = stockMdbService.connectToMDB(MyParametre.getChifa2DatabasePath());
            try (Connection firebird = connection();
                 Statement factureQuery = mdb.createStatement();
                 ResultSet facture = factureQuery.executeQuery("SELECT * FROM " + StockMdbService.FACTURE_MDB_TABLE_NAME);
                 PreparedStatement detailQuery = mdb.prepareStatement("SELECT * FROM "
                         + StockMdbService.DETAIL_FACTURE_MDB_TABLE_NAME + " WHERE num_fact = ?");
                 PreparedStatement factureStatement = firebird.prepareStatement(PostgresFactureCopy.UPSERT_FACTURE_SQL);
                 PreparedStatement detailStatement = firebird.prepareStatement(PostgresFactureCopy.UPSERT_DETAIL_SQL)) {
                // One transaction for all factures: if any row fails, commit is never reached and
                // none of them is committed.
                firebird.setAutoCommit(false);
                while (facture.next()) {
                    String numFact = facture.getString("num_fact");
                    // bindFacture and bindDetail fill the reused upsert statements from the
                    // current MDB row; the facture cursor stays on its row while the inner detail
                    // query runs.
                    PostgresFactureCopy.bindFacture(factureStatement, facture);
                    factureStatement.executeUpdate();
                    // Details are fetched per facture by num_fact, and each is written with the
                    // facture's num_bord.
                    detailQuery.setString(1, numFact);
                    try (ResultSet detail = detailQuery.executeQuery()) {
                        while (detail.next()) {
                            PostgresFactureCopy.bindDetail(detailStatement, numFact, facture.getString("num_bord"), detail);
                            detailStatement.executeUpdate();
                        }
                    }
                }
                firebird.commit();
            } catch (SQLException e) {
                LOGGER.error("Failed to import factures from STOCK.MDB", e);
                throw new CompletionException(e);
            } finally {
                MyUtil.closeConnexionToDatabase(mdb);
            }
        });
    }

    /**
     * Copies STOCK.MDB's medicaments into APP_CHIFA: num_enr goes to N_ENREGISTREMENT and the
     * columns both tables share by name are copied.
     */
    public CompletableFuture<Void> importAllMedicaments() {
        return CompletableFuture.runAsync(() -> {
            Connection mdb = stockMdbService.connectToMDB(MyParametre.getChifa2DatabasePath());
            try (Connection firebird = connection();
                 Statement medicamentQuery = mdb.createStatement();
                 ResultSet medicament = medicamentQuery.executeQuery("SELECT * FROM " + StockMdbService.MEDICAMENT_MDB_TABLE_NAME)) {
                Set<String> firebirdColumns = new HashSet<>();
                // Firebird reports unquoted identifiers in upper case, which is why the MDB column
                // names are upper-cased below before matching.
                try (ResultSet columns = firebird.getMetaData().getColumns(null, null, "MEDICAMENT", null)) {
                    while (columns.next()) {
                        firebirdColumns.add(columns.getString("COLUMN_NAME"));
                    }
                }
                List<Integer> sources = new ArrayList<>();
                List<String> targets = new ArrayList<>();
                ResultSetMetaData metaData = medicament.getMetaData();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    String column = metaData.getColumnName(i).toUpperCase(Locale.ROOT);
                    // For example MDB columns num_enr, nom and foo become N_ENREGISTREMENT and NOM
                    // when MEDICAMENT has those columns; foo, absent there, is not copied.
                    String target = "NUM_ENR".equals(column) ? "N_ENREGISTREMENT" : column;
                    if (firebirdColumns.contains(target)) {
                        sources.add(i);
                        targets.add(target);
                    }
                }
                firebird.setAutoCommit(false);
                // One statement serves every row since all rows share the column list;
                // sources.get(i) is the MDB column index bound to parameter i + 1.
                try (PreparedStatement statement = firebird.prepareStatement(upsertSql("MEDICAMENT", targets))) {
                    while (medicament.next()) {
                        for (int i = 0; i < sources.size(); i++) {
                            statement.setObject(i + 1, medicament.getObject(sources.get(i)));
                        }
                        statement.executeUpdate();
                    }
                }
                firebird.commit();
            } catch (SQLException e) {
                LOGGER.error("Failed to import medicaments from STOCK.MDB", e);
                throw new CompletionException(e);
            } finally {
                MyUtil.closeConnexionToDatabase(mdb);
            }
        });
    }

    public CompletableFuture<Void> emptyFacturesTables() {
        // Both deletes share one transaction, so either both tables are emptied or neither is.
        return executeAsync("DELETE FROM DETAIL_FACT", "DELETE FROM ENTETEFACT");
    }

    public CompletableFuture<Void> emptyBeneficiaireTable() {
        return executeAsync("DELETE FROM BENEFICIAIRE");
    }

    public CompletableFuture<Void> emptyMedicamentsTable() {
        return executeAsync("DELETE FROM MEDICAMENT");
    }

    public CompletableFuture<Void> deleteBeneficiaireEmptyRows() {
        // COALESCE turns a null into '' so null and blank names are treated alike; a row goes only
        // when both NOM and PRENOM are empty.
        return executeAsync("DELETE FROM BENEFICIAIRE WHERE COALESCE(TRIM(NOM), '') = '' AND COALESCE(TRIM(PRENOM), '') = ''");
    }

    /** Deletes the ASSURE rows with no phone number and no note; true when that ran. */
    public boolean emptyAssureRowsWhereNoPhoneNumbersNorNote() {
        try {
            // A row goes only when PHONE1, PHONE2 and NOTE are all null or blank.
            execute("DELETE FROM ASSURE WHERE COALESCE(TRIM(PHONE1), '') = '' AND COALESCE(TRIM(PHONE2), '') = '' "
                    + "AND COALESCE(TRIM(NOTE), '') = ''");
            return true;
        } catch (SQLException e) {
            LOGGER.error("Failed to empty ASSURE rows", e);
            return false;
        }
    }

    /** The install folder's backups folder, created when missing. */
    public String getBackupPath() {
        String backupPath = MyParametre.getRaldaTiaPath() + "\\backups";
        // mkdirs does nothing when the folder exists, so calling this on every use is harmless.
        new File(backupPath).mkdirs();
        return backupPath;
    }

    public CompletableFuture<String> backupDatabase() {
        // Without the flag, the backup goes to the local backups folder.
        return backupDatabase(false);
    }

    /**
     * Backs up APP_CHIFA through the Firebird service API into the backups folder, or into its cloud
     * subfolder, and completes with the backup file's path. The server writes the file.
     */
    public CompletableFuture<String> backupDatabase(boolean forCloud) {
        return CompletableFuture.supplyAsync(() -> {
            // When the cloud folder cannot be created, cloudBackupFolder throws a
            // CompletionException wrapping CloudBackupFolderException, which fails this future;
            // isCloudBackupFolderFailure recognises it.
            File folder = forCloud ? cloudBackupFolder() : new File(getBackupPath());
            // The name is APP_CHIFA_ followed by the yyyyMMdd_HHmmss timestamp and .fbk.
            String backupFile = new File(folder, "APP_CHIFA_" + LocalDateTime.now().format(BACKUP_NAME_FORMAT) + ".fbk").getPath();
            FBBackupManager backupManager = backupManager();
            backupManager.setBackupPath(backupFile);
            try {
                // Blocks this ForkJoinPool thread until the Firebird service finishes the backup.
                backupManager.backupDatabase();
            } catch (SQLException e) {
                LOGGER.error("Firebird backup failed", e);
                throw new CompletionException(e);
            }
            return backupFile;
        });
    }

    /** True when the cloud backup folder could not be created, anywhere in the cause chain. */
    public static boolean isCloudBackupFolderFailure(Throwable throwable) {
        // Follows getCause until null, so the CloudBackupFolderException that cloudBackupFolder
        // wraps in a CompletionException is found.
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof CloudBackupFolderException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dumps Chifa 2's CHIFA_OFFICINE database with its own pg_dump (in CHIFA_OFFICINE_DB\bin beside
     * STOCK.MDB, as PostgresConfigService finds pg_hba.conf) into the cloud backup folder.
     */
    public CompletableFuture<String> backupPostgreSqlDatabase() {
        return CompletableFuture.supplyAsync(() -> {
            String backupFile = new File(cloudBackupFolder(), PostgresService.POSTGRES_DATABASE + "_"
                    + LocalDateTime.now().format(BACKUP_NAME_FORMAT) + ".backup").getPath();
            // The executable is pg_dump.exe on Windows and pg_dump elsewhere.
            String program = System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows") ? "pg_dump.exe" : "pg_dump";
            // Removes STOCK.MDB from the Chifa 2 path, ignoring case, to get its folder:
            // C:\Chifa2\Stock.mdb gives C:\Chifa2\CHIFA_OFFICINE_DB\bin\pg_dump.exe.
            String pgDump = MyParametre.getChifa2DatabasePath().replaceAll("(?i)STOCK\\.MDB", "")
                    + "CHIFA_OFFICINE_DB\\bin\\" + program;
            // -F c writes pg_dump's custom archive format and -f names the output file; the
            // password goes through the PGPASSWORD environment variable, not the command line.
            ProcessBuilder processBuilder = new ProcessBuilder(pgDump, "-h", PostgresService.POSTGRES_HOST,
                    "-p", PostgresService.POSTGRES_PORT, "-U", PostgresService.POSTGRES_USER, "-F", "c",
                    "-f", backupFile, PostgresService.POSTGRES_DATABASE);
            processBuilder.environment().put("PGPASSWORD", PostgresService.POSTGRES_PASSWORD);
            // Merging stderr into stdout lets one read drain both, so pg_dump cannot stall on a
            // full pipe, and puts its error text into the exception.
            processBuilder.redirectErrorStream(true);
            try {
                Process process = processBuilder.start();
                String output = new String(process.getInputStream().readAllBytes());
                // A non-zero exit code counts as failure, with the captured output as the message.
                if (process.waitFor() != 0) {
                    throw new IOException("pg_dump failed: " + output);
                }
            } catch (IOException e) {
                LOGGER.error("PostgreSQL backup failed", e);
                throw new CompletionException(e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing the future.
                Thread.currentThread().interrupt();
                throw new CompletionException(e);
            }
            return backupFile;
        });
    }

    /**
     * Restores APP_CHIFA from the newest backup in the backups folder. The pool is closed first,
     * since the server replaces the database only when nothing is attached, and rebuilt after.
     */
    public CompletableFuture<Void> restoreBackup() {
        return CompletableFuture.runAsync(() -> {
            // listFiles returns null when the folder cannot be read; both null and a folder with
            // no .fbk file end in FileNotFoundException.
            File[] backups = new File(getBackupPath()).listFiles((folder, name) -> name.endsWith(".fbk"));
            File newest = backups == null ? null
                    : Arrays.stream(backups).max(Comparator.comparingLong(File::lastModified)).orElse(null);
            if (newest == null) {
                throw new CompletionException(new FileNotFoundException("No backup in " + getBackupPath()));
            }
            FBBackupManager backupManager = backupManager();
            backupManager.setBackupPath(newest.getPath());
            // Replace mode lets the restore overwrite the existing database file.
            backupManager.setRestoreReplace(true);
            firebirdDataSourceConfig.closeDataSource();
            try {
                backupManager.restoreDatabase();
                LOGGER.info("APP_CHIFA restored from {}", newest);
            } catch (SQLException e) {
                LOGGER.error("Restore from {} failed", newest, e);
                throw new CompletionException(e);
            } finally {
                // In finally, so the pool is rebuilt whether the restore succeeded or failed.
                firebirdDataSourceConfig.checkAndReconnect();
            }
        });
    }

    private File cloudBackupFolder() {
        File folder = new File(getBackupPath(), CLOUD_BACKUP_FOLDER);
        // An existing folder passes without calling mkdirs; only a missing folder that mkdirs
        // fails to create is an error.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new CompletionException(new CloudBackupFolderException("Cannot create " + folder));
        }
        return folder;
    }

    private FBBackupManager backupManager() {
        FBBackupManager backupManager = new FBBackupManager();
        backupManager.setServerName("localhost");
        backupManager.setPortNumber(3050);
        backupManager.setUser("sysdba");
        backupManager.setPassword("masterkey");
        // The path comes from the same config that builds the pool, so backup and restore act on
        // the database the service uses.
        backupManager.setDatabase(firebirdDataSourceConfig.getDatabasePath());
        return backupManager;
    }

    private Connection connection() throws SQLException {
        return firebirdDataSourceConfig.getOrCreateDataSource().getConnection();
    }

    private void execute(String sql, Object... values) throws SQLException {
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // Parameters are bound by position with setObject, so values must follow the order of
            // the ? marks.
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    private void executeLogged(String sql, Object... values) {
        try {
            execute(sql, values);
        } catch (SQLException e) {
            LOGGER.error("Failed: {} {}", sql, Arrays.toString(values), e);
        }
    }

    private CompletableFuture<Void> executeAsync(String... statements) {
        return CompletableFuture.runAsync(() -> {
            try (Connection connection = connection();
                 Statement statement = connection.createStatement()) {
                // All statements share one transaction: a failure in any of them leaves none
                // committed.
                connection.setAutoCommit(false);
                for (String sql : statements) {
                    statement.executeUpdate(sql);
                }
                connection.commit();
            } catch (SQLException e) {
                LOGGER.error("Failed: {}", Arrays.toString(statements), e);
                throw new CompletionException(e);
            }
        });
    }

    /**
     * UPDATE OR INSERT of one row whose keys are the column names; statements are reused per column
     * list. TEMP_SIGNATURE arrives from the CNAS file parsing as epoch milliseconds.
     */
    private static void upsert(Connection connection, Map<String, PreparedStatement> statements, String table,
                               Map<String, String> row) throws SQLException {
        // The column order comes from the map's iteration order and is used for both the SQL and
        // the bindings, so each value lands on its column.
        List<String> columns = new ArrayList<>(row.keySet());
        String sql = upsertSql(table, columns);
        PreparedStatement statement = statements.get(sql);
        if (statement == null) {
            statement = connection.prepareStatement(sql);
            statements.put(sql, statement);
        }
        for (int i = 0; i < columns.size(); i++) {
            String value = row.get(columns.get(i));
            if ("TEMP_SIGNATURE".equals(columns.get(i))) {
                // For example "1700000000000" becomes the Timestamp that many milliseconds after
                // the epoch; a value that is not a number throws NumberFormatException.
                statement.setTimestamp(i + 1, new Timestamp(Long.parseLong(value)));
            } else {
                // Every other column is bound as a string, leaving any conversion to the column
                // type to the driver and engine.
                statement.setString(i + 1, value);
            }
        }
        statement.executeUpdate();
    }

    private static String upsertSql(String table, List<String> columns) {
        // For example table BOR with columns NUM and CENTRE gives UPDATE OR INSERT INTO BOR (NUM,
        // CENTRE) VALUES (?, ?).
        return "UPDATE OR INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
    }

    /** The cloud backup folder could not be created. */
    static final class CloudBackupFolderException extends IOException {
        /**
         * An IOException subtype, carried as the cause of a CompletionException and found by
         * isCloudBackupFolderFailure.
         */
        CloudBackupFolderException(String message) {
            super(message);
        }
    }
}
