// Stand-in for the Play Store's in-app billing service (API version 3), for the tests and the start
// only: a catalogue its caller fills, and no purchase ever completes. It holds no key and signs nothing.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreStandIn extends IInAppBillingService.Stub {

	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_ALREADY_OWNED = 7;

	private final Context context;
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	private final ArrayList<String> ownedSkus = new ArrayList<String>();
	private final ArrayList<String> ownedData = new ArrayList<String>();
	private final ArrayList<String> ownedSignatures = new ArrayList<String>();

	public PlayStoreStandIn(Context context) {
		this.context = context;
	}

	public void addProduct(String productId, String title, String price, String description) throws JSONException {
		catalogue.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
				.put("price", price).put("title", title).put("description", description));
	}

	/** Only a test's own call makes an item owned; the store never does. */
	public void addOwnedPurchase(String productId, String purchaseJson, String signature) {
		ownedSkus.add(productId);
		ownedData.add(purchaseJson);
		ownedSignatures.add(signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only API version 3 with type inapp answers OK in this stub, unlike the real service,
		// which also answers OK for later API versions and for subs where supported.
		return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(id)) {
				details.add(catalogue.get(id).toString());
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		if (ownedSkus.contains(sku)) {
			result.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
			return result;
		}
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		result.putInt("RESPONSE_CODE", OK);
		result.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", OK);
		// This stub returns every owned item in one reply, ignoring the continuation token and
		// sending no INAPP_CONTINUATION_TOKEN, unlike the real store, which pages long lists.
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(ownedSkus));
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
		return result;
	}
}
