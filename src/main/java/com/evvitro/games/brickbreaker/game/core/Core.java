/*
 * Defines game-wide constants and lookup tables: world size and scale, texture-atlas group and
 * frame indices, particle-emitter indices, and tuning values for the paddle, balls, bricks, mine
 * and hazards. It also holds collision category bits, collectable and power-up event IDs, shop
 * prices and discounts, game-mode reward tables, and name arrays for many enums. All members are
 * static and there is no instance state; most fields are final, and the compiler copies the value
 * of each final primitive or String with a constant initializer into the classes that read it.
 * Many arrays come from F calls that are given the count member of an enum from Enums plus the
 * literal values. The only method, init(), has an empty body, so calling it serves only to run the
 * class's static initialization.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Paddles.FieryPaddle;
import com.evvitro.games.brickbreaker.game.core.Paddles.IcyPaddle;
import com.evvitro.games.brickbreaker.game.core.Paddles.LightningPaddle;
import com.evvitro.games.brickbreaker.game.core.Paddles.OverloadPaddle;
import com.evvitro.games.brickbreaker.game.core.Paddles.Paddle;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;

/**
 * Every member is static and there are no instance fields. Code reaches everything through the
 * class name, either reading a field or calling init().
 */
public class Core {

	/**
	 * A static final String with a literal initializer is a constant variable, so the compiler
	 * copies its value into each class that reads it. After changing it, those classes must be
	 * recompiled as well. The same holds for every static final primitive below whose initializer
	 * is a constant expression, including the derived ones such as paddleExtensionSize.
	 */
	public static final String itcPrefix = "AncientBricks";
	public static final boolean isTestMode = false;

	/**
	 * 1 / 200 = 0.005 as a float. Worked example: worldWidth × worldScale = 1080 × 0.005 = 5.4,
	 * and worldHeight × worldScale = 1920 × 0.005 = 9.6.
	 */
	public static final float worldScale = 1.0f / 200.0f;
	/**
	 * 1080 by 1920, a 9:16 ratio. campaignMenuPageWidth and tombsMenuPageWidth repeat 1080 as
	 * separate literals, so they do not follow a change here.
	 */
	public static final float worldWidth = 1080.0f;
	public static final float worldHeight = 1920.0f;
	/**
	 * Exactly 20 more than worldHeight. The value 20 also appears in worldEdgeMinimumWidth and
	 * worldEdgePaddleDistance, each written as its own literal, so none of the three tracks the
	 * others.
	 */
	public static final float worldMaxHeight = 1940.0f;
	public static final float worldEdgeRadius = 40.0f;
	public static final float worldEdgeMinimumWidth = 20.0f;
	public static final float worldEdgePaddleDistance = 20.0f;
	/**
	 * final fixes only which FloatColor this field refers to. Whether that object's components can
	 * still change depends on FloatColor itself, and every reader shares this single instance.
	 */
	public static final FloatColor glowColor = new FloatColor(1.0f, 1.5f, 1.5f, 0.9f);
	/**
	 * Its last argument, 0.5, equals disabledAlpha, but the two are separate literals and do not
	 * track each other.
	 */
	public static final FloatColor disabledColor = new FloatColor(1.0f, 0.5f, 0.5f, 0.5f);
	public static final float disabledAlpha = 0.5f;

	/**
	 * 256 by 512: both are powers of two and the height is twice the width.
	 */
	public static final int effectTextureWidth = 256;
	public static final int effectTextureHeight = 512;

	/**
	 * Program IDs run 0x0010 to 0x0016 and the uniform IDs below run 0x0020 to 0x0024, so the two
	 * sets cannot collide. A new program ID would take 0x0017 and stays clear of the uniforms up
	 * to 0x001F.
	 */
	public static final int PROGRAM_TEXTURE_BACKGROUND = 0x0010;
	public static final int PROGRAM_TEXTURE_BACKGROUND_LAVA = 0x0011;
	/**
	 * This field and the four after it are static but not final, so they are not constant
	 * variables. Readers fetch the field's current value at run time instead of a compiled-in
	 * copy, and an assignment anywhere is seen by every reader afterwards.
	 */
	public static int PROGRAM_TEXTURE_COVERAGE = 0x0012;
	public static int PROGRAM_TEXTURE_GRAYSCALE = 0x0013;
	public static int PROGRAM_TEXTURE_LIGHTING = 0x0014;
	public static int PROGRAM_TEXTURE_LIGHTING_GLOBAL = 0x0015;
	public static int PROGRAM_TEXTURE_MASK = 0x0016;

	/**
	 * The five values are consecutive, so TEXTURERECT0 + 1 equals TEXTURERECT1 and TEXTURERECT0 +
	 * 2 equals TEXTURERECT2.
	 */
	public static final int UNIFORM_TEXTUREOFFSET0 = 0x0020;
	public static final int UNIFORM_TEXTUREROTATION0 = 0x0021;
	public static final int UNIFORM_TEXTURERECT0 = 0x0022;
	public static final int UNIFORM_TEXTURERECT1 = 0x0023;
	public static final int UNIFORM_TEXTURERECT2 = 0x0024;
	
	/**
	 * The main atlas groups are numbered 0 to 6, each number used once: Effects 0, BallSamples 1,
	 * Key 2, PowerUps 3, Tablet 4, MenuElements 5, UIElements 6. Frame indices listed under a
	 * group restart at 0, as the effect frames 0 to 6 here do.
	 */
	public static final int mainFrameGroupEffects = 0;
	public static final int mainFrameEffectsEnergyBall01 = 0;
	public static final int mainFrameEffectsExplosionRing01 = 1;
	public static final int mainFrameEffectsExplosionRing02 = 2;
	public static final int mainFrameEffectsLightning01Beam = 3;
	public static final int mainFrameEffectsLightning01Glow = 4;
	public static final int mainFrameEffectsLightning01Sparkle = 5;
	public static final int mainFrameEffectsEnergyDropletSphere = 6;
	
	/**
	 * The ball base-type indices are not in the order of ballTypeTextureNames: Plain is 7 and
	 * Split 8, while Fiery through Persistent take 2 to 6. A position in that name array therefore
	 * cannot be used as one of these indices. The destruction effects take 9 to 15 and the paddle
	 * takes 16.
	 */
	public static final int mainFrameGroupLevelObjectsBallSamples = 1;
	public static final int mainFrameGroupBundleLevelObjectsBallBaseTypeAncientCampaign = 0;
	public static final int mainFrameGroupBundleLevelObjectsBallBaseTypeAncientTombs = 1;
	public static final int mainFrameGroupBundleLevelObjectsBallBaseTypePlain = 7;
	public static final int mainFrameGroupBundleLevelObjectsBallBaseTypeFiery = 2;
	public static final int mainFrameGroupBundleLevelObjectsBallBaseTypeIcy = 3;
	public static final int mainFrameGroupBundleLevelObjectsBallBaseTypeLightning = 4;
	public static final int mainFrameGroupBundleLevelObjectsBallBaseTypeOverload = 5;
	public static final int mainFrameGroupBundleLevelObjectsBallBaseTypeSplit = 8;
	public static final int mainFrameGroupBundleLevelObjectsBallBaseTypePersistent = 6;
	public static final int mainFrameGroupBundleLevelObjectsBallDestructionEffectFiery = 9;
	public static final int mainFrameGroupBundleLevelObjectsBallDestructionEffectIcy = 10;
	public static final int mainFrameGroupBundleLevelObjectsBallDestructionEffectLightning = 11;
	public static final int mainFrameGroupBundleLevelObjectsBallDestructionEffectOverload = 12;
	public static final int mainFrameGroupBundleLevelObjectsBallDestructionEffectMassive = 13;
	public static final int mainFrameGroupBundleLevelObjectsBallDestructionEffectSpiky = 14;
	public static final int mainFrameGroupBundleLevelObjectsBallDestructionEffectLava = 15;
	public static final int mainFrameGroupBundleLevelObjectsPaddle = 16;
	/**
	 * Ball layer frames, numbered from 0 for the base up to DetonateGlow at 6.
	 */
	public static final int mainFrameLevelObjectsBallBase = 0;
	public static final int mainFrameLevelObjectsBallDiffuse = 1;
	public static final int mainFrameLevelObjectsBallSpecular = 2;
	public static final int mainFrameLevelObjectsBallIndicator = 3;
	public static final int mainFrameLevelObjectsBallEffectGlow = 4;
	public static final int mainFrameLevelObjectsBallShadow = 4;
	public static final int mainFrameLevelObjectsBallSplitGlow = 5;
	public static final int mainFrameLevelObjectsBallDetonateGlow = 6;
	
	/**
	 * Paddle frame numbers do not restart under each paddle group heading; they form one run from
	 * 0 to 20. Rope is 0, InvertedHandle 1, the four body parts 2 to 5, Cannon 6, the locks 7 to
	 * 9, Destroyed 10, ChargeReady 11, the charge glows 12 to 15, the ground lights 16 to 19 and
	 * Support 20. The next unused paddle frame number is 21. The paddle group indices themselves
	 * run 0 to 6.
	 */
	public static final int mainFrameGroupLevelObjectsPaddleBase = 0;
	public static final int mainFrameLevelObjectsPaddleRope = 0;
	public static final int mainFrameLevelObjectsPaddleInvertedHandle = 1;
	public static final int mainFrameLevelObjectsPaddleSupport = 20;
	
	/**
	 * Left, Middle, MiddleTop and Right take the consecutive numbers 2 to 5, between
	 * InvertedHandle and Cannon.
	 */
	public static final int mainFrameLevelObjectsPaddleLeft = 2;
	public static final int mainFrameLevelObjectsPaddleMiddle = 3;
	public static final int mainFrameLevelObjectsPaddleMiddleTop = 4;
	public static final int mainFrameLevelObjectsPaddleRight = 5;
	
	public static final int mainFrameGroupLevelObjectsPaddleBeam = 1;
	public static final int mainFrameLevelObjectsPaddleCannon = 6;
	/**
	 * The lock frames come as left, middle and right (7 to 9), the same three-way split used by
	 * the lock emitters and the charge and ground-light frames further down.
	 */
	public static final int mainFrameLevelObjectsPaddleLockLeft = 7;
	public static final int mainFrameLevelObjectsPaddleLockMiddle = 8;
	public static final int mainFrameLevelObjectsPaddleLockRight = 9;
	public static final int mainFrameLevelObjectsPaddleDestroyed = 10;
	public static final int mainFrameLevelObjectsPaddleChargeReady = 11;
	
	public static final int mainFrameGroupLevelObjectsPaddleCannonProjectile = 2;
	public static final int mainFrameGroupLevelObjectsPaddleShield = 3;
	
