/*
 * JavaFX login form controller managed by Spring. Pressing Enter in either password field, or
 * using the submit action, calls logIn, which sends the email and password to AuthService and
 * reports the outcome in the note label. Two fields share one password text: a masked field and a
 * plain field are bound to each other, and a toggle shows one at a time. A progress indicator is
 * shown while a login is pending and is hidden by writeNote whatever the outcome.
 */
package com.raldatia.chifamobileserver.controllers;

import com.raldatia.chifamobileserver.exceptions.EmailNotFoundException;
import com.raldatia.chifamobileserver.exceptions.InvalidPasswordException;
import com.raldatia.chifamobileserver.exceptions.TooManyAttemptsException;
import com.raldatia.chifamobileserver.exceptions.UserDisabledException;
import com.raldatia.chifamobileserver.service.AuthService;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;

import org.controlsfx.control.Notifications;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Login implements Initializable {
    /**
     * User preferences node; openEXE reads the folder of the program to launch from its
     * chifamobilepath key.
     */
    private Preferences preferences = Preferences.userRoot().node("chifamobilepref");
    @Autowired
    private AuthService authService;
    @FXML
    private TextField email;
    @FXML
    private PasswordField password;
    @FXML
    private Label note;
    @FXML
    private ProgressIndicator chargemenProgressIndicator;
    @FXML
    private ImageView teamviewerImage;
    @FXML
    private TextField visiblePassword;
    @FXML
    private ToggleButton showPasswordToggle;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Enter in the masked field submits the form.
        password.setOnKeyPressed((ke) -> {
            if (ke.getCode().equals(KeyCode.ENTER)) {
                logIn();
            }
        });
        teamviewerImage.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> openEXE("teamviewer.exe"));
        // The bidirectional binding keeps both fields holding the same text, so logIn can read
        // password whichever field is visible.
        visiblePassword.textProperty().bindBidirectional(password.textProperty());

        //password eye
        // Bind visibility
        showPasswordToggle.selectedProperty().addListener((obs, oldVal, newVal) -> {
            password.setVisible(!newVal);
            password.setManaged(!newVal);
            visiblePassword.setVisible(newVal);
            visiblePassword.setManaged(newVal);

            if (newVal) {
                visiblePassword.requestFocus();
                visiblePassword.positionCaret(visiblePassword.getText().length());
            } else {
                password.requestFocus();
                password.positionCaret(password.getText().length());
            }
        });

        // Text of toggle button
        showPasswordToggle.textProperty().bind(
                Bindings.when(showPasswordToggle.selectedProperty()).then("Masquer").otherwise("Afficher")
        );

        // Enter in the plain field submits too, so Enter works in both modes.
        visiblePassword.setOnKeyPressed((ke) -> {
            if (ke.getCode().equals(KeyCode.ENTER)) {
                logIn();
            }
        });
    }

    /**
     * Builds a quoted path from the stored folder and the filename and runs it. An IOException
     * from starting the process is shown as a warning notification instead of being thrown. If the
     * preference is unset, the folder part becomes the text null.
     */
    public void openEXE(String filename) {
        String path = preferences.get("chifamobilepath", null);
        try {
            Runtime.getRuntime().exec("\"" + path + "\\" + filename + "\"");
        } catch (IOException e) {
            Notifications.create()
                    .title("Error")
                    .text(e.getLocalizedMessage())
                    .showWarning();
        }
    }

    public void handleSubmitButtonAction(ActionEvent actionEvent) throws Exception {
        logIn();
    }

    private void logIn() {
        // An empty email or password returns without showing the indicator or calling the service.
        if (email.getText().isEmpty() || password.getText().isEmpty()) {
            return;
        }
        chargemenProgressIndicator.setVisible(true);
        // On success the note is cleared and the indicator hidden through writeNote, and an
        // information notification is queued on the FX thread.
        authService.login(email.getText(), password.getText()).thenAccept(result -> {
            writeNote("");
            Platform.runLater(() -> {
                Notifications.create()
                        .text("Loged in successfully")
                        .showInformation();
            });
        }).exceptionally(ex -> {
            // A failure reaches this handler wrapped, typically in a CompletionException, so its
            // cause is tested. Any cause not listed here, including a null one, falls through to
            // the generic message.
            if (ex.getCause() instanceof EmailNotFoundException) {
                writeNote("Adresse e-mail incorrect"); // Invalid email
            } else if (ex.getCause() instanceof InvalidPasswordException) {
                writeNote("Mot de passe incorrect"); // Invalid password
            } else if (ex.getCause() instanceof UserDisabledException) {
                writeNote("Compte désactivé"); // Account disabled
            } else if (ex.getCause() instanceof TooManyAttemptsException) {
                writeNote("Trop de tentatives"); // Too many attempts
            } else if (ex.getCause() instanceof IOException) {
                writeNote("Erreur de connexion"); // Connection error
            } else {
                writeNote("Error"); // Generic error
            }
            return null;
        });
    }

    /**
     * Runs on the FX thread because the future's callbacks may run on another thread. Each call
     * also hides the progress indicator, ending the pending state that logIn started.
     */
    private void writeNote(String note) {
        Platform.runLater(() -> {
            this.note.setText(note);
            chargemenProgressIndicator.setVisible(false);
        });
    }

}
