/*
 * Reads the column names of the ASSURE table from the local Firebird/InterBase database through
 * the RDB$RELATION_FIELDS system table.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.ConnectionManager;
import com.raldatia.chifamobileserver.MyUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.springframework.stereotype.Service;

@Service
public class LocalGdbService {
    private final Preferences preferences = Preferences.userRoot().node("chifamobilepref");

    /**
     * Names are trimmed because the system table stores them in fixed-width padded columns. A null
     * connection or a SQLException becomes a RuntimeException, and the connection is closed on
     * every exit from the try. Row order is not fixed because the query has no ORDER BY.
     */
    public List<String> getAssureFields() {
        String assureFieldsQuery = "SELECT r.RDB$FIELD_NAME FROM RDB$RELATION_FIELDS r WHERE r.RDB$RELATION_NAME = 'ASSURE';";
        Connection connection = ConnectionManager.getLocalInstance().getConnection();
        if (connection == null) {
            throw new RuntimeException("Connection to local database is null");
        }
        List<String> fields = new ArrayList<>();

        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(assureFieldsQuery)) {
            while (rs.next()) {
                fields.add(rs.getString("RDB$FIELD_NAME").trim());
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            MyUtil.closeConnexionToDatabase(connection);
        }
        return fields;
    }
}
