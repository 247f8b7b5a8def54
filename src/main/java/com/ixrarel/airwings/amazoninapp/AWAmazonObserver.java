/*
 * Turns each store purchase answer into a Message for the AirWings activity's purchasing handler,
 * with the sku as its obj.
 */
package com.ixrarel.airwings.amazoninapp;

import android.os.Message;

import com.amazon.inapp.purchasing.PurchasingObserver;
import com.ixrarel.airwings.AirWings;

/**
 * Hands the Amazon store's purchase answers to the activity's purchasing handler.
 */
public class AWAmazonObserver implements PurchasingObserver {
	private final AirWings awings;

	public AWAmazonObserver(AirWings airWings) {
		awings = airWings;
	}

	public void onPurchaseResponse(String sku, boolean purchased) {
		Message msg = Message.obtain();
		// Any false answer is reported as cancelled; there is no separate failure code.
		msg.what = purchased ? AirWings.PURCHASESUCCEED : AirWings.PURCHASECANCELLED;
		msg.obj = sku;
		awings.getPurchasingHandler().sendMessage(msg);
	}
}