	public static final int mainFrameGroupLevelObjectsPaddleCharge = 4;
	/**
	 * The charge glow and progress glow frames continue the paddle run at 12 to 15, although two
	 * further group headings separate them from the glow-less charge group.
	 */
	public static final int mainFrameLevelObjectsPaddleChargeGlow = 12;
	public static final int mainFrameLevelObjectsPaddleChargeProgressGlowLeft = 13;
	public static final int mainFrameLevelObjectsPaddleChargeProgressGlowMiddle = 14;
	public static final int mainFrameLevelObjectsPaddleChargeProgressGlowRight = 15;
	public static final int mainFrameGroupLevelObjectsPaddleChargeProgress = 5;
	public static final int mainFrameGroupLevelObjectsPaddleChargeProjectile = 6;
	public static final int mainFrameLevelObjectsPaddleGroundLightFull = 16;
	public static final int mainFrameLevelObjectsPaddleGroundLightLeft = 17;
	public static final int mainFrameLevelObjectsPaddleGroundLightMiddle = 18;
	public static final int mainFrameLevelObjectsPaddleGroundLightRight = 19;
	
	/**
	 * Power-up frames 0 to 18 follow the order of the power-up event IDs 200 to 218, so each frame
	 * index equals its ID minus 200. Worked example: powerUpPaddleSlow is 218, and 218 − 200 = 18,
	 * the PaddleSlow frame in this group.
	 */
	public static final int mainFrameGroupLevelObjectsPowerUps = 3;
	public static final int mainFrameLevelObjectsPowerUpsBallExtraGold = 0;
	public static final int mainFrameLevelObjectsPowerUpsBallFiery = 1;
	public static final int mainFrameLevelObjectsPowerUpsBallIcy = 2;
	public static final int mainFrameLevelObjectsPowerUpsBallLightning = 3;
	public static final int mainFrameLevelObjectsPowerUpsBallMassive = 4;
	public static final int mainFrameLevelObjectsPowerUpsBallOverload = 5;
	public static final int mainFrameLevelObjectsPowerUpsBallSpeed = 6;
	public static final int mainFrameLevelObjectsPowerUpsBallSplit = 7;
	public static final int mainFrameLevelObjectsPowerUpsLevelMineInventory = 8;
	public static final int mainFrameLevelObjectsPowerUpsLevelMineSideCannon = 9;
	public static final int mainFrameLevelObjectsPowerUpsLevelMineSpeed = 10;
	public static final int mainFrameLevelObjectsPowerUpsPaddleCannon = 11;
	public static final int mainFrameLevelObjectsPowerUpsPaddleCharge = 12;
	public static final int mainFrameLevelObjectsPowerUpsPaddleDischarge = 13;
	public static final int mainFrameLevelObjectsPowerUpsPaddleExpand = 14;
	public static final int mainFrameLevelObjectsPowerUpsPaddleLock = 15;
	public static final int mainFrameLevelObjectsPowerUpsPaddleMagnetic = 16;
	public static final int mainFrameLevelObjectsPowerUpsPaddleShrink = 17;
	public static final int mainFrameLevelObjectsPowerUpsPaddleSlow = 18;
	
	/**
	 * Key is group 2 and Tablet group 4. They sit on either side of PowerUps (3) but are declared
	 * after it.
	 */
	public static final int mainFrameGroupLevelObjectsKey = 2;
	public static final int mainFrameGroupLevelObjectsTablet = 4;
	
	/**
	 * Menu element frame numbers are absolute and skip values, for example 10 to 12, 32 to 35 and
	 * 64 to 75, so they cannot be recounted from their place in this list. This group index is 5
	 * in the main set; menuFrameGroupMenuElements further down is 3 in the menu set, a different
	 * number for a different prefix.
	 */
	public static final int mainFrameGroupMenuElements = 5;
	public static final int menuFrameMenuElementsButtonIconAchievements = 0;
	public static final int menuFrameMenuElementsButtonIconAd = 1;
	public static final int menuFrameMenuElementsButtonIconAdd = 2;
	public static final int menuFrameMenuElementsButtonIconBack = 3;
	public static final int menuFrameMenuElementsButtonIconCampaign = 4;
	public static final int menuFrameMenuElementsButtonIconCancel = 5;
	public static final int menuFrameMenuElementsButtonIconClaimAll = 6;
	public static final int menuFrameMenuElementsButtonIconCollection = 7;
	public static final int menuFrameMenuElementsButtonIconContinue = 8;
	public static final int menuFrameMenuElementsButtonIconFacebook = 9;
	public static final int menuFrameMenuElementsButtonIconGCLog = 10;
	public static final int menuFrameMenuElementsButtonIconGift = 12;
	public static final int menuFrameMenuElementsButtonIconInventory = 13;
	public static final int menuFrameMenuElementsButtonIconLeaderboards = 14;
	public static final int menuFrameMenuElementsButtonIconLocked = 15;
	public static final int menuFrameMenuElementsButtonIconMetaUpgrade = 16;
	public static final int menuFrameMenuElementsButtonIconMine = 17;
	public static final int menuFrameMenuElementsButtonIconMissions = 18;
	public static final int menuFrameMenuElementsButtonIconMusic = 19;
	public static final int menuFrameMenuElementsButtonIconOk = 21;
	public static final int menuFrameMenuElementsButtonIconPaddleSpeed = 22;
	public static final int menuFrameMenuElementsButtonIconRandom = 23;
	public static final int menuFrameMenuElementsButtonIconRemove = 24;
	public static final int menuFrameMenuElementsButtonIconRestart = 25;
	public static final int menuFrameMenuElementsButtonIconSettings = 26;
	public static final int menuFrameMenuElementsButtonIconSound = 27;
	public static final int menuFrameMenuElementsButtonIconTombs = 29;
	public static final int menuFrameMenuElementsButtonIconUpgrades = 30;
	public static final int menuFrameMenuElementsButtonIconWeb = 31;
	/**
	 * The button frames leave gaps of two or three between sizes (32, 35, 36, 39, 42, 44, 47). A
	 * new button frame cannot be placed by adding one to its neighbour.
	 */
	public static final int menuFrameMenuElementsButtonLargeNormal = 32;
	public static final int menuFrameMenuElementsButtonLargeNormalComingSoon = 35;
	public static final int menuFrameMenuElementsButtonLargeWide = 36;
	public static final int menuFrameMenuElementsButtonMediumNormal = 39;
	public static final int menuFrameMenuElementsButtonMediumWide = 42;
	public static final int menuFrameMenuElementsButtonSmallNormal = 44;
	public static final int menuFrameMenuElementsButtonSmallWide = 47;
	public static final int menuFrameMenuElementsImageAlert = 50;
	public static final int menuFrameMenuElementsImageConnection = 51;
	public static final int menuFrameMenuElementsImageCounterPanel1 = 59;
	public static final int menuFrameMenuElementsImageCounterPanel2 = 60;
	public static final int menuFrameMenuElementsImageCounterPanel3 = 61;
	public static final int menuFrameMenuElementsImageCounterPanel4 = 62;
	public static final int menuFrameMenuElementsImageCounterPanel5 = 63;
	public static final int menuFrameMenuElementsImageGiftReward = 64;
	public static final int menuFrameMenuElementsImageLevelGroupProgress = 75;
	public static final int menuFrameMenuElementsImageLevelInfoPurchase = 79;
	public static final int menuFrameMenuElementsImageLevelInfoReward = 81;
	public static final int menuFrameMenuElementsImageListArrowDown = 83;
	public static final int menuFrameMenuElementsImageListArrowLeft = 84;
	public static final int menuFrameMenuElementsImageListArrowRight = 85;
	public static final int menuFrameMenuElementsImageListArrowUp = 86;
	public static final int menuFrameMenuElementsImageMineRail = 87;
	public static final int menuFrameMenuElementsImageMineWagon = 88;
	public static final int menuFrameMenuElementsImageMissionRewardCurrency = 93;
	public static final int menuFrameMenuElementsImageMissionRewardLevel = 94;
	public static final int menuFrameMenuElementsImageShop = 96;
	public static final int menuFrameMenuElementsImageTutorialArrow = 97;
	public static final int menuFrameMenuElementsImageTutorialGrinderStop = 98;
	public static final int menuFrameMenuElementsImageTutorialPointer = 99;
	public static final int menuFrameMenuElementsImageUnknown = 100;
	public static final int menuFrameMenuElementsImageUpgradeStarInactive = 101;
	public static final int menuFrameMenuElementsInventorySlotActionBar = 103;
	public static final int menuFrameMenuElementsInventorySelection = 104;
	public static final int menuFrameMenuElementsInventoryItem = 105;
	public static final int menuFrameMenuElementsProgressBarBase = 115;
	public static final int menuFrameMenuElementsProgressBarProgress = 116;
	public static final int menuFrameMenuElementsProgressBarSlider = 117;
	public static final int menuFrameMenuElementsRandomSpecialLevel = 119;
	public static final int menuFrameMenuElementsSelectionIndicator = 121;
	public static final int menuFrameMenuElementsUpgradeSeparatorHead = 124;
	public static final int menuFrameMenuElementsUpgradeSeparatorTail = 125;
	public static final int menuFrameMenuElementsMetaUpgradeArm = 126;
	public static final int menuFrameMenuElementsMetaUpgradeCarrier = 127;
	public static final int menuFrameMenuElementsMetaUpgradeContainer = 128;
	public static final int menuFrameMenuElementsMetaUpgradeCrystal = 129;
	public static final int menuFrameMenuElementsMetaUpgradeEnergyInner = 130;
	public static final int menuFrameMenuElementsMetaUpgradeEnergyOuter = 131;
	public static final int menuFrameMenuElementsMetaUpgradePin = 132;
	public static final int menuFrameMenuElementsMetaUpgradePiston = 133;
	public static final int menuFrameMenuElementsMetaUpgradeRack = 134;
	public static final int menuFrameMenuElementsPaddleShapeIcon = 135;
	public static final int menuFrameMenuElementsPaddleTypeIcon = 137;
	public static final int menuFrameMenuElementsUpgradeIconGeneral = 147;
	public static final int menuFrameMenuElementsUpgradeIconBallType = 158;
	
	/**
	 * UI element frames run 0 to 19; the numbers 1, 2, 12 and 16 are not assigned to any constant
	 * here.
	 */
	public static final int mainFrameGroupUIElements = 6;
	public static final int mainFrameUIElementsCounterPanel = 0;
	public static final int mainFrameUIElementsMissionCriteriaPanel = 3;
	public static final int mainFrameUIElementsMoneyPanel = 4;
	public static final int mainFrameUIElementsGrinderStopPanel = 5;
	public static final int mainFrameUIElementsGrinderStopProgressInactive = 6;
	public static final int mainFrameUIElementsGrinderStopProgressActive = 7;
	public static final int mainFrameUIElementsGrinderStopIconInactive = 8;
	public static final int mainFrameUIElementsGrinderStopIconActive = 9;
	public static final int mainFrameUIElementsBallSlot = 10;
	public static final int mainFrameUIElementsInventoryButton = 11;
	public static final int mainFrameUIElementsInventoryButtonIconInventory = 13;
	public static final int mainFrameUIElementsInventoryButtonIconActionBar = 14;
	public static final int mainFrameUIElementsInventoryActionBarUseCountPanel = 15;
	public static final int mainFrameUIElementsInventoryItemLocked = 17;
	public static final int mainFrameUIElementsButtonPause = 18;
	public static final int mainFrameUIElementsImageStreak = 19;
	
