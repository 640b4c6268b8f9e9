package com.evvitro.games.brickbreaker;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Profile;
import com.evvitro.games.engine.iap.IAPManager;
import com.evvitro.games.engine.iap.IAPTransaction;
import com.evvitro.games.lib.interop.NSDate;
import com.evvitro.games.lib.skhandler.SKHandler;
import com.evvitro.games.lib.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	/**
	 * GOLD and PRICES go by index: pack i sells at PRICES[i].
	 */
	private static final String[] GOLD = {"10k_0", "25k_0", "40k_0", "100k_0", "250k_0", "500k_0"};
	private static final String[] PRICES = {"$0.99", "$1.99", "$2.99", "$6.99", "$15.99", "$29.99"};

	/**
	 * The shop lists the store's packs; a purchase a person starts is unpaid and grants nothing; paid
	 * purchases (the discounted gold pack and a key pack) grant their gold and keys once and are
	 * consumed; one left unconsumed is granted at the start, another paid while the game was closed
	 * at the next start, and neither again.
	 */
	@Test
	public void shopPurchasesGrantOnceAndUnpaidOnesNothing() {
		for (int i = 0; i < 6; i++) {
			BillingClient.testAddProduct("ancientbricks_gold_" + GOLD[i], BillingClient.ProductType.INAPP, "Gold", "Gold", PRICES[i], "USD");
		}
		// The 40k pack's "_1" variant is the discounted one, at $1.99 against $2.99.
		BillingClient.testAddProduct("ancientbricks_gold_40k_1", BillingClient.ProductType.INAPP, "Gold", "Gold", "$1.99", "USD");
		BillingClient.testAddProduct("ancientbricks_keys_10_0", BillingClient.ProductType.INAPP, "Keys", "Keys", "$0.99", "USD");
		BillingClient.testAddProduct("ancientbricks_keys_30_0", BillingClient.ProductType.INAPP, "Keys", "Keys", "$2.49", "USD");
		// Paid before this start and never consumed
		assertNotNull(BillingClient.testPurchase("ancientbricks_gold_25k_0"));

		final GameDriver driver = new GameDriver().start();
		// 25000 is granted before any tap, and the empty owned list shows the purchase was
		// consumed.
		assertTrue(until(driver, () -> purchased(driver, true) == 25000, 200));
		assertTrue(owned(driver).isEmpty());

		// A discount offer on the 40k pack: the shop asks the store for that pack at its discount
		driver.onGLThread(() -> {
			Profile profile = driver.game().profile;
			profile.currentGoldDiscount = Util.FixedPointMakeNew(2, 1);
			// Stamped with the current time in the profile's time zone, so the discount counts as
			// live.
			profile.lastGoldDiscountLifeTime = NSDate.timeIntervalSinceReferenceDate() + profile.timeZoneOffset;
		});
		driver.tapControl(Enums.ControlName.cnMainMenuShop);
		assertEquals(Enums.GameSubState.gssShop, driver.game().currentState.subState);
		assertTrue(until(driver, () -> driver.game().controls.get(Enums.ControlName.cnShopBuyGold3.value).enabled(), 100));
		// The handler's price string carries no "$", unlike the price the product was added with.
		assertEquals("1.99", SKHandler.sharedHandler().productForKey("ancientbricks_gold_40k_1").priceString);
		assertEquals("0.99", SKHandler.sharedHandler().productForKey("ancientbricks_gold_10k_0").priceString);
		assertTrue(driver.game().controls.get(Enums.ControlName.cnShopBuyKeys2.value).enabled());

		// Unpaid: the flow is launched and ends cancelled, with nothing granted or owned
		driver.tapControl(Enums.ControlName.cnShopBuyGold1);
		// Leaving the shop right after the tap does not stop the purchase flow from finishing.
		driver.tapControl(Enums.ControlName.cnShopBack);
		assertEquals(Enums.GameSubState.gssNone, driver.game().currentState.subState);
		assertTrue(until(driver, () -> purchaseFlowFinished("ancientbricks_gold_10k_0"), 100));
		// The condition is never true, so this just runs 40 passes to let a late grant show up.
		// The result is ignored.
		until(driver, () -> false, 40);
		assertEquals(25000, purchased(driver, true));
		assertTrue(owned(driver).isEmpty());

		// Paid (the test's own hook): each granted once, consumed, and the used offer is gone
		assertNotNull(BillingClient.testPurchase("ancientbricks_gold_40k_1"));
		assertNotNull(BillingClient.testPurchase("ancientbricks_keys_30_0"));
		// 65000 = 25000 + 40000 gold, and 30 keys from the 30-key pack.
		assertTrue(until(driver, () -> purchased(driver, true) == 65000 && purchased(driver, false) == 30, 300));
		until(driver, () -> false, 100);
		assertEquals(65000, purchased(driver, true));
		assertEquals(30, purchased(driver, false));
		// Three grants: the 25k pack at start, the 40k pack and the key pack.
		assertEquals(3, grants(driver));
		// x is -1 once the offer has been used.
		assertEquals(-1, driver.game().profile.currentGoldDiscount.x);
		assertTrue(owned(driver).isEmpty());

		// Paid while the game is closed: granted at the next start, once, to the new game
		final int gold = GameDriver.goldBesidesMissions(driver.game().profile);
		// Destroying the activity and calling start again on the same driver builds a new game,
		// which must find the pending purchase itself.
		driver.controller.pause().stop().destroy();
		assertNotNull(BillingClient.testPurchase("ancientbricks_keys_10_0"));
		driver.start();
		// 40 = 30 + 10 keys.
		assertTrue(until(driver, () -> purchased(driver, false) == 40, 200));
		until(driver, () -> false, 100);
		assertEquals(40, purchased(driver, false));
		assertEquals(65000, purchased(driver, true));
		// A fourth grant only: the earlier purchases are not granted again.
		assertEquals(4, grants(driver));
		assertEquals(gold, GameDriver.goldBesidesMissions(driver.game().profile));
		assertTrue(owned(driver).isEmpty());
	}

	/**
	 * Frames of 50 ms (the longest step the renderer takes) until the condition holds: the billing
	 * queue runs one step per second of game time.
	 */
	private static boolean until(GameDriver driver, java.util.function.BooleanSupplier condition, int maxFrames) {
		for (int i = 0; i < maxFrames && !condition.getAsBoolean(); i++) {
			// Adds to the frame's own FRAME_MS step, so each pass covers 50 ms of main-looper
			// time.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50 - GameDriver.FRAME_MS));
			driver.frames(1);
		}
		return condition.getAsBoolean();
	}

	/** The gold (or keys) purchases granted in all. */
	private static int purchased(GameDriver driver, boolean gold) {
		Profile profile = driver.game().profile;
		// x is the amount, y the number of grants (see grants).
		return (gold ? profile.goldEarnedBySource : profile.keysEarnedBySource)[Enums.CurrencySource.csPurchase.getValue()].x;
	}

	/** How many purchases were granted. */
	private static int grants(GameDriver driver) {
		Profile profile = driver.game().profile;
		return profile.goldEarnedBySource[Enums.CurrencySource.csPurchase.getValue()].y + profile.keysEarnedBySource[Enums.CurrencySource.csPurchase.getValue()].y;
	}

	private static boolean purchaseFlowFinished(String productId) {
		for (IAPTransaction transaction : new ArrayList<IAPTransaction>(IAPManager.transactions)) {
			// Matched by the transaction's name, which is built from the product id.
			if (transaction.name.equals("Purchase Item " + productId) && transaction.finished) return true;
		}
		return false;
	}

	/** The purchases the store still holds unconsumed. */
	private static List<Purchase> owned(GameDriver driver) {
		final List<Purchase> owned = new ArrayList<Purchase>();
		driver.activity.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
				assertEquals(BillingClient.BillingResponseCode.OK, billingResult.getResponseCode());
				owned.addAll(purchases);
			}
		});
		// Runs the queued response so the list is filled before it is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return owned;
	}
}
