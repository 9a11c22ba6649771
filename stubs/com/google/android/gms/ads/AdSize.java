// Stand-in for the Google Mobile Ads SDK: the ad service never fills, so no ad is ever loaded or shown.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
