/*
 * Robolectric tests of the start-up path from the launcher entry. In the first test, a local HTTP
 * server answers the vpngate path with one server row, and the splash screen must finish and start
 * HomeActivity showing that server's country. In the second, the server has no routes, so the
 * splash keeps its intro pages and reports that no servers were found. Both tests wait through
 * Host.waitFor, because the server download and the next activity start do not happen before
 * setup() returns.
 */
package com.valtavo.yoozvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.sun.net.httpserver.HttpServer;
import com.valtavo.yoozvpn.activity.HomeActivity;
import com.valtavo.yoozvpn.activity.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private HttpServer server;

    /**
     * Runs after every test, including failed ones, so the server held in the field is always
     * stopped and the next test can serve its own routes.
     */
    @After
    public void stop() {
        if (server != null) {
            Host.stop(server);
        }
    }

    @Test
    public void launcherOpensHomeWithAServerFromTheList() throws Exception {
        server = Host.serve(Map.of("/vpngate", Host.HEADER + Host.row("jp-1", "10.0.0.1", "100", "Japan", "JP", Host.config(1194, false))));
        // Resolving the launcher intent tests the manifest's launcher entry rather than naming
        // SplashActivity; the cast below fails if the launcher is any other activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.valtavo.yoozvpn");
        SplashActivity splash = (SplashActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup().get();
        // Only peeks, so the started intent stays queued for getNextStartedActivity below.
        Host.waitFor("HomeActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        Host.service();
        // Built from the intent the splash started, so HomeActivity receives whatever extras the
        // splash put in it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertEquals("Japan", ((TextView) home.findViewById(R.id.txtCountry)).getText().toString());
        // Nothing has been received yet, so the incoming traffic total must read zero bytes.
        assertEquals("0 B", ((TextView) home.findViewById(R.id.serverTrafficIn)).getText().toString());
    }

    @Test
    public void withoutAnyServerTheStartScreenStaysAndSaysSo() throws Exception {
        // No routes are registered, so the server list request cannot succeed.
        server = Host.serve(Map.of());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewPager2 intro = splash.findViewById(R.id.introPager);
        assertEquals(4, intro.getAdapter().getItemCount());
        // The pager's first page may not be attached right after setup, hence the wait before
        // reading its title.
        Host.waitFor("the first intro page", () -> splash.findViewById(R.id.title) != null);
        assertEquals("Private browsing", ((TextView) splash.findViewById(R.id.title)).getText().toString());

        TextView status = splash.findViewById(R.id.txtStatusLoading);
        // Waits only for the status to leave the loading text; the next line then requires that it
        // changed to no_servers and not to some other message.
        Host.waitFor("the failed download", () -> !status.getText().toString().equals(splash.getString(R.string.loading_servers)));
        assertEquals(splash.getString(R.string.no_servers), status.getText().toString());
        // Without a server the splash must neither finish nor start another activity.
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
