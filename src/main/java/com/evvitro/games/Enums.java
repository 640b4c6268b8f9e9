/*
 * Defines the game's enums, most of which share one pattern. The constructor copies ordinal() into
 * value, a cached copy of values() backs getItem's bounds-checked lookup, and getFromData reads
 * one byte from NSData at the IntRef position and maps it through getItem. Mission.saveToData
 * writes value and loadFromData reads it back, so reordering or inserting constants changes what
 * existing saves decode to. Some enums lack parts of the pattern: SaveType and BlendMode have
 * neither value nor getItem, CurrencySource and CurrencyTarget have no getItem, and
 * LevelGoldMultiplierType has no value.
 */
package com.evvitro.games;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;

/**
 * The game's enumerations. Every enum is contiguous from 0 in declaration order, and its value is
 * the one byte stored in save data (ControlName's is an int). getItem returns null outside the range.
 */
public class Enums {

	/** Loads the enum classes. */
	public static void init() {
	}

	/** Game mode; indexes Core.gameModeNames/gameModeScenes. */
	public enum GameMode {
		/**
		 * gmCampaign is 0 and gmTombs is 3; gmCount sits one past the real modes, so its value of
		 * 4 equals the number of modes.
		 */
		gmCampaign,
		gmMine,
		gmGlobal,
		gmTombs,
		gmCount;

		public final byte value;

		private GameMode() {
			// Narrowed to byte for storage; every byte-valued enum here has fewer than 128
			// constants, so the ordinal fits without wrapping.
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		/**
		 * values() returns a fresh array on each call, so caching it once keeps getItem from
		 * allocating on every lookup.
		 */
		private static final GameMode[] items = values();

		/**
		 * For GameMode items.length is 5, so getItem(4) returns the gmCount sentinel while -1 or 5
		 * give null; callers decoding saved bytes must handle the null.
		 */
		public static GameMode getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}

		/**
		 * An out-of-range byte becomes null here rather than an exception, so a bad save surfaces
		 * as a null mode at the caller.
		 */
		public static GameMode getFromData(NSData data, IntRef pos) {
			return getItem(data.getByteAtIndex(pos));
		}

		/**
		 * Same mapping as the two-argument read, but through the getByteAtIndex overload that also
		 * takes a byte 0 and the remaining IntRef.
		 */
		public static GameMode getFromData(NSData data, IntRef pos, IntRef remaining) {
			return getItem(data.getByteAtIndex((byte) 0, pos, remaining));
		}
	}

	/** Mission kind; indexes Core.missionTypeNames. */
	public enum MissionType {
		/**
		 * mtAdHoc is 0, so a new Mission starts as ad hoc until initWithType or loadFromData sets
		 * its type; Mission never expires this type by day and reports a timeLeft of -1 for it.
		 */
		mtAdHoc,
		mtDaily,
		mtWeekly,
		mtCount;

		public final byte value;

		private MissionType() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final MissionType[] items = values();

		public static MissionType getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}

