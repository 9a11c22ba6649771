// Stand-in for the Google Mobile Ads SDK: the ad service never fills, so no ad is ever loaded or shown.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
