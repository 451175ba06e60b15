// Stand-in for the ads helper library's store actions: the library is not served by any
// registry here; this version builds and starts the store intents from its arguments.
package com.helper.admob.aoa;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class StoreActions {
    public static final String DEFAULT_STORE = "google";

    public static void rateApp(Context context, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void shareApp(Context context, String store, String packageName) {
        String link = DEFAULT_STORE.equals(store)
                ? "https://play.google.com/store/apps/details?id=" + packageName
                : "market://details?id=" + packageName;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static void openPublisherPage(Context context, String publisherName) {
        Uri uri = Uri.parse("market://search?q=pub:" + Uri.encode(publisherName));
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
