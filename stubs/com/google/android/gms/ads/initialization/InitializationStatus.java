// Stand-in for the Google ads SDK init status: the SDK is not served by any registry here;
// callers call no members on it, so it is empty.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
