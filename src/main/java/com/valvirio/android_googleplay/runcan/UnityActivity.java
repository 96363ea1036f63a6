/*
 * Acts as the Unity player activity that Unity script code calls into for in-app billing, push and
 * local notifications, runtime permissions, the clipboard and device queries, and it reports back
 * to Unity through UnitySendMessage. onCreate and onResume copy launch extras and view-intent data
 * into static fields, and Unity later reads them through plain getters. Billing needs a fixed
 * order. First setPurchaseEndCallToUnityMethod names the Unity receiver, then setPurchaseList or
 * setPurchanseList fills m_productlist, then initPurchaseSystem sets up the helper and queries the
 * inventory. Owned or newly bought purchases are queued in m_tempPurchase, and Unity drains them
 * with getPurchaseData and hands each one back to onConsume. Permission requests keep parallel
 * lists of request codes and grant flags, which onRequestPermissionsResult writes and
 * getRequestPermissionsResult reads.
 */
package com.valvirio.android_googleplay.runcan;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;
import java.util.Vector;

import jp.appAdForce.android.AdManager;

import org.json.JSONException;

public class UnityActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	
	// The helper object
	IabHelper mHelper = null;
	
	/**
	 * Queue of purchases waiting for Unity to collect. The inventory and purchase listeners fill
	 * it, getPurchaseData removes entries from the front, and exitSystem and onDestroy clear it.
	 */
	Vector<Purchase> m_tempPurchase = new Vector<Purchase>();
	
	/**
	 * Cached result of isRootAccountCheck, computed once in onCreate and returned by
	 * isRootAccount.
	 */
	public static boolean rootCheck;
	
	/**
	 * GameObject and method name that every billing UnitySendMessage targets; both stay empty
	 * until setPurchaseEndCallToUnityMethod is called.
	 */
	static String m_unityObjectName = "";
	static String m_unityCallName = "";
	/**
	 * Push registration ID, set in onCreate only when the registrar already holds one;
	 * getDeviceToken returns it.
	 */
	public static String NotificationID = "";
	/**
	 * Value of the "local_id" extra from the launching intent, or 0 when that key is absent.
	 */
	public static int localPushID = 0;
	/**
	 * Selects the alarm ID that onResume schedules: 0 gives 1000 and any other value gives 1001.
	 */
	public static int m_NotificationFlag = 1;
	
	public static String MessageKey = "customkey";
	public static String MessageID = "";
	/**
	 * Full URI string of the last ACTION_VIEW intent seen in onCreate or onResume.
	 */
	public static String SchemeMessage = "";
	
	/**
	 * Product IDs whose owned purchases the inventory listener queues; it stays null until
	 * setPurchaseList or setPurchanseList runs.
	 */
	static String[] m_productlist = null;
	
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;
	
	// Debug tag, for logging
	static final String TAG = "Unity";
	
	// ログ出力用のメソッドです（現在は何も出力しません）.
	public static void TempLogi(String tag, String str) {
	}
	
	// ログ出力用のメソッドです（現在は何も出力しません）.
	public static void TempLogd(String tag, String str) {
	}
	
	// ログ出力用のメソッドです（現在は何も出力しません）.
	public static void TempLogw(String tag, String str) {
	}
	
	// ログ出力用のメソッドです（現在は何も出力しません）.
	public static void TempLoge(String tag, String str) {
	}
	
	UnityPlayer unityPlayer;
	
	public Activity getActivity() {
		return this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TempLogd(TAG, "onCreate Activity.");
		
		// The root probe runs first, so isRootAccount and isAccount can answer from the cached
		// flag.
		rootCheck = isRootAccountCheck();
		
		// デバイスが端末にインストールできるかを確認します（GCM利用可能環境か？ or 開発環境か？）
		GCMRegistrar.checkDevice(getApplicationContext());
		
		// 必須要件を満たしているかチェック（Manifestの確認とか）
		GCMRegistrar.checkManifest(getApplicationContext());
		
		// デバイスが既に登録済みの場合は、IDを取得しておきます
		final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
		
		// With no stored ID, registration is started and NotificationID is left unchanged here;
		// with a stored ID, the ID is exposed at once.
		if (TextUtils.isEmpty(regId)) {
			GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
		} else {
			NotificationID = regId;
		}
		
		Intent i = getIntent();
		if (i != null) {
			Bundle b = i.getExtras();
			if (b != null) {
				// A missing key yields "" and a missing local_id yields 0; with no extras at all,
				// both static fields keep their previous values.
				MessageID = b.getString(MessageKey, "");
				localPushID = b.getInt("local_id", 0);
			}
			
			String action = i.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				Uri uri = i.getData();
				SchemeMessage = uri.toString();
			}
			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		TempLogd(TAG, "onResume.");
		
		// The re-engagement conversion is sent on every resume with the current intent, which
		// onNewIntent may have replaced.
		AdManager ad = new AdManager(this);
		
		// アプリを一時休止/再起動させた後もトラッキングするには、AdManagerクラスのインスタンスを作成してから下記のメソッドを呼び出します。
		// 引数にはintentを渡します。
		ad.sendReengagementConversion(getIntent());
		
		// Every resume schedules an alarm with a delay of 0, so the receiver fires right away with
		// ID 1000 or 1001. FLAG_CANCEL_CURRENT in setNotification replaces any pending alarm with
		// the same ID.
		if (m_NotificationFlag == 0) {
			setNotification(1000, 0, "");
		} else {
			setNotification(1001, 0, "");
		}
		
		// Repeats the VIEW check so that a URI delivered through onNewIntent is also captured.
		Intent i = getIntent();
		if (i != null) {
			
			String action = i.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				Uri uri = i.getData();
				SchemeMessage = uri.toString();
			}
			
		}
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		TempLogd(TAG, "onNewIntent.");
		super.onNewIntent(intent);
		
		// Replaces the stored intent so the next onResume reads the new intent rather than the
		// launch intent.
		setIntent(intent);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * デバイスにアカウントを取得できるか
	 */
	public boolean isAccount() {
		// Every branch returns the cached root flag; the accounts are read only to log them.
		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccounts();
		
		if (accounts == null) {
			return isRootAccount();
		} else if (accounts.length == 0) {
			return isRootAccount();
		}
		for (int i = 0; i < accounts.length; i++) {
			TempLogi("Accounts", accounts[i].name + " : " + accounts[i].type);
		}
		return isRootAccount();
	}
	
	/**
	 * デバイスにRootedを取得できるか
	 */
	public boolean isRootAccount() {
		return rootCheck;
	}
	
	/**
	 * デバイスにRootedを取得できるか
	 */
	public boolean isRootAccountCheck() {
		// Returns true when starting an "su" process succeeds and false when exec throws
		// IOException. The started process is destroyed right away.
		boolean retF = true;
		
		try {
			
			Process process = Runtime.getRuntime().exec("su");
			process.destroy();
			
		} catch (IOException e) {
			
			retF = false;
		}
		
		return retF;
	}
	
	/*------Billing-処理------*/
	/**
	 * 課金システムの初期設定を行います.
	 * <pre>
	 * 本メソッドの実行後に本システムを使用した課金処理が行えるように
	 * なります.
	 * 事前にstartSetupを呼び出し、IAPシステムを初期化します.
	 * 初期化が完了すると、事前に指定したアイテムリストの問い合わせを行い
	 * 結果をUnityへ通知します.
	 * </pre>
	 */
	public void initPurchaseSystem() {
		// Repeated calls do nothing while a helper exists; exitSystem or onDestroy must null
		// mHelper before setup can run again.
		if (mHelper != null) {
			return;
		}
		
		// Create the helper, passing it our context and the public key to verify signatures with
		TempLogd(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, "nodata");
		
		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(false);
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		TempLogd(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				TempLogd(TAG, "Setup finished.");
				
				// Both this failure path and the inventory listener end with "WaitEnd:", so Unity
				// can stop waiting whatever the outcome.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					UnityPlayer.UnitySendMessage(m_unityObjectName, m_unityCallName, "WaitEnd:");
					return;
				}
				
				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				TempLogd(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(false, createQueryInventoryFinishedListener());
			}
		});
	}
	
	/**
	 * Disposes the helper and nulls it even when dispose throws IllegalArgumentException, so
	 * initPurchaseSystem can run again; queued purchases are dropped.
	 */
	public void exitSystem() {
		try {
			if (mHelper != null) {
				mHelper.dispose();
			}
			mHelper = null;
			
		} catch (IllegalArgumentException e) {
			mHelper = null;
		}
		m_tempPurchase.clear();
	}
	
	public void setPurchaseList(String listData) {
		
		TempLogi(TAG, "setPurchaseList:" + listData);
		
		// Expects a comma-separated ID list: "a,b,c" gives three entries. Split with limit 0 drops
		// trailing empty strings, so "a,b," gives two.
		m_productlist = listData.split(",", 0);
		
		for (int i = 0; i < m_productlist.length; i++) {
			TempLogi(TAG, i + ":" + m_productlist[i]);
		}
	}
	
	// プロダクトIDを元にローカライズされた価格を返します（通貨記号付き）
	public String getPriceCode(String productID) {
		String PriceCode = "";
		// Returns "" when billing has not been set up.
		if (mHelper != null) {
			PriceCode = mHelper.getSkuDetailsPrice(productID);
		}
		
		return PriceCode;
	}
	
	// プロダクトIDを元に通貨記号を返します（同一プロダクトIDの値段のチェックに使用します）
	public String getCurrencyCode(String productID) {
		String CurrencyCode = "";
		if (mHelper != null) {
			CurrencyCode = mHelper.getSkuDetailsCurrencyCode(productID);
		}
		
		return CurrencyCode;
	}
	
	public String setPurchanseList() {
		// Reads the helper's SKU details as a flat comma list in groups of three and keeps the
		// first field of each group as a product ID. For example, "p1,x,y,p2,x,y" gives
		// m_productlist {p1, p2}. Needs a non-null mHelper.
		String shoplist = mHelper.getSkuDetails();
		
		TempLogi(TAG, "setPurchanseList():" + shoplist);
		
		// When the details are empty, m_productlist is left as it was.
		if (shoplist.length() != 0) {
			String[] temp_shoplist = shoplist.split(",", 0);
			
			m_productlist = new String[temp_shoplist.length / 3];
			
			int count = 0;
			
			for (int i = 0; i < temp_shoplist.length; i += 3) {
				m_productlist[count] = temp_shoplist[i];
				TempLogi(TAG, count + ":" + m_productlist[count]);
				count++;
			}
			
		}
		
		return shoplist;
	}
	
	public void getPurchaseInventory() {
		// Needs a set-up helper; the listener queues owned products and sends "WaitEnd:", as it
		// does after setup.
		mHelper.queryInventoryAsync(false, createQueryInventoryFinishedListener());
	}
	
	public boolean isPurchaseDataEmpty() {
		
		TempLogi(TAG, "size : " + m_tempPurchase.size() + " isEmpty " + m_tempPurchase.isEmpty());
		
		return m_tempPurchase.isEmpty();
	}
	
	public Object getPurchaseData() {
		
		TempLogi(TAG, "size : " + m_tempPurchase.size() + " isEmpty " + m_tempPurchase.isEmpty());
		
		Purchase data = null;
		
		// Removes and returns the oldest queued purchase, or null when the queue is empty. The
		// Object return type lets Unity pass the value back unchanged to onConsume and the
		// getPurchase accessors.
		if (!m_tempPurchase.isEmpty()) {
			data = m_tempPurchase.get(0);
			
			m_tempPurchase.remove(0);
		}
		return data;
	}
	
	public void setPurchaseEndCallToUnityMethod(String objectName, String functionName) {
		m_unityObjectName = objectName;
		m_unityCallName = functionName;
	}
	
	public void onPurchase(String productId, String DeveloperPayload) {
		
		TempLogi(TAG, "onPurchase:" + productId + " <> " + DeveloperPayload);
		// Needs a set-up helper; the result comes back to onActivityResult with RC_REQUEST.
		mHelper.launchPurchaseFlow(this, productId, RC_REQUEST, createOnIabPurchaseFinishedListener(), DeveloperPayload);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		TempLogd(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		
		// Any exception is caught and logged, including the one thrown by a null mHelper. In that
		// case the result reaches neither Unity nor super.
		try {
			
			TempLogd(TAG, "[onActivityResult] data : " + (data == null));
			TempLogd(TAG, "[onActivityResult] mHelper : " + (mHelper == null));
			
			// Pass on the activity result to the helper for handling
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to in-app
				// billing...
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				//custom result push to messanger.
				if (resultCode == Activity.RESULT_OK) {
					// For a billing result with RESULT_OK, Unity receives three messages in order:
					// the raw purchase JSON, its signature, then "PurchaseSuccess:".
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
					
					UnityPlayer.UnitySendMessage(m_unityObjectName, m_unityCallName, "purchaseData:" + purchaseData);
					UnityPlayer.UnitySendMessage(m_unityObjectName, m_unityCallName, "signature:" + signature);
					UnityPlayer.UnitySendMessage(m_unityObjectName, m_unityCallName, "PurchaseSuccess:");
					
				} else if (resultCode == Activity.RESULT_CANCELED) {
					UnityPlayer.UnitySendMessage(m_unityObjectName, m_unityCallName, "PurchaseCancel:");
				} else {
					// Any result code other than OK or CANCELED is reported as an error.
					UnityPlayer.UnitySendMessage(m_unityObjectName, m_unityCallName, "PurchaseError:");
				}
			}
			
		} catch (Exception e) {
			TempLoge(TAG, e.toString());
		}
	}
	
	public void onConsume(Object object) {
		TempLogd(TAG, "Purchase is Starting consumption.");
		
		// Expects a Purchase from getPurchaseData and consumes it on the UI thread; the outcome
		// reaches Unity as "ConsumeFinishedSuccess:" or "ConsumeFinishedError:".
		final Purchase temp = (Purchase) object;
		
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHelper.consumeAsync(temp, createOnConsumeFinishedListener());
			}
		});
	}
	
	// Callback for when a purchase is finished
	public IabHelper.OnIabPurchaseFinishedListener createOnIabPurchaseFinishedListener() {
		return new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				TempLogd(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
				
				// A failure sends "PurchaseError:". A success sends no message from here and only
				// queues the purchase for getPurchaseData.
				if (result.isFailure()) {
					complain("Error purchasing: " + result);
					
					UnityPlayer.UnitySendMessage(m_unityObjectName, m_unityCallName, "PurchaseError:");
					
					return;
				}
				
				TempLogd(TAG, "Purchase successful.");
				
				m_tempPurchase.add(purchase);
			}
		};
	}
	
	// Called when consumption is complete
	public IabHelper.OnConsumeFinishedListener createOnConsumeFinishedListener() {
		return new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				TempLogd(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
				
				if (result.isSuccess()) {
					UnityPlayer.UnitySendMessage(m_unityObjectName, m_unityCallName, "ConsumeFinishedSuccess:");
					
					TempLogd(TAG, "Consumption successful. Provisioning.");
				} else {
					UnityPlayer.UnitySendMessage(m_unityObjectName, m_unityCallName, "ConsumeFinishedError:");
					complain("Error while consuming: " + result);
				}
				
				TempLogd(TAG, "End consumption flow.");
			}
		};
	}
	
	// Listener that's called when we finish querying the item and subscription lists
	public IabHelper.QueryInventoryFinishedListener createQueryInventoryFinishedListener() {
		return new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				TempLogd(TAG, "Query inventory finished.");
				
				// Is it a failure?
				if (result.isFailure()) {
					complain("Failed to query inventory: " + result);
					
					UnityPlayer.UnitySendMessage(m_unityObjectName, m_unityCallName, "WaitEnd:");
					return;
				}
				
				// Keep owned purchases of the registered products for later retrieval
				if (m_productlist != null) {
					for (int i = 0; i < m_productlist.length; i++) {
						if (inventory.hasPurchase(m_productlist[i])) {
							m_tempPurchase.add(inventory.getPurchase(m_productlist[i]));
						}
					}
				}
				
				// Sent on success as well, so each inventory query ends in exactly one "WaitEnd:".
				UnityPlayer.UnitySendMessage(m_unityObjectName, m_unityCallName, "WaitEnd:");
				
				TempLogd(TAG, "Query inventory was successful.");
			}
		};
	}
	
	// 購入結果から元のJSONを取り出します
	public String getPurchaseJSON(Object object) {
		return ((Purchase) object).getOriginalJson();
	}
	
	// 購入結果から認証用の署名を取り出します
	public String getPurchaseSignature(Object object) {
		return ((Purchase) object).getSignature();
	}
	
	// 購入結果からSKUを取り出します
	public String getPurchasePrice(Object object) {
		return ((Purchase) object).getSku();
	}
	
	// 購入結果から開発者ペイロードを取り出します
	public String getPurchaseDeveloperPayload(Object object) {
		return ((Purchase) object).getDeveloperPayload();
	}
	
	public String getPurchaseDeveloperPayloadToString(String object) {
		
		String devPayload = null;
		
		try {
			// Builds a temporary Purchase from a raw JSON string only to read its developer
			// payload; malformed JSON prints a stack trace and returns null.
			Purchase purchase = new Purchase("inapp",object,"dummey");
			devPayload = purchase.getDeveloperPayload();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return devPayload;
	}
	
	/*------End Billing-処理------*/
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// very important:
		TempLogd(TAG, "Destroying helper.");
		// Disposes the helper, drops queued purchases and nulls mHelper, in the same way as
		// exitSystem.
		if (mHelper != null) {
			mHelper.dispose();
		}
		
		m_tempPurchase.clear();
		
		mHelper = null;
	}
	
	void complain(String message) {
		TempLoge(TAG, "**** TrivialDrive Error: " + message);
	}
	
	void alert(String message) {
	}


	public long getSDCordAvailableSize()
	{
		return getUsableMem(Environment.getExternalStorageDirectory());
	}
	
	
	public static long getUsableMem(File item)
	{
		long size = 0;
		try {
			StatFs statfs = new StatFs(item.getAbsolutePath());
			// Free bytes are the block size times the available blocks. The cast to long comes
			// first so that, for example, 4096 × 3,000,000 = 12,288,000,000 does not overflow int.
			// A path StatFs rejects returns 0.
			size = (long)statfs.getBlockSize() * statfs.getAvailableBlocks();
		} catch (IllegalArgumentException e) {
		}
		
		return size;
	}
	
	public String getMACAddress() 
	{
		return "";
	}
	
	public String getAndroidID()
	{
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public String getUUID()
	{
		// Returns a new random value on every call, so the value is not stable across calls.
		return UUID.randomUUID().toString();
	}
	
	public void debug_Log(String mess)
	{
		System.out.println(mess);
	}
	
	public String getDeviceToken()
	{
		return NotificationID;
	}
	
	public int getLocalPushStart() {
		return localPushID;
	}
	
	public void setNotificationFlag(int flag) {
		
		// Stores the flag and reschedules at once. Values other than 0 and 1 are stored but
		// schedule nothing here; the next onResume treats them like 1.
		m_NotificationFlag = flag;
		
		//更新
		if (m_NotificationFlag == 0) {
			setNotification(1000, 0, "");
		} else if (m_NotificationFlag == 1) {
			setNotification(1001, 0, "");
		}
		
	}
	
	public void setNotification(int id, int afterSeconds, String message) {
		// Schedules a one-shot RTC alarm afterSeconds from now that broadcasts to
		// NotificationReceiver with the message, the id and an empty title. The id is also the
		// PendingIntent request code, so FLAG_CANCEL_CURRENT replaces an earlier alarm with the
		// same id. RTC does not wake the device.
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		final Intent intent = new Intent(this, NotificationReceiver.class);
		intent.putExtra("message", message);
		intent.putExtra("id", id);
		intent.putExtra("app_title", "");
		
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, afterSeconds);
		am.set(AlarmManager.RTC, calendar.getTimeInMillis(), PendingIntent.getBroadcast(this, id,
				intent, PendingIntent.FLAG_CANCEL_CURRENT));
	}
	
	public void removeNotification(int id) {
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		
		final Intent intent = new Intent(this, NotificationReceiver.class);
		try {
			// Matches the scheduled PendingIntent by component and request code, with extras
			// ignored, so cancelling id 1000 removes only that alarm. Failures are ignored.
			am.cancel(PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		} catch (Exception e) {
			
		}
	}

	public void cleanNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears notifications already shown; alarms that are still scheduled stay pending.
		nm.cancelAll();
	}
	
	public String getMessageID() {
		return MessageID;
	}
	
	public String getSchemeMessage()
	{
		return SchemeMessage;
	}
	
	public String getVersionName() {
		// Returns "" if the package lookup fails.
		String result = "";
		PackageManager pm = getApplicationContext().getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(getApplicationContext().getPackageName(), 0);
			result = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public boolean isAppInstalled(final String str) {
		// True when the package manager knows the given package name. A name that is not found
		// gives false quietly; other exceptions print a trace and also give false.
		boolean result = false;
		try {

			getPackageManager().getPackageInfo(str, PackageManager.GET_ACTIVITIES);

			result = true;

		} catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void openURLScheme(final String scheme){
		final Activity activity = this;
		// Opens the URI with ACTION_VIEW on the UI thread; if no app can handle it, the
		// ActivityNotFoundException is ignored.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(scheme));
						activity.startActivity(i);

				} catch (ActivityNotFoundException e) {
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	// クリップボードコピー用メッセージ
	public static String  copyMess="";
	/**
	 * Created on the activity's thread during construction, so it posts to the main looper and
	 * setClipBoard can be called from another thread.
	 */
	private final Handler handler = new Handler();
	public void setClipBoard(String mess)
	{
		
		// The text passes through the static copyMess, so if two calls are made before the post
		// runs, both copy the later text.
		copyMess = mess;
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					cm.setText(copyMess);
				} catch (final Exception e) {
					
				}
			}
		});
	}
	
	public int getAndroidSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Parallel lists: index i of requestIds matches index i of requestResult. Each ID appears
	 * once, because setRequestPermissions reuses an existing slot.
	 */
	ArrayList<Integer> requestIds = new ArrayList<Integer>();
	ArrayList<Boolean> requestResult = new ArrayList<Boolean>();

	public void setRequestPermissions(String set_permission, int request_id) {
		// On API 23 and above, the slot for request_id is reset to false (and added if new) before
		// the system is asked. Below 23 nothing is requested or recorded, so
		// getRequestPermissionsResult returns false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			int chk_id = -1;

			if (requestIds.size() != 0) {

				for (int i = (requestIds.size() - 1); i >= 0; i--) {
					if (requestIds.get(i) == request_id) {
						chk_id = i;
						break;
					}
				}
			}

			if (chk_id == -1) {
				requestIds.add(request_id);
				requestResult.add(false);
			} else {
				requestResult.set(chk_id, false);
			}

			ActivityCompat.requestPermissions(this, new String[] { set_permission }, request_id);
		}
	}

	public boolean getRequestPermissionsResult(int request_id) {
		// Returns false for an unknown ID, for a request still awaiting an answer and for a
		// denial; the value only means "granted" once onRequestPermissionsResult has run.
		if (requestIds.size() != 0) {
			
			for (int i = (requestIds.size() - 1); i >= 0; i--) {
				if (request_id == requestIds.get(i)) {
					return requestResult.get(i);
				}
			}
	
		}
		return false;
	}

	@Override
	@SuppressLint("Override")
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		if (requestIds.size() != 0) {

			for (int i = (requestIds.size() - 1); i >= 0; i--) {
				if (requestCode == requestIds.get(i)) {

					// The slot is marked true only when the first permission was granted. A denial
					// or an empty result leaves the false that setRequestPermissions set.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						requestResult.set(i, true);
					}
					
					break;
				}
			}

		}
	}


}
