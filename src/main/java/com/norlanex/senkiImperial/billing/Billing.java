/*
 * Bridges in-app billing between the Unity game and an IabHelper. setupBilling must run first,
 * because every other method except dispose dereferences billingHelper without a null check.
 * Results go back to the Unity object "CommonObject" by message. New purchases and the owned-item
 * inventory both arrive there as one JSON object that pairs purchase data with signatures. The
 * game later passes that purchase data back to consumePurchase.
 */
package com.norlanex.senkiImperial.billing;

import android.content.Intent;
import android.util.Log;

import com.norlanex.senkiImperial.billing.util.IabHelper;
import com.norlanex.senkiImperial.billing.util.IabResult;
import com.norlanex.senkiImperial.billing.util.Inventory;
import com.norlanex.senkiImperial.billing.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Billing {
    private static final String TAG = "Billing";

    private static final String NOTIFY_GAMEOBJECT_NAME = "CommonObject";
    /**
     * The purchase flow is started with this code, and handleActivityResult hands later activity
     * results to the helper so it can match them to that flow.
     */
    private static final int REQUEST_CODE = 1001;

    private IabHelper billingHelper = null;

    /**
     * BillingHelperにActivityの結果を転送します
     * 
     * @param requestCode リクエストコード
     * @param resultCode レスポンスコード
     * @param data Intent
     * @return リクエストのハンドルができればtrueを、そうでなければfalseを戻します
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The hosting activity has to forward its activity results here so the pending purchase
        // flow started in requestBilling can complete.
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * BillingHelperのセットアップが完了したかをチェックします
     * 
     * @return 完了したらtrueを、まだならばfalse
     */
    public boolean isBillingHelperSetupDone() {
        return billingHelper.isSetupDone();
    }

    
    
    /**
     * Billingを設定します
     */
    public void setupBilling() {
        // The setup outcome is only logged, so callers poll isBillingHelperSetupDone before
        // requesting purchases or queries.
        billingHelper = new IabHelper(UnityPlayer.currentActivity, null);
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup Finished.");

                if(result.isFailure()) {
                    Log.d(TAG, "Setup Failed!");
                }
                else {
                    Log.d(TAG, "Setup Successful.");
                }
            }
        });
    }

    /**
     * Billingを終了します
     */
    public void dispose() {
        // Calling this again, or before setup, does nothing.
        if(billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }
    
    /**
     * 指定されたsku（Google Playで設定された）の購入処理を開始します
     * 
     * @param sku 指定されたsku
     */
    public void requestBilling(String sku) {
        billingHelper.launchPurchaseFlow(UnityPlayer.currentActivity, sku, REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {

            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                // An already-owned response is reported to the game separately. Any other failure
                // sends the game no message.
                if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                    UnityPlayer.UnitySendMessage(NOTIFY_GAMEOBJECT_NAME, "AndroidItemAlreadyOwned", "");
                }
                else if (!result.isFailure()) {
                    Log.d(TAG, "Purchase successful.");
                    // A single purchase is wrapped in a list so the game receives the same message
                    // format as from an inventory query.
                    finishPurchase(Arrays.asList(purchase));
                }
            }
        });
    }
    
    /**
     * purchaseDataJsonの内容を消費します
     * 
     * @param purchaseDataJson 消費される内容（JSON形式）
     */
    public void consumePurchase(String purchaseDataJson) {
        try {
            // Expects a JSON array of purchase-data strings, such as the "data" array of
            // AndroidPurchaseSignData. Each string is rebuilt as an "inapp" purchase with no
            // signature. Nothing is consumed unless every element parses. An empty array reaches
            // consume with an empty list.
            JSONArray root = new JSONArray(purchaseDataJson);
            List<Purchase> purchases = new ArrayList<Purchase>();

            for(int i = 0; i < root.length(); i++) {
                String purchaseDataStr = root.getString(i);
                Purchase purchase = new Purchase("inapp", purchaseDataStr, null);
                purchases.add(purchase);
            }
            
            consume(purchases);
        }
        catch(JSONException e) {
            Log.d(TAG, "Error parsing JSON response.");
        }
    }
    
    /**
     * 未消費の項目をクエリします
     */
    public void checkUnconsumedPurchases() {
        // The inventory query is posted to the activity's UI thread rather than started on the
        // calling thread.
        Runnable runnable = new Runnable() {
            public void run() {
                IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        Log.d(TAG, "Query inventory finished: " + result);
                        if (!result.isFailure()) {
                            Log.d(TAG, "Query inventory was successful.");
                            List<Purchase> purchases = inventory.getAllPurchases();
                            // Every purchase the inventory holds is reported. An empty inventory
                            // still sends the message, with empty arrays.
                            finishPurchase(purchases);
                        }
                    }
                };
                billingHelper.queryInventoryAsync(gotInventoryListener);
            }
        };

        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }

    /**
     * Builds {"data":[...],"signatures":[...]}, where index i in both arrays belongs to the same
     * purchase. Two purchases give two JSON strings and two signatures. If JSON building fails,
     * the game gets no message at all.
     */
    private void finishPurchase(List<Purchase> purchases) {
        List<String> data = new ArrayList<String>();
        List<String> signatures = new ArrayList<String>();
        for(Purchase purchase: purchases) {
            data.add(purchase.getOriginalJson());
            signatures.add(purchase.getSignature());
        }
        
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("data", new JSONArray(data));
            jobj.put("signatures", new JSONArray(signatures));
        }
        catch(JSONException e) {
            Log.d(TAG, "Error building JSON string for finishing purchase.");
            return;
        }
        
        UnityPlayer.UnitySendMessage(NOTIFY_GAMEOBJECT_NAME, "AndroidPurchaseSignData", jobj.toString());
    }
    
    /**
     * Consumption is posted to the UI thread in the same way as the inventory query.
     */
    private void consume(final List<Purchase> purchases) {
        Runnable runnable = new Runnable() {
            public void run() {
                billingHelper.consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener() {
                    @Override
                    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                        // Results and purchases are read by the same index. Each outcome is only
                        // logged, and the game is not told whether consumption succeeded.
                        for(int i = 0; i < results.size(); i++) {
                            IabResult result = results.get(i);
                            Purchase purchase = purchases.get(i); 
                            
                            Log.d(TAG, "Consume finished: " + result + ", purchase: " + purchase);
                            if(result.isSuccess()) {
                                Log.d(TAG, "Consume successful.");
                            }
                        }
                    }
                });
            }
        };

        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }
}
