/*
 * Runs a full-height bottom sheet that reports on the current VPN connection. The sheet shows the
 * server IP and country flag taken from its arguments, plus a live countdown of the remaining
 * connection time, and it loads banner, native, interstitial and rewarded-interstitial ads. The
 * add-time button shows whichever full-screen ads have loaded, extends the time through Stopwatch
 * and restarts the countdown. It also reloads both full-screen ads. A rating prompt, shown or
 * hidden by PropertiesService, sends the user to the store listing. onViewCreated wires
 * everything, and onDestroyView cancels the countdown that belongs to the view.
 */
package com.valtavo.yoozvpn.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.valtavo.yoozvpn.App;
import com.valtavo.yoozvpn.R;
import com.valtavo.yoozvpn.util.PropertiesService;
import com.valtavo.yoozvpn.util.Stopwatch;
import com.valtavo.yoozvpn.util.consValues.ConstValues;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Class implement bottomSheetDialog with {@link BottomSheetDialogFragment}
 * for displaying connected vpn details report
 */
public class ConnectFragment extends BottomSheetDialogFragment {

    public static final String TAG = "ConnectFragment";
    /**
     * Length in milliseconds of the current countdown: first the value from stopwatch.addTimeVpn()
     * less the current time, then stopwatch.getDiff() after each add-time tap.
     */
    long addTimeConnect;
    CountDownTimer countDownTimer;
    /**
     * calendar and sdf are reused by every tick. Formatting in UTC turns a plain millisecond count
     * into a duration: 3,725,000 ms shows as 01:02:05. HH wraps after 24 hours.
     */
    private Calendar calendar = Calendar.getInstance();
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    private Stopwatch stopwatch = new Stopwatch();
    NativeAd myNativeAd = null;

    /**
     * Empty defaults, replaced by the "ip" and "img" arguments in onCreateView before
     * onViewCreated reads them.
     */
    String ip = "";
    String img = "";

    TextView txtTime;
    private AdView mAdView;
    /**
     * Both full-screen ad fields stay null until a load callback fills them. The add-time button
     * checks for null, so a tap before loading just skips that ad.
     */
    private RewardedInterstitialAd rewardedInterstitialAd;
    private InterstitialAd mInterstitialAd;
    TemplateView template;

    private BroadcastReceiver br;

