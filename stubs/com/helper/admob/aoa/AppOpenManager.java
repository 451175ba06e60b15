// Stand-in for the ads helper library's app-open ad manager: the library is not served by any
// registry here; this version never shows an ad.
package com.helper.admob.aoa;

import android.app.Application;

public class AppOpenManager {
    public AppOpenManager(Application application) {
    }
}
