// fbcopy.exe stand-in (run by the fbcopy.exe launcher that stubs/setup.sh writes in the install folder):
// replaces the FBCopy tool that FbCopyService runs as `fbcopy.exe CK user:pass@host:<from> user:pass@host:<to>`.
// For each line `#T:TABLE:"F1","F2",...:::` read on standard input it copies those fields of every row of
// TABLE from the first Firebird database into the second (UPDATE OR INSERT, matched on the target's primary key).
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class FbCopy {
    public static void main(String[] args) throws Exception {
        int failed = 0;
        try (Connection from = open(args[1]); Connection to = open(args[2])) {
            to.setAutoCommit(false);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.startsWith("#T:")) {
                    continue;
                }
                String[] parts = line.substring(3).split(":", 3);
                String table = parts[0], fields = parts[1];
                int count = fields.split(",").length;
                String upsert = "UPDATE OR INSERT INTO " + table + " (" + fields + ") VALUES (?" + ",?".repeat(count - 1) + ")";
                try (Statement select = from.createStatement();
                     ResultSet rows = select.executeQuery("SELECT " + fields + " FROM " + table);
                     PreparedStatement insert = to.prepareStatement(upsert)) {
                    int copied = 0;
                    while (rows.next()) {
                        for (int i = 1; i <= count; i++) {
                            insert.setObject(i, rows.getObject(i));
                        }
                        insert.addBatch();
                        copied++;
                    }
                    insert.executeBatch();
                    to.commit();
                    System.out.println(table + ": " + copied + " rows copied");
                } catch (SQLException e) {
                    to.rollback();
                    failed++;
                    System.out.println(table + ": " + e.getMessage());
                }
            }
        }
        System.exit(failed == 0 ? 0 : 1);
    }

    /** user:password@host:path */
    static Connection open(String spec) throws SQLException {
        int at = spec.indexOf('@'), colon = spec.indexOf(':', at);
        String[] user = spec.substring(0, at).split(":", 2);
        return DriverManager.getConnection("jdbc:firebirdsql://" + spec.substring(at + 1, colon) + ":3050/"
                + spec.substring(colon + 1) + "?encoding=ISO8859_1", user[0], user[1]);
    }
}
