package com.evvitro.games.brickbreaker;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.core.Profile;
import com.evvitro.games.brickbreaker.game.core.Upgrades;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.lib.interop.CGRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UpgradesTest {

	/**
	 * Through the upgrade menu's controls: two upgrades bought with gold (levels and prices risen),
	 * one refused for want of gold, the bought paddle type selected and used by the next level, a
	 * meta-upgrade point spent (and none spent without points), and the collection opened.
	 */
	@Test
	public void buysSelectsSpendsAndOpensCollection() {
		GameDriver driver = new GameDriver().start();
		Game game = driver.game();
		closeStartPopups(driver);
		assertEquals("gsMainMenu/gssNone", driver.state());

		Profile profile = game.profile;
		Upgrades upgrades = profile.upgrades;
		int startGold = GameDriver.goldBesidesMissions(profile);
		int startSpent = profile.goldSpent;
		// Below 10000, so the top-up is positive and gold then stands at 10000.
		assertTrue(startGold < 10000);
		// 10000 covers 6000 + 2500 but leaves 1500, short of the next 15000.
		profile.goldEarned(10000 - startGold, Enums.CurrencySource.csLaunchBonus);

		driver.tapControl(Enums.ControlName.cnMainMenuUpgrades);
		assertEquals("gsUpgradeMenu/gssNone", driver.state());

		// The Fiery paddle (second in the paddle row): 6000 gold, the next level 24000
		assertEquals(6000, upgrades.nextCostOfUpgrade(Enums.UpgradeType.utPaddleTypeFiery));
		// Index 1 of a single row of 7.
		tapCell(driver, Enums.ControlName.cnUpgradeMenuPaddleTypes, 7, 1, 1);
		assertEquals("gsUpgradeMenu/gssUpgradeInfo", driver.state());
		driver.tapControl(Enums.ControlName.cnUpgradeInfoBuy);
		assertEquals(1, upgrades.currentLevelOfUpgrade(Enums.UpgradeType.utPaddleTypeFiery));
		assertEquals(24000, upgrades.nextCostOfUpgrade(Enums.UpgradeType.utPaddleTypeFiery));
		// (a mission met by the spending may pay gold back, so the spent total is what is checked)
		assertEquals(startSpent + 6000, profile.goldSpent);

		// Selected, it is the profile's paddle type
		driver.tapControl(Enums.ControlName.cnUpgradeInfoSelect);
		assertEquals(Enums.PaddleType.ptFiery, profile.paddleType);
		driver.tapControl(Enums.ControlName.cnUpgradeInfoBack);
		assertEquals("gsUpgradeMenu/gssNone", driver.state());

		// The paddle cannon fire time (third in the grid): 2500 gold, then 15000, which is refused
		tapCell(driver, Enums.ControlName.cnUpgradeMenuUpgrades, 4, 3, 2);
		driver.tapControl(Enums.ControlName.cnUpgradeInfoBuy);
		assertEquals(1, upgrades.currentLevelOfUpgrade(Enums.UpgradeType.utGeneralPaddleCannonFireTime));
		assertEquals(15000, upgrades.nextCostOfUpgrade(Enums.UpgradeType.utGeneralPaddleCannonFireTime));
		// 8500 = 6000 + 2500.
		assertEquals(startSpent + 8500, profile.goldSpent);
		int gold = GameDriver.goldBesidesMissions(profile);
		assertTrue(gold < 15000);
		assertEquals(1.5f, upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralPaddleCannonFireTime), 1e-5f);
		// The refused buy changes neither the level, the gold nor the spent total.
		driver.tapControl(Enums.ControlName.cnUpgradeInfoBuy);
		assertEquals(1, upgrades.currentLevelOfUpgrade(Enums.UpgradeType.utGeneralPaddleCannonFireTime));
		assertEquals(gold, GameDriver.goldBesidesMissions(profile));
		assertEquals(startSpent + 8500, profile.goldSpent);
		driver.tapControl(Enums.ControlName.cnUpgradeInfoBack);

		// A locked paddle shape is not selected
		tapCell(driver, Enums.ControlName.cnUpgradeMenuPaddleTypes, 7, 1, 6);
		driver.tapControl(Enums.ControlName.cnUpgradeInfoSelect);
		// The shape is still psHalfArc after the tap.
		assertEquals(Enums.PaddleShape.psHalfArc, profile.paddleShape);
		driver.tapControl(Enums.ControlName.cnUpgradeInfoBack);

		// A meta point (as a claimed reward gives it) raises every percentage upgrade's bonus once
		upgrades.acquireMetaUpgradePointInGameMode(Enums.GameMode.gmCampaign);
		driver.tapControl(Enums.ControlName.cnUpgradeMenuMetaUpgrade);
		assertEquals("gsUpgradeMenu/gssMetaUpgrade", driver.state());
		driver.tapControl(Enums.ControlName.cnMetaUpgradeSpend);
		assertEquals(1, upgrades.currentMetaUpgradeLevel);
		assertEquals(0, upgrades.spendableMetaUpgradePoints());
		// One meta level adds 0.005 here: 1.5 becomes 1.505.
		assertEquals(1.505f, upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralPaddleCannonFireTime), 1e-5f);
		// With no points left, a second spend changes nothing.
		driver.tapControl(Enums.ControlName.cnMetaUpgradeSpend);
		assertEquals(1, upgrades.currentMetaUpgradeLevel);
		driver.tapControl(Enums.ControlName.cnMetaUpgradeBack);

		// The collection opens and returns to the upgrade menu, which returns to the main menu
		driver.tapControl(Enums.ControlName.cnUpgradeMenuCollection);
		assertEquals("gsCollectionMenu/gssNone", driver.state());
		assertNotNull(game.gameData.tabletTexture);
		// Index 3 of a 5 by 4 grid: the fourth cell in the top row.
		tapCell(driver, Enums.ControlName.cnCollectionMenuTablets, 5, 4, 3);
		driver.tapControl(Enums.ControlName.cnCollectionMenuBack);
		assertEquals("gsUpgradeMenu/gssNone", driver.state());
		driver.tapControl(Enums.ControlName.cnUpgradeMenuBack);
		assertEquals("gsMainMenu/gssNone", driver.state());

		// The next level, started from the campaign map, uses the selected paddle
		driver.tapControl(Enums.ControlName.cnMainMenuPlayCampaign);
		assertEquals("gsCampaignMenu/gssNone", driver.state());
		// Map chamber 1 opens the campaign's first pack page.
		driver.tapChamber(game.gameData.campaignMenuPages.get(0), 1);
		assertEquals("gsCampaignSubMenu/gssNone", driver.state());
		driver.tapChamber(game.gameData.campaignMenuPages.get(1), 0);
		driver.declineAdHocMission();
		assertEquals(Enums.GameMainState.gsInGame, game.currentState.mainState);
		assertEquals(Enums.PaddleType.ptFiery, game.levelInst.paddleType);
		// The paddle's class is the one mapped to ptFiery.
		assertSame(Core.paddleTypeClasses[Enums.PaddleType.ptFiery.value], game.levelInst.paddle.getClass());
	}

	/** Taps the middle of a cell of an area control laid out in rows of the given column count. */
	private static void tapCell(GameDriver driver, Enums.ControlName name, int columns, int rows, int index) {
		CGRect rect = driver.game().controls.get(name.value).rect();
		// Index 2 of 4 columns and 3 rows gives x = origin + 2.5 * width / 4 and y = origin + 0.5
		// * height / 3.
		float x = rect.origin.x + (index % columns + 0.5f) * rect.size.width / columns;
		float y = rect.origin.y + (index / columns + 0.5f) * rect.size.height / rows;
		driver.tap(x * driver.layoutToScreen(), y * driver.layoutToScreen());
	}

	/** Closes the launch bonus and messages the start may show. */
	private static void closeStartPopups(GameDriver driver) {
		// At most five popups are closed; the loop stops at the first state that is neither.
		for (int i = 0; i < 5; i++) {
			Enums.GameSubState subState = driver.game().currentState.subState;
			if (subState == Enums.GameSubState.gssLaunchBonus) {
				driver.tapControl(Enums.ControlName.cnLaunchBonusDays);
			} else if (subState == Enums.GameSubState.gssPopupMessage) {
				driver.tapControl(Enums.ControlName.cnPopupMessageContinue);
			} else {
				break;
			}
		}
	}
}
