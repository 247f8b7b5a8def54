package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon store's observer type (see PurchasingManager).
 */
public interface PurchasingObserver {
	void onPurchaseResponse(String sku, boolean purchased);
}
