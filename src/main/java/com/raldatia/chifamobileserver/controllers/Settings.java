/*
 * JavaFX controller for the settings screen, created by Spring, which shows database and
 * connection status and keeps this desktop's connection published to a cloud endpoint. initialize
 * fills the UI, starts a ConnectionRecovery whose Driver does the work of each attempt, and runs
 * startup maintenance. An attempt checks that a stored email exists, checks the database content,
 * and opens or reuses a tunnel. It then posts the connection details and, on a reachable reply,
 * saves them to the shared Preferences node. The connectionRecovery field is null until
 * startConnectionRecovery runs, so the scheduled jobs, the session listener and shutdown all test
 * it first.
 */
package com.raldatia.chifamobileserver.controllers;

import com.raldatia.chifamobileserver.ConnectionRecovery;
import com.raldatia.chifamobileserver.MyParametre;
import com.raldatia.chifamobileserver.MyUtil;
import com.raldatia.chifamobileserver.PushNotifications;
import com.raldatia.chifamobileserver.SecureTokenGenerator;
import com.raldatia.chifamobileserver.enums.ConnectionMethods;
import com.raldatia.chifamobileserver.enums.Database;
import com.raldatia.chifamobileserver.enums.Status;
import com.raldatia.chifamobileserver.exceptions.RefreshTokenProtocolException;
import com.raldatia.chifamobileserver.exceptions.RefreshTokenRevokedException;
import com.raldatia.chifamobileserver.service.AppChifaMdbService;
import com.raldatia.chifamobileserver.service.AuthService;
import com.raldatia.chifamobileserver.service.BordereauReconciliationService;
import com.raldatia.chifamobileserver.service.CnasSignedService;
import com.raldatia.chifamobileserver.service.ExposeLocalhostService;
import com.raldatia.chifamobileserver.service.FbCopyService;
import com.raldatia.chifamobileserver.service.FirebaseFunctionsService;
import com.raldatia.chifamobileserver.service.FirebaseSessionClient;
import com.raldatia.chifamobileserver.service.MedicamentFileService;
import com.raldatia.chifamobileserver.service.OfficineGdbService;
import com.raldatia.chifamobileserver.service.PostgresConfigService;
import com.raldatia.chifamobileserver.service.PostgresService;
import com.raldatia.chifamobileserver.service.StockMdbService;
import com.raldatia.chifamobileserver.service.UpdaterService;
import com.raldatia.chifamobileserver.service.WindowsApiService;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Circle;

import javax.annotation.PreDestroy;

import okhttp3.OkHttpClient;

import org.controlsfx.control.Notifications;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Controller;

@EnableScheduling
@Controller
public class Settings implements Initializable {

