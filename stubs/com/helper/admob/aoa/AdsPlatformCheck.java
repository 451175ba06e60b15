// Stand-in for the ads helper library's platform check: the library is not served by any
// registry here; this version applies the same flag rule as AdFreeChecker.
package com.helper.admob.aoa;

public class AdsPlatformCheck {
    public static boolean isAdsDisabled(String flag) {
        return AdFreeChecker.isAdFree(flag);
    }
}