	/**
	 * The tablet and shop groups are both 0, the same number as mainFrameGroupEffects. Only their
	 * prefixes, not their values, keep them apart.
	 */
	public static final int tabletFrameGroupTablets = 0;
	
	public static final int shopFrameGroupShopElements = 0;
	/**
	 * Shop element frames 0, 6 and 8, again with gaps between them.
	 */
	public static final int shopFrameShopElementsButtonIconBuyGold = 0;
	public static final int shopFrameShopElementsButtonIconBuyKeys = 6;
	public static final int shopFrameShopElementsImageDiscountOneTime = 8;
	
	/**
	 * Two font indices, 0 and 1.
	 */
	public static final int fontBase = 0;
	public static final int fontBonus = 1;
	
	/**
	 * Menu frame group indices. Together with the two declared at the end of the menu emitter run,
	 * they cover 0 to 5 once each.
	 */
	public static final int menuFrameGroupBackgrounds = 0;
	
	public static final int menuFrameGroupCampaignTunnelTB = 1;
	
	/**
	 * Menu emitter indices run 0 to 29 under several headings and skip 14, 20 and 21. Campaign (0
	 * to 3) and Tombs (25 to 28) follow the same four-entry pattern: active checkpoint, chamber
	 * lock, then two chamber unlocks.
	 */
	public static final int menuEmitterCampaignActiveCheckpoint = 0;
	public static final int menuEmitterCampaignChamberLock = 1;
	public static final int menuEmitterCampaignChamberUnlock1 = 2;
	public static final int menuEmitterCampaignChamberUnlock2 = 3;
	
	public static final int menuFrameGroupMenuCampaignPageThumbnails = 2;
	
	public static final int menuFrameGroupMenuElements = 3;
	
	public static final int menuEmitterGeneralAccomplishment = 4;
	public static final int menuEmitterGeneralAccomplishmentIndependent = 5;
	public static final int menuEmitterGeneralActivityIndicator = 6;
	
	public static final int menuEmitterMainGameModeUnlock = 7;
	/**
	 * The two gift-ready emitters are adjacent (8 and 9), followed by the gift-remove emitter at
	 * 10.
	 */
	public static final int menuEmitterMainGiftReady1 = 8;
	public static final int menuEmitterMainGiftReady2 = 9;
	public static final int menuEmitterMainGiftRemove = 10;
	public static final int menuEmitterMainMineWagon = 11;
	
	public static final int menuEmitterMetaUpgradeLightning = 12;
	public static final int menuEmitterMetaUpgradeRack = 13;
	public static final int menuEmitterMetaUpgradeSmoke = 15;
	public static final int menuEmitterMetaUpgradeSpendContainerLightning = 16;
	public static final int menuEmitterMetaUpgradeSpendContainerSmoke = 17;
	public static final int menuEmitterMetaUpgradeSpendEnergy = 18;
	public static final int menuEmitterMetaUpgradeSpendExplosion = 19;
	
	public static final int menuEmitterMissionsRewardActivation = 22;
	public static final int menuEmitterRewardGoldAndKey = 23;
	public static final int menuEmitterRewardMetaUpgradePoint = 24;
	
	public static final int menuEmitterTombsActiveCheckpoint = 25;
	public static final int menuEmitterTombsChamberLock = 26;
	public static final int menuEmitterTombsChamberUnlock1 = 27;
	public static final int menuEmitterTombsChamberUnlock2 = 28;
	
	public static final int menuEmitterUpgradesUpgrade = 29;
	
	/**
	 * Declared out of numeric order: TombsPageThumbnails is 5, written before LaunchBonusVeins at
	 * 4. The bundle index on the next line starts its own numbering at 0.
	 */
	public static final int menuFrameGroupMenuTombsPageThumbnails = 5;
	public static final int menuFrameGroupMenuLaunchBonusVeins = 4;
	public static final int menuEmitterBundleLaunchBonusVeins = 0;
	
	/**
	 * Scene effect frames 0, 1, 2 and 5. FireBall02 is 5 rather than the 3 that would follow
	 * LavaBall01, and the separate LavaBall01Count holds 3.
	 */
	public static final int sceneFrameGroupEffects = 0;
	public static final int sceneFrameEffectsBeam01 = 0;
	public static final int sceneFrameEffectsFireBall01 = 1;
	public static final int sceneFrameEffectsFireBall02 = 5;
	public static final int sceneFrameEffectsLavaBall01 = 2;
	public static final int sceneFrameEffectsLavaBall01Count = 3;
	
	/**
	 * Main emitter bundles run 0 to 14: eight ball effects at 0 to 7 (ExtraGold first, then Fiery
	 * to Lava), sample 8, four collectable bundles 9 to 12, level 13 and paddle 14. The ball
	 * destruction-effect frames above cover the same effects from Fiery to Lava but have no
	 * ExtraGold entry.
	 */
	public static final int sceneEmitterBundleEffects = 0;
	public static final int mainEmitterBundleBallEffectExtraGold = 0;
	public static final int mainEmitterBundleBallEffectFiery = 1;
	public static final int mainEmitterBundleBallEffectIcy = 2;
	public static final int mainEmitterBundleBallEffectLightning = 3;
	public static final int mainEmitterBundleBallEffectOverload = 4;
	public static final int mainEmitterBundleBallEffectMassive = 5;
	public static final int mainEmitterBundleBallEffectSpiky = 6;
	public static final int mainEmitterBundleBallEffectLava = 7;
	public static final int mainEmitterBundleBallSample = 8;
	public static final int mainEmitterBundleCollectableEnergyDroplet = 9;
	public static final int mainEmitterBundleCollectableKey = 10;
	public static final int mainEmitterBundleCollectablePowerUp = 11;
	public static final int mainEmitterBundleCollectableTablet = 12;
	public static final int mainEmitterBundleLevel = 13;
	public static final int mainEmitterBundlePaddle = 14;

	/**
	 * Emitter indices under the ball, collectable, general, gold-multiplier and missions headings
	 * form one run from 0 to 9. The UI emitters continue that run at 10 to 12, while the paddle
	 * emitters restart at 0 and run to 19 without gaps.
	 */
	public static final int mainEmitterBallEffectCollision = 0;
	public static final int mainEmitterBallEffectDetonate = 1;
	public static final int mainEmitterBallEffectRegainArrive = 2;
	public static final int mainEmitterBallEffectRegainTrail = 3;
	
	public static final int mainEmitterCollectableKeyAcquire = 4;
	public static final int mainEmitterCollectableTabletAcquire = 5;
	
	public static final int mainEmitterGeneralAccomplishmentIndependent = 6;
	
	public static final int mainEmitterGoldMultiplierAcquire1 = 7;
	public static final int mainEmitterGoldMultiplierAcquire2 = 8;
	
	public static final int mainEmitterMissionsRewardActivation = 9;
	
	public static final int mainEmitterPaddleBeamCharge = 0;
	public static final int mainEmitterPaddleBeamDischarge = 1;
	public static final int mainEmitterPaddleCannonProjectileExplosion = 2;
	public static final int mainEmitterPaddleCannonExhaust = 3;
	public static final int mainEmitterPaddleCollectableMultiplier = 4;
	public static final int mainEmitterPaddleCollectablePickUp = 5;
	/**
	 * Lock apply and lock remove each come as left, middle and right, in the same order as the
	 * paddle lock frames 7 to 9.
	 */
	public static final int mainEmitterPaddleLockApplyLeft = 6;
	public static final int mainEmitterPaddleLockApplyMiddle = 7;
	public static final int mainEmitterPaddleLockApplyRight = 8;
	public static final int mainEmitterPaddleLockRemoveLeft = 9;
	public static final int mainEmitterPaddleLockRemoveMiddle = 10;
	public static final int mainEmitterPaddleLockRemoveRight = 11;
	public static final int mainEmitterPaddleMagneticMiddle = 12;
	public static final int mainEmitterPaddleMagneticSide = 13;
	public static final int mainEmitterPaddleMagneticVertical = 14;
	public static final int mainEmitterPaddleShield = 15;
	public static final int mainEmitterPaddleSlow = 16;
	public static final int mainEmitterPaddleDestroy1 = 17;
	public static final int mainEmitterPaddleDestroy2 = 18;
	public static final int mainEmitterPaddleSpecial = 19;
	
	public static final int mainEmitterUIActivityIndicator = 10;
	public static final int mainEmitterUILevelGroupFinished = 11;
	public static final int mainEmitterUIMissionCriteriaMet = 12;
	
	/**
	 * Equal to worldWidth, but a separate literal.
	 */
	public static final float campaignMenuPageWidth = 1080.0f;
	
	/**
	 * Matches the three campaignDifficultyNames and the three rows of campaignPackRewards; neither
	 * is tied to this field in code.
	 */
	public static final int campaignDifficultyCount = 3;
	
	public static final float tombsMenuPageWidth = 1080.0f;
	/**
	 * 1440 tall, 480 less than worldHeight, while the page width equals worldWidth.
	 */
	public static final float tombsMenuPageHeight = 1440.0f;
	
	/**
	 * At most two daily missions and one weekly. missionTypeNames lists AdHoc, Daily and Weekly.
	 */
	public static final int maxDailyMissionCount = 2;
	public static final int maxWeeklyMissionCount = 1;
	
	/**
	 * Every GameModeRewards entry in the reward tables below passes an item array of exactly this
	 * length, 6, with unused slots padded by ipCount.
	 */
	public static final int maxGameModeRewardInventoryItemCount = 6;
	
	/**
	 * 4.0 × 3600.0 = 14400.0, four hours expressed in seconds. It is a double, unlike the float
	 * goldDiscountTimeInterval.
	 */
	public static final double dayResetOffset = 4.0 * 3600.0;
	
	/**
	 * Profile data keys: the version key is −1 and the data sections run 0 to 8 without gaps, so
	 * the next free key is 9.
	 */
	public static final int profileDataVersion = -1;
	public static final int profileDataGlobalTime = 0;
	public static final int profileDataUpgrades = 1;
	public static final int profileDataMissions = 2;
	public static final int profileDataLevelStatistics = 3;
	public static final int profileDataLevelGroupProgresses = 4;
	public static final int profileDataCurrentLevel = 5;
	public static final int profileDataGlobalStatistics = 6;
	public static final int profileDataLocalStatistics = 7;
	public static final int profileDataGifts = 8;
	
