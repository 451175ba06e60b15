// Stand-in for Play Billing: the billing library is not served by any registry here and there
// is no store, so it answers unpaid; only a test's own call may make it answer paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public class BillingClient {
    public interface PurchaseListener {
        void onPurchaseResult(String productId, boolean paid);
    }

    private static boolean paid = false;

    // Only tests call this.
    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    public BillingClient(Context context) {
    }

    public void queryPurchase(String productId, PurchaseListener listener) {
        listener.onPurchaseResult(productId, paid);
    }

    public void launchBillingFlow(Activity activity, String productId, PurchaseListener listener) {
        listener.onPurchaseResult(productId, paid);
    }
}
