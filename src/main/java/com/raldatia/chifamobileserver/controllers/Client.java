/*
 * JavaFX controller for the client window, created by Spring with its services injected and its
 * controls filled in from FXML. On initialize it fills the labels and status circles, wires click
 * handlers and checks the database. It then starts the update, database backup and keep-awake
 * calls, and queues a download of new backups from a local HTTP service. Status circles are set
 * through MyUtil.changeStatus from the outcome of asynchronous service calls. The Chifa folder
 * held in MyParametre is shared state: the backups path, the folder field and the server IP reads
 * all use it, and changeChifa2FolderPath replaces it.
 */
package com.raldatia.chifamobileserver.controllers;

import com.raldatia.chifamobileserver.FirebirdDataSourceConfig;
import com.raldatia.chifamobileserver.MyParametre;
import com.raldatia.chifamobileserver.MyUtil;
import com.raldatia.chifamobileserver.enums.Status;
import com.raldatia.chifamobileserver.service.AppChifaMdbService;
import com.raldatia.chifamobileserver.service.ClientRestService;
import com.raldatia.chifamobileserver.service.CnasSignedService;
import com.raldatia.chifamobileserver.service.ConfigFileService;
import com.raldatia.chifamobileserver.service.UpdaterService;
import com.raldatia.chifamobileserver.service.WindowsApiService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Circle;
import javafx.stage.DirectoryChooser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Controller;
import org.springframework.web.client.RestTemplate;

