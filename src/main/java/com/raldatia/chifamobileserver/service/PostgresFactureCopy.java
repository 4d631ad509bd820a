/*
 * Copies invoice data read from a source ResultSet, whose columns have lower-case names such as
 * num_fact, into UPDATE OR INSERT statements for ENTETEFACT, DETAIL_FACT and BENEFICIAIRE. A row
 * already present is therefore updated rather than added again. The bind methods fill a statement
 * prepared from the matching SQL constant.
 */
package com.raldatia.chifamobileserver.service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

final class PostgresFactureCopy {

    /**
     * Parameter positions follow this column list, and bindFacture sets them in the same order, so
     * a column added here needs a matching bind at the right index.
     */
    static final String UPSERT_FACTURE_SQL =
        "UPDATE OR INSERT INTO ENTETEFACT "
            + "(N_FACTURE, N_BOURDEREAU, TYPE_MAJ, CENTRE, SPECIALITE, N_ASSURE, RANG_AD, "
            + "TYPE_CONSULT, DATE_FACTURE, DATE_SOIN, MONT_OFF, MONT_ASS, MAJ_FACT, "
            + " MT_MAJ, TEMP_SIGNATURE, PRESCRIPTEUR) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    static final String UPSERT_DETAIL_SQL =
        "UPDATE OR INSERT INTO DETAIL_FACT (N_FACTURE, N_ENREGISTREMENT, MONT, QUANT, PRIX, "
            + "MONT_ASS, MONT_PHARM, MAJ_LOCAL, N_ENR_PRESCRI, MAJ_SUB, DUREE_TRAIT, "
            + "TARIF, POSOLOGIE, N_BOURDEREAU) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    static final String UPSERT_BENEFICIAIRE_SQL =
        "UPDATE OR INSERT INTO BENEFICIAIRE "
            + "(NO_ASSURE, RANG_AD, NOM, PRENOM, NOM_ASSURE, PRENOM_ASSURE) "
            + "VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * Holds only static members and is never instantiated.
     */
    private PostgresFactureCopy() {
    }

    static void bindFacture(PreparedStatement statement, ResultSet facture) throws SQLException {
        statement.setString(1, facture.getString("num_fact"));
        statement.setString(2, facture.getString("num_bord"));
        statement.setString(3, facture.getString("type_maj"));
        statement.setString(4, facture.getString("code_centre"));
        statement.setString(5, facture.getString("code_sp"));
        statement.setString(6, facture.getString("num_assure"));
        statement.setString(7, facture.getString("rang_ad"));
        statement.setString(8, facture.getString("type_consult"));
        // date_fact fills DATE_FACTURE here as a date, and also fills TEMP_SIGNATURE at position
        // 15 as a full timestamp.
        statement.setDate(9, facture.getDate("date_fact"));
        statement.setDate(10, facture.getDate("date_soin"));
        // getDouble returns 0 for SQL NULL, so a missing amount is written as 0.0, while null
        // strings and dates pass through as NULL.
        statement.setDouble(11, facture.getDouble("mont_off"));
        statement.setDouble(12, facture.getDouble("mont_as"));
        statement.setDouble(13, facture.getDouble("mont_maj_fae"));
        statement.setDouble(14, facture.getDouble("mont_maj"));
        statement.setTimestamp(15, facture.getTimestamp("date_fact"));
        statement.setString(16, facture.getString("prescripteur"));
    }

    /**
     * The invoice and bordereau numbers come from the caller rather than the detail row; they fill
     * the first and last parameters, N_FACTURE and N_BOURDEREAU in UPSERT_DETAIL_SQL.
     */
    static void bindDetail(PreparedStatement statement, String facture, String bordereau,
                           ResultSet detail) throws SQLException {
        statement.setString(1, facture);
        statement.setString(2, detail.getString("num_enr"));
        statement.setDouble(3, detail.getDouble("mont"));
        // getInt likewise turns a NULL quantity or treatment duration into 0.
        statement.setInt(4, detail.getInt("qte"));
        statement.setDouble(5, detail.getDouble("ppa"));
        statement.setDouble(6, detail.getDouble("mont_as"));
        statement.setDouble(7, detail.getDouble("mont_pharm"));
        statement.setDouble(8, detail.getDouble("maj_local"));
        statement.setString(9, detail.getString("num_enr_prescrit"));
        statement.setDouble(10, detail.getDouble("maj_sub"));
        statement.setInt(11, detail.getInt("duree_trait"));
        statement.setDouble(12, detail.getDouble("tarif_ref"));
        statement.setString(13, detail.getString("posologie"));
        statement.setString(14, bordereau);
    }
}
