/*
 * Static helpers for the server: reactive checks that probe a tunnel's health endpoint and detect
 * changes of the public and local IP addresses, a builder of timed HTTP calls, process launching
 * and killing, file-time formatting, JavaFX updates posted to the UI thread, and folder lookups.
 * The preference node held by the class is shared state. The IP checks read the last seen address
 * from it and write back the new one, so each change is reported once; the tunnel base URL and
 * install folder are also read from it. Methods returning Single do no work until subscribed, and
 * each subscription repeats the request.
 */
package com.raldatia.chifamobileserver;

import com.raldatia.chifamobileserver.controllers.Settings;
import com.raldatia.chifamobileserver.enums.Database;
import com.raldatia.chifamobileserver.enums.Status;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.reactivex.Single;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Circle;
import javafx.stage.FileChooser;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.controlsfx.control.Notifications;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyUtil {
    /**
     * User-level preference node whose values persist between runs; this class reads the keys
     * sshTunnel, ipGlobal, ipLocal and chifamobilepath from it.
     */
    private static final Preferences preferences = Preferences.userRoot().node("chifamobilepref");
    public static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

    /**
     * Emits true only when sshTunnel holds something other than "off" (any case) and a GET on that
     * base plus /actuator/health returns JSON whose status field equals UP, ignoring case. Nothing
     * runs until subscribed. Network or JSON failures reach the subscriber as errors, not as
     * false.
     */
    public static Single<Boolean> ifUrlWorks() {

        return Single.fromCallable(() -> {

            // The default "off" makes an unset key behave like an explicit off.
            String sshTunnel = preferences.get("sshTunnel", "off");
            if (sshTunnel == null || sshTunnel.equalsIgnoreCase("off")) {
                return false;
            }
            // The stored value is used as the base URL and the health path is appended directly,
            // with no separator handling.
            String url = sshTunnel + "/actuator/health";
            OkHttpClient client = new OkHttpClient();

            Request.Builder builder = new Request.Builder().
                    url(url);

            Request request = builder.build();
            // try-with-resources closes the response and its body on every return path, including
            // the early returns.
            try(Response response = client.newCall(request).execute()){
                if (response.body() == null) {
                    LOGGER.error("ssh tunneling in not OK, we should open new one");
                    return false;
                }
                String body = response.body().string();
                if (body.isEmpty()) {
                    LOGGER.error("ssh tunneling is not OK, we should open nwe onee");
                    return false;
                }

                ObjectMapper mapper = new ObjectMapper();


                String status = mapper.readTree(body).
                        get("status").asText();
                if (status.equalsIgnoreCase("UP")) {
                    LOGGER.info("ssh tunneling is OK");
                    return true;
                } else {
                    LOGGER.error("ssh tunneling is not OK we should open new oneee");
                    return false;
                }

            }


        });



    }

    /**
     * Force-kills each named image by spawning one taskkill process per name, then pauses 500 ms.
     * exec does not wait for taskkill to finish, so the fixed pause gives the processes time to
     * exit before the caller continues. With no arguments only the pause happens. Failures are
     * printed and not rethrown.
     */
    public static void taskkill(String ...tasks) {
        try {
            for (var task: tasks) {
                Runtime.getRuntime().exec("taskkill /IM " + task + " /F");
            }
            Thread.sleep(500);
        } catch (IOException  |InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads sshTunnel when called, not when subscribed. Emits true only when the endpoint answers
     * with a status other than UP. An UP status, an off or missing tunnel, a null body and an
     * empty body all give false.
     */
    private Single<Boolean> checkHealth() {
        // The default here is null, so a missing key and "off" both lead to false.
        String sshTunnel = preferences.get(
                        "sshTunnel", null);
        return Single.fromCallable(() -> {
            if (sshTunnel == null || sshTunnel.equalsIgnoreCase("off")) {
                return false;
            }
            LOGGER.info("checking 4G tunneling");

            String url = sshTunnel + "/actuator/health";
            Request.Builder builder = new Request.Builder()
                    .url(url);

            Request request = builder.build();
            OkHttpClient client = new OkHttpClient();
            try(Response response = client.newCall(request).execute()){

                if (response.body() == null) {
                    LOGGER.error("ssh tunneling in not OK, we should open new one");
                    return false;
                }
                String body = response.body().string();
                if (body.isEmpty()) {
                    LOGGER.error("ssh tunneling is not OK, we should open nwe onee");
                    return false;
                }

                ObjectMapper mapper = new ObjectMapper();


                String status = mapper.readTree(body).
                        get("status").asText();
                if (status.equalsIgnoreCase("UP")) {
                    LOGGER.info("ssh tunneling is OK");
                } else {
                    LOGGER.error("ssh tunneling is not OK we should open new oneee");
                    return true;
                }

            }

            return false;

        });

    }

    /**
     * Fetches the public IP as plain text from a lookup service and compares it with the value
     * stored under ipGlobal. When they differ, it stores the new address and emits it; otherwise
     * it emits an empty string, so a subscriber sees each change once. On the first run the stored
     * default makes any other real address count as a change.
     */
    public static Single<String> ifGlobalIpChanges() {
        return Single.fromCallable(() -> {
            //getting previous global ip
            String previousGlobalIp = preferences.get("ipGlobal", "8.8.8.8");

            //getting current global ip
            OkHttpClient client = new OkHttpClient();

            Request.Builder builder = new Request.Builder().
                    url("http://checkip.amazonaws.com");


            Request request = builder.build();
            try(Response response = client.newCall(request).execute()) {


                String currentGlobalIp = response.body().string();
                // Trimmed so that a trailing newline or spaces in the body do not make equal
                // addresses compare unequal on every call.
                currentGlobalIp = currentGlobalIp.trim();


                //if global ip changed store the current global ip to the preferences
                if (!currentGlobalIp.equals(previousGlobalIp)) {
                    // Stored before returning so the next call compares against this address.
                    preferences.put("ipGlobal", currentGlobalIp);
                    return currentGlobalIp;

                }

                //global ip remains the same so we return an empty string
                return "";


            }
        });


    }

    /**
     * Follows the same once-per-change contract as ifGlobalIpChanges, but for the local network
     * address, stored under ipLocal. Socket and host errors are printed and produce an empty
     * string, which the caller cannot tell apart from "no change".
     */
    public static Single<String> ifLocalIpChanges() {
        return Single.fromCallable(() -> {

            //getting previous local ip
            String previousLocalIp = preferences.get("ipLocal", "8.8.8.8");

            //getting local ip
            try(final DatagramSocket socket = new DatagramSocket()){
                // Connecting a UDP socket sends no packet. It only makes the OS pick the route and
                // bind the local address it would use, which getLocalAddress then reports, so the
                // result is the outward-facing interface rather than loopback.
                socket.connect(InetAddress.getByName("8.8.8.8"), 10002);
                String currentLocalIp = socket.getLocalAddress().getHostAddress();

                //if local ip changed store the current local ip to the preferences
                if (!currentLocalIp.equals(previousLocalIp)) {
                    preferences.put("ipLocal", currentLocalIp);
                    return currentLocalIp;

                }

                //local ip remains the same so we return an empty string
                return "";


            } catch (SocketException | UnknownHostException e) {
                e.printStackTrace();
                return "";
            }

        });


    }

    /**
     * Emits the outward-facing local address without reading or writing preferences. A
     * SocketException is printed and rethrown, so it reaches the subscriber as an error; an
     * unknown-host failure also propagates, because fromCallable accepts checked exceptions.
     */
    public static Single<String> getLocalIp() {

        return Single.fromCallable(() -> {

            try(final DatagramSocket socket = new DatagramSocket()){
                socket.connect(InetAddress.getByName("8.8.8.8"), 10002);
                return socket.getLocalAddress().getHostAddress();


            } catch (SocketException e) {
                e.printStackTrace();
                throw e;
            }

        });




    }

    /**
     * Synchronous form of getLocalIp. On failure it prints the error and returns an empty string
     * instead of throwing.
     */
    public static String getLocalIpBlocking() {
        try(final DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName("8.8.8.8"), 10002);
            return socket.getLocalAddress().getHostAddress();


        } catch (SocketException | UnknownHostException e) {
            e.printStackTrace();
        }

        return "";


    }

    /**
     * Builds the call but does not start it, so the caller chooses execute or enqueue. newBuilder
     * derives a client with the same limit for connect, read and write, leaving the passed client
     * unchanged while sharing its pool. With timeoutInSeconds 30, each of the three limits is 30
     * s. A null body gives a GET; otherwise the body is posted as UTF-8 JSON.
     */
    public static Call runInBackground(OkHttpClient client, String url, String body, int timeoutInSeconds) {

        var JSON = MediaType.parse("application/json; charset=utf-8");

        client = client.newBuilder()
                .readTimeout(timeoutInSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutInSeconds, TimeUnit.SECONDS)
                .connectTimeout(timeoutInSeconds, TimeUnit.SECONDS)
                .build();

        Request.Builder builder = new Request.Builder()
                .url(url);

        Request request;
        Call call;
        if (body == null) {


            request = builder.build();
            call = client.newCall(request);
        } else {
            RequestBody requestBody = RequestBody.create(JSON, body);
            request = builder.post(requestBody).build();
            call = client.newCall(request);
        }

        return call;


    }


    /**
     * Closes the connection, printing any SQLException instead of throwing it.
     */
    public static void closeConnexionToDatabase(java.sql.Connection conn) {
        try {
            conn.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes value into the CONFIG row whose keyy column equals key. It only updates, so a key
     * with no existing row changes nothing and reports nothing. Errors are printed, and the
     * connection is closed on each path. When no connection is available, the call does nothing.
     */
    public static void storeParametre(String key, String value) {
        Connection conn = ConnectionManager.getLocalInstance().getConnection();
        if (conn != null) {
            PreparedStatement stmt;
            try {
                stmt = conn.prepareStatement("update CONFIG set valuee = ? where keyy = ?");

                try {
                    // Parameter 1 is the new value and parameter 2 is the key, matching the order
                    // of the placeholders in the SQL.
                    stmt.setString(1, value);
                    stmt.setString(2, key);

                    stmt.executeUpdate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                closeConnexionToDatabase(conn);
            } catch (Exception e) {
                e.printStackTrace();
                closeConnexionToDatabase(conn);
            }
            closeConnexionToDatabase(conn);
        }
    }


    /**
     * Opens the URL in the desktop's default browser. A malformed URL is an IOException subclass,
     * so it is printed like a browse failure.
     */
    public static void openUrl(String url) {
        try {
            Desktop.getDesktop().browse(new URL(url).toURI());
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();

        }
    }

    /**
     * Extracts text with plain string splits and no XML parsing. For xml "<a><b>7</b></a>" and
     * tagName "b", splitting on "<b>" gives element 1 "7</b></a>", and splitting that on "</b>"
     * gives "7". A missing tag throws ArrayIndexOutOfBoundsException, and a tag carrying
     * attributes does not match.
     */
    public static String getTagValue(String xml, String tagName) {
        return xml.split("<" + tagName + ">")[1]
                .split("</" + tagName + ">")[0];
    }


    /**
     * Swaps the first two slash-separated parts, turning dd/MM/yyyy into MM/dd/yyyy; for example
     * "a/b/c" becomes "b/a/c". Input with fewer than three parts throws
     * ArrayIndexOutOfBoundsException, and any parts after the third are dropped.
     */
    public static String  getFormattedDateForSql(String date) {
        String[] dateParts = date.split("/");
        return dateParts[1] + "/" + dateParts[0] + "/" + dateParts[2];
    }

    /**
     * Starts filename from the folder stored under chifamobilepath. The whole path is wrapped in
     * quotes so spaces in it survive. Launch errors are shown as a warning notification instead of
     * being thrown.
     */
    public static void openEXE(String filename) {
        String path = preferences.get("chifamobilepath", null);


        try {
            Runtime.getRuntime().exec("\"" + path +"\\" + filename + "\"");
        } catch (IOException e) {
            Notifications.create().title("Error").text(e.getLocalizedMessage()).showWarning();

        }
    }


    /**
     * Posts the change to the JavaFX application thread, so it may be called from background
     * threads. A null label is ignored.
     */
    public static void setTextSafe(Label label, String text) {
        if (label != null) {
            Platform.runLater(() -> {
                label.setText(text);
            });
        }

    }

    /**
     * Same thread hand-off as setTextSafe, applied to visibility.
     */
    public static void setVisibleSafe(Node node, boolean visible) {
        if (node != null) {
            Platform.runLater(() -> {

                node.setVisible(visible);
            });
        }

    }

    /**
     * Shows a modal open dialog filtered by extension: .gdb for OFFICINE_GDB and .mdb for every
     * other value. Returns the chosen file's absolute path, or null if the user cancels. It must
     * run on the JavaFX application thread, and it blocks until the dialog closes.
     */
    public static String showDataPathChooserDialog(Database database) {

        FileChooser fileChooser = new FileChooser();

        if (database == Database.OFFICINE_GDB) {
            fileChooser.setTitle("ovrir base de donnees officine.gdb");
            fileChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("Base de donnees Firebird", "*.gdb"));
        }else {
            fileChooser.setTitle("ovrir base de donnees STOCK.MDB");
            fileChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("Base de donnees Microsoft Access", "*.mdb"));
        }

        // Show open file dialog
        File selectedFile = fileChooser.showOpenDialog(null);

        if (selectedFile != null) {
            LOGGER.info("selected file " + selectedFile);
            return selectedFile.getAbsolutePath();
        }

        return null;



    }

    /**
     * Both updates are posted to the JavaFX thread. OK shows yes.png and hides the spinner, ERROR
     * shows no.png and hides it, and NOT_SUER shows other.png and shows the spinner. Any other
     * status leaves both unchanged, and a null target is skipped on its own. The images are loaded
     * from the classpath on every call.
     */
    public static void changeStatus(Circle circle, ProgressIndicator progressBar,  Status status) {

        if (circle != null) {
            Platform.runLater(() -> {

                if (status == Status.OK) {
                    circle.setFill(new ImagePattern(new Image("yes.png")));


                } else if (status == Status.ERROR) {
                    circle.setFill(new ImagePattern(new Image("no.png")));
                }else if (status == Status.NOT_SUER) {
                    circle.setFill(new ImagePattern(new Image("other.png")));
                }


            });
        }

        if (progressBar != null) {
            Platform.runLater(() -> {

                if (status == Status.OK) {
                    progressBar.setVisible(false);


                } else if (status == Status.ERROR) {
                    progressBar.setVisible(false);
                }else if (status == Status.NOT_SUER) {
                    progressBar.setVisible(true);
                }


            });
        }



    }

    /**
     * Launches AnnuaireRaldaTia.exe from the install folder with the -cronic argument. The quotes
     * cover only the path, so the argument is passed separately.
     */
    public static void openAnnuaire() {
        String path = preferences.get("chifamobilepath", null);


        try {
            Runtime.getRuntime().exec("\"" + path +"\\AnnuaireRaldaTia.exe\" " + "-cronic");
        } catch (IOException e) {
            Notifications.create().title("Error").text(e.getLocalizedMessage()).showWarning();

        }
    }

    /**
     * Reports whether the JVM was started with a JDWP debug agent by scanning its launch arguments
     * for either form of the agent option. Any failure while reading them yields false.
     */
    public static boolean isDebug() {
        boolean debug = false;
        try {

            RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
            List<String> arguments = runtimeMxBean.getInputArguments();
            for (var arg : arguments) {

                if (arg.startsWith("-agentlib:jdwp") || arg.startsWith("-Xrunjdwp")) {
                    debug = true;
                    break;

                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return debug;

    }

    /**
     * Formats the file's modification time as yyyy-MM-dd HH:mm:ss in the default time zone. A
     * missing file has a lastModified of 0, so the result is the epoch rather than an error.
     */
    public static String getFirebirdLastModifiedTimestamp(File file) {
        long fileTime = file.lastModified();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(fileTime));
    }

    /**
     * Uses the same time source as above, but at day precision only. Unlike the previous method, a
     * null or missing file throws IllegalArgumentException.
     */
    public static String getLastModifiedDate(File file) {
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("The file doesn't exist");
        }else {
            long timestamp = file.lastModified();
            Date date = new Date(timestamp);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            return sdf.format(date);

        }
    }

    /**
     * Reads the creation time through NIO file attributes and wraps its milliseconds in a
     * java.sql.Date. On file systems that do not record creation, the value returned is up to the
     * implementation. A missing file throws IllegalArgumentException, and a read failure is
     * wrapped in a RuntimeException.
     */
    public static java.sql.Date getCreatedFileAsDate(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new IllegalArgumentException("The file doesn't exist");
        } else {
            try {
                BasicFileAttributes attr = Files.readAttributes( Paths.get(file.getPath()), BasicFileAttributes.class );
                var creationTimeMillis = attr.creationTime().
                        toMillis();
                return new java.sql.Date(creationTimeMillis);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }

    }

    /**
     * Same lookup as getCreatedFileAsDate, returned as a Timestamp.
     */
    public static Timestamp getCreatedFileAsTimestamp(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new IllegalArgumentException("The file doesn't exist");
        } else {
            try {
                BasicFileAttributes attr = Files.readAttributes( Paths.get(file.getPath()), BasicFileAttributes.class );
                var creationTimeMillis = attr.creationTime().
                        toMillis();
                return new Timestamp(creationTimeMillis);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }


    }

    /**
     * On a server install the signed folder sits beside the database file, so a database path
     * "dir\\file" gives "dir\\cnas_signed". On any other install it sits inside the client folder.
     */
    public static String getCnasSignedPath() {
        if (MyParametre.getAppType() ==  MyParametre.AppType.SERVER) {
            String stockMdbPath = MyParametre.getChifa2DatabasePath();
            return removeFileNameFromPath(stockMdbPath) + "\\cnas_signed";

        }else {
            return MyParametre.getChifaClientFolder() + "\\cnas_signed";
        }
    }

    /**
     * Returns the parent folder, or null for a bare file name that has no parent.
     */
    private static String removeFileNameFromPath(String filePath) {
        Path path = Paths.get(filePath);

        path = path.getParent();

        return path != null ? path.toString() : null;
    }



}
