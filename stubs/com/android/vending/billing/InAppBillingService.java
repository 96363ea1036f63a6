package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's in-app billing service, which is not rebuilt here. It answers unpaid:
 * billing is supported; it lists details only of the products that whoever plays the store adds
 * (none at first); nothing is owned; the buy intent opens the store's purchase screen, whose
 * answer comes from the host (unpaid: canceled); a consume finds the item not owned.
 */
public class InAppBillingService extends IInAppBillingService.Stub {

	static final int RESULT_OK = 0;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, String> details = new HashMap<String, String>();

	public InAppBillingService(Context context) {
		this.context = context;
	}

	/** Lists a product in the store. */
	public void addProduct(String productId, String price, String currencyCode) {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("productId", productId);
		fields.put("type", "inapp");
		fields.put("price", price);
		fields.put("price_currency_code", currencyCode);
		details.put(productId, new JSONObject(fields).toString());
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return RESULT_OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> list = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (details.containsKey(sku)) {
				list.add(details.get(sku));
			}
		}
		Bundle reply = reply(RESULT_OK);
		reply.putStringArrayList("DETAILS_LIST", list);
		return reply;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		Bundle reply = reply(RESULT_OK);
		reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, 0));
		return reply;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle reply = reply(RESULT_OK);
		reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return reply;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle reply(int responseCode) {
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", responseCode);
		return reply;
	}
}
