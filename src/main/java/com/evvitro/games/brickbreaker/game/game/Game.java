package com.evvitro.games.brickbreaker.game.game;

import android.opengl.GLES20;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.core.GameData;
import com.evvitro.games.brickbreaker.game.core.GameModeRewards;
import com.evvitro.games.brickbreaker.game.core.Gift;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.LevelInstContainer;
import com.evvitro.games.brickbreaker.game.core.LevelGroupProgress;
import com.evvitro.games.brickbreaker.game.core.LevelInstDelegate;
import com.evvitro.games.brickbreaker.game.core.LevelStatistics;
import com.evvitro.games.brickbreaker.game.core.Profile;
import com.evvitro.games.brickbreaker.game.core.ProfileDelegate;
import com.evvitro.games.brickbreaker.game.core.RectangleActivityIndicatorEmitterUpdater;
import com.evvitro.games.brickbreaker.game.core.TombsMenuChamber;
import com.evvitro.games.brickbreaker.game.core.TombsMenuPage;
import com.evvitro.games.brickbreaker.game.core.level.TombsLevelInst;
import com.evvitro.games.brickbreaker.game.core.Upgrades;
import com.evvitro.games.brickbreaker.game.core.mine.MineLevelInst;
import com.evvitro.games.brickbreaker.game.core.mission.Mission;
import com.evvitro.games.brickbreaker.game.core.mission.MissionReward;
import com.evvitro.games.brickbreaker.game.core.ui.CampaignMenuPage;
import com.evvitro.games.brickbreaker.game.core.ui.CircleActivityIndicatorEmitterUpdater;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.core.BooleanRef;
import com.evvitro.games.engine.core.FloatRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.iap.IAPManager;
import com.evvitro.games.engine.iap.IAPTransaction;
import com.evvitro.games.engine.user.STUserDataManager;
import com.evvitro.games.lib.faextension.FIRCrashlytics;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.CGRect;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.GADInterstitial;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKViewController;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSNotification;
import com.evvitro.games.lib.interop.NSSet;
import com.evvitro.games.lib.interop.NSUbiquitousKeyValueStore;
import com.evvitro.games.lib.interop.UIEvent;
import com.evvitro.games.lib.interop.UITouch;
import com.evvitro.games.lib.particles.ParticleSystem;
import com.evvitro.games.lib.skhandler.SKHandler;
import com.evvitro.games.lib.skhandler.SKHandlerDelegate;
import com.evvitro.games.lib.skhandler.SKProductInfo;
import com.evvitro.games.lib.sound.AVSoundController;
import com.evvitro.games.lib.sound.Sound;
import com.evvitro.games.lib.sound.SoundController;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.TextureController;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.FloatSize;
import com.evvitro.games.lib.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The central controller: owns the game data and the profile, keeps the menu/in-game state,
 * builds the controls, and runs the per-frame update, draw and touch handling.
 */
public class Game implements LevelInstDelegate, ProfileDelegate, SKHandlerDelegate {

	private static Game game = null;

	/**
	 * The running game; set at the very start of the constructor, so it is already valid while the
	 * profile loads.
	 */
	public static Game game() {
		return game;
	}

	/** Loop counts by sound asset path (after the "Sounds" to "Sounds<rate>" rewrite). */
	public static Map<String, Integer> soundMaxLoops = new HashMap<String, Integer>();
	/** Durations in ms by sound asset path; a missing one is measured by AL. */
	public static Map<String, Integer> soundDurations = new HashMap<String, Integer>();

	/** Indexed by Enums.PaddleShape. */
	public static String[] paddleShapeNames = {
		"HalfArc", "FullArc",
	};

	/** Indexed by Enums.BallType. */
	public static String[] ballTypeNames = {
		"AncientCampaign", "AncientTombs", "Plain", "Fiery", "Icy", "Lightning", "Overload", "Split", "Persistent",
	};

	/**
	 * Upgrade menu layout (below the top padding): the paddle row (5 types, then the 2 shapes) and
	 * the ball row (plain, then the 6 upgradable types) in cells of upgradeRowCell, the 11 general
	 * upgrades in a grid; the collection's 20 tablets in a grid of tabletColumns.
	 */
	private static final float upgradeRowCell = 140.0f;
	private static final float upgradeMenuPaddleRowY = 420.0f;
	private static final float upgradeMenuBallRowY = 680.0f;
	private static final float upgradeMenuGridY = 900.0f;
	private static final float upgradeGridCellWidth = 220.0f;
	private static final float upgradeGridCellHeight = 170.0f;
	private static final int upgradeGridColumns = 4;
	private static final float collectionTabletsY = 300.0f;
	private static final float tabletCell = 180.0f;
	private static final int tabletColumns = 5;

	/** Indexed by Enums.UpgradeType: the names the upgrade menu shows. */
	private static final String[] upgradeNames = {
		"Extra Mine Wagons", "Paddle Collectable Magnet", "Paddle Cannon Fire Time", "Positive Power-Up Time",
		"Negative Power-Up Time", "Collectable Drop Chance", "Chain Reaction Gold", "Wagon Gold Capacity",
		"Launch Bonus Gold", "Action Bar Slots", "Inventory Item Efficiency",
		"Fiery Paddle", "Icy Paddle", "Lightning Paddle", "Overload Paddle",
		"Fiery Ball", "Icy Ball", "Lightning Ball", "Overload Ball", "Split Ball", "Persistent Ball",
	};

	/**
	 * Control name prefixes (as in Core.controlNames) and the state their controls belong to.
	 * Sub-menu controls are live in any main state (gsNone), menu controls only without a sub
	 * state.
	 */
	private static final Object[][] controlGroupStates = {
		{"cnLaunchBonus", Enums.GameMainState.gsNone, Enums.GameSubState.gssLaunchBonus},
		{"cnMainMenu", Enums.GameMainState.gsMainMenu, Enums.GameSubState.gssNone},
		{"cnPopupMessage", Enums.GameMainState.gsNone, Enums.GameSubState.gssPopupMessage},
		{"cnConfirmation", Enums.GameMainState.gsNone, Enums.GameSubState.gssConfirmation},
		{"cnSettings", Enums.GameMainState.gsNone, Enums.GameSubState.gssSettings},
		{"cnUpgradeGift", Enums.GameMainState.gsNone, Enums.GameSubState.gssUpgradeGift},
		{"cnActiveRewardInfo", Enums.GameMainState.gsNone, Enums.GameSubState.gssActiveRewardInfo},
		{"cnGameModeRewardInfo", Enums.GameMainState.gsNone, Enums.GameSubState.gssGameModeRewardInfo},
		{"cnShop", Enums.GameMainState.gsNone, Enums.GameSubState.gssShop},
		{"cnMissions", Enums.GameMainState.gsNone, Enums.GameSubState.gssMissions},
		{"cnAdHocMission", Enums.GameMainState.gsNone, Enums.GameSubState.gssAdHocMission},
		{"cnUpgradeMenu", Enums.GameMainState.gsUpgradeMenu, Enums.GameSubState.gssNone},
		{"cnUpgradeInfo", Enums.GameMainState.gsNone, Enums.GameSubState.gssUpgradeInfo},
		{"cnMetaUpgrade", Enums.GameMainState.gsNone, Enums.GameSubState.gssMetaUpgrade},
		{"cnCollectionMenu", Enums.GameMainState.gsCollectionMenu, Enums.GameSubState.gssNone},
		{"cnInventory", Enums.GameMainState.gsNone, Enums.GameSubState.gssInventory},
		{"cnCampaignMenu", Enums.GameMainState.gsCampaignMenu, Enums.GameSubState.gssNone},
		{"cnCampaignSubMenu", Enums.GameMainState.gsCampaignSubMenu, Enums.GameSubState.gssNone},
		{"cnCampaignDifficulty", Enums.GameMainState.gsNone, Enums.GameSubState.gssCampaignDifficulty},
		{"cnTombsMenu", Enums.GameMainState.gsTombsMenu, Enums.GameSubState.gssNone},
		{"cnTombsSubMenu", Enums.GameMainState.gsTombsSubMenu, Enums.GameSubState.gssNone},
		{"cnTombsPackPurchase", Enums.GameMainState.gsNone, Enums.GameSubState.gssTombsPackPurchase},
		{"cnInGame", Enums.GameMainState.gsInGame, Enums.GameSubState.gssNone},
		{"cnLevelRevive", Enums.GameMainState.gsNone, Enums.GameSubState.gssLevelRevive},
		{"cnLevelPaused", Enums.GameMainState.gsNone, Enums.GameSubState.gssLevelPaused},
		{"cnLevelFinished", Enums.GameMainState.gsNone, Enums.GameSubState.gssLevelFinished},
		{"cnLevelFailed", Enums.GameMainState.gsNone, Enums.GameSubState.gssLevelFailed},
	};

	//Core data
	private GLKViewController viewController;
	private float viewScale;
	private boolean isHighDefinition;
	public CGSize viewSize;
	private CGSize viewPadding;
	public GameData gameData;
	public Profile profile;
	public LevelInst levelInst;

	//State data
	public GameState currentState;
	public NSMutableArray<Control> controls;
	public NSMutableArray<Message> messages;
	public FrameGroup menuElementsFrameGroup;
	public float alertScale;
	private float alertIteration;
	public float mineWagonIteration;
	private boolean pausedByOS;
	//The sub state the confirmation returns to
	private Enums.GameSubState confirmationReturnSubState = Enums.GameSubState.gssNone;

	//Rewards: the gift just collected (gssUpgradeGift), the lines gssActiveRewardInfo lists, and
	//the reward gssGameModeRewardInfo shows with its mode, pack (for the mine the reward index),
	//whether it can be claimed and which of its parts (gold, keys, meta-upgrade points, inventory
	//items) were paid
	private Gift upgradeGift;
	private String activeRewardInfoTitle;
	public NSMutableArray<String> activeRewardInfoLines = new NSMutableArray<String>();
	private GameModeRewards gameModeRewards;
	private Enums.GameMode gameModeRewardMode;
	private int gameModeRewardPack;
	private boolean gameModeRewardAvailable;
	private boolean[] gameModeRewardPartsClaimed = new boolean[4];
	private static final String[] gameModeRewardPartNames = {"Gold", "Keys", "Points", "Items"};
	private FloatPoint rewardPoint = new FloatPoint();

	//Shop: the sub state it returns to, and whether the store failed to list the packs
	private Enums.GameSubState shopReturnSubState = Enums.GameSubState.gssNone;
	private boolean shopProductsFailed;
	private FloatPoint shopPoint = new FloatPoint();

	//Inventory: the items in a grid of inventoryColumns, the action bar's slots below it (as many
	//as the upgrade's top level gives, those above the current level locked); the sub state it
	//returns to, the note on a refused action, the item dragged from its cell to a slot, and the
	//overlay's progress (0 to 1)
	private static final float inventoryCell = 180.0f;
	private static final int inventoryColumns = 5;
	private static final float inventorySlotCell = 160.0f;
	private Enums.GameSubState inventoryReturnSubState = Enums.GameSubState.gssNone;
	private String inventoryNote;
	private DraggableInventoryItem inventoryDraggedItem;
	private int inventoryDraggedItemIndex;
	private FloatPoint inventoryDragStart = new FloatPoint();
	private float inventoryIteration;
	private FloatColor inventoryItemColor = new FloatColor(1.0f, 1.0f, 1.0f, 1.0f);
	private static final Enums.ControlName[] inventoryButtonNames = {
		Enums.ControlName.cnCampaignMenuInventory, Enums.ControlName.cnCampaignSubMenuInventory,
		Enums.ControlName.cnTombsMenuInventory, Enums.ControlName.cnTombsSubMenuInventory,
	};
	private static final Enums.ControlName[] activeGiftsButtonNames = {
		Enums.ControlName.cnMainMenuActiveGifts, Enums.ControlName.cnCampaignMenuActiveGifts, Enums.ControlName.cnCampaignSubMenuActiveGifts,
		Enums.ControlName.cnTombsMenuActiveGifts, Enums.ControlName.cnTombsSubMenuActiveGifts,
	};
	private static final Enums.ControlName[] activeMissionRewardsButtonNames = {
		Enums.ControlName.cnMainMenuActiveMissionRewards, Enums.ControlName.cnCampaignMenuActiveMissionRewards, Enums.ControlName.cnCampaignSubMenuActiveMissionRewards,
		Enums.ControlName.cnTombsMenuActiveMissionRewards, Enums.ControlName.cnTombsSubMenuActiveMissionRewards,
	};

	// Missions
	private NSMutableArray<MissionContainer> missionContainers;
	private float missionsIteration;
	private Enums.GameSubState missionsReturnSubState = Enums.GameSubState.gssNone;
	private Runnable adHocMissionLevelStart;

	//Upgrades and collection: the state the upgrade menu returns to, the upgrade the info shows
	//(utCount for none) and the paddle type, ball type or shape it selects (null for none)
	private GameState upgradeMenuReturnState = new GameState();
	private Enums.UpgradeType infoUpgradeType = Enums.UpgradeType.utCount;
	private Enums.PaddleType infoPaddleType;
	private Enums.BallType infoBallType;
	private Enums.PaddleShape infoPaddleShape;
	private String upgradeInfoNote;
	private int selectedTabletIndex = -1;

	//Settings
	public boolean soundToggle;
	public float soundVolume;
	private boolean musicToggle;
	private float musicVolume;
	private float paddleSpeed;

	//Drawing
	private GLKMatrix4 projectionMatrix;
	private FloatColor glowTint = new FloatColor();

	//Campaign map: the pack page its sub menu shows, the scroll offset of the page shown (layout
	//units, 0 with the page's bottom at the view's bottom), and the touch on the page
	private static final float campaignDifficultyRowHeight = 160.0f;
	private static final int campaignPageEmitterLayer = 1000;
	private int campaignPageIndex;
	public float campaignScrollOffset;
	private int campaignTouchedChamberIndex = -1;
	private int campaignTouchedRewardPack = -1;
	private boolean campaignScrolling;
	private float campaignTouchStartY;
	private float campaignTouchLastY;

	//Tombs map: the pack page its sub menu shows, the start position the page is drawn from (page
	//units; 0 shows the page's middle in the view's), the touch on the page, the pack the purchase
	//panel offers and why it refused, and the middle of the part of the first page a finished pack
	//left to show (relative to its first chamber; null for none)
	private int tombsPageIndex;
	public FloatPoint tombsStartPosition = new FloatPoint();
	private int tombsTouchedChamberIndex = -1;
	private int tombsTouchedRewardPack = -1;
	private boolean tombsScrolling;
	private CGPoint tombsTouchStart = new CGPoint();
	private CGPoint tombsTouchLast = new CGPoint();
	private int tombsPurchasePack;
	private String tombsPackPurchaseNote;
	private FloatPoint tombsOverviewTarget;

	//Level: whether the touch is the level's, how the level ended (1 finished, -1 failed or left,
	//0 running) and what it handed out, and the results panel's count (0 to 1)
	private boolean levelTouchActive;
	private int levelEndResult;
	private NSMutableArray<LevelGoldMultiplier> levelGoldMultipliers = new NSMutableArray<LevelGoldMultiplier>();
	private int levelGold;
	private int levelGroupGold;
	private boolean levelGroupReset;
	private boolean levelKey;
	private Enums.TabletType levelTablet;
	private int levelRelics;
	private boolean levelFirstFinish;
	private float levelResultIteration;
	private GADInterstitial interstitial = new GADInterstitial();

	//TMP variables
	private CGPoint touchPoint = new CGPoint();
	private CGPoint lastTouchPoint = new CGPoint();
	private FloatPoint overlayPoint = new FloatPoint();

