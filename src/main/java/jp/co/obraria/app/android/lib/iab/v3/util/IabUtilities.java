/*
 * Wraps an in-app billing helper in a process-wide singleton that reads a public key and request
 * code from string resources, starts the helper's setup asynchronously, and passes billing
 * outcomes to the registered listeners. initialize must run first, because buyItem launches a
 * purchase flow only after setup has succeeded and otherwise reports a failure at once. The host
 * activity forwards its activity results to handleIAPResult so the helper can complete a purchase
 * and fire its callback. queryUnfinishedItems and finishTransaction each query the inventory;
 * finishTransaction then consumes the purchase for one sku. dispose drops the helper, the context
 * and the singleton itself.
 */
package jp.co.obraria.app.android.lib.iab.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * @desc
 * need to add string fields to strings.xml and replace the "xxx" in it.
 * <resources>
 *   <string name="iab_base64EncodedPublicKey">xxx</string>
 *	 <string name="iab_RC_REQUEST">xxx</string>
 *	</resources>
 */
public class IabUtilities {
	private static String TAG = "IabUtilities";
	private static IabUtilities instance;
	public static String PURCHASE_FINISHED = "onIabPurchaseFinished()";
	private Context mContext;
	/**
	 * Set to true only by the setup callback, after setup succeeds while the helper still exists;
	 * buyItem refuses to launch a purchase until then.
	 */
	private boolean isSetupFinished = false;
	private IabHelper mHelper;
	/**
	 * Listeners are called in the order they were added. A listener added twice is called twice,
	 * and this class has no method that removes one.
	 */
	private ArrayList<OnResultReturnedListener> mListnerArray = new ArrayList<OnResultReturnedListener>();
	private boolean isDebugMode = false;

	private String mCurrentDeveloperPayload;
	/**
	 * Static, so it survives dispose. The same value launches the purchase flow and lets
	 * handleIAPResult recognise a cancelled purchase.
	 */
	private static int RC_REQUEST;

	// need to add string fields
	private String mPublicKey;

	private IabUtilities() {

	}

	public void addResultReturnedListener(OnResultReturnedListener listener) {
		DLog("addResultReturnedListener()");

		mListnerArray.add(listener);
	}

	/**
	 * Synchronized so that two threads cannot both see null and create two separate instances.
	 */
	public synchronized static IabUtilities getInstance() {
		if (instance == null) {
			instance = new IabUtilities();
		}
		return instance;
	}

	public boolean isInitialized() {
		DLog("isInitialized()");

		return isSetupFinished;
	}

	public synchronized void initialize(Context context) {
		DLog("initialize()");

		// Keeps the application context rather than the caller's, so the long-lived singleton does
		// not hold on to an activity.
		mContext = context.getApplicationContext();

		// get the base64EncodedPublicKey from strings.xml
		try {
			Resources r = context.getResources();
			mPublicKey = context.getString(r.getIdentifier("iab_base64EncodedPublicKey", "string", context.getPackageName()));
			RC_REQUEST = Integer.parseInt(context.getString(r.getIdentifier("iab_RC_REQUEST", "string", context.getPackageName())));
		} catch (Exception e) {
			// A missing resource or a number that does not parse is only printed. Setup then
			// continues with whatever values were already assigned.
			e.printStackTrace();
		}

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(mContext, mPublicKey);

		// start initialize async
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) {
					return;
				}

