/*
 * Connects the recipe packages to the store's in-app billing through IabHelper. Every public call
 * first replaces the shared helper and waits for its setup, then either starts a purchase or
 * queries owned items; results come back on callbacks. The database is updated through
 * DbAdapter.updatePackagesStatus with an SQL-quoted sku list. Purchase results arrive as activity
 * results, which MainActivity must pass to result() so the latest helper can finish the flow.
 * Failures reach the user as an alert with the store's message during a purchase, or as a toast
 * during a restore.
 */
package com.zennerex.BonAppetit.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.widget.Toast;

import com.zennerex.BonAppetit.AppSettings;
import com.zennerex.BonAppetit.MainActivity;
import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.api.model.PackageModel;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.util.inap.IabHelper;
import com.zennerex.BonAppetit.util.inap.IabResult;
import com.zennerex.BonAppetit.util.inap.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app purchase of recipe packages. A package's cost is its store sku; a bought or restored
 * package and its recipes get purchase_type -2 in the database.
 */
public class InApUtils {
    /**
     * Sent with the purchase flow, so handleActivityResult can match the returned result against
     * it.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    /**
     * The helper of the latest call; MainActivity's activity results go to it.
     */
    private static IabHelper mHelper;

    /**
     * On success the package with this cost is unlocked before listener is told. A failure is
     * shown to the user, then passed to listener as well.
     */
    public static void purchase(final MainActivity activity, final String sku, final IabHelper.OnIabPurchaseFinishedListener listener) {
        final IabHelper helper = startHelper(activity);
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    activity.showAlert(getResponseText(activity, result));
                    // The listener always hears the outcome; here the Purchase is null because no
                    // flow was started.
                    listener.onIabPurchaseFinished(result, null);
                    return;
                }
                helper.launchPurchaseFlow(activity, sku, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        if (result.isFailure()) {
                            activity.showAlert(getResponseText(activity, result));
                        } else {
                            // One quoted sku forms a list of one for updatePackagesStatus.
                            DbAdapter.updatePackagesStatus(activity, DatabaseUtils.sqlEscapeString(purchase.getSku()),
                                    PackageModel.BOUGHT_PURCHASE_TYPE);
                            // Consuming lets the same package be bought again.
                            if (AppSettings.IS_CONSUME_PURCHASING) {
                                helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                                        Utils.log("Consumption finished: " + result);
                                    }
                                });
                            }
                        }
                        // Reached on success and failure alike; on success the package is already
                        // marked in the database.
                        listener.onIabPurchaseFinished(result, purchase);
                    }
                });
            }
        });
    }

    /**
     * Restores purchases: every package whose cost is an owned sku is unlocked, and a toast tells
     * whether any was found or the store could not be asked.
     */
    public static void getPackageStatus(final Activity activity) {
        final IabHelper helper = startHelper(activity);
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    showToast(activity, R.string.reestablish_error);
                    return;
                }
                helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, List<Purchase> purchases) {
                        if (result.isFailure()) {
                            showToast(activity, R.string.reestablish_error);
                            return;
                        }
                        // An account that owns nothing gets its own message and no database
                        // update.
                        if (purchases.isEmpty()) {
                            showToast(activity, R.string.purchase_empty);
                            return;
                        }
                        // Each sku becomes a quoted SQL value of the list updatePackagesStatus
                        // splices in: 'a','b'.
                        ArrayList<String> skus = new ArrayList<>();
                        for (Purchase purchase : purchases) {
                            skus.add(DatabaseUtils.sqlEscapeString(purchase.getSku()));
                        }
                        DbAdapter.updatePackagesStatus(activity, TextUtils.join(",", skus),
                                PackageModel.BOUGHT_PURCHASE_TYPE);
                        showToast(activity, R.string.purchase_reestablished);
                    }
                });
            }
        });
    }

    /**
     * Hands an activity result to the purchase flow; results it did not ask for are ignored.
     */
    public static void result(int requestCode, int resultCode, Intent data) {
        // Before any purchase or restore call there is no helper, and the result is dropped.
        if (mHelper != null) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Replaces the previous call's helper.
     */
    private static IabHelper startHelper(Context context) {
        if (mHelper != null) {
            // Disposing the earlier helper first keeps only one connected at a time.
            mHelper.dispose();
        }
        // Built on the application context, so the static field does not hold on to an activity.
        mHelper = new IabHelper(context.getApplicationContext());
        return mHelper;
    }

    /**
     * iab_msgs is indexed by the store's response code; other codes, such as the helper's own
     * negative ones, get iabhelper_unknwn.
     */
    private static String getResponseText(Context context, IabResult result) {
        String[] messages = context.getResources().getStringArray(R.array.iab_msgs);
        int response = result.getResponse();
        // E.g. response 1 picks messages[1]; a negative code, or one past the array's end, falls
        // through to the fallback text.
        if (response >= 0 && response < messages.length) {
            return messages[response];
        }
        return context.getString(R.string.iabhelper_unknwn);
    }

    private static void showToast(Context context, int resId) {
        // getText keeps any styling of the resource string in the toast.
        Toast.makeText(context, context.getText(resId), Toast.LENGTH_SHORT).show();
    }
}
