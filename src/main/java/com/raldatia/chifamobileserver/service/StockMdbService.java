/*
 * Opens the stock Access database through the UCanAccess JDBC driver. On a background thread it
 * reads invoice and medicine statistics and records success in the flag that isConnected reports.
 * The public table-name constants feed the statistics query.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.MyParametre;
import com.raldatia.chifamobileserver.MyUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.springframework.stereotype.Service;

@Service
public class StockMdbService {

    public static final String MEDICAMENT_MDB_TABLE_NAME = "medicament";
    public static final String FACTURE_MDB_TABLE_NAME = "facture";
    public static final String DETAIL_FACTURE_MDB_TABLE_NAME = "detail_facture";
    /**
     * Volatile because the async check writes it on a pool thread and isConnected reads it
     * elsewhere.
     */
    private volatile boolean mIsDatabaseConnected = false;

    /**
     * Never returns null, because a driver failure is rethrown unchecked. memory=false makes the
     * driver keep its mirror database on disk, in the system temporary folder, instead of in
     * memory.
     */
    public Connection connectToMDB(String path) {
        String url = "jdbc:ucanaccess://" + path + ";memory=false;mirrorFolder=java.io.tmpdir";
        try {
            return DriverManager.getConnection(url);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isConnected() {
        return mIsDatabaseConnected;
    }

    public CompletionStage<List<HashMap<String, String>>> checkDatabaseConnection() {
        return CompletableFuture.supplyAsync(() -> {
            String path = MyParametre.getChifa2DatabasePath();
            Connection conn = connectToMDB(path);
            if (conn != null) {
                // Yields two rows. factures holds the invoice count and the earliest and latest
                // date_fact. medicament holds the count of distinct num_enr with null dates, and
                // the differing labels keep UNION from merging the two rows.
                try (Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                     ResultSet resultSet = stmt.executeQuery("SELECT 'factures' as stats, count(*) as countt, " +
                             "MIN(date_fact) as minn, MAX(date_fact) as maxx FROM " + FACTURE_MDB_TABLE_NAME +
                             " UNION SELECT 'medicament' as stats, COUNT(*) as countt, " +
                             " NULL as minn, NULL as maxx FROM " +
                             "(SELECT DISTINCT num_enr FROM " + MEDICAMENT_MDB_TABLE_NAME + ");")) {
                    List<HashMap<String, String>> info = new ArrayList<>();
                    while (resultSet.next()) {
                        HashMap<String, String> map = new HashMap<>();
                        String stats = resultSet.getString("stats").trim();
                        String count = resultSet.getString("countt").trim();
                        // min and max are neither trimmed nor null-checked, so the medicament map
                        // carries null for both, and so does the factures map of an empty table.
                        String min = resultSet.getString("minn");
                        String max = resultSet.getString("maxx");
                        map.put("stats", stats);
                        map.put("count", count);
                        map.put("min", min);
                        map.put("max", max);
                        info.add(map);
                    }
                    // Set after a successful query; a failed check resets it to false.
                    mIsDatabaseConnected = true;
                    return info;
                } catch (SQLException e) {
                    // Errors complete the returned stage exceptionally with the exception wrapped,
                    // unlike the officine check, which completes with null.
                    mIsDatabaseConnected = false;
                    throw new RuntimeException(e);
                } finally {
                    MyUtil.closeConnexionToDatabase(conn);
                }
            }
            mIsDatabaseConnected = false;
            throw new RuntimeException("Connection to database failed");
        });
    }
}
