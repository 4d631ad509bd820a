/*
 * Reads pharmacy data through the connection that ConnectionManager supplies. Each public method
 * opens its own connection, runs one query and releases the connection with
 * MyUtil.closeConnexionToDatabase. checkNewCloturation copies the newest BOR number of each centre
 * group into user preferences. checkDatabaseConnection counts invoices on a background thread and
 * records success in the flag that isConnected reports, and getOfficineAddress reads the OFFICINE
 * address.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.ConnectionManager;
import com.raldatia.chifamobileserver.MyUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;

import org.springframework.stereotype.Service;

@Service
public class OfficineGdbService {

    /**
     * UpdaterService opens a node with the same name, so both classes share one store; here the
     * keys are CENTRE followed by the centre code.
     */
    private final Preferences preferences = Preferences.userRoot().node("chifamobilepref");

    /**
     * Volatile because checkDatabaseConnection writes it on a pool thread while isConnected may
     * read it from other threads.
     */
    private volatile boolean mIsDatabaseConnected = false;

    public void checkNewCloturation() {
        Connection conn = ConnectionManager.getInstance().getConnection();
        if (conn != null) {
            // Each UNION branch uses FIRST 1 with DATE_GEN DESC to pick the newest BOR row among
            // centres whose CODE_CP starts with 1, 2 or 9, so at most three rows come back.
            try (Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                 ResultSet resultSet = stmt.executeQuery("""
                            select * from 
                                   (select FIRST 1 NUM,CENTRE,DATE_GEN from BOR 
                                   where BOR.CENTRE in 
                                   (select CENTRE.CODE_CP from CENTRE WHERE CENTRE.CODE_CP like '1%')
                                   order by BOR.DATE_GEN DESC)
                            UNION select * from 
                                   (select FIRST 1 NUM,CENTRE,DATE_GEN from BOR 
                                   where BOR.CENTRE in 
                                   (select CENTRE.CODE_CP from CENTRE WHERE CENTRE.CODE_CP like '2%')
                                   order by BOR.DATE_GEN DESC)
                            UNION select * from 
                                   (select FIRST 1 NUM,CENTRE,DATE_GEN from BOR 
                                   where BOR.CENTRE in 
                                   (select CENTRE.CODE_CP from CENTRE WHERE CENTRE.CODE_CP like '9%')
                                   order by BOR.DATE_GEN DESC)""")
            ) {
                while (resultSet.next()) {
                    int lastBorFromDatabase = resultSet.getInt("NUM");
                    // A missing key reads as 0, e.g. centre 105 with no CENTRE105 stored. Both
                    // branches then store the database NUM, so each key ends up holding the latest
                    // number.
                    int lastBorFromBaseR = preferences.getInt("CENTRE" + resultSet.getInt("CENTRE"), 0);
                    if (lastBorFromBaseR == 0) {
                        preferences.putInt("CENTRE" + resultSet.getInt("CENTRE"), lastBorFromDatabase);
                    } else if (lastBorFromBaseR != lastBorFromDatabase) {
                        preferences.putInt("CENTRE" + resultSet.getInt("CENTRE"), lastBorFromDatabase);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Runs whether the query succeeded or threw, so the connection is released either way;
            // a null connection skips the whole block.
            MyUtil.closeConnexionToDatabase(conn);
        }
    }

    public boolean isConnected() {
        return mIsDatabaseConnected;
    }

    public CompletableFuture<TreeMap<String, String>> checkDatabaseConnection() {
        return CompletableFuture.supplyAsync(() -> {
            Connection conn = ConnectionManager.getInstance().getConnection();
            if (conn != null) {
                // Row factures counts all ENTETEFACT invoices. Every other row, keyed C plus a
                // centre code such as C100, counts the invoices whose N_BOURDEREAU equals that
                // centre's IN_BOR, and the left join gives 0 when none match.
                try (Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                     ResultSet resultSet = stmt.executeQuery("SELECT 'factures' AS TABLENAME, COUNT(*) FROM ENTETEFACT UNION ALL " +
                             "select 'C' || c.CODE_CP as TABLENAME, count(e.N_BOURDEREAU) from CENTRE c left join " +
                             "ENTETEFACT e on e.N_BOURDEREAU = c.IN_BOR group by c.CODE_CP;")) {
                    TreeMap<String, String> info = new TreeMap<>();
                    while (resultSet.next()) {
                        String key = resultSet.getString("TABLENAME").trim();
                        String value = resultSet.getString("COUNT").trim();
                        info.put(key, value);
                    }
                    // Set after a successful query; a failed check resets it to false.
                    mIsDatabaseConnected = true;
                    return info;
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    MyUtil.closeConnexionToDatabase(conn);
                }
                // Only reached through the catch block, after finally has closed the connection;
                // the future then completes with null, not with an exception.
                mIsDatabaseConnected = false;
                return null;
            }
            mIsDatabaseConnected = false;
            MyUtil.LOGGER.error("Connection to database failed");
            return null;
        });
    }

    public String getOfficineAddress() {
        Connection conn = ConnectionManager.getInstance().getConnection();
        if (conn != null) {
            try (Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                 ResultSet resultSet = stmt.executeQuery("SELECT ADRESSE FROM OFFICINE")) {
                if (resultSet.next()) {
                    return resultSet.getString("ADRESSE");
                }
            } catch (SQLException e) {
                // A query error also yields null, the same result as an empty OFFICINE table;
                // finally still closes the connection.
                return null;
            } finally {
                MyUtil.closeConnexionToDatabase(conn);
            }
        }
        return null;
    }
}
