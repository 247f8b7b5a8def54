package com.ixrarel.airwings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ixrarel.airwings.BillingService.RequestPurchase;
import com.ixrarel.airwings.BillingService.RestoreTransactions;
import com.ixrarel.airwings.Consts.PurchaseState;
import com.ixrarel.airwings.Consts.ResponseCode;

import java.util.HashSet;
import java.util.Set;

public class AirWingsPurchaseObserver extends PurchaseObserver {
    private Activity mActivity = null;
    private Handler mPurchaseObserverHandler = null;
	
	public AirWingsPurchaseObserver(Activity act, Handler handler) {
		super(act, handler);
		mActivity = act;
		mPurchaseObserverHandler = handler;
	}
    
    public void onBillingSupported(boolean supported) {
        if (supported) {
            restoreDatabase();
        } else {
            Toast.makeText(mActivity, "Billing not supported", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only PURCHASED is forwarded, as message 116 with the item id in obj. Other states send
     * nothing.
     */
    public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload) {
    	Message msg = Message.obtain();
    	msg.obj = itemId;
        if (purchaseState == PurchaseState.PURCHASED) {
        	msg.what = 116;
        	mPurchaseObserverHandler.sendMessage(msg);
        }
    }

    /**
     * RESULT_OK maps to 115, user cancel to 113, and every other code to 114. The product id
     * always travels in obj.
     */
    public void onRequestPurchaseResponse(RequestPurchase request,
        ResponseCode responseCode) {
        Log.i(AirWingsLib.TAG, "Got Purchase responseCode = "+responseCode+" for id = "+request.mProductId);
        Message msg = Message.obtain();
        msg.obj = request.mProductId;
        if (responseCode == ResponseCode.RESULT_OK) {
        	msg.what = 115;
        	Log.i(AirWingsLib.TAG, "purchase of "+request.mProductId+" calling handler");
        	mPurchaseObserverHandler.sendMessage(msg);
        } else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
        	msg.what = 113;
            mPurchaseObserverHandler.sendMessage(msg);
        } else {
        	msg.what = 114;
        	mPurchaseObserverHandler.sendMessage(msg);
        }
    }

    public void onRestoreTransactionsResponse(RestoreTransactions request,
            ResponseCode responseCode) {
        // The flag is written only on RESULT_OK, so a failed restore is tried again the next time
        // billing is reported as supported.
        if (responseCode == ResponseCode.RESULT_OK) {
            SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("db_initialized", true);
            edit.commit();
        }
    }

    /**
     * If the database has not been initialized, we send a
     * RESTORE_TRANSACTIONS request to Android Market to get the list of purchased items
     * for this user. This happens if the application has just been installed
     * or the user wiped data. We do not want to do this on every startup, rather, we want to do
     * only when the database needs to be initialized.
     */
    private void restoreDatabase() {
        // This reads the same per-activity preferences file that onRestoreTransactionsResponse
        // writes.
        SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        boolean initialized = prefs.getBoolean("db_initialized", false);
        if (!initialized) {
        	AirWings.instance.mBillingService.restoreTransactions();
        }
    }

    /**
     * Reads the owned items from the database on a background thread.
     */
    private void initializeOwnedItems() {
        new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }

    /**
     * Reads the database and collects the set of owned items.
     */
    private void doInitializeOwnedItems() {
        Cursor cursor = AirWings.instance.mPurchaseDatabase.queryAllPurchasedItems();
        // A null cursor is skipped. Otherwise the finally block closes it even if the "_id" column
        // is missing, and duplicate product ids collapse in the set.
        if (cursor != null) {
        	Set<String> ownedItems = new HashSet<String>();
            try {
                int productIdCol = cursor.getColumnIndexOrThrow("_id");
                while (cursor.moveToNext()) {
                    String productId = cursor.getString(productIdCol);
                    ownedItems.add(productId);
                }
            } finally {
                cursor.close();
            }
        }
    }
}