	/**
	 * paddleYPosition, 1530, is 390 less than worldHeight.
	 */
	public static final float paddleRadius = 262.2f;
	public static final float paddleYPosition = 1530.0f;
	public static final float paddleRopeYOffset = 60.0f;
	/**
	 * Math.PI is cast to float first, so the division by 8 runs in float: about 0.3927 radians, or
	 * 22.5 degrees.
	 */
	public static final float paddleBaseAngle = (float)Math.PI / 8.0f;
	public static final float paddleVelocityLimit = 4000.0f;
	/**
	 * paddleMaxExtension steps of paddleExtensionAngle reach this value: 3 × 0.10471976 ≈
	 * 0.3141593, about 18 degrees in steps of about 6. All three are literals, so editing one
	 * alone breaks that match.
	 */
	public static final float paddleMaxExtensionAngle = 0.31415927f;
	public static final float paddleExtensionAngle = 0.10471976f;
	public static final int paddleMaxExtension = 3;
	public static final float paddleHeight = 82.0f;
	public static final float paddleMaxExtensionSize = 150.0f;
	/**
	 * Derived: 150 / 3 = 50 units per extension step, so it follows changes to both
	 * paddleMaxExtensionSize and paddleMaxExtension. The division is float by int, so a
	 * paddleMaxExtension of 0 would yield Infinity instead of throwing.
	 */
	public static final float paddleExtensionSize = (paddleMaxExtensionSize) / paddleMaxExtension;
	/**
	 * Paddle projectiles move at 1200, faster than the 810 base ball speed and the 750 paddle fire
	 * ball.
	 */
	public static final float paddleProjectileSpeed = 1200.0f;
	public static final float paddleProjectileDestructionDelay = 0.2f;
	public static final float paddleFireBallSpeed = 750.0f;
	public static final float paddleFireBallDestructionDelay = 0.2f;
	public static final float paddleIceSmokeDestructionDelay = 0.1f;
	public static final float paddleIceSmokeDestructionTotalDelay = 0.16666667f;
	public static final float paddleIceSmokeFireRate = 0.06666667f;
	public static final float paddleIceSmokeVelocity = 900.0f;
	public static final float paddleIceSmokeFrameRangeX = 20.0f;
	public static final float paddleIceSmokeFrameRangeY = 30.000002f;

	public static final float paddleCollectableForceEffectMaxValue = 300000.0f;
	public static final float paddleCollectableForceEffectExtraRadius = 450.0f;
	
	/**
	 * The paddle explosion uses force 30000 over radius 400 with destruction range up to 226. The
	 * cannon projectile (CP) explosion below is smaller: 9000, 100 and 75.
	 */
	public static final float paddleExplosionForceMaxValue = 30000.0f;
	public static final float paddleExplosionForceRadius = 400.0f;
	public static final float paddleExplosionDestructionRangeMax = 226.0f;
	public static final float paddleExplosionDestructionEffectTime = 0.25f;
	
	/**
	 * Paddle freeze: extra split chance 0.25, freezing time 7.5, up to 30 bricks, initial split 3.
	 * The ball freeze set below uses half that chance (0.125), a 5.0 freezing time and 2 to 8
	 * bricks.
	 */
	public static final float paddleFreezeExtraSplitChance = 0.25f;
	public static final float paddleFreezeFreezingTime = 7.5f;
	public static final float paddleFreezeMaxEffectTime = 2.0f;
	public static final int paddleFreezeBrickCountMax = 30;
	public static final int paddleFreezeInitialSplit = 3;
	public static final float paddleFreezeSpreadTime = 0.1f;
	
	public static final float paddleCannonChargeTime = 0.5f;
	public static final float paddleCannonExhaustTime = 0.25f;
	public static final float paddleCPExplosionForceMaxValue = 9000.0f;
	/**
	 * 1.0f / 4.0f × paddleExplosionForceRadius = 0.25 × 400 = 100, so it follows any change to
	 * that radius. It can be named directly because that field is declared earlier in the class.
	 */
	public static final float paddleCPExplosionForceRadius = 1.0f / 4.0f * paddleExplosionForceRadius;
	public static final float paddleCPExplosionDestructionEffectTime = 0.1f;
	public static final float paddleCPExplosionDestructionRange = 75.0f;
	/**
	 * The projectile's extra split chance is 0, against 0.25 for the paddle and 0.125 for balls.
	 */
	public static final float paddleCPFreezeExtraSplitChance = 0.0f;
	/**
	 * 7.5 × 2.0 / 3.0 is evaluated left to right as 15.0 / 3.0 = 5.0. This equals
	 * ballFreezeFreezingTime, but only by value, not by reference.
	 */
	public static final float paddleCPFreezeFreezingTime = paddleFreezeFreezingTime * 2.0f / 3.0f;
	public static final int paddleCPFreezeBrickCountMin = 1;
	public static final int paddleCPFreezeBrickCountMax = 2;
	public static final int paddleCPFreezeInitialSplit = 1;
	public static final float paddleCPFreezeSpreadTime = 0.1f;
	/**
	 * paddleLightningTotalRangeMax is declared further down, so it is referenced through the class
	 * name: a simple-name forward reference in a field initializer would not compile. Because that
	 * field is a constant variable, its 2400 is already set here, giving 2400 / 32 = 75.
	 */
	public static final float paddleCPLightningTotalRange = 1.0f / 32.0f * Core.paddleLightningTotalRangeMax;
	
	public static final float paddleBallForceEffectMaxValue = 1500000.0f;
	public static final float paddleBallForceEffectRadius = 200.0f;
	
	public static final float paddleOverloadEffectTime = 1.5f;
	/**
	 * The paddle's lightning range of 2400 is far larger than the ball's 140 to 320 and the tesla
	 * coil's 960. The cannon projectile range above is 1/32 of it.
	 */
	public static final float paddleLightningTotalRangeMax = 2400.0f;
	public static final float paddleLightningInitialLightningTime = 0.70000005f;
	public static final int paddleLightningInitialLightningCount = 6;
	public static final float paddleLightningDelayTime = 0.075f;
	public static final float paddleLightningBeamTime = 0.5f;
	public static final float paddleLightningEffectTime = 1.5f;
	public static final float paddleProjectileLaunchSpeed = 0.65f;
	
	public static final float paddleChargeScaleIncrementSpeed = 1.5f;
	public static final float paddleChargeScaleCollisionDecrement = 0.75f;
	
	public static final float ballRadius = 30.0f;
	public static final float ballVelocityBase = 810.0f;
	/**
	 * These angles are in radians: horizontal correction ≈ 6 degrees, vertical correction ≈ 1
	 * degree, horizontal limit ≈ 30 degrees, vertical limit ≈ 5 degrees.
	 */
	public static final float ballVelocityHorizontalAngleCorrection = 0.10471976f;
	public static final float ballVelocityVerticalAngleCorrection = 0.017453292f;
	public static final float ballVelocityHorizontalAngleLimit = 0.5235988f;
	public static final float ballVelocityVerticalAngleLimit = 0.08726647f;
	/**
	 * The increases are written as fractions. The challenge value 1.0 lines up with the "balls
	 * move 100% faster" text in challengeTypeDescriptions; the power-up value is 0.25 and the
	 * campaign difficulty value 0.35.
	 */
	public static final float ballVelocityIncreasePowerUp = 0.25f;
	public static final float ballVelocityIncreaseChallenge = 1.0f;
	public static final float ballVelocityIncreaseCampaignDifficulty = 0.35f;
	public static final float ballExplosionForceMaxValue = 18000.0f;
	public static final float ballExplosionForceRadius = 200.0f;
	/**
	 * The ball explosion destruction range spans 40 to 104, inside its 200 force radius.
	 */
	public static final float ballExplosionDestructionRangeMin = 40.0f; 
	public static final float ballExplosionDestructionRangeMax = 104.0f;
	public static final float ballExplosionDestructionEffectTime = 0.125f;
	/**
	 * 1305, which is 225 less than paddleYPosition.
	 */
	public static final float ballSplitYPosition = 1305.0f;
	
	public static final float ballDestructionEffectPowerIncrementSpeed = 1.0f;
	public static final float ballDestructionEffectPowerCollisionDecrementInitial = 0.5f;
	public static final float ballDestructionEffectPowerCollisionDecrementMultiplier = 0.9f;
	public static final float ballDestructionEffectPowerResetTime = 1.2f;
	
	/**
	 * Ball freeze brick counts of 2 to 8 sit between the cannon projectile's 1 to 2 and the
	 * paddle's maximum of 30. The initial split of 3 matches the paddle's, while the projectile
	 * uses 1.
	 */
	public static final float ballFreezeExtraSplitChance = 0.125f;
	public static final float ballFreezeFreezingTime = 5.0f;
	public static final int ballFreezeBrickCountMin = 2;
	public static final int ballFreezeBrickCountMax = 8;
	public static final int ballFreezeInitialSplit = 3;
	public static final float ballFreezeSpreadTime = 0.1f;
	
	public static final float ballLightningTotalRangeMin = 140.0f;
	public static final float ballLightningTotalRangeMax = 320.0f;
	
	public static final int ballOverloadProjectileCount = 4;
	public static final float ballOverloadProjectileForce = 12000.0f;
	public static final float ballOverloadProjectileDelay = 0.125f;
	
	/**
	 * ballEchoPositionCount is derived as ballEchoCount × 2 = 4 and follows any change to
	 * ballEchoCount.
	 */
	public static final int ballEchoCount = 2;
	public static final int ballEchoPositionCount = ballEchoCount * 2;
	public static final float ballEchoBaseTimeOffset = 0.02962963f;
	public static final float ballSlotDistance = 40.0f;
	public static final float ballBrickDestructionStreakCooldown = 0.8f;
	public static final int ballBrickDestructionStreakMinCount = 4;

	/**
	 * The same 120000 and 360 as forceEffectMaxValue and forceEffectRadius further down, written
	 * as separate literals.
	 */
	public static final float brickMagnetForceEffectMaxValue = 120000.0f;
	public static final float brickMagnetForceEffectRadius = 360.0f;
	public static final float brickElevation = 10.0f;
	public static final float brickElevationScale = 0.015f;
	
	public static final float objectElevationFallSpeed = 92.0f;
	
	public static final float collectableMagnetForceEffectMaxValue = 360000.0f;
	public static final float collectableMagnetForceEffectRadius = 225.0f;
	public static final float collectableBallExplosionImpulse = 7500.0f;
	public static final float collectableBrickExplosionImpulse = 2500.0f;
	
	public static final float powerUpVelocity = 675.0f;
	public static final float powerUpForceEffectVelocityMaxCoefficient = 0.3f;
	public static final float powerUpForceEffectAccelerationMaxCoefficient = 4.0f;
	
