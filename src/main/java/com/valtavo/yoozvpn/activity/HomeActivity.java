/*
 * Main screen of a VPN client. It takes a server from the launching intent or from a server-list
 * activity, decodes that server's Base64 OpenVPN config into a profile, asks for VPN permission
 * and hands the profile to the OpenVPN launcher. Status and traffic broadcasts from the VPN core
 * drive the int field mode, and VPN_State animates the connect panel between its collapsed and
 * expanded heights as the state changes. A background timer, WaitConnectionAsync, stops an attempt
 * that has not reached the connected level in time. The single popupWindow field carries the
 * credential, report and progress popups, and interstitial and native ads are preloaded so those
 * popups and some buttons can show them.
 */
package com.valtavo.yoozvpn.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valtavo.yoozvpn.R;
import com.valtavo.yoozvpn.adapter.ServerListAdapter;
import com.valtavo.yoozvpn.model.PremiumModel;
import com.valtavo.yoozvpn.model.Server;
import com.valtavo.yoozvpn.util.PropertiesService;
import com.valtavo.yoozvpn.util.TotalTraffic;
import com.valtavo.yoozvpn.util.consValues.ConstValues;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import im.crisp.client.ChatActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Broadcast receivers, animator and popup callbacks, and AsyncTask.onPostExecute all run on the
 * main thread, so the fields below are read and written by one thread even though the timer sleeps
 * on a worker thread.
 */
public class HomeActivity extends BaseActivity {
    /**
     * Request code for the system VPN consent screen. startVpn also passes it to onActivityResult
     * directly when consent has already been given, so both paths reach the same launch code.
     */
    private static final int START_VPN_PROFILE = 70;
    /**
     * Server the next connection will use. It is set from the launching intent, from the
     * server-list result through onSelectCountry, or replaced by connectedServer in initView.
     */
    private Server currentServer = null;
    /**
     * Profile parsed by loadVpnProfile. onActivityResult launches exactly this object, so it must
     * be set before startVpn runs.
     */
    private VpnProfile vpnProfile;
    /**
     * Set true only when the core reports LEVEL_CONNECTED, and set false by stop paths and most
     * other levels. WaitConnectionAsync reads it when its delay ends to decide whether to give up.
     */
    private boolean statusConnection = false;
    private TextView trafficIn;
    private TextView trafficOut;
    private View parentLayout;

    /**
     * The first traffic broadcast after creation only clears this flag, so the session labels show
     * empty text once before real values appear.
     */
    private boolean firstData = true;
    /**
     * Latest cumulative totals copied from each traffic broadcast while the VPN is active. They
     * are kept as the broadcast's strings and are not parsed.
     */
    String outTotal = "0";
    String inTotal = "0";
    private static boolean filterAds;
    private static boolean defaultFilterAds = true;

    private View btnReward;

    private BroadcastReceiver statusReceiver;
    private ImageView imgCountry;
    private TextView lastLog;
    private TextView txtStatusConnectionServer;
    private TextView txtCountry;
    private boolean autoConnection;
    private boolean fastConnection;
    private List<Server> countryList;
    private Server autoServer;
    private CardView powerView;
    /**
     * Set true by the reward button and false by either button in the reward dialog.
     */
    boolean isAddTimeReward = false;
    private FrameLayout connectingProgress;
    private RewardedInterstitialAd rewardedInterstitialAd;
    private InterstitialAd mInterstitialAd;
    private TextView lblTime;
    private RelativeLayout viewAddTime;
    private RelativeLayout viewUploadDownload;
    private ImageButton bookmark;
    private ImageView imgEdit;
    /**
     * When true, prepareVpn shows the credential popup even though credentials are stored.
     */
    private boolean isEdit=false;
    private MaterialCardView homeBtnChooseCountry;
    private RewardedAd mRewardedAd;
    /**
     * Every popup builder assigns a new window here, so dismiss and isShowing calls elsewhere act
     * only on the popup created most recently.
     */
    private PopupWindow popupWindow;
    /**
     * Filled asynchronously by loadTemplateAd. The popups check it for null and hide their ad
     * template until it has loaded.
     */
    NativeAd myNativeAd = null;

    public static final String BROADCAST_ACTION = "de.blinkt.openvpn.VPN_STATUS";

    private RelativeLayout connectPanel;
    private ImageView imgStatus;
    private PremiumModel oneMonthPremium;
    private PremiumModel threeMonthPremium;
    private PremiumModel oneYearPremium;
    private RelativeLayout powerStatus;

    /**
     * Collapsed height of the connect panel, measured once after the first layout. VPN_State
     * animates the panel between this and one and a half times it.
     */
    private int height;
    private float deviceDP;
    private boolean inBackground;

    /**
     * isManualFastOff blocks the automatic reconnect in onResume and prepareStopVPN while true.
     * isManualPowerOff decides whether stopVpn shows the connection report, and onResume and
     * onDestroy force it to true.
     */
    boolean isManualFastOff = true;
    boolean isManualPowerOff = false;


