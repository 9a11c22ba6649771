/*
 * Drives HomeActivity's secondary screens: the profile screen and its edit popup, the links to the
 * chat, the web page and support, the reward button's timed lock, and the connect bottom sheet.
 * Before each test, setUp serves an empty list map, clears the static connectedServer so that no
 * earlier test's state leaks in, and binds the real VPN service. It then builds HomeActivity with
 * one Japanese server as its intent extra. Each click is checked through the next activity intent
 * that Robolectric recorded.
 */
package com.valtavo.yoozvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valtavo.yoozvpn.activity.BaseActivity;
import com.valtavo.yoozvpn.activity.HomeActivity;
import com.valtavo.yoozvpn.activity.ProfileActivity;
import com.valtavo.yoozvpn.activity.ServersActivity;
import com.valtavo.yoozvpn.activity.WebViewActivity;
import com.valtavo.yoozvpn.fragment.ConnectFragment;
import com.valtavo.yoozvpn.model.Server;
import com.valtavo.yoozvpn.util.PropertiesService;
import com.valtavo.yoozvpn.util.consValues.ConstValues;

import im.crisp.client.ChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/** Profile, links, the reward button and the connect sheet. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private HomeActivity home;
    private HttpServer host;

    @Before
    public void setUp() throws Exception {
        // With an empty map every list request answers 404, so these tests never load a server
        // list.
        host = Host.serve(Map.of());
        BaseActivity.connectedServer = null;
        // The service is bound before HomeActivity is built, so the activity's bindService reaches
        // it.
        Host.service();
        Server server = new Server("jp-1", "10.0.0.7", "100", "20", "1000000", "Japan", "JP", Host.base64(Host.config(1194, false)), 2);
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(Server.class.getCanonicalName(), server)).setup().get();
    }

    @After
    public void tearDown() {
        Host.stop(host);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View latestPopup() {
        // Idling first lets a popup shown by a posted message exist before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private Intent click(int id) {
        home.findViewById(id).performClick();
        // Returns null when the click started no activity.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Clicks the view and builds the activity that the click started, which must be the target. */
    private <T extends Activity> T open(int id, Class<T> target) {
        Intent intent = click(id);
        // Comparing the class names makes a wrong target fail here, with both names shown.
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(target, intent).setup().get();
    }

    @Test
    public void profileShowsAndEditsTheSavedPair() {
        // The pair is saved as one string and shown split at its first dash. So "ann-pw-1" shows
        // as ann and pw-1, and below "bob---" shows as bob and --.
        HomeActivity.savePass(home, "yoozvpn", "ann-pw-1");
        // 3500000 shows as a whole "3 Mb", with the fraction dropped.
        PropertiesService.setDownloaded(3500000);
        ProfileActivity profile = open(R.id.rl_user_c, ProfileActivity.class);
        View screen = profile.getWindow().getDecorView();
        assertEquals("ann", text(screen, R.id.tv_username));
        assertEquals("pw-1", text(screen, R.id.tv_password));
        assertEquals("3 Mb", text(screen, R.id.txtTotalDownload));

        profile.findViewById(R.id.btn_edit).performClick();
        View popup = latestPopup();
        // With both fields empty, the username check comes first.
        popup.findViewById(R.id.okButton).performClick();
        assertEquals("username is empty", ShadowToast.getTextOfLatestToast());
        ((EditText) popup.findViewById(R.id.usernameEditText)).setText("bob");
        popup.findViewById(R.id.okButton).performClick();
        assertEquals("password is empty", ShadowToast.getTextOfLatestToast());
        ((EditText) popup.findViewById(R.id.passwordEditText)).setText("--");
        popup.findViewById(R.id.okButton).performClick();
        // The popup closes only once both fields are filled.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals("bob---", HomeActivity.loadPass(profile, "yoozvpn"));
        assertEquals("bob", text(screen, R.id.tv_username));
        assertEquals("--", text(screen, R.id.tv_password));

        profile.findViewById(R.id.btn_edit).performClick();
        latestPopup().findViewById(R.id.bonusButton).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksOpenTheChatTheWebPageAndTelegram() {
        ChatActivity chat = open(R.id.cv_go_premium, ChatActivity.class);
        assertTrue(chat.getWindow().getDecorView().findViewById(android.R.id.content).isShown());

        WebViewActivity page = open(R.id.cv_url_flipside, WebViewActivity.class);
        // The page's WebView is the first child of the content frame.
        WebView webView = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ConstValues.webViewUrl, shadowOf(webView).getLastLoadedUrl());

        Intent support = click(R.id.rl_support);
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("tg://resolve?domain=examplesupport", support.getDataString());

        // ServersActivity is built with no intent extras, to check that its own premium card also
        // opens the chat.
        ServersActivity picker = Robolectric.buildActivity(ServersActivity.class).setup().get();
        picker.findViewById(R.id.cv_go_premium).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rewardButtonIsDisabledForTwentySeconds() {
        View reward = home.findViewById(R.id.btnReward);
        reward.performClick();
        assertFalse(reward.isEnabled());
        // Stepping 19 s and then 2 s more crosses the 20 s mark: the button is still off at 19 s
        // and on again by 21 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(reward.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(reward.isEnabled());
    }

    @Test
    public void connectSheetCountsDownAddsTimeAndAsksForARating() {
        ConnectFragment sheet = ConnectFragment.newInstance();
        sheet.show(home.getSupportFragmentManager(), ConnectFragment.TAG);
        // Idling runs the pending fragment transaction, so the sheet's view exists.
        shadowOf(Looper.getMainLooper()).idle();
        View view = sheet.getView();
        // Robolectric's clock runs on while the timer ticks every millisecond: what counts is the
        // hour that Stopwatch grants and the hour that Add Time adds.
        assertTrue(text(view, R.id.txtTime).matches("00:5\\d:\\d\\d"));

        view.findViewById(R.id.btnAddTime).performClick();
        // Add Time is usable once per showing of the sheet.
        assertFalse(view.findViewById(R.id.btnAddTime).isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        // 01:5x, up from 00:5x, shows that one hour was added to the remaining time.
        assertTrue(text(view, R.id.txtTime).matches("01:5\\d:\\d\\d"));

        assertEquals(View.VISIBLE, view.findViewById(R.id.viewRating).getVisibility());
        // Sure turns the rating prompt off and opens the store page for this package.
        view.findViewById(R.id.ratingBtnSure).performClick();
        assertFalse(PropertiesService.getShowRating());
        assertEquals("market://details?id=com.valtavo.yoozvpn",
                shadowOf(home).getNextStartedActivity().getDataString());

        // The TextView is kept before closing, so it can still be read once the sheet is gone.
        TextView time = view.findViewById(R.id.txtTime);
        view.findViewById(R.id.relClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isAdded());
        String shown = time.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(shown, time.getText().toString()); // the countdown stops with the sheet
    }
}
