/*
 * Lays out two labelled fields in a grid inside a dialog with OK and Cancel, and turns the pressed
 * button into the dialog's result.
 */
package com.raldatia.chifamobileserver.dialogs;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.Pair;

/**
 * Asks for the account's e-mail and password. The result is the (email, password) pair on OK and
 * empty on Cancel.
 */
public class LoginDialog extends Dialog<Pair<String, String>> {

    public LoginDialog() {
        setTitle("Connexion");
        setHeaderText("Entrez l'e-mail et le mot de passe de votre compte");
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        final TextField email = new TextField();
        email.setPromptText("E-mail");
        final PasswordField password = new PasswordField();
        password.setPromptText("Mot de passe");

        final GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));
        grid.add(new Label("E-mail :"), 0, 0);
        grid.add(email, 1, 0);
        grid.add(new Label("Mot de passe :"), 0, 1);
        grid.add(password, 1, 1);
        getDialogPane().setContent(grid);

        // Deferred with runLater so the focus request runs after the dialog's content is in place
        // rather than during construction.
        Platform.runLater(email::requestFocus);

        // Returning null for Cancel or a close makes showAndWait yield an empty Optional; the
        // fields are read only at that moment, so the text typed up to the click is what is
        // returned.
        setResultConverter(buttonType -> buttonType == ButtonType.OK
                ? new Pair<>(email.getText(), password.getText())
                : null);
    }
}