    @Override
    protected boolean useHomeButton() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_new);
        deviceDP = getResources().getDisplayMetrics().density;
        // Server list loaded once at creation; chooseCountry binds it to its list adapter and
        // indexes it by clicked position.
        countryList = dbHelper.getServersVpngate();
        btnReward = findViewById(R.id.btnReward);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(376);
        // On API 33 and later, notifications need a runtime permission, so the request is made
        // only there and only when it is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
        connectPanel = findViewById(R.id.rl_connect);
        // The panel has no measured size until after layout, so the height is read in a posted
        // runnable. This runnable is queued before any that initView posts, so those run with
        // height already set.
        connectPanel.post(() -> height = connectPanel.getMeasuredHeight());
        loadInterstitialAd();
        loadTemplateAd();
        if (mRewardedAd != null) {
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    Log.d(TAG, "Ad was shown.");
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    // Called when ad fails to show.
                    Log.d(TAG, "Ad failed to show.");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    // Set the ad reference to null so you don't show the ad a second time.
                    Log.d(TAG, "Ad was dismissed.");
                    mRewardedAd = null;
                }
            });
        }
        // The reward button shows a preloaded interstitial if one is ready, then stays disabled
        // with the disabled background for 20000 ms (20 seconds) before the posted runnable
        // restores it.
        btnReward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAddTimeReward = true;
                showInterstitialAd();
                btnReward.setEnabled(false);
                btnReward.setBackgroundResource(R.drawable.button_vip_reward_disable_bg);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run () {
                        btnReward.setEnabled(true);
                        btnReward.setBackgroundResource(R.drawable.button_vip_reward_bg);
                    }
                }, 20000);
            }
        });
        parentLayout = findViewById(R.id.serverParentLayout);
        powerView = findViewById(R.id.powerView);
        connectingProgress = findViewById(R.id.progress_circular);
        viewAddTime=findViewById(R.id.viewAddTime);
        viewUploadDownload = findViewById(R.id.viewUploadDownload);
        findViewById(R.id.cv_go_premium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.cv_url_flipside).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                startActivity(intent);
            }
        });
        trafficIn = findViewById(R.id.serverTrafficIn);
        trafficIn.setText("0 B");
        trafficOut = findViewById(R.id.serverTrafficOut);
        trafficOut.setText("0 B");
        // The user tile, support tile and country button each only launch another screen. The
        // country button goes through serverList, whose result comes back in onActivityResult.
        findViewById(R.id.rl_user_c).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.rl_support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=examplesupport"));
                startActivity(intent);
            }
        });
        txtStatusConnectionServer = findViewById(R.id.txtStatusConnectionServer);
        imgCountry = findViewById(R.id.imgCountry);
        txtCountry = findViewById(R.id.txtCountry);

        homeBtnChooseCountry = findViewById(R.id.homeBtnChooseCountry);
        homeBtnChooseCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverList();
            }
        });
        lblTime = findViewById(R.id.lblTime);
        // Status and traffic updates arrive as app broadcasts. Both receivers are registered here
        // and unregistered in onDestroy, so they only update the views while this activity exists.
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiveStatus(context, intent);
            }
        };
        registerAppReceiver(statusReceiver, new IntentFilter(BROADCAST_ACTION));
        trafficReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiveTraffic(context, intent);
            }
        };
        registerAppReceiver(trafficReceiver, new IntentFilter(TotalTraffic.TRAFFIC_ACTION));

        // initView must run after all views are bound because it writes to the flag image, the
        // country label and the status texts.
        initView(getIntent());

        checkAvailableFilter();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // The power button toggles on mode. In mode 2 (connected look) or mode 3 (started), it
        // cancels the pending timeout and collapses the panel, which ends in stopVpn. In any other
        // mode it starts a new attempt through prepareVpn.
        powerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode == 2 || mode == 3) {
                    if (waitConnection != null) {
                        waitConnection.cancel(false);
                    }
                    mode = 1;
                    VPN_State(mode);
                } else {
                    mode = 0;
                    prepareVpn();
                }
            }
        });
    }

    /**
     * mode values: 0 means idle (stopVpn sets it), 1 means stopping (set by the power button), 2
     * means connected (set on LEVEL_CONNECTED), and 3 means a start was issued (set by startVpn).
     */
    private int mode = 0;

    /**
     * Android 13 and later require an export flag for runtime receivers. RECEIVER_NOT_EXPORTED
     * keeps other apps from delivering these actions, and older versions use the two-argument
     * form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Restores the screen from an intent. An already recorded connectedServer takes priority over
     * the intent's server, and the VPN's live state picks which panel state to re-apply.
     * fastConnection defaults to true when the extra is absent.
     */
    private void initView(Intent intent) {
        autoConnection = intent.getBooleanExtra("autoConnection", false);
        fastConnection = intent.getBooleanExtra("fastConnection", true);
        currentServer = intent.getParcelableExtra(Server.class.getCanonicalName());
        if (connectedServer != null) {
            currentServer = connectedServer;
            String flag = connectedServer.getCountryShort().toLowerCase();
            // Country codes become drawable names, and "do" cannot be one because resource names
            // become Java fields and do is a keyword, so that flag is stored as "dom". Example:
            // "DO" becomes "do", which becomes "dom".
            if (flag.equals("do")) {
                flag = "dom";
            }
            imgCountry.setImageResource(getResources().getIdentifier(flag, "drawable", getPackageName()));
            // Uses the localized country name when the locale map has an entry for the short code,
            // and otherwise falls back to the server's long name.
            String country = localeCountries.get(connectedServer.getCountryShort()) != null ? localeCountries.get(connectedServer.getCountryShort()) : connectedServer.getCountryLong();
            txtCountry.setText(country);

            // With the VPN active, mode 0 means the screen is freshly created, so the expanded
            // connected look (state 2) is restored. Mode 3 re-applies the started look. An
            // inactive VPN only resets the labels.
            if (checkStatus()) {
                if (mode == 0) {
                    connectPanel.post(() -> {
                        mode = 2;
                        VPN_State(mode);
                    });
                    txtStatusConnectionServer.setText(R.string.server_btn_connect);
                    ((TextView) findViewById(R.id.tv_power_status)).setText(R.string.str_stop);
                }  else if (mode == 3) {
                    connectPanel.post(() -> {
                        mode = 3;
                        VPN_State(mode);
                    });
                    txtStatusConnectionServer.setText(R.string.server_btn_disconnect);
                    ((TextView) findViewById(R.id.tv_power_status)).setText(R.string.str_start);
                }
            } else {
                txtStatusConnectionServer.setText(R.string.server_btn_disconnect);
                ((TextView) findViewById(R.id.tv_power_status)).setText(R.string.str_start);
            }
        } else if (currentServer != null) {

            // A server passed in by intent becomes the recorded connection, so checkStatus can
            // report the live VPN state for it.
            connectedServer = currentServer;
            String flag = currentServer.getCountryShort().toLowerCase();
            if (flag.equals("do")) {
                flag = "dom";
            }
            imgCountry.setImageResource(getResources().getIdentifier(flag, "drawable", getPackageName()));
            String country = localeCountries.get(currentServer.getCountryShort()) != null ? localeCountries.get(currentServer.getCountryShort()) : currentServer.getCountryLong();
            txtCountry.setText(country);

            String ping = currentServer.getPing() + " " + getString(R.string.ms);

            // The speed string must parse as a long. It is divided by 1048576 (2 to the 20th) and
            // rounded up to three decimals; for example, 1500000 gives 1.4305114... and then
            // 1.431.
            long speed = Long.parseLong(currentServer.getSpeed());
            double speedMBPS = speed / 1048576.0;
            speedMBPS = new BigDecimal(speedMBPS).setScale(3, RoundingMode.UP).doubleValue();
            String speedString = String.valueOf(speedMBPS) + " " + getString(R.string.mbps);

            // Unlike the branch above, mode 0 maps to state 3 here. A mode of 2 re-applies state 2
            // without changing mode.
            if (checkStatus()) {
                if (mode == 0) {
                    connectPanel.post(() -> {
                        mode = 3;
                        VPN_State(mode);
                    });
                    txtStatusConnectionServer.setText(R.string.server_btn_disconnect);
                    ((TextView) findViewById(R.id.tv_power_status)).setText(R.string.str_start);
                } else if (mode == 2) {
                    connectPanel.post(() -> {
                        VPN_State(mode);
                    });
                    txtStatusConnectionServer.setText(R.string.server_btn_connect);
                    ((TextView) findViewById(R.id.tv_power_status)).setText(R.string.str_stop);
                }
                if(mode == 3) {
                    connectPanel.post(() -> {
                        mode = 3;
                        VPN_State(mode);
                    });
                    txtStatusConnectionServer.setText(R.string.server_btn_disconnect);
                    ((TextView) findViewById(R.id.tv_power_status)).setText(R.string.str_start);
                }
            }else {
                txtStatusConnectionServer.setText(R.string.server_btn_disconnect);
                ((TextView) findViewById(R.id.tv_power_status)).setText(R.string.str_start);
            }

        }
    }

    /**
     * Runs when an intent is delivered to the existing instance, so the server and flags it
     * carries are applied the same way as at creation.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initView(intent);
    }
    private BroadcastReceiver trafficReceiver;
    /**
     * Shows the per-session download and upload strings from the traffic broadcast only while
     * checkStatus is true. Broadcasts received while no VPN is active are ignored entirely,
     * including the totals.
     */
    private void receiveTraffic(Context context, Intent intent) {
        if (checkStatus()) {
            String download = "";
            String upload = "";

            if (firstData) {
                firstData = false;
            } else {
                download = intent.getStringExtra("download_session");
                upload = intent.getStringExtra("upload_session");
            }

            trafficIn.setText(download);
            trafficOut.setText(upload);
            outTotal = intent.getStringExtra("upload_all");
            inTotal = intent.getStringExtra("download_all");
        }
    }

    private void receiveStatus(Context context, Intent intent) {
        if (checkStatus()) {
            String status = intent.getStringExtra("status");
            // The status extra carries the name of a VpnStatus.ConnectionStatus constant. valueOf
            // turns it back into the enum, which changeServerStatus switches on.
            final VpnStatus.ConnectionStatus levelConnect = VpnStatus.ConnectionStatus.valueOf(status);
            changeServerStatus(levelConnect);
        }

        String detailstatus = intent.getStringExtra("detailstatus");
        if (detailstatus.equals("NOPROCESS")) {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void checkAvailableFilter() {
    }

    /**
     * Cancelling the timer first keeps its onPostExecute from touching views after the screen goes
     * back.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (waitConnection != null) {
            waitConnection.cancel(false);
        }
        if (isTaskRoot()) {
            finish();
        }
    }

    /**
     * True only when a server has been recorded as connected and the VPN core reports an active
     * tunnel. With connectedServer null, it returns false without asking the core.
     */
    private boolean checkStatus() {
        if (connectedServer != null) {
            return VpnStatus.isVPNActive();
        }
        return false;
    }

    /**
     * Maps core connection levels to the UI. LEVEL_CONNECTED switches to the connected tint, sets
     * mode 2, fades in the traffic view and dismisses the current popup. Auth failure restores the
     * idle look. UNKNOWN_LEVEL is ignored, and every other level clears statusConnection.
     */
    private void changeServerStatus(VpnStatus.ConnectionStatus connectionStatus) {
        switch (connectionStatus) {
            case LEVEL_CONNECTED:
                statusConnection = true;
                connectingProgress.setVisibility(View.VISIBLE);
                connectingProgress.getBackground().setColorFilter(Color.parseColor("#43aa8b"), PorterDuff.Mode.SRC_ATOP);
                ((AppCompatImageView) findViewById(R.id.iv_power)).setColorFilter(Color.parseColor("#43aa8b"), PorterDuff.Mode.SRC_ATOP);
                mode = 2;
                hideUploadDownload(false);
                txtStatusConnectionServer.setText(R.string.server_btn_connect);
                ((TextView) findViewById(R.id.tv_power_status)).setText(R.string.str_stop);
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            // If the core falls back to waiting for a server reply after the screen showed
            // connected (mode 2), a new attempt is started with the same currentServer.
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                if (mode == 2) {
                    prepareVpn();
                }
                break;
            case LEVEL_AUTH_FAILED:
                txtStatusConnectionServer.setText(R.string.server_btn_disconnect);
                ((TextView) findViewById(R.id.tv_power_status)).setText(R.string.str_start);
                connectingProgress.setVisibility(View.VISIBLE);
                connectingProgress.getBackground().setColorFilter(Color.parseColor("#e0e0e0"), PorterDuff.Mode.SRC_ATOP);
                ((AppCompatImageView) findViewById(R.id.iv_power)).setColorFilter(Color.parseColor("#212135"), PorterDuff.Mode.SRC_ATOP);
                viewUploadDownload.setVisibility(View.GONE);
                viewAddTime.setVisibility(View.INVISIBLE);
                break;
            case UNKNOWN_LEVEL:

                break;
            default:
                statusConnection = false;
        }
    }

    /**
     * The most recent connection timer. Every start path replaces it, and the stop paths cancel
     * it.
     */
    private WaitConnectionAsync waitConnection;

    /**
     * Starts a connection for currentServer according to loadVpnProfile's code. Code 0 launches
     * directly. Code 2 uses stored credentials, or asks for them when none are stored or editing
     * is requested. Code 1 reopens the server list.
     */
    private void prepareVpn() {
        int loadConfig = loadVpnProfile();
        if (0 == loadConfig) {
            waitConnection = new WaitConnectionAsync();
            waitConnection.execute();
            VPN_State(0);
        } else if (2 == loadConfig) {
            if (vpnProfile != null) {
                String pass = loadPass(getApplicationContext(), "yoozvpn");
                if (pass.equals("")) {
                    // Have to enter User/Pass
                    enterUserPass(vpnProfile);
                } else {
                    if(isEdit==false) {
                        // The stored value has the form user-pass, as written by the OK button in
                        // enterUserPass. It must contain at least one '-'; it is split at the first
                        // one, so the password keeps any '-' of its own.
                        String[] tmp = loadPass(getApplicationContext(), "yoozvpn").split("-", 2);
                        pass = tmp[0] + "-" + tmp[1];
                        ConfigParser.useEmbbedUserAuth(vpnProfile, pass);
                        vpnProfile.mName = currentServer.getHostName();
                        ProfileManager.getInstance(this).addProfile(vpnProfile);
                        waitConnection = new WaitConnectionAsync();
                        waitConnection.execute();
                        VPN_State(0);
                    } else {
                        enterUserPass(vpnProfile);
                    }
                }
            }
        } else {
            // A config that failed to decode or parse keeps the progress ring visible and sends
            // the user to pick another server.
            connectingProgress.setVisibility(View.VISIBLE);
            serverList();
        }
    }

    /**
     * The config is stored Base64-encoded. Any decode failure, caught by the broad catch, returns
     * 1 before parsing starts, and a parse or read error also yields 1.
     */
    private int loadVpnProfile() {
        int result;// 0: connect // 1: error // 2: need user/pass
        InputStreamReader isr;
        try {
            byte[] data = Base64.decode(currentServer.getConfigData(), Base64.DEFAULT);
            InputStream stream = new ByteArrayInputStream(data);
            isr = new InputStreamReader(stream);
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
        ConfigParser cp = new ConfigParser();
        try {
            cp.parseConfig(isr);
            vpnProfile = cp.convertProfile();
            // When the parser reports that the config needs user credentials, the profile is
            // returned unregistered. The caller adds the credentials and a host-based name before
            // adding it.
            if (ConfigParser.checkUserPass()) {
                result = 2;
            } else {
                // Profiles without credentials are named after the country's long name and
                // registered at once.
                vpnProfile.mName = currentServer.getCountryLong();
                ProfileManager.getInstance(this).addProfile(vpnProfile);
                result = 0;
            }
        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            result = 1;
        }
        return result;
    }

    /**
     * Resets the UI to idle and clears the recorded server. With fast connection on and not
     * manually blocked, it collapses the panel and then connects to a random server; otherwise it
     * only collapses the panel and sets isManualPowerOff the first time.
     */
    private void prepareStopVPN() {
        statusConnection = false;
        if (waitConnection != null) {
            waitConnection.cancel(false);
        }
        viewUploadDownload.setVisibility(View.GONE);
        viewAddTime.setVisibility(View.GONE);
        txtStatusConnectionServer.setText(R.string.server_btn_disconnect);
        ((TextView) findViewById(R.id.tv_power_status)).setText(R.string.str_start);

        connectedServer = null;
        if (fastConnection && !isManualFastOff) {
            VPN_State(1);
            Server randomServer = getRandomServer();
            newConnecting(randomServer, true, true);
        } else {
            if (!isManualPowerOff) {
                VPN_State(1);
                isManualPowerOff = true;
            } else {
                VPN_State(1);
            }
        }
    }

    /**
     * Marks the connected profile disconnected and, if the service is bound and its management
     * interface exists, asks it to stop. It then resets the panel to idle with mode 0, and shows
     * the report only after a manual power-off.
     */
    private void stopVpn() {
        statusConnection = false;
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mVPNService != null && mVPNService.getManagement() != null) {
            mVPNService.getManagement().stopVPN(false);
        }
        connectingProgress.setVisibility(View.VISIBLE);
        mode = 0;
        viewAddTime.setVisibility(View.GONE);
        viewUploadDownload.setVisibility(View.GONE);
        txtStatusConnectionServer.setText(R.string.server_btn_disconnect);
        ((TextView) findViewById(R.id.tv_power_status)).setText(R.string.str_start);
        if(isManualPowerOff){
            dialogReport();
        }
    }

    /**
     * VpnService.prepare returns an intent only when the user has not yet granted VPN consent.
     * Otherwise the result handler is called directly with RESULT_OK, so both paths launch
     * vpnProfile through the same case.
     */
    private void startVpn() {

        connectedServer = currentServer;
        hideCurrentConnection = true;
        mode = 3;
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            // Publishes a waiting-for-user-input state to the core's status stream before the
            // consent screen opens. This state reaches changeServerStatus through the status
            // broadcast.
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    /**
     * Each time the screen returns to the foreground, it refreshes the ad, rebinds to the service
     * and re-checks the tunnel. If the VPN was active but is gone after a one-second pause, the
     * recorded server is cleared. When inactive and not manually blocked, it reconnects.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(376);
        loadInterstitialAd();
        inBackground = false;
        isManualPowerOff = true;
        if(currentServer != null){
            getIpInfo(currentServer);
            if(currentServer.getCity() == null){
                getIpInfo(currentServer);
            }
            if (connectedServer != null) {
                if(currentServer.getIp().equals(connectedServer.getIp())){
                    hideCurrentConnection = true;
                    invalidateOptionsMenu();
                }
            }
        }

        // Binding with BIND_AUTO_CREATE gives mConnection the service instance that stopVpn needs.
        // isBindedService records success so onPause unbinds only a real binding.
        Intent serviceIntent = new Intent(this, OpenVPNService.class);
        serviceIntent.setAction("de.blinkt.openvpn.START_SERVICE");
        isBindedService = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        if(checkStatus()){
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(!checkStatus()){
                connectedServer = null;
            }
        }else{
            if (!isManualFastOff) {
                prepareVpn();
            }
        }
    }

    @Override
    protected void ipInfoResult() {

    }

    /**
     * Unbinds in the background so the binding does not outlive the visible screen; onResume binds
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        inBackground = true;
        if (isBindedService) {
            isBindedService = false;
            unbindService(mConnection);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isManualPowerOff = true;
        unregisterReceiver(statusReceiver);
        unregisterReceiver(trafficReceiver);
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Handles results only on RESULT_OK, so a declined VPN consent or a cancelled server pick does
     * nothing. The selected server is looked up again by the hostname extra and ignored if the
     * database has no match.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case START_VPN_PROFILE:

                    VPNLaunchHelper.startOpenVpn(vpnProfile, getBaseContext());
                    break;
                case (SELECT_SERVER):
                    if (dbHelper.getServerByHostName(data.getStringExtra("hostname")) != null) {
                        onSelectCountry(dbHelper.getServerByHostName(data.getStringExtra("hostname")));
                    }
                    break;
                case 10001:
                    Log.d("IAP", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
                    break;
                default:
                    break;
            }
        }
    }

    private static final int SELECT_SERVER = 40;

    /**
     * Builds a full-screen report popup that cannot be dismissed by an outside touch and shows the
     * native ad in its template when one has loaded.
     */
    private void chooseAction() {
        LayoutInflater layoutInflater
                = (LayoutInflater) getApplicationContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.pop_up_connection_report, null);

        popupWindow = new PopupWindow(
                popupView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
        );
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        template = popupView.findViewById(R.id.ad_template);

        if (myNativeAd != null) {
            template.setNativeAd(myNativeAd);
        }
        popupWindow.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
    }
    TemplateView template,templateRate;

    /**
     * Asks whether to try another server. Accepting clears both manual flags, connects to a random
     * server and shows the progress popup. Declining collapses the panel, which ends in stopVpn.
     */
    private void showAlert(){

        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        builder.setMessage(getString(R.string.try_another_server_text))
                .setPositiveButton(getString(R.string.try_another_server_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        isManualFastOff = false;
                        isManualPowerOff = false;
                        newConnecting(getRandomServer(), true, true);
                        dialog.dismiss();
                        dialogProgress();
                    }
                })
                .setNegativeButton(getString(R.string.try_another_server_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        VPN_State(1);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the stored server list in a popup sized by initPopUp. Tapping a row dismisses it and
     * selects countryList at that position.
     */
    private void chooseCountry() {
        final View popupView = initPopUp(R.layout.pop_up_choose_country, 0.6f, 0.8f, 0.8f, 0.7f);

        ServerListAdapter adapter = new ServerListAdapter(HomeActivity.this, countryList);
        ListView countryListView = popupView.findViewById(R.id.homeCountryList);
        countryListView.setAdapter(adapter);

        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, final int pos, long arg3) {
                popupWindow.dismiss();
                onSelectCountry(countryList.get(pos));
            }
        });

        popupWindow.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Sizes a popup as fractions of the window. For example, portrait fractions of 0.8 and 0.7 on
     * a 1080 by 1920 window give 864 by 1344, with the casts truncating any fraction.
     */
    private View initPopUp(int layoutResource,
                           float widthPercentLand,
                           float heightPercentLand,
                           float widthPercentPort,
                           float heightPercentPort) {
        LayoutInflater layoutInflater
                = (LayoutInflater) getApplicationContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(layoutResource, null);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            popupWindow = new PopupWindow(
                    popupView,
                    (int) (widthWindow * widthPercentLand),
                    (int) (heightWindow * heightPercentLand)
            );
        } else {
            popupWindow = new PopupWindow(
                    popupView,
                    (int) (widthWindow * widthPercentPort),
                    (int) (heightWindow * heightPercentPort)
            );
        }
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        return popupView;
    }

    /**
     * Only updates currentServer and its label, IP and flag; connecting is left to the power
     * button.
     */
    private void onSelectCountry(final Server server) {
        currentServer = server;
        String country = localeCountries.get(server.getCountryShort()) != null ? localeCountries.get(server.getCountryShort()) : server.getCountryLong();
        txtCountry.setText(country);
        ((TextView) findViewById(R.id.tv_ip_home)).setText(currentServer.getIp());
        String flag = server.getCountryShort().toLowerCase();
        if (flag.equals("do")) {
            flag = "dom";
        }
        imgCountry.setImageResource(getResources().getIdentifier(flag, "drawable", getPackageName()));
    }

    /**
     * Full-screen credentials popup. Showing it is posted to the root layout so the window is
     * attached before showAtLocation runs, which matters when this is called during creation.
     */
    private void enterUserPass(VpnProfile vpnProfile) {

        final LayoutInflater layoutInflater
                = (LayoutInflater) getApplicationContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.pop_up_enter_user_pass, null);

        popupWindow = new PopupWindow(
                popupView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
        );
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        findViewById(R.id.serverParentLayout).post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation((View) findViewById(R.id.serverParentLayout), Gravity.CENTER, 0, 0);
            }
        });

        final EditText usernameEditText = popupView.findViewById(R.id.usernameEditText);
        final EditText passwordEditText = popupView.findViewById(R.id.passwordEditText);
        final CheckBox checkBoxSaveUserPass = popupView.findViewById(R.id.checkBoxSaveUserPass);

        // Prefill reads the entry the OK button saves under "yoozvpn", in the user-pass form.
        String pass = loadPass(getApplicationContext(), "yoozvpn");
        if (!pass.equals("")) {
            String[] tmp = pass.split("-", 2);
            String username = tmp[0];
            if(username!=null) {
                usernameEditText.setText(username);
            }
            String password = tmp[1];
            if(password!=null) {
                passwordEditText.setText(password);
            }
        }

        Button bonusBtn = popupView.findViewById(R.id.bonusButton);
        bonusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                startActivity(intent);
            }
        });
        // Both fields must be non-empty. matches("") is a regex that only accepts the empty
        // string. Credentials are joined with '-' and embedded into the profile, and they are
        // saved only when the box is checked. Then the same launch steps as prepareVpn run.
        Button okButton = popupView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                if (!username.matches("")) {
                    if(!password.matches("")) {
                        String pass = usernameEditText.getText().toString() + "-" + passwordEditText.getText().toString();
                        ConfigParser.useEmbbedUserAuth(vpnProfile, pass);
                        vpnProfile.mName = currentServer.getHostName();
                        ProfileManager.getInstance(HomeActivity.this).addProfile(vpnProfile);
                        waitConnection = new WaitConnectionAsync();
                        waitConnection.execute();
                        if (checkBoxSaveUserPass.isChecked()) {
                            savePass(getApplicationContext(), "yoozvpn", pass);
                        }
                        VPN_State(0);
                        popupWindow.dismiss();
                    } else {
                        Toast.makeText(HomeActivity.this,"password is empty",Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(HomeActivity.this,"username is empty",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Writes to the app's default shared preferences. apply() returns at once and commits the
     * write in the background.
     */
    public static void savePass(Context context, String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * Returns "" when the key has never been written, which prepareVpn and enterUserPass treat as
     * no stored credentials.
     */
    public static String loadPass(Context context, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(key, "");
    }

    /**
     * Opens the server list for a result and passes the current server's localized name, flag code
     * and IP. The result arrives in onActivityResult under SELECT_SERVER. Either currentServer or
     * connectedServer must be non-null here.
     */
    private void serverList(){
        loadInterstitialAd();
        Intent intent = new Intent(this, ServersActivity.class);
        Server c = currentServer != null ? currentServer : connectedServer;
        String country = localeCountries.get(c.getCountryShort()) != null ? localeCountries.get(c.getCountryShort()) : c.getCountryLong();
        String code = c.getCountryShort().toLowerCase();
        if (code.equals("do")) {
            code = "dom";
        }
        intent.putExtra("localeCountryName", country);
        intent.putExtra("code", code);
        intent.putExtra("ip", c.getIp());
        startActivityForResult(intent, SELECT_SERVER);
    }
    /**
     * Full-screen reward popup showing the current server's flag. Both branches set the same text
     * and background; they differ only in that the non-VIP button also shows the interstitial
     * after closing.
     */
    private void showRewardDialog() {

        LayoutInflater layoutInflater
                = (LayoutInflater) getApplicationContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.pop_up_reward, null);

        popupWindow = new PopupWindow(
                popupView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
        );
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);

        TextView txtStatusLoading = popupView.findViewById(R.id.txtStatusLoading);
        View btnRewardVip = popupView.findViewById(R.id.btnRewardVip);
        ImageView country = popupView.findViewById(R.id.imageFlagVipServer);
        String flag = currentServer.getCountryShort().toLowerCase();
        if(flag.equals("do")) {
            flag = "dom";
        }
        country.setImageResource(getResources().getIdentifier(flag, "drawable", getPackageName()));
        if (PropertiesService.getToVip()) {
            txtStatusLoading.setText(getResources().getString(R.string.connect_free));
            btnRewardVip.setBackgroundResource(R.drawable.button_vip_reward_bg);
            btnRewardVip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    isAddTimeReward = false;
                }
            });
        } else {
            txtStatusLoading.setText(getResources().getString(R.string.connect_free));
            btnRewardVip.setBackgroundResource(R.drawable.button_vip_reward_bg);
            btnRewardVip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    isAddTimeReward = false;
                    showInterstitialAd();
                }
            });
        }

        Button ratingBtnNot = popupView.findViewById(R.id.ratingBtnNot);
        ratingBtnNot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Loads one interstitial into mInterstitialAd. The reference is cleared after the ad is
     * dismissed or fails to show, so a shown ad is never reused, and it is reloaded on resume,
     * when opening the server list and on each new connection.
     */
    private void loadInterstitialAd(){
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/1111111111", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        Log.i(TAG, "onAdLoaded");
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d("TAG", "The ad was dismissed.");
                                mInterstitialAd=null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.d("TAG", "The ad failed to show.");
                                mInterstitialAd=null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                Log.d("TAG", "The ad was shown.");

                            }
                        });
                    }
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i(TAG, loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Keeps the loaded rewarded interstitial in rewardedInterstitialAd, or null after a failed
     * load.
     */
    private void loadRewardedInterstitialAd() {
        RewardedInterstitialAd.load(this, "ca-app-pub-0000000000000000/2222222222", new AdRequest.Builder().build(),
                new RewardedInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedInterstitialAd ad) {
                        rewardedInterstitialAd = ad;
                        Log.e(TAG, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.e(TAG, "onAdFailedToLoad");
                        rewardedInterstitialAd = null;
                    }
                });
    }
    /**
     * Keeps the loaded rewarded ad in mRewardedAd, or null after a failed load.
     */
    private void loadRewardedAd() {
        RewardedAd.load(this, "ca-app-pub-0000000000000000/3333333333",
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error.
                        mRewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        mRewardedAd = ad;

                    }
                });
    }

    /**
     * Initializes the ads SDK and requests one native ad, which is stored for the report, progress
     * and choose-action popups.
     */
    private void loadTemplateAd() {
        MobileAds.initialize(this);
        AdLoader adLoader = new AdLoader.Builder(HomeActivity.this, ConstValues.adUnitIDNative)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        myNativeAd = nativeAd;

                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Does nothing when no interstitial has loaded or the last one was already shown and cleared.
     */
    private void showInterstitialAd(){
        if(mInterstitialAd != null) {
            mInterstitialAd.show(HomeActivity.this);
        }
    }

    /**
     * Report popup for the recorded server; it shows nothing when connectedServer is null. Totals
     * are integer-divided by 1000000, so 2500000 bytes downloaded display as "2 Mb".
     */
    private void dialogReport() {
        if (connectedServer != null) {
            final LayoutInflater layoutInflater
                    = (LayoutInflater) getApplicationContext()
                    .getSystemService(LAYOUT_INFLATER_SERVICE);

            View popupView = layoutInflater.inflate(R.layout.pop_up_connection_report, null);

            popupWindow = new PopupWindow(
                    popupView,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            );
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            template = popupView.findViewById(R.id.ad_template);
            String flag = connectedServer.getCountryShort().toLowerCase();
            if (flag.equals("do")) {
                flag = "dom";
            }
            ImageView imgFlag = popupView.findViewById(R.id.imgFlagConnectionReportDialog);
            imgFlag.setImageResource(getResources().getIdentifier(flag, "drawable", getPackageName()));

            TextView txtIp = popupView.findViewById(R.id.txtIp);
            txtIp.setText(connectedServer.getIp());

            TextView txtTotalDownload = popupView.findViewById(R.id.txtTotalDownload);
            txtTotalDownload.setText(Long.toString(PropertiesService.getDownloaded() / 1000000) + " Mb");

            TextView txtTotalUpload = popupView.findViewById(R.id.txtTotalUpload);
            txtTotalUpload.setText(Long.toString(PropertiesService.getUploaded() / 1000000) + " Mb");

            Button button = popupView.findViewById(R.id.successPopUpBtnClose);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
            if (myNativeAd != null) {
                template.setNativeAd(myNativeAd);
                template.setVisibility(View.VISIBLE);
            } else {
                template.setVisibility(View.GONE);
            }
            popupWindow.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Full-screen progress popup shown while a retry runs. A LEVEL_CONNECTED status dismisses it
     * through changeServerStatus.
     */
    private void dialogProgress() {
        final LayoutInflater layoutInflater
                = (LayoutInflater) getApplicationContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.pop_up_progress, null);

        popupWindow = new PopupWindow(
                popupView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
        );
        templateRate = popupView.findViewById(R.id.ad_template_rate);
        if (myNativeAd != null) {
            templateRate.setNativeAd(myNativeAd);
            templateRate.setVisibility(View.VISIBLE);
        } else {
            templateRate.setVisibility(View.GONE);
        }
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        Button button = popupView.findViewById(R.id.successPopUpBtnClose);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing cancels the retry. Both flags are set true so onResume and
                // prepareStopVPN do not reconnect, and the panel collapses, which ends in stopVpn.
                isManualFastOff = true;
                isManualPowerOff = true;
                if (waitConnection != null) {
                    waitConnection.cancel(false);
                }
                VPN_State(1);
                popupWindow.dismiss();
            }
        });
        popupWindow.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
    }



    /**
     * Animates the connect panel over 300 ms for a target state: 0 expands and then starts the
     * VPN, 1 collapses and then stops it, 2 expands to the connected look, and 3 expands to the
     * idle look. The end listeners carry the actual start and stop work.
     */
    private void VPN_State(int i) {
        // A start request while the progress ring is hidden (it is hidden at the end of states 0
        // and 3) is turned into a stop, so a repeated start click during an attempt stops it
        // instead.
        if(i == 0){
            if (connectingProgress.getVisibility() == View.GONE) {
                i = 1;
            }
        }
        if(i == 0) {
            // Expands from the measured height to one and a half times it with integer division.
            // For example, height 301 animates from 301 to 451.
            int[] sizes = new int[]{height, height + (height / 2)};
            ValueAnimator valueAnimator = ValueAnimator.ofInt(sizes).setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    connectPanel.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                    connectPanel.requestLayout();

                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // startVpn runs only when the expand animation ends, so the consent screen or
                    // the launch follows the visual change.
                    connectingProgress.setVisibility(View.GONE);
                    startVpn();
                }
            });
            valueAnimator.start();
        }
        if(i == 1){
            int[] sizes = new int[]{height + (height / 2), height};
            ValueAnimator valueAnimator = ValueAnimator.ofInt(sizes).setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    connectPanel.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                    connectPanel.requestLayout();
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    viewAddTime.setVisibility(View.GONE);
                    viewUploadDownload.setVisibility(View.GONE);
                    hideUploadDownload(true);
                    connectingProgress.getBackground().setColorFilter(Color.parseColor("#e0e0e0"), PorterDuff.Mode.SRC_ATOP);
                    ((AppCompatImageView) findViewById(R.id.iv_power)).setColorFilter(Color.parseColor("#212135"), PorterDuff.Mode.SRC_ATOP);
                    // stopVpn runs after the collapse finishes; it resets mode to 0 and may open
                    // the report popup.
                    stopVpn();
                }
            });
            valueAnimator.start();
        }
        if(i == 2){
            int[] sizes = new int[]{height, height + (height / 2)};
            ValueAnimator valueAnimator = ValueAnimator.ofInt(sizes).setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    connectPanel.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                    connectPanel.requestLayout();
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    connectingProgress.getBackground().setColorFilter(Color.parseColor("#43aa8b"), PorterDuff.Mode.SRC_ATOP);
                    ((AppCompatImageView) findViewById(R.id.iv_power)).setColorFilter(Color.parseColor("#43aa8b"), PorterDuff.Mode.SRC_ATOP);
                    hideUploadDownload(false);
                }
            });
            valueAnimator.start();
        }
        if(i == 3){
            int[] sizes = new int[]{height, height + (height / 2)};
            ValueAnimator valueAnimator = ValueAnimator.ofInt(sizes).setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    connectPanel.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                    connectPanel.requestLayout();
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    connectingProgress.setVisibility(View.GONE);
                    viewAddTime.setVisibility(View.GONE);
                    viewUploadDownload.setVisibility(View.GONE);
                    hideUploadDownload(true);
                    connectingProgress.getBackground().setColorFilter(Color.parseColor("#e0e0e0"), PorterDuff.Mode.SRC_ATOP);
                    ((AppCompatImageView) findViewById(R.id.iv_power)).setColorFilter(Color.parseColor("#212135"), PorterDuff.Mode.SRC_ATOP);
                }
            });
            valueAnimator.start();
        }

    }

    /**
     * One AlphaAnimation is started on both views. Fading out sets them GONE when it ends; fading
     * in makes the traffic view VISIBLE at the start and keeps the add-time view GONE.
     */
    private void hideUploadDownload(boolean b) {
        final AlphaAnimation fadeAnimation;
        if(b){
            fadeAnimation = new AlphaAnimation(1, 0);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    viewAddTime.setVisibility(View.GONE);
                    viewUploadDownload.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            fadeAnimation = new AlphaAnimation(0, 1);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    viewAddTime.setVisibility(View.GONE);
                    viewUploadDownload.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        fadeAnimation.setDuration(300);
        // setFillAfter keeps the final alpha after the 300 ms animation, so faded-out views stay
        // transparent until the next fade in.
        fadeAnimation.setFillAfter(true);
        viewAddTime.startAnimation(fadeAnimation);
        viewUploadDownload.startAnimation(fadeAnimation);
    }

    /**
     * Toggles the connection. If the VPN is active, it shows an interstitial, stops the VPN,
     * blocks auto-reconnect, closes any connect sheet and shows the report. Otherwise it starts
     * with currentServer, or opens the server list when none is chosen.
     */
    private void startNewConnection() {
        if (checkStatus()) {
            isManualPowerOff = true;
            if(mInterstitialAd != null) {
                mInterstitialAd.show(HomeActivity.this);
            }
            stopVpn();
            isManualFastOff = true;
            Fragment existedFragment = getSupportFragmentManager().findFragmentByTag("ConnectFragment");
            if (existedFragment != null) {
                BottomSheetDialogFragment bottomSheetDialogFragment = (BottomSheetDialogFragment) existedFragment;
                try {
                    // dismissAllowingStateLoss avoids the state-saved error if this runs after the
                    // activity has saved its state, and an IllegalStateException is ignored.
                    bottomSheetDialogFragment.dismissAllowingStateLoss();
                } catch (IllegalStateException e) {
                }
            }
            dialogReport();
        } else {
            if (currentServer != null) {
                isManualPowerOff = false;
                prepareVpn();
            } else {
                serverList();
            }
        }
        loadInterstitialAd();
    }


    private void showConnectFragment() {
    }

    /**
     * Static, so a reference obtained by one instance stays visible to others. It is cleared only
     * when the service disconnects unexpectedly.
     */
    private static OpenVPNService mVPNService;

    private boolean isBindedService = false;
    private final String TAG = "ServerActivity";

    /**
     * Receives the local binder from the service bound in onResume and keeps the service instance
     * that stopVpn uses to stop the tunnel.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mVPNService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mVPNService = null;
        }
    };

    /**
     * Connection timeout. It sleeps on a background thread for the configured switching interval
     * and, back on the main thread, collapses the panel (ending in stopVpn) if no LEVEL_CONNECTED
     * arrived. cancel(false) does not interrupt the sleep, but a cancelled AsyncTask skips
     * onPostExecute.
     */
    private class WaitConnectionAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                TimeUnit.SECONDS.sleep(PropertiesService.getAutomaticSwitchingSeconds());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!statusConnection) {
                // A null currentServer means there is nothing to stop or retry, so the UI is left
                // as is.
                if (currentServer != null) {
                    VPN_State(1);
                }
            } else {
                // A connection that succeeded in time only has its status labels set to the
                // connected text.
                txtStatusConnectionServer.setText(R.string.server_btn_connect);
                ((TextView) findViewById(R.id.tv_power_status)).setText(R.string.str_stop);
            }
        }
    }
}
