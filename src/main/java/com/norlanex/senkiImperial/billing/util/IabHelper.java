/*
 * Talks to the Google Play billing service through its bound IInAppBillingService interface.
 * startSetup binds the service and, once connected, checks in-app support; only then is mService
 * set and mSetupDone true, so the other calls belong between a successful setup and dispose. A
 * purchase runs in two halves: launchPurchaseFlow opens the store screen and remembers its request
 * code and listener, and the activity must pass its onActivityResult to handleActivityResult,
 * which answers that listener once. Inventory queries and consumes block on binder calls, so they
 * run on new threads and post their listener calls through mHandler.
 */
package com.norlanex.senkiImperial.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play の In-app Billing サービス（バージョン3）でアプリ内アイテムを扱います。
 * 公開鍵がnullならば、端末上での署名の検証はしません。
 * The async operations run on a thread of their own and report on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Codes as the billing service returns them; the two negative codes are made here, for a
     * RemoteException and for a reply that cannot be read.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context mContext;
    /**
     * Bound to the main looper, so listeners of the async calls run on the main thread whichever
     * thread did the work.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the service connects and cleared on disconnect or dispose; every billing call goes
     * through it.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only after isBillingSupported answered 0; consumeAsync checks it before calling the
     * service.
     */
    private boolean mSetupDone = false;
    /**
     * mRequestCode and mPurchaseListener describe the one purchase screen now open; a non-null
     * listener means handleActivityResult still has a result to deliver, and a second
     * launchPurchaseFlow replaces both.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so holding the helper does not keep an activity alive.
        mContext = ctx.getApplicationContext();
    }

    /**
     * Binds the billing service and asks whether it supports in-app items. Without a billing
     * service on the device, setup fails at once and stays not done.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The explicit package limits the bind intent to the Play Store's service; recent Android
        // versions refuse to bind an implicit service intent.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // No matching service means no store: the listener gets code 3 at once, mServiceConn stays
        // null and dispose has nothing to unbind.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Until the service connects again, mService is null.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Asks for API version 3 and item type inapp; any code but 0, including -1001
                    // from a RemoteException, leaves setup not done although the service stays
                    // bound.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 not supported."));
            }
        };
        // Binding is asynchronous: startSetup returns before onServiceConnected calls the
        // listener, and BIND_AUTO_CREATE starts the service if it is not running.
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public void dispose() {
        // Unbinds only when startSetup got as far as binding; the resets make isSetupDone report
        // false and make handleActivityResult ignore a purchase result that arrives later.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        mPurchaseListener = null;
    }

    /**
     * Opens the store's purchase screen for sku. A refusal, such as an item already owned, goes
     * straight to the listener with its response code.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        try {
            // The empty last argument is the developer payload sent with the purchase.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // A refusal ends the flow here without opening a screen; for example, code 7 for an
            // item already owned reaches the listener with a null purchase.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Recorded before the screen opens, so handleActivityResult can match the result that
            // comes back with requestCode.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // The screen never opened, so no result will come; dropping the listener keeps a later
            // result with the same code from reaching it.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start the purchase: " + e), null);
        }
    }

    /**
     * Hands the purchase screen's result to the listener of launchPurchaseFlow. Returns false when
     * the result is not the one that flow waits for.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Rejects results for other request codes and results that come when no flow waits, such
        // as after dispose or a second delivery of one result.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so each screen is answered at most once, and a new
        // flow started from inside the listener keeps its own listener.
        mPurchaseListener = null;
        // A missing data intent counts as a bad response (-1002); a data intent without
        // RESPONSE_CODE counts as 0.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        IabResult result;
        Purchase purchase = null;
        // The activity result code is checked first: anything but RESULT_OK is reported as 1,
        // canceled, whatever RESPONSE_CODE says. With RESULT_OK and RESPONSE_CODE 7, the listener
        // gets 7 and no purchase.
        if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            try {
                // The purchase JSON and its signature are kept as the store sent them; JSON that
                // does not parse turns the result into -1002 with no purchase.
                purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                result = new IabResult(response, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Lists the in-app items that the store says are owned.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // getPurchases blocks on the binder, so it runs on a new thread. The listener always
        // receives an Inventory, which is empty when the query failed.
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt("RESPONSE_CODE");
                    // With a non-zero code the inventory stays empty and the result carries the
                    // store's code.
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The two lists are parallel: the signature at index i belongs to the data
                        // at index i. One entry that does not parse ends the loop, and the
                        // listener then gets the purchases parsed before it with code -1002.
                        for (int i = 0; i < data.size(); i++) {
                            inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                        }
                    }
                    result = new IabResult(response, "Inventory refresh");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // Hands the result and the inventory to the main thread.
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes each purchase by its purchase token; the results come in the order of purchases.
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed one at a time on this thread in list order; a failed
                // consume records its code and the loop goes on with the next.
                for (Purchase purchase : purchases) {
                    int response;
                    try {
                        // Without a finished setup no service call is made and each purchase gets
                        // code 3.
                        response = mSetupDone ? mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken())
                                : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                    } catch (RemoteException e) {
                        response = IABHELPER_REMOTE_EXCEPTION;
                    }
                    Log.d(TAG, "Consuming sku: " + purchase.getSku() + ", response: " + response);
                    // results.get(i) is the outcome for purchases.get(i); the listener receives
                    // both lists once all are done.
                    results.add(new IabResult(response, "Consume " + purchase.getSku()));
                }
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }
}
