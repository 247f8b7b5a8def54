/*
 * Relays billing results to the observer last passed to register, posting each callback to that
 * observer's handler. Each method copies the static field into a local once, so the null check and
 * the post use the same observer even if register runs between them. When no observer is
 * registered, the result is dropped.
 */
package com.ixrarel.airwings;

import android.content.Context;

import com.ixrarel.airwings.BillingService.RequestPurchase;
import com.ixrarel.airwings.BillingService.RestoreTransactions;
import com.ixrarel.airwings.Consts.PurchaseState;
import com.ixrarel.airwings.Consts.ResponseCode;

/**
 * Hands each billing answer to the registered observer on the observer's handler. A purchase's
 * state change is also recorded in PurchaseDatabase.
 */
public class ResponseHandler {
	/**
	 * Only one observer at a time: register replaces the previous one, and register(null) stops
	 * further deliveries.
	 */
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static void checkBillingSupportedResponse(final boolean supported) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	public static void responseCodeReceived(final RequestPurchase request, final ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	public static void responseCodeReceived(final RestoreTransactions request, final ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}

	public static void purchaseResponse(Context context, final PurchaseState purchaseState,
			final String productId, final long purchaseTime, final String developerPayload) {
		// The database is updated on the calling thread before any post, so the stored row changes
		// even with no observer registered. The quantity passed on is 1 for PURCHASED and 0
		// otherwise.
		PurchaseDatabase db = new PurchaseDatabase(context);
		final int quantity = db.updatePurchase(productId, purchaseState);
		db.close();
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
				}
			});
		}
	}
}
