/*
 * Stand-in for the in-app billing helper: the Play Store's billing service can't be had here.
 * It answers unpaid: setup succeeds, the inventory holds no purchase and a purchase flow ends in
 * a failure result. Only a test's own call to grantForTest lets the purchase flow of a SKU
 * succeed; that purchase carries the developer payload that the app passed, and every later
 * inventory query lists it.
 */
package ixbedor.net.tabatatimer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IabHelper {
    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_UNAVAILABLE = 4;

    private static final Set<String> granted = new HashSet<>();
    private static final Map<String, Purchase> purchases = new HashMap<>();

    private boolean debugLogging;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the SKUs whose purchase succeeds from now on; the purchases made are dropped. */
    public static void grantForTest(String... skus) {
        granted.clear();
        granted.addAll(Arrays.asList(skus));
        purchases.clear();
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void logDebug(String message) {
        if (debugLogging) Log.d("IabHelper", message);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        logDebug("Setup of the billing stand-in.");
        listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        logDebug("Querying inventory: " + purchases.keySet());
        listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), new Inventory(purchases));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        logDebug("Purchase flow for " + sku);
        if (!granted.contains(sku)) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_ITEM_UNAVAILABLE, "Not paid: " + sku), null);
            return;
        }
        Purchase purchase = new Purchase(sku, extraData);
        purchases.put(sku, purchase);
        listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"), purchase);
    }

    /** The stand-in's purchase flows end without an activity result, so none is handled here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void disposeWhenFinished() {
        logDebug("Disposing.");
    }
}