	/**
	 * The brick destruction force, 7200 over 180, is below every explosion force in this class.
	 */
	public static final float brickDestructionForceMaxValue = 7200.0f;
	public static final float brickDestructionForceRadius = 180.0f;
	
	public static final float lavaDestructionRange = 360.0f;
	public static final float lavaGlowTime = 5.0f;
	public static final float lavaGlowLoopCount = 2.5f;
	public static final float lavaChargeTime = 0.5f;
	public static final float lavaBallLifeTime = 1.0f;
	
	/**
	 * Shares its two values with the brick magnet above without referencing it.
	 */
	public static final float forceEffectMaxValue = 120000.0f;
	public static final float forceEffectRadius = 360.0f;
	
	public static final float mineBrickStartPosition = 720.0f;
	public static final float mineSideCannonFireBallSpeed = 350.0f;
	public static final float mineSideCannonMaxFireSpeed = 0.5f;
	public static final float mineSideCannonFireBallDestructionDelay = 0.2f;
	public static final float mineSideCannonFireBallDestructionRange = 100.0f;
	/**
	 * A negative base of −9. The increase is derived as −9 / 600 = −0.015, so it keeps the base's
	 * sign and rescales with any edit to the base.
	 */
	public static final float mineLevelMovementSpeedBase = -9.0f;
	public static final float mineLevelMovementSpeedIncrease = mineLevelMovementSpeedBase / 600.0f;
	public static final float mineLevelMovementSpeedIncreaseTime = 3.0f;
	/**
	 * The grinder stop brick area and its delta are both 27; the stop's level movement is 405.
	 */
	public static final float mineGrinderStopBrickArea = 27.0f;
	public static final float mineGrinderStopBrickAreaDelta = 27.0f;
	public static final float mineGrinderStopLevelMovement = 405.0f;
	public static final int mineBackgroundLavaCount = 10;
	public static final int mineBackgroundLavaVariations = 20;

	public static final float mineDepthMeasurementUnit = 5.0f;
	/**
	 * 100 depth between rewards, and mineMaxDepthRewardsCount is 20, the length of
	 * mineDepthRewards. mineFinishDepthBase is also 100, but as a separate literal.
	 */
	public static final int mineDepthBetweenRewards = 100;
	public static final float mineFinishDepthBase = 100.0f;
	public static final float mineDepthMultiplier = 0.033333335f;
	public static final int mineMaxDepthRewardsCount = 20;
	
	/**
	 * Train start positions span 495 to 675, a range of 180.
	 */
	public static final float mineTrainStartPositionMin = 495.0f;
	public static final float mineTrainStartPositionMax = 675.0f;
	public static final float mineWagonSpeed = 320.0f;
	public static final float mineWagonRadius = 67.0f;
	public static final float mineWagonDestructionDelay = 0.2f;
	/**
	 * 150, which is more than twice mineWagonRadius (2 × 67 = 134).
	 */
	public static final float mineWagonDistance = 150.0f;
	public static final int mineTrainStripeDistance = 24;
	
	/**
	 * 1.0f / 4.0f = 0.25.
	 */
	public static final float levelStormFireSpeed = 1.0f / 4.0f;
	
	public static final float paddleCannonXOffset = 55.0f;
	public static final float paddleCannonYOffset = 10.0f;
	
	public static final int cannonEffectCount = 6;
	
	public static final float cannonFireSpeed = 3.0f;
	public static final float cannonBeamDestructionSpeed = 1.7f;
	
	/**
	 * The same speed, 350, as mineSideCannonFireBallSpeed. Its 0.2 destruction delay matches the
	 * other fire ball delays, each written as a separate literal.
	 */
	public static final float cannonFireBallSpeed = 350.0f;
	public static final float cannonFireBallLifeTime = 3.0f;
	public static final float cannonFireBallDestructionDelay = 0.2f;

	/**
	 * Bomb explosion: 0.8 delay and force 24000 over radius 300. Its destruction range of 136 lies
	 * between the ball's maximum of 104 and the paddle's 226.
	 */
	public static final float bombExplosionDelayTime = 0.8f;
	public static final float bombExplosionForceMaxValue = 24000.0f;
	public static final float bombExplosionForceRadius = 300.0f;
	public static final float bombExplosionDestructionRange = 136.0f;
	public static final float bombExplosionDestructionEffectTime = 0.2f;
	
	/**
	 * teslaCoilDelayTime and teslaCoilBeamTime reference the paddle lightning values (0.075 and
	 * 0.5), so they change with them. teslaCoilTotalRange, 960, is 0.4 of
	 * paddleLightningTotalRangeMax but is its own literal.
	 */
	public static final float teslaCoilChargeTime = 1.0f;
	public static final float teslaCoilTotalRange = 960.0f;
	public static final float teslaCoilDelayTime = paddleLightningDelayTime;
	public static final float teslaCoilBeamTime = paddleLightningBeamTime;
	public static final float teslaCoilEffectTime = 1.0f;
	
	public static final int lightningBeamCount = 3;
	public static final int parallelLightningBeamCount = 3;
	public static final float lightningBeamTime = 0.5f;

	public static final float crystalBeamSize = 270.0f;
	public static final float crystalBeamShortRange = 31.0f;
	public static final float crystalBeamLongRange = 256.0f;
	public static final float crystalBeamOffset = 40.0f;
	public static final float crystalBeamEffectTime = 2.0f;
	
	/**
	 * Each category is a distinct single bit from 0x0001 to 0x0100, so any set of them can be ORed
	 * into one mask and tested with AND. Example: ballCategoryBit | brickCategoryBit = 0x0012. As
	 * shorts they allow 16 bits, nine of which are used.
	 */
	public static final short wallCategoryBit = 0x0001;
	public static final short brickCategoryBit = 0x0002;
	public static final short paddleCategoryBit = 0x0004;
	public static final short paddleShieldCategoryBit = 0x0008;
	public static final short ballCategoryBit = 0x0010;
	
	/**
	 * Declared out of numeric order: the energy droplet bit 0x0100 comes before the power-up bit
	 * 0x0080. The next free bit is 0x0200.
	 */
	public static final short energyDropletCategoryBit = 0x0100;
	public static final short powerUpCategoryBit = 0x0080;

	public static final short effectCategoryBit = 0x0020;
	
	public static final short collectableCategoryBit = 0x0040;
	
	/**
	 * Campaign level indices 9 and 23, for the mine and tombs unlocks.
	 */
	public static final int mineUnlockCampaignLevelIndex = 9;
	public static final int tombsUnlockCampaignLevelIndex = 23;
	/**
	 * 24 × 3600 = 86400, the seconds in 24 hours, computed in float.
	 */
	public static final float goldDiscountTimeInterval = 24.0f * 3600.0f;

	/**
	 * The collectable and power-up IDs below follow bucket × pickableObjectEventBucketOffset +
	 * position: bucket 1 gives 100 to 114, bucket 2 gives 200 to 218. Example: collectableRelic =
	 * 1 × 100 + 14 = 114. They are written as literals, so changing the offset does not move them.
	 */
	public static final int pickableObjectEventBucket = 0;
	public static final int pickableObjectPowerUp = 1;
	public static final int pickableObjectNothing = 2;
	/**
	 * 3, one past the highest of pickableObjectEventBucket, pickableObjectPowerUp and
	 * pickableObjectNothing (0, 1 and 2).
	 */
	public static final int pickableObjectTypeCount = 3;
	public static final int pickableObjectCollectable = 0;
	public static final int pickableObjectEventBucketOffset = 100;

	public static final int collectableEventBucket = 1;
	public static final int collectableGold1 = 100;
	public static final int collectableGold2 = 101;
	public static final int collectableGold3 = 102;
	public static final int collectableGold4 = 103;
	public static final int collectableGold5 = 104;
	public static final int collectableGold6 = 105;
	public static final int collectableCrystal1 = 106;
	public static final int collectableCrystal1Gold4 = 107;
	public static final int collectableCrystal2 = 108;
	public static final int collectableCrystalFragment1 = 109;
	public static final int collectableCrystalFragment2 = 110;
	public static final int collectableCrystalFragment3 = 111;
	public static final int collectableCrystalFragment4 = 112;
	public static final int collectableCrystalFragment5 = 113;
	public static final int collectableRelic = 114;
	/**
	 * 15 = 114 − 100 + 1, the number of collectable IDs. A new collectable would take 115 and
	 * raise this count to 16.
	 */
	public static final int collectableTypeCount = 15;

	public static final int powerUpEventBucket = 2;
	public static final int powerUpBallExtraGold = 200;
	public static final int powerUpBallFiery = 201;
	public static final int powerUpBallIcy = 202;
	public static final int powerUpBallLightning = 203;
	public static final int powerUpBallMassive = 204;
	public static final int powerUpBallOverload = 205;
	public static final int powerUpBallSpeed = 206;
	public static final int powerUpBallSplit = 207;
	public static final int powerUpLevelMineInventory = 208;
	public static final int powerUpLevelMineSideCannon = 209;
	public static final int powerUpLevelMineSpeed = 210;
	public static final int powerUpPaddleCannon = 211;
	public static final int powerUpPaddleCharge = 212;
	public static final int powerUpPaddleDischarge = 213;
	public static final int powerUpPaddleExpand = 214;
	public static final int powerUpPaddleLock = 215;
	public static final int powerUpPaddleMagnetic = 216;
	public static final int powerUpPaddleShrink = 217;
	public static final int powerUpPaddleSlow = 218;
	/**
	 * 19 = 218 − 200 + 1, which is also the number of power-up frames, 0 to 18.
	 */
	public static final int powerUpTypeCount = 19;
	
	/**
	 * 6 equals the lengths of purchasableGoldAmounts, purchasableGoldDiscountVariations and
	 * purchasableGoldDiscounts. purchasableKeysCount, 2, equals the lengths of
	 * purchasableKeyAmounts and purchasableKeyDiscounts.
	 */
	public static final int purchasableGoldCount = 6;
	public static final int purchasableKeysCount = 2;
	
	public static final int infiniteDamage = 1000;
	
	/**
	 * Reviving costs 2500 in the mine and 1000 in both campaign and tombs.
	 */
	public static final int mineReviveCost = 2500;
	public static final int campaignReviveCost = 1000;
	public static final int tombsReviveCost = 1000;
	
	/**
	 * Seven rows of two ints, matching the sizes 7 and 2 passed in. The first column rises from 50
	 * to 800; the second stays 0 through the fifth row, then is 1 and 3.
	 */
	public static final int[][] launchRewardAmounts = F.fillIntArray2D(7, 2, true, new int[][] {
		{50, 0},
		{100, 0},
		{200, 0},
		{300, 0},
		{400, 0},
		{600, 1},
		{800, 3},
	});
	
