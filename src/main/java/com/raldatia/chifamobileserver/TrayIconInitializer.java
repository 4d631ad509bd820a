/*
 * Builds the desktop tray icon and its popup menu, and wires each menu item to a service call.
 * initTrayIcon creates the popup and a console submenu whose items depend on whether MyParametre
 * reports the server app type. addConsoleMenuItem attaches that submenu later, so it relies on the
 * popup and console menu that initTrayIcon stores in fields. Most console actions run only when
 * the click's modifiers equal exactly 64, and AWT delivers these clicks on its own thread, so
 * handlers that show dialogs or notifications move onto the JavaFX thread with Platform.runLater.
 * Exit and logout can require credentials, matched against the configured super-admin password or
 * checked through authService.login, and failures become warning notifications.
 */
package com.raldatia.chifamobileserver;

import com.raldatia.chifamobileserver.dialogs.LoginDialog;
import com.raldatia.chifamobileserver.enums.Intervention;
import com.raldatia.chifamobileserver.exceptions.EmailNotFoundException;
import com.raldatia.chifamobileserver.exceptions.InvalidPasswordException;
import com.raldatia.chifamobileserver.exceptions.TooManyAttemptsException;
import com.raldatia.chifamobileserver.exceptions.UserDisabledException;
import com.raldatia.chifamobileserver.service.AppChifaMdbService;
import com.raldatia.chifamobileserver.service.AuthService;
import com.raldatia.chifamobileserver.service.ClientRestService;
import com.raldatia.chifamobileserver.service.CloudBackupService;
import com.raldatia.chifamobileserver.service.CnasSignedService;
import com.raldatia.chifamobileserver.service.FbCopyService;
import com.raldatia.chifamobileserver.service.FirebaseFunctionsService;
import com.raldatia.chifamobileserver.service.MedicamentFileService;
import com.raldatia.chifamobileserver.service.PostgresService;
import com.raldatia.chifamobileserver.service.UpdaterService;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.util.Pair;

import javax.imageio.ImageIO;

import org.controlsfx.control.Notifications;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring creates this as a bean and injects the services below; popup, consoleMenu and trayIcon
 * stay null until initTrayIcon assigns them.
 */
@Component
public class TrayIconInitializer {

    @Autowired
    private AuthService authService;
    @Autowired
    UpdaterService updaterService;
    /**
     * Shared between initTrayIcon, which fills it, and addConsoleMenuItem, which appends the
     * console submenu to it.
     */
    private PopupMenu popup;
    /**
     * Filled in initTrayIcon but not visible until addConsoleMenuItem adds it to the popup.
     */
    private java.awt.Menu consoleMenu;
    /**
     * Assigned only inside initTrayIcon's try block, after the icon image has been read.
     */
    private TrayIcon trayIcon;
    /** Read from the setting "superAdminPassword"; unset, no password passes this way. */
    @Value("${superAdminPassword:#{null}}")
    private String superAdminPassword;
    @Autowired
    private AppChifaMdbService appChifaMdbService;
    @Autowired
    private FirebaseFunctionsService firebaseFunctionsService;
    @Autowired
    private FbCopyService fbCopyService;
    @Autowired
    private CnasSignedService cnasSignedService;
    @Autowired
    private ClientRestService clientRestService;
    @Autowired
    private MedicamentFileService medicamentFileService;
    @Autowired
    private CloudBackupService cloudBackupService;
    @Autowired
    private PostgresService postgresService;
    /**
     * Only the "email" key is read here; an absent or empty value lets Quitter exit at once
     * without any credential check.
     */
    private Preferences preferences = Preferences.userRoot().node("chifamobilepref");

