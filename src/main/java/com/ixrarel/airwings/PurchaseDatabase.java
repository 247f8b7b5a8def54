/*
 * Keeps the product ids the user owns in a one-table SQLite database, one row per id.
 * updatePurchase adds or removes a row for each purchase state change, and queryAllPurchasedItems
 * reads every row back. Both open the database through the shared helper, which creates the table
 * on first use, and close releases it.
 */
package com.ixrarel.airwings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixrarel.airwings.Consts.PurchaseState;

/**
 * The items this user owns, one row per product id in column _id.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
	/**
	 * Package-visible; as a TEXT primary key it allows each product id at most once.
	 */
	static final String PURCHASED_PRODUCT_ID_COL = "_id";

	private final SQLiteOpenHelper mDatabaseHelper;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
						+ PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * A purchase adds the item and a cancel or refund removes it. Returns how many the user now
	 * owns, 1 or 0.
	 */
	public int updatePurchase(String productId, PurchaseState purchaseState) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		if (purchaseState == PurchaseState.PURCHASED) {
			ContentValues values = new ContentValues();
			values.put(PURCHASED_PRODUCT_ID_COL, productId);
			// replace is used instead of insert, so a second PURCHASED for the same id overwrites
			// its row rather than failing on the primary key, and the result stays 1.
			db.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
			return 1;
		}
		// Every other state, CANCELED, REFUNDED or a null state, deletes the row. Deleting an id
		// that isn't stored changes nothing and still returns 0.
		db.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?", new String[] { productId });
		return 0;
	}

	public Cursor queryAllPurchasedItems() {
		return mDatabaseHelper.getReadableDatabase().query(PURCHASED_ITEMS_TABLE_NAME, null, null, null, null, null, null);
	}

	public void close() {
		mDatabaseHelper.close();
	}
}
