package com.raldatia.chifamobileserver.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One closure-monitoring pass, processing a single batch of
 * {@code (code_centre, num_bord)} rows from the {@code centre} table:
 * <ol>
 *   <li>compare each {@code num_bord} to the per-centre cursor and advance it;</li>
 *   <li>on an actual change (never the first observed value), notify that the
 *       previous bordereau has been closed;</li>
 *   <li>hand the row to
 *       {@link BordereauReconciliationService#reconcilePendingClosures} so pending
 *       closures are reconciled.</li>
 * </ol>
 *
 * <p>The reconciliation runs on <em>every</em> processed row, including a
 * first-observed centre: the cursor is primed once without a notification, but
 * the reconciliation still happens.
 *
 * <p>Per-centre failures during a pass are logged and never thrown, so one bad
 * centre cannot abort the whole pass; an error reading the source itself is
 * caught by {@link #check(BordereauSource)}, which then skips the pass.
 */
final class CentreClosureCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(CentreClosureCheck.class);

    /** Reads the per-centre persisted bordereau cursor; 0 = not yet observed. */
    interface CursorReader {
        int get(int centreId);
    }

    /** Persists the per-centre bordereau cursor. */
    interface CursorWriter {
        void set(int centreId, int bordereau);
    }

    /** Emits a closure notification for centre {@code codeCentre} of bordereau {@code lastBordereau}. */
    interface ClosureNotifier {
        void closed(String lastBordereau, String codeCentre);
    }

    /**
     * One batch of {@code centre} rows to monitor. Each implementation reads a
     * {@code (code_centre, num_bord)} page; an {@link SQLException} makes
     * {@link #check(BordereauSource)} skip the pass.
     */
    interface BordereauSource {
        List<Row> read() throws SQLException;
    }

    /** One {@code centre} row: its code and the bordereau it has open. */
    static final class Row {
        final String codeCentre;
        final String numBord;

        Row(String codeCentre, String numBord) {
            this.codeCentre = codeCentre;
            this.numBord = numBord;
        }
    }

    private final CursorReader cursorReader;
    private final CursorWriter cursorWriter;
    private final ClosureNotifier notifier;
    private final BordereauReconciliationService reconciliation;

    CentreClosureCheck(CursorReader cursorReader, CursorWriter cursorWriter,
            ClosureNotifier notifier, BordereauReconciliationService reconciliation) {
        this.cursorReader = cursorReader;
        this.cursorWriter = cursorWriter;
        this.notifier = notifier;
        this.reconciliation = reconciliation;
    }

    /** Reads {@code source} and runs one closure-monitoring pass. */
    void check(BordereauSource source) {
        final List<Row> rows;
        try {
            // Both connection and query failures from readCurrentBordereaux arrive here as
            // SQLException.
            rows = source.read();
        } catch (SQLException e) {
            // The source could not be read: skip this pass instead of failing the caller.
            LOGGER.warn("Skipping bordereau closure check because Chifa PostgreSQL is unavailable: {}",
                    e.toString());
            return;
        }
        apply(rows);
    }

    /**
     * Reads the {@code (code_centre, num_bord)} rows from the {@code centre}
     * table via the Chifa PostgreSQL instance — the bordereau each centre
     * has open. Centres with no open bordereau (null num_bord) are skipped.
     * Connection and query failures propagate as {@link SQLException}.
     */
    static List<Row> readCurrentBordereaux() throws SQLException {
        // The connection closes as soon as the rows are copied into the list, whether the read
        // returns or throws, so no result set outlives this call.
        try (Connection postgres = BordereauReconciliationService.openPostgresConnection()) {
            return readCurrentBordereaux(postgres);
        }
    }

    static List<Row> readCurrentBordereaux(Connection postgres) throws SQLException {
        List<Row> rows = new ArrayList<>();
        try (PreparedStatement ps =
                     postgres.prepareStatement(CURRENT_BORDEREAU_SQL);
             ResultSet result = ps.executeQuery()) {
            while (result.next()) {
                rows.add(new Row(result.getString("code_centre"), result.getString("num_bord")));
            }
        }
        return rows;
    }

    /**
     * The NOT NULL filter drops only SQL nulls; blank or non-numeric num_bord values still come
     * back and are skipped per row in applyOne.
     */
    static final String CURRENT_BORDEREAU_SQL =
            "SELECT code_centre, num_bord FROM centre WHERE num_bord IS NOT NULL";

    private void apply(List<Row> rows) {
        // A null batch or null row is ignored, so a source may return null to mean nothing to
        // process.
        if (rows == null) {
            return;
        }
        for (Row row : rows) {
            if (row == null) {
                continue;
            }
            // Catching per row keeps one centre's parse or reconciliation failure from ending the
            // rest of the batch.
            try {
                applyOne(row);
            } catch (RuntimeException e) {
                LOGGER.warn("Skipping bordereau closure check for centre {}: {}", row.codeCentre, e.toString());
            }
        }
    }

    private void applyOne(Row row) {
        if ((row.codeCentre == null) || (row.numBord == null)) {
            return;
        }
        // Surrounding whitespace is dropped and parsing drops leading zeros, so " 007 " and "7"
        // share one cursor.
        String code = row.codeCentre.trim();
        String bordereau = row.numBord.trim();
        if (code.isEmpty() || bordereau.isEmpty()) {
            return;
        }
        // Parse once up front: a malformed value throws and the caller skips the centre
        // without touching the persisted cursor (never advance on garbage).
        int centreId = Integer.parseInt(code);
        int current = Integer.parseInt(bordereau);

        // A stored 0 means not yet observed, so a centre whose open bordereau is 0 is re-primed
        // every pass and never notified. This same last, 0 for a first-observed centre, is what
        // reconciliation receives.
        int last = cursorReader.get(centreId);
        if (last == 0) {
            // First observed: prime the cursor but do NOT signal a closure.
            cursorWriter.set(centreId, current);
        } else if (last != current) {
            // The cursor is written before notifying, so a lost notification is not retried: the
            // next pass sees last == current. Example: cursor 41, row 42 leads to cursor 42 and a
            // notification for "41". If reconciliation then throws, this advance and notification
            // stay in effect.
            cursorWriter.set(centreId, current);
            notifyQuietly(last, code);
        }

        // Reconcile on EVERY processed row, whether the centre was changed,
        // unchanged, or first-observed.
        reconciliation.reconcilePendingClosures(centreId, code, last, bordereau);
    }

    /**
     * Emits the centre-close notification best-effort: the cursor has already been
     * advanced, so a delivery failure is logged and must NOT abort the remaining
     * centres this pass, nor propagate into the caller.
     */
    private void notifyQuietly(int last, String code) {
        try {
            // The previous bordereau is sent as the cursor's decimal form, not the original text,
            // so a value once read as "0041" is reported as "41".
            notifier.closed(String.valueOf(last), code);
        } catch (RuntimeException e) {
            LOGGER.warn("Closure notification failed for centre {}: {}", code, e.toString());
        }
    }
}
