/*
 * Copies billing data (facture headers and detail lines, bordereaux, beneficiaries, centres and
 * end-of-rights dates) from a local PostgreSQL database into a Firebird database over JDBC. Each
 * copy runs on a CompletableFuture, so callers, including the schedulers, return before any work
 * is done. A startup sequence runs once per process after PostgreSQL first answers, and it
 * launches the copies one after another without waiting for them. Further schedules resync centres
 * every six hours and refill bordereau dates from signed XML files every hour. Any method that
 * opens a PostgreSQL connection can also start the directory watchers for the signed-files folder.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.CnasSignedWatcher;
import com.raldatia.chifamobileserver.CnasSignedWatcherLifecycle;
import com.raldatia.chifamobileserver.FirebirdDataSourceConfig;
import com.raldatia.chifamobileserver.MyUtil;
import com.raldatia.chifamobileserver.PushNotifications;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;

import javax.annotation.PostConstruct;

import org.controlsfx.control.Notifications;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Spring singleton shared by the scheduler threads and the async tasks it starts. Its three
 * AtomicBoolean fields are the only state that crosses those threads.
 */
@Service
public class PostgresService {

    /**
     * Source of every Firebird connection. Each method asks getOrCreateDataSource for its own
     * connection and closes it when done.
     */
    @Autowired
    private FirebirdDataSourceConfig firebirdDataSourceConfig;

    /**
     * Holds the "beneficiaire_copied" flag. The startup sequence reads it with queryConfig, and
     * copyBeneficiaireFromPostgres writes it with storeConfig.
     */
    @Autowired
    private AppChifaMdbService appChifaMdbService;
    /**
     * Asked to start watching the current bordereaux once each watcher start pass ends, whether or
     * not that pass worked.
     */
    @Autowired
    private CnasSignedService cnasSignedService;
    /**
     * Decides whether watchers start at all. The boolean returned by
     * activateAfterFirstPostgresConnection gates startWatchersAfterFirstPostgresConnection, and
     * isWatchingActive gates each single watcher.
     */
    @Autowired
    private CnasSignedWatcherLifecycle watcherLifecycle;

    static final String POSTGRES_HOST = "localhost";
    static final String POSTGRES_PORT = "5432";
    static final String POSTGRES_DATABASE = "CHIFA_OFFICINE";
    static final String POSTGRES_USER = "pharm";
    static final String POSTGRES_PASSWORD = "<POSTGRES_PASSWORD>";
    private static final String URL = "jdbc:postgresql://" + POSTGRES_HOST + ":" + POSTGRES_PORT + "/" + POSTGRES_DATABASE;

    /**
     * Set by the startup sequence as it starts. It is never reset, so that sequence runs at most
     * once per process, even when a tick comes while it still runs.
     */
    private final AtomicBoolean applyOnce = new AtomicBoolean(false);
    /**
     * Becomes true when clearEpochBordereauDates claims the work. It is set back to false only if
     * that work throws, so the epoch cleanup is retried on later ticks until it succeeds once.
     */
    private final AtomicBoolean epochBordereauDatesCleared = new AtomicBoolean(false);
    /**
     * True while a refill started by copyBigFilesDates is running. It stops the hourly schedule
     * and the startup sequence from running two refills at the same time.
     */
    private final AtomicBoolean refillingBordereauDates = new AtomicBoolean(false);

    /**
     * Runs the same check once when the bean is created, so the startup sequence does not wait for
     * the first ten-minute tick.
     */
    @PostConstruct
    public void init() {
        // Only schedules async work, so bean creation is not held up by a slow or down PostgreSQL
        // server.
        checkPostgresConnection();
    }

