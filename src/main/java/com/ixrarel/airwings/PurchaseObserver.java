/*
 * Base class for whatever receives billing results: a subclass implements the four callbacks, and
 * ResponseHandler posts each call to mHandler so they run on that handler's thread. The activity
 * argument is not kept.
 */
package com.ixrarel.airwings;

import android.app.Activity;
import android.os.Handler;

import com.ixrarel.airwings.BillingService.RequestPurchase;
import com.ixrarel.airwings.BillingService.RestoreTransactions;
import com.ixrarel.airwings.Consts.PurchaseState;
import com.ixrarel.airwings.Consts.ResponseCode;

/**
 * Receives the billing answers that ResponseHandler hands on, each run on the observer's handler.
 */
public abstract class PurchaseObserver {
	/**
	 * Package-visible so ResponseHandler can post to it directly.
	 */
	final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);
}
