#!/usr/bin/python3
"""CNAS signed folder stand-in: writes what Chifa 2 leaves in its cnas_signed folder, from the factures of
its CHIFA_OFFICINE database (read with psql): <root>/<centre>/<centre>_<officine>_<bordereau>/ holding each
facture as <folder>_<facture>_<assure>.xml and its signed .P7M, and, for a closed bordereau (not the
centre's current num_bord), the bordereau XML <folder>.xml with all its factures, modified on the
facture date and the deposit date. Since the code also joins these paths with "\\" (CnasSignedService),
the closed bordereau XML is also linked under those names. Usage: cnas_signed.py <root> (recreated)."""
import glob, json, os, shutil, subprocess, sys, time
from datetime import datetime
from xml.sax.saxutils import escape

ROOT = sys.argv[1]


def rows(sql):
    out = subprocess.run(["psql", "-h", "127.0.0.1", "-U", "pharm", "-d", "CHIFA_OFFICINE", "-At", "-c",
                          "SELECT coalesce(json_agg(t), '[]') FROM (%s) t" % sql], check=True, capture_output=True)
    return json.loads(out.stdout)


def day(value):
    return datetime.fromisoformat(value).strftime("%d/%m/%Y") if value else ""


def amount(value):
    return ("%.2f" % (value or 0)).replace(".", ",")


def facture_xml(f, details):
    fields = [("NO_FACT", f["num_fact"]), ("OFFICINE", f["code_ps"]), ("CENTRE_AS", f["code_centre"]),
              ("VERSION", "20.24"), ("NO_BORDEREAU_FACT", f["num_bord"]), ("NO_ASSURE", f["num_assure"]),
              ("RANG_AD", f["rang_ad"]), ("TYPE_CONSULT", f["type_consult"]), ("SPECIALITE", f["code_sp"]),
              ("PRESCRIPTEUR", f["prescripteur"]), ("MT_ASSURE", amount(f["mont_as"])),
              ("MT_OFFICINE", amount(f["mont_off"])), ("MAJ_FACT", amount(f["mont_maj_fae"])),
              ("MT_MAJ", amount(f["mont_maj"])), ("TYPE_MAJ", f["type_maj"]), ("MONT_MUT", amount(f["mont_mut"])),
              ("NBR_MEDIC", len(details)), ("DATE_FACT", day(f["date_fact"])), ("D_SOINS", day(f["date_soin"])),
              ("DATE_FIN_DROIT_AS", day(f["date_fin_droit"])), ("DATE_FIN_DROIT_BENEF", day(f["date_fin_droit_benef"])),
              ("NOM_AS", f["nom_as"]), ("PRENOM_AS", f["prenom_as"]), ("NOM_BENEF", f["nom_benef"]),
              ("PRENOM_BENEF", f["prenom_benef"])]
    xml = "".join("<%s>%s</%s>" % (k, escape(str(v)), k) for k, v in fields if v not in (None, ""))
    for d in details:
        xml += ("<DETAILFACT><NUM_ENR>%s</NUM_ENR><PRIX_PPA>%.2f</PRIX_PPA><QUANTITE>%d</QUANTITE><MT_ASSURE>%s</MT_ASSURE>"
                "<MT_OFFICINE>%s</MT_OFFICINE><DUREE_TRAITEMENT>%d</DUREE_TRAITEMENT><NUM_ENR_PRESCRIT>%s</NUM_ENR_PRESCRIT>"
                "<MAJ_LOCAL>%s</MAJ_LOCAL><MAJ_SUB>%s</MAJ_SUB><TARIF>%s</TARIF></DETAILFACT>") % (
            d["num_enr"], d["ppa"], d["qte"], amount(d["mont_as"]), amount(d["mont_pharm"]), d["duree_trait"] or 0,
            d["num_enr_prescrit"] or "", amount(d["maj_local"]), amount(d["maj_sub"]), amount(d["tarif_ref"]))
    return "<FACTPHARM>%s</FACTPHARM>" % xml


def write(path, text, when):
    with open(path, "w", encoding="utf-8") as out:
        out.write('<?xml version="1.0" encoding="UTF-8"?>\n' + text + "\n")
    stamp = time.mktime(datetime.fromisoformat(when).timetuple())
    os.utime(path, (stamp, stamp))


shutil.rmtree(ROOT, ignore_errors=True)
for old in glob.glob(glob.escape(ROOT + "\\") + "*"):
    os.remove(old)
factures = rows("SELECT f.*, p.code_ps, c.num_bord AS current_bord, d.date_depot_ftp, b.nom AS nom_benef,"
                " b.prenom AS prenom_benef, a.nom AS nom_as, a.prenom AS prenom_as FROM facture f CROSS JOIN parametre p"
                " JOIN centre c ON c.code_centre = f.code_centre"
                " LEFT JOIN bordereau d ON d.num_bord = f.num_bord AND d.code_centre = f.code_centre"
                " LEFT JOIN beneficiaire b ON b.num_assure = f.num_assure AND b.rang_ad = f.rang_ad"
                " LEFT JOIN beneficiaire a ON a.num_assure = f.num_assure AND a.rang_ad = '00' ORDER BY f.num_fact")
details = rows("SELECT * FROM detail_fact ORDER BY num_fact, num_enr")
closed = {}
for f in factures:
    centre, folder = f["code_centre"], "%s_%s_%s" % (f["code_centre"], f["code_ps"], f["num_bord"])
    os.makedirs(os.path.join(ROOT, centre, folder), exist_ok=True)
    xml = facture_xml(f, [d for d in details if d["num_fact"] == f["num_fact"]])
    for ext in ("xml", "P7M"):
        write(os.path.join(ROOT, centre, folder, "%s_%s_%s.%s" % (folder, f["num_fact"], f["num_assure"], ext)),
              xml, f["date_fact"])
    if f["num_bord"] != f["current_bord"]:
        closed.setdefault((centre, folder, f["date_depot_ftp"] or f["date_fact"][:10]), []).append(xml)
for (centre, folder, deposit), xmls in closed.items():
    path = os.path.join(ROOT, centre, folder, folder + ".xml")
    write(path, "<BORDEREAU>%s</BORDEREAU>" % "".join(xmls), deposit + "T12:00:00")
    os.link(path, os.path.join(ROOT, centre, folder + "\\" + folder + ".xml"))
    os.link(path, ROOT + "\\" + centre + "\\" + folder + "\\" + folder + ".xml")
print("%d factures, %d closed bordereaux in %s" % (len(factures), len(closed), ROOT))