@EnableScheduling
@Controller
public class Client implements Initializable {
    @Autowired
    private UpdaterService updaterService;
    @Autowired
    private ConfigFileService configFileService;
    @Autowired
    private AppChifaMdbService appChifaMdbService;
    @Autowired
    private CnasSignedService cnasSignedService;
    @Autowired
    private ClientRestService clientRestService;
    @Autowired
    private FirebirdDataSourceConfig firebirdDataSourceConfig;
    @Autowired
    private WindowsApiService windowsApiService;
    @FXML
    private Circle raldatiaDatabaseStatusCircle;
    @FXML
    private ImageView serviceTechniqueImage;
    @FXML
    private ImageView teamviewerImage;
    @FXML
    private Label websiteText;
    @FXML
    private TextField chifaFolderTextField;
    @FXML
    private Label serverIpTextField;
    @FXML
    private Label firebirdVersionLable;
    @FXML
    private Circle dossierChifa2StatusCircle;
    @FXML
    private Circle firebirdVersionStatusCircle;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Requested before the UI is filled; the value it returns is not used here.
        clientRestService.getDatabasePath();
        initUI();
        initOnClicks();
        checkDatabaseConnection();
        updaterService.silentUpdate();
        appChifaMdbService.backupDatabase();
        windowsApiService.makePcAwakeForever();
        // Queued with Platform.runLater, so the backup download starts only after initialize has
        // returned and every start-up call above has been issued.
        Platform.runLater(() -> {
            backup();
        });
    }

    /**
     * Asks the local service for backups newer than the newest file already in the backups folder
     * and saves the returned file there. Both this method and getLastFileTimestamp build the same
     * upper-cased path, so the "since" value comes from the folder being written to.
     */
    private void backup() {
        // The trailing backslash lets the file name from the server be appended directly when the
        // target path is built below.
        String path = MyParametre.getChifaClientFolder().toUpperCase() + "\\backups\\";
        // The since value is the newest modification time in milliseconds found in the backups
        // folder, for example ?since=2500, or 0 when there is none.
        String url = "http://localhost:58381/api/backup/download?since=" + getLastFileTimestamp();
        RestTemplate restTemplate = new RestTemplate();
        try {
            ResponseEntity<Resource> response = restTemplate.getForEntity(url, Resource.class);
            // Only a 2xx response that carries a body is saved; any other response leaves the
            // folder untouched.
            if (response.getStatusCode().is2xxSuccessful() && response.hasBody()) {
                //download the file
                try (InputStream inputStream = response.getBody().getInputStream()) {
                    // The file name is taken from the response's Content-Disposition header.
                    String fileName = response.getHeaders().getContentDisposition().getFilename();
                    Path baseDir = Paths.get(path).toAbsolutePath().normalize();
                    Path target = Paths.get(path + fileName).toAbsolutePath().normalize();
                    // Both paths are normalized before they are compared. A name such as ..\x.zip
                    // therefore resolves outside the backups folder and is rejected, and so is a
                    // name that resolves to the folder itself.
                    if (!target.startsWith(baseDir) || target.equals(baseDir)) {
                        throw new IOException("Invalid backup file name: " + fileName);
                    }
                    // Creates the folder on first use, since it may not exist yet;
                    // getLastFileTimestamp allows for that case too.
                    Files.createDirectories(Paths.get(path));
                    // Files.copy without options throws if the target already exists. That
                    // failure, like every other one in this method, ends in the catch below, which
                    // only prints the stack trace.
                    Files.copy(inputStream, target);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns, as a string, the newest last-modified time in epoch milliseconds among the regular
     * files in the backups folder. With files modified at 1000 and 2500 it returns "2500". A
     * missing or empty folder, or a failed listing, gives "0", and a file whose time can't be read
     * counts as 0.
     */
    private String getLastFileTimestamp() {
        String backupPath = MyParametre.getChifaClientFolder().toUpperCase() + "\\backups\\";
        Path directory = Paths.get(backupPath);

        // If directory does not exist, return '0' as since value (start from beginning)
        if (!Files.exists(directory)) {
            return "0";
        }

        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(directory)) {
            Optional<Long> maxTime = files
                    .filter(Files::isRegularFile)
                    .map(file -> {
                        try {
                            return Files.getLastModifiedTime(file).toMillis();
                        } catch (IOException e) {
                            return 0L;
                        }
                    })
                    .max(Long::compare);

            return maxTime.map(String::valueOf).orElse("0");

        } catch (IOException e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * Clicking the database status circle reads the server IP into its label again and reruns the
     * connection check.
     */
    private void initOnClicks() {
        raldatiaDatabaseStatusCircle.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            serverIpTextField.setText(configFileService.readServerIP());
            checkDatabaseConnection();
        });
    }

    /**
     * The circle turns OK whenever the check's future completes normally; the boolean it carries
     * is not inspected. Only an exceptional completion marks ERROR and asks the Firebird data
     * source config to reconnect.
     */
    private void checkDatabaseConnection() {
        appChifaMdbService.checkDatabaseConnection()
                .thenAccept(isWorking -> {
                    changeDatabaseStatusImage(Status.OK, raldatiaDatabaseStatusCircle);
                })
                .exceptionally(throwable -> {
                    changeDatabaseStatusImage(Status.ERROR, raldatiaDatabaseStatusCircle);
                    firebirdDataSourceConfig.checkAndReconnect();
                    return null;
                });
    }

    private void changeDatabaseStatusImage(Status status, Circle circle) {
        MyUtil.changeStatus(circle, null, status);
    }

    /**
     * Fills the server IP and folder fields from the stored settings and wires the support links
     * and the teamviewer.exe launcher. It then starts the Firebird version query and the config
     * check.
     */
    private void initUI() {
        serverIpTextField.setText(configFileService.readServerIP());
        chifaFolderTextField.setText(MyParametre.getChifaClientFolder());
        serviceTechniqueImage.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> MyUtil.openUrl("https://vendor.example/#contact"));
        websiteText.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> MyUtil.openUrl("https://vendor.example"));
        teamviewerImage.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> MyUtil.openEXE("teamviewer.exe"));
        showFirebirdVersion();
        populateDossierChifa2Circle();
    }

    /**
     * OK when configFileService reports that the config XML exists, ERROR otherwise.
     */
    private void populateDossierChifa2Circle() {
        changeDatabaseStatusImage(configFileService.isConfigXmlExist() ? Status.OK : Status.ERROR, dossierChifa2StatusCircle);
    }

    private void showFirebirdVersion() {
        appChifaMdbService.queryFirebirdVersion()
                .thenAccept((version) -> {
                    MyUtil.setTextSafe(firebirdVersionLable, version);
                    // Only the version string 2.5.9, in any letter case, is marked OK; a reply
                    // such as 2.5.8 or 3.0 marks ERROR.
                    if (version.equalsIgnoreCase("2.5.9")) {
                        MyUtil.changeStatus(firebirdVersionStatusCircle, null, Status.OK);
                    } else {
                        MyUtil.changeStatus(firebirdVersionStatusCircle, null, Status.ERROR);
                    }
                })
                .exceptionally(throwable -> {
                    // No version could be read: the label shows "..." again and the circle is marked ERROR.
                    MyUtil.setTextSafe(firebirdVersionLable, "...");
                    MyUtil.changeStatus(firebirdVersionStatusCircle, null, Status.ERROR);
                    return null;
                });
    }

    public void openAnnuaire(ActionEvent actionEvent) {
        MyUtil.openAnnuaire();
    }

    public void downloadFirebird259(MouseEvent mouseEvent) {
        MyUtil.openUrl("https://firebasestorage.googleapis.com/v0/b/APP_ID.appspot.com/o/Firebird-2.5.9.exe?alt=media&token=DOWNLOAD_TOKEN");
    }

    /**
     * A cancelled dialog returns null and changes nothing. Otherwise the folder is stored in
     * MyParametre first, and the server IP, database path and config status are read again
     * afterwards, so those reads run with the new folder in place.
     */
    public void changeChifa2FolderPath(ActionEvent actionEvent) {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Choisir le dossier de Chifa 2");
        File selectedFolder = directoryChooser.showDialog(null);
        if (selectedFolder != null) {
            chifaFolderTextField.setText(selectedFolder.getAbsolutePath());
            MyParametre.setChifaClientFolder(selectedFolder.getAbsolutePath());
            serverIpTextField.setText(configFileService.readServerIP());
            clientRestService.getDatabasePath();
            populateDossierChifa2Circle();
        }
    }

    /**
     * Reruns the version query so that the label and the circle can be refreshed on demand.
     */
    public void updateFirebirdVersion(MouseEvent mouseEvent) {
        showFirebirdVersion();
    }
}
