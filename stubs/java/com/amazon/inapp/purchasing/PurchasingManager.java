package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon store's in-app purchasing client. There is no store account here, so no
 * user id is answered, and every purchase request is answered as not paid.
 */
public class PurchasingManager {
	private static PurchasingObserver observer;

	public static void registerObserver(PurchasingObserver newObserver) {
		observer = newObserver;
	}

	public static void initiateGetUserIdRequest() {
	}

	public static void initiatePurchaseRequest(String sku) {
		if (observer != null) {
			observer.onPurchaseResponse(sku, false);
		}
	}
}
