/*
 * Wraps Play's billing service binder for the game. startSetup binds it and reports
 * isBillingSupported. The other service calls go through mService, so they need setup to have
 * connected first, and dispose unbinds it. queryInventoryAsync and consumeAsync post their binder
 * calls to a main-looper Handler and answer through their listeners. The purchase flow is split:
 * launchPurchaseFlow stores the request code and listener, and the host activity's
 * onActivityResult must pass its result to handleActivityResult. Product details fetched by the
 * inventory query or by the price getters are cached in mSkuDetails, which both kinds of caller
 * share.
 */
package com.example.android.trivialdrivesample.util;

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
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Talks to Google Play's in-app billing service (v3): setup, owned purchases, product details,
 * the purchase flow and consumption. Listeners are called on the main thread.
 */
public class IabHelper {
	/**
	 * Non-negative codes are the service's own. The negative IABHELPER_ codes are made here for
	 * failures around the service call, such as a RemoteException or a reply that cannot be
	 * parsed.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	public static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Sent as the API version argument of every service call.
	 */
	static final int API_VERSION = 3;
	static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	/**
	 * Work posted here runs only after the calling main-thread code returns, so the async methods
	 * return before their binder call is made.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	boolean mDebugLog = false;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	// product id -> the store's details of that product
	Map<String, JSONObject> mSkuDetails = new LinkedHashMap<String, JSONObject>();
	/**
	 * mRequestCode and mPurchaseListener describe the one purchase flow in progress; a second
	 * launch overwrites them.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	/** The key would verify signatures; the game verifies the data and signature itself. */
	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept so the helper holds no Activity, and bindService and
		// unbindService go through the same context.
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	/** Binds Google Play's billing service; the listener hears whether billing v3 is supported. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Kept in a field so dispose can unbind it; its callbacks come later, after bindService
		// has returned true.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// A non-OK code from the service becomes the result's code as is, so the
					// listener sees isFailure with the service's own reason.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 is not available.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				logDebug("Setup finished: " + result);
				// The listener runs only once the binder is connected, so mService is set when it
				// is called.
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// mService is null before the connection and after a disconnect; getSkuDetail
				// checks for that before querying.
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When the bind cannot start, the connection is dropped so dispose skips unbindService.
		// The listener is then called synchronously, inside startSetup, with code 3.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/** Releases the billing service. */
	public void dispose() {
		// With the listener cleared, a purchase answer arriving after dispose makes
		// handleActivityResult return false.
		mPurchaseListener = null;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
	}