	/**
	 * Six ascending amounts from 10000 to 500000, matching the size 6 passed in and
	 * purchasableGoldCount.
	 */
	public static final int[] purchasableGoldAmounts = F.fillIntArray(6, true, new int[] {
		10000,
		25000,
		40000,
		100000,
		250000,
		500000,
	});
	
	/**
	 * Each value equals the number of triples in the same-index row of purchasableGoldDiscounts
	 * minus one. Those rows hold 1, 1, 2, 3, 3 and 3 triples, giving 0, 0, 1, 2, 2, 2, so each
	 * value is the highest valid inner index of its row.
	 */
	public static final int[] purchasableGoldDiscountVariations = F.fillIntArray(6, true, new int[] {
		0,
		0,
		1,
		2,
		2,
		2,
	});
	
	/**
	 * Six jagged rows of int triples, one to three per row. The first triple of each row has −1 as
	 * its middle value, and the later triples carry 0 to 6 in order across the table without
	 * repeats. Within a row the first values rise (43, 67, 100) and the last values fall (19, 2,
	 * 1).
	 */
	public static final int[][][] purchasableGoldDiscounts = {
		{{0, -1, 0},},
		{{25, -1, 0},},
		{{33, -1, 28}, {100, 0, 3},},
		{{43, -1, 19}, {67, 1, 2}, {100, 2, 1},},
		{{56, -1, 13}, {78, 3, 2}, {108, 4, 1},},
		{{67, -1, 10}, {85, 5, 2}, {108, 6, 1},},
	};
	
	/**
	 * Two key amounts, 10 and 30. purchasableKeyDiscounts beside it holds 0 and 20 for the same
	 * two positions.
	 */
	public static final int[] purchasableKeyAmounts = {
		10,
		30,
	};
	
	public static final int[] purchasableKeyDiscounts = {
		0,
		20,
	};
	
	/**
	 * Three rows of eight entries; the row count matches campaignDifficultyCount. In every entry
	 * of this table, mineDepthRewards and tombsPackRewards, the fourth constructor argument equals
	 * the number of real items in the six-slot array, those items come first, and ipCount fills
	 * the rest. Example: (1, 3000, 2, 2, {ipBallLava, ipLevelStorm, then four ipCount}) lists two
	 * items and passes 2. Keep both in step when editing. The same item may appear twice in one
	 * entry, and the first argument is 1 throughout.
	 */
	public static final GameModeRewards[][] campaignPackRewards = {
		{
			new GameModeRewards(1, 2500, 2, 0, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
			new GameModeRewards(1, 2750, 2, 1, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
			new GameModeRewards(1, 3000, 2, 2, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
			new GameModeRewards(1, 3250, 3, 3, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
			new GameModeRewards(1, 3250, 3, 3, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
			new GameModeRewards(1, 3500, 3, 3, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
			new GameModeRewards(1, 2875, 2, 2, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
			new GameModeRewards(1, 3375, 3, 3, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipPaddleBallForce, Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		},
		{
			new GameModeRewards(1, 5000, 2, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
			new GameModeRewards(1, 5500, 2, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
			new GameModeRewards(1, 6000, 3, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
			new GameModeRewards(1, 6500, 3, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
			new GameModeRewards(1, 6500, 4, 5, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipPaddleBallForce, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipCount}),
			new GameModeRewards(1, 7000, 4, 5, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipCount}),
			new GameModeRewards(1, 5750, 3, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipPaddleBallForce, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
			new GameModeRewards(1, 6750, 3, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipPaddleBallForce, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		},
		{
			new GameModeRewards(1, 7500, 3, 5, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipPaddleBallForce, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipCount}),
			new GameModeRewards(1, 8250, 3, 5, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipCount}),
			new GameModeRewards(1, 9000, 3, 5, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipPaddleBallForce, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipCount}),
			new GameModeRewards(1, 9750, 4, 6, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipPaddleCollectablePickUp}),
			new GameModeRewards(1, 9750, 4, 6, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier}),
			new GameModeRewards(1, 10500, 4, 6, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipPaddleBallForce, Enums.InventoryPowerupType.ipPaddleBallForce, Enums.InventoryPowerupType.ipPaddleCollectablePickUp}),
			new GameModeRewards(1, 8625, 3, 5, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipCount}),
			new GameModeRewards(1, 10125, 4, 6, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipPaddleBallForce, Enums.InventoryPowerupType.ipPaddleShield}),
		},
	};
	
	/**
	 * Twenty entries, matching mineMaxDepthRewardsCount. The second argument rises strictly from
	 * 1000 to 100000, and the third never falls, going from 0 to 5.
	 */
	public static final GameModeRewards[] mineDepthRewards = {
		new GameModeRewards(1, 1000, 0, 1, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 2000, 1, 1, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 3000, 1, 2, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 4500, 1, 2, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 6000, 2, 3, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 8000, 2, 3, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 10000, 2, 3, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipPaddleBallForce, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 13000, 2, 3, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 16000, 2, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 20000, 3, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 25000, 3, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipPaddleBallForce, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 30000, 3, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 35000, 3, 5, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 42000, 3, 5, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 50000, 4, 5, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipPaddleBallForce, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 58000, 4, 5, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 66000, 4, 6, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipLevelStorm}),
		new GameModeRewards(1, 75000, 4, 6, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipPaddleCollectablePickUp}),
		new GameModeRewards(1, 85000, 4, 6, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipPaddleBallForce}),
		new GameModeRewards(1, 100000, 5, 6, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipPaddleShield}),
	};
	
