/*
 * Constants read across the app: two ad unit identifiers and the page address that WebViewActivity
 * loads.
 */
package com.valtavo.yoozvpn.util.consValues;

public class ConstValues {
    public static final String adUnitIDNative = "ca-app-pub-0000000000000000/4444444444";
    public static final String adUnitIDAdView = "ca-app-pub-0000000000000000/5555555555";
    /**
     * The page that WebViewActivity shows.
     */
    public static final String webViewUrl = "https://flipside.example/";
}
