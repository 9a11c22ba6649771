/*
 * Checks how server lists are downloaded, stored and shown: HomeActivity's country picker,
 * ServersActivity's premium and free lists, ServersListActivity's tabs and bookmarks, the three
 * row adapters, and the parsing and failure handling in LoadData. Host serves the CSV bodies from
 * a mutable map keyed by the paths /m.csv and /vpngate, so a test can change or remove a list
 * between downloads. Downloads and row layout happen on the app's own threads and looper. For that
 * reason download and row block through Host.waitFor until LoadData reports completion or the
 * RecyclerView has laid out the wanted row.
 */
package com.valtavo.yoozvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;
import com.valtavo.yoozvpn.activity.BaseActivity;
import com.valtavo.yoozvpn.activity.HomeActivity;
import com.valtavo.yoozvpn.activity.ServersActivity;
import com.valtavo.yoozvpn.activity.ServersListActivity;
import com.valtavo.yoozvpn.adapter.ServerListAdapter;
import com.valtavo.yoozvpn.adapter.ServerListAdapterNew;
import com.valtavo.yoozvpn.adapter.ServerListFreeAdapter;
import com.valtavo.yoozvpn.fragment.BookmarkFragment;
import com.valtavo.yoozvpn.fragment.PremiumFragment;
import com.valtavo.yoozvpn.fragment.VpnbookFragment;
import com.valtavo.yoozvpn.model.Server;
import com.valtavo.yoozvpn.util.LoadData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Server lists, pickers and bookmarks, with lists served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    private static final String CONFIG = Host.config(1194, false);
    /**
     * There are three premium rows: vip-1, vip-2 and std-1. The picker first shows two of them,
     * and Show more reveals the rest.
     */
    private static final String PREMIUM = Host.HEADER + Host.row("vip-1", "10.1.0.1", "1", "Japan", "JP", CONFIG)
            + Host.row("vip-2", "10.1.0.2", "1", "Germany", "DE", CONFIG) + Host.row("std-1", "10.1.0.3", "7", "France", "FR", CONFIG);
    /**
     * Five free rows with scores falling from 900 to 500, ended by a lone asterisk line. The
     * picker shows three until Show more is clicked.
     */
    private static final String FREE = Host.HEADER + Host.row("free-1", "10.2.0.1", "900", "Korea", "KR", CONFIG)
            + Host.row("free-2", "10.2.0.2", "800", "Canada", "CA", CONFIG) + Host.row("free-3", "10.2.0.3", "700", "Brazil", "BR", CONFIG)
            + Host.row("free-4", "10.2.0.4", "600", "Kenya", "KE", CONFIG) + Host.row("free-5", "10.2.0.5", "500", "Chile", "CL", CONFIG) + "*\n";
    /**
     * The map is a HashMap copy because Map.of is immutable and tests put or remove entries. The
     * server reads the map on every request, so a change applies to the next download.
     */
    private final Map<String, String> lists = new HashMap<>(Map.of("/m.csv", PREMIUM, "/vpngate", FREE));
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        BaseActivity.connectedServer = null;
        server = Host.serve(lists);
    }

    @After
    public void tearDown() {
        Host.stop(server);
    }

    private static Server server(String host, String score) {
        return new Server(host, "10.9.9.9", score, "20", "1000000", "Japan", "JP", Host.base64(CONFIG), 2);
    }

    /** Downloads a list as the screens do and waits until it is stored. */
    private static void download(String url, String fileName) throws Exception {
        // The flag is set by the completion callback on another thread and polled by waitFor.
        boolean[] done = new boolean[1];
        LoadData.downloadCSVFile(RuntimeEnvironment.getApplication(), null, url, fileName);
        LoadData.setOnCompleteRefresh(() -> done[0] = true);
        Host.waitFor("the download of " + url, () -> done[0]);
    }

    private static int count(View recyclerView) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) recyclerView).getAdapter();
        // A RecyclerView with no adapter yet counts as 0, so callers can poll before a list is
        // attached.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private static View row(View recyclerView, int position) throws Exception {
        // A view holder exists only once its row is laid out, so this waits for layout and not
        // just for the data.
        Host.waitFor("row " + position, () -> ((RecyclerView) recyclerView).findViewHolderForAdapterPosition(position) != null);
        return ((RecyclerView) recyclerView).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }


    @Test
    public void pickerListsBothKindsAndHomeShowsThePick() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(Server.class.getCanonicalName(), server("here-1", "100"));
        // The service is bound before HomeActivity is built, so the activity's bindService reaches
        // it.
        Host.service();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        home.findViewById(R.id.homeBtnChooseCountry).performClick();
        // The country button starts the picker for a result, and this request is used to build the
        // picker and to return its result.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        ServersActivity picker = Robolectric.buildActivity(ServersActivity.class, request.intent).setup().get();
        // The picker shows the current server's IP, which comes from the intent HomeActivity
        // passed on.
        assertEquals("10.9.9.9", text(picker.getWindow().getDecorView(), R.id.tv_ip));

        View free = picker.findViewById(R.id.rv_free_servers);
        // The free list settles at three of its five rows until Show more is clicked.
        Host.waitFor("both lists", () -> count(free) == 3);
        assertEquals(2, count(picker.findViewById(R.id.rv_premium_servers)));
        picker.findViewById(R.id.tv_show_more).performClick();
        assertEquals(5, count(free));

        // After Show more, position 4 is the fifth free row, free-5.
        row(picker.findViewById(R.id.rv_free_servers), 4).performClick();
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("free-5", result.getStringExtra("hostname"));
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals("Chile", text(home.getWindow().getDecorView(), R.id.txtCountry));
        assertEquals("10.2.0.5", text(home.getWindow().getDecorView(), R.id.tv_ip_home));
    }

    @Test
    public void showMorePremiumReturnsTheHostName() throws Exception {
        // The premium list is stored before the picker is built, so the picker reads the stored
        // rows.
        download("https://app.server-list.example/m.csv", "m.csv");
        ServersActivity picker = Robolectric.buildActivity(ServersActivity.class).setup().get();
        picker.findViewById(R.id.tv_show_more_premium).performClick();
        // Show more reveals the rest of the premium rows, and position 1 is vip-2.
        row(picker.findViewById(R.id.rv_premium_servers), 1).performClick();
        assertEquals("vip-2", shadowOf(picker).getResultIntent().getStringExtra("hostname"));
    }

    private static <T extends Fragment> T fragment(ServersListActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // Fails the test when the activity holds no fragment of the requested type.
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void tabsListTheServersAndReturnTheChosenOne() throws Exception {
        download("https://app.server-list.example/m.csv", "m.csv");
        // The stored list keeps three rows while the served one now has four, so the tabs' own
        // download brings in vip-3.
        lists.put("/m.csv", PREMIUM + Host.row("vip-3", "10.1.0.9", "1", "Italy", "IT", CONFIG));
        // Only create runs here, so the pager can be moved before the remaining lifecycle steps.
        ActivityController<ServersListActivity> controller = Robolectric.buildActivity(ServersListActivity.class).create();
        ((ViewPager) controller.get().findViewById(R.id.viewPager)).setCurrentItem(2); // before the bookmarks tab has its view
        ServersListActivity tabs = controller.start().postCreate(null).resume().visible().get();
        assertEquals(3, ((ViewPager) tabs.findViewById(R.id.viewPager)).getAdapter().getCount());

        View premium = fragment(tabs, PremiumFragment.class).getView().findViewById(R.id.recyclerView);
        // Four rows means the three stored ones plus vip-3 from the new download.
        Host.waitFor("the premium download", () -> count(premium) == 4);
        View second = fragment(tabs, VpnbookFragment.class).getView().findViewById(R.id.recyclerView);
        assertTrue(count(second) >= 3); // the stored list, or the new one if its download was quicker
        // Position 1 is vip-2, Germany, in both the old and the new list.
        assertEquals("Germany", text(row(second, 1), R.id.textCountry));

        // Position 3 is vip-3, which exists only in the newly downloaded list.
        row(premium, 3).performClick();
        assertTrue(tabs.isFinishing());
        assertEquals("vip-3", shadowOf(tabs).getResultIntent().getStringExtra("hostname"));
    }

    @Test
    public void starBookmarksAServerThatOutlivesAListReload() throws Exception {
        download("https://app.server-list.example/m.csv", "m.csv");
        ServersListActivity tabs = Robolectric.buildActivity(ServersListActivity.class).setup().get();
        View second = fragment(tabs, VpnbookFragment.class).getView().findViewById(R.id.recyclerView);
        // Position 2 is std-1, France.
        row(second, 2).findViewById(R.id.relBookmark).performClick();
        assertEquals(R.drawable.ic_baseline_star_24,
                shadowOf(row(second, 2).findViewById(R.id.imageBookmark).getBackground()).getCreatedFromResId());

        // The served list is cut down to vip-1, so after the download the premium table holds one
        // row and std-1 is gone.
        lists.put("/m.csv", Host.HEADER + Host.row("vip-1", "10.1.0.1", "1", "Japan", "JP", CONFIG));
        download("https://app.server-list.example/m.csv", "m.csv");
        assertEquals(1, BaseActivity.dbHelper.getServersPremium().size());

        ((ViewPager) tabs.findViewById(R.id.viewPager)).setCurrentItem(2);
        BookmarkFragment bookmarks = fragment(tabs, BookmarkFragment.class);
        View list = bookmarks.getView().findViewById(R.id.recyclerView);
        Host.waitFor("the bookmarks tab", () -> count(list) == 1);
        // The bookmark still shows std-1's France after std-1 has left the premium table.
        assertEquals("France", text(row(list, 0), R.id.textCountry));

        row(list, 0).findViewById(R.id.relBookmark).performClick();
        // Removing the star and then refreshing must empty the tab and stop the spinner.
        bookmarks.onRefresh(); // pull to refresh
        assertEquals(0, count(list));
        assertFalse(((SwipeRefreshLayout) bookmarks.getView().findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    @Test
    public void listAdaptersBindTheirRows() {
        Activity activity = Robolectric.buildActivity(ServersListActivity.class).setup().get();
        // The two servers differ only in host name and score. The first is marked VIP and the
        // second is not.
        List<Server> servers = List.of(server("vip-1", "1"), server("free-1", "900"));
        ListView listView = new ListView(activity);
        ServerListAdapter plain = new ServerListAdapter(activity, servers);
        View vip = plain.getView(0, null, listView);
        assertEquals("Japan", text(vip, R.id.textCountry));
        assertEquals("VIP", text(vip, R.id.textCity));
        assertEquals("", text(plain.getView(1, null, listView), R.id.textCity));

        // A recycled row that showed a VIP server loses the mark when a server that is not VIP is bound into it.
        ServerListAdapterNew vpnbook = new ServerListAdapterNew((androidx.fragment.app.FragmentActivity) activity, servers);
        // View type 0 and a bare FrameLayout parent are enough to inflate a row outside a
        // RecyclerView.
        ServerListAdapterNew.MyViewHolder row = vpnbook.createViewHolder(new FrameLayout(activity), 0);
        vpnbook.bindViewHolder(row, 0);
        assertEquals("VIP", text(row.itemView, R.id.textCity));
        vpnbook.bindViewHolder(row, 1);
        assertEquals("", text(row.itemView, R.id.textCity));

        ServerListFreeAdapter free = new ServerListFreeAdapter((androidx.fragment.app.FragmentActivity) activity, servers);
        ServerListFreeAdapter.MyViewHolder holder = free.createViewHolder(new FrameLayout(activity), 0);
        free.bindViewHolder(holder, 0);
        assertEquals("VIP", text(holder.itemView, R.id.textCity));
        free.bindViewHolder(holder, 1);
        assertEquals("", text(holder.itemView, R.id.textCity));
        // The ping of 20 and the good icon come from the server helper's values for free-1, with
        // score 900 and speed 1000000.
        assertEquals("20", text(holder.itemView, R.id.textPing));
        assertEquals(R.drawable.ic_connect_good,
                shadowOf(((ImageView) holder.itemView.findViewById(R.id.imageConnect)).getDrawable()).getCreatedFromResId());
        // The star writes the bookmark to the database straight away.
        holder.itemView.findViewById(R.id.relBookmark).performClick();
        assertTrue(BaseActivity.dbHelper.checkBookmark(servers.get(1)));
    }

    @Test
    public void listsSkipHeadersAndBadLinesAndReplaceOnlyTheirKind() throws Exception {
        // Of these lines only free-1 is stored. The comment line, the two-field line and the empty
        // line are skipped, and bad-1 is dropped because its speed column is "fast".
        lists.put("/vpngate", Host.HEADER + "# a comment\n" + Host.row("free-1", "10.2.0.1", "900", "Korea", "KR", CONFIG)
                + "short,line\n\n" + "bad-1,10.2.0.9,1,20,fast,Japan,JP,5,100,1000,5000,2weeks,op,," + Host.base64(CONFIG) + "\n*\n");
        // The premium list is stored first, to show that the vpngate download leaves it alone.
        download("https://app.server-list.example/m.csv", "m.csv");
        download("https://upf.mirror-list.example/vpngate", "vpngate.csv");
        List<Server> free = BaseActivity.dbHelper.getServersVpngate();
        assertEquals(1, free.size());
        assertEquals("free-1", free.get(0).getHostName());
        // The same score that gave the good icon in the adapter test gives excellent here, where
        // the speed column is 15000000.
        assertEquals("ic_connect_excellent", com.valtavo.yoozvpn.util.ConnectionQuality.getConnectIcon(free.get(0).getQuality()));
        // The config survives storage unchanged: its stored Base64 decodes back to CONFIG exactly.
        assertEquals(CONFIG, new String(android.util.Base64.decode(free.get(0).getConfigData(), 0)));
        assertEquals(3, BaseActivity.dbHelper.getServersPremium().size());

        lists.put("/vpngate", FREE);
        download("https://upf.mirror-list.example/vpngate", "vpngate.csv");
        // A new vpngate download replaces all the stored free rows, one with five, while the three
        // premium rows stay.
        assertEquals(5, BaseActivity.dbHelper.getServersVpngate().size());
        assertEquals(3, BaseActivity.dbHelper.getServersPremium().size());
    }

    @Test
    public void failedDownloadKeepsTheStoredServersAndStillCompletes() throws Exception {
        // Five free rows are stored first, so the failed download has something to keep.
        download("https://upf.mirror-list.example/vpngate", "vpngate.csv");
        // Without the path the server answers 404.
        lists.remove("/vpngate");
        // The spinner shows whether a failed download still ends the refresh.
        SwipeRefreshLayout spinner = new SwipeRefreshLayout(RuntimeEnvironment.getApplication());
        spinner.setRefreshing(true);
        boolean[] done = new boolean[1];
        LoadData.downloadCSVFile(RuntimeEnvironment.getApplication(), spinner, "https://upf.mirror-list.example/vpngate", "vpngate.csv");
        LoadData.setOnCompleteRefresh(() -> done[0] = true);
        Host.waitFor("the failed download", () -> done[0]);
        assertFalse(spinner.isRefreshing());
        // The earlier five rows survive the failed download.
        assertEquals(5, BaseActivity.dbHelper.getServersVpngate().size());
    }
}