				isSetupFinished = true;
			}
		});
	}

	public void dispose() {
		DLog("dispose()");

		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		}

		mHelper = null;
		mContext = null;

		// The next getInstance call builds a new object with an empty listener list and
		// isSetupFinished false.
		instance = null;
	}

	/**
	 * Returns false when there is no helper, when the helper does not claim the result, or when a
	 * claimed result is a cancel for RC_REQUEST. For example, requestCode equal to RC_REQUEST with
	 * Activity.RESULT_CANCELED gives false, while an OK result gives true.
	 */
	public boolean handleIAPResult(int requestCode, int resultCode, Intent data) {
		DLog("handleIAPResult() requestCode = " + requestCode + "resultCode = " + resultCode);

		if (mHelper == null) {
			return false;
		}

		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			return false;
		} else {
			if (resultCode == Activity.RESULT_CANCELED && requestCode == RC_REQUEST) {
				return false;
			} else {
				return true;
			}
		}
	}

	private void notifyBuyResult(String sku, int billingResponseCode) {
		DLog("notifyBuyResult() sku = " + sku + " billingResponseCode = " + billingResponseCode);

		for (int i = 0; i < mListnerArray.size(); i++) {
			// Code 7 leads to onPurchaseAlreadyOwned. Every other code, including the 6 that
			// buyItem sends, leads to onPurchaseFailed with the sku.
			if (billingResponseCode == 7) {
				// purchase failed because the item is already owned
				mListnerArray.get(i).onPurchaseAlreadyOwned(sku);
			} else {
				mListnerArray.get(i).onPurchaseFailed(sku);
			}
		}
	}

	public void buyItem(Activity activity, final String sku, String developerPayload) {
		DLog("buyItem() sku = " + sku + " payload = " + developerPayload);

		// The payload is stored before the setup check, so it is recorded even for a purchase that
		// is refused.
		mCurrentDeveloperPayload = developerPayload;
		if (!isSetupFinished) {
			notifyBuyResult(sku, 6);
			return;
		}

		try {
			mHelper.launchPurchaseFlow(activity, sku, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					DLog("onIabPurchaseFinished() result = " + result + " purchase = " + purchase);

					// Success needs a non-failure result, a purchase state of 0 and at least one
					// listener. With no listeners the else branch runs, and its loop then notifies
					// nobody.
					if (!result.isFailure() && purchase.getPurchaseState() == 0 && mListnerArray != null
							&& mHelper != null && mListnerArray.size() != 0) {
						// send succeedMessage
						for (int i = 0; i < mListnerArray.size(); i++) {
							mListnerArray.get(i).onPurchaseSucceed(purchase, PURCHASE_FINISHED);
						}
					} else {
						// send sku as a parameter rather than message
						notifyBuyResult(sku, result.getResponse());
					}
				}
			}, developerPayload);
		} catch (Exception e) {
			// dispose the helper and report the failure
			try {
				if (mHelper != null) {
					mHelper.dispose();
				}
			} catch (IabHelper.IabAsyncInProgressException e1) {
				e1.printStackTrace();
			} finally {
				// Placed in finally so the listeners hear of the failure even when dispose throws.
				notifyBuyResult(sku, 6);
			}
		}
	}

	public void queryUnfinishedItems() {
		DLog("queryUnfinishedItems()");

		if (mHelper == null) {
			return;
		}

		try {
			mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					DLog("onQueryInventoryFinished() result = " + result + " inventory = " + inventory);

					// With no listeners or no helper, this takes the failure branch. Its loop then
					// runs over the current list, which may be empty.
					if (!result.isFailure() && mHelper != null && mListnerArray != null && mListnerArray.size() != 0) {
						List<Purchase> purchases = inventory.getAllPurchases();
						if (purchases.size() > 0) {
							for (Purchase purchase : purchases) {
								// send parameters
								for (int i = 0; i < mListnerArray.size(); i++) {
									mListnerArray.get(i).onRecoverySucceedWithItems(purchase, PURCHASE_FINISHED);
								}
								// Because of this break, only the first purchase returned by
								// getAllPurchases is reported. An inventory holding two purchases
								// yields one onRecoverySucceedWithItems call per listener.
								break;
							}
						} else {
							for (int i = 0; i < mListnerArray.size(); i++) {
								mListnerArray.get(i).onRecoverySucceedWithNothing();
							}
						}
					} else {
						// failed
						for (int i = 0; i < mListnerArray.size(); i++) {
							mListnerArray.get(i).onRecoveryFailed();
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void finishTransaction(final String sku) {
		DLog("finishTransaction() sku = " + sku);

		if (mHelper == null) {
			return;
		}

		try {
			mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					DLog("onQueryInventoryFinished() result = " + result + " inventory = " + inventory);

					// Returns without consuming anything when no listener is registered.
					if (result.isFailure() || mHelper == null || mListnerArray == null || mListnerArray.size() == 0) {
						return;
					}

					try {
						// consume item
						mHelper.consumeAsync(inventory.getPurchase(sku), new IabHelper.OnConsumeFinishedListener() {
							public void onConsumeFinished(Purchase purchase, IabResult result) {
								// A null result counts as a failure.
								boolean isSucceed = result != null && result.isSuccess();
								for (int i = 0; i < mListnerArray.size(); i++) {
									if (isSucceed) {
										mListnerArray.get(i).onConsumeSucceed(purchase);
									} else {
										mListnerArray.get(i).onConsumeFailed(purchase);
									}
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Map<String, String> getSkuPrice(String sku) throws RemoteException, JSONException {
		DLog("getSkuPrice() sku = " + sku);

		// Exceptions from the helper propagate to the caller unchanged.
		return mHelper.getItemPrice(sku);
	}

	private void DLog(String message) {
		// Messages are logged only when isDebugMode is true.
		if (isDebugMode) {
			Log.d(TAG, message);
		}
	}

	/**
	 * The String passed to the failure and already-owned callbacks is the sku. The success and
	 * recovery callbacks receive PURCHASE_FINISHED.
	 */
	public interface OnResultReturnedListener {
		public void onPurchaseSucceed(Purchase purchase, String message);

		public void onPurchaseFailed(String message);

		public void onPurchaseAlreadyOwned(String message);

		public void onRecoverySucceedWithItems(Purchase purchase, String message);

		public void onRecoverySucceedWithNothing();

		public void onRecoveryFailed();

		public void onConsumeSucceed(Purchase purchase);

		public void onConsumeFailed(Purchase purchase);
	}
}
