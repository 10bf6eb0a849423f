// Stand-in for Google Play billing, which cannot be had here: it sells nothing and finds nothing owned.
package com.zennerex.BonAppetit.util.inap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every answer comes at once, on the calling thread. The store connects, but a purchase fails
 * with "item unavailable" and a restore finds no purchase, unless a test has called
 * setOwnedSkus.
 */
public class IabHelper {
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    /**
     * Empty unless a test sets it; nothing in the app does.
     */
    private static final ArrayList<String> ownedSkus = new ArrayList<String>();

    public IabHelper(Context context) {
    }

    /**
     * Test hook: the store answers as if these skus were paid for, so buying one succeeds and a
     * restore finds them. Called with no skus, the store is unpaid again.
     */
    public static void setOwnedSkus(String... skus) {
        ownedSkus.clear();
        ownedSkus.addAll(Arrays.asList(skus));
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        // Real Google Play billing refuses to sell an sku that is already owned, but in this stub
        // an owned sku is the only one whose purchase succeeds.
        if (ownedSkus.contains(sku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable"), null);
        }
    }

    /**
     * No purchase flow ever waits for an activity result here, so no result is handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        ArrayList<Purchase> purchases = new ArrayList<Purchase>();
        for (String sku : ownedSkus) {
            purchases.add(new Purchase(sku));
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), purchases);
    }

    /**
     * A consumed purchase is no longer owned.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        ownedSkus.remove(purchase.getSku());
        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
    }

    /**
     * This does nothing because nothing is bound here, whereas the Google sample IabHelper unbinds
     * the billing service in dispose.
     */
    public void dispose() {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, List<Purchase> purchases);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
