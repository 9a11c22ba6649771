/*
 * Robolectric tests of HomeActivity's connect flow, each opened on a server whose Base64 config
 * points at a loopback socket, with an OpenVPNService from Host and an HttpServer that Host
 * starts. setUp resets the static state that screens share and shortens the connect timeout.
 * Helpers tap the power button, accept the VPN consent and wait for the profile the service
 * starts. The cases cover connecting and traffic, disconnecting with a report, credentials that
 * are asked for and saved, a timeout without a connection, unusable configs, status ignored
 * without a recorded server, and the traffic totals.
 */
package com.valtavo.yoozvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valtavo.yoozvpn.activity.BaseActivity;
import com.valtavo.yoozvpn.activity.HomeActivity;
import com.valtavo.yoozvpn.activity.ServersActivity;
import com.valtavo.yoozvpn.model.Server;
import com.valtavo.yoozvpn.util.PropertiesService;
import com.valtavo.yoozvpn.util.TotalTraffic;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The home screen connects and disconnects through the OpenVPN stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private static final Intent CONSENT = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
    private ServerSocket remote;
    private OpenVPNService service;
    private HomeActivity home;
    private HttpServer host;

    @Before
    public void setUp() throws Exception {
        // Host.serve gives an HttpServer that tearDown stops.
        host = Host.serve(Map.of());
        // connectedServer and VpnStatus are static and survive across tests, so each test starts
        // with no recorded server and a not-connected state.
        BaseActivity.connectedServer = null;
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        // One second makes the connect timeout short enough to pass inside a test;
        // disconnectStopsTheServiceAndReports raises it to three.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("automatic_switching_seconds", 1).commit();
        // Port 0 picks a free loopback port for the configs to aim at; the backlog of 5 lets an
        // incoming connection wait until a test accepts it.
        remote = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        service = Host.service();
        // VpnService.prepare then returns this consent intent, so the app must ask for consent
        // before it starts the service.
        ShadowVpnService.setPrepareResult(CONSENT);
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed before the socket it may be connected to is closed.
        service.onDestroy();
        remote.close();
        Host.stop(host);
    }

    private HomeActivity open(String configData) {
        // The same fields as a parsed CSV row, with quality 3 given directly; the intent key is
        // the canonical class name that newConnecting uses.
        Server server = new Server("jp-1", "10.0.0.7", "100", "20", "5242880", "Japan", "JP",
                configData, 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(Server.class.getCanonicalName(), server);
        // setup drives the activity through create, start and resume, so its views are laid out
        // before the test reads them.
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Taps the power button, gives the VPN consent and runs the service for the profile the app started. */
    private VpnProfile power() throws Exception {
        home.findViewById(R.id.powerView).performClick();
        return consentAndStart();
    }

    private VpnProfile consentAndStart() throws Exception {
        // The user accepts the system's VPN consent dialog.
        Host.waitFor("the VPN consent", () -> {
            ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
            return asked != null && asked.intent.filterEquals(CONSENT);
        });
        shadowOf(home).receiveResult(CONSENT, Activity.RESULT_OK, null);
        // A one-element array lets the lambda store the profile it found.
        VpnProfile[] started = new VpnProfile[1];
        Host.waitFor("the service start", () -> (started[0] = Host.startedProfile(service)) != null);
        return started[0];
    }

    private void connect() throws Exception {
        power();
        Host.waitFor("connected", () -> "Connected".equals(text(R.id.txtStatusConnectionServer)));
    }

    @Test
    public void homeShowsTheServerAndConnects() throws Exception {
        home = open(Host.base64(Host.config(remote.getLocalPort(), false)));
        assertEquals("Japan", text(R.id.txtCountry));
        // The flag comes from resource jp, matching the short code "JP".
        assertTrue(shadowOf(((android.widget.ImageView) home.findViewById(R.id.imgCountry)).getDrawable())
                .getCreatedFromResId() == R.drawable.jp);
        assertEquals("0 B", text(R.id.serverTrafficIn));

        connect();
        assertEquals("STOP", text(R.id.tv_power_status));
        assertEquals(View.VISIBLE, home.findViewById(R.id.viewUploadDownload).getVisibility());
        try (Socket peer = remote.accept()) {
            // 3000 bytes from the far end read as 3000/1024 ≈ 2.93, which shows as "2.9 KB" for
            // the session.
            peer.getOutputStream().write(new byte[3000]);
            Host.waitFor("session traffic", () -> "2.9 KB".equals(text(R.id.serverTrafficIn)));
        }
    }

    @Test
    public void disconnectStopsTheServiceAndReports() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("automatic_switching_seconds", 3).commit();
        home = open(Host.base64(Host.config(remote.getLocalPort(), false)));
        connect();
        // Set after connecting and just before stopping, so the report shows this total whatever
        // traffic was counted earlier.
        PropertiesService.setDownloaded(2500000);
        home.findViewById(R.id.powerView).performClick(); // before the connect timeout runs out
        // A second tap on the power button disconnects, and the report appears in a PopupWindow.
        Host.waitFor("the report", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);

        assertFalse(VpnStatus.isVPNActive());
        // No management connection remains after stopping.
        assertNull(service.getManagement());
        PopupWindow report = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = report.getContentView();
        assertEquals("10.0.0.7", ((TextView) content.findViewById(R.id.txtIp)).getText().toString());
        assertEquals("2 Mb", ((TextView) content.findViewById(R.id.txtTotalDownload)).getText().toString());
        content.findViewById(R.id.successPopUpBtnClose).performClick();
        assertFalse(report.isShowing());
        assertEquals("START", text(R.id.tv_power_status));

        // The pending timeout ends without a second stop and report.
        Host.finishAsyncTasks();
        assertEquals(report, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertFalse(report.isShowing());
    }

    @Test
    public void credentialsAreAskedThenSavedAndReused() throws Exception {
        home = open(Host.base64(Host.config(remote.getLocalPort(), true)));
        home.findViewById(R.id.powerView).performClick();
        Host.waitFor("the popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Each empty field is checked in turn and reported by a toast, and no profile starts until
        // both fields are filled.
        popup.findViewById(R.id.okButton).performClick();
        assertEquals("username is empty", ShadowToast.getTextOfLatestToast());
        ((EditText) popup.findViewById(R.id.usernameEditText)).setText("user");
        popup.findViewById(R.id.okButton).performClick();
        assertEquals("password is empty", ShadowToast.getTextOfLatestToast());
        assertNull(Host.startedProfile(service));

        ((EditText) popup.findViewById(R.id.passwordEditText)).setText("se-cret");
        // Ticking this saves the pair, which loadPass returns as the username, a hyphen and the
        // password under key "yoozvpn".
        popup.findViewById(R.id.checkBoxSaveUserPass).performClick();
        popup.findViewById(R.id.okButton).performClick();
        VpnProfile profile = consentAndStart();
        assertEquals("se-cret", profile.mPassword);
        assertEquals("user-se-cret", HomeActivity.loadPass(RuntimeEnvironment.getApplication(), "yoozvpn"));

        Host.waitFor("connected", () -> "Connected".equals(text(R.id.txtStatusConnectionServer)));
        Host.finishAsyncTasks(); // the connect timeout passes while connected
        home.findViewById(R.id.powerView).performClick();
        // The report is a new popup, so the wait is for content other than the credential form.
        Host.waitFor("the report", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView() != popup);
        PopupWindow report = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        report.dismiss();

        profile = power();
        assertEquals("user", profile.mUsername);
        assertEquals("se-cret", profile.mPassword);
        // The reconnect used the saved pair without a new credential popup: the latest popup is
        // still the report.
        assertEquals(report, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void noConnectionInTimeCollapsesThePanelAndStops() throws Exception {
        // The closed port makes the connection fail, so only the one-second timeout ends the
        // attempt.
        int closedPort = remote.getLocalPort();
        remote.close();
        home = open(Host.base64(Host.config(closedPort, false)));
        power();
        // The spinner hides while the attempt runs and shows again once the timeout has collapsed
        // the panel.
        Host.waitFor("the start animation", () -> home.findViewById(R.id.progress_circular).getVisibility() == View.GONE);
        Host.waitFor("the timeout", () -> home.findViewById(R.id.progress_circular).getVisibility() == View.VISIBLE);
        assertEquals("Not connected", text(R.id.txtStatusConnectionServer));
        assertFalse(VpnStatus.isVPNActive());
        assertEquals("10.0.0.7", ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.txtIp)).getText().toString());
    }

    @Test
    public void unusableConfigsOpenTheServerList() throws Exception {
        // First a decoded config with no remote line, then text that is not Base64; both must send
        // the user to the server list without starting the service.
        for (String configData : new String[] {Host.base64("client\nproto tcp\n"), "%%% not base64"}) {
            home = open(configData);
            home.findViewById(R.id.powerView).performClick();
            // getNextStartedActivity consumes the intent, so each pass of the loop sees only its
            // own.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(ServersActivity.class.getName(), next.getComponent().getClassName());
            assertNull(Host.startedProfile(service));
        }
    }

    @Test
    public void statusIsIgnoredWhileNoServerIsRecorded() throws Exception {
        home = open(Host.base64(Host.config(remote.getLocalPort(), false)));
        Server recorded = BaseActivity.connectedServer; // initView records the intent's server
        // With no recorded server, a connected status broadcast must leave the screen at "Not
        // connected".
        BaseActivity.connectedServer = null;
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        Intent connected = new Intent(HomeActivity.BROADCAST_ACTION).setPackage(home.getPackageName())
                .putExtra("status", "LEVEL_CONNECTED").putExtra("detailstatus", "CONNECTED");
        home.sendBroadcast(connected);
        // Idling the main looper delivers the broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not connected", text(R.id.txtStatusConnectionServer));

        BaseActivity.connectedServer = recorded;
        home.sendBroadcast(connected);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected", text(R.id.txtStatusConnectionServer));
    }

    @Test
    public void trafficReportsAddUpToTheTotals() {
        List<Intent> heard = new ArrayList<>();
        // Registered as not exported, so it hears only broadcasts from this app, which
        // TotalTraffic's package-targeted ones are.
        RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                heard.add(intent);
            }
        }, new android.content.IntentFilter(TotalTraffic.TRAFFIC_ACTION), android.content.Context.RECEIVER_NOT_EXPORTED);
        // Downloaded totals: 0 + 1000, then + 2048 = 3048; uploaded totals: 10, then + 0 = 10.
        TotalTraffic.calcTraffic(RuntimeEnvironment.getApplication(), 1000, 10, 1000, 10, 5L);
        TotalTraffic.calcTraffic(RuntimeEnvironment.getApplication(), 3048, 10, 2048, 0, 5L);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(3048, PropertiesService.getDownloaded());
        assertEquals(10, PropertiesService.getUploaded());
        Intent last = heard.get(1);
        // The session figure is the second report's in, 3048 bytes, which is about 2.98 KB and
        // shows as "3.0 KB".
        assertEquals("3.0 KB", last.getStringExtra("download_session"));
        assertEquals("3.0 KB", last.getStringExtra("download_all"));
        assertEquals("10 B", last.getStringExtra("upload_all"));
        assertEquals(5L, last.getLongExtra("time_connect", 0));
    }
}
