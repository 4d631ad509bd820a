/*
 * Loads every detail_fact row of one invoice into a disconnected CachedRowSet. If any of seven
 * amount columns exceeds MAX_AMOUNT, the whole invoice is rejected and null is returned. Otherwise
 * the rowset is rewound and handed to the caller, who then owns it and must close it.
 */
package com.raldatia.chifamobileserver.service;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

final class PostgresInvoiceDetails {

    private static final BigDecimal MAX_AMOUNT = new BigDecimal("999999.00");
    private static final String[] AMOUNT_FIELDS = {
        "mont", "ppa", "mont_as", "mont_pharm", "maj_local", "maj_sub", "tarif_ref"
    };

    private PostgresInvoiceDetails() {
    }

    static CachedRowSet readIfWithinLimit(Connection connection, String invoiceNumber) throws SQLException {
        try (PreparedStatement statement =
                 connection.prepareStatement("SELECT * FROM detail_fact WHERE num_fact = ?")) {
            statement.setString(1, invoiceNumber);

            try (ResultSet source = statement.executeQuery()) {
                CachedRowSet details = RowSetProvider.newFactory().createCachedRowSet();
                // Stays false on the rejection return and on any exception, so finally closes the
                // rowset on every path except a successful hand-over.
                boolean accepted = false;
                try {
                    details.populate(source);
                    while (details.next()) {
                        for (String field : AMOUNT_FIELDS) {
                            BigDecimal amount = details.getBigDecimal(field);
                            // Null amounts pass and the limit is inclusive: 999999.00 is accepted,
                            // while 999999.01 returns null after one log line. An invoice without
                            // rows yields an empty rowset.
                            if (amount != null && amount.compareTo(MAX_AMOUNT) > 0) {
                                System.err.println("Skipping invoice " + invoiceNumber
                                    + ": detail_fact " + details.getString("num_enr")
                                    + " field " + field
                                    + " = " + amount + " exceeds " + MAX_AMOUNT + " DA");
                                return null;
                            }
                        }
                    }

                    // Rewinds the cursor that the check loop left at the end, so the caller's
                    // first next() lands on row one.
                    details.beforeFirst();
                    accepted = true;
                    return details;
                } finally {
                    if (!accepted) {
                        details.close();
                    }
                }
            }
        }
    }
}
