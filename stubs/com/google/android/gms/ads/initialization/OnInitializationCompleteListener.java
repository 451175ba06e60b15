// Stand-in for the Google ads SDK init callback: the SDK is not served by any registry here;
// this is the callback MobileAds.initialize reports to.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