    /**
     * Runs on the JavaFX thread because the login dialog must be shown there, and the exit then
     * takes one of three routes: no stored email, a modifier-click, or the credential dialog.
     */
    ActionListener onExitItemClicked = evt -> {
        Platform.runLater(() -> {
            String email = preferences.get("email", null);
            if (email == null || email.isEmpty()) {
                System.exit(0);
                return;
            }
            // a modifier-click (modifiers == 64) exits without asking for credentials
            if (evt.getModifiers() == 64) {
                System.exit(0);
                return;
            }
            showAuthDialogToExit();
        });
    };
    /**
     * A plain click asks for credentials after confirmation, while a click with modifiers of
     * exactly 64 confirms and then logs out without any credentials.
     */
    ActionListener onLogoutItemClick = e -> {
        Platform.runLater(() -> {
            if (e.getModifiers() == 64) {
                askForLogout(false);
            } else {
                askForLogout(true);
            }
        });
    };
    /**
     * Calls the updater straight from the AWT event thread, with no modifier check and no move
     * onto the JavaFX thread.
     */
    ActionListener onUpdateTrayItemClick = e -> {
        updaterService.update();
    };
    /**
     * Does nothing unless modifiers equal exactly 64; the server app type fires the functions call
     * with no feedback, and any other type uses the REST client and reports the outcome.
     */
    private final ActionListener onMarkInterventionItemClicked = e -> {
        if(e.getModifiers()== 64){
            if (MyParametre.getAppType() == MyParametre.AppType.SERVER)
                firebaseFunctionsService.markIntervention(Intervention.SERVER_INTERVENTION);
            else {
                // Both callbacks post their notifications through Platform.runLater because the
                // future may complete on a thread other than the JavaFX thread.
                clientRestService.markIntervention()
                        .thenRun(() -> Platform.runLater(() -> Notifications.create()
                                .title("Succès")
                                .text("L'intervention a été marquée avec succès.")
                                .showInformation()))
                        .exceptionally(throwable -> {
                            // Returning null turns the failure into a completed stage, so the
                            // error stops here after the notification.
                            Platform.runLater(() -> Notifications.create()
                                    .title("Erreur")
                                    .text("Une erreur s'est produite lors du marquage de l'intervention.")
                                    .showError());
                            return null;
                        });
            }
        }
    };

