/*
 * Opens the server port to outside clients, either by asking a UPnP router to forward it or by
 * starting an frpc process that tunnels it through a remote relay, and tears both down again.
 * openConnection runs the chosen method on a pool thread and completes with the value to publish.
 * Each successful opening registers its own undo with the given recovery attempt, so cancelling
 * that attempt releases what it set up. The running process and the forwarding router are kept in
 * two fields guarded by this object's monitor, which stopConnectionProcess and the cancel
 * callbacks clear.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.ConnectionRecovery;
import com.raldatia.chifamobileserver.MyParametre;
import com.raldatia.chifamobileserver.MyUtil;
import com.raldatia.chifamobileserver.enums.ConnectionMethods;
import com.raldatia.chifamobileserver.exceptions.UpnpPortReservedException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.bitlet.weupnp.PortMappingEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Opens the way in to the server port: a router port mapping (UPNP) or a tunnel through the FRP
 * server named by the "ssh_server" preference (FRP).
 */
@Service
public class ExposeLocalhostService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExposeLocalhostService.class);
    /**
     * Written as server_port in frpc.ini: the port frpc dials on the relay host, not the remote
     * port that clients use.
     */
    private static final int FRP_SERVER_PORT = 7000;
    /**
     * Ten polls one second apart, plus up to the client's timeouts on each poll, bound how long
     * openFrp waits for the tunnel to answer.
     */
    private static final int HEALTH_POLLS = 10;

    /**
     * Only "ssh_server" is read from this node here; it names the relay host for both the ini file
     * and the health URL.
     */
    private final Preferences preferences = Preferences.userRoot().node("chifamobilepref");
    /**
     * Short timeouts make each health poll fail fast while the tunnel is not up yet, so the loop
     * moves on to its next poll.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .build();

    /**
     * The same local port is forwarded by the router (external and internal alike) and relayed by
     * frpc as local_port.
     */
    @Value("${server.port}")
    private int serverPort;
    /**
     * The latest frpc started, or null. It is read and replaced only under synchronized(this),
     * because openFrp runs on a pool thread while stop calls can come from other threads.
     */
    private Process frpProcess;
    /**
     * The router holding the current mapping, or null. removePortMapping takes and clears it in
     * one locked step, so only one caller deletes the mapping.
     */
    private GatewayDevice mappedGateway;

    /**
     * Completes with what Settings publishes: "off" for UPNP, the public URL for FRP.
     */
    public CompletableFuture<String> openConnection(ConnectionMethods method, ConnectionRecovery.Attempt attempt) {
        // Runs on the common pool, so the caller gets the future at once and the UPnP discovery or
        // the FRP polling happens off its thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return method == ConnectionMethods.UPNP ? openUpnp(attempt) : openFrp(attempt);
            } catch (Exception error) {
                LOGGER.warn("Could not open {} connection: {}", method, error.toString());
                // A supplier cannot throw checked exceptions, so an IOException or
                // InterruptedException is wrapped in a CompletionException. Runtime ones are
                // rethrown as they are, and the future fails in both cases.
                throw error instanceof RuntimeException ? (RuntimeException) error : new CompletionException(error);
            }
        });
    }

    private String openUpnp(ConnectionRecovery.Attempt attempt) throws Exception {
        final GatewayDiscover discover = new GatewayDiscover();
        // The library waits this long for each kind of router it searches, about 3 s in all
        // when no router answers.
        discover.setTimeout(1000);
        discover.discover();
        final GatewayDevice gateway = discover.getValidGateway();
        // With no router found, the attempt fails with this IOException instead of going on to map
        // the port.
        if (gateway == null) throw new IOException("Aucun routeur UPnP trouvé");
        final String localIp = MyUtil.getLocalIpBlocking();
        final PortMappingEntry entry = new PortMappingEntry();
        if (gateway.getSpecificPortMappingEntry(serverPort, "TCP", entry) && !localIp.equals(entry.getInternalClient())) {
            throw new UpnpPortReservedException();
        }
        if (!gateway.addPortMapping(serverPort, serverPort, localIp, "TCP", "Chifa Mobile")) {
            throw new IOException("Le routeur a refusé la redirection du port " + serverPort);
        }
        // The gateway is recorded only after the router accepted the mapping, so removePortMapping
        // deletes only a mapping this service added.
        synchronized (this) {
            mappedGateway = gateway;
        }
        LOGGER.info("Port {} forwarded to {}", serverPort, localIp);
        // The undo is registered once the mapping exists; a cancelled attempt then removes it from
        // the router.
        attempt.onCancel(this::removePortMapping);
        return "off";
    }

    /**
     * Replaces any earlier FRP process, then waits until the public URL answers.
     */
    private String openFrp(ConnectionRecovery.Attempt attempt) throws IOException, InterruptedException {
        // Any earlier frpc is stopped first, so two clients never relay the same server at once.
        stopFrpProcess();
        final String server = preferences.get("ssh_server", "");
        final int remotePort = ThreadLocalRandom.current().nextInt(20000, 40000);
        final String url = "http://" + server + ":" + remotePort;
        // Goes through the public tunnel address, so an answer proves the relay reaches this
        // server and not only that frpc started.
        final Request health = new Request.Builder().url(url + "/actuator/health").build();
        final String folder = MyParametre.getRaldaTiaPath();
        final String ini = folder + "\\frpc.ini";
        // Rewritten on every opening, replacing the previous ini, so the new random remote port is
        // what frpc reads.
        Files.write(Paths.get(ini), ("[common]\n"
                + "server_addr = " + server + "\n"
                + "server_port = " + FRP_SERVER_PORT + "\n"
                + "[chifa_" + remotePort + "]\n"
                + "type = tcp\n"
                + "local_ip = 127.0.0.1\n"
                + "local_port = " + serverPort + "\n"
                + "remote_port = " + remotePort + "\n").getBytes(StandardCharsets.UTF_8));
        // frpc's error stream is merged into its output, which goes to this JVM's console, so its
        // log lines appear with the server's own.
        final Process process = new ProcessBuilder(folder + "\\frpc.exe", "-c", ini)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .start();
        synchronized (this) {
            frpProcess = process;
        }
        // The hook is bound to this process, not to the field, so cancelling an old attempt cannot
        // stop a newer attempt's frpc.
        attempt.onCancel(() -> stopFrpProcess(process));
        // Any HTTP answer shows that the tunnel relays to this server. A cancel stops the process,
        // which ends the polling.
        for (int poll = 0; poll < HEALTH_POLLS && process.isAlive(); poll++) {
            try (Response response = client.newCall(health).execute()) {
                LOGGER.info("FRP tunnel {} answers (HTTP {})", url, response.code());
                return url;
            } catch (IOException notYet) {
                Thread.sleep(1000);
            }
        }
        // Reached when every poll failed or frpc exited early; the process is destroyed before the
        // attempt fails.
        stopFrpProcess(process);
        throw new IOException("Le tunnel FRP ne répond pas: " + url);
    }

    /**
     * Both addresses are checked every time, so each stored one stays current.
     */
    public boolean checkIPsChanges(ConnectionMethods method) {
        // A non-empty result from either check counts as a change.
        final boolean globalChanged = !MyUtil.ifGlobalIpChanges().blockingGet().isEmpty();
        final boolean localChanged = !MyUtil.ifLocalIpChanges().blockingGet().isEmpty();
        return globalChanged || localChanged;
    }

    /**
     * Each step does nothing when its connection was never opened, so this is safe to call
     * whatever method was used.
     */
    public void stopConnectionProcess() {
        stopFrpProcess();
        removePortMapping();
    }

    /**
     * The field is copied under the lock and the process is destroyed outside it, so a slow
     * destroy does not hold the monitor.
     */
    private void stopFrpProcess() {
        final Process process;
        synchronized (this) {
            process = frpProcess;
        }
        if (process != null) stopFrpProcess(process);
    }

    /**
     * The field is cleared only if it still holds this process, so stopping an old process leaves
     * a newer one recorded.
     */
    private void stopFrpProcess(Process process) {
        synchronized (this) {
            if (frpProcess == process) frpProcess = null;
        }
        process.destroy();
    }

    private void removePortMapping() {
        final GatewayDevice gateway;
        synchronized (this) {
            gateway = mappedGateway;
            mappedGateway = null;
        }
        if (gateway == null) return;
        try {
            // A failed delete is only logged; the field is already cleared, so the mapping is not
            // tried again.
            gateway.deletePortMapping(serverPort, "TCP");
        } catch (Exception error) {
            LOGGER.warn("Could not remove the port mapping {}", serverPort, error);
        }
    }
}
