package com.garvevik.audiosoundsprojects;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Sets the subclass's layout in onCreate, so BaseSoundActivity can look its views up right after,
 * and shows interstitial ads unless ads are removed.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set by subclasses; nothing in this class reads it.
     */
    protected boolean layoutInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only after super.onCreate, so a subclass sets its layout once the activity base is
        // ready and its views can be looked up next.
        createContentView();
    }

    public abstract void createContentView();

    public abstract boolean isRemoveAds();

    /**
     * isRemoveAds is asked on every call, so a purchase stops the next ad without a restart.
     */
    public void showInterstitialAd() {
        if (!isRemoveAds()) {
            InterstitialAd.show(this);
        }
    }
}
