package com.raldatia.chifamobileserver;

import com.raldatia.chifamobileserver.service.LegacyCloudflareCleanup;
import com.raldatia.chifamobileserver.service.ServerLog;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.prefs.Preferences;

/**
 * Starts the JavaFX toolkit, then the Spring context (REST API, scheduling), whose services may
 * show notifications from their first work, then the tray icon and the window. The Firebird pool
 * is FirebirdDataSourceConfig's, so Boot builds no DataSource of its own.
 */
@SpringBootApplication(exclude = {DataSourceAutoConfiguration.class, UserDetailsServiceAutoConfiguration.class})
public class ChifaMobileServerApplication {

    private static ConfigurableApplicationContext context;

    public static void main(String[] args) {
        ServerLog.install();
        Application.launch(Window.class, args);
    }

    /**
     * The program lives in the tray: closing the window only hides it. The window shows the login
     * view while no account is signed in, and the settings (or client) view otherwise.
     */
    public static class Window extends Application {
        private final Preferences preferences = Preferences.userRoot().node("chifamobilepref");
        private Stage stage;
        private Scene mainScene;
        /** The main view was loaded while nobody was signed in, or the login view showed since. */
        private boolean mainSceneSignedOut;

        @Override
        public void init() {
            // Notifications need a showing window as their owner while the program lives in the
            // tray, from the services' first work on.
            Platform.runLater(() -> {
                final Stage notificationOwner = new Stage(StageStyle.UTILITY);
                notificationOwner.setOpacity(0);
                notificationOwner.setScene(new Scene(new Pane(), 1, 1));
                notificationOwner.show();
            });
            context = new SpringApplicationBuilder(ChifaMobileServerApplication.class).headless(false)
                    .run(getParameters().getRaw().toArray(new String[0]));
            ServerLog.announce();
            LegacyCloudflareCleanup.removeLeftoverCloudflared();
        }

        @Override
        public void start(Stage stage) {
            this.stage = stage;
            stage.setTitle("Chifa Mobile Serveur");
            Platform.setImplicitExit(false);
            // The server's settings view starts its startup work in initialize, without waiting
            // for a click.
            if (MyParametre.getAppType() == MyParametre.AppType.SERVER) {
                mainScene = new Scene(load("/settings.fxml"));
                mainSceneSignedOut = preferences.get("email", "").isEmpty();
            }
            final TrayIconInitializer tray = context.getBean(TrayIconInitializer.class);
            tray.initTrayIcon(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // The right button opens the tray menu only.
                    if (e.getButton() != MouseEvent.BUTTON1) {
                        return;
                    }
                    if (e.isShiftDown()) {
                        tray.addConsoleMenuItem();
                    } else {
                        Platform.runLater(Window.this::show);
                    }
                }
            }, e -> Platform.runLater(this::show));
        }

        private void show() {
            if (preferences.get("email", "").isEmpty()) {
                stage.setScene(new Scene(load("/login.fxml")));
                mainSceneSignedOut = true;
            } else {
                // Loaded again for the account now signed in, so its controller's initialize runs
                // for it; otherwise the same view is shown.
                if (mainScene == null || mainSceneSignedOut) {
                    mainScene = new Scene(load(MyParametre.getAppType() == MyParametre.AppType.SERVER
                            ? "/settings.fxml" : "/client.fxml"));
                    mainSceneSignedOut = false;
                }
                stage.setScene(mainScene);
            }
            stage.show();
            stage.toFront();
        }

        private Parent load(String view) {
            final FXMLLoader loader = new FXMLLoader(getClass().getResource(view));
            loader.setControllerFactory(context::getBean);
            try {
                return loader.load();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