	public Game(GLKViewController vc, float _viewScale, boolean _isHighDefinition) {
		game = this;

		viewController = vc;
		viewScale = _viewScale;
		isHighDefinition = _isHighDefinition;

		// Layout units: the short side is 1080 wide, the long side follows the screen's aspect.
		// The height beyond the tallest world is split evenly above and below it.
		float boundsWidth = vc.view.bounds.size.width;
		float boundsHeight = vc.view.bounds.size.height;
		// The short side is always the width, whatever the view reports: 360 x 780 points at
		// viewScale 3 give 1080 x 2340.
		viewSize = new CGSize(M.MIN(boundsWidth, boundsHeight) * viewScale, M.MAX(boundsWidth, boundsHeight) * viewScale);
		// With a world max height H, (2340 - H) / 2 is left above and below; a screen no taller
		// than H gets none.
		viewPadding = new CGSize(0.0f, M.MAX(viewSize.height - Core.worldMaxHeight, 0.0f) * 0.5f);
		// Origin at the top left with y growing down, as the touch points run.
		projectionMatrix = GLKit.GLKMatrix4MakeOrtho(0.0f, viewSize.width, viewSize.height, 0.0f, -1.0f, 1.0f);

		currentState = new GameState(Enums.GameMainState.gsMainMenu, Enums.GameSubState.gssNone);
		messages = new NSMutableArray<Message>();

		// GameData must be shared before the profile is made, and the profile before the menu
		// texture loads.
		gameData = new GameData().initWithViewController(vc, viewSize, viewPadding, isHighDefinition);
		profile = new Profile().initWithViewController(vc, viewSize, viewPadding.height, isHighDefinition);
		profile.delegate = this;
		SKHandler.sharedHandler().delegate = this;

		gameData.loadMenuTexture();
		// Page 0 of each map is the overview, so the pack count is one less than the pages.
		profile.updateCampaignPackCount(gameData.campaignMenuPages.count() - 1);
		profile.updateTombsPackCount(gameData.tombsMenuPages.count() - 1);
		profile.loadFromDefaults();
		gameData.recalculateDifficultiesAndChambers();
		profile.upgrades.verifyAcquiredMetaUpgradePoints();
		levelInst = profile.levelInst;
		// A loaded or reset profile starts with its clock paused
		profile.resume();

		menuElementsFrameGroup = gameData.menuTexture.frameGroups.get(Core.menuFrameGroupMenuElements);
		// High-definition devices get 300 particles, the others 100.
		ParticleSystem.setSharedParticleSystem(new ParticleSystem().initWithMaxParticleCount(isHighDefinition ? 300 : 100, 0, isHighDefinition ? 1.0f : 0.666f));

		loadSettings();
		createControls();
		updateMainMenuControls();
		// A level left in progress at the last pause comes back, paused
		if (profile.savedLevelInst != null) {
			resumeSavedLevel();
		}
		// After a restored level the main state is gsInGame, which shows no launch bonus.
		displayLaunchBonusIfDue();

		// Billing that was ready before the game existed had no game to grant what it still holds
		if (IAPManager.iapIsReady) {
			STMainActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CheckUnconsumedItems();
				}
			});
		}

		// Blending is set once for the whole game.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLUtil.sharedUtil().setBlendMode(Enums.BlendMode.bmBlend);
	}

	/**
	 * Sound and music settings, kept in the user data.
	 */
	private void loadSettings() {
		// First-run values: sound and music on at full volume, paddle speed in the middle.
		soundToggle = STUserDataManager.loadBoolean("SoundToggle", true);
		soundVolume = STUserDataManager.loadFloat("SoundVolume", 1.0f);
		musicToggle = STUserDataManager.loadBoolean("MusicToggle", true);
		musicVolume = STUserDataManager.loadFloat("MusicVolume", 1.0f);
		paddleSpeed = STUserDataManager.loadFloat("PaddleSpeed", 0.5f);

		SoundController.sharedSoundController().setIsSoundOn(soundToggle);
		SoundController.sharedSoundController().soundVolume = soundVolume;
		AVSoundController.sharedSoundController().setIsMusicOn(musicToggle);
		AVSoundController.sharedSoundController().musicVolume = musicVolume;
	}

	private void saveSettings() {
		STUserDataManager.save("SoundToggle", soundToggle, false);
		STUserDataManager.save("SoundVolume", soundVolume, false);
		STUserDataManager.save("MusicToggle", musicToggle, false);
		STUserDataManager.save("MusicVolume", musicVolume, false);
		STUserDataManager.save("PaddleSpeed", paddleSpeed, true);
	}

	//--------------------------------------------------------------------------------------------
	// Controls
	//--------------------------------------------------------------------------------------------

	/**
	 * One control per Enums.ControlName, in its group's state. Only the controls of the screens
	 * laid out here are visible; the others stay hidden until their screen places them.
	 */
	private void createControls() {
		// Controls are added in ControlName order, so controls.get(name.value) finds each one;
		// every lookup in this class depends on that.
		controls = new NSMutableArray<Control>(Enums.ControlName.cnCount.value);
		for (int i = 0; i < Enums.ControlName.cnCount.value; i++) {
			Enums.ControlName name = Enums.ControlName.getItem(i);
			GameState state = new GameState(Enums.GameMainState.gsNone, Enums.GameSubState.gssNone);
			for (Object[] group : controlGroupStates) {
				// The first group whose prefix starts the control's name gives its state, so a
				// prefix that begins with another group's prefix must be listed before it. A name
				// matching no group keeps gsNone and gssNone.
				if (Core.controlNames[i].startsWith((String) group[0])) {
					state.set((Enums.GameMainState) group[1], (Enums.GameSubState) group[2]);
					break;
				}
			}
			Control control = new Control().initWithName(name, state, new CGRect(), -1, -1, false);
			control.visible = false;
			controls.addObject(control);
		}

		float top = viewPadding.height;
		float height = viewSize.height - viewPadding.height * 2.0f;
		float bottom = viewSize.height - viewPadding.height;

		// Main menu: small buttons along the top and bottom, the game modes in the middle
		placeControl(Enums.ControlName.cnMainMenuSettings, 100.0f, top + 110.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconSettings);
		placeControl(Enums.ControlName.cnMainMenuAchievements, 240.0f, top + 110.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconAchievements);
		placeControl(Enums.ControlName.cnMainMenuLeaderboards, 380.0f, top + 110.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconLeaderboards);
		placeControl(Enums.ControlName.cnMainMenuWeb, 700.0f, top + 110.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconWeb);
		placeControl(Enums.ControlName.cnMainMenuFacebook, 840.0f, top + 110.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconFacebook);
		placeControl(Enums.ControlName.cnMainMenuShop, 980.0f, top + 110.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsImageShop);

		placeControl(Enums.ControlName.cnMainMenuRandomNormalLevel, 190.0f, top + height * 0.36f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconRandom);
		placeControl(Enums.ControlName.cnMainMenuPlayCampaign, 540.0f, top + height * 0.36f, Core.menuFrameMenuElementsButtonLargeNormal, Core.menuFrameMenuElementsButtonIconCampaign);
		placeControl(Enums.ControlName.cnMainMenuRandomSpecialLevel, 890.0f, top + height * 0.36f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsRandomSpecialLevel);

		placeControl(Enums.ControlName.cnMainMenuPlayMine, 290.0f, top + height * 0.56f, Core.menuFrameMenuElementsButtonLargeNormal, Core.menuFrameMenuElementsButtonIconMine);
		placeControl(Enums.ControlName.cnMainMenuCollectMineGold, 130.0f, top + height * 0.56f + 220.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsImageMineWagon);
		placeControl(Enums.ControlName.cnMainMenuMineDepthReward, 450.0f, top + height * 0.56f + 220.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsImageLevelInfoReward);
		placeControl(Enums.ControlName.cnMainMenuPlayTombs, 790.0f, top + height * 0.56f, Core.menuFrameMenuElementsButtonLargeNormal, Core.menuFrameMenuElementsButtonIconTombs);
		placeControl(Enums.ControlName.cnMainMenuGift, 790.0f, top + height * 0.56f + 220.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconGift);

		placeControl(Enums.ControlName.cnMainMenuMissions, 140.0f, bottom - 120.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconMissions);
		placeControl(Enums.ControlName.cnMainMenuActiveMissionRewards, 340.0f, bottom - 120.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsImageMissionRewardCurrency);
		placeControl(Enums.ControlName.cnMainMenuActiveGifts, 540.0f, bottom - 120.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsImageGiftReward);
		placeControl(Enums.ControlName.cnMainMenuUpgrades, 740.0f, bottom - 120.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconUpgrades);
		placeControl(Enums.ControlName.cnMainMenuInventory, 940.0f, bottom - 120.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconInventory);

		// Popup message
		placeControl(Enums.ControlName.cnPopupMessageContinue, 540.0f, viewSize.height * 0.5f + 220.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconContinue);

		// Launch bonus, collected gift and active rewards: the days strip claims the bonus, back
		// closes the others
		placeControl(Enums.ControlName.cnLaunchBonusDays, 540.0f, viewSize.height * 0.5f + 220.0f, Core.menuFrameMenuElementsButtonLargeWide, Core.menuFrameMenuElementsButtonIconOk);
		placeControl(Enums.ControlName.cnUpgradeGiftBack, 540.0f, viewSize.height * 0.5f + 300.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconBack);
		placeControl(Enums.ControlName.cnActiveRewardInfoBack, 540.0f, viewSize.height * 0.5f + 300.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconBack);

		// Game-mode reward: one claim button per part in a row, claim all and back below
		placeControl(Enums.ControlName.cnGameModeRewardInfoClaimGoldAmount, 210.0f, viewSize.height * 0.5f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsImageMissionRewardCurrency);
		placeControl(Enums.ControlName.cnGameModeRewardInfoClaimKeyAmount, 430.0f, viewSize.height * 0.5f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsImageLevelInfoPurchase);
		placeControl(Enums.ControlName.cnGameModeRewardInfoClaimMetaUpgradePoints, 650.0f, viewSize.height * 0.5f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconMetaUpgrade);
		placeControl(Enums.ControlName.cnGameModeRewardInfoClaimInventoryItems, 870.0f, viewSize.height * 0.5f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconInventory);
		placeControl(Enums.ControlName.cnGameModeRewardInfoClaimAll, 400.0f, viewSize.height * 0.5f + 300.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconClaimAll);
		placeControl(Enums.ControlName.cnGameModeRewardInfoBack, 680.0f, viewSize.height * 0.5f + 300.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconBack);

		// Shop: the gold packs in two columns, the key packs below them, back at the bottom
		for (int i = 0; i < Core.purchasableGoldCount; i++) {
			// Gold packs in two columns and rows 240 apart: pack 3 sits at x 800 in row 1. Key
			// packs take row 3, under three rows of gold packs, which holds for up to 6 gold
			// packs.
			placeControl(Enums.ControlName.getItem(Enums.ControlName.cnShopBuyGold1.value + i), 280.0f + 520.0f * (i % 2), top + 470.0f + 240.0f * (i / 2), Core.menuFrameMenuElementsButtonLargeWide, -1);
		}
		for (int i = 0; i < Core.purchasableKeysCount; i++) {
			placeControl(Enums.ControlName.getItem(Enums.ControlName.cnShopBuyKeys1.value + i), 280.0f + 520.0f * i, top + 470.0f + 240.0f * 3, Core.menuFrameMenuElementsButtonLargeWide, -1);
		}
		placeControl(Enums.ControlName.cnShopBack, 540.0f, bottom - 120.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconBack);

		// Settings: sound and music toggles with their volume sliders, the paddle speed slider;
		// the pause menu has the same rows above its own buttons
		placeSettingsControls(Enums.ControlName.cnSettingsSoundToggle, viewSize.height * 0.5f - 360.0f);
		placeControl(Enums.ControlName.cnSettingsBack, 540.0f, viewSize.height * 0.5f + 300.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconBack);
		placeSettingsControls(Enums.ControlName.cnLevelPausedSoundToggle, top + 200.0f);
		createCloudControls();
		updateSettingsControls();

		// Upgrade menu: the paddle row, the ball row and the general upgrade grid pick the item
		// under the touch; the small buttons along the bottom
		placeAreaControl(Enums.ControlName.cnUpgradeMenuPaddleTypes, 540.0f, top + upgradeMenuPaddleRowY, upgradeRowCell * 7, upgradeRowCell);
		placeAreaControl(Enums.ControlName.cnUpgradeMenuBallTypes, 540.0f, top + upgradeMenuBallRowY, upgradeRowCell * 7, upgradeRowCell);
		placeAreaControl(Enums.ControlName.cnUpgradeMenuUpgrades, 540.0f, top + upgradeMenuGridY + upgradeGridCellHeight * 1.5f, upgradeGridCellWidth * upgradeGridColumns, upgradeGridCellHeight * 3);
		placeControl(Enums.ControlName.cnUpgradeMenuBack, 140.0f, bottom - 120.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconBack);
		placeControl(Enums.ControlName.cnUpgradeMenuMetaUpgrade, 400.0f, bottom - 120.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconMetaUpgrade);
		placeControl(Enums.ControlName.cnUpgradeMenuCollection, 680.0f, bottom - 120.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconCollection);
		placeControl(Enums.ControlName.cnUpgradeMenuShop, 940.0f, bottom - 120.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsImageShop);

		// Upgrade info and meta upgrade panels
		placeControl(Enums.ControlName.cnUpgradeInfoSelect, 300.0f, viewSize.height * 0.5f + 220.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconOk);
		placeControl(Enums.ControlName.cnUpgradeInfoBuy, 540.0f, viewSize.height * 0.5f + 220.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconAdd);
		placeControl(Enums.ControlName.cnUpgradeInfoBack, 780.0f, viewSize.height * 0.5f + 220.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconBack);
		placeControl(Enums.ControlName.cnMetaUpgradeSpend, 420.0f, viewSize.height * 0.5f + 220.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconMetaUpgrade);
		placeControl(Enums.ControlName.cnMetaUpgradeBack, 660.0f, viewSize.height * 0.5f + 220.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconBack);

		// Collection: the tablet grid
		placeAreaControl(Enums.ControlName.cnCollectionMenuTablets, 540.0f, top + collectionTabletsY + tabletCell * 2.0f, tabletCell * tabletColumns, tabletCell * 4);
		placeControl(Enums.ControlName.cnCollectionMenuBack, 140.0f, bottom - 120.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconBack);

		createCampaignControls();
		createTombsControls();
		createMissionControls();
		createInventoryControls();
	}

	/**
	 * Re-initialises the named control as a touch area centred at (x, y) with nothing of its own
	 * to draw (its screen draws the items in it), and shows it.
	 */
	/**
	 * Places the five settings rows that start at firstName (sound toggle, sound volume, music
	 * toggle, music volume, paddle speed, in the order of Enums.ControlName) from y down. The
	 * volume and speed sliders follow the touch while it moves.
	 */
	private void placeSettingsControls(Enums.ControlName firstName, float y) {
		// The slider areas are as wide as the drawn bar, so a touch maps to the value drawn under
		// it.
		float sliderWidth = menuElementsFrameGroup.frames.get(Core.menuFrameMenuElementsProgressBarBase).rect.size.width;
		int first = firstName.value;
		placeControl(Enums.ControlName.getItem(first), 200.0f, y, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconSound);
		// continuousTouch makes the slider follow the finger and act wherever the touch ends.
		placeAreaControl(Enums.ControlName.getItem(first + 1), 620.0f, y, sliderWidth, 120.0f).continuousTouch = true;
		placeControl(Enums.ControlName.getItem(first + 2), 200.0f, y + 180.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconMusic);
		placeAreaControl(Enums.ControlName.getItem(first + 3), 620.0f, y + 180.0f, sliderWidth, 120.0f).continuousTouch = true;
		placeAreaControl(Enums.ControlName.getItem(first + 4), 620.0f, y + 360.0f, sliderWidth, 120.0f).continuousTouch = true;
	}

	/**
	 * The toggles show their "off" icon (the frame after the "on" one) while off.
	 */
	private void updateSettingsControls() {
		int soundOffset = (soundToggle ? 0 : 1);
		int musicOffset = (musicToggle ? 0 : 1);
		// The settings panel and the pause menu show the same toggles, so both are set.
		controls.get(Enums.ControlName.cnSettingsSoundToggle.value).iconFrameOffset = soundOffset;
		controls.get(Enums.ControlName.cnLevelPausedSoundToggle.value).iconFrameOffset = soundOffset;
		controls.get(Enums.ControlName.cnSettingsMusicToggle.value).iconFrameOffset = musicOffset;
		controls.get(Enums.ControlName.cnLevelPausedMusicToggle.value).iconFrameOffset = musicOffset;
	}

	/**
	 * The value (0 to 1) a slider control shows.
	 */
	private float settingsSliderValue(Enums.ControlName name) {
		switch (name) {
			case cnSettingsSoundVolume:
			case cnLevelPausedSoundVolume:
				return soundVolume;
			case cnSettingsMusicVolume:
			case cnLevelPausedMusicVolume:
				return musicVolume;
			default:
				return paddleSpeed;
		}
	}

	/**
	 * Sets the setting of a touched slider from where the touch is across it.
	 */
	private void settingsSliderTouched(Control control, CGPoint pt) {
		// Measured from the area's left edge and clamped: origin x 420, width 400 and a touch at
		// 520 give 0.25.
		float value = Util.ensureRange((pt.x - control.rect().origin.x) / control.rect().size.width, 0.0f, 1.0f);
		switch (control.name) {
			case cnSettingsSoundVolume:
			case cnLevelPausedSoundVolume:
				soundVolume = value;
				SoundController.sharedSoundController().soundVolume = soundVolume;
				break;
			case cnSettingsMusicVolume:
			case cnLevelPausedMusicVolume:
				musicVolume = value;
				AVSoundController.sharedSoundController().musicVolume = musicVolume;
				break;
			case cnSettingsPaddleSpeed:
			case cnLevelPausedPaddleSpeed:
				// The level takes the new speed at the next frame, through setPaddleSpeed in
				// iterateByDelta.
				paddleSpeed = value;
				break;
			default:
				break;
		}
	}

	private Control placeAreaControl(Enums.ControlName name, float x, float y, float width, float height) {
		Control control = controls.get(name.value);
		// The state createControls gave the control is kept; placing changes only its rect and
		// frames.
		control.initWithName(name, control.state.cpy(), new CGRect(x, y, width, height), -1, -1, false);
		return control;
	}

	/**
	 * Re-initialises the named control centred at (x, y), sized as its normal base frame, and
	 * shows it.
	 */
	private Control placeControl(Enums.ControlName name, float x, float y, int baseFrameIndex, int iconFrameIndex) {
		Control control = controls.get(name.value);
		// The size is read from frame baseFrameIndex + 1.
		Frame baseFrame = menuElementsFrameGroup.frames.get(baseFrameIndex + 1);
		control.initWithName(name, control.state.cpy(), new CGRect(x, y, baseFrame.rect.size.width, baseFrame.rect.size.height), baseFrameIndex, iconFrameIndex, false);
		return control;
	}

	/**
	 * Shows, locks and flags the main menu controls from the profile.
	 */
	private void updateMainMenuControls() {
		boolean mineUnlocked = profile.gameModeUnlocked[Enums.GameMode.gmMine.value];
		boolean tombsUnlocked = profile.gameModeUnlocked[Enums.GameMode.gmTombs.value];

		controls.get(Enums.ControlName.cnMainMenuPlayMine.value).iconFrameIndex = (mineUnlocked ? Core.menuFrameMenuElementsButtonIconMine : Core.menuFrameMenuElementsButtonIconLocked);
		controls.get(Enums.ControlName.cnMainMenuPlayTombs.value).iconFrameIndex = (tombsUnlocked ? Core.menuFrameMenuElementsButtonIconTombs : Core.menuFrameMenuElementsButtonIconLocked);

		Control collectMineGold = controls.get(Enums.ControlName.cnMainMenuCollectMineGold.value);
		collectMineGold.visible = mineUnlocked;
		// Greyed while there is no mine gold to collect.
		collectMineGold.setVisuallyDisabled(profile.currentMineGoldAmount() == 0);
		// The alert pulses once the wagon is full, with no time left to fill it.
		collectMineGold.alertIterated = (profile.fullMineGoldTimeLeft() == 0.0);

		Control mineDepthReward = controls.get(Enums.ControlName.cnMainMenuMineDepthReward.value);
		mineDepthReward.visible = mineUnlocked;
		// Alert while a depth reward is reached but not claimed.
		mineDepthReward.alertIterated = (profile.currentMineDepthRewardLevelAvailable() > profile.mineDepthRewardsClaimed);

		controls.get(Enums.ControlName.cnMainMenuInventory.value).visible = profile.inventoryUnlocked;
		for (Enums.ControlName name : inventoryButtonNames) {
			controls.get(name.value).visible = profile.inventoryUnlocked;
		}
		controls.get(Enums.ControlName.cnMainMenuUpgrades.value).alertIterated = profile.upgrades.anyAvailableUpgrades;
		// Random replays show only once some chamber was played.
		controls.get(Enums.ControlName.cnMainMenuRandomNormalLevel.value).visible = (gameData.playedNormalChambers != null && gameData.playedNormalChambers.count() > 0);
		controls.get(Enums.ControlName.cnMainMenuRandomSpecialLevel.value).visible = gameData.campaignAnyPlayedSpecialLevels();
		// The same on the campaign's and tombs' menus
		for (Enums.ControlName name : activeGiftsButtonNames) {
			// The same buttons on the main, campaign and tombs menus.
			controls.get(name.value).visible = (profile.giftManager.giftsActive.count() > 0);
		}
		for (Enums.ControlName name : activeMissionRewardsButtonNames) {
			controls.get(name.value).visible = (profile.missionManager.rewardsActive.count() > 0);
		}
		// Progress not seen yet on the missions screen
		boolean missionsProgressed = false;
		for (Mission mission : profile.missionManager.missionsActive) {
			// Progress the missions screen has not shown yet.
			missionsProgressed |= (mission.objectiveAmountDone > mission.prevObjectiveAmountDone);
		}
		controls.get(Enums.ControlName.cnMainMenuMissions.value).alertIterated = missionsProgressed;

		Control gift = controls.get(Enums.ControlName.cnMainMenuGift.value);
		// A gift time of 0 or less means the gift is ready.
		boolean giftReady = (profile.giftTimeLeft() <= 0.0);
		gift.setVisuallyDisabled(!giftReady);
		gift.alertIterated = giftReady;
	}

	/**
	 * Acts on a control the player has released a touch on.
	 */
	private void controlActivated(Control control) {
		// Every activated control clicks, sliders and area taps included.
		gameData.sounds.soundForKey("Common-ButtonClick").setNeedsPlaying(true);

		// The handlers are tried in turn; each returns false for controls it does not own, and the
		// switch below takes the rest.
		if (campaignControlActivated(control) || tombsControlActivated(control) || missionControlActivated(control) || cloudControlActivated(control) || inventoryControlActivated(control)) {
			return;
		}
		switch (control.name) {
			case cnMainMenuSettings:
				currentState.subState = Enums.GameSubState.gssSettings;
				break;
			case cnSettingsBack:
				currentState.subState = Enums.GameSubState.gssNone;
				break;
			case cnSettingsSoundToggle:
			case cnLevelPausedSoundToggle:
				soundToggle = !soundToggle;
				SoundController.sharedSoundController().setIsSoundOn(soundToggle);
				updateSettingsControls();
				saveSettings();
				break;
			case cnSettingsMusicToggle:
			case cnLevelPausedMusicToggle:
				musicToggle = !musicToggle;
				AVSoundController.sharedSoundController().setIsMusicOn(musicToggle);
				updateSettingsControls();
				saveSettings();
				break;
			case cnSettingsSoundVolume:
			case cnLevelPausedSoundVolume:
			case cnSettingsMusicVolume:
			case cnLevelPausedMusicVolume:
			case cnSettingsPaddleSpeed:
			case cnLevelPausedPaddleSpeed:
				saveSettings();
				break;
			case cnMainMenuShop:
			case cnCampaignMenuShop:
			case cnCampaignSubMenuShop:
			case cnTombsMenuShop:
			case cnTombsSubMenuShop:
			case cnTombsPackPurchaseShop:
			case cnUpgradeMenuShop:
			case cnInventoryShop:
			case cnLevelReviveShop:
				openShop();
				break;
			case cnShopBuyGold1:
			case cnShopBuyGold2:
			case cnShopBuyGold3:
			case cnShopBuyGold4:
			case cnShopBuyGold5:
			case cnShopBuyGold6:
				// cnShopBuyGold1 to 6 are consecutive, so the offset is the pack index.
				SKHandler.sharedHandler().purchaseProduct(goldPackProductIdentifier(control.name.value - Enums.ControlName.cnShopBuyGold1.value));
				break;
			case cnShopBuyKeys1:
			case cnShopBuyKeys2:
				SKHandler.sharedHandler().purchaseProduct(keysPackProductIdentifier(control.name.value - Enums.ControlName.cnShopBuyKeys1.value));
				break;
			case cnShopBack:
				currentState.subState = shopReturnSubState;
				// The shop's texture is loaded only while it is open.
				gameData.unloadShopTexture();
				if (isCampaignPageShown()) {
					// Keys bought in the shop can open special chambers, so the shown campaign
					// page's chambers are worked out again.
					gameData.campaignRebuildChamberFrames();
				}
				break;
			case cnPopupMessageContinue:
				// Messages are shown oldest first; the popup stays open while more are queued.
				messages.removeObjectAtIndex(0);
				if (messages.count() == 0) {
					currentState.subState = Enums.GameSubState.gssNone;
				}
				break;
			case cnLaunchBonusDays:
				profile.claimLaunchBonus();
				// false: saved on the device; the calls that pass true also write the cloud copy.
				profile.saveToKVStoreAsWell(false);
				currentState.subState = Enums.GameSubState.gssNone;
				break;
			case cnMainMenuGift:
				if (profile.giftTimeLeft() <= 0.0) {
					// The gift is drawn before it counts as collected, so the first one is a starter
					upgradeGift = profile.giftManager.generateGift();
					profile.collectGift();
					profile.saveToKVStoreAsWell(false);
					updateMainMenuControls();
					currentState.subState = Enums.GameSubState.gssUpgradeGift;
				} else {
					// Seconds rounded up, so 59.2 s left shows as 60.
					messages.addObject(new Message().initWithIconIndex(Core.menuFrameMenuElementsButtonIconGift, String.format(Locale.US, "The next gift is ready in %s.", Util.timeToStr((int) M.ceilf((float) profile.giftTimeLeft())))));
				}
				break;
			case cnUpgradeGiftBack:
			case cnActiveRewardInfoBack:
				currentState.subState = Enums.GameSubState.gssNone;
				break;
			case cnMainMenuActiveGifts:
			case cnCampaignMenuActiveGifts:
			case cnCampaignSubMenuActiveGifts:
			case cnTombsMenuActiveGifts:
			case cnTombsSubMenuActiveGifts:
				displayActiveRewardInfo(true);
				break;
			case cnMainMenuActiveMissionRewards:
			case cnCampaignMenuActiveMissionRewards:
			case cnCampaignSubMenuActiveMissionRewards:
			case cnTombsMenuActiveMissionRewards:
			case cnTombsSubMenuActiveMissionRewards:
				displayActiveRewardInfo(false);
				break;
			case cnMainMenuMineDepthReward:
				// The mine's reward screen picks its own reward index; the 0 passed is not used.
				displayGameModeRewardInfo(Enums.GameMode.gmMine, 0);
				break;
			case cnGameModeRewardInfoClaimGoldAmount:
			case cnGameModeRewardInfoClaimKeyAmount:
			case cnGameModeRewardInfoClaimMetaUpgradePoints:
			case cnGameModeRewardInfoClaimInventoryItems:
				claimGameModeRewardPart(control.name.value - Enums.ControlName.cnGameModeRewardInfoClaimGoldAmount.value);
				break;
			case cnGameModeRewardInfoClaimAll:
				// Parts 0 to 3: gold, keys, meta-upgrade points, inventory items.
				for (int part = 0; part < 4; part++) {
					claimGameModeRewardPart(part);
				}
				break;
			case cnGameModeRewardInfoBack:
				// Once a part is paid the reward counts as claimed, so what is left is paid on leaving
				for (boolean claimed : gameModeRewardPartsClaimed) {
					if (claimed) {
						for (int part = 0; part < 4; part++) {
							claimGameModeRewardPart(part);
						}
						break;
					}
				}
				currentState.subState = Enums.GameSubState.gssNone;
				break;
			case cnMainMenuCollectMineGold:
				if (profile.currentMineGoldAmount() > 0) {
					profile.collectMineGold();
					profile.saveToKVStoreAsWell(false);
					updateMainMenuControls();
				}
				break;
			case cnMainMenuPlayMine:
				if (!profile.gameModeUnlocked[Enums.GameMode.gmMine.value]) {
					messages.addObject(new Message().initWithIconIndex(Core.menuFrameMenuElementsButtonIconLocked, "Finish level 10 of the campaign to unlock the mine."));
				} else {
					startLevelOfferingAdHocMission(Enums.GameMode.gmMine, new Runnable() {
						@Override
						public void run() {
							startMineLevel();
						}
					});
				}
				break;
			case cnMainMenuPlayTombs:
				if (!profile.gameModeUnlocked[Enums.GameMode.gmTombs.value]) {
					messages.addObject(new Message().initWithIconIndex(Core.menuFrameMenuElementsButtonIconLocked, "Finish level 24 of the campaign to unlock the tombs."));
				} else {
					enterTombsMenu();
				}
				break;
			case cnMainMenuUpgrades:
			case cnCampaignMenuUpgrades:
			case cnCampaignSubMenuUpgrades:
			case cnTombsMenuUpgrades:
			case cnTombsSubMenuUpgrades:
			case cnLevelFinishedUpgrades:
				// A finished level is left first, as Continue leaves it. The menu returns to the
				// screen it was opened from (or the level left for); the new-upgrade alert is seen
				if (control.name == Enums.ControlName.cnLevelFinishedUpgrades) {
					leaveLevel();
				}
				// Set after leaveLevel, so Back returns to the screen the level was left for, not
				// to the level.
				upgradeMenuReturnState.set(currentState);
				currentState.set(Enums.GameMainState.gsUpgradeMenu, Enums.GameSubState.gssNone);
				profile.upgrades.calculateSummariesAndResetNew(true);
				updateUpgradeMenuControls();
				break;
			case cnUpgradeMenuPaddleTypes: {
				// 5 paddle types, then the 2 shapes
				int index = upgradeMenuCellAt(control, upgradeRowCell, upgradeRowCell, 7);
				// Cells 0 to 4 are the paddle types, 5 and 6 the shapes: cell 6 is shape 1, the
				// full arc.
				if (index >= Enums.PaddleType.ptCount.value) {
					openUpgradeInfo(Enums.UpgradeType.utCount, null, null, Enums.PaddleShape.getItem(index - Enums.PaddleType.ptCount.value));
				} else if (index >= 0) {
					Enums.PaddleType paddleType = Enums.PaddleType.getItem(index);
					openUpgradeInfo(upgradeTypeOfPaddleType(paddleType), paddleType, null, null);
				}
				break;
			}
			case cnUpgradeMenuBallTypes: {
				// Plain, then the upgradable types from Fiery on
				int index = upgradeMenuCellAt(control, upgradeRowCell, upgradeRowCell, 7);
				if (index >= 0) {
					// Cell 0 is the plain ball and cells 1 to 6 the upgradable types, which follow
					// btPlain in the enum.
					Enums.BallType ballType = Enums.BallType.getItem(Enums.BallType.btPlain.value + index);
					openUpgradeInfo(upgradeTypeOfBallType(ballType), null, ballType, null);
				}
				break;
			}
			case cnUpgradeMenuUpgrades: {
				int index = upgradeMenuCellAt(control, upgradeGridCellWidth, upgradeGridCellHeight, upgradeGridColumns);
				// The general upgrades are the types before utPaddleTypeFiery, 11 of them; the
				// grid's twelfth cell opens nothing.
				if (index >= 0 && index < Enums.UpgradeType.utPaddleTypeFiery.value) {
					openUpgradeInfo(Enums.UpgradeType.getItem(index), null, null, null);
				}
				break;
			}
			case cnUpgradeMenuMetaUpgrade:
				upgradeInfoNote = null;
				currentState.subState = Enums.GameSubState.gssMetaUpgrade;
				updateUpgradeMenuControls();
				break;
			case cnUpgradeMenuCollection:
				selectedTabletIndex = -1;
				gameData.loadTabletTexture();
				currentState.set(Enums.GameMainState.gsCollectionMenu, Enums.GameSubState.gssNone);
				break;
			case cnUpgradeMenuBack:
				profile.saveToKVStoreAsWell(false);
				currentState.set(upgradeMenuReturnState);
				break;
			case cnUpgradeInfoBuy: {
				int cost = profile.upgrades.nextCostOfUpgrade(infoUpgradeType);
				if (cost > profile.currentGoldAmount()) {
					upgradeInfoNote = "Not enough gold.";
				} else {
					// Read before the level goes up so the increase can be passed on: 500 before
					// and 750 after adds 250 of capacity.
					int wagonGoldCapacity = profile.upgrades.currentValueOfUpgrade(Enums.UpgradeType.utGeneralWagonGoldCapacity);
					profile.goldSpent(cost, Enums.CurrencyTarget.ctUpgrade);
					profile.upgrades.incrementLevelOfUpgrade(infoUpgradeType);
					if (infoUpgradeType == Enums.UpgradeType.utGeneralActionBarSlots) {
						// The action bar's size follows the upgrade at once.
						profile.updateInventoryActionBarSize();
					} else if (infoUpgradeType == Enums.UpgradeType.utGeneralWagonGoldCapacity) {
						profile.mineGoldCapacityIncreasedBy(profile.upgrades.currentValueOfUpgrade(Enums.UpgradeType.utGeneralWagonGoldCapacity) - wagonGoldCapacity);
					}
					profile.saveToKVStoreAsWell(false);
					upgradeInfoNote = null;
				}
				updateUpgradeMenuControls();
				break;
			}
			case cnUpgradeInfoSelect:
				if (!isUpgradeInfoItemOwned()) {
					upgradeInfoNote = (infoPaddleShape != null)
							? String.format(Locale.US, "Collect %d relics to unlock this paddle shape.", Core.fullArcPaddleShapeUnlockRelicCount)
							: "Buy it first.";
				} else if (infoPaddleType != null) {
					// A loaded in-game texture swaps to the new type, as the level's selector does
					Enums.PaddleType oldPaddleType = profile.paddleType;
					profile.paddleType = infoPaddleType;
					if (gameData.inGameTexture != null) {
						gameData.replaceInGamePaddleTypeTexture(profile.paddleType, oldPaddleType, profile.paddleShape);
					}
				} else if (infoBallType != null) {
					Enums.BallType oldBallType = profile.ballType;
					profile.ballType = infoBallType;
					if (gameData.inGameTexture != null) {
						gameData.replaceInGameBallTypeTexture(profile.ballType, oldBallType);
					}
				} else if (infoPaddleShape != null) {
					// The paddle images are per type and shape: the loaded one swaps to the new shape
					Enums.PaddleShape oldPaddleShape = profile.paddleShape;
					profile.paddleShape = infoPaddleShape;
					if (gameData.inGameTexture != null) {
						// prepareUnload and prepareLoad take effect at the next
						// exchangeTextureImages, at the start of a frame.
						gameData.inGameTexture.texture.textureImagesByName.get(String.format(Locale.US, "LevelObjects-Paddle-%s-%s", Core.paddleTypeTextureNames[profile.paddleType.value], Core.paddleShapeTextureNames[oldPaddleShape.value])).prepareUnload();
						gameData.inGameTexture.texture.textureImagesByName.get(String.format(Locale.US, "LevelObjects-Paddle-%s-%s", Core.paddleTypeTextureNames[profile.paddleType.value], Core.paddleShapeTextureNames[profile.paddleShape.value])).prepareLoad();
					}
				}
				updateUpgradeMenuControls();
				break;
			case cnUpgradeInfoBack:
			case cnMetaUpgradeBack:
				currentState.subState = Enums.GameSubState.gssNone;
				updateUpgradeMenuControls();
				break;
			case cnMetaUpgradeSpend:
				if (profile.upgrades.spendableMetaUpgradePoints() > 0) {
					profile.upgrades.incrementMetaUpgradeLevel();
					profile.saveToKVStoreAsWell(false);
					upgradeInfoNote = null;
				} else {
					upgradeInfoNote = "No meta-upgrade points to spend. Claim the rewards of packs and mine depths to get them.";
				}
				updateUpgradeMenuControls();
				break;
			case cnCollectionMenuTablets:
				// Any cell is stored; drawCollectionMenu shows a description only for indexes
				// below ttCount.
				selectedTabletIndex = upgradeMenuCellAt(control, tabletCell, tabletCell, tabletColumns);
				break;
			case cnCollectionMenuBack:
				gameData.unloadTabletTexture();
				currentState.set(Enums.GameMainState.gsUpgradeMenu, Enums.GameSubState.gssNone);
				break;
			case cnMainMenuAchievements:
				// false opens the achievements, true the leaderboards.
				STMainActivity.instance.showPlayGamesScreen(false);
				break;
			case cnMainMenuLeaderboards:
				STMainActivity.instance.showPlayGamesScreen(true);
				break;
			default:
				break;
		}
	}

	//--------------------------------------------------------------------------------------------
	// Upgrades and collection
	//--------------------------------------------------------------------------------------------

	/**
	 * The index of the cell under the touch in an area control laid out in rows of the given
	 * column count, or -1.
	 */
	private int upgradeMenuCellAt(Control control, float cellWidth, float cellHeight, int columns) {
		CGRect rect = control.rect();
		// Reads the shared touchPoint, not a parameter, so it gives the cell of the touch last
		// converted by layoutPointOfTouches; call it only while a touch is handled. The (int) cast
		// truncates toward zero, so the checks only reject points at least a whole cell left of or
		// above the area; callers pass touches inside it. The row has no upper bound, so callers
		// check the index against their item count.
		int column = (int) ((touchPoint.x - rect.origin.x) / cellWidth);
		int row = (int) ((touchPoint.y - rect.origin.y) / cellHeight);
		return (column >= 0 && column < columns && row >= 0) ? row * columns + column : -1;
	}

	/** The upgrade that unlocks and levels a paddle type; utCount for the plain paddle, owned from the start. */
	private static Enums.UpgradeType upgradeTypeOfPaddleType(Enums.PaddleType paddleType) {
		// A type's upgrade is utPaddleTypeFiery plus the type's distance from ptFiery, so both
		// enums must list the types in the same order.
		return (paddleType == Enums.PaddleType.ptPlain) ? Enums.UpgradeType.utCount : Enums.UpgradeType.getItem(Enums.UpgradeType.utPaddleTypeFiery.value + paddleType.value - Enums.PaddleType.ptFiery.value);
	}

	/** The upgrade that unlocks and levels a ball type; utCount for the plain ball, owned from the start. */
	private static Enums.UpgradeType upgradeTypeOfBallType(Enums.BallType ballType) {
		// As for paddles: utBallTypeFiery plus the type's distance from btFiery.
		return (ballType == Enums.BallType.btPlain) ? Enums.UpgradeType.utCount : Enums.UpgradeType.getItem(Enums.UpgradeType.utBallTypeFiery.value + ballType.value - Enums.BallType.btFiery.value);
	}

	/**
	 * The full-arc shape unlocks with the relics counted toward it; -1 marks it unlocked for good.
	 */
	private boolean isFullArcPaddleShapeUnlocked() {
		return profile.fullArcPaddleShapeUnlockRelics == -1 || profile.fullArcPaddleShapeUnlockRelics >= Core.fullArcPaddleShapeUnlockRelicCount;
	}

	private void openUpgradeInfo(Enums.UpgradeType upgradeType, Enums.PaddleType paddleType, Enums.BallType ballType, Enums.PaddleShape paddleShape) {
		infoUpgradeType = upgradeType;
		infoPaddleType = paddleType;
		infoBallType = ballType;
		infoPaddleShape = paddleShape;
		upgradeInfoNote = null;
		currentState.subState = Enums.GameSubState.gssUpgradeInfo;
		updateUpgradeMenuControls();
	}

	/** Whether the paddle type, ball type or shape the info shows can be selected. */
	private boolean isUpgradeInfoItemOwned() {
		if (infoPaddleShape != null) {
			return infoPaddleShape == Enums.PaddleShape.psHalfArc || isFullArcPaddleShapeUnlocked();
		}
		return infoUpgradeType == Enums.UpgradeType.utCount || profile.upgrades.currentLevelOfUpgrade(infoUpgradeType) > 0;
	}

	private boolean isUpgradeInfoItemSelected() {
		return (infoPaddleType != null && infoPaddleType == profile.paddleType)
				|| (infoBallType != null && infoBallType == profile.ballType)
				|| (infoPaddleShape != null && infoPaddleShape == profile.paddleShape);
	}

	/**
	 * Buy shows while the upgrade has a level left (greyed when the gold is short), Select for
	 * paddle types, ball types and shapes (greyed unless owned and not in use), Spend greyed
	 * without points.
	 */
	private void updateUpgradeMenuControls() {
		Upgrades upgrades = profile.upgrades;
		controls.get(Enums.ControlName.cnUpgradeMenuMetaUpgrade.value).alertIterated = (upgrades.spendableMetaUpgradePoints() > 0);

		Control buy = controls.get(Enums.ControlName.cnUpgradeInfoBuy.value);
		// Buy shows only for an upgrade with a level left; the plain items (utCount) have nothing
		// to buy.
		buy.visible = (infoUpgradeType != Enums.UpgradeType.utCount && upgrades.currentLevelOfUpgrade(infoUpgradeType) < upgrades.maxLevelOfUpgrade(infoUpgradeType));
		buy.setVisuallyDisabled(buy.visible && upgrades.nextCostOfUpgrade(infoUpgradeType) > profile.currentGoldAmount());

		Control select = controls.get(Enums.ControlName.cnUpgradeInfoSelect.value);
		select.visible = (infoPaddleType != null || infoBallType != null || infoPaddleShape != null);
		// Greyed when not owned or already in use.
		select.setVisuallyDisabled(!isUpgradeInfoItemOwned() || isUpgradeInfoItemSelected());

		controls.get(Enums.ControlName.cnMetaUpgradeSpend.value).setVisuallyDisabled(upgrades.spendableMetaUpgradePoints() <= 0);
	}

	/** An upgrade's value at a level: percentages with tablets and meta levels applied, else the plain value. */
	private String upgradeValueText(Enums.UpgradeType type, int level) {
		if (Core.percentageBasedUpgrades[type.value]) {
			// Percentages are stored as fractions: 0.125 shows as 12.5%.
			return String.format(Locale.US, "%.1f%%", profile.upgrades.derivedUpgradeValues[type.value][level] * 100.0f);
		}
		return String.format(Locale.US, "%d", profile.upgrades.valueOfUpgrade(type, level));
	}

	/** One cell of a row or grid: the selection mark, the icon (greyed unless owned) and a caption. */
	private void drawUpgradeMenuCell(FrameGroup frameGroup, int frameIndex, float x, float y, boolean owned, boolean selected, String caption) {
		GLUtil glu = GLUtil.sharedUtil();
		glu.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, projectionMatrix, x, y, 0.0f));
		if (selected) {
			glu.bindFloatColor(setGlowTint(1, 1.0f, 1));
			menuElementsFrameGroup.frames.get(Core.menuFrameMenuElementsSelectionIndicator).draw();
		}
		glu.bindFloatColor(setGlowTint(0, owned ? 1.0f : 0.5f, 1));
		frameGroup.frames.get(frameIndex).draw();
		glu.bindFloatColor(setGlowTint(0, 1.0f, 1));
		gameData.baseFont.drawText(caption, P.FP.next(x, y + 58.0f), 0.6f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, projectionMatrix);
	}

	private void drawMenuText(String text, float y, float scale, int layer) {
		GLUtil.sharedUtil().bindFloatColor(setGlowTint(0, 1.0f, layer));
		gameData.baseFont.drawText(text, P.FP.next(viewSize.width * 0.5f, y), scale, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 900.0f, projectionMatrix);
	}

	/**
	 * The paddle types and shapes, the ball types and the general upgrades, each with its level,
	 * the ones in use marked.
	 */
	private void drawUpgradeMenu() {
		Upgrades upgrades = profile.upgrades;
		float top = viewPadding.height;
		// The centre of the first of 7 cells: 540 - 490 + 70 = 120 on the 1080 layout, the last at
		// 960.
		float left = viewSize.width * 0.5f - upgradeRowCell * 3.5f + upgradeRowCell * 0.5f;

		drawMenuText(String.format(Locale.US, "Gold: %d   Meta level: %d", profile.currentGoldAmount(), upgrades.currentMetaUpgradeLevel), top + 150.0f, 1.0f, 1);

		drawMenuText("Paddles", top + upgradeMenuPaddleRowY - 110.0f, 0.8f, 1);
		for (int i = 0; i < Enums.PaddleType.ptCount.value; i++) {
			Enums.UpgradeType type = upgradeTypeOfPaddleType(Enums.PaddleType.getItem(i));
			int level = (type == Enums.UpgradeType.utCount) ? 0 : upgrades.currentLevelOfUpgrade(type);
			String caption = (type == Enums.UpgradeType.utCount) ? "Plain" : String.format(Locale.US, "%d/%d", level, upgrades.maxLevelOfUpgrade(type));
			// One icon per type and shape: type 2 with shape 1 is the icon base plus 2 * psCount +
			// 1.
			drawUpgradeMenuCell(menuElementsFrameGroup, Core.menuFrameMenuElementsPaddleTypeIcon + i * Enums.PaddleShape.psCount.value + profile.paddleShape.value, left + i * upgradeRowCell, top + upgradeMenuPaddleRowY, type == Enums.UpgradeType.utCount || level > 0, profile.paddleType.value == i, caption);
		}
		for (int i = 0; i < Enums.PaddleShape.psCount.value; i++) {
			boolean owned = (i == Enums.PaddleShape.psHalfArc.value || isFullArcPaddleShapeUnlocked());
			// Until unlocked, the caption shows the relics counted toward the full arc.
			String caption = owned ? "Shape" : String.format(Locale.US, "%d/%d", M.MAX(profile.fullArcPaddleShapeUnlockRelics, 0), Core.fullArcPaddleShapeUnlockRelicCount);
			drawUpgradeMenuCell(menuElementsFrameGroup, Core.menuFrameMenuElementsPaddleShapeIcon + i, left + (Enums.PaddleType.ptCount.value + i) * upgradeRowCell, top + upgradeMenuPaddleRowY, owned, profile.paddleShape.value == i, caption);
		}

		drawMenuText("Balls", top + upgradeMenuBallRowY - 110.0f, 0.8f, 1);
		for (int i = 0; i < 7; i++) {
			Enums.BallType ballType = Enums.BallType.getItem(Enums.BallType.btPlain.value + i);
			Enums.UpgradeType type = upgradeTypeOfBallType(ballType);
			int level = (type == Enums.UpgradeType.utCount) ? 0 : upgrades.currentLevelOfUpgrade(type);
			String caption = (type == Enums.UpgradeType.utCount) ? "Plain" : String.format(Locale.US, "%d/%d", level, upgrades.maxLevelOfUpgrade(type));
			drawUpgradeMenuCell(menuElementsFrameGroup, Core.menuFrameMenuElementsUpgradeIconBallType + ballType.value, left + i * upgradeRowCell, top + upgradeMenuBallRowY, type == Enums.UpgradeType.utCount || level > 0, profile.ballType == ballType, caption);
		}

		drawMenuText("Upgrades", top + upgradeMenuGridY - 50.0f, 0.8f, 1);
		// Grid columns at 210, 430, 650 and 870 on the 1080 layout.
		float gridLeft = viewSize.width * 0.5f - upgradeGridCellWidth * upgradeGridColumns * 0.5f + upgradeGridCellWidth * 0.5f;
		for (int i = 0; i < Enums.UpgradeType.utPaddleTypeFiery.value; i++) {
			Enums.UpgradeType type = Enums.UpgradeType.getItem(i);
			// Rows start half a cell below upgradeMenuGridY: general upgrade 5 is in row 1, column
			// 1.
			drawUpgradeMenuCell(menuElementsFrameGroup, Core.menuFrameMenuElementsUpgradeIconGeneral + i, gridLeft + (i % upgradeGridColumns) * upgradeGridCellWidth, top + upgradeMenuGridY + (i / upgradeGridColumns + 0.5f) * upgradeGridCellHeight, true, false, String.format(Locale.US, "%d/%d", upgrades.currentLevelOfUpgrade(type), upgrades.maxLevelOfUpgrade(type)));
		}
	}

	/** The info panel: what the item is, its level, value and price, and why an action was refused. */
	private void drawUpgradeInfo() {
		Upgrades upgrades = profile.upgrades;
		float y = viewSize.height * 0.5f;
		String title;
		String text = "";

		if (infoPaddleShape != null) {
			title = (infoPaddleShape == Enums.PaddleShape.psHalfArc) ? "Half-Arc Paddle" : "Full-Arc Paddle";
			if (!isUpgradeInfoItemOwned()) {
				text = String.format(Locale.US, "Relics collected toward it: %d of %d.", M.MAX(profile.fullArcPaddleShapeUnlockRelics, 0), Core.fullArcPaddleShapeUnlockRelicCount);
			}
		} else if (infoUpgradeType == Enums.UpgradeType.utCount) {
			title = (infoPaddleType != null) ? "Plain Paddle" : "Plain Ball";
		} else {
			title = upgradeNames[infoUpgradeType.value];
			int level = upgrades.currentLevelOfUpgrade(infoUpgradeType);
			int maxLevel = upgrades.maxLevelOfUpgrade(infoUpgradeType);
			text = String.format(Locale.US, "Level %d of %d. Value: %s.", level, maxLevel, upgradeValueText(infoUpgradeType, level));
			if (level < maxLevel) {
				text += String.format(Locale.US, "\nNext level: %s for %d gold.", upgradeValueText(infoUpgradeType, level + 1), upgrades.nextCostOfUpgrade(infoUpgradeType));
			} else {
				text += "\nMaximum level reached.";
			}
		}
		if (isUpgradeInfoItemSelected()) {
			text += "\nIn use.";
		}

		drawMenuText(title, y - 200.0f, 1.0f, 2);
		drawMenuText(text, y - 40.0f, 0.8f, 2);
		if (upgradeInfoNote != null) {
			drawMenuText(upgradeInfoNote, y + 110.0f, 0.8f, 2);
		}
	}

	private void drawMetaUpgrade() {
		Upgrades upgrades = profile.upgrades;
		float y = viewSize.height * 0.5f;
		drawMenuText("Meta Upgrade", y - 200.0f, 1.0f, 2);
		drawMenuText(String.format(Locale.US, "Level %d. Points to spend: %d of %d collected.\nEach level raises the bonus of every percentage upgrade.", upgrades.currentMetaUpgradeLevel, M.MAX(upgrades.spendableMetaUpgradePoints(), 0), upgrades.acquiredMetaUpgradePointsInGameMode(Enums.GameMode.gmGlobal).x), y - 40.0f, 0.8f, 2);
		if (upgradeInfoNote != null) {
			drawMenuText(upgradeInfoNote, y + 110.0f, 0.8f, 2);
		}
	}

	/** The tablets (greyed until found), the tapped one's description, and the relics collected. */
	private void drawCollectionMenu() {
		Upgrades upgrades = profile.upgrades;
		float top = viewPadding.height;
		drawMenuText(String.format(Locale.US, "Tablets found: %d of %d", upgrades.acquiredTabletCount, Enums.TabletType.ttCount.value), top + 180.0f, 1.0f, 1);

		if (gameData.tabletTexture != null) {
			FrameGroup tablets = gameData.tabletTexture.frameGroups.get(Core.tabletFrameGroupTablets);
			float left = viewSize.width * 0.5f - tabletCell * tabletColumns * 0.5f + tabletCell * 0.5f;
			for (int i = 0; i < Enums.TabletType.ttCount.value; i++) {
				// Tablets in rows of 5: tablet 7 is in row 1, column 2; those not found are
				// greyed.
				drawUpgradeMenuCell(tablets, i, left + (i % tabletColumns) * tabletCell, top + collectionTabletsY + (i / tabletColumns + 0.5f) * tabletCell, upgrades.tablets[i], i == selectedTabletIndex, "");
			}
		}

		float y = top + collectionTabletsY + tabletCell * 4 + 120.0f;
		if (selectedTabletIndex >= 0 && selectedTabletIndex < Enums.TabletType.ttCount.value) {
			drawMenuText(upgrades.tablets[selectedTabletIndex] ? Core.tabletDescriptions[selectedTabletIndex] : "Not found yet.", y, 0.8f, 1);
		}
		// gmGlobal with -1, -1 is the record over every game mode and level.
		drawMenuText(String.format(Locale.US, "Relics collected: %d", profile.levelStatisticsOfGameMode(Enums.GameMode.gmGlobal, -1, -1).relicsCollected), y + 200.0f, 0.8f, 1);
	}

	//--------------------------------------------------------------------------------------------
	// Frame
	//--------------------------------------------------------------------------------------------

	public void iterateByDelta(float dt) {
		// Loads and unloads the texture images prepared since the last frame
		TextureController.sharedTextureController().exchangeTextureImages();

		// Alert controls and rewards pulse once a second
		alertIteration = M.fmodf(alertIteration + dt, 1.0f);
		// One pulse per second, the scale swinging between 0.92 and 1.08.
		alertScale = 1.0f + 0.08f * (float) Math.sin(alertIteration * 2.0 * Math.PI);
		if (gameData.campaignMenuPages != null) {
			for (CampaignMenuPage page : gameData.campaignMenuPages) {
				page.alertScale = alertScale;
			}
		}
		if (gameData.tombsMenuPages != null) {
			for (TombsMenuPage page : gameData.tombsMenuPages) {
				page.alertScale = alertScale;
			}
		}

		// The profile owns the level; the field is refreshed from it every frame.
		levelInst = profile.levelInst;
		if (currentState.mainState == Enums.GameMainState.gsInGame) {
			if (levelInst != null) {
				// The paddle is made anew on each start and restart of the level
				levelInst.setPaddleSpeed(paddleSpeed);
				iterateLevel(dt);
			}
		} else {
			// Counts down to 0 outside a level.
			mineWagonIteration = M.MAX(mineWagonIteration - dt, 0.0f);
			ParticleSystem.sharedParticleSystem().iterateByDelta(dt);
			iterateCampaignPage(dt);
			iterateTombsPage(dt);
			if (currentState.mainState == Enums.GameMainState.gsMainMenu) {
				// Missions whose day is over make room for new ones; a saved level may still rely
				// on its missions, as in Profile.loadFromData
				if (profile.savedLevelInst == null) {
					profile.missionManager.removeExpiredMissions();
				}
				// Runs every frame on the main menu and adds nothing while every slot is held.
				profile.missionManager.tryToGeneratePeriodicMissions();
				updateMainMenuControls();
			}
			// Queued messages pop up one after the other once no other sub state is open
			if (messages.count() > 0 && currentState.subState == Enums.GameSubState.gssNone) {
				currentState.subState = Enums.GameSubState.gssPopupMessage;
			}
		}

		if (currentState.subState == Enums.GameSubState.gssShop) {
			// Every frame, so an elapsed offer and the store's answer show without a tap.
			updateShopControls();
		} else if (currentState.subState == Enums.GameSubState.gssMissions) {
			iterateMissions(dt);
		}
		// Also with the inventory closed, so its fade-out and a flying item finish.
		iterateInventory(dt);

		// Sounds asked for during the frame play together at its end.
		gameData.sounds.playSounds();
	}

	public void draw() {
		GLUtil glu = GLUtil.sharedUtil();

		// The level draws the whole view; the menu background, pages and particles are drawn only
		// outside it.
		if (currentState.mainState == Enums.GameMainState.gsInGame && levelInst != null) {
			levelInst.drawWithMatrix(projectionMatrix);
		} else {
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

			glu.bindProgram(GLUtil.PROGRAM_TEXTURE);
			glu.bindFloatColor(setGlowTint(0, 1.0f, 1));

			// The background frame is stretched over the whole view
			Frame background = gameData.menuTexture.frameGroups.get(Core.menuFrameGroupBackgrounds).frames.get(0);
			float scaleX = viewSize.width / background.rect.size.width;
			float scaleY = viewSize.height / background.rect.size.height;
			// The frame is scaled to fill the view, and translating by -origin * scale puts its
			// corner at the view's: a 540 x 1170 frame in a 1080 x 2340 view is scaled by 2.
			GLKMatrix4 backgroundM = GLKit.GLKMatrix4Translate(P.M4_bind1, projectionMatrix, -background.rect.origin.x * scaleX, -background.rect.origin.y * scaleY, 0.0f);
			glu.bind2DMatrix(GLKit.GLKMatrix4Scale(backgroundM, backgroundM, scaleX, scaleY, 1.0f));
			background.draw();
			drawCampaignPage();
			drawTombsPage();

			if (currentState.mainState == Enums.GameMainState.gsMainMenu) {
				// Gold and keys
				glu.bindFloatColor(setGlowTint(0, 1.0f, 1));
				gameData.baseFont.drawText(String.format(Locale.US, "Gold: %d   Keys: %d", profile.currentGoldAmount(), profile.currentKeyCount()), P.FP.next(viewSize.width * 0.5f, viewPadding.height + 250.0f), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, projectionMatrix);
			} else if (currentState.mainState == Enums.GameMainState.gsUpgradeMenu) {
				drawUpgradeMenu();
			} else if (currentState.mainState == Enums.GameMainState.gsCollectionMenu) {
				drawCollectionMenu();
			}

			// Only layers -100 to 100; the map pages' emitters sit on layer 1000.
			ParticleSystem.sharedParticleSystem().drawBetweenLayer(-100, 100, projectionMatrix);
		}

		glu.bindProgram(GLUtil.PROGRAM_TEXTURE);
		// A menu control (no sub state of its own) is drawn in its main state, also under an open
		// sub state, where the layer 1 tint dims it; a sub-menu control is drawn while its sub
		// state is open, in any main state.
		for (Control control : controls) {
			if ((control.state.mainState == currentState.mainState && control.state.subState == Enums.GameSubState.gssNone)
					|| (control.state.subState != Enums.GameSubState.gssNone && control.state.subState == currentState.subState)) {
				control.drawWithMatrix(projectionMatrix);
			}
		}
		drawCampaignOverlays();
		drawTombsOverlays();

		if (currentState.subState == Enums.GameSubState.gssShop) {
			drawShop();
		}

		if (currentState.subState == Enums.GameSubState.gssUpgradeInfo) {
			drawUpgradeInfo();
		} else if (currentState.subState == Enums.GameSubState.gssMetaUpgrade) {
			drawMetaUpgrade();
		}

		if (currentState.subState == Enums.GameSubState.gssSettings) {
			drawSettings(Enums.ControlName.cnSettingsSoundToggle);
		} else if (currentState.subState == Enums.GameSubState.gssLevelPaused) {
			drawSettings(Enums.ControlName.cnLevelPausedSoundToggle);
		}

		// Drawn after the controls so the screens' texts lie on top; the popup comes last, over
		// everything.
		drawRewardScreens();
		drawCloudScreens();
		drawMissions();
		drawInventory();

		if (currentState.subState == Enums.GameSubState.gssPopupMessage && messages.count() > 0) {
			Message message = messages.get(0);
			glu.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, projectionMatrix, viewSize.width * 0.5f, viewSize.height * 0.5f - 200.0f, 0.0f));
			glu.bindFloatColor(setGlowTint(0, 1.0f, 2));
			menuElementsFrameGroup.frames.get(message.iconIndex).draw();
			gameData.baseFont.drawText(message.text, P.FP.next(viewSize.width * 0.5f, viewSize.height * 0.5f), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 900.0f, projectionMatrix);
		}
	}

	/**
	 * Draws the settings sliders of the rows starting at firstName (see placeSettingsControls):
	 * the bar, its filled part up to the value and the knob at the value, and the paddle speed
	 * icon before its slider.
	 */
	private void drawSettings(Enums.ControlName firstName) {
		GLUtil glu = GLUtil.sharedUtil();
		int first = firstName.value;
		// A group's sliders are its second, fourth and fifth controls from firstName.
		for (int i : new int[] {first + 1, first + 3, first + 4}) {
			Control slider = controls.get(i);
			CGRect rect = slider.rect();
			float y = rect.origin.y + rect.size.height * 0.5f;
			float value = settingsSliderValue(slider.name);
			glu.bindFloatColor(setGlowTint(slider.touched ? 1 : 0, 1.0f, 2));
			glu.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, projectionMatrix, rect.origin.x + rect.size.width * 0.5f, y, 0.0f));
			menuElementsFrameGroup.frames.get(Core.menuFrameMenuElementsProgressBarBase).draw();
			// The filled part is centred at half its length and scaled by value: a 400-wide bar at
			// 0.5 is 200 wide and centred 100 from its left end.
			GLKMatrix4 progressM = GLKit.GLKMatrix4Translate(P.M4_bind1, projectionMatrix, rect.origin.x + rect.size.width * value * 0.5f, y, 0.0f);
			glu.bind2DMatrix(GLKit.GLKMatrix4Scale(progressM, progressM, value, 1.0f, 1.0f));
			menuElementsFrameGroup.frames.get(Core.menuFrameMenuElementsProgressBarProgress).draw();
			glu.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, projectionMatrix, rect.origin.x + rect.size.width * value, y, 0.0f));
			menuElementsFrameGroup.frames.get(Core.menuFrameMenuElementsProgressBarSlider).draw();
		}
		Control paddleSpeed = controls.get(first + 4);
		glu.bindFloatColor(setGlowTint(0, 1.0f, 2));
		// The icon sits at x 200, where the other rows have their toggles.
		glu.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, projectionMatrix, 200.0f, paddleSpeed.rect().origin.y + paddleSpeed.rect().size.height * 0.5f, 0.0f));
		menuElementsFrameGroup.frames.get(Core.menuFrameMenuElementsButtonIconPaddleSpeed).draw();
	}

	/**
	 * Binds the tint of the next control drawn: glowing while touched, grey for disabled icons
	 * (intensity below 1), and main-menu elements (layer 1) dimmed while a sub menu is open.
	 */
	public void setGlow(int glow, float intensity, int layer) {
		GLUtil.sharedUtil().bindFloatColor(setGlowTint(glow, intensity, layer));
	}

	private FloatColor setGlowTint(int glow, float intensity, int layer) {
		// A disabled look wins over the glow.
		if (intensity < 1.0f) {
			glowTint.set(Core.disabledColor);
		} else if (glow != 0) {
			glowTint.set(Core.glowColor);
		} else {
			glowTint.set(1.0f, 1.0f, 1.0f, 1.0f);
		}
		if (layer == 1 && currentState.subState != Enums.GameSubState.gssNone) {
			glowTint.set(glowTint.alpha * 0.3f, glowTint.red * 0.3f, glowTint.green * 0.3f, glowTint.blue * 0.3f);
		}
		return glowTint;
	}

	//--------------------------------------------------------------------------------------------
	// Touches
	//--------------------------------------------------------------------------------------------

	/**
	 * The touch in layout units (view points times viewScale).
	 */
	private CGPoint layoutPointOfTouches(NSSet<UITouch> touches) {
		touches.anyObject().locationInView(touchPoint, viewController.view);
		// Scaled to layout units: 120 points at viewScale 3 become 360. The point returned is the
		// shared touchPoint, overwritten by the next touch.
		touchPoint.x *= viewScale;
		touchPoint.y *= viewScale;
		return touchPoint;
	}

	private boolean isLevelTouch() {
		return currentState.mainState == Enums.GameMainState.gsInGame && currentState.subState == Enums.GameSubState.gssNone && levelInst != null;
	}

	public void touchesBegan(NSSet<UITouch> touches, UIEvent event) {
		CGPoint pt = layoutPointOfTouches(touches);
		// Every touch but one on the pause button goes to the level.
		if (isLevelTouch() && !controls.get(Enums.ControlName.cnInGamePause.value).testTouch(pt, currentState, true)) {
			// Every touch but the pause button's is the level's; LevelInst scales view points
			// itself and keeps the point it began at
			levelTouchActive = true;
			levelInst.touchBegan(touches.anyObject().locationInView(new CGPoint(), viewController.view));
			return;
		}
		for (Control control : controls) {
			control.testTouch(pt, currentState, true);
			if (control.touched && control.continuousTouch) {
				// A slider takes the value under the finger as soon as it is touched.
				settingsSliderTouched(control, pt);
			}
		}
		campaignPageTouchBegan(pt);
		tombsPageTouchBegan(pt);
		inventoryTouchBegan(pt);
	}

	public void touchesMoved(NSSet<UITouch> touches, UIEvent event) {
		// Once begun in the level, the touch stays the level's until it ends, whatever opens
		// meanwhile.
		if (levelTouchActive) {
			levelInst.touchMoved(touches.anyObject().locationInView(new CGPoint(), viewController.view));
			return;
		}
		CGPoint pt = layoutPointOfTouches(touches);
		for (Control control : controls) {
			if (control.touched && control.continuousTouch) {
				// A drag that began on a slider follows the finger until it ends, also outside it
				settingsSliderTouched(control, pt);
			} else if (control.touched) {
				control.testTouch(pt, currentState, true);
			}
		}
		campaignPageTouchMoved(pt);
		tombsPageTouchMoved(pt);
		inventoryTouchMoved(pt);
	}

	public void touchesEnded(NSSet<UITouch> touches, UIEvent event) {
		if (levelTouchActive) {
			levelTouchActive = false;
			CGPoint location = touches.anyObject().locationInView(new CGPoint(), viewController.view);
			levelInst.touchEnded(location);
			// Only with no sub state open: a touch ending under a panel that opened meanwhile is
			// no tap.
			if (isLevelTouch()) {
				// A touch that has not moved is a tap: it releases the ball, picks in the paddle
				// and ball selector or discharges the paddle
				levelInst.handleTap(location);
			}
			return;
		}
		CGPoint pt = layoutPointOfTouches(touches);
		// A copy the handlers can read after touchPoint is reused; the difficulty list uses it.
		lastTouchPoint.set(pt);
		// Runs before the controls are walked: a dropped item ends the item grid's touch there, so
		// the drop is not also taken as a tap that selects a cell.
		inventoryTouchEnded(pt);
		Control activated = null;
		for (Control control : controls) {
			// Sliders are activated wherever the touch ends, so the value set by the drag is
			// saved; other controls only when the release is still inside them. Should several
			// qualify, the last in ControlName order wins.
			if (control.touched && (control.continuousTouch || control.testTouch(pt, currentState, false))) {
				activated = control;
			}
			control.endTouch();
		}
		if (activated != null) {
			controlActivated(activated);
		}
		campaignPageTouchEnded();
		tombsPageTouchEnded();
	}

	public void touchesCancelled(NSSet<UITouch> touches, UIEvent event) {
		if (levelTouchActive) {
			levelTouchActive = false;
			// The level is told the touch ended, but a cancelled touch is never a tap.
			levelInst.touchEnded(touches.anyObject().locationInView(new CGPoint(), viewController.view));
		}
		for (Control control : controls) {
			control.endTouch();
		}
		campaignPageTouchEnded();
		tombsPageTouchEnded();
		// null gives no drop place, so a lifted item flies back.
		inventoryTouchEnded(null);
	}

	//--------------------------------------------------------------------------------------------
	// Application state
	//--------------------------------------------------------------------------------------------

	/**
	 * Opens the pause menu over a running level.
	 */
	public void pauseIfInGame() {
		if (currentState.mainState == Enums.GameMainState.gsInGame && currentState.subState == Enums.GameSubState.gssNone && levelInst != null) {
			// true pauses the level's main iteration; continuous sounds are paused with it.
			levelInst.pauseIterationMain(true);
			levelInst.pauseSoundsOfPlayType(Sound.SoundPlayType.ptContinuous, false);
			currentState.subState = Enums.GameSubState.gssLevelPaused;
		}
	}

	/**
	 * Stops the profile clock and saves; a real backgrounding (byOS) also writes the cloud copy.
	 */
	public void pauseByOS(boolean byOS) {
		// Pause and resume may be reported more than once; only the first of each pair acts, so
		// the profile clock and the save run once.
		if (pausedByOS) {
			return;
		}
		pausedByOS = true;
		profile.pause();
		// A level in progress is kept with the profile, to be resumed at the next start
		if (currentState.mainState == Enums.GameMainState.gsInGame && levelInst != null && levelEndResult == 0 && levelInst.levelResult() == 0) {
			profile.savedLevelInst = new LevelInstContainer().initFromLevelInst(levelInst);
		}
		// byOS true writes the cloud copy as well.
		profile.saveToKVStoreAsWell(byOS);
	}

	public void resumeByOS(boolean byOS) {
		if (!pausedByOS) {
			return;
		}
		pausedByOS = false;
		// The level goes on running here; the next save leaves it out
		profile.savedLevelInst = null;
		profile.resume();
		displayLaunchBonusIfDue();
	}

	/**
	 * Runs on the GL thread after cloud data was applied to the store: merges it into the profile
	 * and rebuilds what depends on it. The result tells whether the local data differed.
	 */
	public void updateKeyValueStoreItems(NSNotification notification, BooleanRef isModifiedByResolution, String currentCloudDescToResolve) {
		BooleanRef serverUpdateRequired = new BooleanRef(false);
		// The store's copy is merged into the profile; only when data was taken are the
		// difficulties, chambers and meta-upgrade points worked out again and the main menu
		// refreshed.
		boolean resolvedWithData = profile.loadFromKVStore(NSUbiquitousKeyValueStore.defaultStore(), serverUpdateRequired, currentCloudDescToResolve);
		if (resolvedWithData) {
			gameData.recalculateDifficultiesAndChambers();
			profile.upgrades.verifyAcquiredMetaUpgradePoints();
			updateMainMenuControls();
		}
		// Whether the merged result has to be written back to the server.
		isModifiedByResolution.value = serverUpdateRequired.value;
	}

	/**
	 * The Play Games buttons of the settings and the pause menu (left of the back button, below the
	 * pause menu's missions button), and the confirmation's answers.
	 */
	private void createCloudControls() {
		float top = viewPadding.height;
		placeControl(Enums.ControlName.cnSettingsGCLog, 200.0f, viewSize.height * 0.5f + 300.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconGCLog);
		placeControl(Enums.ControlName.cnLevelPausedGCLog, 540.0f, top + 1200.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconGCLog);
		placeControl(Enums.ControlName.cnConfirmationOk, 360.0f, viewSize.height * 0.5f + 220.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconOk);
		placeControl(Enums.ControlName.cnConfirmationCancel, 720.0f, viewSize.height * 0.5f + 220.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconCancel);
		updateCloudControls();
	}

	/**
	 * Whether the profile is kept in the cloud: signed in to Play Games with the cloud save
	 * confirmed.
	 */
	private boolean isCloudSaveOn() {
		return STMainActivity.instance.isSignedIn() && STUserDataManager.useCloudSave.value == 1;
	}

	/**
	 * The Play Games buttons show their "off" icon (the frame after the "on" one) while the cloud
	 * save is off.
	 */
	private void updateCloudControls() {
		int offset = (isCloudSaveOn() ? 0 : 1);
		controls.get(Enums.ControlName.cnSettingsGCLog.value).iconFrameOffset = offset;
		controls.get(Enums.ControlName.cnLevelPausedGCLog.value).iconFrameOffset = offset;
	}

	/**
	 * Acts on the Play Games buttons and the confirmation's; false for any other control.
	 */
	private boolean cloudControlActivated(Control control) {
		switch (control.name) {
			case cnSettingsGCLog:
			case cnLevelPausedGCLog: {
				// Sign-in is the activity's, on the UI thread; the game carries on on the GL thread
				final boolean signOut = isCloudSaveOn();
				// signOut was read on the GL thread before the switch, so the button acts on the
				// state the player saw.
				STMainActivity.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						STMainActivity activity = STMainActivity.instance;
						if (signOut) {
							activity.googleSignInAccount = null;
							// Signing out also stops the automatic sign-in.
							STUserDataManager.autoSignIn.set(false, true);
						} else if (!activity.isSignedIn()) {
							// Not signed in: sign-in starts with this runnable handed to it, and
							// nothing goes to the GL thread yet.
							activity.signIn(true, false, this);
							return;
						}
						activity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								// The game may have been replaced by the time the GL thread runs
								// this.
								if (Game.game() != null) {
									Game.game().signInChanged();
								}
							}
						});
					}
				});
				return true;
			}
			case cnConfirmationOk:
				// The profile here and the one in the cloud are merged, and kept in step from now on
				STUserDataManager.useCloudSave.set(1, true);
				currentState.subState = confirmationReturnSubState;
				updateCloudControls();
				profile.saveToKVStoreAsWell(true);
				NSUbiquitousKeyValueStore.defaultStore().synchronizeSyncAgain();
				return true;
			case cnConfirmationCancel:
				// The profile stays on this device only
				STUserDataManager.useCloudSave.set(0, true);
				// Back to the screen the confirmation was opened over.
				currentState.subState = confirmationReturnSubState;
				updateCloudControls();
				return true;
			default:
				return false;
		}
	}

	/**
	 * After a sign-in or sign-out the person started: once signed in, the person is asked whether
	 * to keep the profile in the cloud, unless that is already so.
	 */
	private void signInChanged() {
		updateCloudControls();
		// Asked only when signed in without the cloud save on, and not again while the question is
		// open.
		if (STMainActivity.instance.isSignedIn() && STUserDataManager.useCloudSave.value != 1 && currentState.subState != Enums.GameSubState.gssConfirmation) {
			confirmationReturnSubState = currentState.subState;
			currentState.subState = Enums.GameSubState.gssConfirmation;
		}
	}

	/**
	 * The confirmation's question, and the cloud save's state next to the Play Games buttons.
	 */
	private void drawCloudScreens() {
		GLUtil glu = GLUtil.sharedUtil();
		glu.bindFloatColor(setGlowTint(0, 1.0f, 2));
		if (currentState.subState == Enums.GameSubState.gssConfirmation) {
			gameData.baseFont.drawText("Keep your progress in the cloud save of Google Play Games?\nThe progress on this device and in the cloud are merged.", P.FP.next(viewSize.width * 0.5f, viewSize.height * 0.5f - 150.0f), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 900.0f, projectionMatrix);
		} else if (currentState.subState == Enums.GameSubState.gssSettings || currentState.subState == Enums.GameSubState.gssLevelPaused) {
			Control control = controls.get((currentState.subState == Enums.GameSubState.gssSettings ? Enums.ControlName.cnSettingsGCLog : Enums.ControlName.cnLevelPausedGCLog).value);
			control.drawPosition(overlayPoint);
			gameData.baseFont.drawText(isCloudSaveOn() ? "Cloud save on" : "Cloud save off", P.FP.next(overlayPoint.x, overlayPoint.y + 110.0f), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, projectionMatrix);
		}
	}

	//--------------------------------------------------------------------------------------------
	// Purchases
	//--------------------------------------------------------------------------------------------

	/**
	 * Called on the UI thread once billing is connected (and after each purchase): every owned,
	 * unconsumed purchase is consumed, and its gold or keys are granted on the GL thread.
	 */
	public void CheckUnconsumedItems() {
		STMainActivity.instance.billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
				new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
						if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							return;
						}
						for (final Purchase purchase : purchases) {
							// Pending purchases are skipped until a later check finds them
							// purchased.
							if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
								continue;
							}
							IAPManager.addNewTransationUI(new IAPTransaction("Consume " + purchase.getProducts()) {
								@Override
								public void operation(STMainActivity activity, final IAPTransaction transaction) {
									activity.billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new ConsumeResponseListener() {
										@Override
										public void onConsumeResponse(BillingResult consumeResult, String purchaseToken) {
											// Gold or keys are granted only once the purchase is
											// consumed; a failed consume leaves it owned, so a
											// later check lists it again. The transaction is
											// finished either way, so the queue goes on.
											if (consumeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
												STMainActivity.instance.runOnGLThread(new Runnable() {
													@Override
													public void run() {
														// Runs on the GL thread, where the profile is
														// changed everywhere else.
														for (String productId : purchase.getProducts()) {
															// The game running now: a new start may have replaced the one that asked
															game.purchaseConsumed(productId);
														}
													}
												});
											}
											transaction.finish();
										}
									});
								}
							});
						}
					}
				});
	}

	/**
	 * Grants a consumed product: "<prefix>_gold_<k>k_<discount>" gives that gold pack (and uses up
	 * the discount offer it was bought with), "<prefix>_keys_<n>_0" gives n keys.
	 */
	private void purchaseConsumed(String productId) {
		// The id is split at underscores, so the prefix must hold none. "<prefix>_gold_10k_0"
		// gives parts[2] "10k", 10 thousands, and the pack of 10000 gold; "<prefix>_keys_25_0"
		// gives 25 keys. Ids with fewer than four parts are ignored.
		String[] parts = productId.split("_");
		if (parts.length < 4) {
			return;
		}
		if (parts[1].equals("gold")) {
			int thousands = Integer.parseInt(parts[2].substring(0, parts[2].length() - 1));
			for (int i = 0; i < Core.purchasableGoldCount; i++) {
				// Every pack with the same thousands is granted, so the pack amounts must differ
				// in their thousands.
				if (Core.purchasableGoldAmounts[i] / 1000 == thousands) {
					profile.goldEarned(Core.purchasableGoldAmounts[i], Enums.CurrencySource.csPurchase);
				}
			}
			if (!parts[3].equals("0")) {
				profile.removeGoldDiscount();
			}
		} else if (parts[1].equals("keys")) {
			profile.keysEarned(Integer.parseInt(parts[2]), Enums.CurrencySource.csPurchase);
		}
		profile.saveToKVStoreAsWell(true);
	}

	/**
	 * Opens the shop over the current screen and asks the store for the packs' prices; a gold
	 * discount offer is made first when one is due, so its pack is asked for at its discount.
	 */
	private void openShop() {
		// Opened over any screen; Back returns to its sub state.
		shopReturnSubState = currentState.subState;
		currentState.subState = Enums.GameSubState.gssShop;
		gameData.loadShopTexture();
		// The offer is made before the ids are built, as a discounted pack is asked for under its
		// discount's id.
		if (profile.generateGoldDiscount()) {
			profile.saveToKVStoreAsWell(false);
		}
		shopProductsFailed = false;
		// Every pack's id is asked for in one request, the discounted pack under its offer's id.
		NSSet<String> productIdentifiers = new NSSet<String>();
		for (int i = 0; i < Core.purchasableGoldCount; i++) {
			productIdentifiers.add(goldPackProductIdentifier(i));
		}
		for (int i = 0; i < Core.purchasableKeysCount; i++) {
			productIdentifiers.add(keysPackProductIdentifier(i));
		}
		SKHandler.sharedHandler().requestProductsData(productIdentifiers);
		updateShopControls();
	}

	/**
	 * The store's id of gold pack i, as SKProductsRequest asks for it: its thousands and the
	 * discount variant offered on it (0 for none).
	 */
	private String goldPackProductIdentifier(int i) {
		// Pack i of 10000 gold under discount variant 2 is "<prefix>_gold_10k_2"; packs without
		// the offer end in _0.
		return String.format(Locale.US, "%s_gold_%dk_%d", Core.itcPrefix.toLowerCase(Locale.US), Core.purchasableGoldAmounts[i] / 1000, profile.currentGoldDiscount.x == i ? profile.currentGoldDiscount.y : 0);
	}

	private String keysPackProductIdentifier(int i) {
		return String.format(Locale.US, "%s_keys_%d_0", Core.itcPrefix.toLowerCase(Locale.US), Core.purchasableKeyAmounts[i]);
	}

	/**
	 * A pack can be bought once the store has listed it; an elapsed discount offer is dropped.
	 */
	private void updateShopControls() {
		// true drops an elapsed offer, so its pack turns back into the plain one.
		profile.currentGoldDiscountTimeLeftRemoveIfElapsed(true);
		for (int i = 0; i < Core.purchasableGoldCount; i++) {
			controls.get(Enums.ControlName.cnShopBuyGold1.value + i).setEnabled(SKHandler.sharedHandler().productForKey(goldPackProductIdentifier(i)) != null);
		}
		for (int i = 0; i < Core.purchasableKeysCount; i++) {
			controls.get(Enums.ControlName.cnShopBuyKeys1.value + i).setEnabled(SKHandler.sharedHandler().productForKey(keysPackProductIdentifier(i)) != null);
		}
	}

	/**
	 * Each pack's picture, amount, bonus over the smallest pack's rate and price; the gold pack
	 * with the discount offer shows its larger bonus, the offer's mark and its time left.
	 */
	private void drawShop() {
		GLUtil glu = GLUtil.sharedUtil();
		FrameGroup shopElements = gameData.shopTexture.frameGroups.get(Core.shopFrameGroupShopElements);
		double discountTimeLeft = profile.currentGoldDiscountTimeLeftRemoveIfElapsed(false);

		glu.bindFloatColor(setGlowTint(0, 1.0f, 2));
		gameData.baseFont.drawText(String.format(Locale.US, "Shop  Gold: %d  Keys: %d", profile.currentGoldAmount(), profile.currentKeyCount()), P.FP.next(viewSize.width * 0.5f, viewPadding.height + 330.0f), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, projectionMatrix);

		// Two passes over the packs: i below the pack count draws pictures, the rest texts. With 6
		// gold and 2 key packs, i 0 to 7 are pictures and 8 to 15 texts, item = i % 8.
		for (int i = 0; i < (Core.purchasableGoldCount + Core.purchasableKeysCount) * 2; i++) {
			boolean picture = (i < Core.purchasableGoldCount + Core.purchasableKeysCount);
			int item = i % (Core.purchasableGoldCount + Core.purchasableKeysCount);
			boolean gold = (item < Core.purchasableGoldCount);
			int pack = (gold ? item : item - Core.purchasableGoldCount);
			Control control = controls.get((gold ? Enums.ControlName.cnShopBuyGold1.value : Enums.ControlName.cnShopBuyKeys1.value) + pack);
			control.drawPosition(shopPoint);
			SKProductInfo product = SKHandler.sharedHandler().productForKey(gold ? goldPackProductIdentifier(pack) : keysPackProductIdentifier(pack));
			boolean discounted = (gold && discountTimeLeft > 0.0 && profile.currentGoldDiscount.x == pack);
			// Gold bonuses come from the discount table at the pack's variant (0 without an
			// offer), key bonuses from their own list.
			int bonus = (gold ? Core.purchasableGoldDiscounts[pack][discounted ? profile.currentGoldDiscount.y : 0][0] : Core.purchasableKeyDiscounts[pack]);

			// Pictures first, then the texts, so each texture is bound once
			if (picture) {
				glu.bindFloatColor(setGlowTint(0, control.enabled() ? 1.0f : 0.5f, 2));
				glu.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, projectionMatrix, shopPoint.x - 150.0f, shopPoint.y, 0.0f));
				shopElements.frames.get(gold ? Core.shopFrameShopElementsButtonIconBuyGold + pack : Core.shopFrameShopElementsButtonIconBuyKeys + pack).draw();
				if (discounted) {
					glu.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, projectionMatrix, shopPoint.x + 180.0f, shopPoint.y - 80.0f, 0.0f));
					shopElements.frames.get(Core.shopFrameShopElementsImageDiscountOneTime).draw();
				}
				continue;
			}

			String amount = (gold ? String.format(Locale.US, "%,d Gold", Core.purchasableGoldAmounts[pack]) : String.format(Locale.US, "%d Keys", Core.purchasableKeyAmounts[pack]));
			String bonusText = (bonus > 0 ? String.format(Locale.US, "+%d%%", bonus) : "");
			if (discounted) {
				long secondsLeft = (long) discountTimeLeft;
				// Shown as h:mm:ss: 3725 s left is 1:02:05.
				bonusText += String.format(Locale.US, "  %d:%02d:%02d", secondsLeft / 3600, (secondsLeft / 60) % 60, secondsLeft % 60);
			}
			// "..." while the store has not answered, "Unavailable" once it reported no products.
			String price = (product != null ? product.priceString + " " + product.currencyCode : (shopProductsFailed ? "Unavailable" : "..."));
			gameData.baseFont.drawText(amount, P.FP.next(shopPoint.x + 70.0f, shopPoint.y - 50.0f), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, projectionMatrix);
			gameData.baseFont.drawText(bonusText, P.FP.next(shopPoint.x + 70.0f, shopPoint.y), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, projectionMatrix);
			gameData.baseFont.drawText(price, P.FP.next(shopPoint.x + 70.0f, shopPoint.y + 50.0f), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, projectionMatrix);
		}
	}

	//--------------------------------------------------------------------------------------------
	// SKHandlerDelegate
	//--------------------------------------------------------------------------------------------

	/**
	 * The shop's packs as the store lists them (SKHandler keeps them by id); null when it could
	 * not list them.
	 */
	public void productsRetrieved(NSArray<SKProductInfo> products) {
		// null marks a failed request; the controls are refreshed either way.
		shopProductsFailed = (products == null);
		updateShopControls();
	}

	// A purchase's outcome comes back through the billing listener and CheckUnconsumedItems, so
	// the store kit's other reports have nothing to do here.
	public void purchaseFailed(String productIdentifier) {
	}

	public void transactionsWillBegin() {
	}

	public void transactionsEnded() {
	}

	public void productsRestored(NSArray<SKProductInfo> products) {
	}

	//--------------------------------------------------------------------------------------------
	// Rewards
	//--------------------------------------------------------------------------------------------

	/**
	 * Opens the launch bonus over the menus when the profile has one to claim (the first launch on
	 * a new day), at start and on each resume.
	 */
	private void displayLaunchBonusIfDue() {
		// Only outside a level with nothing else open: a start that restores a saved level shows
		// no bonus then.
		if (currentState.mainState != Enums.GameMainState.gsInGame && currentState.subState == Enums.GameSubState.gssNone && profile.appLaunched() >= 0) {
			currentState.subState = Enums.GameSubState.gssLaunchBonus;
		}
	}

	/**
	 * The gold (and keys) the launch bonus of a day of the 7-day cycle pays, as claimLaunchBonus
	 * pays it.
	 */
	private String launchBonusText(int day) {
		// Rounded after the upgrade's factor: 1000 base gold at a factor of 1.25 shows 1250.
		int gold = (int) M.roundf(Core.launchRewardAmounts[day][0] * profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralLaunchBonusGold));
		int keys = Core.launchRewardAmounts[day][1];
		return (keys > 0 ? String.format(Locale.US, "%d\n+%d Keys", gold, keys) : String.format(Locale.US, "%d", gold));
	}

	/**
	 * What a gift gives: instant gifts their amount, lasting ones their effect and duration.
	 */
	private String giftText(Gift gift) {
		switch (gift.type) {
			case gtGoldAmount:
				return String.format(Locale.US, "%d Gold", gift.amount);
			case gtUpgradeLevel:
				return "An upgrade gained a level.";
			case gtInventoryItem:
				return "Inventory item: " + Core.inventoryItemNames[gift.amount].replace('_', ' ');
			case gtEnergyDroplet:
				return String.format(Locale.US, "%d Energy Droplets", gift.amount);
			default:
				return (gift.leftText != null ? gift.leftText + "  " : "") + gift.fullTextOfDurationLeft();
		}
	}

	/**
	 * Lists the active gifts or the active mission rewards (gold multipliers) with what is left of
	 * them.
	 */
	private void displayActiveRewardInfo(boolean gifts) {
		activeRewardInfoLines.removeAllObjects();
		if (gifts) {
			activeRewardInfoTitle = "Active gifts";
			for (Gift gift : profile.giftManager.giftsActive) {
				activeRewardInfoLines.addObject(giftText(gift));
			}
		} else {
			activeRewardInfoTitle = "Active mission rewards";
			for (MissionReward reward : profile.missionManager.rewardsActive) {
				// durationLeft is seconds for a time-based reward and levels for a level-based
				// one.
				activeRewardInfoLines.addObject(String.format(Locale.US, "%dx Gold from levels.\n\n%s", reward.amount, reward.type == Enums.MissionRewardType.mrtGoldMultiplierTimeBased ? "Time left: " + Util.timeToStr(reward.durationLeft) : "Levels left: " + reward.durationLeft));
			}
		}
		currentState.subState = Enums.GameSubState.gssActiveRewardInfo;
	}

	/**
	 * Opens gssGameModeRewardInfo on the reward of a campaign pack (of the selected difficulty)
	 * or a tombs pack, given by its page index, or on the mine's next depth reward (pack unused).
	 * A pack's reward can be claimed once all its levels are finished, a depth reward once the
	 * best depth reached it (100 per reward).
	 */
	public void displayGameModeRewardInfo(Enums.GameMode gameMode, int pack) {
		boolean claimed;
		boolean reached;
		if (gameMode == Enums.GameMode.gmCampaign) {
			int difficulty = gameData.campaignSelectedDifficulty;
			// Pack rewards are stored from index 0 for pack 1, as page 0 of the map is the
			// overview.
			gameModeRewards = Core.campaignPackRewards[difficulty][pack - 1];
			claimed = profile.campaignPackRewardsClaimed[difficulty][pack - 1];
			// isFinished() == 2 marks every level of the pack finished.
			reached = (gameData.campaignMenuPages.get(pack).isFinished() == 2);
		} else if (gameMode == Enums.GameMode.gmTombs) {
			gameModeRewards = Core.tombsPackRewards[pack - 1];
			claimed = profile.tombsPackRewardsClaimed[pack - 1];
			reached = (gameData.tombsMenuPages.get(pack).isFinished() == 2);
		} else {
			// The mine shows its next unclaimed reward, capped at the last: with 2 claimed it is
			// reward 2, the one for depth 300.
			pack = M.MIN(profile.mineDepthRewardsClaimed, Core.mineMaxDepthRewardsCount - 1);
			gameModeRewards = Core.mineDepthRewards[pack];
			// Only once every depth reward is claimed does pack fall below
			// mineDepthRewardsClaimed.
			claimed = (pack < profile.mineDepthRewardsClaimed);
			reached = (profile.currentMineDepthRewardLevelAvailable() > pack);
		}
		gameModeRewardMode = gameMode;
		gameModeRewardPack = pack;
		gameModeRewardAvailable = (reached && !claimed);
		for (int part = 0; part < 4; part++) {
			// All parts start paid on a claimed reward and unpaid on an open one.
			gameModeRewardPartsClaimed[part] = claimed;
		}
		updateGameModeRewardInfoControls();
		currentState.subState = Enums.GameSubState.gssGameModeRewardInfo;
	}

	private int gameModeRewardPartAmount(int part) {
		switch (part) {
			case 0:
				return gameModeRewards.goldAmount;
			case 1:
				return gameModeRewards.keyAmount;
			case 2:
				return gameModeRewards.metaUpgradePoints;
			default:
				return gameModeRewards.inventoryItemCount;
		}
	}

	/**
	 * A part shows when the reward has some of it and can be claimed until it is paid; claim all
	 * while any is left.
	 */
	private void updateGameModeRewardInfoControls() {
		boolean anyLeft = false;
		for (int part = 0; part < 4; part++) {
			Control claim = controls.get(Enums.ControlName.cnGameModeRewardInfoClaimGoldAmount.value + part);
			claim.visible = (gameModeRewardPartAmount(part) > 0);
			claim.setEnabled(gameModeRewardAvailable && !gameModeRewardPartsClaimed[part]);
			// Only visible parts count, so a reward holding nothing but gold greys Claim All once
			// the gold is paid.
			anyLeft |= (claim.visible && claim.enabled());
		}
		controls.get(Enums.ControlName.cnGameModeRewardInfoClaimAll.value).setEnabled(anyLeft);
	}

	/**
	 * Pays one part of the open reward (0 gold, 1 keys, 2 meta-upgrade points, 3 inventory items)
	 * unless it was paid; the first part paid marks the reward claimed in the profile and on the
	 * map.
	 */
	private void claimGameModeRewardPart(int part) {
		if (!gameModeRewardAvailable || gameModeRewardPartsClaimed[part]) {
			return;
		}
		// first holds while no part was paid yet; the reward is marked claimed on that first part,
		// and the back button then pays the rest.
		boolean first = true;
		for (boolean claimed : gameModeRewardPartsClaimed) {
			first &= !claimed;
		}
		// Set before paying, also for a part worth 0, so Claim All and the back button mark every
		// part paid and the status turns to Claimed.
		gameModeRewardPartsClaimed[part] = true;

		int amount = gameModeRewardPartAmount(part);
		switch (part) {
			case 0:
				if (amount > 0) {
					profile.goldEarned(amount, Enums.CurrencySource.csGameModeReward);
				}
				break;
			case 1:
				if (amount > 0) {
					profile.keysEarned(amount, Enums.CurrencySource.csGameModeReward);
				}
				break;
			case 2:
				for (int i = 0; i < amount; i++) {
					profile.upgrades.acquireMetaUpgradePointInGameMode(gameModeRewardMode);
				}
				break;
			default:
				for (int i = 0; i < amount; i++) {
					// inventoryItems must hold at least inventoryItemCount entries; each adds one
					// item of its kind.
					profile.inventoryItemsAcquired[gameModeRewards.inventoryItems[i].value]++;
				}
				break;
		}

		if (first) {
			switch (gameModeRewardMode) {
				case gmCampaign:
					profile.campaignPackRewardsClaimed[gameData.campaignSelectedDifficulty][gameModeRewardPack - 1] = true;
					gameData.campaignMenuPages.get(0).packRewardClaimed(gameModeRewardPack);
					break;
				case gmTombs:
					profile.tombsPackRewardsClaimed[gameModeRewardPack - 1] = true;
					gameData.tombsMenuPages.get(0).packRewardClaimed(gameModeRewardPack);
					break;
				default:
					// The next opening of the mine reward shows the following depth.
					profile.mineDepthRewardsClaimed++;
					break;
			}
		}
		profile.saveToKVStoreAsWell(false);
		updateGameModeRewardInfoControls();
	}

	private void drawRewardText(String text, float x, float y, float width) {
		gameData.baseFont.drawText(text, P.FP.next(x, y), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, width, projectionMatrix);
	}

	/**
	 * The texts of the launch bonus, gift, active reward and game-mode reward screens, over their
	 * controls.
	 */
	private void drawRewardScreens() {
		GLUtil glu = GLUtil.sharedUtil();
		float centerX = viewSize.width * 0.5f;
		float centerY = viewSize.height * 0.5f;
		glu.bindFloatColor(setGlowTint(0, 1.0f, 2));

		switch (currentState.subState) {
			case gssLaunchBonus:
				drawRewardText("Daily launch bonus", centerX, centerY - 480.0f, 0.0f);
				// The 7 days of the cycle, today's glowing
				for (int day = 0; day < 7; day++) {
					// Days at x 90, 240 and so on to 990 across the 1080-wide layout.
					float x = 90.0f + 150.0f * day;
					glu.bindFloatColor(setGlowTint(day == profile.launchDay ? 1 : 0, 1.0f, 2));
					drawRewardText(String.format(Locale.US, "Day %d", day + 1), x, centerY - 300.0f, 0.0f);
					drawRewardText(launchBonusText(day), x, centerY - 200.0f, 140.0f);
				}
				break;
			case gssUpgradeGift:
				drawRewardText("Your gift", centerX, centerY - 400.0f, 0.0f);
				drawRewardText(giftText(upgradeGift), centerX, centerY - 150.0f, 900.0f);
				break;
			case gssActiveRewardInfo:
				drawRewardText(activeRewardInfoTitle, centerX, centerY - 600.0f, 0.0f);
				for (int i = 0; i < activeRewardInfoLines.count(); i++) {
					drawRewardText(activeRewardInfoLines.get(i), centerX, centerY - 400.0f + 240.0f * i, 900.0f);
				}
				break;
			case gssGameModeRewardInfo:
				String title;
				String status;
				if (gameModeRewardMode == Enums.GameMode.gmCampaign) {
					title = String.format(Locale.US, "Campaign pack %d reward (%s)", gameModeRewardPack, Core.campaignDifficultyNames[gameData.campaignSelectedDifficulty]);
					status = "Finish every level of the pack to claim it.";
				} else if (gameModeRewardMode == Enums.GameMode.gmTombs) {
					title = String.format(Locale.US, "Tombs pack %d reward", gameModeRewardPack);
					status = "Finish every level of the pack to claim it.";
				} else {
					// Reward index 0 is depth 100, index 2 depth 300.
					title = String.format(Locale.US, "Mine depth %d reward", (gameModeRewardPack + 1) * 100);
					status = String.format(Locale.US, "Reach a depth of %d in the mine to claim it.", (gameModeRewardPack + 1) * 100);
				}
				if (gameModeRewardPartsClaimed[0] && gameModeRewardPartsClaimed[1] && gameModeRewardPartsClaimed[2] && gameModeRewardPartsClaimed[3]) {
					status = "Claimed.";
				} else if (gameModeRewardAvailable) {
					status = "Tap a reward to claim it.";
				}
				drawRewardText(title, centerX, centerY - 400.0f, 900.0f);
				drawRewardText(status, centerX, centerY - 250.0f, 900.0f);
				for (int part = 0; part < 4; part++) {
					Control claim = controls.get(Enums.ControlName.cnGameModeRewardInfoClaimGoldAmount.value + part);
					if (claim.visible) {
						claim.drawPosition(rewardPoint);
						drawRewardText(String.format(Locale.US, "%d %s", gameModeRewardPartAmount(part), gameModeRewardPartNames[part]), rewardPoint.x, rewardPoint.y + 120.0f, 0.0f);
					}
				}
				break;
			default:
				break;
		}
	}

	//--------------------------------------------------------------------------------------------
	// Missions
	//--------------------------------------------------------------------------------------------

	private static final float missionRowHeight = 170.0f;

	/**
	 * What each objective asks for, given its amount (the faster grinder's: its percentage).
	 */
	private static final String[] missionObjectiveTexts = {
		"Finish %d levels.",
		"Finish %d special levels.",
		"Finish a level without power-ups.",
		"Finish a level with negative power-ups only.",
		"Finish a level with a speeding ball.",
		"Finish a level with a small paddle.",
		"Finish a level with an inverted paddle.",
		"Reach a depth of %d in the mine.",
		"Dig %d depth in the mine.",
		"Collect %d gold.",
		"Collect %d keys.",
		"Save %d balls.",
		"Destroy %d mine wagons.",
		"Reach a streak of %d.",
		"Stop the mine grinder %d times.",
		"Finish %d levels without losing a ball.",
		"Finish a mine run with a %d%% faster grinder.",
		"Destroy %d bricks with fire.",
		"Destroy %d bricks with ice.",
		"Destroy %d bricks with lightning.",
		"Destroy %d bricks with energy.",
		"Collect %d energy droplets.",
		"Finish a mine run with the side cannon.",
	};

	/**
	 * The Missions buttons of the menus, the pause menu and the finished level, the missions list
	 * and its back button, and the ad-hoc mission's reject and accept buttons.
	 */
	private void createMissionControls() {
		float top = viewPadding.height;
		float bottom = viewSize.height - viewPadding.height;
		float centerY = viewSize.height * 0.5f;

		placeControl(Enums.ControlName.cnCampaignMenuMissions, 980.0f, top + 230.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconMissions);
		placeControl(Enums.ControlName.cnCampaignSubMenuMissions, 980.0f, top + 230.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconMissions);
		placeControl(Enums.ControlName.cnTombsMenuMissions, 980.0f, top + 230.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconMissions);
		placeControl(Enums.ControlName.cnTombsSubMenuMissions, 980.0f, top + 230.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconMissions);
		placeControl(Enums.ControlName.cnLevelPausedMissions, 540.0f, top + 1000.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconMissions);
		placeControl(Enums.ControlName.cnLevelFinishedMissions, 540.0f, centerY + 380.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconMissions);

		// Seven rows of 170 from centerY - 700; the area's centre sits 3.5 rows below that.
		placeAreaControl(Enums.ControlName.cnMissionsMissions, 540.0f, centerY - 700.0f + missionRowHeight * 3.5f, viewSize.width, missionRowHeight * 7.0f);
		placeControl(Enums.ControlName.cnMissionsBack, 540.0f, bottom - 120.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconBack);
		placeControl(Enums.ControlName.cnAdHocMissionReject, 300.0f, centerY + 300.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconCancel);
		placeControl(Enums.ControlName.cnAdHocMissionAccept, 780.0f, centerY + 300.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconOk);
	}

	/**
	 * Acts on the missions' controls; false for any other.
	 */
	private boolean missionControlActivated(Control control) {
		switch (control.name) {
			case cnMainMenuMissions:
			case cnCampaignMenuMissions:
			case cnCampaignSubMenuMissions:
			case cnTombsMenuMissions:
			case cnTombsSubMenuMissions:
			case cnLevelPausedMissions:
			case cnLevelFinishedMissions:
				displayMissions();
				return true;
			case cnMissionsMissions:
				// A tap shows the progress at once
				missionsIteration = 1.0f;
				for (MissionContainer container : missionContainers) {
					container.iterateByDelta(1.0f);
				}
				return true;
			case cnMissionsBack:
				currentState.subState = missionsReturnSubState;
				return true;
			case cnAdHocMissionAccept:
				profile.missionManager.acceptAdHocMission();
				startLevelAfterAdHocMission();
				return true;
			case cnAdHocMissionReject:
				profile.missionManager.rejectAdHocMission();
				startLevelAfterAdHocMission();
				return true;
			default:
				return false;
		}
	}

	/**
	 * Opens gssMissions over the current screen, returning to its sub state. The running missions
	 * are listed by type (daily, weekly, then the accepted ad-hoc one), each type under a line with
	 * its time left. A row that was shown before moves from its old place; the progress made since
	 * the last look fills in.
	 */
	private void displayMissions() {
		NSMutableArray<MissionContainer> containers = new NSMutableArray<MissionContainer>();
		for (Enums.MissionType type : new Enums.MissionType[] {Enums.MissionType.mtDaily, Enums.MissionType.mtWeekly, Enums.MissionType.mtAdHoc}) {
			boolean headerAdded = false;
			for (Mission mission : profile.missionManager.missionsActive) {
				// An expired mission stays in the list only until the menu drops it
				if (mission.type != type || mission.timeLeft() == 0.0) {
					continue;
				}
				if (!headerAdded) {
					// A header container holds no mission, only the type whose time left it shows.
					containers.addObject(new MissionContainer().initWithMission(null, type));
					headerAdded = true;
				}
				containers.addObject(new MissionContainer().initWithMission(mission, type));
			}
		}
		for (int i = 0; i < containers.count(); i++) {
			MissionContainer container = containers.get(i);
			container.newIndex = i;
			container.oldIndex = i;
			// On the very first opening nothing is marked new; later, a mission row with no match
			// in the last list is.
			container.isNew = (missionContainers != null && container.mission != null);
			if (missionContainers != null) {
				for (MissionContainer oldContainer : missionContainers) {
					if (oldContainer.isEqual(container)) {
						// The row slides from the place it had in the last list.
						container.oldIndex = oldContainer.newIndex;
						container.isNew = false;
						break;
					}
				}
			}
		}
		// Kept until the next opening, to match rows against.
		missionContainers = containers;
		missionsIteration = 0.0f;
		missionsReturnSubState = currentState.subState;
		currentState.subState = Enums.GameSubState.gssMissions;
	}

	private void iterateMissions(float dt) {
		// The rows' movement takes 0.5 s.
		missionsIteration = M.MIN(missionsIteration + dt / 0.5f, 1.0f);
		for (MissionContainer container : missionContainers) {
			container.iterateByDelta(dt);
		}
	}

	/**
	 * Offers an ad-hoc mission for the level about to start, when the mission manager has one for
	 * its game mode and none is accepted yet; the level starts once it is accepted or rejected.
	 */
	private void startLevelOfferingAdHocMission(Enums.GameMode gameMode, Runnable levelStart) {
		// adHocMission is set while an offer is open or an accepted mission waits for its level,
		// so no second offer is made; generateAdHocMissionForGameMode sets it as it offers.
		if (profile.missionManager.adHocMission == null && profile.missionManager.generateAdHocMissionForGameMode(gameMode) != null) {
			adHocMissionLevelStart = levelStart;
			currentState.subState = Enums.GameSubState.gssAdHocMission;
		} else {
			levelStart.run();
		}
	}

	private void startLevelAfterAdHocMission() {
		currentState.subState = Enums.GameSubState.gssNone;
		// Taken and cleared before it runs, so one answer starts one level only.
		Runnable levelStart = adHocMissionLevelStart;
		adHocMissionLevelStart = null;
		levelStart.run();
	}

	private static String missionText(Mission mission) {
		// The text is picked by objectiveType.value, so missionObjectiveTexts must follow the
		// enum's order. The faster grinder's text takes objectiveDetail (25 gives "25% faster"),
		// every other one the amount, and texts without %d ignore it.
		return String.format(Locale.US, missionObjectiveTexts[mission.objectiveType.value], mission.objectiveType == Enums.MissionObjectiveType.motFinishLevelWithFasterGrinder ? mission.objectiveDetail : mission.objectiveAmount);
	}

	private static String missionRewardText(MissionReward reward) {
		switch (reward.type) {
			case mrtGoldAmount:
				return String.format(Locale.US, "%d gold", reward.amount);
			case mrtKeys:
				return String.format(Locale.US, reward.amount == 1 ? "%d key" : "%d keys", reward.amount);
			case mrtGoldMultiplierLevelBased:
				return String.format(Locale.US, "%dx gold for %d levels", reward.amount, reward.duration);
			default:
				return String.format(Locale.US, "%dx gold for %s of play", reward.amount, Util.timeToStr(reward.duration));
		}
	}

	/**
	 * The time left of the missions of a type: the soonest a new one can come.
	 */
	private String missionTypeHeaderText(Enums.MissionType type) {
		if (type == Enums.MissionType.mtAdHoc) {
			// An accepted ad-hoc mission ends with the current level.
			return "For this level";
		}
		double timeLeft = -1.0;
		for (Mission mission : profile.missionManager.missionsActive) {
			// The soonest time left among the type's missions; -1 marks none found yet.
			if (mission.type == type && (timeLeft < 0.0 || mission.timeLeft() < timeLeft)) {
				timeLeft = mission.timeLeft();
			}
		}
		return String.format(Locale.US, "%s missions (new ones in %s)", type == Enums.MissionType.mtDaily ? "Daily" : "Weekly", Util.timeToStr((int) M.ceilf((float) timeLeft)));
	}

	/**
	 * The missions list (each mission's text, its progress bar filling from the progress last
	 * seen, and its reward) and the ad-hoc mission's offer, over their controls.
	 */
	private void drawMissions() {
		GLUtil glu = GLUtil.sharedUtil();
		float centerX = viewSize.width * 0.5f;
		float centerY = viewSize.height * 0.5f;
		glu.bindFloatColor(setGlowTint(0, 1.0f, 2));

		if (currentState.subState == Enums.GameSubState.gssAdHocMission) {
			Mission mission = profile.missionManager.adHocMission;
			drawRewardText("A mission for this level", centerX, centerY - 400.0f, 900.0f);
			drawRewardText(missionText(mission), centerX, centerY - 200.0f, 900.0f);
			drawRewardText("Reward: " + missionRewardText(mission.reward), centerX, centerY, 900.0f);
			return;
		}
		if (currentState.subState != Enums.GameSubState.gssMissions) {
			return;
		}

		drawRewardText("Missions", centerX, centerY - 820.0f, 0.0f);
		if (missionContainers.count() == 0) {
			drawRewardText("No missions now.", centerX, centerY - 200.0f, 900.0f);
			return;
		}
		Frame barBase = menuElementsFrameGroup.frames.get(Core.menuFrameMenuElementsProgressBarBase);
		float barWidth = barBase.rect.size.width;
		for (MissionContainer container : missionContainers) {
			float y = centerY - 700.0f + missionRowHeight * (container.positionAtIteration(missionsIteration) + 0.5f);
			Mission mission = container.mission;
			if (mission == null) {
				glu.bindFloatColor(setGlowTint(1, 1.0f, 2));
				drawRewardText(missionTypeHeaderText(container.timeLeftIndicatorType), centerX, y, 900.0f);
				continue;
			}
			// Progress made since the last look fills in from where it was
			float done = mission.prevObjectiveAmountDone + (mission.objectiveAmountDone - mission.prevObjectiveAmountDone) * container.objectiveIteration;
			// With objectiveIteration 0 the current amount is shown rather than the one last seen.
			if (container.objectiveIteration == 0.0f) {
				done = mission.objectiveAmountDone;
			}
			// A target of 0 shows a full bar; 7 of 15 fills 0.47 of it.
			float value = (mission.objectiveAmount > 0 ? M.MIN(done / mission.objectiveAmount, 1.0f) : 1.0f);
			// The Completed mark and glow show only with the container's fill at 0.
			boolean completed = (container.isCompleted != 0 && container.objectiveIteration == 0.0f);

			glu.bindFloatColor(setGlowTint(completed ? 1 : 0, 1.0f, 2));
			drawRewardText((container.isNew ? "New: " : "") + missionText(mission), centerX, y - 50.0f, 900.0f);
			glu.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, projectionMatrix, centerX, y + 20.0f, 0.0f));
			barBase.draw();
			// The filled part is centred at half its length and scaled by value: a 400-wide bar at
			// 0.5 is 200 wide, centred 100 from the bar's left end.
			GLKMatrix4 progressM = GLKit.GLKMatrix4Translate(P.M4_bind1, projectionMatrix, centerX - barWidth * 0.5f + barWidth * value * 0.5f, y + 20.0f, 0.0f);
			glu.bind2DMatrix(GLKit.GLKMatrix4Scale(progressM, progressM, value, 1.0f, 1.0f));
			menuElementsFrameGroup.frames.get(Core.menuFrameMenuElementsProgressBarProgress).draw();
			drawRewardText(String.format(Locale.US, "%s%d/%d   Reward: %s", completed ? "Completed  " : "", (int) done, mission.objectiveAmount, missionRewardText(mission.reward)), centerX, y + 80.0f, 900.0f);
		}
	}

	//--------------------------------------------------------------------------------------------
	// Inventory
	//--------------------------------------------------------------------------------------------

	/**
	 * The other menus' inventory buttons next to their back buttons, the item grid with the buy,
	 * sell and shop buttons below it, the action bar's slots and back at the bottom.
	 */
	private void createInventoryControls() {
		float top = viewPadding.height;
		float bottom = viewSize.height - viewPadding.height;
		float centerY = viewSize.height * 0.5f;
		// Rows rounded up: 12 items in rows of 5 take 3 rows.
		int rows = (Enums.InventoryPowerupType.ipCount.value + inventoryColumns - 1) / inventoryColumns;

		for (Enums.ControlName name : inventoryButtonNames) {
			placeControl(name, 240.0f, top + 90.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconInventory);
		}
		placeAreaControl(Enums.ControlName.cnInventoryItems, 540.0f, centerY - 450.0f, inventoryCell * inventoryColumns, inventoryCell * rows);
		placeControl(Enums.ControlName.cnInventoryBuy, 300.0f, centerY + 100.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconAdd);
		placeControl(Enums.ControlName.cnInventorySell, 540.0f, centerY + 100.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconRemove);
		placeControl(Enums.ControlName.cnInventoryShop, 780.0f, centerY + 100.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsImageShop);
		// Wide enough for every slot the upgrade can ever give, so the locked ones have their
		// places.
		placeAreaControl(Enums.ControlName.cnInventoryActionBar, 540.0f, centerY + 380.0f, inventorySlotCell * inventoryMaxActionBarSlots(), inventorySlotCell);
		placeControl(Enums.ControlName.cnInventoryBack, 540.0f, bottom - 120.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconBack);
	}

	/**
	 * Acts on the inventory's controls and the menus' inventory buttons; false for any other.
	 * Items are bought for energy droplets at Core.inventoryItemPrices and sold for half that;
	 * an item on the action bar can't be sold until it is taken off (a tap on its slot).
	 */
	private boolean inventoryControlActivated(Control control) {
		int item = profile.inventorySelectedItem;
		switch (control.name) {
			case cnMainMenuInventory:
			case cnCampaignMenuInventory:
			case cnCampaignSubMenuInventory:
			case cnTombsMenuInventory:
			case cnTombsSubMenuInventory:
				openInventory();
				return true;
			case cnInventoryItems: {
				int index = upgradeMenuCellAt(control, inventoryCell, inventoryCell, inventoryColumns);
				if (index >= 0 && index < Enums.InventoryPowerupType.ipCount.value) {
					profile.inventorySelectedItem = index;
					inventoryNote = null;
				}
				return true;
			}
			case cnInventoryBuy:
				if (profile.currentEnergyDropletCount() < Core.inventoryItemPrices[item]) {
					inventoryNote = "Not enough energy droplets.";
				} else {
					profile.energyDropletsSpent(Core.inventoryItemPrices[item], Enums.CurrencyTarget.ctInventory);
					profile.inventoryItemsAcquired[item]++;
					profile.saveToKVStoreAsWell(false);
					inventoryNote = null;
				}
				return true;
			case cnInventorySell:
				// Counts only items not on the action bar, so assigned ones cannot be sold.
				if (profile.currentInventoryItemCountOfIndex(item, false) <= 0) {
					inventoryNote = (profile.inventoryItemsAssigned[item] > 0) ? "Take it off the action bar to sell it." : "None to sell.";
				} else {
					profile.inventoryItemsSold[item]++;
					// Half the price, rounded down: an item of 15 sells for 7.
					profile.energyDropletsEarned(Core.inventoryItemPrices[item] / 2, Enums.CurrencySource.csInventory);
					profile.saveToKVStoreAsWell(false);
					inventoryNote = null;
				}
				return true;
			case cnInventoryActionBar: {
				// A tapped item goes back to the inventory
				int slot = upgradeMenuCellAt(control, inventorySlotCell, inventorySlotCell, inventoryMaxActionBarSlots());
				// Slots from inventoryActionBarSize on are locked.
				if (slot >= profile.inventoryActionBarSize) {
					inventoryNote = "Upgrade the action bar to open this slot.";
				} else if (slot >= 0 && profile.inventoryActionBarItems[slot] != -1) {
					profile.inventorySelectedItem = profile.inventoryActionBarItems[slot];
					// -1 empties the slot; its item becomes the selected one.
					profile.setInventoryActionBarItem(-1, slot);
					profile.saveToKVStoreAsWell(false);
					inventoryNote = null;
				}
				return true;
			}
			case cnInventoryBack:
				// A level it was opened over goes on
				inventoryDraggedItem = null;
				currentState.subState = inventoryReturnSubState;
				if (currentState.mainState == Enums.GameMainState.gsInGame) {
					// false, as displayInventory paused the level with false.
					levelInst.resumeIterationMain(false);
				}
				return true;
			default:
				return false;
		}
	}

	/**
	 * Opens gssInventory over the current screen, returning to its sub state.
	 */
	private void openInventory() {
		inventoryReturnSubState = currentState.subState;
		currentState.subState = Enums.GameSubState.gssInventory;
		inventoryNote = null;
		updateInventoryControls();
	}

	/** The slots the action bar has at the top level of its upgrade. */
	private int inventoryMaxActionBarSlots() {
		Upgrades upgrades = profile.upgrades;
		return upgrades.valueOfUpgrade(Enums.UpgradeType.utGeneralActionBarSlots, upgrades.maxLevelOfUpgrade(Enums.UpgradeType.utGeneralActionBarSlots));
	}

	/**
	 * Buy is greyed while the droplets are short, sell while none of the selected item is free.
	 */
	private void updateInventoryControls() {
		int item = profile.inventorySelectedItem;
		controls.get(Enums.ControlName.cnInventoryBuy.value).setVisuallyDisabled(profile.currentEnergyDropletCount() < Core.inventoryItemPrices[item]);
		controls.get(Enums.ControlName.cnInventorySell.value).setVisuallyDisabled(profile.currentInventoryItemCountOfIndex(item, false) <= 0);
	}

	private FloatPoint inventoryCellPosition(int index) {
		CGRect rect = controls.get(Enums.ControlName.cnInventoryItems.value).rect();
		return P.FP.next(rect.origin.x + (index % inventoryColumns + 0.5f) * inventoryCell, rect.origin.y + (index / inventoryColumns + 0.5f) * inventoryCell);
	}

	private FloatPoint inventorySlotPosition(int slot) {
		CGRect rect = controls.get(Enums.ControlName.cnInventoryActionBar.value).rect();
		return P.FP.next(rect.origin.x + (slot + 0.5f) * inventorySlotCell, rect.origin.y + rect.size.height * 0.5f);
	}

	/**
	 * The overlay fades in and out over 0.175 s; a dragged item lifts, follows the touch and flies
	 * to where it was dropped.
	 */
	private void iterateInventory(float dt) {
		boolean open = (currentState.subState == Enums.GameSubState.gssInventory);
		// 0.175 s each way, about 10.5 frames at 60 frames a second.
		inventoryIteration = (open ? M.MIN(inventoryIteration + dt / 0.175f, 1.0f) : M.MAX(inventoryIteration - dt / 0.175f, 0.0f));
		if (open) {
			updateInventoryControls();
		}
		// true once the item has landed; it is let go then.
		if (inventoryDraggedItem != null && inventoryDraggedItem.iterateByDelta(dt)) {
			inventoryDraggedItem = null;
		}
	}

	/**
	 * A touch on an item in stock takes it in hand; it lifts once held or moved (see
	 * DraggableInventoryItem).
	 */
	private void inventoryTouchBegan(CGPoint pt) {
		Control items = controls.get(Enums.ControlName.cnInventoryItems.value);
		if (!items.touched || inventoryDraggedItem != null) {
			return;
		}
		int index = upgradeMenuCellAt(items, inventoryCell, inventoryCell, inventoryColumns);
		// upgradeMenuCellAt does not bound the index: empty cells past the last item and items out
		// of stock take nothing in hand.
		if (index < Enums.InventoryPowerupType.ipCount.value && profile.currentInventoryItemCountOfIndex(index, false) > 0) {
			inventoryDraggedItemIndex = index;
			inventoryDragStart.set(pt.x, pt.y);
			inventoryDraggedItem = new DraggableInventoryItem().initAt(inventoryCellPosition(index), menuElementsFrameGroup.frames.get(Core.menuFrameMenuElementsInventoryItem + index), false, false);
		}
	}

	private void inventoryTouchMoved(CGPoint pt) {
		if (inventoryDraggedItem != null && !inventoryDraggedItem.isMoving) {
			FloatPoint cell = inventoryCellPosition(inventoryDraggedItemIndex);
			// The item keeps its offset from the finger: its cell position plus the travel since
			// the touch began.
			inventoryDraggedItem.position.set(cell.x + pt.x - inventoryDragStart.x, cell.y + pt.y - inventoryDragStart.y);
		}
	}

	/**
	 * A lifted item is selected; dropped on an open slot it takes the slot (the slot's item goes
	 * back), anywhere else it flies back to its cell. An item not lifted yet was a tap on its
	 * cell. pt is null for a cancelled touch.
	 */
	private void inventoryTouchEnded(CGPoint pt) {
		// Nothing in hand, or an item already flying to its place: the release is not the item's.
		if (inventoryDraggedItem == null || inventoryDraggedItem.isMoving) {
			return;
		}
		// Not lifted yet: the release stays a tap on the grid, which selects the cell.
		if (!inventoryDraggedItem.isIterating) {
			inventoryDraggedItem = null;
			return;
		}
		// Ended so the drop is not also taken as a tap on the grid.
		controls.get(Enums.ControlName.cnInventoryItems.value).endTouch();
		profile.inventorySelectedItem = inventoryDraggedItemIndex;
		Control bar = controls.get(Enums.ControlName.cnInventoryActionBar.value);
		// A slot is taken only from a release inside the bar; pt is null for a cancelled touch.
		int slot = (pt != null && bar.testTouch(pt, currentState, false)) ? upgradeMenuCellAt(bar, inventorySlotCell, inventorySlotCell, inventoryMaxActionBarSlots()) : -1;
		if (slot >= 0 && slot < profile.inventoryActionBarSize) {
			profile.setInventoryActionBarItem(inventoryDraggedItemIndex, slot);
			profile.saveToKVStoreAsWell(false);
			inventoryNote = null;
			inventoryDraggedItem.moveTo(inventorySlotPosition(slot), 1.0f, false);
		} else {
			// -1 (outside the bar) gives no note; only a locked slot does.
			if (slot >= profile.inventoryActionBarSize) {
				inventoryNote = "Upgrade the action bar to open this slot.";
			}
			inventoryDraggedItem.moveTo(inventoryCellPosition(inventoryDraggedItemIndex), 2.0f, false);
		}
	}

	/**
	 * The energy droplets, the items with the counts not on the action bar (the selected one
	 * marked, those out of stock greyed), the selected item's name, counts and prices, the note on
	 * a refused action, and the action bar's slots with their items (locked slots greyed); the
	 * dragged item on top.
	 */
	private void drawInventory() {
		if (currentState.subState != Enums.GameSubState.gssInventory) {
			return;
		}
		GLUtil glu = GLUtil.sharedUtil();
		float centerY = viewSize.height * 0.5f;
		int item = profile.inventorySelectedItem;

		drawMenuText(String.format(Locale.US, "Inventory   Energy droplets: %d", profile.currentEnergyDropletCount()), controls.get(Enums.ControlName.cnInventoryItems.value).rect().origin.y - 90.0f, 1.0f, 2);
		for (int i = 0; i < Enums.InventoryPowerupType.ipCount.value; i++) {
			FloatPoint position = inventoryCellPosition(i);
			int count = profile.currentInventoryItemCountOfIndex(i, false);
			glu.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, projectionMatrix, position.x, position.y, 0.0f));
			if (i == item) {
				glu.bindFloatColor(setGlowTint(0, 1.0f, 2));
				menuElementsFrameGroup.frames.get(Core.menuFrameMenuElementsInventorySelection).draw();
			}
			glu.bindFloatColor(setGlowTint(0, count > 0 ? 1.0f : 0.5f, 2));
			menuElementsFrameGroup.frames.get(Core.menuFrameMenuElementsInventoryItem + i).draw();
			glu.bindFloatColor(setGlowTint(0, 1.0f, 2));
			gameData.baseFont.drawText(String.format(Locale.US, "%d", count), P.FP.next(position.x + 50.0f, position.y + 55.0f), 0.7f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, projectionMatrix);
		}

		drawMenuText(Core.inventoryItemNames[item].replace('_', ' '), centerY - 200.0f, 1.0f, 2);
		drawMenuText(String.format(Locale.US, "Owned: %d (on the action bar: %d)\nPrice: %d   Sells for: %d", profile.currentInventoryItemCountOfIndex(item, true), profile.inventoryItemsAssigned[item], Core.inventoryItemPrices[item], Core.inventoryItemPrices[item] / 2), centerY - 100.0f, 0.8f, 2);
		if (inventoryNote != null) {
			drawMenuText(inventoryNote, centerY - 10.0f, 0.8f, 2);
		}

		drawMenuText("Action bar", controls.get(Enums.ControlName.cnInventoryActionBar.value).rect().origin.y - 50.0f, 0.8f, 2);
		for (int slot = 0; slot < inventoryMaxActionBarSlots(); slot++) {
			FloatPoint position = inventorySlotPosition(slot);
			boolean open = (slot < profile.inventoryActionBarSize);
			glu.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, projectionMatrix, position.x, position.y, 0.0f));
			glu.bindFloatColor(setGlowTint(0, open ? 1.0f : 0.5f, 2));
			menuElementsFrameGroup.frames.get(Core.menuFrameMenuElementsInventorySlotActionBar).draw();
			if (open && profile.inventoryActionBarItems[slot] != -1) {
				menuElementsFrameGroup.frames.get(Core.menuFrameMenuElementsInventoryItem + profile.inventoryActionBarItems[slot]).draw();
			}
		}

		if (inventoryDraggedItem != null) {
			inventoryDraggedItem.drawWithMatrix(projectionMatrix, inventoryItemColor);
		}
	}

	//--------------------------------------------------------------------------------------------
	// Campaign map
	//--------------------------------------------------------------------------------------------

	/**
	 * The campaign screens' controls: the map page area (a tap picks the chamber under it, a drag
	 * scrolls the page), the difficulty list and the buttons along the bottom; the level's pause
	 * button and the pause, revive, finished and failed panels. A tap anywhere on a finished or
	 * failed panel skips its count.
	 */
	private void createCampaignControls() {
		float top = viewPadding.height;
		float bottom = viewSize.height - viewPadding.height;
		// The buttons are along the top, as a page's first chambers are at its bottom
		float pageTop = top + 180.0f;
		float pageBottom = bottom;
		float panelY = viewSize.height * 0.5f + 380.0f;

		// Both page areas cover the whole page below the top buttons.
		placeAreaControl(Enums.ControlName.cnCampaignMenuSubMenu, 540.0f, (pageTop + pageBottom) * 0.5f, viewSize.width, pageBottom - pageTop);
		placeControl(Enums.ControlName.cnCampaignMenuBack, 100.0f, top + 90.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconBack);
		placeControl(Enums.ControlName.cnCampaignMenuDifficulty, 540.0f, top + 90.0f, Core.menuFrameMenuElementsButtonMediumWide, -1);
		placeControl(Enums.ControlName.cnCampaignMenuShop, 980.0f, top + 90.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsImageShop);
		placeAreaControl(Enums.ControlName.cnCampaignSubMenuLevel, 540.0f, (pageTop + pageBottom) * 0.5f, viewSize.width, pageBottom - pageTop);
		placeControl(Enums.ControlName.cnCampaignSubMenuBack, 100.0f, top + 90.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconBack);
		placeControl(Enums.ControlName.cnCampaignSubMenuShop, 980.0f, top + 90.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsImageShop);
		// Under the top row: the active rewards on the left, the upgrades and missions on the right
		placeRewardAndUpgradeControls(Enums.ControlName.cnCampaignMenuActiveMissionRewards, Enums.ControlName.cnCampaignMenuActiveGifts, Enums.ControlName.cnCampaignMenuUpgrades);
		placeRewardAndUpgradeControls(Enums.ControlName.cnCampaignSubMenuActiveMissionRewards, Enums.ControlName.cnCampaignSubMenuActiveGifts, Enums.ControlName.cnCampaignSubMenuUpgrades);
		placeAreaControl(Enums.ControlName.cnCampaignDifficultyDifficulties, 540.0f, viewSize.height * 0.5f - 100.0f, 800.0f, campaignDifficultyRowHeight * 3.0f);
		placeControl(Enums.ControlName.cnCampaignDifficultyBack, 540.0f, viewSize.height * 0.5f + 300.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconBack);

		// The pause button is a plain touch area; drawCampaignOverlays draws its frame from the
		// in-game texture.
		placeAreaControl(Enums.ControlName.cnInGamePause, viewSize.width - 90.0f, top + 90.0f, 150.0f, 150.0f);
		placeControl(Enums.ControlName.cnLevelPausedExit, 300.0f, top + 800.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconBack);
		placeControl(Enums.ControlName.cnLevelPausedRestart, 540.0f, top + 800.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconRestart);
		placeControl(Enums.ControlName.cnLevelPausedResume, 780.0f, top + 800.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconContinue);
		placeControl(Enums.ControlName.cnLevelFinishedRestart, 300.0f, panelY, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconRestart);
		placeControl(Enums.ControlName.cnLevelFinishedContinue, 780.0f, panelY, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconContinue);
		placeControl(Enums.ControlName.cnLevelFinishedUpgrades, 540.0f, panelY + 200.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconUpgrades);
		// A full-view area under the panel buttons, visible only while the count runs.
		placeAreaControl(Enums.ControlName.cnLevelFinishedSkip, 540.0f, viewSize.height * 0.5f, viewSize.width, viewSize.height);
		placeControl(Enums.ControlName.cnLevelFailedExit, 300.0f, panelY, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconBack);
		placeControl(Enums.ControlName.cnLevelFailedRestart, 780.0f, panelY, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconRestart);
		placeAreaControl(Enums.ControlName.cnLevelFailedSkip, 540.0f, viewSize.height * 0.5f, viewSize.width, viewSize.height);
		placeControl(Enums.ControlName.cnLevelReviveBuy, 300.0f, viewSize.height * 0.5f + 300.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconOk);
		placeControl(Enums.ControlName.cnLevelReviveAd, 540.0f, viewSize.height * 0.5f + 300.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconAd);
		placeControl(Enums.ControlName.cnLevelReviveCancel, 780.0f, viewSize.height * 0.5f + 300.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconCancel);
		placeControl(Enums.ControlName.cnLevelReviveShop, 540.0f, viewSize.height * 0.5f + 500.0f, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsImageShop);
	}

	private void placeRewardAndUpgradeControls(Enums.ControlName activeMissionRewards, Enums.ControlName activeGifts, Enums.ControlName upgrades) {
		float top = viewPadding.height;
		placeControl(activeMissionRewards, 100.0f, top + 230.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsImageMissionRewardCurrency);
		placeControl(activeGifts, 240.0f, top + 230.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsImageGiftReward);
		placeControl(upgrades, 840.0f, top + 230.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconUpgrades);
	}

	/**
	 * Acts on the campaign's, the level's and the level end's controls; false for any other.
	 */
	private boolean campaignControlActivated(Control control) {
		switch (control.name) {
			case cnMainMenuPlayCampaign:
				gameData.loadMenuTextureForGameMode(Enums.GameMode.gmCampaign);
				currentState.set(Enums.GameMainState.gsCampaignMenu, Enums.GameSubState.gssNone);
				// The overview opens at its lowest chamber of interest.
				scrollCampaignPageToChamber(gameData.campaignMenuPages.get(0), gameData.campaignMenuPages.get(0).indexOfLowestChamberOfInterest());
				return true;
			case cnMainMenuRandomNormalLevel:
				startCampaignLevel(gameData.campaignRandomPlayedNormalLevel(), true);
				return true;
			case cnMainMenuRandomSpecialLevel:
				if (profile.currentKeyCount() >= 1) {
					startCampaignLevel(gameData.campaignRandomPlayedSpecialLevel(), true);
				} else {
					messages.addObject(new Message().initWithIconIndex(Core.menuFrameMenuElementsButtonIconLocked, "A special level takes a key."));
				}
				return true;
			case cnCampaignMenuSubMenu:
				// On the first page a chamber's index is the index of the pack's page
				if (campaignTouchedRewardPack > 0) {
					displayGameModeRewardInfo(Enums.GameMode.gmCampaign, campaignTouchedRewardPack);
				} else if (campaignTouchedChamberIndex > 0) {
					// Keys earned on the menus since the chambers were last worked out open the
					// pack's special chambers
					gameData.campaignRebuildChamberFrames();
					openCampaignSubMenu(campaignTouchedChamberIndex);
				}
				return true;
			case cnCampaignMenuDifficulty:
				currentState.subState = Enums.GameSubState.gssCampaignDifficulty;
				return true;
			case cnCampaignMenuBack:
				gameData.unloadMenuTextureForGameMode(Enums.GameMode.gmCampaign);
				currentState.set(Enums.GameMainState.gsMainMenu, Enums.GameSubState.gssNone);
				updateMainMenuControls();
				return true;
			case cnCampaignDifficultyDifficulties: {
				// Taken from the release point, one row per 160 units; rows past
				// campaignMaxDifficulty are locked.
				int difficulty = (int) ((lastTouchPoint.y - control.rect().origin.y) / campaignDifficultyRowHeight);
				if (Util.inRange(difficulty, 0, gameData.campaignMaxDifficulty)) {
					gameData.campaignSelectedDifficulty = difficulty;
					// The chambers and the played lists depend on the difficulty, so both are
					// worked out again before the map is scrolled.
					gameData.campaignRebuildChamberFrames();
					gameData.campaignRecalculatePlayedChambers();
					currentState.subState = Enums.GameSubState.gssNone;
					scrollCampaignPageToChamber(gameData.campaignMenuPages.get(0), gameData.campaignMenuPages.get(0).indexOfLowestChamberOfInterest());
				}
				return true;
			}
			case cnCampaignDifficultyBack:
				currentState.subState = Enums.GameSubState.gssNone;
				return true;
			case cnCampaignSubMenuLevel:
				if (campaignTouchedChamberIndex >= 0) {
					final int levelIndex = campaignTouchedChamberIndex;
					startLevelOfferingAdHocMission(Enums.GameMode.gmCampaign, new Runnable() {
						@Override
						public void run() {
							startCampaignLevel(levelIndex, false);
						}
					});
				}
				return true;
			case cnCampaignSubMenuBack:
				gameData.campaignMenuPages.get(campaignPageIndex).unloadLevelThumbnails();
				currentState.set(Enums.GameMainState.gsCampaignMenu, Enums.GameSubState.gssNone);
				// On the overview a chamber's index is its pack's page index, so the map returns
				// to the pack just left.
				scrollCampaignPageToChamber(gameData.campaignMenuPages.get(0), campaignPageIndex);
				return true;
			case cnInGamePause:
				pauseIfInGame();
				return true;
			case cnLevelPausedResume:
				levelInst.resumeIterationMain(true);
				levelInst.resumeSoundsOfPlayType(Sound.SoundPlayType.ptContinuous);
				currentState.subState = Enums.GameSubState.gssNone;
				return true;
			case cnLevelPausedRestart:
				restartLevel();
				return true;
			case cnLevelPausedExit:
				// Leaving a level once its ball was released counts as failing it
				if (levelInst.isStarted) {
					levelEnded(false);
				} else {
					// An unstarted level is neither won nor lost, but the missions still take it
					// as ended: the ad-hoc mission ends and level-based rewards lose a level.
					profile.missionManager.levelFinished(false);
				}
				leaveLevel();
				return true;
			case cnLevelFinishedContinue:
			case cnLevelFailedExit:
				leaveLevel();
				return true;
			case cnLevelFinishedRestart:
				profile.levelStatisticsOfGameMode(levelInst.gameMode, levelInst.difficulty, levelInst.levelIndex).finishedLevelRestarted();
				spendKeyOfLevel();
				restartLevel();
				return true;
			case cnLevelFailedRestart: {
				// A level group that went back to its first level starts there again
				LevelGroupProgress group = levelGroupOfLevel();
				// firstLevelIndex + levelIndex is the level the group is on; when it differs from
				// the failed level, the group went back and starts there.
				if (group != null && group.firstLevelIndex + group.levelIndex != levelInst.levelIndex) {
					if (levelInst.gameMode == Enums.GameMode.gmTombs) {
						// The failed level's isSpecial is passed on; campaign levels in a group
						// are never special, as special ones have no group.
						startTombsLevel(group.firstLevelIndex + group.levelIndex, levelInst.isSpecial());
					} else {
						startCampaignLevel(group.firstLevelIndex + group.levelIndex, false);
					}
				} else {
					spendKeyOfLevel();
					restartLevel();
				}
				return true;
			}
			case cnLevelFinishedSkip:
			case cnLevelFailedSkip:
				levelResultIteration = 1.0f;
				updateLevelEndControls();
				return true;
			case cnLevelReviveBuy: {
				int cost = profile.costOfRevive();
				if (profile.currentGoldAmount() >= cost) {
					profile.goldSpent(cost, Enums.CurrencyTarget.ctLevelRevive);
					profile.revivesBoughtForGold++;
					reviveLevel();
				}
				return true;
			}
			case cnLevelReviveAd:
				// The revive is given as the ad is shown, not when it ends.
				if (interstitial.isReady()) {
					interstitial.presentFromRootViewController(viewController);
					profile.revivesBoughtByAd++;
					reviveLevel();
				}
				return true;
			case cnLevelReviveCancel:
				// A mine run is not failed: it ends once its last ball is lost
				levelEnded(levelInst.gameMode == Enums.GameMode.gmMine);
				currentState.subState = (levelEndResult == 1 ? Enums.GameSubState.gssLevelFinished : Enums.GameSubState.gssLevelFailed);
				updateLevelEndControls();
				return true;
			default:
				return false;
		}
	}

	private boolean isCampaignPageShown() {
		return (currentState.mainState == Enums.GameMainState.gsCampaignMenu || currentState.mainState == Enums.GameMainState.gsCampaignSubMenu) && gameData.campaignMenuPages != null;
	}

	/**
	 * The first page (the packs) in the campaign menu, the chosen pack's page in its sub menu.
	 */
	private CampaignMenuPage currentCampaignPage() {
		return gameData.campaignMenuPages.get(currentState.mainState == Enums.GameMainState.gsCampaignSubMenu ? campaignPageIndex : 0);
	}

	private Control campaignPageControl() {
		return controls.get(currentState.mainState == Enums.GameMainState.gsCampaignSubMenu ? Enums.ControlName.cnCampaignSubMenuLevel.value : Enums.ControlName.cnCampaignMenuSubMenu.value);
	}

	private void openCampaignSubMenu(int pageIndex) {
		campaignPageIndex = pageIndex;
		CampaignMenuPage page = gameData.campaignMenuPages.get(pageIndex);
		page.loadLevelThumbnails();
		currentState.set(Enums.GameMainState.gsCampaignSubMenu, Enums.GameSubState.gssNone);
		scrollCampaignPageToChamber(page, page.indexOfLowestChamberOfInterest());
	}

	/**
	 * The page's effects that its chambers draw at their own places: the checkpoint glow (the
	 * second one, stronger, for a finished chapter), the unlock bursts and the activity indicators
	 * circling the chamber to play. They run in the shared particle system on layers of their own,
	 * past those the menu draws as a whole.
	 */
	private void createCampaignPageEmitters(CampaignMenuPage page) {
		// checkpointEmitterInst1 marks the page's emitters as made; the removal resets only it,
		// which is enough for them to be made again.
		if (page.checkpointEmitterInst1 != null) {
			return;
		}
		ParticleSystem particleSystem = ParticleSystem.sharedParticleSystem();
		page.checkpointEmitterInst1 = particleSystem.addEmitterInstWithEmitter(page.menuTexture.emitters.get(Core.menuEmitterCampaignActiveCheckpoint), campaignPageEmitterLayer, Util.FloatPointZeroNew(), true, true);
		page.checkpointEmitterInst2 = particleSystem.addEmitterInstWithEmitter(page.menuTexture.emitters.get(Core.menuEmitterCampaignActiveCheckpoint), campaignPageEmitterLayer, Util.FloatPointZeroNew(), true, false);
		page.unlockEmitterInst1 = particleSystem.addEmitterInstWithEmitter(page.menuTexture.emitters.get(Core.menuEmitterCampaignChamberUnlock1), campaignPageEmitterLayer, Util.FloatPointZeroNew(), true, false);
		page.unlockEmitterInst2 = particleSystem.addEmitterInstWithEmitter(page.menuTexture.emitters.get(Core.menuEmitterCampaignChamberUnlock2), campaignPageEmitterLayer, Util.FloatPointZeroNew(), true, false);
		page.activityIndicatorEmitterInst1 = particleSystem.addEmitterInstWithEmitter(page.menuTexture.emitters.get(Core.menuEmitterGeneralActivityIndicator), campaignPageEmitterLayer, Util.FloatPointZeroNew(), true, true);
		page.activityIndicatorEmitterInst1.setDelegate(new CircleActivityIndicatorEmitterUpdater().initWithRadius(36.0f, -1.0f));
		page.activityIndicatorEmitterInst2 = particleSystem.addEmitterInstWithEmitter(page.menuTexture.emitters.get(Core.menuEmitterGeneralActivityIndicator), campaignPageEmitterLayer, Util.FloatPointZeroNew(), true, true);
		page.activityIndicatorEmitterInst2.setDelegate(new CircleActivityIndicatorEmitterUpdater().initWithRadius(36.0f, -1.0f));
	}

	/**
	 * Before the pages go with the menu texture.
	 */
	private void removeCampaignPageEmitters() {
		for (CampaignMenuPage page : gameData.campaignMenuPages) {
			if (page.checkpointEmitterInst1 != null) {
				ParticleSystem particleSystem = ParticleSystem.sharedParticleSystem();
				particleSystem.removeEmitterInst(page.checkpointEmitterInst1);
				particleSystem.removeEmitterInst(page.checkpointEmitterInst2);
				particleSystem.removeEmitterInst(page.unlockEmitterInst1);
				particleSystem.removeEmitterInst(page.unlockEmitterInst2);
				particleSystem.removeEmitterInst(page.activityIndicatorEmitterInst1);
				particleSystem.removeEmitterInst(page.activityIndicatorEmitterInst2);
				page.checkpointEmitterInst1 = null;
			}
		}
	}

	/**
	 * Scrolls the page so the chamber is in the middle of the view (-1: the page's first one).
	 */
	private void scrollCampaignPageToChamber(CampaignMenuPage page, int chamberIndex) {
		// chamberIndex -1 falls back to the page's first chamber.
		scrollCampaignPageTo(page, page.positionOfChamber(chamberIndex != -1 ? chamberIndex : page.chambers.get(0).chamberIndex()).y * page.drawScale);
	}

	/**
	 * Scrolls the page so its point at height pageY is in the middle of the view, as far as the
	 * page reaches. The page's bottom edge sits at the view's bottom at offset 0, and a negative
	 * offset shows the part above.
	 */
	private void scrollCampaignPageTo(CampaignMenuPage page, float pageY) {
		// The offset that puts page height pageY in the middle of the view;
		// setCampaignScrollOffset then keeps it within the page.
		setCampaignScrollOffset(page, (pageY + page.viewSize.height - page.size.y) / page.drawScale - viewSize.height * 0.5f);
	}

	private void setCampaignScrollOffset(CampaignMenuPage page, float offset) {
		// Clamped to min((page.viewSize.height - page.size.y) / drawScale, 0) through 0: a page
		// 5000 high in a 2340 high view at drawScale 1 scrolls from -2660 to 0, and a page shorter
		// than the view stays at 0.
		campaignScrollOffset = Util.ensureRange(offset, M.MIN((page.viewSize.height - page.size.y) / page.drawScale, 0.0f), 0.0f);
	}

	/**
	 * A touch on the page area finds the chamber under it (the page takes view points and its own
	 * height runs from its top edge); a drag then scrolls instead.
	 */
	private void campaignPageTouchBegan(CGPoint pt) {
		campaignTouchedChamberIndex = -1;
		campaignTouchedRewardPack = -1;
		campaignScrolling = false;
		if (!isCampaignPageShown() || currentState.subState != Enums.GameSubState.gssNone || !campaignPageControl().touched) {
			return;
		}
		campaignTouchStartY = campaignTouchLastY = pt.y;
		CampaignMenuPage page = currentCampaignPage();
		// Layout y plus the scroll offset, scaled to page units and moved so the page's bottom
		// edge lines up with the view's, then into the page's touch units. With offset 0,
		// drawScale 1 and page.viewSize.height equal to the view height, the view's bottom maps to
		// page.size.y, the page's bottom edge.
		int touched = page.handleTouch(new CGPoint(pt.x * page.drawScale / page.touchScale, ((pt.y + campaignScrollOffset) * page.drawScale - page.viewSize.height + page.size.y) / page.touchScale));
		// An odd result is the chamber's pack reward
		campaignTouchedChamberIndex = (touched >= 0 && touched % 2 == 0 ? touched / 2 : -1);
		campaignTouchedRewardPack = (touched >= 0 && touched % 2 == 1 ? touched / 2 : -1);
	}

	private void campaignPageTouchMoved(CGPoint pt) {
		if (!isCampaignPageShown()) {
			return;
		}
		Control area = campaignPageControl();
		// More than 30 layout units of vertical travel turns the touch into a scroll; the chamber
		// under it is let go, so the release starts nothing.
		if (!campaignScrolling && area.touched && Math.abs(pt.y - campaignTouchStartY) > 30.0f) {
			campaignScrolling = true;
			area.endTouch();
			currentCampaignPage().endTouch();
			campaignTouchedChamberIndex = -1;
			campaignTouchedRewardPack = -1;
		}
		if (campaignScrolling) {
			// The offset moves against the finger: dragging down by 100 lowers it by 100 and shows
			// more of the page above.
			setCampaignScrollOffset(currentCampaignPage(), campaignScrollOffset - (pt.y - campaignTouchLastY));
		}
		campaignTouchLastY = pt.y;
	}

	private void campaignPageTouchEnded() {
		campaignScrolling = false;
		if (isCampaignPageShown()) {
			currentCampaignPage().endTouch();
		}
	}

	/**
	 * The page shown (its effects made the first time, also after the pages were made again)
	 * runs its chambers' animations.
	 */
	private void iterateCampaignPage(float dt) {
		if (isCampaignPageShown()) {
			createCampaignPageEmitters(currentCampaignPage());
			currentCampaignPage().iterateByDelta(dt);
		}
	}

	/**
	 * The page under the controls, with the screen's title, the gold and keys.
	 */
	private void drawCampaignPage() {
		if (!isCampaignPageShown()) {
			return;
		}
		GLUtil glu = GLUtil.sharedUtil();
		CampaignMenuPage page = currentCampaignPage();
		page.drawWithMatrix(projectionMatrix, campaignScrollOffset);

		glu.bindProgram(GLUtil.PROGRAM_TEXTURE);
		glu.bindFloatColor(setGlowTint(0, 1.0f, 1));
		String difficultyName = Core.campaignDifficultyNames[gameData.campaignSelectedDifficulty];
		String title = (currentState.mainState == Enums.GameMainState.gsCampaignMenu ? String.format(Locale.US, "Campaign   %s", difficultyName)
				: String.format(Locale.US, "Pack %d   %s   %s", gameData.campaignDisplayIndexOfPageIndex(campaignPageIndex), difficultyName, page.progressUsingFormat("%d/%d")));
		gameData.baseFont.drawText(title, P.FP.next(viewSize.width * 0.5f, viewPadding.height + 210.0f), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, projectionMatrix);
		gameData.baseFont.drawText(String.format(Locale.US, "Gold: %d   Keys: %d", profile.currentGoldAmount(), profile.currentKeyCount()), P.FP.next(viewSize.width * 0.5f, viewPadding.height + 270.0f), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, projectionMatrix);
	}

	/**
	 * What the campaign and level screens show over their controls: the difficulty button's name
	 * and list, the level's pause button and its panels.
	 */
	private void drawCampaignOverlays() {
		GLUtil glu = GLUtil.sharedUtil();
		if (currentState.mainState == Enums.GameMainState.gsCampaignMenu && currentState.subState == Enums.GameSubState.gssNone) {
			Control difficulty = controls.get(Enums.ControlName.cnCampaignMenuDifficulty.value);
			difficulty.drawPosition(overlayPoint);
			glu.bindFloatColor(setGlowTint(0, 1.0f, 1));
			gameData.baseFont.drawText(Core.campaignDifficultyNames[gameData.campaignSelectedDifficulty], P.FP.next(overlayPoint.x, overlayPoint.y), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, projectionMatrix);
		}
		if (currentState.subState == Enums.GameSubState.gssCampaignDifficulty) {
			CGRect rows = controls.get(Enums.ControlName.cnCampaignDifficultyDifficulties.value).rect();
			for (int i = 0; i < 3; i++) {
				String row = String.format(Locale.US, "%s%s   %d/%d%s", (i == gameData.campaignSelectedDifficulty ? "> " : ""), Core.campaignDifficultyNames[i], gameData.campaignDifficultyProgresses[i].x, gameData.campaignDifficultyProgresses[i].y, (i > gameData.campaignMaxDifficulty ? "   (locked)" : ""));
				glu.bindFloatColor(setGlowTint(0, i > gameData.campaignMaxDifficulty ? 0.5f : 1.0f, 2));
				gameData.baseFont.drawText(row, P.FP.next(viewSize.width * 0.5f, rows.origin.y + campaignDifficultyRowHeight * (i + 0.5f)), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, projectionMatrix);
			}
		}
		if (currentState.mainState != Enums.GameMainState.gsInGame || levelInst == null) {
			return;
		}

		float y = viewSize.height * 0.5f - 400.0f;
		switch (currentState.subState) {
			case gssNone: {
				controls.get(Enums.ControlName.cnInGamePause.value).drawPosition(overlayPoint);
				glu.bindProgram(GLUtil.PROGRAM_TEXTURE);
				glu.bindFloatColor(setGlowTint(controls.get(Enums.ControlName.cnInGamePause.value).touched ? 1 : 0, 1.0f, 2));
				glu.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, projectionMatrix, overlayPoint.x, overlayPoint.y, 0.0f));
				gameData.inGameTexture.frameGroups.get(Core.mainFrameGroupUIElements).frames.get(Core.mainFrameUIElementsButtonPause).draw();
				break;
			}
			case gssLevelPaused:
				drawPanelLine("Paused", viewPadding.height + 100.0f);
				break;
			case gssLevelRevive:
				drawPanelLine("Out of balls", y);
				drawPanelLine(String.format(Locale.US, "Revive for %d gold?", profile.costOfRevive()), y + 100.0f);
				drawPanelLine(String.format(Locale.US, "Gold: %d", profile.currentGoldAmount()), y + 200.0f);
				break;
			case gssLevelFinished:
			case gssLevelFailed: {
				boolean finished = (currentState.subState == Enums.GameSubState.gssLevelFinished);
				if (levelInst.gameMode == Enums.GameMode.gmMine) {
					drawPanelLine(String.format(Locale.US, "Mine run over at %dm", ((MineLevelInst) levelInst).depth()), y);
				} else {
					drawPanelLine(String.format(Locale.US, "Level %d %s", levelInst.levelIndex + 1, finished ? "finished" : "failed"), y);
				}
				y += 100.0f;
				drawPanelLine(String.format(Locale.US, "Gold: %d", (int) (levelGold * levelResultIteration)), y);
				for (LevelGoldMultiplier multiplier : levelGoldMultipliers) {
					y += 70.0f;
					drawPanelLine(multiplier.type == Enums.LevelGoldMultiplierType.lgmGift ? "Gift active" : String.format(Locale.US, "x%d %s", multiplier.value, multiplier.type == Enums.LevelGoldMultiplierType.lgmMission ? "Mission reward" : multiplier.object), y);
				}
				if (levelGroupGold > 0) {
					y += 70.0f;
					drawPanelLine(String.format(Locale.US, "Level group finished: +%d gold", levelGroupGold), y);
				}
				if (levelGroupReset) {
					y += 70.0f;
					drawPanelLine("The level group starts again", y);
				}
				if (levelKey) {
					y += 70.0f;
					drawPanelLine("Key found", y);
				}
				if (levelTablet != null) {
					y += 70.0f;
					drawPanelLine("Tablet found", y);
				}
				if (levelRelics > 0) {
					y += 70.0f;
					drawPanelLine(String.format(Locale.US, "Relics: %d", levelRelics), y);
				}
				drawPanelLine(String.format(Locale.US, "Total gold: %d", profile.currentGoldAmount()), viewSize.height * 0.5f + 240.0f);
				break;
			}
			default:
				break;
		}
	}

	private void drawPanelLine(String text, float y) {
		GLUtil.sharedUtil().bindFloatColor(setGlowTint(0, 1.0f, 2));
		gameData.baseFont.drawText(text, P.FP.next(viewSize.width * 0.5f, y), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, projectionMatrix);
	}

	//--------------------------------------------------------------------------------------------
	// Tombs map
	//--------------------------------------------------------------------------------------------

	/**
	 * The tombs screens' controls: the page area (a tap picks the pack or chamber under it, a drag
	 * scrolls the page) under the buttons along the top, as on the campaign's, and the pack
	 * purchase panel's buttons.
	 */
	private void createTombsControls() {
		float top = viewPadding.height;
		float bottom = viewSize.height - viewPadding.height;
		float pageTop = top + 180.0f;
		float panelY = viewSize.height * 0.5f + 220.0f;

		placeAreaControl(Enums.ControlName.cnTombsMenuSubMenu, 540.0f, (pageTop + bottom) * 0.5f, viewSize.width, bottom - pageTop);
		placeControl(Enums.ControlName.cnTombsMenuBack, 100.0f, top + 90.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconBack);
		placeControl(Enums.ControlName.cnTombsMenuShop, 980.0f, top + 90.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsImageShop);
		placeAreaControl(Enums.ControlName.cnTombsSubMenuLevel, 540.0f, (pageTop + bottom) * 0.5f, viewSize.width, bottom - pageTop);
		placeControl(Enums.ControlName.cnTombsSubMenuBack, 100.0f, top + 90.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsButtonIconBack);
		placeControl(Enums.ControlName.cnTombsSubMenuShop, 980.0f, top + 90.0f, Core.menuFrameMenuElementsButtonSmallNormal, Core.menuFrameMenuElementsImageShop);
		placeRewardAndUpgradeControls(Enums.ControlName.cnTombsMenuActiveMissionRewards, Enums.ControlName.cnTombsMenuActiveGifts, Enums.ControlName.cnTombsMenuUpgrades);
		placeRewardAndUpgradeControls(Enums.ControlName.cnTombsSubMenuActiveMissionRewards, Enums.ControlName.cnTombsSubMenuActiveGifts, Enums.ControlName.cnTombsSubMenuUpgrades);
		placeControl(Enums.ControlName.cnTombsPackPurchaseBuy, 300.0f, panelY, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsImageLevelInfoPurchase);
		placeControl(Enums.ControlName.cnTombsPackPurchaseShop, 540.0f, panelY, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsImageShop);
		placeControl(Enums.ControlName.cnTombsPackPurchaseBack, 780.0f, panelY, Core.menuFrameMenuElementsButtonMediumNormal, Core.menuFrameMenuElementsButtonIconBack);
	}

	/**
	 * Acts on the tombs screens' controls; false for any other.
	 */
	private boolean tombsControlActivated(Control control) {
		switch (control.name) {
			case cnTombsMenuSubMenu:
				if (tombsTouchedRewardPack > 0) {
					displayGameModeRewardInfo(Enums.GameMode.gmTombs, tombsTouchedRewardPack);
				} else if (tombsTouchedChamberIndex > 0) {
					// On the first page a chamber's index is the index of the pack's page; a pack
					// not bought yet is offered for its keys
					if (gameData.tombsMenuPages.get(tombsTouchedChamberIndex).isPurchased) {
						openTombsSubMenu(tombsTouchedChamberIndex, -1);
					} else {
						tombsPurchasePack = tombsTouchedChamberIndex;
						tombsPackPurchaseNote = null;
						currentState.subState = Enums.GameSubState.gssTombsPackPurchase;
					}
				}
				return true;
			case cnTombsMenuBack:
				gameData.unloadMenuTextureForGameMode(Enums.GameMode.gmTombs);
				currentState.set(Enums.GameMainState.gsMainMenu, Enums.GameSubState.gssNone);
				updateMainMenuControls();
				return true;
			case cnTombsPackPurchaseBuy: {
				TombsMenuPage page = gameData.tombsMenuPages.get(tombsPurchasePack);
				if (profile.currentKeyCount() < page.keyCount) {
					tombsPackPurchaseNote = "Not enough keys.";
				} else {
					profile.keysSpent(page.keyCount, Enums.CurrencyTarget.ctTombsPack);
					// Pack n is stored at n - 1, as page 0 is the overview; the overview is told
					// so its chamber changes.
					profile.tombsPacksPurchased[tombsPurchasePack - 1] = true;
					gameData.tombsMenuPages.get(0).packPurchased(tombsPurchasePack);
					profile.saveToKVStoreAsWell(false);
					currentState.subState = Enums.GameSubState.gssNone;
				}
				return true;
			}
			case cnTombsPackPurchaseBack:
				currentState.subState = Enums.GameSubState.gssNone;
				return true;
			case cnTombsSubMenuLevel:
				if (tombsTouchedChamberIndex >= 0) {
					final int levelIndex = tombsTouchedChamberIndex;
					final boolean isSpecial = gameData.tombsMenuPages.get(tombsPageIndex).isChamberSpecial(levelIndex);
					// Recorded on the tap, before the ad-hoc offer is answered, so enterTombsMenu
					// comes back to this pack.
					profile.lastPlayedTombsPack = tombsPageIndex;
					startLevelOfferingAdHocMission(Enums.GameMode.gmTombs, new Runnable() {
						@Override
						public void run() {
							startTombsLevel(levelIndex, isSpecial);
						}
					});
				}
				return true;
			case cnTombsSubMenuBack:
				gameData.tombsMenuPages.get(tombsPageIndex).unloadLevelThumbnails();
				openTombsMenu(tombsPageIndex);
				return true;
			default:
				return false;
		}
	}

	/**
	 * From the main menu: the first page showing the pack last played while it has chambers to
	 * play, else the closest pack to play.
	 */
	private void enterTombsMenu() {
		gameData.loadMenuTextureForGameMode(Enums.GameMode.gmTombs);
		int pack = profile.lastPlayedTombsPack;
		// A stored pack outside 1 to the last page, or one whose overview chamber (list position
		// pack - 1) has nothing to play, falls back to the closest playable pack.
		if (!Util.inRange(pack, 1, gameData.tombsMenuPages.count() - 1) || !gameData.tombsMenuPages.get(0).chambers.get(pack - 1).isHighlighted) {
			pack = gameData.tombsIndexOfClosestPlayablePage();
		}
		openTombsMenu(pack);
	}

	/**
	 * The first page, showing the part a finished pack left to show, else the pack's chamber.
	 */
	private void openTombsMenu(int pack) {
		TombsMenuPage page = gameData.tombsMenuPages.get(0);
		createTombsPageEmitters(page);
		currentState.set(Enums.GameMainState.gsTombsMenu, Enums.GameSubState.gssNone);
		// Set by returnToTombsMap when a finished pack leaves part of the overview to show; used
		// once, then cleared.
		if (tombsOverviewTarget != null) {
			FloatPoint start = page.chambers.get(0).position;
			// The target is kept relative to the first chamber, as the overview's visible area is.
			setTombsPageCentre(page, start.x + tombsOverviewTarget.x, start.y + tombsOverviewTarget.y);
			tombsOverviewTarget = null;
		} else {
			scrollTombsPageToChamber(page, pack);
		}
	}

	/**
	 * A pack's page, showing the chamber (-1: the first one to play, else the page's first).
	 */
	private void openTombsSubMenu(int pageIndex, int chamberIndex) {
		tombsPageIndex = pageIndex;
		TombsMenuPage page = gameData.tombsMenuPages.get(pageIndex);
		page.loadLevelThumbnails();
		createTombsPageEmitters(page);
		currentState.set(Enums.GameMainState.gsTombsSubMenu, Enums.GameSubState.gssNone);
		if (chamberIndex == -1) {
			// The first highlighted chamber is the one to play; without one, the page's first.
			chamberIndex = page.chambers.get(0).chamberIndex();
			for (TombsMenuChamber chamber : page.chambers) {
				if (chamber.isHighlighted) {
					chamberIndex = chamber.chamberIndex();
					break;
				}
			}
		}
		scrollTombsPageToChamber(page, chamberIndex);
	}

	/**
	 * Starts a tombs level with what its level group has left (a finished group's level with the
	 * group's full balls and uses).
	 */
	private void startTombsLevel(int levelIndex, boolean isSpecial) {
		LevelGroupProgress group = profile.levelGroupProgressOfGameModeWithIndex(Enums.GameMode.gmTombs, 0, levelIndex);
		// A group at its levelCount is finished; its levels are replayed with the group's full
		// balls and uses.
		boolean full = (group.levelIndex == group.levelCount);
		int ballCount = (full ? group.ballCount : group.ballsLeft);
		int actionBarUseCount = (full ? M.MAX(group.actionBarUseCount, 0) : group.actionBarUsesLeft);
		// A negative actionBarUseCount means the group has no action bar; a full group then starts
		// with 0 uses.
		startLevel(Enums.GameMode.gmTombs, 0, levelIndex, isSpecial, ballCount, profile.inventoryUnlocked && group.actionBarUseCount >= 0, actionBarUseCount, false);
	}

	/**
	 * Back from a tombs level to its pack's page, its chamber showing how the level ended. A pack
	 * that the level finished leaves the part of the first page to show on the way back.
	 */
	private void returnToTombsMap(int levelIndex) {
		gameData.loadMenuTextureForGameMode(Enums.GameMode.gmTombs);
		openTombsSubMenu(gameData.tombsPageOfChamberIndex(levelIndex), levelIndex);
		TombsMenuPage page = currentTombsPage();
		// Only a finish can leave an overview target; a failure shows on the chamber only when the
		// group was sent back.
		if (levelEndResult == 1) {
			FloatRect area = new FloatRect();
			if (page.chamberFinished(levelIndex, levelFirstFinish, area)) {
				tombsOverviewTarget = new FloatPoint(area.origin.x + area.size.width * 0.5f, area.origin.y + area.size.height * 0.5f);
			}
		} else if (levelGroupReset) {
			page.chamberFailed(levelIndex);
		}
	}

	/**
	 * The page's effects that its chambers draw at their own places, as the campaign's: the
	 * checkpoint glows, the unlock bursts and the activity indicators going round the status
	 * panel (and the balls panel) of the chamber to play.
	 */
	private void createTombsPageEmitters(TombsMenuPage page) {
		if (page.checkpointEmitterInst1 != null) {
			return;
		}
		ParticleSystem particleSystem = ParticleSystem.sharedParticleSystem();
		// The first indicator goes round a panel frame of the page's first chamber, the second
		// round a rectangle of 60% of that size.
		FloatSize panel = page.chambers.get(0).frameGroup.frames.get(page.pageIndex == 0 ? 18 : 27).rect.size;
		page.checkpointEmitterInst1 = particleSystem.addEmitterInstWithEmitter(page.menuTexture.emitters.get(Core.menuEmitterTombsActiveCheckpoint), campaignPageEmitterLayer, Util.FloatPointZeroNew(), true, true);
		page.checkpointEmitterInst2 = particleSystem.addEmitterInstWithEmitter(page.menuTexture.emitters.get(Core.menuEmitterTombsActiveCheckpoint), campaignPageEmitterLayer, Util.FloatPointZeroNew(), true, false);
		page.unlockEmitterInst1 = particleSystem.addEmitterInstWithEmitter(page.menuTexture.emitters.get(Core.menuEmitterTombsChamberUnlock1), campaignPageEmitterLayer, Util.FloatPointZeroNew(), true, false);
		page.unlockEmitterInst2 = particleSystem.addEmitterInstWithEmitter(page.menuTexture.emitters.get(Core.menuEmitterTombsChamberUnlock2), campaignPageEmitterLayer, Util.FloatPointZeroNew(), true, false);
		page.activityIndicatorEmitterInst1 = particleSystem.addEmitterInstWithEmitter(page.menuTexture.emitters.get(Core.menuEmitterGeneralActivityIndicator), campaignPageEmitterLayer, Util.FloatPointZeroNew(), true, true);
		page.activityIndicatorEmitterInst1.setDelegate(new RectangleActivityIndicatorEmitterUpdater().initWithSize(panel, -1.0f));
		page.activityIndicatorEmitterInst2 = particleSystem.addEmitterInstWithEmitter(page.menuTexture.emitters.get(Core.menuEmitterGeneralActivityIndicator), campaignPageEmitterLayer, Util.FloatPointZeroNew(), true, true);
		page.activityIndicatorEmitterInst2.setDelegate(new RectangleActivityIndicatorEmitterUpdater().initWithSize(new FloatSize(panel.width * 0.6f, panel.height * 0.6f), -1.0f));
	}

	/**
	 * Before the pages go with the menu texture.
	 */
	private void removeTombsPageEmitters() {
		for (TombsMenuPage page : gameData.tombsMenuPages) {
			if (page.checkpointEmitterInst1 != null) {
				ParticleSystem particleSystem = ParticleSystem.sharedParticleSystem();
				particleSystem.removeEmitterInst(page.checkpointEmitterInst1);
				particleSystem.removeEmitterInst(page.checkpointEmitterInst2);
				particleSystem.removeEmitterInst(page.unlockEmitterInst1);
				particleSystem.removeEmitterInst(page.unlockEmitterInst2);
				particleSystem.removeEmitterInst(page.activityIndicatorEmitterInst1);
				particleSystem.removeEmitterInst(page.activityIndicatorEmitterInst2);
				page.checkpointEmitterInst1 = null;
			}
		}
	}

	private boolean isTombsPageShown() {
		return (currentState.mainState == Enums.GameMainState.gsTombsMenu || currentState.mainState == Enums.GameMainState.gsTombsSubMenu) && gameData.tombsMenuPages != null;
	}

	/**
	 * The first page (the packs) in the tombs menu, the chosen pack's page in its sub menu.
	 */
	private TombsMenuPage currentTombsPage() {
		return gameData.tombsMenuPages.get(currentState.mainState == Enums.GameMainState.gsTombsSubMenu ? tombsPageIndex : 0);
	}

	private Control tombsPageControl() {
		return controls.get(currentState.mainState == Enums.GameMainState.gsTombsSubMenu ? Enums.ControlName.cnTombsSubMenuLevel.value : Enums.ControlName.cnTombsMenuSubMenu.value);
	}

	private void scrollTombsPageToChamber(TombsMenuPage page, int chamberIndex) {
		// Chamber indexes run on from the page's first chamber, so the list position is the index
		// minus that first one's.
		FloatPoint position = page.chambers.get(chamberIndex - page.chambers.get(0).chamberIndex()).position;
		setTombsPageCentre(page, position.x, position.y);
	}

	/**
	 * Shows the page's point (page units) in the middle of the view, as far as the part that may
	 * be shown reaches: on the first page the area around the packs that can be reached (kept
	 * relative to its first chamber), on a pack's page the page. The page is drawn from its start
	 * position, its middle minus half its size.
	 */
	private void setTombsPageCentre(TombsMenuPage page, float x, float y) {
		float left = 0.0f;
		float top = 0.0f;
		float right = page.size.x;
		float bottom = page.size.y;
		if (page.pageIndex == 0) {
			FloatPoint start = page.chambers.get(0).position;
			left = start.x + page.visibleArea.origin.x;
			top = start.y + page.visibleArea.origin.y;
			right = left + page.visibleArea.size.width;
			bottom = top + page.visibleArea.size.height;
		}
		// The start position is the clamped centre minus half the page: centre 1500 on a page 3000
		// wide starts at 0.
		tombsStartPosition.set(tombsCentreInRange(x, left, right, page.viewSize.width * 0.5f) - page.size.x * 0.5f, tombsCentreInRange(y, top, bottom, page.viewSize.height * 0.5f) - page.size.y * 0.5f);
	}

	/**
	 * The centre nearest to c of a view half as wide as half, within min to max (their middle when
	 * the view is the wider).
	 */
	private static float tombsCentreInRange(float c, float min, float max, float half) {
		// e.g. range 0 to 3000 with half 540: centres from 540 to 2460 are kept; a range only 800
		// wide is shown at its middle, 400.
		return (max - min < half * 2.0f) ? (min + max) * 0.5f : Util.ensureRange(c, min + half, max - half);
	}

	/**
	 * A touch on the page area finds the chamber or pack reward under it (the page takes view
	 * points); a drag then scrolls instead.
	 */
	private void tombsPageTouchBegan(CGPoint pt) {
		tombsTouchedChamberIndex = -1;
		tombsTouchedRewardPack = -1;
		tombsScrolling = false;
		if (!isTombsPageShown() || currentState.subState != Enums.GameSubState.gssNone || !tombsPageControl().touched) {
			return;
		}
		tombsTouchStart.set(pt);
		tombsTouchLast.set(pt);
		TombsMenuPage page = currentTombsPage();
		int touched = page.handleTouch(new CGPoint(pt.x * page.drawScale / page.touchScale, pt.y * page.drawScale / page.touchScale), tombsStartPosition, 1.0f);
		// An odd result is the pack's reward badge
		if (touched >= 0 && touched % 2 == 1) {
			tombsTouchedRewardPack = touched / 2;
		} else if (touched >= 0) {
			tombsTouchedChamberIndex = touched / 2;
		}
	}

	private void tombsPageTouchMoved(CGPoint pt) {
		if (!isTombsPageShown()) {
			return;
		}
		Control area = tombsPageControl();
		TombsMenuPage page = currentTombsPage();
		// Unlike the campaign map, which scrolls only vertically, travel over 30 units in any
		// direction starts the scroll.
		if (!tombsScrolling && area.touched && Math.hypot(pt.x - tombsTouchStart.x, pt.y - tombsTouchStart.y) > 30.0f) {
			tombsScrolling = true;
			area.endTouch();
			page.endTouch();
			tombsTouchedChamberIndex = -1;
			tombsTouchedRewardPack = -1;
		}
		if (tombsScrolling) {
			// The centre moves against the finger, scaled to page units by drawScale.
			setTombsPageCentre(page, tombsStartPosition.x + page.size.x * 0.5f - (pt.x - tombsTouchLast.x) * page.drawScale, tombsStartPosition.y + page.size.y * 0.5f - (pt.y - tombsTouchLast.y) * page.drawScale);
		}
		tombsTouchLast.set(pt);
	}

	private void tombsPageTouchEnded() {
		tombsScrolling = false;
		// Every page's touch is ended, not only the shown one's.
		if (gameData.tombsMenuPages != null) {
			for (TombsMenuPage page : gameData.tombsMenuPages) {
				page.endTouch();
			}
		}
	}

	/**
	 * The shown page's animations; the purchase panel's Buy greyed while the keys are short.
	 */
	private void iterateTombsPage(float dt) {
		if (isTombsPageShown()) {
			currentTombsPage().iterateByDelta(dt);
			if (currentState.subState == Enums.GameSubState.gssTombsPackPurchase) {
				controls.get(Enums.ControlName.cnTombsPackPurchaseBuy.value).setVisuallyDisabled(profile.currentKeyCount() < gameData.tombsMenuPages.get(tombsPurchasePack).keyCount);
			}
		}
	}

	/**
	 * The page under the controls, with the screen's title, the gold and keys.
	 */
	private void drawTombsPage() {
		if (!isTombsPageShown()) {
			return;
		}
		GLUtil glu = GLUtil.sharedUtil();
		TombsMenuPage page = currentTombsPage();
		page.drawWithMatrix(projectionMatrix, tombsStartPosition, 1.0f);

		glu.bindProgram(GLUtil.PROGRAM_TEXTURE);
		glu.bindFloatColor(setGlowTint(0, 1.0f, 1));
		String title = (currentState.mainState == Enums.GameMainState.gsTombsMenu ? "Tombs" : String.format(Locale.US, "Tombs pack %d   %s", tombsPageIndex, page.progressUsingFormat("%d/%d")));
		gameData.baseFont.drawText(title, P.FP.next(viewSize.width * 0.5f, viewPadding.height + 210.0f), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, projectionMatrix);
		gameData.baseFont.drawText(String.format(Locale.US, "Gold: %d   Keys: %d", profile.currentGoldAmount(), profile.currentKeyCount()), P.FP.next(viewSize.width * 0.5f, viewPadding.height + 270.0f), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, projectionMatrix);
	}

	/**
	 * The pack purchase panel: the pack, its price in keys, the keys there are, and why it was
	 * refused.
	 */
	private void drawTombsOverlays() {
		if (currentState.subState != Enums.GameSubState.gssTombsPackPurchase) {
			return;
		}
		float y = viewSize.height * 0.5f;
		drawMenuText(String.format(Locale.US, "Tombs pack %d", tombsPurchasePack), y - 200.0f, 1.0f, 2);
		drawMenuText(String.format(Locale.US, "Unlock it for %d keys.\nKeys: %d", gameData.tombsMenuPages.get(tombsPurchasePack).keyCount, profile.currentKeyCount()), y - 40.0f, 0.8f, 2);
		if (tombsPackPurchaseNote != null) {
			drawMenuText(tombsPackPurchaseNote, y + 110.0f, 0.8f, 2);
		}
	}

	//--------------------------------------------------------------------------------------------
	// Level
	//--------------------------------------------------------------------------------------------

	/**
	 * Starts a mine run: the mine's one level, with one ball (a lost ball ends the run unless
	 * revived) and the action bar once the inventory is unlocked.
	 */
	private void startMineLevel() {
		// Difficulty -1 and level 0: the mine has one level and no difficulties.
		startLevel(Enums.GameMode.gmMine, -1, 0, false, 1, profile.inventoryUnlocked, 0, false);
	}

	/**
	 * Starts a campaign level of the selected difficulty with what its level group has left (a
	 * random replay, or a level of a finished group, with the group's full balls and uses). A
	 * special level has no group: it is played with one ball for a key.
	 */
	private void startCampaignLevel(int levelIndex, boolean randomStarted) {
		int difficulty = gameData.campaignSelectedDifficulty;
		LevelGroupProgress group = profile.levelGroupProgressOfGameModeWithIndex(Enums.GameMode.gmCampaign, difficulty, levelIndex);
		// A special level has no group (null); a random replay or a finished group starts with the
		// group's full balls and uses.
		boolean full = (group == null || randomStarted || group.levelIndex == group.levelCount);
		int ballCount = (group == null ? 1 : (full ? group.ballCount : group.ballsLeft));
		int actionBarUseCount = (group == null ? 0 : (full ? M.MAX(group.actionBarUseCount, 0) : group.actionBarUsesLeft));
		// The key for a special level is spent on starting it.
		if (group == null) {
			profile.keysSpent(1, Enums.CurrencyTarget.ctCampaignLevel);
		}
		// isSpecial is group == null. The action bar needs the inventory unlocked and a group
		// whose use count is not negative.
		startLevel(Enums.GameMode.gmCampaign, difficulty, levelIndex, group == null, ballCount, profile.inventoryUnlocked && group != null && group.actionBarUseCount >= 0, actionBarUseCount, randomStarted);
	}

	/**
	 * The menu texture makes room for the level's; the level is made by the profile and runs once
	 * its main pause is lifted.
	 */
	private void startLevel(Enums.GameMode gameMode, int difficulty, int levelIndex, boolean isSpecial, int ballCount, boolean actionBarIsEnabled, int actionBarUseCount, boolean randomStarted) {
		if (gameData.campaignMenuPages != null) {
			removeCampaignPageEmitters();
		}
		if (gameData.tombsMenuPages != null) {
			removeTombsPageEmitters();
		}
		// The page emitters go first, as they use the menu texture's emitters.
		// menuElementsFrameGroup then points into the in-game texture, which holds the menu
		// elements the level's panels draw.
		gameData.unloadMenuTexture();
		gameData.loadInGameTextureForPaddleType(profile.paddleType, profile.paddleShape, profile.ballType);
		menuElementsFrameGroup = gameData.inGameTexture.frameGroups.get(Core.mainFrameGroupMenuElements);

		profile.setLevelInstWithGameMode(gameMode, difficulty, levelIndex, isSpecial, ballCount, actionBarIsEnabled, actionBarUseCount);
		levelInst = profile.levelInst;
		levelInst.delegate = this;
		levelInst.randomStarted = randomStarted;
		// The new level runs at once; a restored one (resumeSavedLevel) is left paused instead.
		levelInst.resumeIterationMain(true);

		levelTouchActive = false;
		levelEndResult = 0;
		currentState.set(Enums.GameMainState.gsInGame, Enums.GameSubState.gssNone);
	}

	/**
	 * Makes the level saved at the last pause again, as startLevel makes a new one, and shows it
	 * under the pause menu.
	 */
	private void resumeSavedLevel() {
		gameData.unloadMenuTexture();
		gameData.loadInGameTextureForPaddleType(profile.paddleType, profile.paddleShape, profile.ballType);
		menuElementsFrameGroup = gameData.inGameTexture.frameGroups.get(Core.mainFrameGroupMenuElements);

		profile.loadSavedLevelInst();
		levelInst = profile.levelInst;
		levelInst.delegate = this;

		levelTouchActive = false;
		levelEndResult = 0;
		// No resumeIterationMain here: the level waits under the pause menu until Resume.
		currentState.set(Enums.GameMainState.gsInGame, Enums.GameSubState.gssLevelPaused);
	}

	/**
	 * The level runs under its result panels but not while paused or offering a revive; its result
	 * ends it once.
	 */
	private void iterateLevel(float dt) {
		Enums.GameSubState subState = currentState.subState;
		if (subState == Enums.GameSubState.gssNone || subState == Enums.GameSubState.gssLevelFinished || subState == Enums.GameSubState.gssLevelFailed) {
			int result = levelInst.iterateByDelta(dt);
			// The mine reports the end of a run, its last ball lost, as 1 (finished), but its
			// failed state still offers a revive first; a tombs challenge failed by its rule is not
			// revived
			boolean challengeFailed = levelInst instanceof TombsLevelInst && ((TombsLevelInst) levelInst).challengeResult < 0;
			// A revive is offered only while one is possible; the level then waits under
			// gssLevelRevive and levelEnded runs later, from cnLevelReviveCancel.
			if (subState == Enums.GameSubState.gssNone && result != 0 && levelInst.levelState() == Enums.LevelState.lsFailed && !challengeFailed && profile.isRevivePossible()) {
				currentState.subState = Enums.GameSubState.gssLevelRevive;
				controls.get(Enums.ControlName.cnLevelReviveBuy.value).setVisuallyDisabled(profile.currentGoldAmount() < profile.costOfRevive());
				controls.get(Enums.ControlName.cnLevelReviveAd.value).setVisuallyDisabled(!interstitial.isReady());
			} else if (subState == Enums.GameSubState.gssNone && result == 1) {
				levelEnded(true);
				currentState.subState = Enums.GameSubState.gssLevelFinished;
				updateLevelEndControls();
			} else if (subState == Enums.GameSubState.gssNone && result == -1) {
				levelEnded(false);
				currentState.subState = Enums.GameSubState.gssLevelFailed;
				updateLevelEndControls();
			}
		}
		if ((subState == Enums.GameSubState.gssLevelFinished || subState == Enums.GameSubState.gssLevelFailed) && levelResultIteration < 1.0f) {
			// The count fills over 1.5 s; the panels' buttons appear once it reaches 1, here or
			// through Skip.
			levelResultIteration = M.MIN(levelResultIteration + dt / 1.5f, 1.0f);
			if (levelResultIteration == 1.0f) {
				updateLevelEndControls();
			}
		}
	}

	/**
	 * Hands out what the ended level earned (finished) or costs (failed or left): the gold it
	 * picked up times its multipliers, and on a finish the key and tablet; the relics, the
	 * statistics, the level group's progress (its reward once finished, its first level again
	 * after a failure), the gifts' and missions' counts and the unlocks; then saves.
	 */
	private void levelEnded(boolean finished) {
		LevelInst level = levelInst;
		Enums.GameMode gameMode = level.gameMode;
		Enums.CurrencySource currencySource = Core.gameModeCurrencySources[gameMode.value];
		levelEndResult = (finished ? 1 : -1);

		// Multipliers with no value (the gifts) are only shown
		levelGoldMultipliers.removeAllObjects();
		if (gameMode == Enums.GameMode.gmCampaign) {
			levelGoldMultipliers.addObject(new LevelGoldMultiplier().initWithType(Enums.LevelGoldMultiplierType.lgmCampaignDifficulty, level));
		}
		// The multipliers are read before missionManager.levelFinished below counts the rewards
		// down and drops used-up ones, so a reward's last level is still paid at its factor.
		for (MissionReward reward : profile.missionManager.rewardsActive) {
			levelGoldMultipliers.addObject(new LevelGoldMultiplier().initWithType(Enums.LevelGoldMultiplierType.lgmMission, reward));
		}
		for (Gift gift : profile.giftManager.giftsActive) {
			if (Core.giftGameModes[gift.type.value] == Enums.GameMode.gmGlobal || Core.giftGameModes[gift.type.value] == gameMode) {
				levelGoldMultipliers.addObject(new LevelGoldMultiplier().initWithType(Enums.LevelGoldMultiplierType.lgmGift, gift));
			}
		}
		int goldMultiplier = 1;
		// Only positive values multiply; the gifts' entries are shown but add nothing. With a
		// difficulty factor of 2 and a 2x mission reward, 150 picked-up gold pays 150 * 4 = 600.
		for (LevelGoldMultiplier multiplier : levelGoldMultipliers) {
			if (multiplier.value > 0) {
				goldMultiplier *= multiplier.value;
			}
		}
		// Picked-up gold times the product above, paid in one sum.
		levelGold = level.goldEarned * goldMultiplier;
		profile.goldEarned(levelGold, currencySource);

		// The key and the tablet are kept only on a finish.
		levelKey = (finished && level.keyPickedUp);
		if (levelKey) {
			profile.keysEarned(1, currencySource);
		}
		levelTablet = (finished && level.tabletPickedUp ? profile.upgrades.acquireRandomTablet() : null);
		levelRelics = level.relicsPickedUp.count();
		// -1 marks the shape unlocked for good; relics are then no longer counted toward it.
		if (profile.fullArcPaddleShapeUnlockRelics != -1) {
			profile.fullArcPaddleShapeUnlockRelics += levelRelics;
		}

		// The level's record counts a finish; the game mode's and the global record take every
		// ended level's time, bricks, relics and streak
		LevelStatistics levelStatistics = profile.levelStatisticsOfGameMode(gameMode, level.difficulty, level.levelIndex);
		if (finished) {
			levelStatistics.levelFinished(true, goldMultiplier);
		}
		profile.levelStatisticsOfGameMode(gameMode, -1, -1).levelFinished(finished, goldMultiplier);
		profile.levelStatisticsOfGameMode(Enums.GameMode.gmGlobal, -1, -1).levelFinished(finished, goldMultiplier);
		// timesPlayed is read after levelFinished updated the level's record; levelFirstFinish
		// feeds the map's chamber animation on the way back.
		levelFirstFinish = (finished && levelStatistics.timesPlayed == 1);

		levelGroupGold = 0;
		levelGroupReset = false;
		LevelGroupProgress group = levelGroupOfLevel();
		// A group already complete is not advanced again. A finish moves it on, a failure sends it
		// back (levelGroupReset), and reaching levelCount pays the group's gold once.
		if (group != null && group.levelIndex < group.levelCount) {
			group.levelFinished(finished);
			levelGroupReset = !finished;
			if (group.levelIndex == group.levelCount) {
				levelGroupGold = group.rewardGoldAmount;
				profile.goldEarned(levelGroupGold, currencySource);
			}
		}

		// Gifts count the level, then the used-up ones go.
		profile.giftManager.levelFinished(finished);
		profile.giftManager.removeExhaustedGifts();
		// A mine run counts for the missions once it reached its target depth
		profile.missionManager.levelFinished(finished && level.isFinished());
		profile.levelFinished(finished);

		// The last ended level goes to the crash reports.
		FIRCrashlytics.crashlytics().setCustomValue(gameMode.value, "game.lastLevel.gameMode");
		FIRCrashlytics.crashlytics().setCustomValue(level.levelIndex, "game.lastLevel.levelIndex");
		FIRCrashlytics.crashlytics().setCustomValue(level.difficulty, "game.lastLevel.difficulty");
		FIRCrashlytics.crashlytics().setCustomValue(levelEndResult, "game.lastLevel.levelResult");
		FIRCrashlytics.crashlytics().setCustomValue(levelStatistics.timesPlayed, "game.lastLevel.timesPlayed");

		// true: the cloud copy is written as well, so a level's result reaches it at once.
		profile.saveToKVStoreAsWell(true);
		levelResultIteration = 0.0f;
	}

	/**
	 * The level group the running level advances (none for a random replay or a special level).
	 */
	private LevelGroupProgress levelGroupOfLevel() {
		// A random replay advances no group.
		return (levelInst.randomStarted ? null : profile.levelGroupProgressOfGameModeWithIndex(levelInst.gameMode, levelInst.difficulty, levelInst.levelIndex));
	}

	/**
	 * Whether playing the running level again takes a key (a special campaign level).
	 */
	private boolean levelTakesKey() {
		// Only special campaign levels cost a key; special tombs levels take none.
		return (levelInst.gameMode == Enums.GameMode.gmCampaign && levelInst.isSpecial());
	}

	private void spendKeyOfLevel() {
		if (levelTakesKey()) {
			profile.keysSpent(1, Enums.CurrencyTarget.ctCampaignLevel);
		}
	}

	/**
	 * The panels' buttons come once the count is done (or skipped). A finished level of an
	 * unfinished group can't be played again (the group has moved on), a special one only for a
	 * key.
	 */
	private void updateLevelEndControls() {
		boolean counted = (levelResultIteration >= 1.0f);
		boolean keyAvailable = (!levelTakesKey() || profile.currentKeyCount() >= 1);
		LevelGroupProgress group = levelGroupOfLevel();
		controls.get(Enums.ControlName.cnLevelFinishedSkip.value).visible = !counted;
		controls.get(Enums.ControlName.cnLevelFailedSkip.value).visible = !counted;
		controls.get(Enums.ControlName.cnLevelFinishedContinue.value).visible = counted;
		// Restart after a finish only for a special or random level or a level of a finished
		// group, and only with the key a special level takes.
		controls.get(Enums.ControlName.cnLevelFinishedRestart.value).visible = counted && keyAvailable && (group == null || group.levelIndex == group.levelCount);
		controls.get(Enums.ControlName.cnLevelFailedExit.value).visible = counted;
		// A failed level can always be played again, given the key.
		controls.get(Enums.ControlName.cnLevelFailedRestart.value).visible = counted && keyAvailable;
	}

	private void reviveLevel() {
		levelInst.reviveCount++;
		// reviveCount is raised before revive() runs.
		levelInst.revive();
		currentState.subState = Enums.GameSubState.gssNone;
	}

	/**
	 * Plays the level again from its start.
	 */
	private void restartLevel() {
		// The profile counts the restart before the level starts over.
		profile.levelRestarted();
		levelInst.restart();
		levelInst.resumeIterationMain(true);
		levelTouchActive = false;
		levelEndResult = 0;
		currentState.subState = Enums.GameSubState.gssNone;
	}

	/**
	 * Drops the level and its texture for the menu's, and goes back to the campaign (or tombs) map
	 * with the level's chamber showing how it ended (a random replay and the other game modes go
	 * back to the main menu).
	 */
	private void leaveLevel() {
		Enums.GameMode gameMode = levelInst.gameMode;
		int levelIndex = levelInst.levelIndex;
		// A random replay goes back to the main menu, not to the map.
		boolean toCampaignMap = (gameMode == Enums.GameMode.gmCampaign && !levelInst.randomStarted);

		// The level finishes first, then the profile drops it (gmCount marks none), then the
		// textures swap. menuElementsFrameGroup must move back to the menu texture, as the
		// controls draw from it.
		levelInst.finish();
		profile.setLevelInstWithGameMode(Enums.GameMode.gmCount, -1, -1, false, 0, false, 0);
		levelInst = null;
		gameData.unloadInGameTexture();
		gameData.loadMenuTexture();
		menuElementsFrameGroup = gameData.menuTexture.frameGroups.get(Core.menuFrameGroupMenuElements);

		if (toCampaignMap) {
			gameData.loadMenuTextureForGameMode(Enums.GameMode.gmCampaign);
			openCampaignSubMenu(gameData.campaignPageOfChamberIndex(levelIndex));
			CampaignMenuPage page = currentCampaignPage();
			// headway starts at the chamber's height on the page; chamberFinished or chamberFailed
			// may move it to where the map should show, and the page is then scrolled there.
			FloatRef headway = new FloatRef(page.positionOfChamber(levelIndex).y * page.drawScale);
			if (levelEndResult == 1) {
				page.chamberFinished(levelIndex, levelFirstFinish, headway);
			} else if (levelGroupReset) {
				page.chamberFailed(levelIndex, headway);
			}
			scrollCampaignPageTo(page, headway.value);
		} else if (gameMode == Enums.GameMode.gmTombs) {
			returnToTombsMap(levelIndex);
		} else {
			currentState.set(Enums.GameMainState.gsMainMenu, Enums.GameSubState.gssNone);
		}
		// What the level unlocked or paid shows on the menu it returns to
		updateMainMenuControls();
	}

	//--------------------------------------------------------------------------------------------
	// ProfileDelegate
	//--------------------------------------------------------------------------------------------

	/**
	 * Forwards the progress to Play Games while signed in: complete achievements are unlocked,
	 * partial ones get their percentage as steps (of 100).
	 */
	public void reportAchievement(final String achievementName, final float percentComplete) {
		if (!STMainActivity.instance.isSignedIn()) {
			return;
		}
		STMainActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Play Games is called on the UI thread, with the signed-in account.
				AchievementsClient achievements = Games.getAchievementsClient(STMainActivity.instance, STMainActivity.instance.googleSignInAccount);
				// Partial progress goes as steps of 100: 0.456 gives 45.
				if (percentComplete >= 1.0f) {
					achievements.unlock(achievementName);
				} else {
					achievements.setSteps(achievementName, (int) (percentComplete * 100.0f));
				}
			}
		});
	}

	//--------------------------------------------------------------------------------------------
	// LevelInstDelegate (the level flow fills these)
	//--------------------------------------------------------------------------------------------

	/**
	 * Opens the inventory over the running level, which waits under it (from the action bar's
	 * inventory button or an empty slot).
	 */
	public void displayInventory() {
		// false here and in cnInventoryBack, which resumes it.
		levelInst.pauseIterationMain(false);
		openInventory();
	}

	public float inventoryDisplayIteration() {
		return inventoryIteration;
	}

	/**
	 * A tombs challenge's description, tapped on before the level starts, over the level waiting
	 * under it; a challenge that has a difficulty (all but the logical one) shows the alert icon.
	 */
	public void displayChallengeDifficulty(boolean showDifficulty, String text) {
		messages.addObject(new Message().initWithIconIndex(showDifficulty ? Core.menuFrameMenuElementsImageAlert : Core.menuFrameMenuElementsImageUnknown, text));
		// Opened directly, as iterateByDelta opens queued messages only outside a level.
		currentState.subState = Enums.GameSubState.gssPopupMessage;
	}
}
