/*
 * Initializes the Mobile Ads SDK at process start, and creates an AppOpenManager only for users
 * without a lifetime or subscription premium flag in the default shared preferences (both default
 * to false) who are also not marked ad-free by AdFreeChecker for the configured flag string.
 */
package com.garvevik.audiosoundsprojects;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.helper.admob.aoa.AdFreeChecker;
import com.helper.admob.aoa.AppOpenManager;

public class MyApplication extends Application {
    /**
     * Stays null when the user is premium or ad-free.
     */
    private static AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this, initializationStatus -> {});
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean premiumForever = prefs.getBoolean("premiumForever", false);
        boolean premiumSubscription = prefs.getBoolean("premiumSubscription", false);
        boolean adFree = AdFreeChecker.isAdFree(getString(StringIds.adFreeFlag));
        if (!premiumForever && !premiumSubscription && !adFree) {
            appOpenManager = new AppOpenManager(this);
        }
    }
}
