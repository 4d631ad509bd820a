/*
 * Static accessors over a user-level java.util.prefs node holding paths, copy flags and per-centre
 * counters. Each getter supplies a default when the key is absent, so reads never return null for
 * keys with a non-null default. The application type is a compile-time constant rather than a
 * stored preference. Keys for per-centre values are built from a fixed prefix plus the centre
 * number.
 */
package com.raldatia.chifamobileserver;

import java.util.prefs.Preferences;

public class MyParametre {
    /**
     * getAppType returns this value, so every caller in this code sees SERVER.
     */
    static final AppType CURRENT_APP_TYPE = AppType.SERVER;

    private static final String DATABASE_PATH_REGEDIT_FIELD = "databasepath";
    private static final String DATABASE_PATH_DEFAULT_VALUE = "C:/Program Files (x86)/Chifa Mobile Serveur/APP_CHIFA.mdb";
    private static final String LOCALHOST_IP = "127.0.0.1";
    /**
     * Assigned once in the static block below, before any accessor can run.
     */
    private static final Preferences preferences;
    private static final String KEY_CHIFA_VERSION = "chifaVersion";
    public static final String KEY_LAST_FACTURE_ID = "lastFactureId";
    public static final String ASSURE_COPIED_REGEDIT_FIELD = "assureCopied2";
    public static final String BENEFICIAIRE_COPIED_REGEDIT_FIELD = "beneficiaireCopied2";
    public static final String NAMES_COPIED_IN_CLIENT_REGEDIT_FIELD = "namesCopiedInClient";
    private static final String CHIFA_CLIENT_FOLDER_PATH_REGEDIT_FIELD = "chifaClientFolderPath";
    private static final String CHIFA_CLIENT_FOLDER_PATH_REGEDIT_DEFAULT_VALUE = "D:\\CHIFA_OFFICINE";
    private static final String APP_TYPE = "appType";
    private static final String KEY_CHIFA_MOBILE_PATH = "chifamobilepath";

    private static final String CONNECTION_IP_REGEDIT_FIELD = "connectionip";

    private static final String SIX_FIELDS_COPIED_REGEDIT_FIELD = "sixfieldscopied";

    static {
        // Stored under the user root, so each OS user has separate settings.
        preferences = Preferences.userRoot().node("chifamobilepref");
    }

    public static void setDatabasePath(final String databasePath) {
        preferences.put(DATABASE_PATH_REGEDIT_FIELD, databasePath);
    }

    /**
     * Only String and Boolean values are written; a null or any other type, such as an Integer, is
     * silently ignored.
     */
    public static void put(final String key, final Object value) {
        if (value instanceof String) {
            preferences.put(key, (String) value);
        } else if (value instanceof Boolean) {
            preferences.putBoolean(key, (Boolean) value);
        }
    }

    public static boolean getBoolean(final String key) {
        // Returns false when the key is missing or its stored text is not a boolean.
        return preferences.getBoolean(key, false);
    }

    public static String getDatabasePath() {
        // Falls back to the default installation path when nothing has been stored.
        return preferences.get(DATABASE_PATH_REGEDIT_FIELD, DATABASE_PATH_DEFAULT_VALUE);
    }

    /**
     * Reads true until setNotFirstTimeLaunch stores false.
     */
    public static boolean isFirstTimeLaunch() {
        return preferences.getBoolean("first_time", true);
    }

    public static void setNotFirstTimeLaunch() {
        preferences.putBoolean("first_time", false);
    }

    public enum AppType {
        SERVER, CLIENT
    }

    public static String getRaldaTiaPath() {
        // FirebirdDataSourceConfig appends the database file name to this folder in server mode.
        return preferences.get(KEY_CHIFA_MOBILE_PATH, "C:\\Program Files (x86)\\Chifa Mobile Serveur");
    }

    public static String getUserEmail() {
        // Returns "-" when no email has been stored.
        return preferences.get("email", "-");
    }

    private static final String KEY_CHIFA1_DATABASE_PATH = "path";
    private static final String DEFAULT_CHIFA1_DATABASE_PATH = "D:\\CHIFA_OFFICINE\\OFFICINE.GDB";
    private static final String KEY_CHIFA2_DATABASE_PATH = "pathChifa2";
    private static final String DEFAULT_CHIFA2_DATABASE_PATH = "D:\\CHIFA_OFFICINE\\STOCK.MDB";

