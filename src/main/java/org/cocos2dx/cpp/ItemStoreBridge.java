/*
 * Connects a cocos2d-x game to Google Play in-app billing through IabHelper and reports every
 * outcome back to native code. Requests from native code run on the UI thread. They write the item
 * ID and the restore and alert flags into static fields, then either query the inventory or launch
 * a purchase flow. Each result is posted to the GL thread through one of the native callbacks,
 * which read those shared fields, so a new request overwrites what earlier pending callbacks will
 * see. Subscriptions compute an expiry time from the order ID's renewal count and the purchase
 * time. The host activity must forward onActivityResult so purchase flows can finish.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ItemStoreBridge {

	private static final String LOG_TAG = "ItemStore_Test";
	/**
	 * Static state shared by every request and callback. It is set by the constructor and by each
	 * start call, and read later on other threads.
	 */
	private static Cocos2dxActivity mActivity;
	private static String mItemID;
	public static IabHelper mHelper;
	static private Map<String, SkuDetails> mSkuDetailsMap;
	private static boolean mIsRestore;
	private static boolean mIsShowAlert;

	/**
	 * Must run before any static method, because they all use mActivity, mHelper or mSkuDetailsMap
	 * set here.
	 */
	public ItemStoreBridge(Cocos2dxActivity activity) {
		Log.d(LOG_TAG, "Item storeニュー");
		mActivity = activity;
		mSkuDetailsMap = new HashMap<String, SkuDetails>();
		setUpItemStore();
	}

	/**
	 * Setup is asynchronous, and its result is only logged. Calls made before it finishes go to a
	 * helper that is not ready yet.
	 */
	public static void setUpItemStore() {
		Log.d(LOG_TAG, "Item storeセットアップ");
		mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(LOG_TAG, "セットアップ" + result);
				if (!result.isSuccess()) {
					Log.d(LOG_TAG, "バインドに失敗しました。");
				} else {
					Log.d(LOG_TAG, "バインドに成功しました。");
				}
			}
		});
	}

	// 購入リストを作成
	public static void loadingStoreInformation(final String[] itemKeys) {
		// UIスレッドにコールする
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				log("ストアのアイテム情報をローディングする" + mHelper);

				// Copies the array into a list because queryInventoryAsync takes a List, and the
				// finished listener reuses the same list as the keys to store.
				final List<String> additionalSkuList = new ArrayList<String>();
				for (String itemKey: itemKeys) {
					additionalSkuList.add(itemKey);
				}

				// Passing true asks for SKU details along with the owned purchases, which fills
				// the map read by getDescription and getPrice.
				mHelper.queryInventoryAsync(true, additionalSkuList,
						new IabHelper.QueryInventoryFinishedListener() {
							@Override
							public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
								if (result.isFailure()) {
									Log.d(LOG_TAG, "アイテム情報の取得に失敗。");

								} else {
									log("製品の情報を追加" + String.valueOf(additionalSkuList));
									for (String itemSkuId: additionalSkuList) {
										// An existing key is replaced with the newer details.
										mSkuDetailsMap.put(itemSkuId, inventory.getSkuDetails(itemSkuId));
									}
								}
							}
						});
			}
		});
	}
	//アイテムの説明
	public static String getDescription(String itemID) {
		// Returns an empty string until loadingStoreInformation has succeeded for this ID.
		if(!mSkuDetailsMap.containsKey(itemID))
			return "";

		return mSkuDetailsMap.get(itemID).getDescription();
	}
	//アイテムの値段
	public static String getPrice(String itemID) {
		if(!mSkuDetailsMap.containsKey(itemID))
			return "";

		return mSkuDetailsMap.get(itemID).getPrice();
	}

	/**
	 * This no-argument overload only logs, on the calling thread and then on the UI thread.
	 */
	public static void loadingStoreInformation() {
		log("サブスクリプションの購入");

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				log("サブスクリプションのUI購入");


			}
		});
	}

	// nativeに知らせる用
	public static native void didFinishPayment(String productId, boolean isRestore);
	/**
	 * Error codes used below: 5 for a failed query, failed purchase or no subscription support, 6
	 * when the item is already owned, 2 when there is nothing to restore, and 7 when a
	 * subscription has expired.
	 */
	public static native void didHappenedError(String productId,boolean isRestore, int errNo, boolean isShowAlert);
	public static native void didFinishSubscriptionPayment(String productId,boolean isRestore, String expDate);
	public static native void didHappenedSubscriptionError(String productId, boolean isRestore, int errNo, boolean isShowAlert);

	public static void startPurchase(final String itemID, final boolean isRestore, final boolean isConsumable, final boolean isShowAlert) {
		log("購入開せ" + isRestore);
		mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	mItemID = itemID;
            	mIsConsumable = isConsumable;
            	mIsRestore = isRestore;
            	mIsShowAlert = isShowAlert;
        		// Non-consumables are checked for ownership first, so a second purchase becomes
        		// error 6 and a restore succeeds without buying. Consumables go straight to the
        		// purchase flow.
        		if(!mIsConsumable)
        			checkOwn();
        		else
        			purchaseAction();
            }
        });
	}

	public static void startSubscriptionPurchase(final String itemID, final boolean isRestore, final boolean isShowAlert) {
		log("サブスクリプションの購入");

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mItemID = itemID;
				mIsRestore = isRestore;
				mIsShowAlert = isShowAlert;

				log("サブスクリプションの購入");

				// Sends the plain error callback with an empty product ID, not the subscription
				// error callback.
				if(!mHelper.subscriptionsSupported()) {
					mActivity.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							log("サブスクリプションをサポートしていない");
							didHappenedError("", mIsRestore, 5, mIsShowAlert);
						}
					});

					return;
				}

				// 復元の場合は購入せず期限を確認する
				if(isRestore) {
					// A restore never buys anything. It only checks the current purchase's expiry.
					checkExpired(itemID);
					return;
				}

				purchaseSubscription();
			}
		});
	}
	//サブスクリプションの購入
	private static void purchaseSubscription(){
		// The request code must match the one handleActivityResult receives in onActivityResult,
		// or the flow never completes.
		mHelper.launchSubscriptionPurchaseFlow(mActivity, mItemID, REQUEST_CODE_PURCHASE_PREMIUM,
			new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					Log.d(LOG_TAG, "Purchase finished: "+ result.getMessage() + ", purchase: " + purchase);
					// コールバックを行う
					subscriptionCallback(result,purchase);
				}
			});
	}

	private static boolean mIsConsumable;
	/**
	 * Four outcomes: owned and restoring succeeds, owned and buying fails with code 6, not owned
	 * and restoring fails with code 2, and not owned and buying starts the purchase.
	 */
	private static void checkOwn(){
		final List<String> additionalSkuList = new ArrayList<String>();
		additionalSkuList.add(mItemID);

		mHelper.queryInventoryAsync(true, additionalSkuList, new IabHelper.QueryInventoryFinishedListener(){
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isFailure()) {
					Log.d(LOG_TAG, "アイテム情報の取得に失敗。");

					mActivity.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							didHappenedError(mItemID, mIsRestore, 5, mIsShowAlert);
						}
					});
					return;
				}
				Purchase purchase = inventory.getPurchase(mItemID);
				if(purchase != null) {
					if(mIsRestore) {
						mActivity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								didFinishPayment(mItemID, mIsRestore);
							}
						});

					}else{
						// The flag is set before posting, so the native error reports isRestore as
						// true even though the request was a purchase.
						mIsRestore = true;
						mActivity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								log("購入履歴があ");
								didHappenedError(mItemID, mIsRestore, 6, mIsShowAlert);
							}
						});
					}
				}else{
					if(mIsRestore){
						log("リストアしようとしたけど、購入履歴がありません。");
						mActivity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								didHappenedError(mItemID, mIsRestore, 2, mIsShowAlert);
							}
						});
						
					}else{
						purchaseAction();
					}
				}

				Log.d(LOG_TAG, "アイテム情報の取得に成功しました。" + inventory.getAllOwnedSkus());
			}
		});
	}

	// 購入する
	static private void purchaseAction(){
		// The failure path reports an empty product ID. The success path reports the SKU from the
		// returned purchase.
		mHelper.launchPurchaseFlow(mActivity, mItemID, REQUEST_CODE_PURCHASE_PREMIUM,
			new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
					Log.d(LOG_TAG,"成功"+result.isSuccess()+"失敗"+result.isFailure());
					Log.d(LOG_TAG, "Purchase finished: "+ result.getMessage() + ", purchase: " + purchase);
					if(result.isFailure()) {
						Log.d(LOG_TAG,"購入に失敗した");
						mActivity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								didHappenedError("", mIsRestore, 5, mIsShowAlert);
							}
						});
							
					} else {
						if(mIsConsumable) {
							// Consumption runs asynchronously, and its result is only logged.
							// didFinishPayment is posted without waiting for it.
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
							log("消費型なので、アイテムを消費する");
						}else{
							log("非消費型なのでアイテムを消費しない");
						}
						// Captured as a final local so the GL-thread Runnable can read it.
						final Purchase mpurchase = purchase;
						mActivity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								didFinishPayment(mpurchase.getSku(), mIsRestore);
							}
						});
					}
				}
			});
	}

	// 購入の結果を処理する
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns what handleActivityResult returns, which lets the caller tell whether the
		// billing helper handled this result.
		Log.d(LOG_TAG, "購入の結果を取得しています。");
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	// 消費を行う
	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
			new IabHelper.OnConsumeFinishedListener() {
				// Logs the result only. Nothing is reported to native code on either branch.
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					if (result.isSuccess()) {
						Log.d(LOG_TAG, "消費完了しました");
					} else {
						Log.d(LOG_TAG, "消費に失敗しました。");
					}
				}
			};
	/**
	 * After this, mHelper is null, and any later static call that uses it will throw
	 * NullPointerException.
	 */
	public void onDestroy() {
		Log.d(LOG_TAG, "デストロイ");
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}



	// ----------------  サブスクリプションの検証 -----------------------




	public static void verifyReceipt(String subscriptionID){

		// Alerts are always turned off here, while mIsRestore keeps whatever the last request set.
		mItemID = subscriptionID;
		mIsShowAlert = false;

		// 期限をチェックする
		checkExpired(subscriptionID);

	}



	/**
	 * Uses the no-argument query, and the listener takes the purchase for mItemID, not the
	 * subscriptionID parameter.
	 */
	private static void checkExpired(String subscriptionID) {

		mActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {

		    	IabHelper.QueryInventoryFinishedListener mGotInventoryListener
				= new IabHelper.QueryInventoryFinishedListener() {
		        public void onQueryInventoryFinished(IabResult result,Inventory inventory) {

		        	log("期限のリザルト"+result+"inventory"+inventory.getAllPurchases());

		        	for(Purchase pu:inventory.getAllPurchases()) {
		        		log("期限購入履歴"+pu);

		        	}
		        	subscriptionCallback(result,inventory.getPurchase(mItemID));
		        }
				};

		        mHelper.queryInventoryAsync(mGotInventoryListener);

		    }
		});
	}


	/**
	 * Shared by new subscription purchases and expiry checks, so both report the same way: code 5
	 * on failure, code 2 with no purchase, code 7 if expired, otherwise success with the expiry
	 * time.
	 */
	private static void subscriptionCallback(IabResult result, Purchase purchase) {


		if(result.isFailure()) {
			Log.d(LOG_TAG, "アイテム情報の取得に失敗。");


			mActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					didHappenedSubscriptionError(mItemID, mIsRestore, 5, mIsShowAlert);
				}
			});

		}else{
			final Purchase m_purchase = purchase;

			if(m_purchase != null) {

				mActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						String exSt = calculateExpiredDate(m_purchase.getOrderId(), m_purchase.getPurchaseTime());
						// calculateExpiredDate returns an empty string only when the expiry time
						// has already passed.
						if(exSt.equals("")){
							didHappenedSubscriptionError(mItemID, mIsRestore, 7, mIsShowAlert); // 期限切れ
						} else {
							didFinishSubscriptionPayment(m_purchase.getSku(), mIsRestore, exSt);
						}
					}
				});

			}else {

				mActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						didHappenedSubscriptionError(mItemID, mIsRestore, 2, mIsShowAlert); // 購入履歴ない
					}
				});

			}

			if(m_purchase != null) {
				log("購入情報を取得→購入している"+ m_purchase.getOriginalJson());
			}
		}
	}


	// 注文IDの更新回数から定期購入の期限を計算する。期限切れなら空文字を返す
	private static String calculateExpiredDate(String orderID, long purchaseDate) {
		// Expiry equals the purchase time plus renewal count plus 2 days, or plus 1 day if never
		// renewed. The result is the expiry in epoch milliseconds as a string, or an empty string
		// if it is past.
		log("これから期限を計算します。オーダーIDは"+orderID+"購入日は"+purchaseDate);

		String expiredDate = "";

		Calendar c = Calendar.getInstance();
		long nowUnix = c.getTimeInMillis();

		c.setTimeInMillis(purchaseDate);

		// Renewed order IDs end in ".." followed by a count. For example, "12999..3" splits into
		// ["12999","3"], giving a count of 3, so 5 days are added.
		if(orderID.contains("..")){
			String[] orderStArray = orderID.split("\\.\\.");

			String updateCountSt = orderStArray[orderStArray.length-1];
			// If the last segment is not a number, Integer.valueOf throws NumberFormatException,
			// which is not caught here.
			int updateCount = Integer.valueOf(updateCountSt);

			log(updateCountSt + "[" + updateCount + "]回の更新を経験している");

			c.add(Calendar.DATE, updateCount+2);

		} else {
			log("更新を経験していない");

			// An order ID without ".." adds one day. A purchase at day 0 12:00 therefore expires
			// at day 1 12:00.
			c.add(Calendar.DATE, 1);
		}

		// These fields only feed the log line below. The result uses the millisecond value.
		int year 	= c.get(Calendar.YEAR);
		int month 	= c.get(Calendar.MONTH)+1;
		int day 	= c.get(Calendar.DATE);
		int hour 	= c.get(Calendar.HOUR_OF_DAY);
		int minute 	= c.get(Calendar.MINUTE);
		int second 	= c.get(Calendar.SECOND);

		log(purchaseDate + "期限時間を取得するよ"+ year+"年"+ month +"月"+day +"日"+ hour +"時"+ minute +"分"+ second +"秒");

		long expDate = c.getTimeInMillis();

		log("定期購入の期限は"+ expDate + "本日は"+ nowUnix);


		// 期限が過ぎていないかチェック
		if (nowUnix <= expDate){
			expiredDate = String.valueOf(expDate);
		}


		return expiredDate;

	}



	// ロギング
	private static void log(String logText) {
		Log.d(LOG_TAG, logText);
	}



	// 定数部
	private static int REQUEST_CODE_PURCHASE_PREMIUM = 10001;

	private static String base64EncodedPublicKey="YOUR_BASE64_ENCODED_PUBLIC_KEY";
}
