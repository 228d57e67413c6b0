/*
 * Drives the game's billing through Device. A launch is made with or without the billing service;
 * a buy calls requestBilling and answers the purchase screen; a restore calls
 * checkUnconsumedPurchases. Outcomes are read back from the messages the game logs under the Unity
 * tag. Device.store.pay comes before each buy that is meant to succeed.
 */
package com.norlanex.senkiImperial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private WebMediatorActivity launch(boolean withStore) throws Exception {
		return Device.launch(new Intent(Intent.ACTION_MAIN), withStore).get();
	}

	private static void buy(WebMediatorActivity activity, String sku) throws Exception {
		activity.requestBilling(sku);
		// settle lets the buy request finish before answerPurchaseScreen looks for the screen it
		// opened; that step returns at once when no screen was opened or there is no store.
		Device.settle();
		Device.answerPurchaseScreen(activity);
	}

	private static void restore(WebMediatorActivity activity) throws Exception {
		activity.checkUnconsumedPurchases();
		Device.settle();
	}

	private static List<String> unity() {
		return Device.logged("Unity");
	}

	/** The data array of the last AndroidPurchaseSignData message, with its signatures lined up. */
	private static JSONArray[] lastSignData() throws Exception {
		// The message has the form CommonObject.AndroidPurchaseSignData({...}); cutting the prefix
		// and the closing parenthesis leaves the JSON object with its data and signatures arrays.
		String line = unity().get(unity().size() - 1);
		String prefix = "CommonObject.AndroidPurchaseSignData(";
		assertTrue(line, line.startsWith(prefix));
		JSONObject sent = new JSONObject(line.substring(prefix.length(), line.length() - 1));
		return new JSONArray[] {sent.getJSONArray("data"), sent.getJSONArray("signatures")};
	}

	@Test
	public void withoutAStoreBillingIsNotUsable() throws Exception {
		WebMediatorActivity activity = launch(false);
		buy(activity, "gem100");
		restore(activity);
		// Both the buy and the restore report billing as unusable, and nothing else is sent.
		assertEquals(Collections.nCopies(2, "CommonObject.AndroidIABv3NotUsable()"), unity());
	}

	@Test
	public void anUnpaidBuyEndsWithNothingOwned() throws Exception {
		WebMediatorActivity activity = launch(true);
		buy(activity, "gem100");
		// The unpaid buy sends no message at all, and the restore after it lists zero owned
		// purchases.
		assertEquals(Collections.emptyList(), unity());
		restore(activity);
		assertEquals(0, lastSignData()[0].length());
	}

	@Test
	public void aPaidBuySendsItsSignedDataAndIsOwnedUntilConsumed() throws Exception {
		WebMediatorActivity activity = launch(true);
		Device.store.pay("gem100");
		buy(activity, "gem100");
		JSONArray[] bought = lastSignData();
		assertEquals("gem100", new JSONObject(bought[0].getString(0)).getString("productId"));
		assertTrue(bought[1].getString(0).length() > 0);

		Device.store.pay("gem100");
		buy(activity, "gem100");
		// The second Unity message, coming after the first buy's sign data.
		assertEquals("CommonObject.AndroidItemAlreadyOwned()", unity().get(1));

		Device.store.pay("gem500");
		buy(activity, "gem500");
		restore(activity);
		JSONArray[] owned = lastSignData();
		assertEquals(2, owned[0].length());
		assertEquals(bought[0].getString(0), owned[0].getString(0));
		assertEquals(bought[1].getString(0), owned[1].getString(0));

		// The argument is cut short and is not valid JSON, so nothing is consumed and both
		// purchases stay owned.
		activity.consumePurchase("[\"" + owned[0].getString(1).replace("\"", "\\\"") + "\", 5");
		Device.settle();
		restore(activity);
		assertEquals(2, lastSignData()[0].length());

		// A proper JSON array holding both purchase data strings consumes both.
		activity.consumePurchase(new JSONArray(Arrays.asList(owned[0].getString(0), owned[0].getString(1))).toString());
		Device.settle();
		restore(activity);
		assertEquals(0, lastSignData()[0].length());
	}
}