    /**
     * showAndWait blocks until the alert closes, and only the OK button gives true; callers invoke
     * it inside Platform.runLater because an Alert must be built on the JavaFX thread.
     */
    private boolean areYouSure(String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setContentText(message);
        Optional<ButtonType> result = alert.showAndWait();
        return result.get() == ButtonType.OK;
    }
    /**
     * The check is an exact match, so modifiers of 64 plus any other bit skip the action;
     * confirmation happens on the JavaFX thread, and deletion runs asynchronously with its result
     * reported back on that thread.
     */
    private final ActionListener onEmptyFacturesItemClicked = e -> {
        if(e.getModifiers() == 64){
            Platform.runLater(() -> {
                if (areYouSure("Voulez-vous vraiment vider la table Factures ?")) {
                    appChifaMdbService.emptyFacturesTables()
                            .thenRun(() -> Platform.runLater(() -> Notifications.create().text("Suppression Factures terminée avec succès").showInformation()))
                            .exceptionally(throwable -> {
                                Platform.runLater(() -> Notifications.create().text("Erreur lors de la suppression").showError());
                                return null;
                            });
                }
            });
        }
    };
    /**
     * Same gate, confirmation and notification flow as the Factures item, applied to the
     * medicaments table.
     */
    private ActionListener onEmptyMedicamentsItemClicked = e -> {
        if(e.getModifiers() == 64){
            Platform.runLater(() -> {
                if (areYouSure("Voulez-vous vraiment vider la table Medicaments ?")) {
                    appChifaMdbService.emptyMedicamentsTable()
                            .thenRun(() -> Platform.runLater(() -> Notifications.create().text("Suppression Medicaments terminée avec succès").showInformation()))
                            .exceptionally(throwable -> {
                                Platform.runLater(() -> Notifications.create().text("Erreur lors de la suppression").showError());
                                return null;
                            });
                }
            });
        }
    };
    /**
     * Same flow again for the beneficiaire table; all three share the generic error text, so the
     * notification does not say which table failed.
     */
    private ActionListener onEmptyBeneficiairesItemClicked = e -> {
        if(e.getModifiers() == 64){
            Platform.runLater(() -> {
                if (areYouSure("Voulez-vous vraiment vider la table Beneficiaire ?")) {
                    appChifaMdbService.emptyBeneficiaireTable()
                            .thenRun(() -> Platform.runLater(() -> Notifications.create().text("Suppression Beneficiaire terminée avec succès").showInformation()))
                            .exceptionally(throwable -> {
                                Platform.runLater(() -> Notifications.create().text("Erreur lors de la suppression").showError());
                                return null;
                            });
                }
            });
        }
    };
    /**
     * Gated on modifiers of 64 and run directly on the AWT event thread, with no confirmation or
     * notification.
     */
    private final ActionListener onSearchAboutCurrentBordereauItemClicked = e -> {
        if(e.getModifiers() == 64){
            cnasSignedService.loopThroughCentreFoldersLookingForCurrentBords();
        }
    };
    /**
     * Same gating as the item above: a direct call with no feedback to the user.
     */
    private final ActionListener onScanCurrentBordsItemClicked = e -> {
        if(e.getModifiers() == 64){
            cnasSignedService.scanCurrentBordsXMLFiles();
        }
    };
    /**
     * The restore starts without a confirmation prompt, unlike the empty-table items.
     */
    private final ActionListener onRestoreBackupItemClicked = e -> {
        if(e.getModifiers() == 64){
            appChifaMdbService.restoreBackup();
        }
    };
    /**
     * Two chained steps: the backup future yields a file path, then that path is uploaded; each
     * step reports its own notification.
     */
    private final ActionListener onBackupPostgreSqlItemClicked = e -> {
        if(e.getModifiers() == 64){
            appChifaMdbService.backupPostgreSqlDatabase()
                    .thenAccept(filePath -> {
                        Platform.runLater(() -> Notifications.create().text("Sauvegarde Chifa créée").showInformation());
                        // The upload future is not returned from thenAccept, so its failures are
                        // handled only by its own exceptionally below and never reach the outer
                        // one.
                        cloudBackupService.uploadFile(filePath, CloudBackupService.BackupUploadSource.MANUAL)
                                .thenRun(() -> Platform.runLater(() -> Notifications.create().text("Upload Chifa vers Cloud terminé").showInformation()))
                                .exceptionally(throwable -> {
                                    // A denied-access failure is reported as information rather
                                    // than an error; any other upload failure gets the error
                                    // notification.
                                    if (CloudBackupService.isBackupAccessDenied(throwable)) {
                                        Platform.runLater(() -> Notifications.create().text("Abonnement sauvegarde cloud inactif").showInformation());
                                    } else {
                                        Platform.runLater(() -> Notifications.create().text("Erreur upload Chifa vers Cloud").showError());
                                    }
                                    return null;
                                });
                    })
                    .exceptionally(throwable -> {
                        // Reached only when the backup step itself fails; for example, a failure
                        // recognised by isCloudBackupFolderFailure shows the folder message, and
                        // anything else shows the generic backup error.
                        String message = AppChifaMdbService.isCloudBackupFolderFailure(throwable)
                                ? "Impossible de créer le dossier de sauvegarde cloud. Veuillez contacter le support Chifa Mobile."
                                : "Erreur lors de la sauvegarde Chifa";
                        Platform.runLater(() -> Notifications.create().text(message).showError());
                        return null;
                    });
        }
    };
    /**
     * Identical flow to the PostgreSQL item, but it calls backupDatabase with true and uses its
     * own notification texts.
     */
    private final ActionListener onBackupFirebirdItemClicked = e -> {
        if(e.getModifiers() == 64){
            appChifaMdbService.backupDatabase(true)
                    .thenAccept(filePath -> {
                        Platform.runLater(() -> Notifications.create().text("Sauvegarde Firebird créée").showInformation());
                        cloudBackupService.uploadFile(filePath, CloudBackupService.BackupUploadSource.MANUAL)
                                .thenRun(() -> Platform.runLater(() -> Notifications.create().text("Upload Firebird vers Cloud terminé").showInformation()))
                                .exceptionally(throwable -> {
                                    if (CloudBackupService.isBackupAccessDenied(throwable)) {
                                        Platform.runLater(() -> Notifications.create().text("Abonnement sauvegarde cloud inactif").showInformation());
                                    } else {
                                        Platform.runLater(() -> Notifications.create().text("Erreur upload Firebird vers Cloud").showError());
                                    }
                                    return null;
                                });
                    })
                    .exceptionally(throwable -> {
                        String message = AppChifaMdbService.isCloudBackupFolderFailure(throwable)
                                ? "Impossible de créer le dossier de sauvegarde cloud. Veuillez contacter le support Chifa Mobile."
                                : "Erreur lors de la sauvegarde Firebird";
                        Platform.runLater(() -> Notifications.create().text(message).showError());
                        return null;
                    });
        }
    };
    /**
     * Client-side item gated on modifiers of 64 and run directly on the AWT event thread.
     */
    private final ActionListener onCopyAllNamesItemClicked = e -> {
        if(e.getModifiers() == 64){
            cnasSignedService.loopThroughCentreFoldersForNames();
        }
    };
    /**
     * Despite the CSV label on its menu item, this runs exchangeInformationFromServer, and it does
     * so on the JavaFX thread.
     */
    private final ActionListener onImportMedicamentsCSVItemClicked = e -> {
        if(e.getModifiers() == 64){
            Platform.runLater(() -> {
                firebaseFunctionsService.exchangeInformationFromServer();
            });
        }

    };
    /**
     * Direct gated calls with no feedback; the two beneficiaire copy items differ only in the
     * service they use.
     */
    private final ActionListener onCopyBeneficiaireFromPostgresItemClick = e -> {
        if(e.getModifiers() == 64){
            postgresService.copyBeneficiaireFromPostgres();
        }
    };
    /**
     * Passes false to copyBeneficiaire; this is the item labelled with Chifa1.
     */
    private final ActionListener onCopyBeneficiaireFromOfficineItemClick = e -> {
        if(e.getModifiers() == 64){
            fbCopyService.copyBeneficiaire(false);
        }
    };
    /**
     * Builds the menu only when the platform supports a system tray, and otherwise returns leaving
     * every field unset; the caller supplies the tray-click listener and the Configuration
     * handler.
     */
    public void initTrayIcon(MouseListener onTrayIconClick, ActionListener onConfigurationTrayItemClick) {
        if (SystemTray.isSupported()) {
            SystemTray tray = SystemTray.getSystemTray();
            popup = new PopupMenu();
            MenuItem configurationItem = new MenuItem("Configuration");
            configurationItem.addActionListener(onConfigurationTrayItemClick);
            popup.add(configurationItem);
            MenuItem updateItem = new MenuItem("Vérifier les mises à jour");
            updateItem.addActionListener(onUpdateTrayItemClick);
            popup.add(updateItem);

            // Not gated on modifiers: any click first runs copyBordFromLastId and then
            // insertMissingDateExtract, in that order, on the AWT event thread.
            MenuItem copyBordFromLastId = new MenuItem("Corriger le bordereau");
            copyBordFromLastId.addActionListener(e -> {
                postgresService.copyBordFromLastId();
                postgresService.insertMissingDateExtract();
            });
            popup.add(copyBordFromLastId);

            // Filled below but deliberately not added to popup here; addConsoleMenuItem attaches
            // it.
            consoleMenu = new java.awt.Menu("Console");

            // The only console item present in both app types; its handler itself branches on the
            // app type again.
            MenuItem markInterventionItem = new MenuItem("Marquer Intervention");
            markInterventionItem.addActionListener(onMarkInterventionItemClicked);
            consoleMenu.add(markInterventionItem);

            // The server app type gets the table-maintenance, copy, backup and sync items plus a
            // logout entry, while any other type gets only the copy-names item.
            if (MyParametre.getAppType() == MyParametre.AppType.SERVER) {
                MenuItem emptyFacturesItem = new MenuItem("Vider la table Factures");
                emptyFacturesItem.addActionListener(onEmptyFacturesItemClicked);
                consoleMenu.add(emptyFacturesItem);
                MenuItem emptyBeneficiaireItem = new MenuItem("Vider la table Beneficiaire");
                emptyBeneficiaireItem.addActionListener(onEmptyBeneficiairesItemClicked);
                consoleMenu.add(emptyBeneficiaireItem);
                MenuItem emptyMedicamentsItem = new MenuItem("Vider la table Medicaments");
                emptyMedicamentsItem.addActionListener(onEmptyMedicamentsItemClicked);
                consoleMenu.add(emptyMedicamentsItem);
                MenuItem importMedicamentsCSVItem = new MenuItem("Importer Medicaments CSV");
                importMedicamentsCSVItem.addActionListener(onImportMedicamentsCSVItemClicked);
                consoleMenu.add(importMedicamentsCSVItem);
                MenuItem copyBeneficiaireFromOfficine = new MenuItem("Copier Beneficiaire (Chifa1)");
                copyBeneficiaireFromOfficine.addActionListener(onCopyBeneficiaireFromOfficineItemClick);
                consoleMenu.add(copyBeneficiaireFromOfficine);
                consoleMenu.addSeparator();
                MenuItem copyBeneficiaireFromPostgres = new MenuItem("Copier Beneficiaire");
                copyBeneficiaireFromPostgres.addActionListener(onCopyBeneficiaireFromPostgresItemClick);
                consoleMenu.add(copyBeneficiaireFromPostgres);
                MenuItem factureCountItem = new MenuItem("Facture Count (CHIFA)");
                // The count, sync and copy items from here on call postgresService directly with
                // no modifier gate and no confirmation.
                factureCountItem.addActionListener(e -> postgresService.showFacturesCount());
                consoleMenu.add(factureCountItem);

                // Nested submenu, so the two backup items appear one level below Console.
                java.awt.Menu backupMenu = new java.awt.Menu("Sauvegarde");
                MenuItem backupPostgreSqlItem = new MenuItem("Sauvegarder PostgreSQL");
                backupPostgreSqlItem.addActionListener(onBackupPostgreSqlItemClicked);
                backupMenu.add(backupPostgreSqlItem);
                MenuItem backupFirebirdItem = new MenuItem("Sauvegarder Firebird");
                backupFirebirdItem.addActionListener(onBackupFirebirdItemClicked);
                backupMenu.add(backupFirebirdItem);
                consoleMenu.add(backupMenu);

                MenuItem restoreBackupItem = new MenuItem("Restaurer la sauvegarde");
                restoreBackupItem.addActionListener(onRestoreBackupItemClicked);
                consoleMenu.add(restoreBackupItem);
                MenuItem syncAssureFinDroit = new MenuItem("Sync Assure Fin Droit");
                syncAssureFinDroit.addActionListener(e -> postgresService.syncAssureFinDroit());
                consoleMenu.add(syncAssureFinDroit);
                MenuItem syncCenterTable = new MenuItem("Sync Center Table");
                syncCenterTable.addActionListener(e -> postgresService.syncCenterTable());
                consoleMenu.add(syncCenterTable);

                MenuItem getLastFactureDate = new MenuItem("Get Last Facture Date");
                getLastFactureDate.addActionListener(e -> postgresService.queryLastFactureDate());
                consoleMenu.add(getLastFactureDate);

                MenuItem copyFactureFromLastDate = new MenuItem("Copy Facture from last date");
                copyFactureFromLastDate.addActionListener(e -> postgresService.copyFactureFromLastDate());
                consoleMenu.add(copyFactureFromLastDate);

                MenuItem copyBigFilesDates = new MenuItem("copy Big Files Dates");
                copyBigFilesDates.addActionListener(e -> postgresService.copyBigFilesDates());
                consoleMenu.add(copyBigFilesDates);

                MenuItem syncFactureWithoutSpecialityItem = new MenuItem("Sync Facture Without Speciality");
                syncFactureWithoutSpecialityItem.addActionListener(e -> postgresService.syncFactureWithoutSpeciality());
                consoleMenu.add(syncFactureWithoutSpecialityItem);

                // Added to the main popup rather than the console, so in server mode it sits just
                // above Quitter.
                MenuItem logoutItem = new MenuItem("Se déconnecter");
                logoutItem.addActionListener(onLogoutItemClick);
                popup.add(logoutItem);
            } else {
                // The only console item besides Marquer Intervention for non-server app types.
                MenuItem copyAllNamesItem = new MenuItem("Copier tous les noms");
                copyAllNamesItem.addActionListener(onCopyAllNamesItemClicked);
                consoleMenu.add(copyAllNamesItem);
            }
            // Added last by this method, so it stays the bottom entry until addConsoleMenuItem
            // appends Console after it.
            MenuItem exitItem = new MenuItem("Quitter");
            exitItem.addActionListener(onExitItemClicked);
            popup.add(exitItem);

            try {
                // The icon is read from the classpath root; a failure in reading or adding it is
                // printed and the method carries on.
                trayIcon = new TrayIcon(ImageIO.read(getClass().getResource("/icon16.png")));
                tray.add(trayIcon);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The popup and click listener are attached only after the icon has been added to the
            // tray.
            trayIcon.setPopupMenu(popup);
            trayIcon.addMouseListener(onTrayIconClick);
        }
    }
    /**
     * Must run after initTrayIcon, since it uses the popup and consoleMenu stored there; the
     * submenu ends up after Quitter.
     */
    public void addConsoleMenuItem(){
        popup.add(consoleMenu);

    }
    /**
     * showAndWait blocks the JavaFX thread until the dialog closes; if it yields no result,
     * nothing happens and the app keeps running.
     */
    private void showAuthDialogToExit() {
        LoginDialog dialog = new LoginDialog();
        Optional<Pair<String, String>> result = dialog.showAndWait();
        result.ifPresent(usernamePassword -> {
            System.out.println("email=" + usernamePassword.getKey());
            // A match with the super-admin password exits at once without contacting the auth
            // service.
            if (usernamePassword.getValue().equals(superAdminPassword)) {
                System.exit(0);
                return;
            }
            // Any other password is checked asynchronously, so this method returns before the
            // outcome is known.
            exitIfPasswordCorrect(usernamePassword.getKey(), usernamePassword.getValue());
        });
    }

    /**
     * Exits only on a successful login, and the exit itself is posted to the JavaFX thread.
     */
    private void exitIfPasswordCorrect(String email, String password) {
        authService.login(email, password)
                .thenAccept(result -> {
                    Platform.runLater(() -> {
                        System.out.println("login successfully");
                        System.exit(0);
                    });
                }).exceptionally(throwable -> {
                    // pick the message from the type of the failure cause
                    String appropriateErrorMessage;
                    // getCause is used because the stage from thenAccept wraps the login failure
                    // in a CompletionException; for example, an InvalidPasswordException from
                    // login shows "Le mot de passe est incorrect".
                    if (throwable.getCause() instanceof EmailNotFoundException) {
                        appropriateErrorMessage = "L'adresse e-mail n'existe pas";
                    } else if (throwable.getCause() instanceof InvalidPasswordException) {
                        appropriateErrorMessage = "Le mot de passe est incorrect";
                    } else if (throwable.getCause() instanceof UserDisabledException) {
                        appropriateErrorMessage = "Le compte est désactivé";
                    } else if (throwable.getCause() instanceof TooManyAttemptsException) {
                        appropriateErrorMessage = "Trop de tentatives de connexion";
                    } else {
                        appropriateErrorMessage = "Une erreur est survenue";
                    }
                    // On any failure the app stays open and only a bottom-right warning is shown.
                    Platform.runLater(() -> Notifications.create().title("Error").text(appropriateErrorMessage).position(Pos.BOTTOM_RIGHT).showWarning());
                    return null;
                });
    }

    /**
     * Any choice other than OK ends here without logging out.
     */
    private void askForLogout(boolean passwordRequired) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setContentText("Voulez-vous vraiment déconnecter de votre compte Chifa Mobile ?");
        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.OK) {
            if (passwordRequired) {
                showAuthDialogToLogout();
            } else
                authService.logout();
        }
    }

    /**
     * Mirrors the exit dialog flow, except that success logs out instead of exiting.
     */
    private void showAuthDialogToLogout() {
        LoginDialog dialog = new LoginDialog();
        Optional<Pair<String, String>> result = dialog.showAndWait();
        result.ifPresent(usernamePassword -> {
            System.out.println("email=" + usernamePassword.getKey());
            // The super-admin password logs out directly, skipping the login check.
            if (usernamePassword.getValue().equals(superAdminPassword)) {
                authService.logout();
                return;
            }
            checkPasswordThenLogout(usernamePassword.getKey(), usernamePassword.getValue());
        });
    }

    /**
     * On success, logout runs on whichever thread completes the login future, not on the JavaFX
     * thread.
     */
    private void checkPasswordThenLogout(String email, String password) {
        authService.login(email, password)
                .thenAccept((result) -> {
                    authService.logout();
                }).exceptionally(throwable -> {
                    // pick the message from the type of the failure cause
                    String appropriateErrorMessage;
                    // Same cause-to-message mapping as in exitIfPasswordCorrect, and a failure
                    // leaves the session logged in.
                    if (throwable.getCause() instanceof EmailNotFoundException) {
                        appropriateErrorMessage = "L'adresse e-mail n'existe pas";
                    } else if (throwable.getCause() instanceof InvalidPasswordException) {
                        appropriateErrorMessage = "Le mot de passe est incorrect";
                    } else if (throwable.getCause() instanceof UserDisabledException) {
                        appropriateErrorMessage = "Le compte est désactivé";
                    } else if (throwable.getCause() instanceof TooManyAttemptsException) {
                        appropriateErrorMessage = "Trop de tentatives de connexion";
                    } else {
                        appropriateErrorMessage = "Une erreur est survenue";
                    }
                    Platform.runLater(() -> Notifications.create().title("Error").text(appropriateErrorMessage).position(Pos.BOTTOM_RIGHT).showWarning());
                    return null;
                });
    }

}
