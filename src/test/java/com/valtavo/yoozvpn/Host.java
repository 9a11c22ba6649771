package com.valtavo.yoozvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: server lists served from 127.0.0.1 through the yoozvpn.host
 * setting, the real OpenVPNService run for what the app starts and binds, and waiting for the
 * app's threads.
 */
public final class Host {
    /**
     * Every list body begins with these two lines. row then appends data lines with the fifteen
     * columns the second line names.
     */
    public static final String HEADER = "*vpn_servers\n#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,NumVpnSessions,"
            + "Uptime,TotalUsers,TotalTraffic,LogType,Operator,Message,OpenVPN_ConfigData_Base64\n";

    private Host() {
    }

    /** Serves each path's body (a missing path answers 404) and points yoozvpn.host at it. */
    public static HttpServer serve(Map<String, String> bodies) throws IOException {
        // Port 0 lets the system pick a free port, so repeated tests never collide. The real port
        // is read back once the server has started.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is matched, so a query string is ignored: a request for /m.csv?x=1
            // gets the body stored under /m.csv.
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, so a 404 is empty. A 200
            // declares the UTF-8 byte count, which can exceed the character count for non-ASCII
            // text.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The property is set only after start, with the chosen port. A later serve overwrites it,
        // so only the newest server is the one it points at.
        System.setProperty("yoozvpn.host", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** Stops a server from serve and clears yoozvpn.host again. */
    public static void stop(HttpServer server) {
        // A delay of 0 stops the server at once, without waiting for exchanges in progress.
        server.stop(0);
        // Clearing the property keeps a later test from being pointed at a stopped server.
        System.clearProperty("yoozvpn.host");
    }

    /** An OpenVPN config whose remote is 127.0.0.1:port. */
    public static String config(int port, boolean authUserPass) {
        // With authUserPass false, config(1194, false) gives five option lines followed by a ca
        // block that holds only the PEM markers.
        return "client\ndev tun\nproto tcp\nremote 127.0.0.1 " + port + "\n" + (authUserPass ? "auth-user-pass\n" : "")
                + "<ca>\n-----BEGIN CERTIFICATE-----\n-----END CERTIFICATE-----\n</ca>\n";
    }

    /** One CSV row as the VPN Gate list gives it. */
    public static String row(String host, String ip, String score, String country, String code, String config) {
        // Only host, ip, score, country, code and config vary. Ping is 20 and speed is 15000000,
        // the Message column is left empty, and the config is Base64-encoded so the whole row
        // stays on one line.
        return host + "," + ip + "," + score + ",20,15000000," + country + "," + code + ",5,100,1000,5000,2weeks,op,," +
                base64(config) + "\n";
    }

    public static String base64(String text) {
        // NO_WRAP keeps line breaks out of the output; a line break would split one CSV row into
        // several.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Builds the real OpenVPNService and hands its binder to the app's bindService calls. */
    public static OpenVPNService service() {
        Application app = RuntimeEnvironment.getApplication();
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        // Robolectric hands this binder to any bindService call for the OpenVPNService component,
        // so the app connects to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.onBind(new Intent(OpenVPNService.START_SERVICE)));
        return service;
    }

    /**
     * The profile of the next start of the VPN service that the app sent, after running the
     * service for it, or null when there is none. Robolectric lists bindService calls among the
     * starts too: those carry no profile and are passed over.
     */
    public static VpnProfile startedProfile(OpenVPNService service) {
        // Each call removes one recorded start, so the loop consumes starts in order and a later
        // call sees only newer ones.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.hasExtra(OpenVPNService.EXTRA_PROFILE)) {
                // The service runs the start as the system would, with flags 0 and start id 1,
                // before its profile is returned.
                service.onStartCommand(intent, 0, 1);
                return (VpnProfile) intent.getSerializableExtra(OpenVPNService.EXTRA_PROFILE);
            }
        }
        return null;
    }

    /**
     * Waits until the AsyncTasks queued so far (HomeActivity's connect timeout) have run to their
     * end on the main thread.
     */
    public static void finishAsyncTasks() throws InterruptedException {
        // A one-element array lets the lambda set a flag that this method can read.
        boolean[] reached = new boolean[1];
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this marker runs only after
        // every task queued before it has finished its background part.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> reached[0] = true);
        waitFor("the queued AsyncTasks", () -> reached[0]);
        // The tasks hand their results to the main looper, so the looper is idled to run them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while the app's threads work. The looper's
     * clock moves on 50 ms each round, so animations and delayed posts come due.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Fails the test after 15 seconds instead of hanging.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The sleep gives background threads real time. The 50 ms step moves Robolectric's
            // clock, so a post delayed by 20 s comes due after about 400 rounds.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