    public static String getChifa1DatabasePath() {
        // Falls back to the default CHIFA 1 database file when the key is absent.
        return preferences.get(KEY_CHIFA1_DATABASE_PATH, DEFAULT_CHIFA1_DATABASE_PATH);
    }

    public static void setChifa1DatabasePath(final String path) {
        preferences.put(KEY_CHIFA1_DATABASE_PATH, path);
    }

    public static String getChifa2DatabasePath() {
        // Falls back to the default CHIFA 2 database file when the key is absent.
        return preferences.get(KEY_CHIFA2_DATABASE_PATH, DEFAULT_CHIFA2_DATABASE_PATH);
    }

    public static void setChifa2DatabasePath(final String path) {
        preferences.put(KEY_CHIFA2_DATABASE_PATH, path);
    }

    public static void markAsBeneficiaireCopied() {
        // These mark methods only ever store true; no method here resets the flags, so a copy step
        // reads as done permanently.
        preferences.putBoolean(BENEFICIAIRE_COPIED_REGEDIT_FIELD, true);
    }

    public static boolean isBeneficiaireCopied() {
        return preferences.getBoolean(BENEFICIAIRE_COPIED_REGEDIT_FIELD, false);
    }

    public static void markAsAssureCopied() {
        preferences.putBoolean(ASSURE_COPIED_REGEDIT_FIELD, true);
    }

    public static void markAsNamesCopiedInClient() {
        preferences.putBoolean(NAMES_COPIED_IN_CLIENT_REGEDIT_FIELD, true);
    }

    public static boolean isAssureCopied() {
        return preferences.getBoolean(ASSURE_COPIED_REGEDIT_FIELD, false);
    }

    public static void markAsSixFieldsCopied() {
        preferences.putBoolean(SIX_FIELDS_COPIED_REGEDIT_FIELD, true);
    }

    public static boolean isSixFieldsCopied() {
        return preferences.getBoolean(SIX_FIELDS_COPIED_REGEDIT_FIELD, false);
    }

    public static boolean isNamesCopiedInClient() {
        return preferences.getBoolean(NAMES_COPIED_IN_CLIENT_REGEDIT_FIELD, false);
    }
    public static AppType getAppType() {
        // Returns the constant, so the result never depends on stored preferences.
        return CURRENT_APP_TYPE;
    }

    public static String getChifaClientFolder() {
        // Falls back to the default client folder when the key is absent.
        return preferences.get(CHIFA_CLIENT_FOLDER_PATH_REGEDIT_FIELD, CHIFA_CLIENT_FOLDER_PATH_REGEDIT_DEFAULT_VALUE);
    }

    public static void setChifaClientFolder(final String path) {
        preferences.put(CHIFA_CLIENT_FOLDER_PATH_REGEDIT_FIELD, path);
    }

    public static void setConnectionIp(final String ip){
        preferences.put(CONNECTION_IP_REGEDIT_FIELD, ip);
    }
    public static String getConnectionIp(){
        // Falls back to the loopback address when no IP has been stored.
        return preferences.get(CONNECTION_IP_REGEDIT_FIELD, LOCALHOST_IP);
    }

    public static int getLastBorFromBaseR(int centre) {
        // The key is the prefix followed by the decimal centre, e.g. centre 7 gives "CENTREv27";
        // it returns 0 when absent.
        return preferences.getInt("CENTREv2"+Integer.toString(centre), 0);
    }

    public static void setLastBorFromBaseR(int centre, int lastBorFromDatabase) {
        preferences.putInt("CENTREv2" + Integer.toString(centre), lastBorFromDatabase);
    }

    public static int getLastReconciledBor(final int centre) {
        // Separate prefix from the last-bor counter, so the two values per centre never share a
        // key; it returns 0 when absent.
        return preferences.getInt("CANCELv1"+Integer.toString(centre),0);
    }

    public static int getReconcileAttempts(final int centre) {
        // Returns 0 when no attempt count has been stored for the centre.
        return preferences.getInt("CANCELv1_ATTEMPTS"+Integer.toString(centre),0);
    }
    public static void setLastReconciledBor(final int centre, final int lastReconciledBor, final int attempts) {
        // The bordereau and its attempt count are always written together, so the stored count
        // goes with the stored bordereau.
        preferences.putInt("CANCELv1"+Integer.toString(centre), lastReconciledBor);
        preferences.putInt("CANCELv1_ATTEMPTS"+Integer.toString(centre), attempts);
    }
}
