// Stand-in for the ads helper library's app-open ad manager: the library is not served by any
// registry here; this version only keeps the application and never shows an ad.
package com.helper.admob.aoa;

import android.app.Application;

public class AppOpenManager {
    private final Application application;

    public AppOpenManager(Application application) {
        this.application = application;
    }
}
