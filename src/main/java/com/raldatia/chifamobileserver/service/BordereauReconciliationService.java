/*
 * Reconciles the factures of a centre's bordereaux between PostgreSQL, which is read as the
 * reference, and Firebird, which is written. reconcilePendingClosures works out a range of
 * bordereaux from a stored per-centre cursor and hands it to reconcileClosedBordereaux. That
 * method lists the range with closedBordereaux and runs reconcile on each bordereau. reconcile
 * reads both sides, uses diff to find what differs, then cancels or adds factures in one Firebird
 * transaction per bordereau. addMissingToOpenBordereaux runs the same reconcile on each bordereau
 * named in CENTRE.EN_COURS, but only adds. The cursor and a retry count are read and written
 * through MyParametre.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.FirebirdDataSourceConfig;
import com.raldatia.chifamobileserver.MyParametre;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.rowset.CachedRowSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BordereauReconciliationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BordereauReconciliationService.class);

    /** Attempts allowed before reconciliation gives up and moves the cursor to the current bordereau. */
    static final int MAX_RECONCILE_ATTEMPTS = 12;

    /**
     * Returns the facture row with two sets of names. The first LEFT JOIN matches the facture's
     * own rang_ad, and the second matches the row with rang_ad '00' for the same num_assure, whose
     * names come back as assure_nom and assure_prenom. Because both joins are LEFT joins, a
     * facture with no beneficiary rows still comes back, with null name columns; add() tests this
     * through benef_num_assure.
     */
    private static final String FACTURE_WITH_NAMES_SQL =
            "SELECT f.*, b.num_assure AS benef_num_assure, b.nom AS benef_nom, b.prenom AS benef_prenom, "
                    + "a.nom AS assure_nom, a.prenom AS assure_prenom FROM facture f "
                    + "LEFT JOIN beneficiaire b ON f.num_assure = b.num_assure AND f.rang_ad = b.rang_ad "
                    + "LEFT JOIN beneficiaire a ON f.num_assure = a.num_assure AND a.rang_ad = '00' "
                    + "WHERE f.num_fact = ?";

    /**
     * Supplies Firebird connections through getOrCreateDataSource. Each public method closes the
     * connection it opens.
     */
    @Autowired
    private FirebirdDataSourceConfig firebirdDataSourceConfig;

    /** Reconcile the bordereaux one centre closed since the last reconciled one. A failed reconcile is
     *  retried up to {@link #MAX_RECONCILE_ATTEMPTS} times, then given up. */
    public void reconcilePendingClosures(int centreId, String centre, int lastEnCours, String currentBordereau) {
        // A non-numeric bordereau throws NumberFormatException here, before the try, so it reaches
        // the caller and the stored cursor is left unchanged.
        int current = Integer.parseInt(currentBordereau);
        // A stored value of 0 is read as "no cursor yet".
        int stored = getLastReconciledBordereau(centreId);
        // No stored cursor yet: start from the last en-cours bordereau, or else the current one.
        int from = stored != 0 ? stored : (lastEnCours != 0 ? lastEnCours : current);

        // Example: stored 0, lastEnCours 0, current 45 gives from 45, so the cursor 45 is saved
        // and nothing is walked. With stored 45 and current 45, the method returns without
        // writing.
        if (from == current) {
            if (stored != current) {
                // No range to walk; store the current bordereau as the cursor.
                saveReconciledBordereau(centreId, current, 0);
            }
            return;
        }

        // Pads to six digits, so 41 becomes "000041". closedBordereaux looks this string up by
        // equality on num_bord and compares it with the first row of the range.
        String previousBordereau = String.format(Locale.ROOT, "%06d", from);
        try {
            reconcileClosedBordereaux(previousBordereau, currentBordereau, centre);
            // Advance the cursor only now that every closed bordereau reconciled cleanly.
            saveReconciledBordereau(centreId, current, 0);
        } catch (MissingBordereauException e) {
            // The range cannot be walked, so adopt the current bordereau as the cursor.
            LOGGER.error("Skipping bordereau reconciliation for centre {} from bordereau {}", centre, previousBordereau, e);
            // MissingBordereauException is a subclass of SQLException, so this clause has to come
            // before the multi-catch below for it to be chosen.
            saveReconciledBordereau(centreId, current, 0);
        } catch (SQLException | RuntimeException e) {
            // The counter comes from the previous failed calls. Example: 11 stored failures plus
            // this one makes 12, which reaches the limit, so the method gives up.
            int attempts = getReconcileAttempts(centreId) + 1;
            if (attempts >= MAX_RECONCILE_ATTEMPTS) {
                LOGGER.error("Giving up bordereau reconciliation for centre {} from bordereau {} after {} attempts",
                        centre, previousBordereau, attempts, e);
                // Giving up jumps the cursor to current and resets the count to 0. The closed
                // bordereaux in between are not walked again by this method.
                saveReconciledBordereau(centreId, current, 0);
            } else {
                LOGGER.warn("Bordereau reconciliation failed for centre {} from bordereau {} (attempt {}/{})",
                        centre, previousBordereau, attempts, MAX_RECONCILE_ATTEMPTS, e);
                // Keeps from as the cursor and records the count, so the next call retries the
                // same range.
                saveReconciledBordereau(centreId, from, attempts);
            }
        }
    }

    /** Reconcile every closed bordereau from {@code previousBordereau} (inclusive) up to {@code currentBordereau}
     *  (exclusive) for one centre, cancelling factures missing from PostgreSQL and adding those missing from
     *  Firebird. */
    public void reconcileClosedBordereaux(String previousBordereau, String currentBordereau, String centre) throws SQLException {
        // Each reconcile commits its own bordereau. If a later bordereau throws, the loop stops,
        // but the bordereaux before it stay committed in Firebird.
        try (Connection postgres = openPostgresConnection();
             Connection firebird = firebirdDataSourceConfig.getOrCreateDataSource().getConnection()) {
            for (String bordereau : closedBordereaux(postgres, previousBordereau, currentBordereau, centre)) {
                // cancelMissing is true for closed bordereaux, so Firebird entries that no longer
                // appear in PostgreSQL are marked canceled.
                Result result = reconcile(postgres, firebird, bordereau, true);
                LOGGER.info("Reconciled closed bordereau {} for centre {}: {} factures canceled, {} added",
                        bordereau, centre, result.canceled, result.added);
            }
        }
    }

    /** Copy missing factures from PostgreSQL into each open bordereau (from CENTRE.EN_COURS). Never cancels;
     *  a failure on one bordereau is logged and the others still run. */
    public void addMissingToOpenBordereaux() {
        try (Connection firebird = firebirdDataSourceConfig.getOrCreateDataSource().getConnection();
             Connection postgres = openPostgresConnection()) {
            // The whole list of open bordereaux is read before any of them is reconciled, and
            // duplicate EN_COURS values are not removed.
            for (String bordereau : openBordereaux(firebird)) {
                try {
                    Result result = reconcile(postgres, firebird, bordereau, false);
                    if (result.added > 0) {
                        LOGGER.info("Added {} missing factures to open bordereau {}", result.added, bordereau);
                    }
                } catch (SQLException | RuntimeException e) {
                    LOGGER.warn("Failed to add missing factures to open bordereau {}", bordereau, e);
                }
            }
        } catch (SQLException | RuntimeException e) {
            // This catches failures to open either connection or to read CENTRE, so the method
            // never throws SQLException or RuntimeException.
            LOGGER.warn("Failed to add missing factures to open bordereaux", e);
        }
    }

    /**
     * Opens a new, unpooled connection through DriverManager on every call, and the caller must
     * close it. The PostgreSQL JDBC driver reads connectTimeout and socketTimeout in seconds.
     */
    static Connection openPostgresConnection() throws SQLException {
        String url = "jdbc:postgresql://localhost:5432/CHIFA_OFFICINE";
        Properties properties = new Properties();
        properties.setProperty("user", "pharm");
        properties.setProperty("password", "CHANGE_ME");
        properties.setProperty("connectTimeout", "10");
        properties.setProperty("socketTimeout", "60");
        return DriverManager.getConnection(url, properties);
    }

    /**
     * Returns 0 when there is no cursor for the centre, which reconcilePendingClosures relies on.
     */
    int getLastReconciledBordereau(int centreId) {
        return MyParametre.getLastReconciledBor(centreId);
    }

    int getReconcileAttempts(int centreId) {
        return MyParametre.getReconcileAttempts(centreId);
    }

    /**
     * Writes the cursor and the attempt count together. Passing 0 for attempts resets the retry
     * counter.
     */
    void saveReconciledBordereau(int centreId, int bordereau, int attempts) {
        MyParametre.setLastReconciledBor(centreId, bordereau, attempts);
    }

    private static List<String> openBordereaux(Connection firebird) throws SQLException {
        List<String> open = new ArrayList<>();
        try (PreparedStatement statement = firebird.prepareStatement("SELECT EN_COURS FROM CENTRE WHERE EN_COURS IS NOT NULL");
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                // The value is trimmed so that it matches the trimmed bordereau numbers used
                // elsewhere in the reconciliation.
                open.add(result.getString(1).trim());
            }
        }
        return open;
    }

    /** Read, from PostgreSQL, the bordereaux of a centre from {@code previousBordereau} (inclusive) up to
     *  {@code currentBordereau} (exclusive), in id order. Throws {@link MissingBordereauException} when
     *  {@code previousBordereau} is not found or the range does not start with it. */
    static List<String> closedBordereaux(Connection postgres, String previousBordereau, String currentBordereau,
            String centre) throws SQLException {
        int previousId;
        try (PreparedStatement statement = postgres.prepareStatement(
                "SELECT id_bord FROM bordereau WHERE num_bord = ? AND code_centre = ?")) {
            statement.setString(1, previousBordereau);
            statement.setString(2, centre);
            try (ResultSet result = statement.executeQuery()) {
                // A missing start bordereau raises MissingBordereauException.
                // reconcilePendingClosures answers that by moving the cursor to current instead of
                // retrying.
                if (!result.next()) {
                    throw new MissingBordereauException(
                            "Closed bordereau " + previousBordereau + " is not present in PostgreSQL");
                }
                // If several rows match, only the first id_bord is used.
                previousId = result.getInt(1);
            }
        }

        List<String> closed = new ArrayList<>();
        try (PreparedStatement statement = postgres.prepareStatement(
                "SELECT num_bord FROM bordereau WHERE code_centre = ? AND id_bord >= ? ORDER BY id_bord")) {
            statement.setString(1, centre);
            statement.setInt(2, previousId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    // The loop stops at the first row equal to currentBordereau, which is not
                    // trimmed. If current never matches, every later bordereau of the centre is
                    // included.
                    String bordereau = result.getString(1).trim();
                    if (bordereau.equals(currentBordereau)) {
                        break;
                    }
                    closed.add(bordereau);
                }
            }
        }

        // previousBordereau is known to exist, so the oldest of the id-range walk must be it.
        if (closed.isEmpty() || !closed.get(0).equals(previousBordereau)) {
            throw new MissingBordereauException("No closed bordereau found from " + previousBordereau);
        }
        return closed;
    }

    /** Reconcile one bordereau, returning how many factures were canceled and how many were added.
     *  All Firebird writes are in one transaction (committed together or rolled back). */
    static Result reconcile(Connection postgres, Connection firebird, String bordereau,
            boolean cancelMissing) throws SQLException {
        // PostgreSQL: what this bordereau contains.
        Map<String, String> postgresFactures = new HashMap<>();
        // Keys are trimmed so they can be matched against Firebird. The untrimmed value is kept
        // for the later lookup by num_fact, and when two values trim to the same key, the last one
        // wins.
        try (PreparedStatement statement = postgres.prepareStatement("SELECT num_fact FROM facture WHERE num_bord = ?")) {
            statement.setString(1, bordereau);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    String facture = result.getString(1);
                    postgresFactures.put(facture.trim(), facture);
                }
            }
        }

        // Firebird: what is stored for this bordereau, and which entries are already canceled.
        Map<String, Boolean> firebirdFactures = new HashMap<>();
        try (PreparedStatement statement = firebird.prepareStatement(
                "SELECT N_FACTURE, CANCELED FROM ENTETEFACT WHERE N_BOURDEREAU = ?")) {
            statement.setString(1, bordereau);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    // getInt returns 0 for SQL NULL, so a NULL CANCELED counts as not canceled.
                    // This matches the "IS NULL OR = 0" test in cancel.
                    firebirdFactures.put(result.getString(1).trim(), result.getInt(2) != 0);
                }
            }
        }

        Diff diff = diff(postgresFactures, firebirdFactures, cancelMissing);
        // When there is nothing to change, the method returns before touching auto-commit or
        // opening a transaction.
        if (diff.toCancel.isEmpty() && diff.toAdd.isEmpty()) {
            return new Result(0, 0);
        }

        // The caller's auto-commit mode is restored in finally, because reconcileClosedBordereaux
        // reuses one Firebird connection for several bordereaux.
        boolean originalAutoCommit = firebird.getAutoCommit();
        firebird.setAutoCommit(false);
        try {
            int canceled = cancel(firebird, bordereau, diff.toCancel);
            int added = add(postgres, firebird, diff.toAdd);
            firebird.commit();
            return new Result(canceled, added);
        } catch (SQLException | RuntimeException e) {
            try {
                firebird.rollback();
            } catch (SQLException rollbackError) {
                e.addSuppressed(rollbackError);
            }
            throw e;
        } finally {
            firebird.setAutoCommit(originalAutoCommit);
        }
    }

    /**
     * Example with cancelMissing true: PostgreSQL {A, B} and Firebird {A: false, C: false, D:
     * true} give toCancel {C} and toAdd {B}. D is already canceled, so it is left out. An entry
     * canceled in Firebird but still in PostgreSQL is neither added nor un-canceled. Both sets are
     * TreeSets, so they are processed in sorted order.
     */
    static Diff diff(Map<String, String> postgresFactures, Map<String, Boolean> firebirdFactures, boolean cancelMissing) {
        // Firebird entries not yet canceled and no longer in PostgreSQL for this bordereau.
        Set<String> toCancel = new TreeSet<>();
        if (cancelMissing) {
            for (Map.Entry<String, Boolean> facture : firebirdFactures.entrySet()) {
                if (!facture.getValue() && !postgresFactures.containsKey(facture.getKey())) {
                    toCancel.add(facture.getKey());
                }
            }
        }
        // PostgreSQL factures not present in Firebird.
        Set<String> toAdd = new TreeSet<>();
        for (Map.Entry<String, String> facture : postgresFactures.entrySet()) {
            if (!firebirdFactures.containsKey(facture.getKey())) {
                // Adds the untrimmed PostgreSQL value, since add() queries PostgreSQL with it.
                toAdd.add(facture.getValue());
            }
        }
        return new Diff(toCancel, toAdd);
    }

    private static int cancel(Connection firebird, String bordereau, Set<String> factures) throws SQLException {
        if (factures.isEmpty()) {
            return 0;
        }
        int canceled = 0;
        try (PreparedStatement statement = firebird.prepareStatement(
                "UPDATE ENTETEFACT SET CANCELED = 1 WHERE N_BOURDEREAU = ? AND N_FACTURE = ? AND (CANCELED IS NULL OR CANCELED = 0)")) {
            for (String facture : factures) {
                statement.setString(1, bordereau);
                statement.setString(2, facture);
                canceled += statement.executeUpdate();
            }
        }
        return canceled;
    }

    private static int add(Connection postgres, Connection firebird, Set<String> factures) throws SQLException {
        if (factures.isEmpty()) {
            return 0;
        }
        int added = 0;
        // Firebird's UPDATE OR INSERT updates a row with a matching key or inserts a new one, so
        // re-adding a facture overwrites the existing header, detail and beneficiary rows.
        try (PreparedStatement factureStatement = firebird.prepareStatement(
                "UPDATE OR INSERT INTO ENTETEFACT (N_FACTURE, N_BOURDEREAU, TYPE_MAJ, CENTRE, SPECIALITE, N_ASSURE, RANG_AD, TYPE_CONSULT, DATE_FACTURE, DATE_SOIN, MONT_OFF, MONT_ASS, MAJ_FACT,  MT_MAJ, TEMP_SIGNATURE, PRESCRIPTEUR) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
             PreparedStatement detailStatement = firebird.prepareStatement(
                     "UPDATE OR INSERT INTO DETAIL_FACT (N_FACTURE, N_ENREGISTREMENT, MONT, QUANT, PRIX, MONT_ASS, MONT_PHARM, MAJ_LOCAL, N_ENR_PRESCRI, MAJ_SUB, DUREE_TRAIT, TARIF, POSOLOGIE, N_BOURDEREAU) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
             PreparedStatement beneficiaireStatement = firebird.prepareStatement(
                     "UPDATE OR INSERT INTO BENEFICIAIRE (NO_ASSURE, RANG_AD, NOM, PRENOM, NOM_ASSURE, PRENOM_ASSURE) VALUES (?, ?, ?, ?, ?, ?)");
             PreparedStatement query = postgres.prepareStatement(FACTURE_WITH_NAMES_SQL)) {
            for (String facture : factures) {
                query.setString(1, facture);
                try (ResultSet row = query.executeQuery()) {
                    if (!row.next()) {
                        // A facture that has disappeared from PostgreSQL since the diff is skipped
                        // and not counted.
                        continue;
                    }
                    // A facture whose details are not read (over the limit) is skipped entirely, so it is
                    // never written without its details.
                    try (CachedRowSet details = PostgresInvoiceDetails.readIfWithinLimit(postgres, facture)) {
                        if (details == null) {
                            // Null details means the facture is skipped before its header is
                            // written, and it is not counted in added.
                            continue;
                        }
                        // The header is written before its details. If the detail batch fails, the
                        // exception propagates to reconcile, which rolls back the whole bordereau.
                        PostgresFactureCopy.bindFacture(factureStatement, row);
                        factureStatement.executeUpdate();
                        // The details are stored under the num_bord of the PostgreSQL row, not
                        // under the bordereau being reconciled.
                        String bordereau = row.getString("num_bord");
                        while (details.next()) {
                            PostgresFactureCopy.bindDetail(detailStatement, facture, bordereau, details);
                            detailStatement.addBatch();
                        }
                        detailStatement.executeBatch();
                    }
                    // benef_num_assure is null when no beneficiary row matched, and then
                    // BENEFICIAIRE is not written. The assure names can still be null when the
                    // rang_ad '00' join found no row.
                    if (row.getString("benef_num_assure") != null) {
                        beneficiaireStatement.setString(1, row.getString("num_assure"));
                        beneficiaireStatement.setString(2, row.getString("rang_ad"));
                        beneficiaireStatement.setString(3, row.getString("benef_nom"));
                        beneficiaireStatement.setString(4, row.getString("benef_prenom"));
                        beneficiaireStatement.setString(5, row.getString("assure_nom"));
                        beneficiaireStatement.setString(6, row.getString("assure_prenom"));
                        beneficiaireStatement.executeUpdate();
                    }
                    // Counts each facture whose header and details were written, whether or not a
                    // beneficiary row was written.
                    added++;
                }
            }
        }
        return added;
    }

    /**
     * Holds the counts that reconcile returns; a bordereau with no differences gives (0, 0).
     */
    static final class Result {
        final int canceled;
        final int added;

        Result(int canceled, int added) {
            this.canceled = canceled;
            this.added = added;
        }
    }

    /**
     * Holds the trimmed Firebird keys to cancel and the untrimmed PostgreSQL numbers to add, both
     * in sorted order.
     */
    static final class Diff {
        final Set<String> toCancel;
        final Set<String> toAdd;

        Diff(Set<String> toCancel, Set<String> toAdd) {
            this.toCancel = toCancel;
            this.toAdd = toAdd;
        }
    }

    /** A bordereau in the reconcile range is missing from PostgreSQL, so the range cannot be walked. */
    static class MissingBordereauException extends SQLException {
        /**
         * Because this class extends SQLException, any catch of SQLException that comes before a
         * dedicated clause also catches it.
         */
        MissingBordereauException(String message) {
            super(message);
        }
    }
}
