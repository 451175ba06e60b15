// Stand-in for the ads helper library's ad-free check: the library is not served by any
// registry here; this version decides only from the flag string it is given.
package com.helper.admob.aoa;

public class AdFreeChecker {
    public static boolean isAdFree(String flag) {
        return flag != null && flag.trim().equalsIgnoreCase("true");
    }
}
