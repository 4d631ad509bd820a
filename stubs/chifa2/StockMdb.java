// STOCK.MDB stand-in maker (run by stubs/setup.sh with the project's classpath): replaces Chifa 2's
// Access database STOCK.MDB, which Settings' "migrate" (StockMdbService.connectToMDB) reads. Creates a
// new Access 2010 file with facture, detail_facture (the columns of Chifa 2's PostgreSQL facture and
// detail_fact) and medicament, holding older factures than the PostgreSQL stand-in (bordereau 000040).
// Usage: java -cp <classpath> StockMdb.java <file>
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Opens a UCanAccess connection to the file named by args[0], which newdatabaseversion=V2010 makes
 * as a new Access file. It then creates the three tables before inserting any rows into them. The
 * dates are computed with DATEADD from the current clock. As a result, each run dates the two
 * factures 42 and 41 days back, and their rights end 200 days ahead.
 */
public class StockMdb {
    public static void main(String[] args) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:ucanaccess://" + args[0] + ";newdatabaseversion=V2010");
             Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE facture (num_fact VARCHAR(10) PRIMARY KEY, num_bord VARCHAR(10), code_centre VARCHAR(5),"
                    + " type_maj VARCHAR(2), code_sp VARCHAR(4), num_assure VARCHAR(12), rang_ad VARCHAR(2),"
                    + " type_consult VARCHAR(2), date_fact TIMESTAMP, date_soin DATE, mont_off NUMERIC(12,2),"
                    + " mont_as NUMERIC(12,2), mont_maj_fae NUMERIC(12,2), mont_maj NUMERIC(12,2), mont_mut NUMERIC(12,2),"
                    + " prescripteur VARCHAR(20), date_fin_droit DATE, date_fin_droit_benef DATE)");
            st.execute("CREATE TABLE detail_facture (num_fact VARCHAR(10), num_enr VARCHAR(20), qte INTEGER,"
                    + " ppa NUMERIC(12,2), mont NUMERIC(12,2), mont_as NUMERIC(12,2), mont_pharm NUMERIC(12,2),"
                    + " maj_local NUMERIC(12,2), maj_sub NUMERIC(12,2), tarif_ref NUMERIC(12,2), duree_trait INTEGER,"
                    + " num_enr_prescrit VARCHAR(20), posologie VARCHAR(60), PRIMARY KEY (num_fact, num_enr))");
            st.execute("CREATE TABLE medicament (num_enr VARCHAR(20) PRIMARY KEY, nom_commercial VARCHAR(200),"
                    + " nom_dci VARCHAR(200), dosage VARCHAR(200), forme VARCHAR(100), conditionnement VARCHAR(100),"
                    + " tarif_de_reference NUMERIC(12,2), psychotrope INTEGER)");
            st.execute("INSERT INTO facture VALUES ('000051', '000040', '16001', '0', 'MG', '123456789012', '00', '1',"
                    + " DATEADD('d', -42, NOW()), DATEADD('d', -42, DATE()), 50.00, 200.00, 0, 0, 0, 'MED1234',"
                    + " DATEADD('d', 200, DATE()), NULL)");
            st.execute("INSERT INTO facture VALUES ('000052', '000040', '16001', '0', 'PED', '123456789012', '01', '1',"
                    + " DATEADD('d', -41, NOW()), DATEADD('d', -41, DATE()), 95.50, 380.00, 0, 0, 0, 'MED5678',"
                    + " DATEADD('d', 200, DATE()), DATEADD('d', 90, DATE()))");
            st.execute("INSERT INTO detail_facture VALUES ('000051', '01A001', 1, 250.00, 250.00, 200.00, 50.00, 0, 0,"
                    + " 250.00, 10, '01A001', '1 CP 2X/J')");
            st.execute("INSERT INTO detail_facture VALUES ('000052', '03C220', 1, 475.50, 475.50, 380.00, 95.50, 0, 0,"
                    + " 475.50, 7, '03C220', '5 ML 3X/J')");
            st.execute("INSERT INTO medicament VALUES ('01A001', 'DOLIPRANE', 'PARACETAMOL', '500 MG', 'COMPRIME', 'B/16', 250.00, 0)");
            st.execute("INSERT INTO medicament VALUES ('03C220', 'AUGMENTIN', 'AMOXICILLINE ACIDE CLAVULANIQUE',"
                    + " '100 MG/12,5 MG/ML', 'POUDRE POUR SUSPENSION BUVABLE', 'FL/60 ML', 475.50, 0)");
            st.execute("INSERT INTO medicament VALUES ('05E310', 'RIVOTRIL', 'CLONAZEPAM', '2 MG', 'COMPRIME', 'B/30', 310.00, 1)");
        }
    }
}
