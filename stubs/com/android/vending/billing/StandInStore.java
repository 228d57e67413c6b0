// Stand-in for Google Play's billing service and purchase screen, not the store. It answers
// unpaid: a buy ends cancelled and nothing is owned, unless a test's own call to pay(sku) came
// first. A paid buy returns the purchase's JSON, signed with a key of this stand-in's own, and the
// SKU stays owned (a second buy is refused as already owned) and listed until it is consumed.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class StandInStore extends IInAppBillingService.Stub {
	private final Context context;
	private final KeyPair key;
	private final Set<String> paid = new HashSet<String>();
	/** sku -> {purchase JSON, signature, purchase token} */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private int orders = 0;

	public StandInStore(Context context) throws Exception {
		this.context = context;
		// A new key pair is made for each instance, so signatures never verify against the app's
		// Play public key, whereas Play signs with the key of the app's own account.
		this.key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	/** Only a test's own call pays, for the next buy of this SKU. */
	public synchronized void pay(String sku) {
		paid.add(sku);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (owned.containsKey(sku)) {
			bundle.putInt("RESPONSE_CODE", 7);
			return bundle;
		}
		// The developerPayload is dropped and never reaches the purchase JSON, unlike Play, which
		// returns it there.
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("packageName", packageName).putExtra("sku", sku);
		bundle.putInt("RESPONSE_CODE", 0);
		int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, flags));
		return bundle;
	}

	/** The purchase screen that a buy intent opens: what it returns to the activity that started it. */
	public synchronized ActivityResult buy(Intent buyIntent) throws Exception {
		String sku = buyIntent.getStringExtra("sku");
		Intent data = new Intent();
		if (!paid.remove(sku)) {
			data.putExtra("RESPONSE_CODE", 1);
			return new ActivityResult(Activity.RESULT_CANCELED, data);
		}
		orders++;
		String token = "token." + orders;
		String json = new JSONObject().put("orderId", "order." + orders).put("packageName", buyIntent.getStringExtra("packageName"))
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("purchaseToken", token).toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key.getPrivate());
		signature.update(json.getBytes("UTF-8"));
		String signed = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		owned.put(sku, new String[] {json, signed, token});
		data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signed);
		return new ActivityResult(Activity.RESULT_OK, data);
	}

	/**
	 * Type and continuationToken are ignored, so every owned SKU comes back in one page with no
	 * continuation token, even for subscriptions.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(owned.keySet());
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
			if (purchase.getValue()[2].equals(purchaseToken)) {
				owned.remove(purchase.getKey());
				return 0;
			}
		}
		return 8;
	}
}