	/**
	 * Sixteen entries. Every third argument is 0, and the fourth is 3 for the first seven and 4
	 * for the rest. The second argument is not monotonic: 8000 is followed by 7500.
	 */
	public static final GameModeRewards[] tombsPackRewards = {
		new GameModeRewards(1, 1000, 0, 3, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 3500, 0, 3, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 4000, 0, 3, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 4000, 0, 3, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipPaddleBallForce, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 4000, 0, 3, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 5000, 0, 3, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 6500, 0, 3, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 6500, 0, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipPaddleBallForce, Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 6500, 0, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 7000, 0, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipPaddleBallForce, Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 7500, 0, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 8000, 0, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipPaddleBallForce, Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 7500, 0, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 8500, 0, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipBallSpiky, Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipPaddleCollectableMultiplier, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 7500, 0, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipPaddleBallForce, Enums.InventoryPowerupType.ipBallLava, Enums.InventoryPowerupType.ipLevelBallShield, Enums.InventoryPowerupType.ipPaddleCollectablePickUp, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
		new GameModeRewards(1, 10000, 0, 4, new Enums.InventoryPowerupType[] {Enums.InventoryPowerupType.ipPaddleBeam, Enums.InventoryPowerupType.ipBallSplit, Enums.InventoryPowerupType.ipLevelStorm, Enums.InventoryPowerupType.ipPaddleShield, Enums.InventoryPowerupType.ipCount, Enums.InventoryPowerupType.ipCount}),
	};
	
	/**
	 * Four names, with gmCount.value passed as the size. gameModeScenes, gameModeBestTimeUseMax
	 * and gameModeCurrencySources list their values in the same order, with Global in the third
	 * slot.
	 */
	public static final String[] gameModeNames = F.fillStringArray(Enums.GameMode.gmCount.value, true, new String[] {
		"Campaign",
		"Mine",
		"Global",
		"Tombs",
	});

	/**
	 * Global's slot holds null, so a lookup at that position returns null rather than a scene
	 * name.
	 */
	public static final String[] gameModeScenes = F.fillStringArray(Enums.GameMode.gmCount.value, true, new String[] {
		"Campaign.sc",
		"Mine.sc",
		null,
		"Tombs.sc",
	});

	/**
	 * The size 3 is a literal here, equal to campaignDifficultyCount but not tied to it.
	 */
	public static String[] campaignDifficultyNames = F.fillStringArray(3, true, new String[] {
		"Normal",
		"Medium",
		"Hard",
	});
	
	static byte enumi = 0;

	/**
	 * Three names sized by mtCount.value.
	 */
	public static final String[] missionTypeNames = F.fillStringArray(Enums.MissionType.mtCount.value, true, new String[] {
		"AdHoc",
		"Daily",
		"Weekly",
	});
	
	/**
	 * Twenty-three objective names, sized by motCount.value.
	 */
	public static final String[] missionObjectiveTypeNames = F.fillStringArray(Enums.MissionObjectiveType.motCount.value, true, new String[] {
		"FinishLevels",
		"FinishSpecialLevels",
		"FinishLevelWithoutPowerUps",
		"FinishLevelWithNegativePowerUps",
		"FinishLevelWithSpeedBall",
		"FinishLevelWithSmallPaddle",
		"FinishLevelWithInversePaddle",
		"ReachMineDepth",
		"AccumulateMineDepth",
		"AccumulateGold",
		"AccumulateKeys",
		"SaveBalls",
		"DestroyMineWagons",
		"StreakLength",
		"StopMineGrinder",
		"FinishLevelWithSingleBall",
		"FinishLevelWithFasterGrinder",
		"DestroyBricksWithFire",
		"DestroyBricksWithIce",
		"DestroyBricksWithLightning",
		"DestroyBricksWithEnergy",
		"AccumulateEnergyDroplets",
		"FinishLevelWithSideCannon",
	});
	
	/**
	 * Twenty sentences, sized by ttCount.value. Their percent signs are single, so unlike
	 * challengeTypeDescriptions they cannot serve as java.util.Formatter format strings. Each
	 * percentage is fixed text, not taken from any constant.
	 */
	public static final String[] tabletDescriptions = F.fillStringArray(Enums.TabletType.ttCount.value, true, new String[] {
		"Increased fire rate of the Paddle Cannon by 10%.",
		"Positive Power-Up effects last 10% longer.",
		"Negative Power-Up drop rate decreased by 10%.",
		"All upgrades cost 10% less.",
		"Gold and other treasure drop rate increased by 10%.",
		"Key drop rate increased by 10%.",
		"Ball effects occur 10% more often.",
		"The grinder stops for 10% longer time in the mine.",
		"Mine wagons drop 10% more gold and crystal.",
		"Mine trains are 10% slower.",
		"The element paddles get double charge when hit by balls having the same Power-Up effect.",
		"Balls explode into 50% more gold.",
		"All relics worth 10 more gold.",
		"Balls have 10% more time before their streak ends.",
		"The element paddles charge 10% faster when hit by balls.",
		"Inventory Power-Up effects last 10% longer.",
		"Energy droplet drop rate increased by 10%.",
		"Launch bonus gold increased by 10%.",
		"Mission gold rewards increased by 10%.",
		"Gift gold rewards increased by 10%.",
	});
	
	/**
	 * Five names in the same order as paddleTypeClasses: Plain, Fiery, Icy, Lightning, Overload.
	 */
	public static final String[] paddleTypeTextureNames = F.fillStringArray(Enums.PaddleType.ptCount.value, true, new String[] {
		"Plain", "Fiery", "Icy", "Lightning", "Overload",
	});
	
	/**
	 * Two shape names, sized by psCount.value.
	 */
	public static final String[] paddleShapeTextureNames = F.fillStringArray(Enums.PaddleShape.psCount.value, true, new String[] {
		"HalfArc", "FullArc",
	});
	
	/**
	 * Nine names, sized by btCount.value. As noted at the ball base-type frames, their order
	 * differs from those frame indices.
	 */
	public static final String[] ballTypeTextureNames = F.fillStringArray(Enums.BallType.btCount.value, true, new String[] {
		"Ancient-Campaign", "Ancient-Tombs", "Plain", "Fiery", "Icy", "Lightning", "Overload", "Split", "Persistent"
	});
	
	/**
	 * Only the Mine slot, the second, is true.
	 */
	public static final boolean[] gameModeBestTimeUseMax = F.fillBooleanArray(Enums.GameMode.gmCount.value, true, new boolean[] {
		false, true, false, false,
	});
	
	/**
	 * Thirteen gift type names. The three boolean arrays and giftGameModes below each hold
	 * thirteen values in this order.
	 */
	public static final String[] giftTypeNames = F.fillStringArray(Enums.GiftType.gtCount.value, true, new String[] {
		"GoldAmount",
		"UpgradeLevel",
		"PositivePowerUpTimeLevelBased",
		"PositivePowerUpTimeTimeBased",
		"BallTypeChanceLevelBased",
		"BallTypeChanceTimeBased",
		"LevelMineSpeedLevelBased",
		"LevelMineGrinderStopAcquisitionLevelBased",
		"LevelMineWagonRelicsLevelBased",
		"PaddleChargeSpeedLevelBased",
		"PaddleChargeSpeedTimeBased",
		"InventoryItem",
		"EnergyDroplet",
	});
	
	/**
	 * Twenty-one flags, sized by utCount.value. They are false at positions 0, 6, 7 and 9 and true
	 * everywhere else.
	 */
	public static final boolean[] percentageBasedUpgrades = F.fillBooleanArray(Enums.UpgradeType.utCount.value, true, new boolean[] {
		false, true, true, true, true, true, false, false, true, false, true, true, true, true, true, true, true, true, true, true, true,
	});
	
	/**
	 * True exactly at the six gift types whose names end in LevelBased, positions 2, 4, 6, 7, 8
	 * and 9.
	 */
	public static final boolean[] levelBasedGiftTypes = F.fillBooleanArray(Enums.GiftType.gtCount.value, true, new boolean[] {
		false, false, true, false, true, false, true, true, true, true, false, false, false,
	});

	/**
	 * True at the three types whose names end in TimeBased, positions 3, 5 and 10. No position is
	 * true here and in levelBasedGiftTypes, and positions 0, 1, 11 and 12 are false in both.
	 */
	public static final boolean[] timeBasedGiftTypes = F.fillBooleanArray(Enums.GiftType.gtCount.value, true, new boolean[] {
		false, false, false, true, false, true, false, false, false, false, true, false, false,
	});
	
	/**
	 * gmMine at positions 6 to 8, the three gift names that start with LevelMine, and gmGlobal at
	 * every other position.
	 */
	public static final Enums.GameMode[] giftGameModes = F.fillObjectArray(new Enums.GameMode[Enums.GiftType.gtCount.value], true, new Enums.GameMode[] {
		Enums.GameMode.gmGlobal,
		Enums.GameMode.gmGlobal,
		Enums.GameMode.gmGlobal,
		Enums.GameMode.gmGlobal,
		Enums.GameMode.gmGlobal,
		Enums.GameMode.gmGlobal,
		Enums.GameMode.gmMine,
		Enums.GameMode.gmMine,
		Enums.GameMode.gmMine,
		Enums.GameMode.gmGlobal,
		Enums.GameMode.gmGlobal,
		Enums.GameMode.gmGlobal,
		Enums.GameMode.gmGlobal,
	});
	
	/**
	 * A plain literal of four names with no size argument, so its length is simply its entry
	 * count.
	 */
	public static final String[] missionRewardTypeNames = {
		"GoldAmount", "GoldMultiplierLevelBased", "GoldMultiplierTimeBased", "Keys",
	};
	
	/**
	 * Four offsets along the axes. The last, (0, 220), reaches farther than the other three at
	 * 175; the tombs set below keeps the same pattern with 155 and 205.
	 */
	public static final FloatPoint[] campaignChamberCheckpointOffsets = F.fillObjectArray(new FloatPoint[4], true, new FloatPoint[] {
		new FloatPoint(-175.0f, 0.0f),
		new FloatPoint(0.0f, -175.0f),
		new FloatPoint(175.0f, 0.0f),
		new FloatPoint(0.0f, 220.0f),
	});
	
	public static final FloatPoint[] tombsChamberCheckpointOffsets = F.fillObjectArray(new FloatPoint[4], true, new FloatPoint[] {
		new FloatPoint(-155.0f, 0.0f),
		new FloatPoint(0.0f, -155.0f),
		new FloatPoint(155.0f, 0.0f),
		new FloatPoint(0.0f, 205.0f),
	});
	
	/**
	 * Ten values, the same count as inventoryPowerUpNames, inventoryItemNames and
	 * inventoryItemPrices. The zeros sit at positions 2 and 6, where inventoryPowerUpNames has
	 * BallSplit and PaddleBeam.
	 */
	public static final float[] inventoryPowerUpBaseValues = {
		4.0f, 4.0f, 0.0f, 5.0f, 12.0f, 6.0f, 0.0f, 15.0f, 30.0f, 5.0f
	};
	
	/**
	 * Ten names sized by ipCount.value. inventoryItemNames spells the same ten in the same order,
	 * with an underscore after the Ball, Level or Paddle prefix.
	 */
	public static final String[] inventoryPowerUpNames = F.fillStringArray(Enums.InventoryPowerupType.ipCount.value, true, new String[] {
		"BallLava",
		"BallSpiky",
		"BallSplit",
		"LevelBallShield",
		"LevelStorm",
		"PaddleBallForce",
		"PaddleBeam",
		"PaddleCollectableMultiplier",
		"PaddleCollectablePickUp",
		"PaddleShield",
	});
	
	public static final String[] inventoryItemNames = {
		"Ball_Lava",
		"Ball_Spiky",
		"Ball_Split",
		"Level_BallShield",
		"Level_Storm",
		"Paddle_BallForce",
		"Paddle_Beam",
		"Paddle_CollectableMultiplier",
		"Paddle_CollectablePickUp",
		"Paddle_Shield",
	};

	/**
	 * Ten prices, from 2 for position 8 (PaddleCollectablePickUp in the name lists) up to 10 for
	 * position 4 (LevelStorm).
	 */
	public static final int[] inventoryItemPrices = {
		8, 7, 9, 6, 10, 4, 8, 9, 2, 4
	};
	
	/**
	 * Ten names sized by csCount.value. This array is package-private, unlike most arrays in this
	 * class.
	 */
	static final String[] currencySourceNames = F.fillStringArray(Enums.CurrencySource.csCount.value, true, new String[] {
		"LaunchBonus", "MineGold", "CampaignLevel", "MineLevel", "Mission", "Purchase", "TombsLevel", "Inventory", "GameModeReward", "Gift",
	});
	
	/**
	 * The Global slot holds csCount instead of a real source, much as ipCount pads unused item
	 * slots in the reward tables. The field is not final, so the array reference can be
	 * reassigned.
	 */
	public static Enums.CurrencySource[] gameModeCurrencySources = F.fillObjectArray(new Enums.CurrencySource[Enums.GameMode.gmCount.value], true, new Enums.CurrencySource[] {
		Enums.CurrencySource.csCampaignLevel, Enums.CurrencySource.csMineLevel, Enums.CurrencySource.csCount, Enums.CurrencySource.csTombsLevel
	});
	
	/**
	 * Six target names sized by ctCount.value, package-private like currencySourceNames.
	 */
	static final String[] currencyTargetNames = F.fillStringArray(Enums.CurrencyTarget.ctCount.value, true, new String[] {
		"Upgrade", "CampaignLevel", "LevelRevive", "TombsPack", "Inventory", "Mine",
	});

	/**
	 * Not final, so the threshold of 8 can be changed at run time and readers see the new value.
	 */
	public static int fullArcPaddleShapeUnlockRelicCount = 8;
	
	/**
	 * chNone.value is passed as the size, and twelve strings are listed. Every string holds
	 * exactly two %s slots, so a single formatting call with two string arguments fits each one.
	 * Under java.util.Formatter the %% in the third entry prints one percent sign.
	 */
	public static final String[] challengeTypeDescriptions = F.fillStringArray(Enums.LevelChallengeType.chNone.value, true, new String[] {
		"Simply destroy all bricks.%s%s",
		"The level has to be completed in %s.%s",
		"The balls move 100%% faster.%s%s",
		"No balls can fall down before the level is finished.%s%s",
		"All collectables have to be picked up.%s%s",
		"The paddle has %s hitpoints and loose one hitpoint every time a ball bounces on it.  The level has to be completed before the paddle breaks.%s",
		"At least one brick has to be damaged by the ball between two bounces from the paddle.%s%s",
		"A brick damage timer starts from %s that decreases over time when the balls are moving and increases by %s every time a brick is damaged.  The level has to be completed before the timer reaches zero.",
		"%s special brick%s marked by a red rectangle have to be destroyed after all other bricks.",
		"%s special brick%s marked by a red rectangle must not be destroyed.",
		"The ball has %s hitpoints and loose one hitpoint every time it hits a brick.  The level has to be completed before the ball breaks.%s",
		"A level with some special mechanics.  Dexterity and patience may be required.%s%s",
	});
	
	/**
	 * Nine names, each keeping its gs prefix, sized by gsCount.value.
	 */
	public static String[] gameMainStateNames = F.fillStringArray(Enums.GameMainState.gsCount.value, true, new String[] {
		"gsNone", "gsMainMenu", "gsUpgradeMenu", "gsCollectionMenu", "gsCampaignMenu", "gsCampaignSubMenu", "gsTombsMenu", "gsTombsSubMenu", "gsInGame"
	});

	/**
	 * Twenty names, each keeping its gss prefix, sized by gssCount.value.
	 */
	public static String[] gameSubStateNames = F.fillStringArray(Enums.GameSubState.gssCount.value, true, new String[] {
		"gssNone",
		"gssLaunchBonus",
		"gssPopupMessage",
		"gssConfirmation",
		"gssSettings",
		"gssUpgradeGift",
		"gssActiveRewardInfo",
		"gssGameModeRewardInfo",
		"gssShop",
		"gssMissions",
		"gssAdHocMission",
		"gssUpgradeInfo",
		"gssMetaUpgrade",
		"gssInventory",
		"gssCampaignDifficulty",
		"gssTombsPackPurchase",
		"gssLevelRevive",
		"gssLevelPaused",
		"gssLevelFinished",
		"gssLevelFailed",
	});

	/**
	 * Names are grouped under comment headings, one group per screen or popup, each keeping its cn
	 * prefix. The array is sized by cnCount.value.
	 */
	public static String[] controlNames = F.fillStringArray(Enums.ControlName.cnCount.value, true, new String[] {
		"cnNone",
		"cnLaunchBonusDays",
		// Main Menu
		"cnMainMenuAchievements",
		"cnMainMenuLeaderboards",
		"cnMainMenuSettings",
		"cnMainMenuActiveMissionRewards",
		"cnMainMenuActiveGifts",
		"cnMainMenuMissions",
		"cnMainMenuUpgrades",
		"cnMainMenuInventory",
		"cnMainMenuPlayCampaign",
		"cnMainMenuRandomNormalLevel",
		"cnMainMenuRandomSpecialLevel",
		"cnMainMenuGift",
		"cnMainMenuCollectMineGold",
		"cnMainMenuPlayMine",
		"cnMainMenuMineDepthReward",
		"cnMainMenuPlayTombs",
		"cnMainMenuWeb",
		"cnMainMenuFacebook",
		"cnMainMenuShop",
		// Popup Message
		"cnPopupMessageContinue",
		// Confirmation
		"cnConfirmationCancel",
		"cnConfirmationOk",
		// Settings
		"cnSettingsSoundToggle",
		"cnSettingsSoundVolume",
		"cnSettingsMusicToggle",
		"cnSettingsMusicVolume",
		"cnSettingsPaddleSpeed",
		"cnSettingsGCLog",
		"cnSettingsBack",
		// Upgrade Gift
		"cnUpgradeGiftBack",
		// Active Reward Info
		"cnActiveRewardInfoBack",
		// Game Mode Reward Info
		"cnGameModeRewardInfoClaimGoldAmount",
		"cnGameModeRewardInfoClaimKeyAmount",
		"cnGameModeRewardInfoClaimMetaUpgradePoints",
		"cnGameModeRewardInfoClaimInventoryItems",
		"cnGameModeRewardInfoClaimAll",
		"cnGameModeRewardInfoBack",
		// Shop
		"cnShopBuyGold1",
		"cnShopBuyGold2",
		"cnShopBuyGold3",
		"cnShopBuyGold4",
		"cnShopBuyGold5",
		"cnShopBuyGold6",
		"cnShopBuyKeys1",
		"cnShopBuyKeys2",
		"cnShopBack",
		// Missions
		"cnMissionsBack",
		"cnMissionsMissions",
		// Ad Hoc Mission
		"cnAdHocMissionReject",
		"cnAdHocMissionAccept",
		// Upgrade Menu
		"cnUpgradeMenuPaddleTypes",
		"cnUpgradeMenuBallTypes",
		"cnUpgradeMenuUpgrades",
		"cnUpgradeMenuBack",
		"cnUpgradeMenuMetaUpgrade",
		"cnUpgradeMenuCollection",
		"cnUpgradeMenuShop",
		// Upgrade Info
		"cnUpgradeInfoSelect",
		"cnUpgradeInfoBuy",
		"cnUpgradeInfoBack",
		// Meta Upgrade
		"cnMetaUpgradeSpend",
		"cnMetaUpgradeBack",
		// Collection Menu
		"cnCollectionMenuBack",
		"cnCollectionMenuTablets",
		// Inventory
		"cnInventoryItems",
		"cnInventorySell",
		"cnInventoryBuy",
		"cnInventoryActionBar",
		"cnInventoryShop",
		"cnInventoryBack",
		// Campaign Menu
		"cnCampaignMenuSubMenu",
		"cnCampaignMenuDifficulty",
		"cnCampaignMenuActiveMissionRewards",
		"cnCampaignMenuActiveGifts",
		"cnCampaignMenuMissions",
		"cnCampaignMenuUpgrades",
		"cnCampaignMenuInventory",
		"cnCampaignMenuBack",
		"cnCampaignMenuShop",
		// Campaign Sub Menu
		"cnCampaignSubMenuLevel",
		"cnCampaignSubMenuActiveMissionRewards",
		"cnCampaignSubMenuActiveGifts",
		"cnCampaignSubMenuMissions",
		"cnCampaignSubMenuUpgrades",
		"cnCampaignSubMenuInventory",
		"cnCampaignSubMenuBack",
		"cnCampaignSubMenuShop",
		// Campaign Difficulty
		"cnCampaignDifficultyBack",
		"cnCampaignDifficultyDifficulties",
		// Tombs Menu
		"cnTombsMenuSubMenu",
		"cnTombsMenuActiveMissionRewards",
		"cnTombsMenuActiveGifts",
		"cnTombsMenuMissions",
		"cnTombsMenuUpgrades",
		"cnTombsMenuInventory",
		"cnTombsMenuBack",
		"cnTombsMenuShop",
		// Tombs Sub Menu
		"cnTombsSubMenuLevel",
		"cnTombsSubMenuActiveMissionRewards",
		"cnTombsSubMenuActiveGifts",
		"cnTombsSubMenuMissions",
		"cnTombsSubMenuUpgrades",
		"cnTombsSubMenuInventory",
		"cnTombsSubMenuBack",
		"cnTombsSubMenuShop",
		// Tombs Pack Purchase
		"cnTombsPackPurchaseShop",
		"cnTombsPackPurchaseBack",
		"cnTombsPackPurchaseBuy",
		// In Game
		"cnInGameLevel",
		"cnInGamePause",
		
		// Level Revive
		"cnLevelReviveShop",
		"cnLevelReviveCancel",
		"cnLevelReviveAd",
		"cnLevelReviveBuy",
		
		// Paused
		"cnLevelPausedSoundToggle",
		"cnLevelPausedSoundVolume",
		"cnLevelPausedMusicToggle",
		"cnLevelPausedMusicVolume",
		"cnLevelPausedPaddleSpeed",
		"cnLevelPausedGCLog",
		"cnLevelPausedExit",
		"cnLevelPausedMissions",
		"cnLevelPausedRestart",
		"cnLevelPausedResume",
		
		// Finished
		"cnLevelFinishedFacebook",
		"cnLevelFinishedUpgrades",
		"cnLevelFinishedMissions",
		"cnLevelFinishedRestart",
		"cnLevelFinishedContinue",
		"cnLevelFinishedSkip",
		
		// Failed
		"cnLevelFailedExit",
		"cnLevelFailedRestart",
		"cnLevelFailedSkip",
	});

	/**
	 * Eleven names. levelStateIterations and pausedLevelStates below list their values in this
	 * order, as their trailing comments show.
	 */
	public static String[] levelStateNames = F.fillStringArray(Enums.LevelState.lsCount.value, true, new String[] {
		"AddingBall",
		"TakingBall",
		"InProgress",
		"InProgressSub",
		"FinishingBricks",
		"FinishingBalls",
		"FinishingAddingBall",
		"Failing",
		"Finished",
		"FailedWaiting",
		"Failed",
	});
	
	/**
	 * Three mine level state names, sized by mlsCount.value.
	 */
	public static String[] mineLevelStateNames = F.fillStringArray(Enums.MineLevelState.mlsCount.value, true, new String[] {
		"InProgress",
		"LevelIsMoving",
		"LevelIsStopped",
	});
	
	/**
	 * Non-zero for AddingBall, TakingBall, FinishingBricks, FinishingAddingBall, Failing and
	 * FailedWaiting; the largest value is 1.5, for Failing. The array is package-private.
	 */
	static final float[] levelStateIterations = F.fillFloatArray(Enums.LevelState.lsCount.value, true, new float[] {
		0.75f, // AddingBall
		0.75f, // TakingBall
		0.0f, // InProgress
		0.0f, // InProgressSub
		0.625f, // FinishingBricks
		0.0f, // FinishingBalls
		0.75f, // FinishingAddingBall
		1.5f, // Failing
		0.0f, // Finished
		1.0f, // FailedWaiting
		0.0f, // Failed
	});
	
	/**
	 * True for AddingBall, TakingBall, Finished, FailedWaiting and Failed. False for the two
	 * InProgress states, the three Finishing states and Failing.
	 */
	static final boolean[] pausedLevelStates = F.fillBooleanArray(Enums.LevelState.lsCount.value, true, new boolean[] {
		true, // AddingBall
		true, // TakingBall
		false, // InProgress
		false, // InProgressSub
		false, // FinishingBricks
		false, // FinishingBalls
		false, // FinishingAddingBall
		false, // Failing
		true, // Finished
		true, // FailedWaiting
		true, // Failed
	});
	
	static int k = 0;
	
	/**
	 * Eight flags sized by deCount.value: true at positions 1 to 5, false at 0, 6 and 7.
	 */
	public static final boolean[] ballDestructionEffectIsEffect = F.fillBooleanArray(Enums.BallDestructionEffectType.deCount.value, true, new boolean[] {
		false,
		true,
		true,
		true,
		true,
		true,
		false,
		false,
	});
	
	/**
	 * Four unit vectors, (−1, 0), (0, −1), (1, 0) and (0, 1). Each Vector2 is a shared instance,
	 * and final does not stop its x and y from being changed.
	 */
	public static final Vector2[] brickDirections = {
		new Vector2(-1.0f, 0.0f),
		new Vector2(0.0f, -1.0f),
		new Vector2(1.0f, 0.0f),
		new Vector2(0.0f, 1.0f),
	};
	
	/**
	 * Float literals for 0, π/2, π and 3π/2 radians, the quarter turns 0, 90, 180 and 270 degrees.
	 */
	public static final float[] brickAngles = {
		0.0f,
		1.5707964f,
		3.1415927f,
		4.712389f,
	};
	
	/**
	 * Five Paddle classes, in the same order as paddleTypeTextureNames, with Plain given by the
	 * base Paddle class. Java cannot create an array of a parameterized type, so a raw Class[] is
	 * assigned, which compiles with an unchecked warning. The field is not final.
	 */
	public static Class<? extends Paddle>[] paddleTypeClasses = new Class[] {
		Paddle.class,
		FieryPaddle.class,
		IcyPaddle.class,
		LightningPaddle.class,
		OverloadPaddle.class,
	};
	
	/**
	 * The first call to any static method of Core runs class initialization if it has not yet
	 * happened, building every static array above. That lets a caller choose when this happens,
	 * whereas reading a constant variable such as worldWidth does not trigger it.
	 */
	public static void init() {}
}
