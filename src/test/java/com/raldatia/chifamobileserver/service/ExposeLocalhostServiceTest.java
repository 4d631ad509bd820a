/*
 * Drives ExposeLocalhostService through a real ConnectionRecovery. The Driver fails UPNP and
 * unconfigured attempts at once and sends configured ones to openConnection, whose URL it queues.
 * A shell script named frpc.exe stands in for the FRP client. It reads remote_port from the config
 * file it receives and serves HTTP there, so a live port means the client is running. The test
 * checks the sequence of attempt events, the published URL, the exact frpc.ini written, and that
 * stopConnectionProcess frees the port. Only the two preference keys set here are removed
 * afterwards.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.ConnectionRecovery;
import com.raldatia.chifamobileserver.enums.ConnectionMethods;

import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExposeLocalhostServiceTest {

    /**
     * This is the same node name the service reads, so the keys set here reach it.
     */
    private static final Preferences PREFERENCES = Preferences.userRoot().node("chifamobilepref");

    @TempDir
    Path dir;
    private final ExposeLocalhostService service = new ExposeLocalhostService();
    /**
     * Recovery callbacks and openConnection run on other threads. The test reads what they queue
     * in order, using poll with timeouts.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private ConnectionRecovery recovery;

    @AfterEach
    void tearDown() {
        recovery.close();
        service.stopConnectionProcess();
        PREFERENCES.remove("chifamobilepath");
        PREFERENCES.remove("ssh_server");
    }

    /**
     * No router answers here, so UPNP is never reachable. The FRP client stand-in serves HTTP itself
     * on the remote port named in the configuration it is given.
     */
    @Test
    void publishesTheFrpUrlAfterUpnpAndStopsTheClient() throws Exception {
        // The install path decides where frpc.exe is looked for and frpc.ini is written.
        // ssh_server becomes server_addr in the ini.
        PREFERENCES.put("chifamobilepath", dir + "/inst");
        PREFERENCES.put("ssh_server", "127.0.0.1");
        // Set by reflection because no container injects it here. It appears as local_port in the
        // ini.
        ReflectionTestUtils.setField(service, "serverPort", 8080);
        final Path frpc = dir.resolve("inst\\frpc.exe");
        // The sed call prints the text after "remote_port = " from the file given as the script's
        // second argument. exec then replaces the shell with python3's HTTP server on that port,
        // so stopping the process closes the listener.
        Files.writeString(frpc, "#!/bin/sh\nport=$(sed -n 's/^remote_port = //p' \"$2\")\n"
                + "exec python3 -m http.server \"$port\" --bind 127.0.0.1\n");
        assertTrue(frpc.toFile().setExecutable(true));

        recovery = new ConnectionRecovery(new ConnectionRecovery.Driver() {
            @Override
            public CompletableFuture<Boolean> connect(ConnectionMethods method, boolean configure, ConnectionRecovery.Attempt attempt) {
                // Failing these attempts straight away makes recovery move on, so attempt 1 (UPNP)
                // fails and attempt 2 reaches FRP with configure set.
                if (method == ConnectionMethods.UPNP || !configure) return CompletableFuture.completedFuture(false);
                // events::add queues the URL and returns true, which becomes this attempt's result
                // and lets recovery report FRP as connected.
                return service.openConnection(method, attempt).thenApply(events::add);
            }

            @Override public CompletableFuture<Boolean> networkChanged() { return CompletableFuture.completedFuture(false); }
            @Override public void connecting(ConnectionMethods method, int attempt) { events.add("Méthode " + attempt); }
            @Override public void connected(ConnectionMethods method) { events.add("connected " + method); }
            @Override public void failed(Throwable cause) { events.add("failed " + cause); }
        });
        recovery.start();

        assertEquals("Méthode 1", events.poll(5, TimeUnit.SECONDS));
        assertEquals("Méthode 2", events.poll(5, TimeUnit.SECONDS));
        // The wait is longer because the script must start a Python server before openConnection
        // can answer.
        final String url = events.poll(15, TimeUnit.SECONDS);
        assertEquals("connected FRP", events.poll(5, TimeUnit.SECONDS));
        final int port = Integer.parseInt(url.substring("http://127.0.0.1:".length()));
        assertTrue(port >= 20000 && port < 40000, url);
        // The section is named after the chosen port, and the same port is the remote_port the
        // script listens on.
        assertEquals("[common]\nserver_addr = 127.0.0.1\nserver_port = 7000\n[chifa_" + port + "]\ntype = tcp\n"
                        + "local_ip = 127.0.0.1\nlocal_port = 8080\nremote_port = " + port + "\n",
                Files.readString(dir.resolve("inst\\frpc.ini")));

        service.stopConnectionProcess();
        // The loop makes up to 30 tries 100 ms apart, about three seconds in all. A reset is
        // ignored and polling continues, while a refusal ends it with the ConnectException
        // assertThrows expects. If the port never refuses, the loop ends without throwing and the
        // assertion fails.
        assertThrows(ConnectException.class, () -> {
            for (int poll = 0; poll < 30; poll++) {
                // A connection queued while the client dies is reset; polling goes on until refused.
                try {
                    new Socket("127.0.0.1", port).close();
                } catch (SocketException e) {
                    if (e instanceof ConnectException) throw e;
                }
                Thread.sleep(100);
            }
        });
    }
}
