/*
 * Calls remote HTTP functions to mark interventions, to exchange pharmacy details for remote
 * configuration, and to update pharmacy information. markIntervention goes through
 * FirebaseSessionClient, which supplies and refreshes the token. The other two methods read
 * idToken from user preferences and post through MyUtil.runInBackground with a fresh OkHttpClient.
 * exchangeInformationFromServer passes the returned medicament entry to handleMedicamentDoc, which
 * downloads and imports a newer medicament CSV and records its version through appChifaMdbService.
 * Replies arrive on OkHttp threads, so the one UI notice, in markIntervention, goes through
 * Platform.runLater.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.MyUtil;
import com.raldatia.chifamobileserver.enums.Intervention;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javafx.application.Platform;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.controlsfx.control.Notifications;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FirebaseFunctionsService {
    /**
     * Config key under which the version of the last downloaded medicament CSV is stored as text.
     * A missing value counts as version 0.
     */
    public static String MEDICAMENT_VERSION_FILE_DOWNLOADED = "medicament_version_downloaded";
    public static String MEDICAMENT_VERSION_FILE_IMPORTED = "medicament_version_imported";

    @Autowired
    private FirebaseSessionClient firebaseSessionClient;

    @Autowired
    private AppChifaMdbService appChifaMdbService;

    @Autowired
    private MedicamentFileService medicamentFileService;
    @Autowired
    private PostgresService postgresService;

    OkHttpClient client;


    public FirebaseFunctionsService() {
        client = new OkHttpClient();
    }

    /**
     * idToken is read from this node, and ssh_server is written to it after a successful pharmacy
     * update.
     */
    private final Preferences preferences = Preferences.userRoot()
            .node("chifamobilepref");

    /**
     * The payload carries only the intervention name, and FirebaseSessionClient adds the token.
     * The empty consumer keeps no reference to the Call, so the request cannot be cancelled from
     * here.
     */
    public void markIntervention(Intervention intervention) {
        firebaseSessionClient.post(
                        "https://cloud-functions.example/markIntervention",
                        new JSONObject().put("intervention", intervention.toString()),
                        call -> {
                        })
                .whenComplete((response, error) -> {
                    // A failed future gives a null response, so the log shows "unavailable"
                    // instead of a status. A reply outside 200 to 299 logs its status code.
                    boolean success = error == null && response.isSuccessful();

                    if (success) {
                        MyUtil.LOGGER.info("Intervention marked successfully");
                    } else {
                        MyUtil.LOGGER.warn("Intervention failed (HTTP {})",
                                response == null ? "unavailable" : response.statusCode);
                    }

                    Platform.runLater(() -> {
                        if (success) {
                            Notifications.create()
                                    .title("Succès")
                                    .text("L'intervention a été marquée avec succès.")
                                    .showInformation();
                        } else {
                            Notifications.create()
                                    .title("Erreur")
                                    .text("L'intervention n'a pas été confirmée. Vérifiez votre connexion et votre session.")
                                    .showError();
                        }
                    });
                });
    }

    /**
     * The caller's thread waits on both queries before anything is sent. An interrupt or a failed
     * query is printed, and no request is made.
     */
    public void exchangeInformationFromServer() {
        try {
            // Without a stored token, the placeholder text itself is sent as idToken.
            String idToken = preferences.get("idToken", "idToken was not found.");

            String firebirdVersion = appChifaMdbService.queryFirebirdVersion().get();

            Map<String, String> officineInfo = postgresService.getOfficineInfo().get();

            // String.valueOf turns a missing map entry into the text "null" rather than leaving
            // the key out.
            String body = new JSONObject()
                    .put("idToken", idToken)
                    .put("firebirdVersion", String.valueOf(firebirdVersion))
                    .put("address", String.valueOf(officineInfo.get("adresse")))
                    .put("codePs", String.valueOf(officineInfo.get("codePs")))
                    .put("nomPharmacie", String.valueOf(officineInfo.get("nomPharmacie")))
                    .toString();

            OkHttpClient client = new OkHttpClient();

            MyUtil.runInBackground(client, "https://cloud-functions.example/exchangeInformationFromServer", body, 30)
                    .enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                MyUtil.LOGGER
                                        .info("not scanned persentage uploaded successfully");

                                String bodyString = response.body()
                                        .string();

                                // A reply without a medicament entry reaches handleMedicamentDoc
                                // as null and is ignored there.
                                JsonNode medicamentDoc = new ObjectMapper().readTree(bodyString)
                                        .get("DesktopRemoteConfig")
                                        .get("medicament");

                                handleMedicamentDoc(medicamentDoc);
                            } else {
                                // Only this branch closes the response explicitly; the success
                                // branch reads the body with string(), which closes it.
                                response.close();
                                MyUtil.LOGGER.error("not scanned persentage upload error");
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            MyUtil.LOGGER.error("not scanned persentage upload error");
                        }
                    });
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }


    }

    /**
     * Runs on the OkHttp callback thread, so the download and import hold that thread. With stored
     * "3" and remote version 4 it downloads the file; with stored "4" it skips it. The version is
     * stored right after a successful download and before copyMedicament runs, while a failed
     * download stores nothing, so the next exchange tries again.
     */
    private void handleMedicamentDoc(JsonNode medicamentDoc) {
        if (medicamentDoc != null) {
            String file = medicamentDoc.get("link")
                    .asText();
            // asInt yields 0 for non-numeric text, and 0 is never greater than a stored version,
            // so such an entry triggers no download.
            int version = medicamentDoc.get("version")
                    .asInt();

            String versionDownloaded =
                    appChifaMdbService.queryConfig(MEDICAMENT_VERSION_FILE_DOWNLOADED);
            int versionDownloadedInt =
                    versionDownloaded == null ? 0 : Integer.parseInt(versionDownloaded);

            if (versionDownloadedInt < version) {
                boolean isDownloaded = medicamentFileService.downloadMedicamentCSV(file);

                if (isDownloaded) {
                    appChifaMdbService.storeConfig(MEDICAMENT_VERSION_FILE_DOWNLOADED,
                            String.valueOf(version));

                    // copy new version of medicament csv into database
                    medicamentFileService.copyMedicament();
                }
            }
        }
    }

    /**
     * Sends each argument under its *_database key, with a null argument sent as the text "null".
     * On success, the ssh_server value from DesktopRemoteConfig is saved in preferences.
     */
    public void updateOfficineInfoInFirestore(String officineCode, String address, String nomPharmacie,
                                              String nom, String prenom) {

        String idToken = preferences.get("idToken", "idToken was not found.");

        String body = new JSONObject()
                .put("idToken", idToken)
                .put("officine_code_database", String.valueOf(officineCode))
                .put("address_database", String.valueOf(address))
                .put("nom_pharmacie_database", String.valueOf(nomPharmacie))
                .put("nom_database", String.valueOf(nom))
                .put("prenom_database", String.valueOf(prenom))
                .toString();

        OkHttpClient client = new OkHttpClient();

        MyUtil.runInBackground(client, "https://cloud-functions.example/updateOfficineInfoV2", body, 30)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            MyUtil.LOGGER.info("officne informations updated successfully");

                            String body = response.body()
                                    .string();

                            String ssh_server = new ObjectMapper().readTree(body)
                                    .get("DesktopRemoteConfig")
                                    .get("ssh_server")
                                    .asText();

                            preferences.put("ssh_server", ssh_server);
                        } else {
                            String body = response.body()
                                    .string();

                            new ObjectMapper().readTree(body)
                                    .get("code")
                                    .asText();

                            MyUtil.LOGGER.error("officine informations update error");
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        MyUtil.LOGGER.error("officine informations update error");
                    }
                });
    }
}