	/** Queries the owned purchases, and with querySkuDetails their products' details too. */
	public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		// mService is read when the Runnable runs, not when this method is called.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Inventory inv = new Inventory();
				IabResult result;
				try {
					// A null continuation token asks for the first page of owned in-app purchases.
					Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = getResponseCode(owned);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The data and signature lists are paired by index: signature i belongs to
						// purchase i.
						for (int i = 0; i < data.size(); i++) {
							Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i));
							// addPurchase keys by SKU, so two purchases of one SKU leave only the
							// later one.
							inv.addPurchase(purchase);
							if (querySkuDetails) {
								// Each SKU costs one synchronous binder call. A JSONException
								// there ends the loop with IABHELPER_BAD_RESPONSE, while inv keeps
								// the purchases added so far.
								querySkuDetails(purchase.getSku());
							}
						}
					}
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// The listener gets inv on every path, empty or partly filled when the query
				// failed.
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	/** Opens the store's purchase screen; its answer comes through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			// A synchronous binder call on the caller's thread; extraData is passed to the service
			// together with the SKU.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Both are stored before the screen starts, because its answer reaches only
				// handleActivityResult, which matches on them.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
				// Uses an empty fill-in intent and zero flags; the screen's answer goes to act's
				// onActivityResult under requestCode.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// On this path the listener is not called here; handleActivityResult calls it
				// later.
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (IntentSender.SendIntentException e) {
			// Clearing the listener that was just stored keeps handleActivityResult from answering
			// a flow that never started.
			mPurchaseListener = null;
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Every failure path ends here, with a null purchase.
		listener.onIabPurchaseFinished(result, null);
	}

	/** Takes the purchase screen's answer: true for the purchase flow's request code, else false. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the caller handle its other request codes. It also covers an answer
		// with no flow pending, such as a second delivery or one after dispose.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so one answer is delivered once, and a new flow
		// started by the listener keeps its own listener.
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// A cancel wins over whatever data holds: RESULT_CANCELED with RESPONSE_CODE 1 yields code
		// 1 here without reading the extras.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			// getExtras can be null, which getResponseCode reads as OK.
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
				// Example: RESULT_OK with RESPONSE_CODE 7 gives 7. A resultCode that is neither OK
				// nor canceled, with no RESPONSE_CODE, gives -1006, so a non-OK resultCode never
				// counts as success.
				result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : response, "Problem purchasing item.");
			} else if (purchaseData == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData");
			} else {
				try {
					// The signature may be null; it is kept as given.
					purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		// Returns true even on failure, because the request code belonged to this helper's flow.
		return true;
	}

	/** Asks the store to consume the purchase; the listener hears whether it did. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// The purchase is named to the service only by its token.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
				}
				// The consume listener takes the purchase first, the reverse of the purchase
				// listener's argument order.
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** The store's price of the product, "" where the store lists none. */
	public String getSkuDetailsPrice(String sku) {
		// May make a synchronous binder call on the caller's thread when the SKU is not cached
		// yet.
		return getSkuDetail(sku, "price");
	}

	/** The store's currency code of the product, "" where the store lists none. */
	public String getSkuDetailsCurrencyCode(String sku) {
		return getSkuDetail(sku, "price_currency_code");
	}

	/** "productId,price,currencyCode" of each product whose details are held, joined with commas. */
	public String getSkuDetails() {
		StringBuilder list = new StringBuilder();
		// Products follow LinkedHashMap order, that is, the order they were first cached in.
		// Example: coin_100 at $0.99 in USD gives coin_100,$0.99,USD, and a second product adds
		// three more fields after a comma.
		for (JSONObject details : mSkuDetails.values()) {
			if (list.length() != 0) {
				list.append(",");
			}
			list.append(details.optString("productId")).append(",").append(details.optString("price")).append(",").append(details.optString("price_currency_code"));
		}
		return list.toString();
	}

	String getSkuDetail(String sku, String field) {
		// Only uncached SKUs are queried, and only while bound. A SKU the store does not list
		// stays uncached, so each lookup of it asks the store again.
		if (!mSkuDetails.containsKey(sku) && mService != null) {
			try {
				querySkuDetails(sku);
			} catch (RemoteException | JSONException e) {
				// Failures are only logged; the lookup then falls through to whatever the cache
				// holds.
				logDebug("Error querying details of " + sku + ": " + e);
			}
		}
		JSONObject details = mSkuDetails.get(sku);
		return details == null ? "" : details.optString(field);
	}

	void querySkuDetails(String sku) throws RemoteException, JSONException {
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(sku);
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		// A non-OK reply caches nothing and throws nothing.
		if (getResponseCode(skuDetails) != BILLING_RESPONSE_RESULT_OK) {
			return;
		}
		for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
			JSONObject details = new JSONObject(json);
			// Keyed by the productId in the reply, not by the requested SKU. getString throws
			// JSONException when productId is missing, after earlier entries have been cached.
			mSkuDetails.put(details.getString("productId"), details);
		}
	}

	// Play gives the response code as an int or a long, and leaves it out when it is OK.
	static int getResponseCode(Bundle b) {
		// Reading through Number covers both boxed types; a null Bundle counts the same as an
		// absent key, giving 0.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}
}
