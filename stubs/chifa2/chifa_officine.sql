-- Stand-in for Chifa 2's PostgreSQL database CHIFA_OFFICINE (user pharm): the tables and columns
-- PostgresService, BordereauReconciliationService, CentreClosureCheck, PostgresInvoiceDetails and
-- PostgresFactureCopy read, with one centre (16001), pharmacy code_ps 1600012345, a closed
-- bordereau 000041 and the current one 000042 (same numbers as the CNAS signed folder stand-in).
-- Idempotent: psql -h 127.0.0.1 -U pharm -d CHIFA_OFFICINE -f stubs/chifa2/chifa_officine.sql
DROP TABLE IF EXISTS detail_fact, facture, beneficiaire, bordereau, centre, parametre;

CREATE TABLE parametre (nom_pharmacie varchar(100), adresse varchar(200), code_ps varchar(10));
CREATE TABLE centre (code_centre varchar(5) PRIMARY KEY, num_bord varchar(10));
CREATE TABLE bordereau (id_bord serial PRIMARY KEY, num_bord varchar(10), code_centre varchar(5),
    date_depot_ftp date);
CREATE TABLE beneficiaire (num_assure varchar(12), rang_ad varchar(2), nom varchar(60), prenom varchar(60),
    PRIMARY KEY (num_assure, rang_ad));
CREATE TABLE facture (num_fact varchar(10) PRIMARY KEY, num_bord varchar(10), code_centre varchar(5),
    type_maj varchar(2), code_sp varchar(4), num_assure varchar(12), rang_ad varchar(2), type_consult varchar(2),
    date_fact timestamp, date_soin date, mont_off numeric(12,2), mont_as numeric(12,2),
    mont_maj_fae numeric(12,2), mont_maj numeric(12,2), mont_mut numeric(12,2), prescripteur varchar(20),
    date_fin_droit date, date_fin_droit_benef date);
CREATE TABLE detail_fact (num_fact varchar(10), num_enr varchar(20), qte integer, ppa numeric(12,2),
    mont numeric(12,2), mont_as numeric(12,2), mont_pharm numeric(12,2), maj_local numeric(12,2),
    maj_sub numeric(12,2), tarif_ref numeric(12,2), duree_trait integer, num_enr_prescrit varchar(20),
    posologie varchar(60), PRIMARY KEY (num_fact, num_enr));

INSERT INTO parametre VALUES ('PHARMACIE DU CENTRE', '12 RUE DES FRERES, ALGER', '1600012345');
INSERT INTO centre VALUES ('16001', '000042');
INSERT INTO bordereau (num_bord, code_centre, date_depot_ftp) VALUES
    ('000040', '16001', CURRENT_DATE - 40), ('000041', '16001', CURRENT_DATE - 10),
    ('000042', '16001', '1900-01-01');
INSERT INTO beneficiaire VALUES ('123456789012', '00', 'BENALI', 'KARIM'), ('123456789012', '01', 'BENALI', 'AMINA'),
    ('210987654321', '00', 'HADJ', 'SAMIR');
INSERT INTO facture VALUES
    ('000101', '000041', '16001', '0', 'MG', '123456789012', '00', '1', CURRENT_DATE - 15 + time '09:30',
     CURRENT_DATE - 15, 180.00, 720.00, 0, 0, 0, 'MED1234', CURRENT_DATE + 300, NULL),
    ('000102', '000041', '16001', '0', 'PED', '123456789012', '01', '1', CURRENT_DATE - 14 + time '11:00',
     CURRENT_DATE - 14, 95.50, 380.00, 0, 0, 0, 'MED5678', CURRENT_DATE + 300, CURRENT_DATE + 120),
    ('000201', '000042', '16001', '0', 'MG', '210987654321', '00', '1', CURRENT_DATE - 2 + time '10:15',
     CURRENT_DATE - 2, 60.00, 240.00, 0, 0, 0, 'MED1234', CURRENT_DATE + 200, NULL),
    ('000202', '000042', '16001', '0', 'MG', '123456789012', '00', '1', CURRENT_DATE - 1 + time '16:45',
     CURRENT_DATE - 1, 120.00, 480.00, 0, 0, 0, 'MED1234', CURRENT_DATE + 300, NULL);
INSERT INTO detail_fact VALUES
    ('000101', '01A001', 2, 250.00, 500.00, 400.00, 100.00, 0, 0, 250.00, 10, '01A001', '1 CP 2X/J'),
    ('000101', '02B014', 1, 400.00, 400.00, 320.00, 80.00, 0, 0, 400.00, 30, '02B014', '1 CP/J'),
    ('000102', '03C220', 1, 475.50, 475.50, 380.00, 95.50, 0, 0, 475.50, 7, '03C220', '5 ML 3X/J'),
    ('000201', '01A001', 1, 300.00, 300.00, 240.00, 60.00, 0, 0, 250.00, 10, '01A001', '1 CP 2X/J'),
    ('000202', '02B014', 1, 400.00, 400.00, 320.00, 80.00, 0, 0, 400.00, 30, '02B014', '1 CP/J'),
    ('000202', '04D101', 1, 200.00, 200.00, 160.00, 40.00, 0, 0, 200.00, 5, '04D101', '1 SACHET/J');
