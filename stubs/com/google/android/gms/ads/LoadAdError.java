// Stand-in for the Google Mobile Ads SDK: the ad service never fills, so no ad is ever loaded or shown.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