    /**
     * Cron fields are second, minute, hour, day, month, weekday, so this fires at second 0 of
     * every tenth minute. The method returns at once and the work runs on the common ForkJoin
     * pool.
     */
    @Scheduled(cron = "0 */10 * * * *")
    public void checkPostgresConnection() {

        CompletableFuture.runAsync(() ->
        {
            // Runs first on every tick. After one successful cleanup it returns at once through
            // its own flag.
            clearEpochBordereauDates();

            // The plain get skips the isUp connection attempt once the sequence has run. isUp must
            // pass before the flag is claimed, so while PostgreSQL is down the flag stays false
            // and the next tick tries again. compareAndSet lets only one of two overlapping ticks
            // proceed.
            if (!applyOnce.get() && isUp() && applyOnce.compareAndSet(false, true)) {
                // This call and the two after it each start their own async task and return at
                // once. The centre, facture and bordereau copies therefore run at the same time,
                // not one after another.
                syncCenterTable();
                copyFactureFromLastDate();
                copyBordFromLastId();
                // A SQL error or missing key is handled inside appChifaMdbService. Only the null
                // and "0" results below trigger the copy.
                String isCopied = appChifaMdbService.queryConfig("beneficiaire_copied");
                // A null or "0" flag means the full beneficiary copy has not yet succeeded. Only a
                // successful copyBeneficiaireFromPostgres stores "1", so a failed copy is tried
                // again at the next application start.
                if (isCopied == null || isCopied.equalsIgnoreCase("0")) {
                    // Also asynchronous. The flag it stores is written only when its final commit
                    // is done, possibly long after this sequence has moved on.
                    copyBeneficiaireFromPostgres();
                }
                try {
                    // The tasks started above are not joined, so this pause is the only thing that
                    // separates them from the date refill. An interrupt is printed, and the
                    // sequence carries on without the full wait.
                    Thread.sleep(2 * 60 * 1000); // sleep for 2 minutes
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Returns at once if the hourly refill is already running. In that case the
                // running refill covers this pass.
                copyBigFilesDates();

                // Re-copies local headers whose SPECIALITE is still null. It is started after the
                // second pause, when the earlier facture copy has had time to write headers.
                syncFactureWithoutSpeciality();
                try {
                    Thread.sleep(2 * 60 * 1000); // sleep for 2 minutes
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Sync ASSURE fin droit data
                syncAssureFinDroit();
                // Runs right after the fin droit sync starts, again without waiting for it.
                insertMissingDateExtract();
            }

        });

    }

    /**
     * With fixedRate the first run happens at startup, then every 3,600,000 ms. The call returns
     * at once because copyBigFilesDates hands the work to its own async task.
     */
    @Scheduled(fixedRate = 60 * 60 * 1000) // Execute every hour
    public void refillMissingBordereauDates() {
        copyBigFilesDates();
    }

    /**
     * compareAndSet makes the first caller the only one that runs the cleanup. Later callers
     * return here unless an earlier attempt failed and reset the flag.
     */
    private void clearEpochBordereauDates() {
        if (!epochBordereauDatesCleared.compareAndSet(false, true)) {
            return;
        }

        try (java.sql.Connection connection = firebirdDataSourceConfig.getOrCreateDataSource().getConnection()) {
            BordereauFileDates.clearEpochDates(connection);
        } catch (Exception e) {
            // Releasing the claim on failure lets the next ten-minute tick try again.
            epochBordereauDatesCleared.set(false);
            e.printStackTrace();
        }
    }

    /**
     * Fills DATE_EXTRACT for up to 100 recent Firebird BOR rows that lack it, using the
     * bordereau's date_depot_ftp from PostgreSQL. Rows that PostgreSQL has no qualifying date for
     * keep a null value and are picked again on the next call.
     */
    public void insertMissingDateExtract() {
        CompletableFuture.runAsync(() -> {
            Connection postgresConnection = null;
            Statement postgresStatement = null;
            ResultSet postgresResultSet = null;
            PreparedStatement firebirdPreparedStatement = null;
            ResultSet firebirdResultSet = null;
            Connection firebirdConnection = null;
            Statement firebirdStatement = null;
            try {
                // Keeps rows whose centre starts with 1, 2 or 9 and whose NUM characters 5-6
                // compare, as strings, at or above the last two digits of the current year. For
                // example, a year ending in 24 keeps a NUM with "24" or "25" at positions 5-6.
                // FIRST 100 together with NUM DESC takes the highest numbers first.
                String getMissingDateExtractSql = "select first 100 b.NUM from bor b where (centre like '1%' or centre like '2%' or centre like '9%') and substring(num from 5 for 2) >= substring(EXTRACT(YEAR FROM CURRENT_DATE) from 3 for 2) and b.DATE_EXTRACT is null order by b.NUM desc";
                firebirdConnection = firebirdDataSourceConfig.getOrCreateDataSource().getConnection();
                firebirdStatement = firebirdConnection.createStatement();
                firebirdResultSet = firebirdStatement.executeQuery(getMissingDateExtractSql);
                // create a list of date extract
                List<String> bordIds = new ArrayList<>();
                while (firebirdResultSet.next()) {
                    bordIds.add(firebirdResultSet.getString("NUM"));
                }

                // Nothing to look up; an empty IN clause is invalid SQL
                if (bordIds.isEmpty()) {
                    return;
                }

                postgresConnection = openPostgresConnection();
                postgresStatement = postgresConnection.createStatement();
                // join all bordIds with comma
                StringBuilder bordIdsInClause = new StringBuilder();
                // Builds a quoted, comma-separated list. For example, NUM values A and B give
                // 'A','B' inside the IN clause.
                for (String bordId : bordIds) {
                    if (bordIdsInClause.length() > 0) {
                        bordIdsInClause.append(",");
                    }
                    bordIdsInClause.append("'").append(bordId).append("'");
                }

                // Dates on or before 2000-12-31 are left out. Their BOR rows keep a null
                // DATE_EXTRACT and come back on the next call.
                String getDateExtractSql = "SELECT num_bord, date_depot_ftp FROM bordereau WHERE num_bord IN (" + bordIdsInClause.toString() + ") AND date_depot_ftp > '2000-12-31'";
                postgresResultSet = postgresStatement.executeQuery(getDateExtractSql);

                // All updates go in one transaction. Autocommit is switched back on only after a
                // successful commit.
                firebirdConnection.setAutoCommit(false);
                // Without a MATCHING clause, Firebird's UPDATE OR INSERT matches on the table's
                // primary key. An existing row is updated, and a NUM with no row is inserted.
                String insertDateExtractSql = "UPDATE OR INSERT INTO BOR (NUM, DATE_EXTRACT) VALUES (?, ?)";
                firebirdPreparedStatement = firebirdConnection.prepareStatement(insertDateExtractSql);
                while (postgresResultSet.next()) {
                    String numBord = postgresResultSet.getString("num_bord");
                    java.sql.Date dateDepotFtp = postgresResultSet.getDate("date_depot_ftp");
                    firebirdPreparedStatement.setString(1, numBord);
                    firebirdPreparedStatement.setDate(2, dateDepotFtp);
                    firebirdPreparedStatement.addBatch();
                }
                firebirdPreparedStatement.executeBatch();
                firebirdConnection.commit();
                firebirdConnection.setAutoCommit(true);
                System.out.println("Missing date_extract inserted successfully");
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Failed to insert missing date_extract");
            } finally {
                try {
                    if (postgresResultSet != null) {
                        postgresResultSet.close();
                    }
                    if (postgresStatement != null) {
                        postgresStatement.close();
                    }
                    if (postgresConnection != null) {
                        postgresConnection.close();
                    }
                    if (firebirdResultSet != null) {
                        firebirdResultSet.close();
                    }
                    if (firebirdPreparedStatement != null) {
                        firebirdPreparedStatement.close();
                    }
                    if (firebirdConnection != null) {
                        firebirdConnection.close();
                    }
                    if (firebirdStatement != null) {
                        firebirdStatement.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Copies every PostgreSQL beneficiary that has a non-empty first and last name into Firebird.
     * Each row also carries the name of the rank-00 holder of the same insurance number. It is a
     * full copy, run by the startup sequence until the stored flag says it has succeeded.
     */
    public void copyBeneficiaireFromPostgres() {
        CompletableFuture.runAsync(() -> {
            Connection postgresConnection = null;
            Statement postgresStatement = null;
            ResultSet postgresResultSet = null;
            PreparedStatement firebirdPreparedStatement = null;
            Connection firebirdConnection = null;
            try {
                postgresConnection = openPostgresConnection();
                postgresStatement = postgresConnection.createStatement();
                // The LEFT JOIN keeps beneficiaries that have no rank-00 row; their nom_assure and
                // prenom_assure come back null. A rank-00 row joins to itself, so its nom_assure
                // equals its own nom.
                String sql = "SELECT b1.num_assure, b1.rang_ad, b1.nom, b1.prenom, b2.nom AS nom_assure, b2.prenom AS prenom_assure FROM beneficiaire b1 left JOIN beneficiaire b2 ON b1.num_assure = b2.num_assure and b2.rang_ad = '00' WHERE b1.nom <> '' AND b1.prenom <> ''";
                postgresResultSet = postgresStatement.executeQuery(sql);

                firebirdConnection = firebirdDataSourceConfig.getOrCreateDataSource().getConnection();

                firebirdConnection.setAutoCommit(false);
                String insertOrUpdateSql = "UPDATE OR INSERT INTO BENEFICIAIRE (no_assure, rang_ad, nom, prenom, NOM_ASSURE, PRENOM_ASSURE) VALUES (?, ?, ?, ?, ?, ?)";
                firebirdPreparedStatement = firebirdConnection.prepareStatement(insertOrUpdateSql);
                // Commits every 10,000 rows to keep each transaction bounded. For example, 25,000
                // rows commit at 10,000 and 20,000, and the last 5,000 are committed after the
                // loop.
                int batchSize = 10000;
                int count = 0;
                while (postgresResultSet.next()) {
                    String num_assure = postgresResultSet.getString("num_assure");
                    String rang_ad = postgresResultSet.getString("rang_ad");
                    String nom = postgresResultSet.getString("nom");
                    String prenom = postgresResultSet.getString("prenom");
                    String nom_assure = postgresResultSet.getString("nom_assure");
                    String prenom_assure = postgresResultSet.getString("prenom_assure");

                    firebirdPreparedStatement.setString(1, num_assure);
                    firebirdPreparedStatement.setString(2, rang_ad);
                    firebirdPreparedStatement.setString(3, nom);
                    firebirdPreparedStatement.setString(4, prenom);
                    firebirdPreparedStatement.setString(5, nom_assure);
                    firebirdPreparedStatement.setString(6, prenom_assure);
                    firebirdPreparedStatement.addBatch();

                    count++;
                    if (count % batchSize == 0) {
                        firebirdPreparedStatement.executeBatch();
                        firebirdConnection.commit();
                    }
                }


                // Flushes and commits the remainder after the loop. If this is skipped, a total
                // that is not a multiple of 10,000 loses its tail.
                firebirdPreparedStatement.executeBatch();
                firebirdConnection.commit();
                firebirdConnection.setAutoCommit(true);
                // Written only after everything is committed. If the copy fails part way, the
                // chunks already committed stay, the flag is not set, and the whole copy runs
                // again at the next start; UPDATE OR INSERT then overwrites rows rather than
                // adding them twice.
                appChifaMdbService.storeConfig("beneficiaire_copied", "1");
                System.out.println("Beneficiaire Copied Successfully");

            } catch (Exception e) {
                e.printStackTrace();
                // ControlsFX notifications are JavaFX controls, so they are built on the FX thread
                // through Platform.runLater and not on this pool thread.
                Platform.runLater(() -> {
                    Notifications.create()
                            .text("Failed to copy Beneficiaire")
                            .showError();
                });
            } finally {
                try {
                    if (postgresResultSet != null) {
                        postgresResultSet.close();
                    }
                    if (postgresStatement != null) {
                        postgresStatement.close();
                    }
                    if (postgresConnection != null) {
                        postgresConnection.close();
                    }
                    if (firebirdPreparedStatement != null) {
                        firebirdPreparedStatement.close();
                    }
                    if (firebirdConnection != null) {
                        firebirdConnection.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fires at second 0, minute 0 of every sixth hour, and is also called by the startup sequence.
     * It replaces the whole Firebird CENTRE table with PostgreSQL's centres.
     */
    @Scheduled(cron = "0 0 */6 * * *")
    public void syncCenterTable() {

        System.out.println("start sync center table");

        CompletableFuture.runAsync(() -> {
            Connection postgresConnection = null;
            Statement postgresStatement = null;
            ResultSet postgresResultSet = null;
            PreparedStatement firebirdPreparedStatement = null;
            Connection firebirdConnection = null;
            Statement firebirdStatement = null;
            ResultSet firebirdResultSet = null;
            try {
                postgresConnection = openPostgresConnection();
                postgresStatement = postgresConnection.createStatement();

                // Only the first parametre row is used. With no row, codeOfficine stays null and
                // every inserted centre gets a null CODE_OFFICINE.
                String codeOfficineSql = "SELECT code_ps FROM parametre";
                // This result set comes from the same Statement as the centre query below. It is
                // closed before that query runs, which would otherwise close it implicitly under
                // JDBC rules.
                ResultSet codeOfficineResultSet = postgresStatement.executeQuery(codeOfficineSql);
                String codeOfficine = null;
                if (codeOfficineResultSet.next()) {
                    codeOfficine = codeOfficineResultSet.getString("code_ps");
                }
                codeOfficineResultSet.close();

                // Fetch code_centre and num_bord from the centre table
                String sql = "SELECT code_centre, num_bord FROM centre";
                postgresResultSet = postgresStatement.executeQuery(sql);

                firebirdConnection = firebirdDataSourceConfig.getOrCreateDataSource().getConnection();
                // The DELETE and all inserts share this transaction. Other Firebird transactions
                // see the table replaced only at commit, never empty part way through.
                firebirdConnection.setAutoCommit(false);

                String removeAllItemsFromCenter = "DELETE FROM CENTRE";
                firebirdStatement = firebirdConnection.createStatement();
                firebirdStatement.executeUpdate(removeAllItemsFromCenter);
                // Prepare the insert statement for Firebird
                String insertOrUpdateSql = "INSERT INTO CENTRE (CODE_CP, EN_COURS, CODE_OFFICINE, IN_BOR) VALUES (?, ?, ?, null)";
                firebirdPreparedStatement = firebirdConnection.prepareStatement(insertOrUpdateSql);

                while (postgresResultSet.next()) {
                    String code_centre = postgresResultSet.getString("code_centre");
                    String num_bord = postgresResultSet.getString("num_bord");

                    firebirdPreparedStatement.setString(1, code_centre);
                    firebirdPreparedStatement.setString(2, num_bord);
                    firebirdPreparedStatement.setString(3, codeOfficine);
                    firebirdPreparedStatement.addBatch();
                }

                firebirdPreparedStatement.executeBatch();
                firebirdConnection.commit();
                firebirdConnection.setAutoCommit(true);
                System.out.println("Center Table Synced Successfully");

            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> {
                    Notifications.create()
                            .text("Failed to sync Center Table")
                            .showError();
                });
            } finally {
                closePostgresConnection(postgresConnection, postgresStatement, postgresResultSet);
                try {
                    if (firebirdResultSet != null) {
                        firebirdResultSet.close();
                    }
                    if (firebirdStatement != null) {
                        firebirdStatement.close();
                    }
                    if (firebirdPreparedStatement != null) {
                        firebirdPreparedStatement.close();
                    }
                    if (firebirdConnection != null) {
                        firebirdConnection.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }


        });
    }

    /**
     * Used by every PostgreSQL access in this class, including isUp. Each call also runs the
     * watcher start step. A RuntimeException from that step is printed and swallowed, so the
     * caller still gets its connection.
     */
    private Connection openPostgresConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(URL, POSTGRES_USER, POSTGRES_PASSWORD);
        try {
            startWatchersAfterFirstPostgresConnection(connection);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return connection;
    }

    /**
     * Starts watchers on the signed-files folder of each PostgreSQL centre, and on each centre's
     * current bordereau subfolder. The pass goes ahead only when the lifecycle's
     * activateAfterFirstPostgresConnection returns true for the normalised absolute path.
     */
    private void startWatchersAfterFirstPostgresConnection(Connection postgresConnection) {
        Path cnasSignedPath = Paths.get(MyUtil.getCnasSignedPath()).toAbsolutePath().normalize();
        if (!watcherLifecycle.activateAfterFirstPostgresConnection(cnasSignedPath)) {
            return;
        }

        // It borrows the caller's connection and does not close it. Only the statement and result
        // sets opened here are closed.
        try (Statement postgresStatement = postgresConnection.createStatement()) {
            String codeOfficine = null;
            try (ResultSet codeOfficineResultSet = postgresStatement.executeQuery("SELECT code_ps FROM parametre")) {
                if (codeOfficineResultSet.next()) {
                    codeOfficine = codeOfficineResultSet.getString("code_ps");
                }
            }

            // For centre C1, code_ps P and num_bord B, this watches <signed>/C1 and
            // <signed>/C1/C1_P_B. The second folder is skipped when either the officine code or
            // num_bord is null.
            try (ResultSet centreResultSet = postgresStatement.executeQuery("SELECT code_centre, num_bord FROM centre")) {
                while (centreResultSet.next()) {
                    String codeCentre = centreResultSet.getString("code_centre");
                    String numBord = centreResultSet.getString("num_bord");
                    // Blank codes are skipped, because resolving an empty name would point back at
                    // the signed root itself.
                    if (codeCentre == null || codeCentre.trim().isEmpty()) {
                        continue;
                    }

                    Path centrePath = cnasSignedPath.resolve(codeCentre);
                    // Folders that do not exist are skipped inside startCnasSignedWatcher, so
                    // centres without files cost nothing here.
                    startCnasSignedWatcher(centrePath);

                    if (codeOfficine != null && numBord != null) {
                        startCnasSignedWatcher(centrePath.resolve(codeCentre + "_" + codeOfficine + "_" + numBord));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // In finally, so bordereau watching starts even when the parametre or centre query
            // fails.
            cnasSignedService.startWatchingCurrentBords();
        }
    }

    /**
     * Starts one CnasSignedWatcher thread for a folder. It does nothing unless the lifecycle says
     * watching is active and the path is an existing directory. The watcher gets this service as a
     * callback.
     */
    public void startCnasSignedWatcher(Path directory) {
        if (!watcherLifecycle.isWatchingActive() || !Files.isDirectory(directory)) {
            return;
        }

        try {
            CnasSignedWatcher cnasSignedWatcher = new CnasSignedWatcher(directory, this);
            // The thread is named after the folder's last segment, for example
            // cnas-signed-watcher-C1, so thread dumps show which folder it watches.
            Thread watcherThread = new Thread(cnasSignedWatcher, "cnas-signed-watcher-" + directory.getFileName());
            watcherThread.start();
        } catch (IllegalArgumentException | NoSuchFileException ignored) {
            // Invalid or missing directories are skipped silently.
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the result set, then the statement, then the connection, skipping nulls. Callers pass
     * nulls to close just one result set. A SQLException is printed, not thrown.
     */
    private void closePostgresConnection(Connection connection, Statement statement, ResultSet resultSet) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
            if (statement != null) {
                statement.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Copies one facture, its details, beneficiary and fin droit data from PostgreSQL to Firebird
    public void copyFactureFromPostgres(String num_facture) {
        System.out.println("Entering copyFactureFromPostgres with num_facture: " + num_facture);
        // The copy runs on the common pool, so this method returns before any data moves. Its only
        // trace afterwards is the console output and the push notifications.
        CompletableFuture.runAsync(() -> {

            try {
                // Every single-facture copy waits 3 seconds before it opens any connection. An
                // interrupt is printed and the copy goes ahead at once.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            System.out.println("Inside CompletableFuture.runAsync");
            Connection postgresConnection = null;
            Statement postgresStatement = null;
            ResultSet postgresResultSet = null;
            ResultSet detailFactResultSet = null;
            PreparedStatement firebirdPreparedStatement = null;
            Connection firebirdConnection = null;
            try {
                postgresConnection = openPostgresConnection();
                // The detail lines are read first. When readIfWithinLimit returns null, the method
                // returns before anything is written, so the facture gets neither a header,
                // beneficiary rows nor fin droit rows.
                detailFactResultSet = PostgresInvoiceDetails.readIfWithinLimit(postgresConnection, num_facture);
                if (detailFactResultSet == null) {
                    return;
                }
                postgresStatement = postgresConnection.createStatement();
                String sql = "SELECT * FROM facture WHERE num_fact = ?";
                PreparedStatement factureStatement = postgresConnection.prepareStatement(sql);
                factureStatement.setString(1, num_facture);
                // The facture number is bound as a parameter here, while the beneficiary query
                // below is built as a string and run on postgresStatement.
                postgresResultSet = factureStatement.executeQuery();

                firebirdConnection = firebirdDataSourceConfig.getOrCreateDataSource().getConnection();
                firebirdConnection.setAutoCommit(false);

                // These hold the last facture row read and feed the beneficiary, detail and fin
                // droit steps that follow. If several rows matched, the values of the last one
                // win.
                String num_assure = null;
                String rang_ad = null;
                java.sql.Date date_fin_droit = null;
                java.sql.Date date_fin_droit_benef = null;
                String num_bor = null;
                String centreCode = null;
                ArrayList<String> medicamentIds = new ArrayList<>();
                while (postgresResultSet.next()) {

                    // The header statement is prepared again for each row. Unlike the bulk copies
                    // it has 17 parameters, because MONT_MUT is included here.
                    String insertOrUpdateSql = "UPDATE OR INSERT INTO ENTETEFACT (N_FACTURE, N_BOURDEREAU, TYPE_MAJ, CENTRE, SPECIALITE, N_ASSURE, RANG_AD, TYPE_CONSULT, DATE_FACTURE, DATE_SOIN, MONT_OFF, MONT_ASS, MAJ_FACT,  MT_MAJ, MONT_MUT, TEMP_SIGNATURE, PRESCRIPTEUR) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    firebirdPreparedStatement = firebirdConnection.prepareStatement(insertOrUpdateSql);

                    num_assure = postgresResultSet.getString("num_assure");
                    rang_ad = postgresResultSet.getString("rang_ad");
                    num_bor = postgresResultSet.getString("num_bord");
                    centreCode = postgresResultSet.getString("code_centre");
                    date_fin_droit = postgresResultSet.getDate("date_fin_droit");
                    date_fin_droit_benef = postgresResultSet.getDate("date_fin_droit_benef");

                    firebirdPreparedStatement.setString(1, postgresResultSet.getString("num_fact"));
                    firebirdPreparedStatement.setString(2, num_bor);
                    firebirdPreparedStatement.setString(3, postgresResultSet.getString("type_maj"));
                    firebirdPreparedStatement.setString(4, centreCode);
                    firebirdPreparedStatement.setString(5, postgresResultSet.getString("code_sp"));
                    firebirdPreparedStatement.setString(6, postgresResultSet.getString("num_assure"));
                    firebirdPreparedStatement.setString(7, postgresResultSet.getString("rang_ad"));
                    firebirdPreparedStatement.setString(8, postgresResultSet.getString("type_consult"));
                    firebirdPreparedStatement.setDate(9, postgresResultSet.getDate("date_fact"));
                    firebirdPreparedStatement.setDate(10, postgresResultSet.getDate("date_soin"));
                    firebirdPreparedStatement.setDouble(11, postgresResultSet.getDouble("mont_off"));
                    firebirdPreparedStatement.setDouble(12, postgresResultSet.getDouble("mont_as"));
                    firebirdPreparedStatement.setDouble(13, postgresResultSet.getDouble("mont_maj_fae"));
                    firebirdPreparedStatement.setDouble(14, postgresResultSet.getDouble("mont_maj"));
                    firebirdPreparedStatement.setDouble(15, postgresResultSet.getDouble("mont_mut"));
                    // Read as a Timestamp, date_fact keeps its time of day for TEMP_SIGNATURE.
                    // Parameter 9 stores the date part only.
                    firebirdPreparedStatement.setTimestamp(16, postgresResultSet.getTimestamp("date_fact"));
                    firebirdPreparedStatement.setString(17, postgresResultSet.getString("prescripteur"));

                    firebirdPreparedStatement.addBatch();
                }
                firebirdPreparedStatement.executeBatch();

                String assureSql = "SELECT b2.num_assure, b2.rang_ad, b2.nom, b2.prenom,b1.nom AS nom_assure, b1.prenom AS prenom_assure FROM beneficiaire b1 INNER JOIN beneficiaire b2 ON b1.num_assure = b2.num_assure WHERE b1.num_assure = '" + num_assure + "' AND b1.rang_ad = '00'";
                // This second assignment replaces the query above, so only this one runs. It
                // fetches the facture's own beneficiary with the rank-00 holder's name, and skips
                // the row when either name is empty.
                assureSql = "SELECT b1.num_assure, b1.rang_ad, b1.nom, b1.prenom, b2.nom AS nom_assure, b2.prenom AS prenom_assure FROM beneficiaire b1 left JOIN beneficiaire b2 ON b1.num_assure = b2.num_assure and b2.rang_ad = '00' WHERE b1.num_assure = '" + num_assure + "' " + "AND b1.rang_ad = '" + rang_ad + "' AND b1.nom <> '' AND b1.prenom <> ''";
                ResultSet assureResultSet = postgresStatement.executeQuery(assureSql);
                while (assureResultSet.next()) {
                    String insertOrUpdateAssureSql = "UPDATE OR INSERT INTO BENEFICIAIRE (NO_ASSURE, RANG_AD, NOM, PRENOM, NOM_ASSURE, PRENOM_ASSURE) VALUES (?, ?, ?, ?, ?, ?)";
                    PreparedStatement firebirdAssurePreparedStatement = firebirdConnection.prepareStatement(insertOrUpdateAssureSql);
                    firebirdAssurePreparedStatement.setString(1, assureResultSet.getString("num_assure"));
                    firebirdAssurePreparedStatement.setString(2, assureResultSet.getString("rang_ad"));
                    firebirdAssurePreparedStatement.setString(3, assureResultSet.getString("nom"));
                    firebirdAssurePreparedStatement.setString(4, assureResultSet.getString("prenom"));
                    firebirdAssurePreparedStatement.setString(5, assureResultSet.getString("nom_assure"));
                    firebirdAssurePreparedStatement.setString(6, assureResultSet.getString("prenom_assure"));
                    firebirdAssurePreparedStatement.addBatch();
                    // Each beneficiary row is executed as soon as it is added. Nothing is
                    // committed until the single commit further down.
                    firebirdAssurePreparedStatement.executeBatch();
                }
                assureResultSet.close();

                // Each detail line gets a newly prepared statement. Its parameters are set out of
                // order, but all 14 are set before addBatch.
                while (detailFactResultSet.next()) {
                    String insertOrUpdateSql = "UPDATE OR INSERT INTO DETAIL_FACT (N_FACTURE, N_ENREGISTREMENT, MONT , QUANT, PRIX, MONT_ASS,MONT_PHARM, MAJ_LOCAL, N_ENR_PRESCRI, MAJ_SUB, DUREE_TRAIT, TARIF, POSOLOGIE, N_BOURDEREAU) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    firebirdPreparedStatement = firebirdConnection.prepareStatement(insertOrUpdateSql);

                    firebirdPreparedStatement.setString(1, detailFactResultSet.getString("num_fact"));
                    firebirdPreparedStatement.setString(2, detailFactResultSet.getString("num_enr"));
                    firebirdPreparedStatement.setString(9, detailFactResultSet.getString("num_enr_prescrit"));
                    firebirdPreparedStatement.setString(13, detailFactResultSet.getString("posologie"));
                    // N_BOURDEREAU comes from the header's num_bord, not from the detail row.
                    firebirdPreparedStatement.setString(14, num_bor);

                    firebirdPreparedStatement.setInt(4, detailFactResultSet.getInt("qte"));
                    firebirdPreparedStatement.setInt(11, detailFactResultSet.getInt("duree_trait"));

                    firebirdPreparedStatement.setDouble(3, detailFactResultSet.getDouble("mont"));
                    firebirdPreparedStatement.setDouble(5, detailFactResultSet.getDouble("ppa"));
                    firebirdPreparedStatement.setDouble(6, detailFactResultSet.getDouble("mont_as"));
                    firebirdPreparedStatement.setDouble(7, detailFactResultSet.getDouble("mont_pharm"));
                    firebirdPreparedStatement.setDouble(8, detailFactResultSet.getDouble("maj_local"));
                    firebirdPreparedStatement.setDouble(10, detailFactResultSet.getDouble("maj_sub"));
                    firebirdPreparedStatement.setDouble(12, detailFactResultSet.getDouble("tarif_ref"));

                    firebirdPreparedStatement.addBatch();
                    firebirdPreparedStatement.executeBatch();

                    // Accumulate medicament ID for the notifications
                    String numEnr = detailFactResultSet.getString("num_enr");
                    // Duplicates are kept in this list. The count check later trims and
                    // de-duplicates it, while the IN list of the psycho check does not need it.
                    if (numEnr != null) {
                        medicamentIds.add(numEnr);
                    }
                }


                //----------------------------------------- Sync Assure fin droit ---------------------------------------//
                String insertFinDroit = "UPDATE OR INSERT INTO ASSURE (N_ASSURE, RANG_AD, FIN_DROIT) VALUES (?, ?, ?)";
                // The holder's end date is always written under rank "00". A beneficiary's own
                // rank gets a second row only when it is not "00". For example, rang_ad "02" with
                // both dates set writes (num, "00", date_fin_droit) and (num, "02",
                // date_fin_droit_benef).
                firebirdPreparedStatement = firebirdConnection.prepareStatement(insertFinDroit);
                if (date_fin_droit != null) {
                    firebirdPreparedStatement.setString(1, num_assure);
                    firebirdPreparedStatement.setString(2, "00");
                    firebirdPreparedStatement.setDate(3, date_fin_droit);
                    firebirdPreparedStatement.addBatch();
                    firebirdPreparedStatement.executeBatch();
                }
                if (!Objects.equals(rang_ad, "00") && date_fin_droit_benef != null) {
                    // Insert the data into Firebird
                    firebirdPreparedStatement.setString(1, num_assure);
                    firebirdPreparedStatement.setString(2, rang_ad);
                    firebirdPreparedStatement.setDate(3, date_fin_droit_benef);
                    firebirdPreparedStatement.addBatch();
                    firebirdPreparedStatement.executeBatch();
                }
                // With autocommit off, this one commit covers the header, beneficiary, detail and
                // fin droit writes. The executeBatch calls before it sent the rows but did not
                // commit them.
                firebirdConnection.commit();
                firebirdConnection.setAutoCommit(true);
                System.out.println("Facture Copied Successfully");
                // Both checks run after the commit on this pool thread. Each one only queues its
                // push call on the FX thread.
                sendPsycoPushNotification(medicamentIds, num_facture);
                sendMoreThanTenMedicationsPushNotification(medicamentIds, num_facture, centreCode);

            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Failed to copy Facture");
            } finally {
                // The detail result set is closed on its own, because closePostgresConnection
                // takes only one result set.
                closePostgresConnection(null, null, detailFactResultSet);
                closePostgresConnection(postgresConnection, postgresStatement, postgresResultSet);
                try {
                    if (firebirdPreparedStatement != null) {
                        firebirdPreparedStatement.close();
                    }
                    if (firebirdConnection != null) {
                        firebirdConnection.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a push notification when the highest PSYCHOTROPE value among the facture's medicaments
     * is 1 or 3. For example, values 0, 3 and 1 give max 3, and "3" is sent with the facture
     * number. Other values, or no match, send nothing.
     */
    private void sendPsycoPushNotification(ArrayList<String> medicamentIds, String factureNumber) {
        if (medicamentIds == null || medicamentIds.isEmpty()) {
            return;
        }

        // Reads the medicament table from Firebird, not PostgreSQL, through its own connection
        // from the data source.
        try (Connection connection = firebirdDataSourceConfig.getOrCreateDataSource().getConnection()) {
            // Build a query to get the maximum psycho value among all medications in this facture
            String inClause = medicamentIds.stream()
                    .map(id -> "'" + id + "'")
                    .collect(Collectors.joining(","));
            
            String sql = "SELECT MAX(m.PSYCHOTROPE) as max_psycho FROM medicament m " +
                    "WHERE m.N_ENREGISTREMENT IN (" + inClause + ")";
            
            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                
                if (rs.next()) {
                    // MAX over no matching rows still returns one row holding NULL, and getInt
                    // turns that into 0, which sends nothing.
                    int maxPsycho = rs.getInt("max_psycho");
                    
                    // Only for psycho level 1 or 3
                    if (maxPsycho == 1 || maxPsycho == 3) {
                        Platform.runLater(() -> {
                            PushNotifications.getInstance().sendFacturePsycoPassed(String.valueOf(maxPsycho), factureNumber);
                        });

                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a push notification when the facture has more than 10 distinct medicament numbers
     * after trimming, dropping null and blank ones. For example, 11 entries where "A" and "A "
     * both appear trim to 10 distinct numbers, and nothing is sent.
     */
    private void sendMoreThanTenMedicationsPushNotification(ArrayList<String> medicamentIds, String factureNumber, String centreCode) {
        if (medicamentIds == null || medicamentIds.isEmpty()) {
            return;
        }

        if (factureNumber == null || factureNumber.trim().isEmpty()) {
            return;
        }

        int distinctMedicationCount = (int) medicamentIds.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .distinct()
                .count();

        // Exactly 10 distinct numbers is not enough; at least 11 are needed.
        if (distinctMedicationCount <= 10) {
            return;
        }

        String normalizedFactureNumber = factureNumber.trim();
        // The label and the trimmed number are worked out here, so the lambda queued for the FX
        // thread only captures final values.
        String centreLabel = getFactureCentreLabel(centreCode);
        Platform.runLater(() ->
                PushNotifications.getInstance().sendFactureMoreThanTenMedications(
                        normalizedFactureNumber,
                        distinctMedicationCount,
                        centreLabel));
    }

    /**
     * Maps a centre code to a fixed label using the first character after trimming. For example, "
     * 21" trims to "21", and its '2' selects the second label. A blank or null code, or any other
     * first character, gives an empty string.
     */
    private String getFactureCentreLabel(String centreCode) {
        if (centreCode == null || centreCode.trim().isEmpty()) {
            return "";
        }

        switch (centreCode.trim().charAt(0)) {
            case '1':
                return "CNAS";
            case '2':
                return "CASNOS";
            case '8':
                return "PHARMNOS";
            case '9':
                return "Hors Chifa";
            default:
                return "";
        }
    }

    /**
     * Shows the newest DATE_FACTURE in ENTETEFACT as an information notification. Only the first
     * row of the descending sort is read, and an empty table shows nothing.
     */
    public void queryLastFactureDate() {
        CompletableFuture.runAsync(() -> {
            String sql = "SELECT DATE_FACTURE FROM ENTETEFACT ORDER BY DATE_FACTURE DESC";
            try (Connection connection = firebirdDataSourceConfig.getOrCreateDataSource().getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(sql);
                 ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    String date = resultSet.getString("DATE_FACTURE");
                    Platform.runLater(() -> {
                        Notifications.create()
                                .text(date)
                                .showInformation();
                    });
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }


        });
    }

    // Copies PostgreSQL factures dated on or after the newest local facture date.
    public void copyFactureFromLastDate() {
        CompletableFuture.runAsync(() -> {
            // Returns the newest local DATE_FACTURE and how many headers share it. For example,
            // three headers on that newest day give count_facture 3. An empty table gives max_date
            // null and count 0.
            String lastFactureDateSql = "select count(*) as count_facture, max(e.DATE_FACTURE) as max_date from ENTETEFACT e where e.DATE_FACTURE >= (       SELECT max(e.DATE_FACTURE) FROM ENTETEFACT e )";
            // Using >= re-reads the whole newest day, so factures added later that day are caught.
            // UPDATE OR INSERT overwrites the headers already present instead of duplicating them.
            String copyFactureSql = "SELECT * FROM facture WHERE date_fact >= ? ORDER BY date_fact ASC";
            String copyAllFacturesSql = "SELECT * FROM facture ORDER BY date_fact ASC";

            Connection postgresConnection = null;
            PreparedStatement copyFactureStmt = null;
            ResultSet factureResultSet = null;
            ResultSet detailFactResultSet = null;
            PreparedStatement firebirdPreparedStatement = null;
            PreparedStatement detailFirebirdPreparedStatement = null;
            Connection firebirdConnection = null;
            PreparedStatement lastFactureDateStmt = null;
            ResultSet lastFactureDateResultSet = null;
            try {
                firebirdConnection = firebirdDataSourceConfig.getOrCreateDataSource().getConnection();
                lastFactureDateStmt = firebirdConnection.prepareStatement(lastFactureDateSql);
                lastFactureDateResultSet = lastFactureDateStmt.executeQuery();
                java.sql.Date lastFactureDate = null;
                int countFacture = 0;
                if (lastFactureDateResultSet.next()) {
                    lastFactureDate = lastFactureDateResultSet.getDate("max_date");
                    countFacture = lastFactureDateResultSet.getInt("count_facture");
                }

                postgresConnection = openPostgresConnection();
                // The PostgreSQL JDBC driver streams rows in setFetchSize chunks only when
                // autocommit is off. Without this line the whole facture table could be loaded
                // into memory at once.
                postgresConnection.setAutoCommit(false);

                // Prepare statement based on whether we have a last facture date
                if (lastFactureDate != null) {
                    copyFactureStmt = postgresConnection.prepareStatement(copyFactureSql);
                    copyFactureStmt.setDate(1, lastFactureDate);
                } else {
                    // With no dated local facture, every PostgreSQL facture is copied.
                    copyFactureStmt = postgresConnection.prepareStatement(copyAllFacturesSql);
                }
                // Rows are fetched from PostgreSQL 200 at a time while the loop reads them.
                copyFactureStmt.setFetchSize(200);
                factureResultSet = copyFactureStmt.executeQuery();

                // The bulk header insert has no MONT_MUT, so TEMP_SIGNATURE is parameter 15 here,
                // not 16 as in copyFactureFromPostgres.
                String insertOrUpdateFactureSql = "UPDATE OR INSERT INTO ENTETEFACT (N_FACTURE, N_BOURDEREAU, TYPE_MAJ, CENTRE, SPECIALITE, N_ASSURE, RANG_AD, TYPE_CONSULT, DATE_FACTURE, DATE_SOIN, MONT_OFF, MONT_ASS, MAJ_FACT,  MT_MAJ, TEMP_SIGNATURE, PRESCRIPTEUR) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                String insertOrUpdateDetailFactSql = "UPDATE OR INSERT INTO DETAIL_FACT (N_FACTURE, N_ENREGISTREMENT, MONT, QUANT, PRIX, MONT_ASS, MONT_PHARM, MAJ_LOCAL, N_ENR_PRESCRI, MAJ_SUB, DUREE_TRAIT, TARIF, POSOLOGIE, N_BOURDEREAU) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                firebirdPreparedStatement = firebirdConnection.prepareStatement(insertOrUpdateFactureSql);
                detailFirebirdPreparedStatement = firebirdConnection.prepareStatement(insertOrUpdateDetailFactSql);

                // Batches are flushed every 200 copied factures. For example, 450 factures flush
                // at 200 and 400, and the last 50 go after the loop. Skipped factures are not
                // counted, and one facture can add many detail rows to its batch.
                int batchSize = 200;
                int count = 0;

                while (factureResultSet.next()) {
                    String num_fact = factureResultSet.getString("num_fact");
                    // Details are read on the same PostgreSQL connection while the facture cursor
                    // stays open. A null result drops the facture entirely, header included.
                    detailFactResultSet = PostgresInvoiceDetails.readIfWithinLimit(postgresConnection, num_fact);
                    if (detailFactResultSet == null) {
                        continue;
                    }
                    String num_bord = factureResultSet.getString("num_bord");

                    firebirdPreparedStatement.setString(1, num_fact);
                    firebirdPreparedStatement.setString(2, num_bord);
                    firebirdPreparedStatement.setString(3, factureResultSet.getString("type_maj"));
                    firebirdPreparedStatement.setString(4, factureResultSet.getString("code_centre"));
                    firebirdPreparedStatement.setString(5, factureResultSet.getString("code_sp"));
                    firebirdPreparedStatement.setString(6, factureResultSet.getString("num_assure"));
                    firebirdPreparedStatement.setString(7, factureResultSet.getString("rang_ad"));
                    firebirdPreparedStatement.setString(8, factureResultSet.getString("type_consult"));
                    firebirdPreparedStatement.setDate(9, factureResultSet.getDate("date_fact"));
                    firebirdPreparedStatement.setDate(10, factureResultSet.getDate("date_soin"));
                    firebirdPreparedStatement.setDouble(11, factureResultSet.getDouble("mont_off"));
                    firebirdPreparedStatement.setDouble(12, factureResultSet.getDouble("mont_as"));
                    firebirdPreparedStatement.setDouble(13, factureResultSet.getDouble("mont_maj_fae"));
                    firebirdPreparedStatement.setDouble(14, factureResultSet.getDouble("mont_maj"));
                    firebirdPreparedStatement.setTimestamp(15, factureResultSet.getTimestamp("date_fact"));
                    firebirdPreparedStatement.setString(16, factureResultSet.getString("prescripteur"));

                    firebirdPreparedStatement.addBatch();

                    while (detailFactResultSet.next()) {
                        detailFirebirdPreparedStatement.setString(1, num_fact);
                        detailFirebirdPreparedStatement.setString(2, detailFactResultSet.getString("num_enr"));
                        detailFirebirdPreparedStatement.setDouble(3, detailFactResultSet.getDouble("mont"));
                        detailFirebirdPreparedStatement.setInt(4, detailFactResultSet.getInt("qte"));
                        detailFirebirdPreparedStatement.setDouble(5, detailFactResultSet.getDouble("ppa"));
                        detailFirebirdPreparedStatement.setDouble(6, detailFactResultSet.getDouble("mont_as"));
                        detailFirebirdPreparedStatement.setDouble(7, detailFactResultSet.getDouble("mont_pharm"));
                        detailFirebirdPreparedStatement.setDouble(8, detailFactResultSet.getDouble("maj_local"));
                        detailFirebirdPreparedStatement.setString(9, detailFactResultSet.getString("num_enr_prescrit"));
                        detailFirebirdPreparedStatement.setDouble(10, detailFactResultSet.getDouble("maj_sub"));
                        detailFirebirdPreparedStatement.setInt(11, detailFactResultSet.getInt("duree_trait"));
                        detailFirebirdPreparedStatement.setDouble(12, detailFactResultSet.getDouble("tarif_ref"));
                        detailFirebirdPreparedStatement.setString(13, detailFactResultSet.getString("posologie"));
                        detailFirebirdPreparedStatement.setString(14, num_bord);

                        detailFirebirdPreparedStatement.addBatch();
                    }
                    detailFactResultSet.close();
                    // Nulling the variable means the finally block closes only a detail result set
                    // that an exception left open.
                    detailFactResultSet = null;

                    count++;
                    if (count % batchSize == 0) {
                        firebirdPreparedStatement.executeBatch();
                        detailFirebirdPreparedStatement.executeBatch();
                    }
                }

                firebirdPreparedStatement.executeBatch();
                detailFirebirdPreparedStatement.executeBatch();
                System.out.println("Factures Copied Successfully from Last Date");

                // If countFacture <= 200, sync beneficiary names for all factures from lastFactureDate
                if (countFacture <= 200) {
                    // The INNER JOIN needs a beneficiary row for the facture's own rank, and the
                    // LEFT JOIN adds the holder's name when one exists. DISTINCT turns several
                    // factures for the same person into one row.
                    try (PreparedStatement namesStmt = postgresConnection.prepareStatement(
                            "SELECT DISTINCT f.num_assure, f.rang_ad, b.nom, b.prenom, " +
                                    "a.nom AS nom_assure, a.prenom AS prenom_assure " +
                                    "FROM facture f " +
                                    "INNER JOIN beneficiaire b ON f.num_assure = b.num_assure AND f.rang_ad = b.rang_ad " +
                                    "LEFT JOIN beneficiaire a ON f.num_assure = a.num_assure AND a.rang_ad = '00' " +
                                    "WHERE f.date_fact >= ?"
                    )) {
                        namesStmt.setDate(1, lastFactureDate);
                        // This result set is not in the try-with-resources. Closing namesStmt at
                        // the end of the block closes it under JDBC rules.
                        ResultSet namesRS = namesStmt.executeQuery();

                        String insertSql = "UPDATE OR INSERT INTO BENEFICIAIRE (NO_ASSURE, RANG_AD, NOM, PRENOM, NOM_ASSURE, PRENOM_ASSURE) VALUES (?, ?, ?, ?, ?, ?)";
                        try (PreparedStatement fbNamesStmt = firebirdConnection.prepareStatement(insertSql)) {

                            while (namesRS.next()) {
                                fbNamesStmt.setString(1, namesRS.getString("num_assure"));
                                fbNamesStmt.setString(2, namesRS.getString("rang_ad"));
                                fbNamesStmt.setString(3, namesRS.getString("nom"));
                                fbNamesStmt.setString(4, namesRS.getString("prenom"));
                                fbNamesStmt.setString(5, namesRS.getString("nom_assure"));
                                fbNamesStmt.setString(6, namesRS.getString("prenom_assure"));
                                fbNamesStmt.addBatch();
                            }

                            fbNamesStmt.executeBatch();
                            System.out.println("Beneficiary names copied successfully for recent factures");
                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                        // Don't throw the exception to allow the main copy procedure to continue
                        System.err.println("Failed to copy beneficiary names");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> {
                    Notifications.create()
                            .text("Failed to copy Factures from Last Date")
                            .showError();
                });
            } finally {
                closePostgresConnection(postgresConnection, copyFactureStmt, factureResultSet);
                closePostgresConnection(null, null, detailFactResultSet);
                try {
                    if (lastFactureDateResultSet != null) {
                        lastFactureDateResultSet.close();
                    }
                    if (lastFactureDateStmt != null) {
                        lastFactureDateStmt.close();
                    }
                    if (firebirdPreparedStatement != null) {
                        firebirdPreparedStatement.close();
                    }
                    if (detailFirebirdPreparedStatement != null) {
                        detailFirebirdPreparedStatement.close();
                    }
                    if (firebirdConnection != null) {
                        firebirdConnection.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Copies PostgreSQL bordereaux whose id_bord is above the last_id stored in the Firebird
     * CONFIG table into BOR, then stores the highest id copied. The rows and the new last_id are
     * committed together.
     */
    public void copyBordFromLastId() {
        CompletableFuture.runAsync(() -> {
            Connection postgresConnection = null;
            Statement postgresStatement = null;
            ResultSet postgresResultSet = null;
            PreparedStatement firebirdPreparedStatement = null;
            Connection firebirdConnection = null;
            Connection borCheckConnection = null;
            try {
                boolean errorInBorTable = false;
                borCheckConnection = firebirdDataSourceConfig.getOrCreateDataSource().getConnection();
                // Finds centres whose EN_COURS bordereau has no BOR row. For example, EN_COURS X
                // with no BOR row for NUM X returns one row.
                String queryCurrentIds = "select en.EN_COURS, b.NUM from (select EN_COURS from centre where EN_COURS is not null) en left join bor b on en.EN_COURS = b.NUM where b.NUM is null";
                PreparedStatement queryCurrentIdsDoesNotExistInBor = borCheckConnection.prepareStatement(queryCurrentIds);
                ResultSet currentIdsResultSet = queryCurrentIdsDoesNotExistInBor.executeQuery();

                if (currentIdsResultSet.next()) {
                    // Any missing current bordereau forces lastId to stay 0, so every PostgreSQL
                    // bordereau is copied again and the missing rows are restored.
                    errorInBorTable = true;
                }


                int lastId = 0;
                firebirdConnection = firebirdDataSourceConfig.getOrCreateDataSource().getConnection();
                if (!errorInBorTable) {
                    String queryLastId = "SELECT VALUE_CONFIG FROM CONFIG WHERE KEY_CONFIG = 'last_id'";
                    PreparedStatement queryLastIdPreparedStatement = firebirdConnection.prepareStatement(queryLastId);
                    ResultSet resultSet = queryLastIdPreparedStatement.executeQuery();
                    if (resultSet.next()) {
                        // VALUE_CONFIG is read with getInt. With no last_id row, lastId stays 0
                        // and a full copy runs.
                        lastId = resultSet.getInt("VALUE_CONFIG");
                    }
                }
                postgresConnection = openPostgresConnection();
                postgresStatement = postgresConnection.createStatement();

                // The CASE turns the 1900-01-01 date into NULL. Rows without a centre, or with a
                // null or empty number, are skipped. Ordering by id_bord makes the last row read
                // the highest id.
                String sql = "SELECT id_bord, num_bord, code_centre,       CASE            WHEN date_depot_ftp = '1900-01-01' THEN NULL            ELSE date_depot_ftp        END AS date_depot_ftp FROM bordereau WHERE code_centre is not null  AND num_bord is not null  AND num_bord <> '' AND id_bord > " + lastId + " ORDER BY id_bord";
                postgresResultSet = postgresStatement.executeQuery(sql);

                firebirdConnection.setAutoCommit(false);

                // Prepare the insert statement for Firebird
                String insertOrUpdateSql = "UPDATE OR INSERT INTO BOR (NUM, CENTRE, DATE_EXTRACT) VALUES (?, ?, ?)";
                firebirdPreparedStatement = firebirdConnection.prepareStatement(insertOrUpdateSql);

                while (postgresResultSet.next()) {
                    // Copy the data from the ResultSet to the PreparedStatement
                    firebirdPreparedStatement.setString(1, postgresResultSet.getString("num_bord"));
                    firebirdPreparedStatement.setString(2, postgresResultSet.getString("code_centre"));
                    firebirdPreparedStatement.setDate(3, postgresResultSet.getDate("date_depot_ftp"));
                    firebirdPreparedStatement.addBatch();
                    // After the loop lastId holds the highest id copied. With no new rows it keeps
                    // the value read, and that value is written back unchanged.
                    lastId = postgresResultSet.getInt("id_bord");
                }
                // The last_id update runs before the batch, but both sit in one transaction.
                // last_id therefore moves forward only if the rows are committed with it.
                String sqlStoreLastId = "UPDATE OR INSERT INTO CONFIG (KEY_CONFIG, VALUE_CONFIG) VALUES ('last_id', ?)";
                PreparedStatement lastIdFirebirdPreparedStatement = firebirdConnection.prepareStatement(sqlStoreLastId);
                lastIdFirebirdPreparedStatement.setInt(1, lastId);
                lastIdFirebirdPreparedStatement.executeUpdate();
                firebirdPreparedStatement.executeBatch();


                firebirdConnection.commit();
                firebirdConnection.setAutoCommit(true);
                // Shown after every successful run, including runs that copied no rows.
                Platform.runLater(() -> {
                    Notifications.create()
                            .text("Bordereau Copied Successfully")
                            .showInformation();
                });

            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> {
                    Notifications.create()
                            .text("Failed to copy Bordereau")
                            .showError();
                });
            } finally {
                closePostgresConnection(postgresConnection, postgresStatement, postgresResultSet);
                try {
                    if (firebirdPreparedStatement != null) {
                        firebirdPreparedStatement.close();
                    }
                    if (firebirdConnection != null) {
                        firebirdConnection.close();
                    }
                    // Closing the pooled connection also closes its statement and result set.
                    if (borCheckConnection != null) {
                        borCheckConnection.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Reports whether a PostgreSQL connection can be opened. It goes through
     * openPostgresConnection, so a successful probe can also start the watchers. A SQLException
     * gives false, while RuntimeExceptions are not caught.
     */
    public boolean isUp() {
        try {
            Connection connection = openPostgresConnection();
            connection.close();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Stores a bordereau's extract date and signature timestamp from its signed XML file, on a
     * background task. A null or blank id or a null path returns before any work starts. The id is
     * trimmed before use.
     */
    public void storeDatesFromMetadata(String bordId, String filePath) {
        if (bordId == null || bordId.trim().isEmpty() || filePath == null) {
            return;
        }

        String num = bordId.trim();
        CompletableFuture.runAsync(() -> {
            try {
                // Called with 5 and 400L. A null result means, as the message below says, that the
                // XML is missing or not written yet, and nothing is stored.
                File file = BordereauFileDates.waitUntilModified(new File(filePath), 5, 400L);
                if (file == null) {
                    System.out.println("Bordereau " + num + " date was not stored because the xml is missing or not written yet");
                    return;
                }

                Date dateExtract = BordereauFileDates.creationDate(file);
                Timestamp tempSignature = BordereauFileDates.lastModifiedTimestamp(file);
                // The dates are passed on as long as one of them is present, so storeDates can
                // receive one null value.
                if (dateExtract == null && tempSignature == null) {
                    // Keep the old row null so copyBigFilesDates can try again later.
                    return;
                }

                try (java.sql.Connection connection = firebirdDataSourceConfig.getOrCreateDataSource().getConnection()) {
                    BordereauFileDates.storeDates(connection, num, dateExtract, tempSignature);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        });

    }

    /**
     * The flag is claimed on the calling thread before the task is queued. A second call while a
     * refill is queued or running returns at once.
     */
    public void copyBigFilesDates() {
        if (!refillingBordereauDates.compareAndSet(false, true)) {
            return;
        }

        CompletableFuture.runAsync(() -> {
            try {
                refillBordereauDatesFromFiles();
            } finally {
                // Released in finally, so a failing refill cannot block every later hourly run.
                refillingBordereauDates.set(false);
            }
        });
    }

    /**
     * For each BOR row returned by missingDatesQuery, finds the bordereau's signed XML and fills
     * the still-null DATE_EXTRACT and TEMP_SIGNATURE from the file's creation time. Rows with null
     * fields, no file or no readable time are skipped and stay null for the next run.
     */
    private void refillBordereauDatesFromFiles() {

        try (java.sql.Connection connection = firebirdDataSourceConfig.getOrCreateDataSource().getConnection()) {
            // Epoch placeholder dates are cleared first so those rows get refilled as well.
            BordereauFileDates.clearEpochDates(connection);

            // Updates go through a second connection while the first one still holds the open
            // result set of missing rows.
            try (PreparedStatement preparedStatement = connection.prepareStatement(BordereauFileDates.missingDatesQuery());
                 ResultSet resultSet = preparedStatement.executeQuery();
                 java.sql.Connection updateConnection = firebirdDataSourceConfig.getOrCreateDataSource().getConnection();
                 PreparedStatement dateUpdate = updateConnection.prepareStatement(
                         "UPDATE BOR SET DATE_EXTRACT = ? WHERE NUM = ? AND DATE_EXTRACT IS NULL");
                 PreparedStatement signatureUpdate = updateConnection.prepareStatement(
                         "UPDATE BOR SET TEMP_SIGNATURE = ? WHERE NUM = ? AND TEMP_SIGNATURE IS NULL")) {
                boolean hasDate = false;
                boolean hasSignature = false;

                while (resultSet.next()) {
                    String num = resultSet.getString("NUM");
                    String centre = resultSet.getString("CENTRE");
                    String codeOfficine = resultSet.getString("CODE_OFFICINE");
                    if (num == null || centre == null || codeOfficine == null) {
                        continue;
                    }

                    // For centre C1, officine P and number B, the folder is <signed>/C1/C1_P_B,
                    // and the candidate files are C1_P_B.xml and N_C1_P_B.xml. Each part is
                    // trimmed before joining.
                    String folder = MyUtil.getCnasSignedPath() + "/" + centre.trim() + "/" + centre.trim()
                            + "_" + codeOfficine.trim() + "_" + num.trim();

                    // The bordereau XML may be named with or without the N_ prefix, so check both names.
                    File plain = new File(folder + "/" + centre.trim() + "_" + codeOfficine.trim()
                            + "_" + num.trim() + ".xml");
                    File prefixed = new File(folder + "/N_" + centre.trim() + "_" + codeOfficine.trim()
                            + "_" + num.trim() + ".xml");

                    File xml = BordereauFileDates.bordereauXml(plain, prefixed);
                    if (xml == null) {
                        continue;
                    }

                    Date createdDate = BordereauFileDates.creationDate(xml);
                    Timestamp createdTimestamp = BordereauFileDates.creationTimestamp(xml);
                    // Both values must be present, because the two updates below are always added
                    // as a pair.
                    if (createdDate == null || createdTimestamp == null) {
                        continue;
                    }

                    // Both statements get an entry for every row that gets this far, so hasDate
                    // and hasSignature always end up equal. Each flag only avoids executing an
                    // empty batch.
                    dateUpdate.setDate(1, createdDate);
                    dateUpdate.setString(2, num);
                    dateUpdate.addBatch();
                    hasDate = true;

                    signatureUpdate.setTimestamp(1, createdTimestamp);
                    signatureUpdate.setString(2, num);
                    signatureUpdate.addBatch();
                    hasSignature = true;
                }

                if (hasDate) {
                    dateUpdate.executeBatch();
                }
                if (hasSignature) {
                    signatureUpdate.executeBatch();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Counts the rows of PostgreSQL's facture table, then prints the total and shows it as an
     * information notification.
     */
    public void showFacturesCount() {
        CompletableFuture.runAsync(() -> {
            Connection postgresConnection = null;
            Statement postgresStatement = null;
            ResultSet postgresResultSet = null;
            try {
                postgresConnection = openPostgresConnection();
                postgresStatement = postgresConnection.createStatement();
                String sql = "SELECT COUNT(*) FROM facture";
                postgresResultSet = postgresStatement.executeQuery(sql);

                if (postgresResultSet.next()) {
                    int count = postgresResultSet.getInt(1);
                    System.out.println("Factures Count: " + count);
                    Platform.runLater(() -> {
                        Notifications.create()
                                .text("Factures Count: " + count)
                                .showInformation();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closePostgresConnection(postgresConnection, postgresStatement, postgresResultSet);
            }
        });
    }

    /**
     * Writes end-of-rights dates to Firebird ASSURE for everyone who had a facture in the last
     * year. It uses the latest date per insurance number and rank, and the whole run is one
     * transaction that is rolled back on failure.
     */
    public void syncAssureFinDroit() {
        CompletableFuture.runAsync(() -> {
            Connection postgresConnection = null;
            PreparedStatement postgresStatement = null;
            ResultSet postgresResultSet = null;
            Connection firebirdConnection = null;
            PreparedStatement firebirdPreparedStatement = null;
            try {
                LocalDate oneYearAgo = LocalDate.now().minusYears(1);
                // The query uses >, so a facture dated exactly one year before today is left out,
                // and one dated the next day is kept.
                java.sql.Date sqlDate = java.sql.Date.valueOf(oneYearAgo);

                postgresConnection = openPostgresConnection();

                // Latest fin droit dates per assure and rang from factures of the last year
                String sql = "SELECT f.num_assure, f.rang_ad, max(f.date_fin_droit) as date_fin_droit, max(f.date_fin_droit_benef) as date_fin_droit_benef FROM facture f WHERE f.date_fact > ? group by num_assure, rang_ad";

                postgresStatement = postgresConnection.prepareStatement(sql);
                postgresStatement.setDate(1, sqlDate);
                postgresResultSet = postgresStatement.executeQuery();

                firebirdConnection = firebirdDataSourceConfig.getOrCreateDataSource().getConnection();
                firebirdConnection.setAutoCommit(false);
                String insertSql = "UPDATE OR INSERT INTO ASSURE (N_ASSURE, RANG_AD, FIN_DROIT) VALUES (?, ?, ?)";
                firebirdPreparedStatement = firebirdConnection.prepareStatement(insertSql);

                int batchSize = 200;
                int count = 0;

                while (postgresResultSet.next()) {
                    String numAssure = postgresResultSet.getString("num_assure");
                    String rangAd = postgresResultSet.getString("rang_ad");
                    java.sql.Date finDroit = postgresResultSet.getDate("date_fin_droit");
                    java.sql.Date finDroitBenef = postgresResultSet.getDate("date_fin_droit_benef");


                    // The assure (rang 00) uses date_fin_droit, beneficiaries use date_fin_droit_benef
                    if ("00".equals(rangAd) && finDroit != null) {
                        firebirdPreparedStatement.setString(1, numAssure);
                        firebirdPreparedStatement.setString(2, rangAd);
                        firebirdPreparedStatement.setDate(3, finDroit);
                        firebirdPreparedStatement.addBatch();
                    }
                    // A rank other than 00 gets only its beneficiary date. For example, rank 01
                    // with both dates set writes one row holding date_fin_droit_benef.
                    if (!"00".equals(rangAd) && finDroitBenef != null) {
                        firebirdPreparedStatement.setString(1, numAssure);
                        firebirdPreparedStatement.setString(2, rangAd);
                        firebirdPreparedStatement.setDate(3, finDroitBenef);
                        firebirdPreparedStatement.addBatch();
                    }


                    // count counts grouped rows, not added statements. A row whose matching date
                    // is null adds nothing but still counts toward the flush every 200 rows.
                    count++;
                    if (count % batchSize == 0) {
                        firebirdPreparedStatement.executeBatch();
                    }
                }

                firebirdPreparedStatement.executeBatch();
                // One commit covers every flushed batch. Autocommit is not switched back on before
                // the connection is closed.
                firebirdConnection.commit();

                System.out.println("Assure fin droit data synced successfully");

            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (firebirdConnection != null) {
                        // No commit happened earlier, so the rollback discards every batch sent so
                        // far.
                        firebirdConnection.rollback();
                    }
                } catch (SQLException rollbackEx) {
                    rollbackEx.printStackTrace();
                }

                Platform.runLater(() -> {
                    Notifications.create()
                            .text("Failed to sync assure fin droit data")
                            .showError();
                });
            } finally {
                closePostgresConnection(postgresConnection, postgresStatement, postgresResultSet);
                try {
                    if (firebirdPreparedStatement != null) {
                        firebirdPreparedStatement.close();
                    }
                    if (firebirdConnection != null) {
                        firebirdConnection.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Completes with the first parametre row as a map under the keys nomPharmacie, adresse and
     * codePs. It completes with null when there is no row or a SQLException occurs, so callers
     * must handle null.
     */
    public CompletableFuture<Map<String, String>> getOfficineInfo() {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = openPostgresConnection();
                 Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT nom_pharmacie, adresse, code_ps FROM parametre")) {
                if (rs.next()) {
                    Map<String, String> info = new HashMap<>();
                    info.put("nomPharmacie", rs.getString("nom_pharmacie"));
                    info.put("adresse", rs.getString("adresse"));
                    info.put("codePs", rs.getString("code_ps"));
                    return info;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        });
    }

    /**
     * Re-copies, from PostgreSQL, every local facture whose SPECIALITE is null, overwriting its
     * header and detail rows. A facture still without code_sp in PostgreSQL, over the detail
     * limit, or absent there keeps a null SPECIALITE and is picked again next time.
     */
    public void syncFactureWithoutSpeciality() {
        CompletableFuture.runAsync(() -> {
            Connection postgresConnection = null;
            PreparedStatement copyFactureStmt = null;
            ResultSet factureResultSet = null;
            ResultSet detailFactResultSet = null;
            PreparedStatement firebirdPreparedStatement = null;
            PreparedStatement detailFirebirdPreparedStatement = null;
            Connection firebirdConnection = null;
            PreparedStatement queryFactureIdsStmt = null;
            ResultSet factureIdsResultSet = null;
            try {
                // Get all factures from Firebird where SPECIALITE is null
                firebirdConnection = firebirdDataSourceConfig.getOrCreateDataSource().getConnection();
                String queryFactureIds = "SELECT N_FACTURE FROM ENTETEFACT WHERE SPECIALITE IS NULL";
                queryFactureIdsStmt = firebirdConnection.prepareStatement(queryFactureIds);
                factureIdsResultSet = queryFactureIdsStmt.executeQuery();

                // Build list of facture IDs
                StringBuilder factureIdList = new StringBuilder();
                boolean hasIds = false;
                while (factureIdsResultSet.next()) {
                    if (hasIds) {
                        factureIdList.append(",");
                    }
                    // Quoted and comma-joined. For example, headers F1 and F2 give 'F1','F2'
                    // inside the IN clause below.
                    factureIdList.append("'").append(factureIdsResultSet.getString("N_FACTURE")).append("'");
                    hasIds = true;
                }

                // If no factures found, return early
                if (!hasIds) {
                    System.out.println("No factures found without speciality");
                    return;
                }

                // Open the PostgreSQL connection
                postgresConnection = openPostgresConnection();
                // Switches autocommit off so the driver honours the fetch size of 200 and streams
                // the matching factures.
                postgresConnection.setAutoCommit(false);

                // Prepare the query to copy factures
                String copyFacturesSql = "SELECT * FROM facture WHERE num_fact IN (" + factureIdList.toString() + ")";
                copyFactureStmt = postgresConnection.prepareStatement(copyFacturesSql);
                copyFactureStmt.setFetchSize(200);
                factureResultSet = copyFactureStmt.executeQuery();

                // Insert or update queries
                String insertOrUpdateFactureSql = "UPDATE OR INSERT INTO ENTETEFACT (N_FACTURE, N_BOURDEREAU, TYPE_MAJ, CENTRE, SPECIALITE, N_ASSURE, RANG_AD, TYPE_CONSULT, DATE_FACTURE, DATE_SOIN, MONT_OFF, MONT_ASS, MAJ_FACT,  MT_MAJ, TEMP_SIGNATURE, PRESCRIPTEUR) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                String insertOrUpdateDetailFactSql = "UPDATE OR INSERT INTO DETAIL_FACT (N_FACTURE, N_ENREGISTREMENT, MONT, QUANT, PRIX, MONT_ASS, MONT_PHARM, MAJ_LOCAL, N_ENR_PRESCRI, MAJ_SUB, DUREE_TRAIT, TARIF, POSOLOGIE, N_BOURDEREAU) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                firebirdPreparedStatement = firebirdConnection.prepareStatement(insertOrUpdateFactureSql);
                detailFirebirdPreparedStatement = firebirdConnection.prepareStatement(insertOrUpdateDetailFactSql);

                int count = 0;
                int batchSize = 200;
                while (factureResultSet.next()) {
                    String num_fact = factureResultSet.getString("num_fact");
                    // readIfWithinLimit returns null for a facture over the limit. That facture is
                    // skipped, and neither its header nor its details are written.
                    detailFactResultSet = PostgresInvoiceDetails.readIfWithinLimit(postgresConnection, num_fact);
                    if (detailFactResultSet == null) {
                        continue;
                    }

                    String num_bord = factureResultSet.getString("num_bord");

                    firebirdPreparedStatement.setString(1, num_fact);
                    firebirdPreparedStatement.setString(2, num_bord);
                    firebirdPreparedStatement.setString(3, factureResultSet.getString("type_maj"));
                    firebirdPreparedStatement.setString(4, factureResultSet.getString("code_centre"));
                    firebirdPreparedStatement.setString(5, factureResultSet.getString("code_sp"));
                    firebirdPreparedStatement.setString(6, factureResultSet.getString("num_assure"));
                    firebirdPreparedStatement.setString(7, factureResultSet.getString("rang_ad"));
                    firebirdPreparedStatement.setString(8, factureResultSet.getString("type_consult"));
                    firebirdPreparedStatement.setDate(9, factureResultSet.getDate("date_fact"));
                    firebirdPreparedStatement.setDate(10, factureResultSet.getDate("date_soin"));
                    firebirdPreparedStatement.setDouble(11, factureResultSet.getDouble("mont_off"));
                    firebirdPreparedStatement.setDouble(12, factureResultSet.getDouble("mont_as"));
                    firebirdPreparedStatement.setDouble(13, factureResultSet.getDouble("mont_maj_fae"));
                    firebirdPreparedStatement.setDouble(14, factureResultSet.getDouble("mont_maj"));
                    // As in copyFactureFromLastDate, this header statement has 16 parameters.
                    // TEMP_SIGNATURE is parameter 15, taking date_fact with its time of day.
                    firebirdPreparedStatement.setTimestamp(15, factureResultSet.getTimestamp("date_fact"));
                    firebirdPreparedStatement.setString(16, factureResultSet.getString("prescripteur"));

                    firebirdPreparedStatement.addBatch();

                    while (detailFactResultSet.next()) {
                        detailFirebirdPreparedStatement.setString(1, num_fact);
                        detailFirebirdPreparedStatement.setString(2, detailFactResultSet.getString("num_enr"));
                        detailFirebirdPreparedStatement.setDouble(3, detailFactResultSet.getDouble("mont"));
                        detailFirebirdPreparedStatement.setInt(4, detailFactResultSet.getInt("qte"));
                        detailFirebirdPreparedStatement.setDouble(5, detailFactResultSet.getDouble("ppa"));
                        detailFirebirdPreparedStatement.setDouble(6, detailFactResultSet.getDouble("mont_as"));
                        detailFirebirdPreparedStatement.setDouble(7, detailFactResultSet.getDouble("mont_pharm"));
                        detailFirebirdPreparedStatement.setDouble(8, detailFactResultSet.getDouble("maj_local"));
                        detailFirebirdPreparedStatement.setString(9, detailFactResultSet.getString("num_enr_prescrit"));
                        detailFirebirdPreparedStatement.setDouble(10, detailFactResultSet.getDouble("maj_sub"));
                        detailFirebirdPreparedStatement.setInt(11, detailFactResultSet.getInt("duree_trait"));
                        detailFirebirdPreparedStatement.setDouble(12, detailFactResultSet.getDouble("tarif_ref"));
                        detailFirebirdPreparedStatement.setString(13, detailFactResultSet.getString("posologie"));
                        detailFirebirdPreparedStatement.setString(14, num_bord);
                        detailFirebirdPreparedStatement.addBatch();
                    }
                    detailFactResultSet.close();
                    detailFactResultSet = null;

                    count++;
                    // Batches are flushed every 200 copied factures. The remainder is sent after
                    // the loop.
                    if (count % batchSize == 0) {
                        firebirdPreparedStatement.executeBatch();
                        detailFirebirdPreparedStatement.executeBatch();
                    }
                }

                firebirdPreparedStatement.executeBatch();
                detailFirebirdPreparedStatement.executeBatch();
                System.out.println("Successfully synced factures without speciality");
            } catch (Exception e) {
                System.out.println("Failed to sync factures without speciality");
                e.printStackTrace();
            } finally {
                closePostgresConnection(postgresConnection, copyFactureStmt, factureResultSet);
                closePostgresConnection(null, null, detailFactResultSet);
                try {
                    if (factureIdsResultSet != null) {
                        factureIdsResultSet.close();
                    }
                    if (queryFactureIdsStmt != null) {
                        queryFactureIdsStmt.close();
                    }
                    if (firebirdPreparedStatement != null) {
                        firebirdPreparedStatement.close();
                    }
                    if (detailFirebirdPreparedStatement != null) {
                        detailFirebirdPreparedStatement.close();
                    }
                    if (firebirdConnection != null) {
                        firebirdConnection.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
