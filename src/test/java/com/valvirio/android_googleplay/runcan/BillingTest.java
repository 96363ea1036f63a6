/*
 * Runs UnityActivity's billing calls under Robolectric against an InAppBillingService registered
 * for Play's billing bind intent. It checks the messages the activity sends to the game, recorded
 * in UnityPlayer.messages as "Object.Method(text)" strings for the target set in setUp. Each test
 * registers a store, then init sets the product list, starts the purchase system and idles the
 * main looper, so the connection and the posted queries finish before the asserts. PaidStore
 * overrides owned purchases and consumption; the plain InAppBillingService is used with products
 * added through addProduct.
 */
package com.valvirio.android_googleplay.runcan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Google Play billing as the game calls it, with the store's stand-in or a test's paid store. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	/**
	 * The fields Purchase reads: productId coin_100, purchaseToken token-1 and developerPayload
	 * player-9, which the tests read back through the activity.
	 */
	static final String COIN_JSON = "{\"productId\":\"coin_100\",\"purchaseToken\":\"token-1\",\"developerPayload\":\"player-9\"}";

	/** Paid, for the tests alone: owns coin_100 and consumes it. */
	static class PaidStore extends InAppBillingService {
		/**
		 * Returned as RESPONSE_CODE by getPurchases; a test sets it non-zero to make the inventory
		 * query fail.
		 */
		int ownedResponse = 0;

		PaidStore(Context context) {
			super(context);
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle reply = new Bundle();
			reply.putInt("RESPONSE_CODE", ownedResponse);
			reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Collections.singletonList("coin_100")));
			// One owned purchase, with its data and signature at index 0 of their lists, as
			// IabHelper pairs them.
			reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Collections.singletonList(COIN_JSON)));
			reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.singletonList("sig-1")));
			return reply;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// Only COIN_JSON's token gets 0; any other token gets 8, which IabResult.isSuccess
			// counts as failure.
			return "token-1".equals(purchaseToken) ? 0 : 8;
		}
	}

	Application app;
	ActivityController<UnityActivity> controller;
	UnityActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// These static fields outlive each test in the same JVM, so they are reset here.
		UnityPlayer.messages.clear();
		UnityActivity.m_productlist = null;
		controller = Robolectric.buildActivity(UnityActivity.class).setup();
		activity = controller.get();
		activity.setPurchaseEndCallToUnityMethod("Shop", "OnBilling");
	}

	void register(InAppBillingService store) {
		// Makes bindService hand this store's binder to a connection for an intent with the same
		// action and package that IabHelper.startSetup builds.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
	}

	void init(String products) {
		activity.setPurchaseList(products);
		activity.initPurchaseSystem();
		// Runs the service connection and any posted work before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setupQueuesTheOwnedPurchasesOfListedProducts() {
		PaidStore store = new PaidStore(app);
		register(store);
		init("gem_10");
		// With only gem_10 listed, setup sends WaitEnd and queues nothing, even though the store
		// owns coin_100.
		assertEquals(Arrays.asList("Shop.OnBilling(WaitEnd:)"), UnityPlayer.messages);
		assertTrue(activity.isPurchaseDataEmpty());

		activity.setPurchaseList("gem_10,coin_100");
		activity.getPurchaseInventory();
		shadowOf(Looper.getMainLooper()).idle();
		// Once coin_100 is listed, a fresh inventory query queues it. getPurchaseData takes it off
		// the queue, so the queue is empty afterwards and the next read gives null.
		assertFalse(activity.isPurchaseDataEmpty());
		assertEquals("coin_100", activity.getPurchasePrice(activity.getPurchaseData()));
		assertTrue(activity.isPurchaseDataEmpty());
		assertNull(activity.getPurchaseData());

		// With a non-zero owned response nothing is queued, but the query still ends with one more
		// WaitEnd, the third message.
		store.ownedResponse = 6;
		activity.getPurchaseInventory();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isPurchaseDataEmpty());
		assertEquals(3, UnityPlayer.messages.size());
		assertEquals("Shop.OnBilling(WaitEnd:)", UnityPlayer.messages.get(2));
	}

	@Test
	public void aFailedSetupStillEndsTheWait() {
		// bindService then returns false, taking startSetup's synchronous failure branch; the game
		// still gets WaitEnd.
		shadowOf(app).declareActionUnbindable(BIND);
		init("coin_100");
		assertEquals(Arrays.asList("Shop.OnBilling(WaitEnd:)"), UnityPlayer.messages);
	}

	@Test
	public void pricesComeFromTheStoreAndRebuildTheProductList() {
		InAppBillingService store = new InAppBillingService(app);
		store.addProduct("coin_100", "$0.99", "USD");
		register(store);
		// The store lists coin_100 only, so gem_10 has no details and its price is an empty
		// string.
		init("coin_100,gem_10");

		assertEquals("$0.99", activity.getPriceCode("coin_100"));
		assertEquals("USD", activity.getCurrencyCode("coin_100"));
		assertEquals("", activity.getPriceCode("gem_10"));
		// setPurchanseList returns the cached details string and leaves m_productlist with only
		// the products that have details.
		assertEquals("coin_100,$0.99,USD", activity.setPurchanseList());
		assertArrayEquals(new String[] { "coin_100" }, UnityActivity.m_productlist);
	}

	ShadowActivity.IntentSenderRequest buy() {
		// Robolectric records the intent-sender request instead of showing a purchase screen.
		activity.onPurchase("coin_100", "player-9");
		return shadowOf(activity).getLastIntentSenderRequest();
	}

	@Test
	public void anUnpaidPurchaseIsCanceledAndAPaidOneReachesTheGame() {
		register(new InAppBillingService(app));
		init("coin_100");
		UnityPlayer.messages.clear();

		ShadowActivity.IntentSenderRequest request = buy();
		assertEquals(10001, request.requestCode);
		shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		// A cancel yields PurchaseError then PurchaseCancel and queues nothing.
		assertEquals(Arrays.asList("Shop.OnBilling(PurchaseError:)", "Shop.OnBilling(PurchaseCancel:)"), UnityPlayer.messages);
		assertTrue(activity.isPurchaseDataEmpty());

		UnityPlayer.messages.clear();
		buy();
		// The second buy records the same request code, 10001. A successful answer sends
		// purchaseData, signature and PurchaseSuccess in that order, and queues the purchase.
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK,
				new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", COIN_JSON).putExtra("INAPP_DATA_SIGNATURE", "sig-1"));
		assertEquals(Arrays.asList("Shop.OnBilling(purchaseData:" + COIN_JSON + ")", "Shop.OnBilling(signature:sig-1)", "Shop.OnBilling(PurchaseSuccess:)"), UnityPlayer.messages);
		assertEquals("coin_100", activity.getPurchasePrice(activity.getPurchaseData()));
	}

	@Test
	public void purchaseFieldsAreReadFromItsJson() {
		register(new PaidStore(app));
		init("coin_100");
		// The purchase queued at setup from PaidStore's owned list, handed around as an Object.
		Object purchase = activity.getPurchaseData();

		assertEquals(COIN_JSON, activity.getPurchaseJSON(purchase));
		assertEquals("sig-1", activity.getPurchaseSignature(purchase));
		assertEquals("coin_100", activity.getPurchasePrice(purchase));
		assertEquals("player-9", activity.getPurchaseDeveloperPayload(purchase));
		assertEquals("player-9", activity.getPurchaseDeveloperPayloadToString(COIN_JSON));
		// Text that is not JSON gives null instead of throwing.
		assertNull(activity.getPurchaseDeveloperPayloadToString("not json"));
	}

	@Test
	public void consumeSucceedsOnlyWhenTheStoreConsumed() {
		register(new PaidStore(app));
		init("coin_100");
		Object purchase = activity.getPurchaseData();
		activity.onConsume(purchase);
		shadowOf(Looper.getMainLooper()).idle();
		// Index 1, because index 0 is setup's WaitEnd.
		assertEquals("Shop.OnBilling(ConsumeFinishedSuccess:)", UnityPlayer.messages.get(1));

		// After release, the same purchase consumed through the plain store is expected to fail,
		// giving message 3 after the second WaitEnd.
		activity.exitSystem();
		register(new InAppBillingService(app));
		init("coin_100");
		activity.onConsume(purchase);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Shop.OnBilling(ConsumeFinishedError:)", UnityPlayer.messages.get(3));
	}

	@Test
	public void closingReleasesTheStoreAndSetupWorksAgain() {
		register(new PaidStore(app));
		init("coin_100");
		activity.exitSystem();
		// Closing unbinds once and empties the queue.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertTrue(activity.isPurchaseDataEmpty());

		init("coin_100");
		// The second setup sends a second WaitEnd and queues the owned purchase again.
		assertEquals(2, UnityPlayer.messages.size());
		assertFalse(activity.isPurchaseDataEmpty());
		controller.pause().stop().destroy();
		// Destroying the activity unbinds the second connection and empties the queue too.
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
		assertTrue(activity.isPurchaseDataEmpty());
	}
}
