package com.ixrarel.airwings;

import android.content.Context;

import com.ixrarel.airwings.Consts.ResponseCode;

/**
 * Stand-in for the store's billing service. It answers through ResponseHandler as the store would,
 * and unpaid: billing is supported, a restore finds nothing owned, and a purchase request is
 * answered as cancelled by the user. Only a test's own call to setPurchasesPaid makes it answer
 * purchases as paid. Each restore asked for is counted in restoreRequests.
 */
public class BillingService {
	private static boolean purchasesPaid = false;
	public static int restoreRequests;

	public static void setPurchasesPaid(boolean paid) {
		purchasesPaid = paid;
	}

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId),
				purchasesPaid ? ResponseCode.RESULT_OK : ResponseCode.RESULT_USER_CANCELED);
		return true;
	}

	public boolean restoreTransactions() {
		restoreRequests++;
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), ResponseCode.RESULT_OK);
		return true;
	}

	public static class RequestPurchase {
		public final String mProductId;

		public RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public static class RestoreTransactions {
	}
}
