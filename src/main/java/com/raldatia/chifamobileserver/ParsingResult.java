/*
 * Holds one parsed invoice as string maps: a header, an optional beneficiary map and a list of
 * line items. It serves copies of them with keys renamed to a second naming scheme. Each getter
 * builds new maps from the stored ones, so changes to a returned map do not reach this object. The
 * header is shared input for all four getters: the beneficiary copy, each line item and the
 * rights-expiry rows take the insured number, rank or invoice numbers from it, so it must not be
 * null.
 */
package com.raldatia.chifamobileserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ParsingResult {
    private  HashMap<String, String> facture;
    /**
     * Null when the object is built with the two-argument constructor; getBenef then returns null.
     */
    private HashMap<String, String> benef;

    private List<HashMap<String, String>> details;

    public ParsingResult(HashMap<String, String> facture, List<HashMap<String, String>> details) {
        this.facture = facture;
        this.details = details;
    }

    public ParsingResult(HashMap<String, String> facture, HashMap<String, String> benef, List<HashMap<String, String>> details) {
        this.facture = facture;
        this.details = details;
        this.benef = benef;
    }

    /**
     * Copies the header, dropping null or empty values and renaming eight keys, for example
     * NO_FACT to N_FACTURE. All other keys pass through unchanged. A null header throws
     * NullPointerException.
     */
    public HashMap<String, String> getFacture() {

        //warning you should check if null facture
        var map = new HashMap<String, String>();

        for (var key: facture.keySet()) {
            String value = facture.get(key);
            if (value == null || value.isEmpty()) {
                continue;
            }
            if ("NO_FACT".equals(key)) {
                map.put("N_FACTURE", value);
            }else if ("NO_ASSURE".equals(key)) {
                map.put("N_ASSURE", value);
            }else if ("DATE_FACT".equals(key)) {
                map.put("DATE_FACTURE", value);
            }else if ("D_SOINS".equals(key)) {
                map.put("DATE_SOIN", value);
            }else if ("NO_BORDEREAU_FACT".equals(key)) {
                map.put("N_BOURDEREAU", value);
            }else if ("MT_ASSURE".equals(key)) {
                map.put("MONT_ASS", value);
            }else if ("MT_OFFICINE".equals(key)) {
                map.put("MONT_OFF", value);
            }else if ("TAUX".equals(key)) {
                map.put("TAUX_REMB", value);
            }else {
                map.put(key, value);
            }
        }

        return map;

    }

    /**
     * Keeps only the four name keys, renamed, and drops every other beneficiary key. NO_ASSURE and
     * RANG_AD are then copied from the header under their original names even when the header
     * lacks them, so they can map to null.
     */
    public HashMap<String, String> getBenef() {

        var map = new HashMap<String, String>();
        if (benef == null) {
            return null;
        }
        for (var key: benef.keySet()) {
            String value = benef.get(key);
            if (value == null || value.isEmpty()) {
                continue;
            }
            if ("NOM_AS".equals(key)) {
                map.put("NOM_ASSURE", value);
            }else if ("PRENOM_AS".equals(key)) {
                map.put("PRENOM_ASSURE", value);
            }else if ("NOM_BENEF".equals(key)) {
                map.put("NOM", value);
            }else if ("PRENOM_BENEF".equals(key)) {
                map.put("PRENOM", value);
            }


        }

        //adding NO_ASSURE and RANG_AD
        map.put("NO_ASSURE", facture.get("NO_ASSURE"));
        map.put("RANG_AD", facture.get("RANG_AD"));

        return map;

    }

    /**
     * Each row also carries the invoice and bordereau numbers, plus MONT = MT_ASSURE +
     * MT_OFFICINE. A missing or empty amount counts as 0.
     */
    public List<HashMap<String, String>> getDetails() {
        // A null list stays null rather than becoming an empty list.
        if (this.details == null) {
            return null;
        }
        List<HashMap<String, String>> details = new ArrayList<>();

        for (var detail: this.details) {
            var map = new HashMap<String, String>();

            map.put("N_FACTURE", facture.get("NO_FACT"));


            map.put("N_BOURDEREAU", facture.get("NO_BORDEREAU_FACT"));







            // getOrDefault covers only absent keys; a key that is present with an empty value is
            // handled by the isEmpty checks below. Commas become dots so decimal-comma input
            // parses. For example, MT_ASSURE "12,5" and MT_OFFICINE "3" give 12.5 + 3 = 15.5,
            // stored as "15.50".
            String mtAssureStr = detail.getOrDefault("MT_ASSURE", "0");
            String mtOfficineStr = detail.getOrDefault("MT_OFFICINE", "0");
            mtAssureStr = mtAssureStr.replace(",", ".");
            mtOfficineStr = mtOfficineStr.replace(",", ".");

            double mtAssure = mtAssureStr.isEmpty() ? 0 : Double.parseDouble(mtAssureStr);
            double mtOfficine = mtOfficineStr.isEmpty() ? 0 : Double.parseDouble(mtOfficineStr);
            var mont = mtAssure + mtOfficine;
            // Locale.US keeps the dot as the decimal separator whatever the default locale is.
            map.put("MONT", String.format(Locale.US, "%.2f", mont));

            for (var key: detail.keySet()) {
                String value = detail.get(key);
                if (value == null || value.isEmpty()) {
                    continue;
                }
                if ("NUM_ENR".equals(key)) {
                    map.put("N_ENREGISTREMENT", value);
                }else if ("PRIX_PPA".equals(key)) {

                    // Unlike the amounts, the price is parsed without replacing commas, so "12,5"
                    // throws NumberFormatException, while "12.5" is stored as "12.50".
                    double prix = Double.parseDouble(value);

                    map.put("PRIX", String.format(Locale.US, "%.2f", prix));
                }else if ("QUANTITE".equals(key)) {
                    map.put("QUANT", value);
                }else if ("MT_ASSURE".equals(key)) {
                    map.put("MONT_ASS", value);
                }else if ("MT_OFFICINE".equals(key)) {
                    map.put("MONT_PHARM", value);
                }else if ("INF_TARIF".equals(key)) {
                    map.put("INF_TR", value);
                }else if ("DUREE_TRAITEMENT".equals(key)) {
                    map.put("DUREE_TRAIT", value);
                }else if ("APPLIC_TARIF".equals(key)) {
                    map.put("APPLIC_TR", value);
                }else if ("NUM_ENR_PRESCRIT".equals(key)) {
                    map.put("N_ENR_PRESCRI", value);
                }else {
                    // Unmapped keys are copied as they are. Because this runs after N_FACTURE,
                    // N_BOURDEREAU and MONT are set, a detail key with one of those names would
                    // overwrite them.
                    map.put(key, value);
                }
            }

            details.add(map);
        }
        return details;
    }


    /**
     * Builds rights-expiry rows from the header. It adds one row for the insured person at rank 00
     * when DATE_FIN_DROIT_AS is set, and one for the beneficiary at the header's rank when
     * DATE_FIN_DROIT_BENEF is set. Returns null when the insured number or the rank is missing.
     */
    public List<HashMap<String, String>> getFinDroitDates() {

        List<HashMap<String, String>> result = new ArrayList<>();
        //getting number assure and RANG_AD
        String nAssure = facture.get("NO_ASSURE");
        String rangAd = facture.get("RANG_AD");
        if (nAssure == null || rangAd == null ) {
            return null;
        }

        //getting the dates
        String dateFinDroitAssure = facture.get("DATE_FIN_DROIT_AS");
        String dateFinDroitBenef = facture.get("DATE_FIN_DROIT_BENEF");
        if (dateFinDroitAssure != null && !dateFinDroitAssure.isEmpty()) {
            HashMap<String, String> assureEntry = new HashMap<>();
            assureEntry.put("N_ASSURE", nAssure);
            assureEntry.put("RANG_AD", "00");

            assureEntry.put("FIN_DROIT", facture.get("DATE_FIN_DROIT_AS"));
            result.add(assureEntry);
            // Rank 00 is the insured person's own row, so the single row already added is complete
            // and no beneficiary date is needed.
            if (rangAd.equals("00")) {
                return result;
            }
        }
        // Reached for a rank other than 00, or when the insured date was missing. Without a
        // beneficiary date the whole result is null, discarding any insured row already added; for
        // example, rank 01 with only DATE_FIN_DROIT_AS set gives null.
        if (dateFinDroitBenef == null || dateFinDroitBenef.isEmpty()) {
            return null;
        }else {
            HashMap<String, String> ayantDroitEntry = new HashMap<>();
            ayantDroitEntry.put("N_ASSURE", nAssure);
            ayantDroitEntry.put("RANG_AD", rangAd);
            ayantDroitEntry.put("FIN_DROIT", facture.get("DATE_FIN_DROIT_BENEF"));
            result.add(ayantDroitEntry);
            return result;
        }
    }
}