		public static MissionType getFromData(NSData data, IntRef pos) {
			return getItem(data.getByteAtIndex(pos));
		}
	}

	/** Mission objective; indexes Core.missionObjectiveTypeNames. */
	public enum MissionObjectiveType {
		/**
		 * motFinishLevels is 0 and is the objectiveType a fresh Mission holds before it is
		 * initialised or loaded.
		 */
		motFinishLevels,
		motFinishSpecialLevels,
		motFinishLevelWithoutPowerUps,
		motFinishLevelWithNegativePowerUps,
		motFinishLevelWithSpeedBall,
		motFinishLevelWithSmallPaddle,
		motFinishLevelWithInversePaddle,
		motReachMineDepth,
		motAccumulateMineDepth,
		motAccumulateGold,
		motAccumulateKeys,
		motSaveBalls,
		motDestroyMineWagons,
		motStreakLength,
		motStopMineGrinder,
		motFinishLevelWithSingleBall,
		motFinishLevelWithFasterGrinder,
		motDestroyBricksWithFire,
		motDestroyBricksWithIce,
		motDestroyBricksWithLightning,
		motDestroyBricksWithEnergy,
		motAccumulateEnergyDroplets,
		motFinishLevelWithSideCannon,
		/**
		 * motCount's value is 23, one past the last objective, so it equals the number of real
		 * objectives.
		 */
		motCount;

		public final byte value;

		private MissionObjectiveType() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final MissionObjectiveType[] items = values();

		public static MissionObjectiveType getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}

		public static MissionObjectiveType getFromData(NSData data, IntRef pos) {
			return getItem(data.getByteAtIndex(pos));
		}
	}

	/** Collection tablet; indexes Core.tabletDescriptions. */
	public enum TabletType {
		/**
		 * The twenty tablets take 0 to 19 and ttCount is 20; TabletType has no getFromData, so a
		 * tablet is turned back from an index only through getItem.
		 */
		ttIncreasedCannonFireRate,
		ttIncreasedPositivePowerUpTime,
		ttDecreasedNegativePowerUps,
		ttDecreasedUpgradeCost,
		ttIncreasedCollectableDropChance,
		ttIncreasedKeyDropRate,
		ttIncreasedBallEffectChance,
		ttIncreasedPauseTime,
		ttIncreasedWagonCollectables,
		ttDecreasedWagonSpeed,
		ttIncreasedPaddleBallEffectCharge,
		ttIncreasedBallExplosionGold,
		ttIncreasedRelicValue,
		ttIncreasedStreakCooldown,
		ttIncreasedChargablePaddleFillRate,
		ttIncreasedInventoryItemTime,
		ttIncreasedEnergyDropletDropRate,
		ttIncreasedLaunchBonusGold,
		ttIncreasedMissionGold,
		ttIncreasedGiftGold,
		ttCount;

		public final byte value;

		private TabletType() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final TabletType[] items = values();

		public static TabletType getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}
	}

	/** Paddle type; order must match Core.paddleTypeClasses. */
	public enum PaddleType {
		/**
		 * ptPlain is 0 and ptFiery to ptOverload are 1 to 4, the same values as deFiery to
		 * deOverload in BallDestructionEffectType; ptCount is 5.
		 */
		ptPlain,
		ptFiery,
		ptIcy,
		ptLightning,
		ptOverload,
		ptCount;

		public final byte value;

		private PaddleType() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final PaddleType[] items = values();

		public static PaddleType getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}

		public static PaddleType getFromData(NSData data, IntRef pos) {
			return getItem(data.getByteAtIndex(pos));
		}

		public static PaddleType getFromData(NSData data, IntRef pos, IntRef remaining) {
			return getItem(data.getByteAtIndex((byte) 0, pos, remaining));
		}
	}

	/** Paddle shape. */
	public enum PaddleShape {
		/**
		 * Only two shapes, so psCount is 2 and getItem accepts 0 to 2, the last being the
		 * sentinel.
		 */
		psHalfArc,
		psFullArc,
		psCount;

		public final byte value;

		private PaddleShape() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final PaddleShape[] items = values();

		public static PaddleShape getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}

		public static PaddleShape getFromData(NSData data, IntRef pos) {
			return getItem(data.getByteAtIndex(pos));
		}

		public static PaddleShape getFromData(NSData data, IntRef pos, IntRef remaining) {
			return getItem(data.getByteAtIndex((byte) 0, pos, remaining));
		}
	}

	/** Ball type; indexes Core.ballTypeTextureNames. */
	public enum BallType {
		/**
		 * The two ancient types take 0 and 1, so btPlain is 2 and btFiery is 3; a BallType value
		 * is not interchangeable with the matching PaddleType value, where ptFiery is 1.
		 */
		btAncientCampaign,
		btAncientTombs,
		btPlain,
		btFiery,
		btIcy,
		btLightning,
		btOverload,
		btSplit,
		btPersistent,
		btCount;

		public final byte value;

		private BallType() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final BallType[] items = values();

		public static BallType getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}

		public static BallType getFromData(NSData data, IntRef pos) {
			return getItem(data.getByteAtIndex(pos));
		}

		public static BallType getFromData(NSData data, IntRef pos, IntRef remaining) {
			return getItem(data.getByteAtIndex((byte) 0, pos, remaining));
		}
	}

	/** Gift kind; indexes Core.giftTypeNames. */
	public enum GiftType {
		gtGoldAmount,
		gtUpgradeLevel,
		gtPositivePowerUpTimeLevelBased,
		gtPositivePowerUpTimeTimeBased,
		gtBallTypeChanceLevelBased,
		gtBallTypeChanceTimeBased,
		gtLevelMineSpeedLevelBased,
		gtLevelMineGrinderStopAcquisitionLevelBased,
		gtLevelMineWagonRelicsLevelBased,
		gtPaddleChargeSpeedLevelBased,
		gtPaddleChargeSpeedTimeBased,
		gtInventoryItem,
		gtEnergyDroplet,
		gtCount;

		public final byte value;

		private GiftType() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final GiftType[] items = values();

		public static GiftType getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}

		/**
		 * gtCount (13) is in range and decodes to the sentinel; 14 or more decodes to null.
		 */
		public static GiftType getFromData(NSData data, IntRef pos) {
			return getItem(data.getByteAtIndex(pos));
		}
	}

	/** Upgrade; indexes the Upgrades tables. */
	public enum UpgradeType {
		utGeneralExtraMineWagons,
		utGeneralPaddleCollectableMagnet,
		utGeneralPaddleCannonFireTime,
		utGeneralPositivePowerUpTime,
		utGeneralNegativePowerUpTime,
		utGeneralCollectableDropChance,
		utGeneralChainReactionGold,
		utGeneralWagonGoldCapacity,
		utGeneralLaunchBonusGold,
		utGeneralActionBarSlots,
		utGeneralInventoryItemEfficiency,
		/**
		 * The eleven general upgrades take 0 to 10, so utPaddleTypeFiery is 11 and utBallTypeFiery
		 * is 15; neither lines up with PaddleType or BallType values.
		 */
		utPaddleTypeFiery,
		utPaddleTypeIcy,
		utPaddleTypeLightning,
		utPaddleTypeOverload,
		utBallTypeFiery,
		utBallTypeIcy,
		utBallTypeLightning,
		utBallTypeOverload,
		utBallTypeSplit,
		utBallTypePersistent,
		/**
		 * utCount is 21, the number of upgrades before it.
		 */
		utCount;

		public final byte value;

		private UpgradeType() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final UpgradeType[] items = values();

		public static UpgradeType getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}
	}

	/** Inventory item; indexes Core.inventoryPowerUpNames. */
	public enum InventoryPowerupType {
		ipBallLava,
		ipBallSpiky,
		ipBallSplit,
		ipLevelBallShield,
		ipLevelStorm,
		ipPaddleBallForce,
		ipPaddleBeam,
		ipPaddleCollectableMultiplier,
		ipPaddleCollectablePickUp,
		ipPaddleShield,
		/**
		 * ipCount is 10, the number of inventory items before it.
		 */
		ipCount;

		public final byte value;

		private InventoryPowerupType() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final InventoryPowerupType[] items = values();

		public static InventoryPowerupType getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}
	}

	/** Where gold or keys came from; indexes Core.currencySourceNames. */
	public enum CurrencySource {
		csLaunchBonus,
		csMineGold,
		csCampaignLevel,
		csMineLevel,
		csMission,
		csPurchase,
		csTombsLevel,
		csInventory,
		csGameModeReward,
		csGift,
		csCount;

		/**
		 * There is no items array or getItem here, so a stored byte cannot be turned back into a
		 * CurrencySource through this enum.
		 */
		public final byte value;

		private CurrencySource() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}
	}

	/** What gold or keys were spent on; indexes Core.currencyTargetNames. */
	public enum CurrencyTarget {
		ctUpgrade,
		ctCampaignLevel,
		ctLevelRevive,
		ctTombsPack,
		ctInventory,
		ctMine,
		ctCount;

		/**
		 * Like CurrencySource, only value is offered; ctCount is 6.
		 */
		public final byte value;

		private CurrencyTarget() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}
	}

	/** Tombs level challenge; chNone sizes Core.challengeTypeDescriptions. */
	public enum LevelChallengeType {
		chHard,
		chTimedLevel,
		chExtraFastBall,
		chDoNotLooseAnyBalls,
		chPickUpAllCollectables,
		chFinitePaddleHitpoints,
		chNeverMissBricks,
		chBrickDamageTimer,
		chDestroyBricksAsLastOnes,
		chDoNotDestroyBricks,
		chFiniteBallHitpoints,
		chLogical,
		/**
		 * chNone comes last with value 12, the number of real challenges before it, unlike gsNone,
		 * tsNone and deNone, which sit at 0.
		 */
		chNone;

		public final byte value;

		private LevelChallengeType() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final LevelChallengeType[] items = values();

		public static LevelChallengeType getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}
	}

	/** Main game state; indexes Core.gameMainStateNames. */
	public enum GameMainState {
		/**
		 * gsNone is 0, so getItem(0) yields the no-state value; gsCount is 9.
		 */
		gsNone,
		gsMainMenu,
		gsUpgradeMenu,
		gsCollectionMenu,
		gsCampaignMenu,
		gsCampaignSubMenu,
		gsTombsMenu,
		gsTombsSubMenu,
		gsInGame,
		gsCount;

		public final byte value;

		private GameMainState() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final GameMainState[] items = values();

		public static GameMainState getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}
	}

	/** Overlay game state; indexes Core.gameSubStateNames. */
	public enum GameSubState {
		gssNone,
		gssLaunchBonus,
		gssPopupMessage,
		gssConfirmation,
		gssSettings,
		gssUpgradeGift,
		gssActiveRewardInfo,
		gssGameModeRewardInfo,
		gssShop,
		gssMissions,
		gssAdHocMission,
		gssUpgradeInfo,
		gssMetaUpgrade,
		gssInventory,
		gssCampaignDifficulty,
		gssTombsPackPurchase,
		gssLevelRevive,
		gssLevelPaused,
		gssLevelFinished,
		gssLevelFailed,
		/**
		 * gssCount is 20, one past gssLevelFailed at 19.
		 */
		gssCount;

		public final byte value;

		private GameSubState() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final GameSubState[] items = values();

		public static GameSubState getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}
	}

	/** UI control; indexes Core.controlNames. value is an int since cnCount is 135. */
	public enum ControlName {
		cnNone, cnLaunchBonusDays, cnMainMenuAchievements, cnMainMenuLeaderboards, cnMainMenuSettings, cnMainMenuActiveMissionRewards,
		cnMainMenuActiveGifts, cnMainMenuMissions, cnMainMenuUpgrades, cnMainMenuInventory, cnMainMenuPlayCampaign, cnMainMenuRandomNormalLevel,
		cnMainMenuRandomSpecialLevel, cnMainMenuGift, cnMainMenuCollectMineGold, cnMainMenuPlayMine, cnMainMenuMineDepthReward, cnMainMenuPlayTombs,
		cnMainMenuWeb, cnMainMenuFacebook, cnMainMenuShop, cnPopupMessageContinue, cnConfirmationCancel, cnConfirmationOk,
		cnSettingsSoundToggle, cnSettingsSoundVolume, cnSettingsMusicToggle, cnSettingsMusicVolume, cnSettingsPaddleSpeed, cnSettingsGCLog,
		cnSettingsBack, cnUpgradeGiftBack, cnActiveRewardInfoBack, cnGameModeRewardInfoClaimGoldAmount, cnGameModeRewardInfoClaimKeyAmount, cnGameModeRewardInfoClaimMetaUpgradePoints,
		cnGameModeRewardInfoClaimInventoryItems, cnGameModeRewardInfoClaimAll, cnGameModeRewardInfoBack, cnShopBuyGold1, cnShopBuyGold2, cnShopBuyGold3,
		cnShopBuyGold4, cnShopBuyGold5, cnShopBuyGold6, cnShopBuyKeys1, cnShopBuyKeys2, cnShopBack,
		cnMissionsBack, cnMissionsMissions, cnAdHocMissionReject, cnAdHocMissionAccept, cnUpgradeMenuPaddleTypes, cnUpgradeMenuBallTypes,
		cnUpgradeMenuUpgrades, cnUpgradeMenuBack, cnUpgradeMenuMetaUpgrade, cnUpgradeMenuCollection, cnUpgradeMenuShop, cnUpgradeInfoSelect,
		cnUpgradeInfoBuy, cnUpgradeInfoBack, cnMetaUpgradeSpend, cnMetaUpgradeBack, cnCollectionMenuBack, cnCollectionMenuTablets,
		cnInventoryItems, cnInventorySell, cnInventoryBuy, cnInventoryActionBar, cnInventoryShop, cnInventoryBack,
		cnCampaignMenuSubMenu, cnCampaignMenuDifficulty, cnCampaignMenuActiveMissionRewards, cnCampaignMenuActiveGifts, cnCampaignMenuMissions, cnCampaignMenuUpgrades,
		cnCampaignMenuInventory, cnCampaignMenuBack, cnCampaignMenuShop, cnCampaignSubMenuLevel, cnCampaignSubMenuActiveMissionRewards, cnCampaignSubMenuActiveGifts,
		cnCampaignSubMenuMissions, cnCampaignSubMenuUpgrades, cnCampaignSubMenuInventory, cnCampaignSubMenuBack, cnCampaignSubMenuShop, cnCampaignDifficultyBack,
		cnCampaignDifficultyDifficulties, cnTombsMenuSubMenu, cnTombsMenuActiveMissionRewards, cnTombsMenuActiveGifts, cnTombsMenuMissions, cnTombsMenuUpgrades,
		cnTombsMenuInventory, cnTombsMenuBack, cnTombsMenuShop, cnTombsSubMenuLevel, cnTombsSubMenuActiveMissionRewards, cnTombsSubMenuActiveGifts,
		cnTombsSubMenuMissions, cnTombsSubMenuUpgrades, cnTombsSubMenuInventory, cnTombsSubMenuBack, cnTombsSubMenuShop, cnTombsPackPurchaseShop,
		cnTombsPackPurchaseBack, cnTombsPackPurchaseBuy, cnInGameLevel, cnInGamePause, cnLevelReviveShop, cnLevelReviveCancel,
		cnLevelReviveAd, cnLevelReviveBuy, cnLevelPausedSoundToggle, cnLevelPausedSoundVolume, cnLevelPausedMusicToggle, cnLevelPausedMusicVolume,
		cnLevelPausedPaddleSpeed, cnLevelPausedGCLog, cnLevelPausedExit, cnLevelPausedMissions, cnLevelPausedRestart, cnLevelPausedResume,
		cnLevelFinishedFacebook, cnLevelFinishedUpgrades, cnLevelFinishedMissions, cnLevelFinishedRestart, cnLevelFinishedContinue, cnLevelFinishedSkip,
		cnLevelFailedExit, cnLevelFailedRestart, cnLevelFailedSkip, cnCount;

		public final int value;

		private ControlName() {
			// The plain ordinal is kept with no narrowing, so getItem accepts 0 to 135, the last
			// being cnCount.
			value = ordinal();
		}

		public int getValue() {
			return value;
		}

		private static final ControlName[] items = values();

		public static ControlName getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}
	}

	/** Level state; indexes Core.levelStateNames. */
	public enum LevelState {
		lsAddingBall,
		lsTakingBall,
		lsInProgress,
		lsInProgressSub,
		lsFinishingBricks,
		lsFinishingBalls,
		lsFinishingAddingBall,
		lsFailing,
		lsFinished,
		lsFailedWaiting,
		lsFailed,
		/**
		 * lsCount is 11; lsFailed, the last real state, is 10.
		 */
		lsCount;

		public final byte value;

		private LevelState() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final LevelState[] items = values();

		public static LevelState getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}

		public static LevelState getFromData(NSData data, IntRef pos) {
			return getItem(data.getByteAtIndex(pos));
		}
	}

	/** Mine level sub state; indexes Core.mineLevelStateNames. */
	public enum MineLevelState {
		mlsInProgress,
		mlsLevelIsMoving,
		mlsLevelIsStopped,
		/**
		 * mlsCount is 3, after the three mine sub states.
		 */
		mlsCount;

		public final byte value;

		private MineLevelState() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final MineLevelState[] items = values();

		public static MineLevelState getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}

		public static MineLevelState getFromData(NSData data, IntRef pos) {
			return getItem(data.getByteAtIndex(pos));
		}
	}

	/** Ball destruction effect; indexes Ball.destructionEffectClasses. */
	public enum BallDestructionEffectType {
		/**
		 * deNone is 0, so getItem(0) yields no effect; deCount is 8.
		 */
		deNone,
		deFiery,
		deIcy,
		deLightning,
		deOverload,
		deMassive,
		deSpiky,
		deLava,
		deCount;

		public final byte value;

		private BallDestructionEffectType() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final BallDestructionEffectType[] items = values();

		public static BallDestructionEffectType getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}

		public static BallDestructionEffectType getFromData(NSData data, IntRef pos) {
			return getItem(data.getByteAtIndex(pos));
		}
	}

	/** PaddleAndBallSelector state; indexes its moving/selecting/drawing tables. */
	public enum PaddleAndBallSelectionState {
		/**
		 * There is no sentinel: all seven constants are real states, so items.length is 7,
		 * getItem(7) is null, and any table indexed by this enum needs seven entries.
		 */
		pbsIdle,
		pbsPaddleScrollingLeft,
		pbsPaddleScrollingRight,
		pbsBallMovingToCenter,
		pbsBallOpening,
		pbsBallOpen,
		pbsBallClosing;

		public final byte value;

		private PaddleAndBallSelectionState() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final PaddleAndBallSelectionState[] items = values();

		public static PaddleAndBallSelectionState getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}
	}

	/** Ball state. */
	public enum BallState {
		/**
		 * Four states with no sentinel; bsDestroyed is 3 and getItem(4) is null.
		 */
		bsSpawning,
		bsInPlay,
		bsRegaining,
		bsDestroyed;

		public final byte value;

		private BallState() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final BallState[] items = values();

		public static BallState getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}

		public static BallState getFromData(NSData data, IntRef pos) {
			return getItem(data.getByteAtIndex(pos));
		}
	}

	/** Collectable state; states before csDestroyed are drawn. */
	public enum CollectableState {
		csFalling,
		csPickingUp,
		csPickedUp,
		csReachedBottom,
		csFallingOverBottom,
		csRemoved,
		csDestroying,
		/**
		 * csDestroyed has the highest value, 7, and the seven states declared before it are the
		 * drawn ones, so a new drawn state must go ahead of csDestroyed.
		 */
		csDestroyed;

		public final byte value;

		private CollectableState() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final CollectableState[] items = values();

		public static CollectableState getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}

		public static CollectableState getFromData(NSData data, IntRef pos) {
			return getItem(data.getByteAtIndex(pos));
		}
	}

	/** What dealt a damage. */
	public enum DamageSource {
		/**
		 * Five sources with no sentinel: dsPaddle is 4 and getItem(5) is null.
		 */
		dsBallCollision,
		dsBallEffect,
		dsBrick,
		dsLevel,
		dsPaddle;

		public final byte value;

		private DamageSource() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final DamageSource[] items = values();

		public static DamageSource getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}

		public static DamageSource getFromData(NSData data, IntRef pos) {
			return getItem(data.getByteAtIndex(pos));
		}
	}

	/** Kind of damage. */
	public enum DamageType {
		/**
		 * Five kinds with no sentinel: dtOverloadEnergy is 4 and getItem(5) is null.
		 */
		dtCollision,
		dtCrystalEnergy,
		dtFire,
		dtLightning,
		dtOverloadEnergy;

		public final byte value;

		private DamageType() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final DamageType[] items = values();

		public static DamageType getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}

		public static DamageType getFromData(NSData data, IntRef pos) {
			return getItem(data.getByteAtIndex(pos));
		}
	}

	/** Whether a game object is saved with the static or the dynamic level data. */
	public enum SaveType {
		/**
		 * Two constants with no value field or getItem; code can use only the constants and Java's
		 * built-in ordinal and values.
		 */
		stStatic,
		stDynamic;
	}

	/** GL blend mode. */
	public enum BlendMode {
		/**
		 * Same shape as SaveType: bmNone is the first of three constants, with no value or
		 * getItem.
		 */
		bmNone,
		bmBlend,
		bmAdd;
	}

	/** In-level tutorial step. */
	public enum LevelTutorialStep {
		/**
		 * tsNone is 0 and tsChallenge, at 14, is the last step; there is no count sentinel.
		 */
		tsNone,
		tsPaddleMovement,
		tsBallSelector,
		tsPaddleSelector,
		tsPaddleDischargeReady,
		tsPaddleDischargeFire,
		tsPaddleDischargeWait,
		tsEnergyDropletReady,
		tsEnergyDropletWait,
		tsInventoryActionBar,
		tsInventoryInventory,
		tsInventoryUseItem,
		tsInventoryWait,
		tsMineGrinderStop,
		tsChallenge;

		public final byte value;

		private LevelTutorialStep() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final LevelTutorialStep[] items = values();

		public static LevelTutorialStep getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}
	}

	/** Mission reward kind. */
	public enum MissionRewardType {
		/**
		 * mrtCount is 4, after the four reward kinds.
		 */
		mrtGoldAmount,
		mrtGoldMultiplierLevelBased,
		mrtGoldMultiplierTimeBased,
		mrtKeys,
		mrtCount;

		public final byte value;

		private MissionRewardType() {
			value = (byte) ordinal();
		}

		public byte getValue() {
			return value;
		}

		private static final MissionRewardType[] items = values();

		public static MissionRewardType getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}

		public static MissionRewardType getFromData(NSData data, IntRef pos) {
			return getItem(data.getByteAtIndex(pos));
		}
	}

	/** Source of a level gold multiplier. */
	public enum LevelGoldMultiplierType {
		lgmCampaignDifficulty,
		lgmMission,
		lgmGift;

		/**
		 * getItem works without a value field; the index is the plain ordinal, so lgmGift is 2 and
		 * getItem(3) is null.
		 */
		private static final LevelGoldMultiplierType[] items = values();

		public static LevelGoldMultiplierType getItem(int i) {
			return i >= 0 && i < items.length ? items[i] : null;
		}
	}

}