    @Autowired
    private FirebaseSessionClient firebaseSessionClient;
    @Autowired
    private ExposeLocalhostService exposeLocalhostService;
    @Autowired
    private UpdaterService updaterService;
    @Autowired
    private OfficineGdbService officineGdbService;
    @Autowired
    private AppChifaMdbService appChifaMdbService;
    @Autowired
    private BordereauReconciliationService bordereauReconciliationService;
    @Autowired
    private StockMdbService stockMdbService;
    @Autowired
    private CnasSignedService cnasSignedService;
    @Autowired
    private FbCopyService fbCopyService;
    @Autowired
    private WindowsApiService windowsApiService;
    @Autowired
    private FirebaseFunctionsService firebaseFunctionsService;
    @Autowired
    private MedicamentFileService medicamentFileService;
    @Autowired
    private PostgresService postgresService;
    @Autowired
    private PostgresConfigService postgresConfigService;
    public static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);
    @FXML
    private TextField chifa2PathTextField;
    @FXML
    private Label email;
    @FXML
    private Label ipLabel;
    @FXML
    private Circle database2StatusCircle;
    @FXML
    private Circle portStatusCircle;
    @FXML
    private ProgressIndicator checkConnectionLoading;
    @FXML
    private Label noteLabel;
    @FXML
    private ImageView serviceTechniqueImage;
    @FXML
    private ImageView teamviewerImage;
    @FXML
    private Label websiteText;
    @FXML
    private Label connectionNoteLabel;
    @FXML
    private Label connectionMethodeLable;
    @FXML
    private Label database1InfoLable;
    @FXML
    private Label database2InfoLable;
    @FXML
    private Label scannedFacturesLable;
    @FXML
    private Label raldatiaDatabaseStatsLable;
    @FXML
    private Label firebirdVersionLable;
    @FXML
    private Circle firebirdVersionStatusCircle;
    @FXML
    private Label scannedFacturePercentageLabel;
    @FXML
    private Label databaseInfoLabel;
    @FXML
    private Label todayStatsLable;

    /**
     * Shared key/value store for this screen: the connect path reads email and sshTunnel, and
     * verification writes the tunnel, the IPs and the limit date back into it.
     */
    private final Preferences preferences = Preferences.userRoot().node("chifamobilepref");

    OkHttpClient client = new OkHttpClient();
    /**
     * Volatile because it is written in startConnectionRecovery but read from the Spring event
     * listener and the scheduled jobs, which may run on other threads.
     */
    private volatile ConnectionRecovery connectionRecovery;
    public static ListenFromActivity activityListener;

    /**
     * initUI runs first because it reads the injected nodes and fills the labels; the recovery
     * starts before the maintenance calls. The two runLater blocks defer their work to a later FX
     * pulse, so initialize returns first.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initUI();
        startConnectionRecovery();
        updaterService.silentUpdate();
        checkCnasSignedExist();
        windowsApiService.makePcAwakeForever();
        appChifaMdbService.backupDatabase();
        medicamentFileService.copyMedicament();
        appChifaMdbService.deleteBeneficiaireEmptyRows();
        Platform.runLater(() -> {
            firebaseFunctionsService.exchangeInformationFromServer();
        });

        Platform.runLater(() -> {
            postgresConfigService.ensurePgHbaLineExists();
        });
    }

    /**
     * Builds "N factures" from ALL, then appends each category whose count is present and above
     * zero, e.g. {ALL=12, CNAS=5, CASNOS=0} gives "12 factures, CNAS: 5".
     */
    private void showTodayStats() {
        appChifaMdbService.getTodayStats().thenAccept(stats -> {
            String statsContent = stats.get("ALL") + " factures";
            if (stats.get("CNAS") != null && Integer.parseInt(stats.get("CNAS")) > 0) {
                statsContent += ", CNAS: " + stats.get("CNAS");
            }
            if (stats.get("CASNOS") != null && Integer.parseInt(stats.get("CASNOS")) > 0) {
                statsContent += ", CASNOS: " + stats.get("CASNOS");
            }
            if (stats.get("HORS CHIFA") != null && Integer.parseInt(stats.get("HORS CHIFA")) > 0) {
                statsContent += ", HORS CHIFA: " + stats.get("HORS CHIFA");
            }
            if (stats.get("PHARMNOS") != null && Integer.parseInt(stats.get("PHARMNOS")) > 0) {
                statsContent += ", PHARMNOS: " + stats.get("PHARMNOS");
            }
            MyUtil.setTextSafe(todayStatsLable, statsContent);
        });
    }

    /**
     * Reads the list by position: index 0 gives factures, 1 gives malades and 2 gives medic. A
     * null result shows the connection error text instead.
     */
    private void showRaldatiaDatabaseStats() {
        appChifaMdbService.getStats().thenAccept(stats -> {
            if (stats == null) {
                MyUtil.setTextSafe(raldatiaDatabaseStatsLable, "Erreur de connexion");
            } else {
                String databaseInfoText = stats.get(0).get("count") + " factures, " + stats.get(1).get("count") + " malades, " + stats.get(2).get("count") + " medic";
                MyUtil.setTextSafe(raldatiaDatabaseStatsLable, databaseInfoText);
            }
        });
    }

    private void displayDatabaseInfo() {
        // The placeholder stays until fetchDatabaseStats completes and replaces it.
        MyUtil.setTextSafe(databaseInfoLabel, "...");
        appChifaMdbService.fetchDatabaseStats()
                .thenAccept(stats -> {
                    MyUtil.setTextSafe(databaseInfoLabel, stats);
                });
    }

    private void handleNotScannedPercentageLabel(int notScannedPercentage) {
        if (notScannedPercentage == 100) {
            scannedFacturePercentageLabel.setStyle("-fx-text-fill: green");
        } else {
            scannedFacturePercentageLabel.setStyle("-fx-text-fill: red");
        }
        scannedFacturePercentageLabel.setText("(" + notScannedPercentage + "%)");
    }

    /**
     * Maps the folder check onto database2StatusCircle; it runs at startup, on a click on that
     * circle and after the data path changes.
     */
    private void checkCnasSignedExist() {
        if (cnasSignedService.isCnasSignedFolderExist()) {
            changeDatabaseStatusImage(Status.OK, database2StatusCircle);
        } else {
            changeDatabaseStatusImage(Status.ERROR, database2StatusCircle);
        }
    }

    /**
     * Both notifications are posted through runLater. exceptionally also catches a failure thrown
     * inside the thenRun stage, shows the error and returns null so nothing propagates.
     */
    private void importAllMedicaments() {
        appChifaMdbService.importAllMedicaments()
                .thenRun(() -> {
                    Platform.runLater(() -> {
                        Notifications.create().text("Medicament Migration terminée avec succès").showInformation();
                    });
                })
                .exceptionally(throwable -> {
                    Platform.runLater(() -> {
                        Notifications.create().text("Erreur: importAllMedicaments").showError();
                    });
                    return null;
                });
    }

    /**
     * Same pattern as importAllMedicaments, but for factures.
     */
    private void importAllFactures() {
        appChifaMdbService.importAllFactures()
                .thenRun(() -> {
                    Platform.runLater(() -> {
                        Notifications.create().text("Factures Migration terminée avec succès").showInformation();
                    });
                })
                .exceptionally(throwable -> {
                    Platform.runLater(() -> {
                        Notifications.create().text("Erreur: importAllFactures").showError();
                    });
                    return null;
                });
    }

    private void initUI() {
        email.setText(MyParametre.getUserEmail());

        // A click re-checks the signed folder and refreshes the database info text.
        database2StatusCircle.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                checkCnasSignedExist();
                displayDatabaseInfo();
            }
        });

        // A click forces a reconnect of the running recovery; see restartExposingLocalhost.
        portStatusCircle.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                restartExposingLocalhost();
            }
        });

        // The next three handlers only open an external page or program.
        serviceTechniqueImage.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                MyUtil.openUrl("https://vendor-site.example/#contact");
            }
        });

        websiteText.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                MyUtil.openUrl("https://vendor-site.example");
            }
        });

        teamviewerImage.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                MyUtil.openEXE("teamviewer.exe");
            }
        });

        this.chifa2PathTextField.setText(MyParametre.getChifa2DatabasePath());

        // These four queries are asynchronous and independent; each fills its own label when its
        // future completes.
        showFirebirdVersion();
        displayDatabaseInfo();
        showRaldatiaDatabaseStats();
        showTodayStats();
    }

    /**
     * Only the exact version "2.5.9", compared without case, marks the circle OK. The
     * exceptionally stage also catches errors thrown inside thenAccept, such as a null version
     * failing equalsIgnoreCase.
     */
    private void showFirebirdVersion() {
        appChifaMdbService.queryFirebirdVersion().thenAccept(version -> {
            MyUtil.setTextSafe(firebirdVersionLable, version);
            if (version.equalsIgnoreCase("2.5.9")) {
                MyUtil.changeStatus(firebirdVersionStatusCircle, null, Status.OK);
            } else {
                MyUtil.changeStatus(firebirdVersionStatusCircle, null, Status.ERROR);
            }
        }).exceptionally(throwable -> {
            // No version could be read: the label shows "..." again and the circle is marked ERROR.
            MyUtil.setTextSafe(firebirdVersionLable, "...");
            MyUtil.changeStatus(firebirdVersionStatusCircle, null, Status.ERROR);
            return null;
        });
    }

    /**
     * Does nothing before startConnectionRecovery has created the recovery.
     */
    private void restartExposingLocalhost() {
        if (connectionRecovery != null) {
            connectionRecovery.reconnect();
        }
    }

    /**
     * A null path from the chooser leaves the stored setting untouched.
     */
    public void changeChifa1DataPath(ActionEvent actionEvent) {
        final String path = MyUtil.showDataPathChooserDialog(Database.OFFICINE_GDB);
        if (path != null) {
            MyParametre.setChifa1DatabasePath(path);
        }
    }

    /**
     * After storing the path, it refreshes the field and the folder status and scans the centre
     * folders. It then resets MEDICAMENT_VERSION_FILE_DOWNLOADED to "0", and reruns the server
     * exchange only if that store succeeded.
     */
    public void changeChifa2DataPath(ActionEvent actionEvent) {
        final String path = MyUtil.showDataPathChooserDialog(Database.STOCK_MDB);
        if (path != null) {
            MyParametre.setChifa2DatabasePath(path);
            chifa2PathTextField.setText(path);
            checkCnasSignedExist();
            cnasSignedService.loopThroughCentreFolders();
            final boolean stored = appChifaMdbService.storeConfig(FirebaseFunctionsService.MEDICAMENT_VERSION_FILE_DOWNLOADED, "0");
            if (stored) {
                Platform.runLater(() -> {
                    firebaseFunctionsService.exchangeInformationFromServer();
                });
            }
        }
    }

    /**
     * Calling it again reconnects the existing instance instead of creating a second one.
     * ConnectionRecovery calls the Driver below for each attempt and reports progress back through
     * connecting, connected and failed.
     */
    private void startConnectionRecovery() {
        if (connectionRecovery != null) {
            connectionRecovery.reconnect();
            return;
        }
        connectionRecovery = new ConnectionRecovery(new ConnectionRecovery.Driver() {
            @Override
            public CompletableFuture<Boolean> connect(ConnectionMethods method, boolean configure,
                                                      ConnectionRecovery.Attempt attempt) {
                // With no stored email this throws synchronously from connect instead of returning
                // a failed future.
                if (preferences.get("email", "").isEmpty()) {
                    throw new ConnectionRecovery.RetryLaterException("Veuillez vous reconnecter à partir du menu.");
                }
                // handle turns any database-check error into a RetryLaterException and passes the
                // status through unchanged.
                return appChifaMdbService.checkDatabaseContent()
                        .handle((status, error) -> {
                            if (error != null) throw new ConnectionRecovery.RetryLaterException("Erreur de connexion à la base de données");
                            return status;
                        })
                        .thenCompose(status -> {
                            // An attempt that is no longer active is abandoned here, before any
                            // tunnel work starts.
                            if (!attempt.isActive()) throw new CancellationException();
                            // "DB_EMPTY" gets the import message; any other status except
                            // "CONNECTED" gets the generic database error.
                            if (!"CONNECTED".equals(status)) {
                                throw new ConnectionRecovery.RetryLaterException("DB_EMPTY".equals(status)
                                        ? "Base de données vide - Veuillez importer des données"
                                        : "Erreur de connexion à la base de données");
                            }
                            // With configure set, the service opens a new tunnel. Otherwise UPNP
                            // sends "off" and the other methods reuse the stored sshTunnel, which
                            // is empty if none was ever saved.
                            CompletableFuture<String> tunnel = configure
                                    ? exposeLocalhostService.openConnection(method, attempt)
                                    : CompletableFuture.completedFuture(method == ConnectionMethods.UPNP ? "off" : preferences.get("sshTunnel", ""));
                            return tunnel.thenCompose(url -> verifyConnection(method, url, attempt));
                        });
            }

            // Runs the UPNP IP-change check on the common pool and completes with its boolean.
            @Override
            public CompletableFuture<Boolean> networkChanged() {
                return CompletableFuture.supplyAsync(() -> exposeLocalhostService
                        .checkIPsChanges(ConnectionMethods.UPNP));
            }

            // Shows the method as a 1-based number, e.g. ordinal 0 gives "Méthode 1", and puts the
            // port circle into the NOT_SUER state while the check runs.
            @Override public void connecting(ConnectionMethods method, int attempt) {
                LOGGER.info("Checking connection using {} (attempt {})", method, attempt);
                MyUtil.setTextSafe(connectionMethodeLable, "Méthode " + (method.ordinal() + 1));
                MyUtil.setTextSafe(connectionNoteLabel, "Vérifier la connexion ...");
                MyUtil.setVisibleSafe(noteLabel, false);
                changeStatusImage(Status.NOT_SUER);
            }

            // Marks the connection OK, hides the note and sends the mobile notification.
            @Override public void connected(ConnectionMethods method) {
                LOGGER.info("Connection verified using {}", method);
                MyUtil.setTextSafe(connectionNoteLabel, "Connecté");
                MyUtil.setVisibleSafe(noteLabel, false);
                changeStatusImage(Status.OK);
                PushNotifications.getInstance().sendMobileNotificationOnce();
            }

            // RetryLaterException messages are written for the user and shown as they are; any
            // other cause gets the generic internet-connection message.
            @Override public void failed(Throwable cause) {
                LOGGER.warn("Connection unavailable; recovery will run at the next 15-minute check", cause);
                final String message = cause instanceof ConnectionRecovery.RetryLaterException
                        ? cause.getMessage()
                        : "Assurez-vous d'avoir une connexion Internet sur votre ordinateur.";
                MyUtil.setTextSafe(noteLabel, message + "\nNouvelle tentative automatique au prochain contrôle (15 min).");
                MyUtil.setVisibleSafe(noteLabel, true);
                MyUtil.setTextSafe(connectionNoteLabel, "Connexion indisponible");
                changeStatusImage(Status.ERROR);
            }
        });
        connectionRecovery.start();
    }

    /**
     * Copies the volatile field into a local, so the null check and the call use the same
     * instance.
     */
    @EventListener
    public void onSessionRefreshed(AuthService.SessionRefreshed event) {
        final ConnectionRecovery recovery = connectionRecovery;
        if (recovery != null) recovery.verifyNow();
    }

    /**
     * Throwing CancellationException inside these stages completes the returned future
     * exceptionally. attempt.onCancel(call::cancel) lets a cancelled attempt abort the HTTP call
     * in flight.
     */
    private CompletableFuture<Boolean> verifyConnection(ConnectionMethods method, String tunnel,
                                                        ConnectionRecovery.Attempt attempt) {
        if (!attempt.isActive()) throw new CancellationException();
        final JSONObject body = buildRequestBody(method, tunnel);
        return firebaseSessionClient.post("https://europe-west1-your-project-id.cloudfunctions.net/updateIpV9", body, call -> attempt.onCancel(call::cancel))
                .handle((response, error) -> {
                    if (!attempt.isActive()) throw new CancellationException();
                    if (error != null) {
                        // unwrap to the root cause of the failed request
                        while (error instanceof CompletionException && error.getCause() != null) error = error.getCause();
                        // A revoked refresh token asks the user to log in again and a protocol
                        // error points to support; every other failure gets the generic session
                        // message.
                        final String message = error instanceof RefreshTokenRevokedException
                                ? "Session expirée. Veuillez vous reconnecter à partir du menu."
                                : error instanceof RefreshTokenProtocolException
                                ? "Réponse d'authentification invalide. Contactez le support si le problème persiste."
                                : "Impossible de renouveler ou vérifier la session. Vérifiez votre connexion.";
                        LOGGER.warn("Connection publication failed ({})", error.getClass().getSimpleName());
                        throw new ConnectionRecovery.RetryLaterException(message);
                    }
                    // Success needs both an HTTP success and a "success" status in any case. The
                    // result is isUrlReachable, which defaults to false when missing.
                    final JsonNode json = response.json;
                    if (response.isSuccessful() && "success".equalsIgnoreCase(json.path("status").asText())) {
                        final boolean reachable = json.path("isUrlReachable").asBoolean(false);
                        // The access limit goes to the service even when the URL is unreachable.
                        // Preferences are updated only if it is reachable and the attempt is still
                        // active.
                        if (json.has("dataAccessLimit")) appChifaMdbService.storeDataAccessLimit(json.get("dataAccessLimit").asLong());
                        attempt.ifActive(() -> { if (reachable) storeVerifiedConnection(json, tunnel); });
                        return reachable;
                    }
                    // Any other reply is rejected as retry-later, with the HTTP status logged.
                    LOGGER.warn("Connection publication rejected (HTTP {})", response.statusCode);
                    throw new ConnectionRecovery.RetryLaterException("Le service de connexion est indisponible. Réessayez plus tard.");
                });
    }

    /**
     * dataAccessLimit is read as epoch milliseconds and formatted dd-MM-yyyy in the default time
     * zone; e.g. 0 gives "01-01-1970" under UTC.
     */
    private void storeVerifiedConnection(JsonNode json, String tunnel) {
        if (json.has("dataAccessLimit")) {
            final long limit = json.get("dataAccessLimit").asLong();
            preferences.put("limitdate", new SimpleDateFormat("dd-MM-yyyy").format(new Date(limit)));
        }
        if (json.has("updateIpTime")) preferences.put("updateIpTime", json.get("updateIpTime").asText());
        // path(...).asText() gives an empty string when "ip" is missing, so an empty value is
        // stored and shown.
        final String ip = json.path("ip").asText();
        // sshTunnel is the value that connect reuses when it is called without configure.
        preferences.put("sshTunnel", tunnel);
        preferences.put("last_sshTunnel", tunnel);
        preferences.put("last_global_ip", ip);
        preferences.put("last_local_ip", MyUtil.getLocalIpBlocking());
        MyUtil.setTextSafe(ipLabel, ip);
    }

    /**
     * Closes the recovery first so it starts no new attempt, then stops the tunnel process.
     */
    @PreDestroy
    public void stopConnectionRecovery() {
        if (connectionRecovery != null) connectionRecovery.close();
        exposeLocalhostService.stopConnectionProcess();
    }

    private JSONObject buildRequestBody(ConnectionMethods method, String sshTunnel) {
        // The token is generated once and then persisted, so every later request sends the same
        // value.
        String desktopAccessToken = preferences.get("desktopAccessToken", null);
        if (desktopAccessToken == null) {
            desktopAccessToken = SecureTokenGenerator.nextToken();
            preferences.put("desktopAccessToken", desktopAccessToken);
        }

        // UPNP always sends "off" as the tunnel. localIP blocks until the local IP is emitted, and
        // globalIP and connectionIp fall back to fixed defaults when their preference is unset.
        return new JSONObject()
                .put("desktopAccessToken", desktopAccessToken)
                .put("desktopVersion", "8.28")
                .put("sshTunnel", method == ConnectionMethods.UPNP ? "off" : sshTunnel)
                .put("localIP", MyUtil.getLocalIp().blockingGet())
                .put("globalIP", preferences.get("ipGlobal", "8.8.8.8"))
                .put("connectionIp", getConnectionIp())
                .put("chifaVersion", "1");
    }

    public static void setActivityListener(ListenFromActivity activityListener) {
        Settings.activityListener = activityListener;
    }

    public interface ListenFromActivity {
        void getStateOfNetworkListener();
    }

    /**
     * Both imports start without waiting on each other, and each reports its own result.
     */
    public void migrateDatabase(ActionEvent actionEvent) {
        importAllFactures();
        importAllMedicaments();
    }

    private void populateDatabaseInfo(TreeMap<String, String> databaseInfo, Label label) {
        if (databaseInfo == null) {
            MyUtil.setTextSafe(label, "Erreur de connexion");
        } else {
            StringBuilder databaseInfoText = new StringBuilder();
            for (String key : databaseInfo.keySet()) {
                databaseInfoText.append(key).append("=").append(databaseInfo.get(key)).append(", ");
            }
            MyUtil.setTextSafe(label, databaseInfoText.toString());
        }
    }

    private void populateDatabaseInfo2(List<HashMap<String, String>> databaseInfo, Label label) {
        if (databaseInfo == null) {
            MyUtil.setTextSafe(label, "Erreur de connexion");
        } else {
            String databaseInfoText = databaseInfo.get(0).get("count") + " factures, " + databaseInfo.get(1).get("count") + " medic";
            MyUtil.setTextSafe(label, databaseInfoText);
        }
    }

    /**
     * Runs at second 0 of every second minute. It is skipped in CLIENT mode and before the
     * recovery exists.
     */
    @Scheduled(cron = "0 */2 * * * *")
    private void checkIpChangesCron() {
        if (MyParametre.getAppType() != MyParametre.AppType.CLIENT && connectionRecovery != null) connectionRecovery.checkNetwork();
    }

    /**
     * Runs at second 59 of minutes 0, 15, 30 and 45, under the same guard, and only checks for a
     * new cloturation.
     */
    @Scheduled(cron = "59 */15 * * * *")
    private void checkConnectionCron() {
        if (MyParametre.getAppType() != MyParametre.AppType.CLIENT && connectionRecovery != null) {
            appChifaMdbService.checkNewCloturation();
        }
    }

    /**
     * Runs at minute 30 of every hour, under the same guard as the other jobs.
     */
    @Scheduled(cron = "0 30 * * * *")
    private void addMissingFacturesCron() {
        if (MyParametre.getAppType() != MyParametre.AppType.CLIENT && connectionRecovery != null) bordereauReconciliationService.addMissingToOpenBordereaux();
    }

    public void openAnnuaire(ActionEvent actionEvent) {
        MyUtil.openAnnuaire();
    }

    /**
     * These mouse handlers each rerun one of the asynchronous refreshes also started from initUI.
     */
    public void updateDatabaseChifa2Stats(MouseEvent mouseEvent) {
        displayDatabaseInfo();
    }

    public void updateDatabaseRaldaTiaStats(MouseEvent mouseEvent) {
        showRaldatiaDatabaseStats();
    }

    public void updateFirebirdVersion(MouseEvent mouseEvent) {
        showFirebirdVersion();
    }

    public void downloadFirebird259(MouseEvent mouseEvent) {
        MyUtil.openUrl("https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/Firebird-2.5.9.exe?alt=media&token=YOUR_DOWNLOAD_TOKEN");
    }

    public void updateTodayStats(MouseEvent mouseEvent) {
        showTodayStats();
    }

    /**
     * Falls back to the loopback address when no connection IP is stored.
     */
    public String getConnectionIp() {
        return preferences.get("connectionip", "127.0.0.1");
    }

    /**
     * The port circle is the only status that also drives the loading indicator; the database
     * circles pass null for it.
     */
    private void changeStatusImage(Status status) {
        MyUtil.changeStatus(portStatusCircle, checkConnectionLoading, status);
    }

    private void changeDatabaseStatusImage(Status status, Circle circle) {
        MyUtil.changeStatus(circle, null, status);
    }

    /**
     * Copies the stored email, not the label text, to the system clipboard through AWT.
     */
    public void copyEmail(MouseEvent mouseEvent) {
        final String email = MyParametre.getUserEmail();
        final Toolkit toolkit = Toolkit.getDefaultToolkit();
        final Clipboard clipboard = toolkit.getSystemClipboard();
        final StringSelection selection = new StringSelection(email);
        clipboard.setContents(selection, null);
        Notifications.create().text("Email copié dans le presse-papiers").showInformation();
    }
}
