/*
 * Tests the upgrade store: purchases restored once per install, and the upgrade view's prices,
 * info and Done button. It also covers buying a pack paid or unpaid, purchase states and error
 * codes from the store, the ad removed for owners, and the upgrade-required dialog. Ownership is
 * read from the PrefsAirWings preferences, and BillingService's static paid flag decides whether a
 * purchase ends paid.
 */
package com.ixrarel.airwings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import com.google.ads.AdView;
import com.ixrarel.airwings.BillingService.RequestPurchase;
import com.ixrarel.airwings.Consts.PurchaseState;
import com.ixrarel.airwings.Consts.ResponseCode;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UpgradeStoreTest extends GameTestSupport {

	@After
	public void unpaid() {
		// The paid flag is static, so it is reset after every test to keep a paid purchase from
		// carrying into other tests.
		BillingService.setPurchasesPaid(false);
	}

	boolean owned(String key) {
		return game.getSharedPreferences("PrefsAirWings", Context.MODE_PRIVATE).getBoolean(key, false);
	}

	String button(int id) {
		return ((Button) game.findViewById(id)).getText().toString();
	}

	AlertDialog tap(int id) {
		game.findViewById(id).performClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void purchasesAreRestoredOnTheFirstRunOnly() {
		// restoreRequests is a static count, so it is compared against its value before start. The
		// first start sets DB_INITIALIZED and asks once; the second start sees the stored flag and
		// asks no more.
		int restores = BillingService.restoreRequests;
		start();
		assertEquals(restores + 1, BillingService.restoreRequests);
		assertTrue(game.getPreferences(Context.MODE_PRIVATE).getBoolean(AirWings.DB_INITIALIZED, false));
		start();
		assertEquals(restores + 1, BillingService.restoreRequests);
	}

	@Test
	public void upgradeViewShowsPricesAndDescriptionsAndDoneReturns() throws Exception {
		// Level Pack 1 is marked owned before launch, so its button reads Purchased while the
		// plane packs show the price.
		RuntimeEnvironment.getApplication().getSharedPreferences("PrefsAirWings", 0).edit().putBoolean(AirWings.PREFS_UPGRADE_LEVEL1, true).commit();
		start();
		engine("switchToUpgradeView");
		assertEquals(View.VISIBLE, visibility(R.id.upgradeView));
		assertEquals("$0.99", button(R.id.upgradeBtnPlanePack1));
		assertEquals("$0.99", button(R.id.upgradeBtnPlanePack2));
		assertEquals("Purchased", button(R.id.upgradeBtnLevelsPack1));
		// The info button opens an alert with the pack's description; Done then returns to the
		// main view and logs doneUpgrade.
		AlertDialog info = tap(R.id.upgradeInfoBtnPlanePack2);
		assertEquals("Plane Pack 2 adds more new planes to fly in every level.", shadowOf(info).getMessage());
		withText(game.findViewById(R.id.upgradeView), "Done").performClick();
		idle();
		assertEquals(View.GONE, visibility(R.id.upgradeView));
		assertEquals(View.VISIBLE, visibility(R.id.mainView));
		assertEquals(Arrays.asList("doneUpgrade"), ShadowAirWingsLib.calls);
	}

	@Test
	public void anUnpaidPurchaseLeavesThePackUnowned() throws Exception {
		start();
		engine("switchToUpgradeView");
		AlertDialog confirm = tap(R.id.upgradeBtnPlanePack1);
		// Confirming while purchases are unpaid ends in a cancelled toast, and the pack stays
		// unowned at its price.
		assertEquals("Buy Plane Pack 1 for $0.99?", shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Purchase of Plane Pack 1 Cancelled.", ShadowToast.getTextOfLatestToast());
		assertFalse(game.planePack1.getPurchased());
		assertEquals("$0.99", button(R.id.upgradeBtnPlanePack1));
	}

	@Test
	public void aPaidPurchaseOwnsThePack() throws Exception {
		start();
		engine("switchToUpgradeView");
		// Set after the view opens but before the purchase. A paid purchase stores ownership and
		// relabels the button, and a second tap says the pack is already owned.
		BillingService.setPurchasesPaid(true);
		tap(R.id.upgradeBtnPlanePack2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Plane Pack 2 Purchased, Thank you", ShadowToast.getTextOfLatestToast());
		assertTrue(owned(AirWings.PREFS_UPGRADE_PLANE2));
		assertEquals("Purchased", button(R.id.upgradeBtnPlanePack2));
		assertEquals("You have already purchased Plane Pack 2.", shadowOf(tap(R.id.upgradeBtnPlanePack2)).getMessage());
	}

	@Test
	public void aPurchasedStateFromTheStoreIsRecordedAndMarksThePack() throws Exception {
		start();
		// A PURCHASED state is stored in preferences, shown as restored and written to the
		// purchase database under the product id; REFUNDED for the same id removes that row.
		ResponseHandler.purchaseResponse(game, PurchaseState.PURCHASED, "com.ixrarel.airwings.level1", 0, null);
		idle();
		assertTrue(owned(AirWings.PREFS_UPGRADE_LEVEL1));
		assertEquals("Level Pack 1 Restored, Thank you", ShadowToast.getTextOfLatestToast());
		try (android.database.Cursor items = game.mPurchaseDatabase.queryAllPurchasedItems()) {
			assertTrue(items.moveToFirst());
			assertEquals("com.ixrarel.airwings.level1", items.getString(items.getColumnIndexOrThrow("_id")));
		}
		ResponseHandler.purchaseResponse(game, PurchaseState.REFUNDED, "com.ixrarel.airwings.level1", 0, null);
		idle();
		try (android.database.Cursor items = game.mPurchaseDatabase.queryAllPurchasedItems()) {
			assertEquals(0, items.getCount());
		}
	}

	@Test
	public void anErrorAnswerFailsThePurchase() {
		start();
		// The pack is marked purchased first, yet after the service-unavailable answer
		// PREFS_UPGRADE_PLANE1 reads false and the connection-failure toast shows.
		game.planePack1.setPurchased(true);
		ResponseHandler.responseCodeReceived(new RequestPurchase("com.ixrarel.airwings.plane1"), ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		idle();
		assertEquals("Purchase of Plane Pack 1 Failed, Please check your connection to Google Play.", ShadowToast.getTextOfLatestToast());
		assertFalse(owned(AirWings.PREFS_UPGRADE_PLANE1));
	}

	boolean hasAd() {
		// Looks for an AdView only among the direct children of mainViewFrame.
		FrameLayout frame = game.findViewById(R.id.mainViewFrame);
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof AdView) return true;
		}
		return false;
	}

	@Test
	public void anOwnedPackTakesTheAdAwayAtTheNextStart() {
		start();
		assertTrue(hasAd());
		// Owning Plane Pack 2 means the next start shows no ad.
		game.planePack2.setPurchased(true);
		start();
		assertFalse(hasAd());
	}

	@Test
	public void upgradeRequiredDialogAsksTheEngine() throws Exception {
		start();
		// No Thanks logs cancelUpgrade; OK logs doUpgrade and opens the upgrade view.
		engine("showUpgradeDialog");
		click(latestDialog(), "No Thanks");
		assertEquals(Arrays.asList("cancelUpgrade"), ShadowAirWingsLib.calls);
		engine("showUpgradeDialog");
		click(latestDialog(), "OK");
		assertEquals(Arrays.asList("cancelUpgrade", "doUpgrade"), ShadowAirWingsLib.calls);
		assertEquals(View.VISIBLE, visibility(R.id.upgradeView));
	}
}
