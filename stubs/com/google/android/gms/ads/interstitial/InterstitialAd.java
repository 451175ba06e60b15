// Stand-in for the Google ads SDK interstitial ad: the SDK is not served by any registry here;
// this version shows no ad and only logs that.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.util.Log;

public class InterstitialAd {
    public static void show(Activity activity) {
        Log.d("InterstitialAd", "no ad is shown");
    }
}