    public static ConnectFragment newInstance() {
        Bundle args = new Bundle();
        ConnectFragment fragment = new ConnectFragment();
        fragment.setArguments(args);
        return new ConnectFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Arguments are read here, before onViewCreated, which shows ip and img.
        Bundle bundle = getArguments();
        if (bundle != null) {
            ip = bundle.getString("ip");
            img = bundle.getString("img");
        }
        return inflater.inflate(R.layout.fragment_connect, container, false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sizing waits for the show event because the bottom sheet container only exists inside
        // the dialog once it is displayed.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                setupFullHeight((BottomSheetDialog) shownDialog);
            }
        });
        return dialog;
    }

    /**
     * Sets the sheet container to the full window height and expands it. Any drag immediately
     * resets the state to expanded, so the sheet cannot be swiped down and only the close button
     * dismisses it.
     */
    private void setupFullHeight(BottomSheetDialog dialog) {
        FrameLayout contentView = dialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(contentView);

        ViewGroup.LayoutParams contentLayoutParams = contentView.getLayoutParams();
        int windowHeight = getWindowHeight();
        if (contentLayoutParams != null) {
            contentLayoutParams.height = windowHeight;
        }

        contentView.setLayoutParams(contentLayoutParams);

        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Keep the sheet expanded when the user starts dragging it
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * Casts the context to Activity, so it needs the fragment to be attached to an activity; the
     * result is the display height in pixels.
     */
    private int getWindowHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The template must be found before loadTemplateAd, because the native-ad callback writes
        // into it.
        template = view.findViewById(R.id.ad_template_fragment);

        // All ad loads are asynchronous; their callbacks fill the ad fields later.
        loadRewardedInterstitialAd();
        loadInterstitialAd();
        loadTemplateAd();

        // The banner is built in code and added into the adView container from the layout.
        mAdView = new AdView(getContext());
        mAdView.setAdSize(AdSize.BANNER);

        mAdView.setAdUnitId(ConstValues.adUnitIDAdView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        if (mAdView.getAdSize() != null || mAdView.getAdUnitId() != null)
            mAdView.loadAd(adRequest);

        RelativeLayout adViewContainer = view.findViewById(R.id.adView);
        adViewContainer.addView(mAdView);

        /// logical part
        stopwatch = new Stopwatch();
        // startTime is a static field, so it is set on the Stopwatch class, not on this instance.
        Stopwatch.startTime = System.currentTimeMillis();
        // If the difference is zero or negative, CountDownTimer finishes at once and the text
        // shows the expiry message.
        addTimeConnect = stopwatch.addTimeVpn() - System.currentTimeMillis();
        // txtTime must be assigned before the timer starts, because every tick writes to it.
        txtTime = view.findViewById(R.id.txtTime);

        // Start the countdown timer
        createCountDownTimer();
        TextView txtIp = view.findViewById(R.id.txtIp);
        txtIp.setText(ip);

        ImageView imgFlag = view.findViewById(R.id.imgFlagConnectionReportDialog);
        // Resource names become fields of R, and "do" is a Java keyword, so no drawable can be
        // called that; the flag is looked up under "dom" instead.
        if (img.equals("do"))
            img = "dom";

        // getIdentifier returns 0 when no drawable has that name, which leaves the flag image
        // empty.
        imgFlag.setImageResource(getResources().getIdentifier(img, "drawable", App.getInstance().getPackageName()));

        RelativeLayout relClose = view.findViewById(R.id.relClose);
        relClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        Button btnAddTime = view.findViewById(R.id.btnAddTime);
        btnAddTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled for 20,000 ms so repeated taps cannot stack ads and time
                // extensions; the Handler re-enables it on the main thread.
                btnAddTime.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnAddTime.setEnabled(true);
                    }
                }, 20000);
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // Both full-screen ads are shown if both have loaded; either one is skipped
                    // while still null.
                    if (rewardedInterstitialAd != null) {
                        rewardedInterstitialAd.show(activity, new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem item) {
                                // Handle the reward.
                                Log.d(TAG, "The user earned the reward.");
                            }
                        });
                    }


                    if (mInterstitialAd != null) {
                        mInterstitialAd.show(activity);
                    }

                    stopwatch.addTimeVpn();
                    // The new countdown length comes from the stopwatch after the extension.
                    addTimeConnect = stopwatch.getDiff();
                    // The old timer is cancelled before a new one is created, so only one timer
                    // writes to txtTime.
                    countDownTimer.cancel();
                    createCountDownTimer();
                    // The full-screen ads are requested again so the next tap has fresh ones; the
                    // fields keep their old objects until the new loads call back.
                    loadInterstitialAd();
                    loadRewardedInterstitialAd();
                }
            }
        });

        LinearLayout viewRating = view.findViewById(R.id.viewRating);
        Button ratingBtnSure = view.findViewById(R.id.ratingBtnSure);
        ratingBtnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appPackageName = App.getInstance().getPackageName();
                try {
                    // The flag is cleared before the store is opened, so the prompt stays hidden
                    // next time even when the web fallback is used.
                    PropertiesService.setShowRating(false);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                            + appPackageName)));
                }
            }
        });
        // Visibility follows the stored flag each time the view is created.
        if (PropertiesService.getShowRating())
            viewRating.setVisibility(View.VISIBLE);
        else
            viewRating.setVisibility(View.GONE);


    }

    /**
     * The countdown belongs to the view, and onViewCreated starts a new one for a new view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        countDownTimer.cancel();
    }

    /**
     * Initializes the Mobile Ads SDK, then requests one native ad; when it arrives it is kept in
     * myNativeAd and bound to the template view.
     */
    private void loadTemplateAd() {
        MobileAds.initialize(App.getInstance());
        AdLoader adLoader = new AdLoader.Builder(App.getInstance(), ConstValues.adUnitIDNative)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        myNativeAd = nativeAd;
                        template.setNativeAd(myNativeAd);
                    }
                })
                .build();

        AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);
    }

    /**
     * Requests a rewarded interstitial. Success stores it, and failure sets the field to null so
     * the add-time button does not show it.
     */
    private void loadRewardedInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedInterstitialAd.load(App.getInstance(), "ca-app-pub-0000000000000000/0000000000",
                adRequest, new RewardedInterstitialAdLoadCallback() {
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

    private void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();
        // With no context, the fragment is not attached and the load is skipped, leaving
        // mInterstitialAd as it was.
        Context context = getContext();
        if (context != null) {
            InterstitialAd.load(context, "ca-app-pub-0000000000000000/1111111111", adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    mInterstitialAd = interstitialAd;
                    Log.i(TAG, "onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.i(TAG, loadAdError.getMessage());
                    mInterstitialAd = null;
                }
            });
        }
    }

    private void createCountDownTimer() {
        // A 1 ms interval makes ticks come as often as the main looper can deliver them, and each
        // tick reformats the remaining time.
        countDownTimer = new CountDownTimer(addTimeConnect, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
                calendar.setTimeInMillis(millisUntilFinished);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                txtTime.setText(sdf.format(calendar.getTime()));
            }

            @Override
            public void onFinish() {
                // Replaces the clock once the remaining time reaches zero, or at once if the
                // starting length was not positive.
                txtTime.setText("TIME EXPIRE!");
            }
        }.start();
    }


}
