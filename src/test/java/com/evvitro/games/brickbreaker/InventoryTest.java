package com.evvitro.games.brickbreaker;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.LevelGroupProgress;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.Profile;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.lib.interop.CGRect;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

	/**
	 * With the inventory unlocked, two ball shields are bought for energy droplets, a third is
	 * refused for want of droplets, one is sold for half its price and the other dragged onto the
	 * action bar, where it can't be sold. In a level the bar's inventory button opens the inventory
	 * over the waiting level; the shield used from the bar shields the level, leaves the bar and the
	 * inventory, and takes the level's use.
	 */
	@Test
	public void buySellAssignAndUseInLevel() {
		final GameDriver driver = new GameDriver().start();
		final Game game = driver.game();
		final Profile profile = game.profile;
		final int shield = Enums.InventoryPowerupType.ipLevelBallShield.value;
		assertFalse(game.controls.get(Enums.ControlName.cnMainMenuInventory.value).visible);

		// As a profile has it after the first tombs level: unlocked, its tutorials seen, and 15
		// energy droplets picked up there
		driver.onGLThread(new Runnable() {
			public void run() {
				profile.inventoryUnlocked = true;
				// The tutorials are marked as seen so that no tutorial opens over the screens used
				// below.
				Util.isOneTimeFlagEnabled("Tutorial_Paddle_Movement", true, false);
				Util.isOneTimeFlagEnabled("Tutorial_EnergyDroplet", true, false);
				Util.isOneTimeFlagEnabled("Tutorial_Inventory", true, false);
				// 15 droplets buy two shields at 6 each (12), leaving 3, which is short of a
				// third.
				profile.energyDropletsEarned(15, Enums.CurrencySource.csTombsLevel);
			}
		});
		driver.frames(2);
		driver.tapControl(Enums.ControlName.cnMainMenuInventory);
		assertEquals(Enums.GameSubState.gssInventory, game.currentState.subState);

		// Two at 6 droplets each; the third is refused with 3 left
		FloatPoint cell = inventoryCell(driver, shield);
		driver.tap(cell.x, cell.y);
		assertEquals(shield, profile.inventorySelectedItem);
		driver.tapControl(Enums.ControlName.cnInventoryBuy);
		driver.tapControl(Enums.ControlName.cnInventoryBuy);
		assertEquals(2, profile.currentInventoryItemCountOfIndex(shield, false));
		assertEquals(3, profile.currentEnergyDropletCount());
		assertEquals(12, profile.energyDropletsSpentByTarget[Enums.CurrencyTarget.ctInventory.value].x);
		// With 3 droplets left, Buy shows as disabled and the third tap changes nothing.
		assertTrue(game.controls.get(Enums.ControlName.cnInventoryBuy.value).visuallyDisabled());
		driver.tapControl(Enums.ControlName.cnInventoryBuy);
		assertEquals(2, profile.currentInventoryItemCountOfIndex(shield, false));
		assertEquals(3, profile.currentEnergyDropletCount());

		// Sold for 3
		driver.tapControl(Enums.ControlName.cnInventorySell);
		assertEquals(1, profile.currentInventoryItemCountOfIndex(shield, false));
		assertEquals(1, profile.inventoryItemsSold[shield]);
		assertEquals(6, profile.currentEnergyDropletCount());

		// Dropped on a slot the upgrade has not opened yet it stays in the inventory; dragged onto
		// the bar's one open slot it is no longer free to sell
		FloatPoint locked = inventorySlot(driver, 1);
		driver.drag(cell.x, cell.y, locked.x, locked.y, 8);
		// The frames let the drop settle before the counts are checked.
		driver.frames(20);
		// The bar has one open slot, so slot 1 is locked and takes nothing.
		assertEquals(1, profile.inventoryActionBarSize);
		assertEquals(0, profile.inventoryActionBarItemCount);
		assertEquals(1, profile.currentInventoryItemCountOfIndex(shield, false));
		FloatPoint slot = inventorySlot(driver, 0);
		driver.drag(cell.x, cell.y, slot.x, slot.y, 8);
		// Gives up to 5 frames for the item to land in slot 0.
		assertTrue(driver.framesUntil(() -> profile.inventoryActionBarItems[0] == shield, 5));
		assertEquals(0, profile.currentInventoryItemCountOfIndex(shield, false));
		assertEquals(1, profile.currentInventoryItemCountOfIndex(shield, true));
		// Sell does nothing now, because the only shield is on the bar; the sold count and
		// droplets stay the same.
		driver.tapControl(Enums.ControlName.cnInventorySell);
		assertEquals(1, profile.inventoryItemsSold[shield]);
		assertEquals(6, profile.currentEnergyDropletCount());
		driver.tapControl(Enums.ControlName.cnInventoryBack);
		assertEquals(Enums.GameSubState.gssNone, game.currentState.subState);

		// The first level's group with an action-bar use, as later groups have
		driver.onGLThread(new Runnable() {
			public void run() {
				LevelGroupProgress group = profile.levelGroupProgressOfGameModeWithIndex(Enums.GameMode.gmCampaign, 0, 0);
				// Both the count and the uses left are set to 1, so the bar can be used exactly
				// once.
				group.actionBarUseCount = group.actionBarUsesLeft = 1;
			}
		});
		enterLevel(driver);
		final LevelInst level = game.levelInst;
		assertNotNull(level.actionBar);
		// The bar opens at the start with its item and closes by itself
		assertTrue(driver.framesUntil(() -> level.levelState() == Enums.LevelState.lsInProgress && level.actionBar.iteration == 0.0f, 200));

		// The bar's button opens it; its inventory button opens the inventory over the level
		FloatPoint toggle = levelToScreen(driver, 1000.0f, 1692.0f);
		driver.tap(toggle.x, toggle.y);
		assertTrue(driver.framesUntil(() -> level.actionBar.iteration == 1.0f, 20));
		int paused = level.paused;
		// Bar buttons are 160 apart going left from the toggle at 1000: slot 0 at 840, the
		// inventory button at 680.
		FloatPoint inventoryButton = levelToScreen(driver, 1000.0f - 2 * 160.0f, 1692.0f);
		driver.tap(inventoryButton.x, inventoryButton.y);
		assertEquals(Enums.GameMainState.gsInGame, game.currentState.mainState);
		assertEquals(Enums.GameSubState.gssInventory, game.currentState.subState);
		// paused is a counter: the inventory adds one over the level, and closing it takes that
		// one back.
		assertEquals(paused + 1, level.paused);
		assertTrue(driver.framesUntil(() -> game.inventoryDisplayIteration() == 1.0f, 20));
		driver.tapControl(Enums.ControlName.cnInventoryBack);
		assertEquals(Enums.GameSubState.gssNone, game.currentState.subState);
		assertEquals(paused, level.paused);

		// The slot's shield is used once the bar has closed
		assertEquals(0.0f, level.ballShieldTimeLeft, 0.0f);
		FloatPoint slot0 = levelToScreen(driver, 1000.0f - 160.0f, 1692.0f);
		driver.tap(slot0.x, slot0.y);
		// Gives up to 30 frames, because the shield is used only once the bar has closed.
		assertTrue(driver.framesUntil(() -> profile.inventoryItemsUsed[shield] == 1, 30));
		assertTrue(level.ballShieldTimeLeft > 0.0f);
		assertEquals(0, profile.currentInventoryItemCountOfIndex(shield, true));
		// -1 marks an empty bar slot.
		assertEquals(-1, profile.inventoryActionBarItems[0]);
		assertEquals(0, level.actionBarUsesLeft());
		assertEquals(1, level.inventoryItemsUsed);
	}

	/** The screen pixels of an item's cell in the inventory's grid (5 columns of 180). */
	private static FloatPoint inventoryCell(GameDriver driver, int index) {
		CGRect rect = driver.game().controls.get(Enums.ControlName.cnInventoryItems.value).rect();
		float s = driver.layoutToScreen();
		// index % 5 is the column and index / 5 the row; the 0.5 aims at the centre of the cell.
		return new FloatPoint((rect.origin.x + (index % 5 + 0.5f) * 180.0f) * s, (rect.origin.y + (index / 5 + 0.5f) * 180.0f) * s);
	}

	/** The screen pixels of an action-bar slot in the inventory (slots of 160). */
	private static FloatPoint inventorySlot(GameDriver driver, int slot) {
		CGRect rect = driver.game().controls.get(Enums.ControlName.cnInventoryActionBar.value).rect();
		float s = driver.layoutToScreen();
		return new FloatPoint((rect.origin.x + (slot + 0.5f) * 160.0f) * s, (rect.origin.y + rect.size.height * 0.5f) * s);
	}

	/** The screen pixels of a point of the level, as the level scales touches. */
	private static FloatPoint levelToScreen(GameDriver driver, float x, float y) {
		LevelInst level = driver.game().levelInst;
		// Reverses the level's touch mapping: adds worldOffset, then divides by touchScale.
		return new FloatPoint((x + level.worldOffset.x) / level.touchScale, (y + level.worldOffset.y) / level.touchScale);
	}

	/** The first campaign level, through the campaign menu and the first pack's page. */
	private static void enterLevel(GameDriver driver) {
		Game game = driver.game();
		driver.tapControl(Enums.ControlName.cnMainMenuPlayCampaign);
		driver.tapChamber(game.gameData.campaignMenuPages.get(0), 1);
		// The pack's page has the inventory too
		driver.tapControl(Enums.ControlName.cnCampaignSubMenuInventory);
		assertEquals(Enums.GameMainState.gsCampaignSubMenu + "/" + Enums.GameSubState.gssInventory, driver.state());
		driver.tapControl(Enums.ControlName.cnInventoryBack);
		assertEquals(Enums.GameMainState.gsCampaignSubMenu + "/" + Enums.GameSubState.gssNone, driver.state());
		driver.tapChamber(game.gameData.campaignMenuPages.get(1), 0);
		driver.declineAdHocMission();
		assertEquals(Enums.GameMainState.gsInGame, game.currentState.mainState);
		assertEquals(Enums.GameSubState.gssNone, game.currentState.subState);
	}
}
