/*
 * Keeps one player's whole progress in memory and moves it to and from a tagged binary format.
 * initWithViewController sizes the arrays from enum counts and then calls reset, which fills
 * defaults and builds the per-level statistics and level-group progress entries keyed
 * "mode|difficulty|index"; loadFromData then lays blocks written by saveToData over those
 * defaults. Gameplay code reports events through methods such as goldEarned, levelFinished and
 * missionCompleted, which update counters, missions and achievement progress. Timer methods derive
 * gift, mine gold, launch bonus and gold discount state from stored timestamps. loadFromKVStore
 * merges a cloud copy by keeping the larger counter and the set flag, and saveToKVStoreAsWell
 * writes the result back.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.mine.MineLevelInst;
import com.evvitro.games.brickbreaker.game.core.mission.Mission;
import com.evvitro.games.brickbreaker.game.core.mission.MissionManager;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.core.BooleanRef;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.engine.user.STUserDataManager;
import com.evvitro.games.lib.faextension.FIRCrashlytics;
import com.evvitro.games.lib.gaiextension.GAI;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.Callback;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.GLKViewController;
import com.evvitro.games.lib.interop.NSBundle;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSDate;
import com.evvitro.games.lib.interop.NSDictionary;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.interop.NSNumber;
import com.evvitro.games.lib.interop.NSString;
import com.evvitro.games.lib.interop.NSTimeZone;
import com.evvitro.games.lib.interop.NSUbiquitousKeyValueStore;
import com.evvitro.games.lib.interop.NSUserDefaults;
import com.evvitro.games.lib.interop.ObjectRef;
import com.evvitro.games.lib.interop.dispatch_once_t;
import com.evvitro.games.lib.scene.SceneList;
import com.evvitro.games.lib.util.RandomEventGenerator;
import com.evvitro.games.lib.util.Util;
import com.evvitro.games.lib.util.VersionController;

import java.util.Locale;

/**
 * Besides the shared instance, loadFromKVStore builds temporary Profile objects only to parse
 * cloud data and compare it against this one.
 */
public class Profile {

	private static dispatch_once_t onceToken = new dispatch_once_t();
	private static ObjectRef<Profile> profileRef = null;
	
	/**
	 * Returns the holder created on the first call; its value stays null until
	 * initWithViewController stores the first profile built, and later profiles, such as the
	 * temporary one in loadFromKVStore, leave it unchanged.
	 */
	public static ObjectRef<Profile> sharedProfileRef() {
		F.dispatch_once(onceToken, new ExtendedRunnable<Object>() {
			@Override
			public void callback() {
				profileRef = new ObjectRef<>();
				profileRef.value = null;
			}

		});
		return profileRef;
	}
	/**
	 * Returns null when no profile has been initialized yet, so early callers must check the
	 * result.
	 */
	public static Profile sharedProfile() {
		return sharedProfileRef().value;
	}

	
	/**
	 * NSUserDefaults key used as a crash guard around parsing a saved level: it is set true and
	 * synchronized before parsing and set false afterwards, so if parsing never returns, the next
	 * load finds it still true and skips the saved level data instead of trying it again.
	 */
	static final String keyLastLevelLoadfailed = "LastLevelLoadFailed";
	
	/**
	 * Gold thresholds for the four gold achievements; goldEarned reports lifetime gold divided by
	 * each, so 25000 gold reports 0.5, 0.25, 0.1 and 0.05.
	 */
	static final int[] goldAmounts = new int[] {50000, 100000, 250000, 500000};
	/**
	 * Depth thresholds read by mineDepthReached at indices 0 to 3; a depth of 250 reports 2.5,
	 * 1.0, 0.5 and 0.25.
	 */
	static final int[] mineDepths = F.fillIntArray(4, true, new int[] {100, 250, 500, 1000});
	/**
	 * Wagon counts read by mineWagonDestroyed at indices 0 to 2 as divisors of the wagons
	 * destroyed in the current run.
	 */
	static int[] mineWagons = F.fillIntArray(3, true, new int[] {12, 18, 30});
	/**
	 * Indexed by paddle type minus ptFiery, so its order must follow the PaddleType values from
	 * ptFiery to ptOverload; paddleDischarged uses it to build achievement names.
	 */
	static final String[] paddleTypeNames = F.fillStringArray(Enums.PaddleType.ptOverload.getValue()-Enums.PaddleType.ptFiery.getValue()+1, true, new String[] {
		"Fiery",
		"Icy",
		"Lightning",
		"Overload"
	});
	/**
	 * Mission thresholds for five achievements; missionCompleted divides missionsCompletedInTotal
	 * by each, so 50 completed missions report 5, 2, 1, 0.5 and 0.2.
	 */
	static final int[] missionCounts = F.fillIntArray(5, true, new int[] {
		10,
		25,
		50,
		100,
		250
	});

	/**
	 * Must match the number of rows in the table below, since reset loops over exactly this many
	 * groups for each difficulty.
	 */
	private static final int campaignLevelGroupCount = 80;
	/**
	 * Rows are consumed in order by reset, which gives the levels of consecutive groups
	 * consecutive level indices: after the first five single-level rows, the row {2, 3, 2} covers
	 * levels 5 and 6. A ball count of 0, as in the {6, 0, 0} rows, makes the levels of that group
	 * carry group index -1 in their statistics.
	 */
	private static final int[][] campaignLevelGroups = F.fillIntArray2D(campaignLevelGroupCount, 3, false, new int[][] {
		// level count / ball count / action bar use count
		{1, 3, 0},{1, 3, 1},{1, 3, 1},{1, 3, 1},{1, 3, 1},
		{2, 3, 2},{1, 2, 1},{2, 3, 2},{2, 3, 2},{2, 2, 1},
		{3, 3, 2},{3, 3, 2},{1, 1, 0},{3, 3, 2},{6, 0, 0},

		{1, 2, 1},{2, 2, 2},{3, 3, 3},{2, 2, 2},{3, 2, 3},
		{4, 3, 3},{3, 2, 3},{2, 2, 2},{4, 3, 3},{6, 0, 0},

		{1, 2, 1},{3, 2, 2},{3, 2, 2},{2, 2, 1},{5, 3, 4},
		{3, 2, 2},{3, 2, 2},{4, 2, 2},{6, 0, 0},

		{1, 1, 1},{2, 2, 2},{4, 3, 3},{3, 2, 3},{3, 2, 2},
		{5, 3, 3},{2, 1, 1},{4, 2, 2},{6, 0, 0},

		{3, 2, 2},{1, 1, 1},{4, 2, 3},{2, 1, 1},{4, 2, 3},
		{3, 2, 2},{1, 1, 0},{3, 2, 2},{3, 1, 2},{6, 0, 0},

		{1, 1, 1},{2, 1, 1},{4, 2, 3},{3, 2, 2},{3, 1, 1},
		{3, 1, 1},{4, 1, 2},{4, 1, 2},{6, 0, 0},

		{1, 2, 0},{2, 2, 1},{4, 3, 2},{3, 2, 2},{3, 2, 1},
		{2, 2, 0},{5, 3, 3},{4, 2, 1},{6, 0, 0},

		{4, 3, 2},{2, 2, 1},{2, 2, 0},{4, 3, 2},{2, 1, 0},
		{5, 3, 2},{1, 1, 0},{4, 2, 1},{6, 0, 0}
	});
	
	/**
	 * Same row layout as the campaign table but used for difficulty 0 only; reset gives every
	 * tombs level its group index, including levels of groups whose action bar use count is 0.
	 */
	private static final int tombsLevelGroupCount = 86;
	private static int[][] tombsLevelGroups = F.fillIntArray2D(tombsLevelGroupCount, 3, false, new int[][] {
		// level count / ball count / action bar use count
		{3, 3, 2},{2, 3, 2},{1, 3, 0},{2, 3, 2},{3, 3, 3},{1, 3, 0},{3, 3, 3},{1, 3, 0},
		{3, 3, 2},{2, 3, 2},{1, 3, 0},{2, 3, 2},{3, 3, 3},{1, 3, 0},{2, 3, 2},{1, 3, 0},
		{3, 3, 2},{2, 3, 2},{2, 3, 2},{1, 3, 0},{4, 3, 3},{2, 3, 1},{2, 2, 2},{1, 3, 0},
		{1, 2, 1},{1, 3, 0},{3, 3, 2},{4, 3, 3},{2, 3, 2},{1, 3, 0},{3, 3, 2},{2, 2, 2},
		{1, 3, 0},{3, 3, 2},{2, 2, 2},{1, 3, 0},{4, 3, 4},{1, 3, 0},{2, 3, 1},{1, 3, 0},
		{4, 3, 3},{3, 3, 2},{1, 2, 0},{4, 3, 3},{3, 2, 2},{1, 2, 0},{4, 3, 4},{1, 2, 0},
		{2, 2, 1},{4, 3, 3},{1, 2, 0},{2, 2, 2},{1, 2, 0},{3, 2, 3},{2, 2, 2},{1, 2, 0},
		{3, 2, 2},{2, 2, 2},{3, 2, 3},{1, 2, 0},{3, 2, 3},{1, 2, 0},{2, 2, 1},{3, 3, 2},
		{1, 2, 0},{4, 3, 3},{3, 2, 1},{1, 2, 0},{4, 3, 4},{1, 2, 0},{2, 1, 2},{4, 3, 3},
		{1, 2, 0},{6, 3, 5},{1, 2, 0},{4, 3, 3},{1, 2, 0},{1, 1, 0},{1, 2, 0},{5, 3, 4},
		{4, 2, 3},{1, 2, 0},{5, 3, 5},{1, 1, 0},{5, 2, 4},{1, 1, 0}
	});

	/**
	 * View settings kept so setLevelInstWithGameMode can hand them to each new SceneFactory and
	 * loadFromKVStore can build its temporary profile with the same values.
	 */
	public GLKViewController viewController;
	public CGSize viewSize = new CGSize();
	public double viewHeightPadding;
	public boolean isHighDefinition;

	public ProfileDelegate delegate;
	public String version;
	/**
	 * lifeTimeElapsedTime measures from startTime; resume shifts startTime forward by each paused
	 * span so paused time is not counted.
	 */
	public double startTime;
	public double pauseTime;
	public boolean paused;

	public SceneList scenes;
	public LevelInst levelInst;
	/**
	 * Filled only from block 5 of device data and consumed, then cleared, by loadSavedLevelInst;
	 * while it is set, loadFromData keeps expired missions and saveToData writes it back out.
	 */
	public LevelInstContainer savedLevelInst;
	public boolean isLevelInstFinished;

	public Upgrades upgrades;
	public MissionManager missionManager;
	public GiftManager giftManager;

	/**
	 * Indexed by GameMode value; reset unlocks only gmCampaign, and loading or merging can open
	 * the others.
	 */
	public boolean[] gameModeUnlocked;
	public int campaignPackCount;
	/**
	 * One row per difficulty (3), each campaignPackCount long; updateCampaignPackCount grows all
	 * three rows together.
	 */
	public boolean[][] campaignPackRewardsClaimed;
	/**
	 * A single counter rather than a flag array; the cloud merge keeps the larger value.
	 */
	public int mineDepthRewardsClaimed;
	public int tombsPackCount;
	/**
	 * Pack 0 is marked purchased on reset and when the count first grows from 0; other packs start
	 * false.
	 */
	public boolean[] tombsPacksPurchased;
	public boolean[] tombsPackRewardsClaimed;

	public Enums.PaddleType paddleType = Enums.PaddleType.getItem(0);
	public Enums.PaddleShape paddleShape = Enums.PaddleShape.getItem(0);
	public Enums.BallType ballType = Enums.BallType.getItem(0);
	public boolean inventoryUnlocked;
	/**
	 * Items currently available are acquired minus sold minus used minus assigned; assigned is not
	 * saved and is rebuilt from the action bar when block 7 is read.
	 */
	public int[] inventoryItemsAcquired;
	public int[] inventoryItemsSold;
	public int[] inventoryItemsUsed;
	public int[] inventoryItemsAssigned;

	public int inventorySelectedItem;
	public int inventoryActionBarSize;
	public int inventoryActionBarItemCount;
	/**
	 * Holds inventoryActionBarSize slots with a powerup index each, -1 meaning empty;
	 * inventoryActionBarItemCount counts the non-empty slots and inventoryItemsAssigned counts
	 * them per powerup.
	 */
	public int[] inventoryActionBarItems;

	/**
	 * Each FixedPoint pairs the total amount in x with the number of transactions in y, indexed by
	 * CurrencySource or CurrencyTarget value.
	 */
	public FixedPoint[] goldEarnedBySource;
	public FixedPoint[] goldSpentByTarget;
	public int goldEarned;
	public int goldSpent;
	public FixedPoint[] keysEarnedBySource;
	public FixedPoint[] keysSpentByTarget;
	public int keysEarned;
	public int keysSpent;
	public FixedPoint[] energyDropletsEarnedBySource;
	public FixedPoint[] energyDropletsSpentByTarget;
	public int energyDropletsEarned;
	public int energyDropletsSpent;
	public int energyDropletsLost;

	public NSMutableDictionary<String, LevelStatistics> levelStatistics;
	public NSMutableDictionary<String, LevelGroupProgress> levelGroupProgresses;
	public int missionsCompletedInTotal;
	public int[] missionsCompletedByMissionType;
	public int[] missionsCompletedByObjectiveType;
	public int[] missionsCompletedByRewardType;
	public int giftsCollectedInTotal;
	public int fullArcPaddleShapeUnlockRelics;
	public int[] paddleDischargeTimes;
	
	/**
	 * Starts at -1 after reset, so the first next-day claim raises it to 0 and pays row 0 of the
	 * launch rewards.
	 */
	public int consecutiveLaunchCount;
	/**
	 * -1 means no launch day has been worked out yet; appLaunched fills it in once and
	 * claimLaunchBonus sets it back to -1.
	 */
	public int launchDay;
	public double lastLaunchTime;
	public double lastGiftCollect;
	public double lastMineGoldCollect;
	/**
	 * Countdowns, in finished levels, until the next key or tablet may be generated; generateKey
	 * and generateTablet act only when theirs is at 0.
	 */
	public int keyLevelsLeft;
	public int tabletLevelsLeft;
	public int revivesBoughtForGold;
	public int revivesBoughtByAd;
	/**
	 * 0 gives every open discount variation equal weight; 1 weights them by the Core discount
	 * tables. Chosen at random on reset and kept in device data.
	 */
	public int goldDiscountProbabilityDistributionType;
	public RandomEventGenerator goldDiscountGenerator;
	public double lastGoldDiscountLifeTime;
	public int lastGoldDiscountPlayTime;
	/**
	 * x = -1 means no discount is offered; otherwise x is the discount tier and y the variation
	 * number starting at 1, decoded from the generator's event.
	 */
	public FixedPoint currentGoldDiscount = new FixedPoint();
	
	public int lastPlayedTombsPack;
	
	/**
	 * Added to the reference time before day counts are taken for launch bonuses and gold
	 * discounts.
	 */
	public double timeZoneOffset;

	/**
	 * True while loadFromKVStore merges, which makes saveToKVStoreAsWell return at once.
	 */
	public boolean loading;

	/**
	 * Must run before any other instance method, since every array is allocated here; the
	 * dictionaries, managers and discount generator are also created before reset fills them.
	 */
	public Profile initWithViewController(GLKViewController viewController, CGSize viewSize, double viewHeightPadding, boolean isHighDefinition) {
		// Only the first profile initialized becomes the shared one.
		if (sharedProfileRef().value == null) {
			sharedProfileRef().value = this;
		}

		this.viewController = viewController;
		this.viewSize = viewSize.copy();
		this.viewHeightPadding = viewHeightPadding;
		this.isHighDefinition = isHighDefinition;

		// Initialize campaign packs data
		campaignPackCount = GameData.sharedGameData().campaignMenuPages != null ? GameData.sharedGameData().campaignMenuPages.count() - 1 : 0;
		// campaignPackCount, one less than the number of campaign menu pages or 0 without pages,
		// sizes each of the three reward rows; the tombs arrays follow the same rule.
		campaignPackRewardsClaimed = new boolean[3][];
		for (int difficulty = 0; difficulty < 3; difficulty++) {
			campaignPackRewardsClaimed[difficulty] = new boolean[campaignPackCount];
		}
		tombsPackCount = GameData.sharedGameData().tombsMenuPages != null ? GameData.sharedGameData().tombsMenuPages.count() - 1 : 0;
		tombsPacksPurchased = new boolean[tombsPackCount];
		tombsPackRewardsClaimed = new boolean[tombsPackCount];

		// Initialize inventory items
		inventoryItemsAcquired = new int[Enums.InventoryPowerupType.ipCount.getValue()];
		inventoryItemsSold = new int[Enums.InventoryPowerupType.ipCount.getValue()];
		inventoryItemsUsed = new int[Enums.InventoryPowerupType.ipCount.getValue()];
		inventoryItemsAssigned = new int[Enums.InventoryPowerupType.ipCount.getValue()];
		// The bar starts with one slot; updateInventoryActionBarSize later sizes it from the
		// action bar slots upgrade.
		inventoryActionBarSize = 1;
		inventoryActionBarItems = new int[inventoryActionBarSize];

		// Initialize upgrades, missions and gifts
		upgrades = new Upgrades().init();
		missionManager = new MissionManager().init();
		giftManager = new GiftManager().init();

		// Allocate per-currency source/target arrays
		gameModeUnlocked = new boolean[Enums.GameMode.gmCount.getValue()];
		// The FixedPoint entries stay null here and are created by reset, so the earn and spend
		// methods can only run after reset.
		goldEarnedBySource = new FixedPoint[Enums.CurrencySource.csCount.getValue()];
		goldSpentByTarget = new FixedPoint[Enums.CurrencyTarget.ctCount.getValue()];
		keysEarnedBySource = new FixedPoint[Enums.CurrencySource.csCount.getValue()];
		keysSpentByTarget = new FixedPoint[Enums.CurrencyTarget.ctCount.getValue()];
		energyDropletsEarnedBySource = new FixedPoint[Enums.CurrencySource.csCount.getValue()];
		energyDropletsSpentByTarget = new FixedPoint[Enums.CurrencyTarget.ctCount.getValue()];
		// Sized for one counter per paddle type from ptFiery to ptOverload.
		paddleDischargeTimes = F.mallocIntArray((Enums.PaddleType.ptOverload.getValue()-Enums.PaddleType.ptFiery.getValue()+1) * F.sizeof(F.typeNames._int));

		levelStatistics = new NSMutableDictionary<String, LevelStatistics>().init();
		levelGroupProgresses = new NSMutableDictionary<String, LevelGroupProgress>().init();
		missionsCompletedByMissionType = new int[Enums.MissionType.mtCount.getValue()];
		missionsCompletedByObjectiveType = new int[Enums.MissionObjectiveType.motCount.getValue()];
		missionsCompletedByRewardType = new int[Enums.MissionRewardType.mrtCount.getValue()];

		// Initialize gold discount generator
		int totalProbabilityCount = 0;
		// The generator's events list every discount variation of the six tiers in order. Each
		// event packs the tier into the upper bits and the variation number, starting at 1, into
		// the low 8 bits: tier 2, first variation gives (2 << 8) | 1 = 513.
		// resetGoldDiscountProbabilities walks the same order, so its running index addresses the
		// same event.
		for (int i = 0; i < 6; i++) {
			totalProbabilityCount += Core.purchasableGoldDiscountVariations[i];
		}

		int[] eventArray = new int[totalProbabilityCount];
		// Reused as the write index for the second pass and ends equal to the event count again,
		// which is then passed to the generator.
		totalProbabilityCount = 0;
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < Core.purchasableGoldDiscountVariations[i]; j++, totalProbabilityCount++) {
				eventArray[totalProbabilityCount] = (i << 8) | (j+1);
			}
		}
		goldDiscountGenerator = new RandomEventGenerator<Integer>().initWithEventCount(totalProbabilityCount, eventArray, null, false);

		// reset fills the freshly allocated arrays and dictionaries; without it the currency
		// entries stay null and the dictionaries empty.
		reset();
		return this;
	}
	
	/**
	 * Passes every array allocated in initWithViewController to F.free; the managers and
	 * dictionaries are not touched.
	 */
	public void dealloc() {
		for (int difficulty = 0; difficulty < 3; difficulty++) {
			F.free(campaignPackRewardsClaimed[difficulty]);
		}
		F.free(campaignPackRewardsClaimed);
		F.free(tombsPacksPurchased);
		F.free(tombsPackRewardsClaimed);

		F.free(inventoryItemsAcquired);
		F.free(inventoryItemsSold);
		F.free(inventoryItemsUsed);
		F.free(inventoryItemsAssigned);
		F.free(inventoryActionBarItems);

		F.free(goldEarnedBySource);
		F.free(goldSpentByTarget);
		F.free(keysEarnedBySource);
		F.free(keysSpentByTarget);
		F.free(energyDropletsEarnedBySource);
		F.free(energyDropletsSpentByTarget);
		F.free(paddleDischargeTimes);
		F.free(missionsCompletedByMissionType);
		F.free(missionsCompletedByObjectiveType);
		F.free(missionsCompletedByRewardType);
	}
	
	/**
	 * Copies unlock and pack flags into Crashlytics custom keys so crash reports show them; any
	 * exception is swallowed so a logging failure never reaches the caller.
	 */
	public void updateLoggedValues() {
		try {
			FIRCrashlytics.crashlytics().setCustomValue(Util.boolListToStr(gameModeUnlocked, Enums.GameMode.gmCount.getValue()),	"profile.gameModeUnlocked");
			for (int i = 0; i < 3; i++) {
				FIRCrashlytics.crashlytics().setCustomValue(Util.boolListToStr(campaignPackRewardsClaimed[i], campaignPackCount),	String.format(Locale.US, "profile.campaignPackRewardsClaimed_%d", i));
			}
			FIRCrashlytics.crashlytics().setCustomValue(mineDepthRewardsClaimed,		"profile.mineDepthRewardsClaimed");
			FIRCrashlytics.crashlytics().setCustomValue(Util.boolListToStr(tombsPacksPurchased, tombsPackCount),				"profile.tombsPacksPurchased");
			FIRCrashlytics.crashlytics().setCustomValue(Util.boolListToStr(tombsPackRewardsClaimed, tombsPackCount),				"profile.tombsPackRewardsClaimed");
			FIRCrashlytics.crashlytics().setCustomValue(inventoryUnlocked+"",			"profile.inventoryUnlocked");
		} catch (Exception e) {}
	}
	
	/**
	 * Only grows: a count at or below the current one returns false and changes nothing. When it
	 * grows, each difficulty row is passed to F.realloc for the new size and the new slots are set
	 * false; going from 5 to 7 packs clears indices 5 and 6 in all three rows.
	 */
	public boolean updateCampaignPackCount(int newPackCount) {
		int oldPackCount = campaignPackCount;
		if (newPackCount <= oldPackCount) {
			return false;
		}

		campaignPackCount = newPackCount;
		for (int difficulty = 0; difficulty < 3; difficulty++) {
			campaignPackRewardsClaimed[difficulty] = F.realloc(campaignPackRewardsClaimed[difficulty], campaignPackCount * F.sizeof(F.typeNames._boolean));
			for (int i = oldPackCount; i < campaignPackCount; i++) {
				campaignPackRewardsClaimed[difficulty][i] = false;
			}
		}
		return true;
	}
	
	/**
	 * Same growth-only rule as for campaign packs, but with one row per flag kind; a new slot at
	 * index 0 is marked purchased, which only happens when the old count was 0.
	 */
	public boolean updateTombsPackCount(int newPackCount) {
		int oldPackCount = tombsPackCount;
		if (newPackCount <= oldPackCount) {
			return false;
		} else {
			tombsPackCount = newPackCount;
		}

		tombsPacksPurchased = F.realloc(tombsPacksPurchased, tombsPackCount * F.sizeof(F.typeNames._boolean));
		tombsPackRewardsClaimed = F.realloc(tombsPackRewardsClaimed, tombsPackCount * F.sizeof(F.typeNames._boolean));
		for (int i = oldPackCount; i < tombsPackCount; i++) {
			tombsPacksPurchased[i] = (i == 0);
			tombsPackRewardsClaimed[i] = false;
		}
		return true;
	}
	
	/**
	 * The new size comes from the action bar slots upgrade. Slots from the current size up are set
	 * empty before the size is updated, so that assignment must stay last; in block 7 the saved
	 * size is stored first, so only slots beyond the saved ones are cleared.
	 */
	public void updateInventoryActionBarSize() {
		int newbarSize = upgrades.currentValueOfUpgrade(Enums.UpgradeType.utGeneralActionBarSlots);
		inventoryActionBarItems = F.realloc(inventoryActionBarItems, F.sizeof(F.typeNames._int) * newbarSize);
		for (int i = inventoryActionBarSize; i < newbarSize; i++) {
			inventoryActionBarItems[i] = -1;
		}
		inventoryActionBarSize = newbarSize;
	}
	
	/**
	 * While paused the clock is frozen at pauseTime: started at 1000 and paused at 1600, it
	 * reports 600 until resume.
	 */
	public double lifeTimeElapsedTime() {
		double time = (paused ? pauseTime : NSDate.timeIntervalSinceReferenceDate());
		return time - startTime;
	}
	
	public void pause() {
		pauseTime = NSDate.timeIntervalSinceReferenceDate();
		paused = true;
	}

	public void resume() {
		// Shifts startTime by the paused span so elapsed time continues where it stopped: start
		// 1000, paused at 1600, resumed at 2000 gives start 1400 and still 600 elapsed.
		// timeZoneOffset becomes 0 here, so later day counts use the unshifted reference time
		// until reset sets it again.
		double currentTime = NSDate.timeIntervalSinceReferenceDate();
		NSTimeZone.localTimeZone().secondsFromGMT();
		timeZoneOffset = 0f;
		startTime += currentTime - pauseTime;
		pauseTime = currentTime;
		paused = false;
	}
	
	/**
	 * Works out how many discount tiers are open and gives the rest zero weight. At least three
	 * tiers are open; each further tier opens while lifetime goldEarned reaches a fifth of that
	 * tier's purchasable gold amount, up to all six. With goldEarned 0 and a positive
	 * purchasableGoldAmounts[3], only tiers 0 to 2 are open.
	 */
	public void resetGoldDiscountProbabilities() {
		int rawLevel = 0;
		while (rawLevel < 3 || (rawLevel < 6 && goldEarned >= (Core.purchasableGoldAmounts[rawLevel] / 5))) {
			rawLevel++;
		}

		// index follows the same tier and variation order used to build the event array, so each
		// probability lands on the matching event.
		int index = 0;
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < Core.purchasableGoldDiscountVariations[i]; j++, index++) {
				float prob = 0f;
				if (i < rawLevel) {
					// Type 0 weights every open variation 1; type 1 multiplies the tier weight in
					// row 0 by the variation's own weight in row j+1.
					if (goldDiscountProbabilityDistributionType == 0) {
						prob = 1f;
					} else {
						prob = Core.purchasableGoldDiscounts[i][0][2] * Core.purchasableGoldDiscounts[i][j+1][2];
					}
				}
				goldDiscountGenerator.setProbability(prob, index);
			}
		}
	}

	/**
	 * The day count is taken between lastLaunchTime and now plus timeZoneOffset, with 86400 and
	 * 4*3600 passed to Util.timeDifferenceFromReference. Exactly one day gives the next streak day
	 * modulo 7, so a streak of 6 wraps to 0; more days give 0; the same day leaves -1. The value
	 * is cached until claimLaunchBonus sets it back to -1.
	 */
	public int appLaunched() {
		if (launchDay == -1) {
			int dayDifference = Util.timeDifferenceFromReference(lastLaunchTime, NSDate.timeIntervalSinceReferenceDate() + timeZoneOffset, 86400f, 4*3600f);
			if (dayDifference > 0) {
				launchDay = (dayDifference == 1? ((consecutiveLaunchCount + 1) % 7) : 0);
			}
		}
		return launchDay;
	}

	/**
	 * On a later day the streak grows when exactly one day passed and restarts at 0 otherwise; the
	 * reward row is the streak modulo 7, its gold scaled by the launch bonus gold upgrade and
	 * rounded, its keys paid as they are. A claim on the same day pays nothing, sets the streak to
	 * 0 and moves lastLaunchTime to now.
	 */
	public void claimLaunchBonus() {
		double currentTime = NSDate.timeIntervalSinceReferenceDate() + timeZoneOffset;
		int dayDifference = Util.timeDifferenceFromReference(lastLaunchTime, currentTime, 86400f, 4*3600f);
		if (dayDifference > 0) {
			if (dayDifference == 1) {
				consecutiveLaunchCount++;
			} else {
				consecutiveLaunchCount = 0;
			}
			lastLaunchTime = currentTime;

			goldEarned((int)M.roundf(Core.launchRewardAmounts[consecutiveLaunchCount % 7][0] * upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralLaunchBonusGold)), Enums.CurrencySource.csLaunchBonus);
			keysEarned(Core.launchRewardAmounts[consecutiveLaunchCount % 7][1], Enums.CurrencySource.csLaunchBonus);
			launchDay = -1;
			GAI.sendEventsToDefaultTrackerWithCategory("UI_Event", "Next_Day_Launch", new NSDictionary(new Object[] {
				"Consecutive_Launch_Count", NSNumber.numberWithInt(consecutiveLaunchCount),
				"Days_Since_Last_Launch", NSNumber.numberWithInt(dayDifference)
			}));

		} else {
			launchDay = -1;
			lastLaunchTime = currentTime;
			consecutiveLaunchCount = 0;
		}
	}
	
	/**
	 * -1 means a gift is available now, as set by unlockGift; otherwise it gives the seconds until
	 * 4 hours after the last collection, never below 0, or 10 seconds in DEV_MODE. reset places
	 * lastGiftCollect 3 hours 45 minutes before startTime, so the first gift is 15 minutes away.
	 */
	public double giftTimeLeft() {
		if (STAppConfig.DEV_MODE) {
			return lastGiftCollect != -1f ? M.MAX(lastGiftCollect + 10f - NSDate.timeIntervalSinceReferenceDate(), 0f) : -1f;
		} else {
			return lastGiftCollect != -1f ? M.MAX(lastGiftCollect + 4 * 3600f - NSDate.timeIntervalSinceReferenceDate(), 0f) : -1f;
		}
	}

	public void unlockGift() {
		lastGiftCollect = -1;
	}

	/**
	 * Starts the next 4-hour wait and counts the gift; the cloud merge keeps the larger gift
	 * total.
	 */
	public void collectGift() {
		giftsCollectedInTotal++;
		lastGiftCollect = NSDate.timeIntervalSinceReferenceDate();
	}

	/**
	 * Reads the global mine statistics (difficulty and level -1), created on demand; a best depth
	 * of 1234 gives level 12, and any depth from 2000 up gives 20.
	 */
	public int currentMineDepthRewardLevelAvailable() {
		LevelStatistics globalStatistics = levelStatisticsOfGameMode(Enums.GameMode.gmMine, -1, -1);
		return M.MIN(globalStatistics.bestMineDepth / 100, 20);
	}

	/**
	 * Gold fills linearly over 12 hours up to the wagon capacity upgrade and stops there: capacity
	 * 600 after 3 hours gives 150. reset backdates lastMineGoldCollect by 12 hours, so a fresh
	 * profile starts with a full wagon.
	 */
	public int currentMineGoldAmount() {
		double ratio = M.MIN((NSDate.timeIntervalSinceReferenceDate() - lastMineGoldCollect) / (12 * 3600.0), 1.0);
		return (int)M.floor(ratio * upgrades.currentValueOfUpgrade(Enums.UpgradeType.utGeneralWagonGoldCapacity));
	}

	public double fullMineGoldTimeLeft() {
		return M.MAX(lastMineGoldCollect + 12 * 3600f - NSDate.timeIntervalSinceReferenceDate(), 0f);
	}

	/**
	 * Pays what currentMineGoldAmount would show, then moves the timestamp. A full wagon restarts
	 * from now. Otherwise it advances by exactly the time that produced the paid gold, keeping the
	 * fraction toward the next coin: with capacity 600 a coin takes 72 seconds, so paying 150
	 * moves it 10800 seconds forward. The second bound keeps it no earlier than one coin's time
	 * minus 10 seconds before now.
	 */
	public void collectMineGold() {
		double currentTime = NSDate.timeIntervalSinceReferenceDate();
		int maxAmount = upgrades.currentValueOfUpgrade(Enums.UpgradeType.utGeneralWagonGoldCapacity);
		double ratio = M.MIN((currentTime - lastMineGoldCollect) / (12 * 3600.0), 1.0);
		int collectedAmount = (int)M.floor(ratio * maxAmount);
		goldEarned(collectedAmount, Enums.CurrencySource.csMineGold);

		lastMineGoldCollect = (collectedAmount == maxAmount ? currentTime : M.MAX(
				lastMineGoldCollect + (collectedAmount * 12 * 3600.0 / maxAmount),
				currentTime - (12 * 3600.0) / maxAmount + 10.0
			));
	}

	/**
	 * Expects maxAmount to already include the increase and rescales the timestamp so the stored
	 * gold stays the same: capacity 400 half full holds 200; after +100 the ratio becomes 0.4 of
	 * 500, still 200.
	 */
	public void mineGoldCapacityIncreasedBy(int increaseAmount) {
		double currentTime = NSDate.timeIntervalSinceReferenceDate();
		int maxAmount = upgrades.currentValueOfUpgrade(Enums.UpgradeType.utGeneralWagonGoldCapacity);
		double ratio = M.MIN((currentTime - lastMineGoldCollect) / (12 * 3600.0), 1.0);
		lastMineGoldCollect = currentTime - ratio * (maxAmount - increaseAmount) / maxAmount * 12 * 3600.0;
	}

	/**
	 * forUsed leaves assigned items in the count, since items on the action bar can still be used.
	 * A negative count is repaired by clamping sold, used and assigned at 0 and raising acquired
	 * to their sum, which makes the full count 0; an out-of-range index lands in the catch and
	 * gives 0.
	 */
	public int currentInventoryItemCountOfIndex(int powerupIndex, boolean forUsed) {
		try {
			int currentCount = 0;
			if (forUsed) {
				currentCount = inventoryItemsAcquired[powerupIndex] - inventoryItemsSold[powerupIndex] - inventoryItemsUsed[powerupIndex];
			} else {
				currentCount = inventoryItemsAcquired[powerupIndex] - inventoryItemsSold[powerupIndex] - inventoryItemsUsed[powerupIndex] - inventoryItemsAssigned[powerupIndex];
			}
			if (currentCount < 0) {
				inventoryItemsSold[powerupIndex] = Math.max(0, inventoryItemsSold[powerupIndex]);
				inventoryItemsUsed[powerupIndex] = Math.max(0, inventoryItemsUsed[powerupIndex]);
				inventoryItemsAssigned[powerupIndex] = Math.max(0, inventoryItemsAssigned[powerupIndex]);
				inventoryItemsAcquired[powerupIndex] = inventoryItemsSold[powerupIndex] + inventoryItemsUsed[powerupIndex] + inventoryItemsAssigned[powerupIndex];
				return 0;
			}
			return currentCount;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Keeps the per-powerup assigned counts and the bar item count in step with the slots:
	 * replacing powerup 2 by 3 lowers assigned[2], raises assigned[3] and leaves the item count
	 * unchanged; -1 clears a slot. barIndex must be below inventoryActionBarSize.
	 */
	public void setInventoryActionBarItem(int newItem, int barIndex) {
		int currentItem = inventoryActionBarItems[barIndex];
		if (currentItem != -1) {
			inventoryItemsAssigned[currentItem]--;
			inventoryActionBarItemCount--;
		}

		inventoryActionBarItems[barIndex] = newItem;

		if (newItem != -1) {
			inventoryItemsAssigned[newItem]++;
			inventoryActionBarItemCount++;
		}
	}
	
	public int totalInventoryItemsUsed() {
		int result = 0;
		for (int i = 0; i < Enums.InventoryPowerupType.ipCount.getValue(); i++) {
			result += inventoryItemsUsed[i];
		}
		return result;
	}

	public int currentGoldAmount() {
		return goldEarned - goldSpent;
	}

	/**
	 * Amounts of 0 or below are ignored. Lifetime earnings, not the balance, drive the upgrade
	 * summaries, missions, achievements and discount tiers, so resetGoldDiscountProbabilities runs
	 * after the total is raised.
	 */
	public void goldEarned(int amount, Enums.CurrencySource currencySource) {
		if (amount > 0) {
			goldEarnedBySource[currencySource.getValue()].x += amount;
			goldEarnedBySource[currencySource.getValue()].y++;
			goldEarned += amount;

			upgrades.calculateSummariesAndResetNew(false);
			missionManager.goldEarned(amount);
			resetGoldDiscountProbabilities();

			for (int i = 0; i < 4; i++) {
				reportAchievement(String.format(Locale.US, "%s_AccumulateGold_%d", "AncientBricks", i+1), ((float)goldEarned)/goldAmounts[i]);
			}
		}
	}

	/**
	 * Refreshes the upgrade summaries because the balance changed; spending feeds no missions or
	 * achievements, only an analytics event carrying the target's name.
	 */
	public void goldSpent(int amount, Enums.CurrencyTarget currencyTarget) {
		if (amount > 0) {
			goldSpentByTarget[currencyTarget.getValue()].x += amount;
			goldSpentByTarget[currencyTarget.getValue()].y++;
			goldSpent += amount;
			upgrades.calculateSummariesAndResetNew(false);

			GAI.sendEventsToDefaultTrackerWithCategory("Game_Event", "Gold_Spent", new Object[] {
				Core.currencyTargetNames[currencyTarget.getValue()],
				NSNumber.numberWithInt(amount)
			});

		}
	}

	public int currentKeyCount() {
		return keysEarned - keysSpent;
	}

	/**
	 * Keys earned feed missions and send an analytics event; keysSpent sends the event alone.
	 */
	public void keysEarned(int amount, Enums.CurrencySource currencySource) {
		if (amount > 0) {
			keysEarnedBySource[currencySource.getValue()].x += amount;
			keysEarnedBySource[currencySource.getValue()].y++;
			keysEarned += amount;

			missionManager.keysEarned(amount);

			GAI.sendEventsToDefaultTrackerWithCategory("Game_Event", "Keys_Earned", new Object[] {
				Core.currencySourceNames[currencySource.getValue()],
				NSNumber.numberWithInt(amount)
			});

		}
	}

	public void keysSpent(int amount, Enums.CurrencyTarget currencyTarget) {
		if (amount > 0) {
			keysSpentByTarget[currencyTarget.getValue()].x += amount;
			keysSpentByTarget[currencyTarget.getValue()].y++;
			keysSpent += amount;

			GAI.sendEventsToDefaultTrackerWithCategory("Game_Event", "Keys_Spent", new Object[] {
				Core.currencyTargetNames[currencyTarget.getValue()],
				NSNumber.numberWithInt(amount)
			});

		}
	}

	public int currentEnergyDropletCount() {
		return energyDropletsEarned - energyDropletsSpent;
	}

	/**
	 * Droplet earnings feed missions but send no analytics event.
	 */
	public void energyDropletsEarned(int amount, Enums.CurrencySource currencySource) {
		if (amount > 0) {
			energyDropletsEarnedBySource[currencySource.getValue()].x += amount;
			energyDropletsEarnedBySource[currencySource.getValue()].y++;
			energyDropletsEarned += amount;

			missionManager.energyDropletsEarned(amount);
		}
	}

	public void energyDropletsSpent(int amount, Enums.CurrencyTarget currencyTarget) {
		if (amount > 0) {
			energyDropletsSpentByTarget[currencyTarget.getValue()].x += amount;
			energyDropletsSpentByTarget[currencyTarget.getValue()].y++;
			energyDropletsSpent += amount;
		}
	}

	/**
	 * Returns false while the countdown runs. Otherwise it starts a new one of (r % 40 + 35) / 10
	 * truncated, r being F.arc4random(), or r % 30 with the increased key drop rate tablet; for a
	 * non-negative r that is 3 to 7 levels, or 3 to 6 with the tablet.
	 */
	public boolean generateKey() {
		if (keyLevelsLeft > 0) {
			return false;
		} else {
			keyLevelsLeft = (int)M.truncf((F.arc4random() % (upgrades.isTabletAcquired(Enums.TabletType.ttIncreasedKeyDropRate) ? 30 : 40) + 35) / 10f);
			return true;
		}
	}
	
	/**
	 * Also refuses once every tablet is acquired; a new countdown is r % 31 + 20, so 20 to 50
	 * levels for a non-negative r.
	 */
	public boolean generateTablet() {
		if ((tabletLevelsLeft > 0) || (upgrades.acquiredTabletCount == Enums.TabletType.ttCount.getValue())) {
			return false;
		} else {
			tabletLevelsLeft = F.arc4random() % 31 + 20;
			return true;
		}
	}

	/**
	 * Rises by one step per revive already taken in the level: campaign on difficulty 2 after one
	 * revive costs (2 + 1 + 1) * 1000 = 4000, while mine steps are 2500 and other modes 1000.
	 */
	public int costOfRevive() {
		if (levelInst.gameMode == Enums.GameMode.gmCampaign) {
			return (levelInst.difficulty + 1 + levelInst.reviveCount) * 1000;

		} else if (levelInst.gameMode == Enums.GameMode.gmMine) {
			return (1 + levelInst.reviveCount) * 2500;

		} else {
			return (1 + levelInst.reviveCount) * 1000;
		}
	}

	/**
	 * In the mine no revive is offered after the paddle is destroyed, or while the mine has never
	 * been played (timesPlayed at difficulty -1, level 0) and the run's depth is still below
	 * MineLevelInst.defaultFinishDepthBase().
	 */
	public boolean isRevivePossible() {
		if (goldEarned < costOfRevive()) {
			return false;
		}
		if (levelInst.gameMode == Enums.GameMode.gmMine) {
			if (levelInst.isPaddleDestroyed() || ((levelStatisticsOfGameMode(Enums.GameMode.gmMine, -1, 0).timesPlayed <= 0) && (((MineLevelInst)levelInst).depth() < MineLevelInst.defaultFinishDepthBase()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A new discount needs the old one gone, at least 7 days since the last one by the same day
	 * count as the launch bonus, and at least 3 hours of total play time since. On success both
	 * marks are updated and the event is split back: 513 becomes tier 2, variation 1.
	 */
	public boolean generateGoldDiscount() {
		if (currentGoldDiscountTimeLeftRemoveIfElapsed(true) > 0) {
			return false;
		} else {
			double currentTime = NSDate.timeIntervalSinceReferenceDate() + timeZoneOffset;
			double currentPlayTime = levelStatisticsOfGameMode(Enums.GameMode.gmGlobal, -1, -1).totalTime;
			int dayDifference = Util.timeDifferenceFromReference(lastGoldDiscountLifeTime, currentTime, 86400f, 4*3600f);
			int hourDifference = (int)((currentPlayTime - lastGoldDiscountPlayTime)/3600f);
			if (dayDifference < 7 || hourDifference < 3) {
				return false;
			} else {
				lastGoldDiscountLifeTime = currentTime;
				lastGoldDiscountPlayTime = (int)currentPlayTime;
				int discount = goldDiscountGenerator.randomEvent();
				currentGoldDiscount = Util.FixedPointMakeNew(discount >> 8, discount & 255);
				return true;
			}
		}
	}

	/**
	 * x = -1 is the marker for no discount that the other discount methods test.
	 */
	public void removeGoldDiscount() {
		currentGoldDiscount = Util.FixedPointMakeNew(-1, -1);
	}

	/**
	 * A discount lasts 86400 seconds from lastGoldDiscountLifeTime. Returns 0 when there is none
	 * or it has run out, and only in the latter case clears it when asked.
	 */
	public double currentGoldDiscountTimeLeftRemoveIfElapsed(boolean removeIfElapsed) {
		if (currentGoldDiscount.x != -1) {
			double timeLeft = (lastGoldDiscountLifeTime + 86400) - (NSDate.timeIntervalSinceReferenceDate() + timeZoneOffset);
			if (timeLeft > 0) {
				return timeLeft;
			}
			if (removeIfElapsed) {
				removeGoldDiscount();
			}
		}
		return 0;
	}
	
	/**
	 * Never returns null: a missing key gets a new entry with group index -1 that is stored, which
	 * is how global entries such as difficulty -1 and level -1 come into being.
	 */
	public LevelStatistics levelStatisticsOfGameMode(Enums.GameMode gameMode, int difficulty, int levelIndex) {
		String key = String.format(Locale.US, "%s|%d|%d", Core.gameModeNames[gameMode.getValue()], difficulty, levelIndex);
		LevelStatistics levelStatistics = this.levelStatistics.get(key);
		if (levelStatistics == null) {
			levelStatistics = new LevelStatistics().initWithGameMode(gameMode, difficulty, levelIndex, -1);
			this.levelStatistics.setObject(levelStatistics, key);
		}
		return levelStatistics;
	}

	/**
	 * Unlike the statistics lookup this creates nothing, so null means no such group.
	 */
	public LevelGroupProgress levelGroupProgressOfGameModeWithGroupIndex(Enums.GameMode gameMode, int difficulty, int levelGroupIndex) {
		String key = String.format(Locale.US, "%s|%d|%d", Core.gameModeNames[gameMode.getValue()], difficulty, levelGroupIndex);
		return levelGroupProgresses.get(key);
	}

	/**
	 * Levels whose statistics carry group -1, such as those in campaign groups with ball count 0,
	 * give null.
	 */
	public LevelGroupProgress levelGroupProgressOfGameModeWithIndex(Enums.GameMode gameMode, int difficulty, int levelIndex) {
		LevelStatistics levelStatistics = levelStatisticsOfGameMode(gameMode, difficulty, levelIndex);
		return levelStatistics.levelGroupIndex != -1 ? levelGroupProgressOfGameModeWithGroupIndex(gameMode, difficulty, levelStatistics.levelGroupIndex) : null;
	}

	public void setLevelInstWithGameMode(Enums.GameMode gameMode, int difficulty, int levelIndex, boolean isSpecialMode, int minBallCount, boolean actionBarIsEnabled, int actionBarUseCount) {
		// This reloads only when something changed. A change means one of four things: switching
		// between having and not having a level (gmCount asks for none), a different game mode, a
		// different difficulty, or a different index. Repeating the same request does nothing.
		boolean resettingLevelInst = (
				(gameMode == Enums.GameMode.gmCount) == (levelInst != null) ||
				gameMode != (levelInst != null ? levelInst.gameMode : Enums.GameMode.gmCount) ||
				difficulty != (levelInst != null ? levelInst.difficulty : -1) || 
				levelIndex != (levelInst != null ? levelInst.levelIndex : -1));
		if (!resettingLevelInst) {
			return;
		}

		// The scene list is rebuilt only when the game mode changes; a new level in the same mode
		// reuses it. Texture unloading is prepared on the old list before the new one is read from
		// the bundle, and loading is prepared on the new one.
		Enums.GameMode currentGameMode = (levelInst != null ? levelInst.gameMode : Enums.GameMode.gmCount);
		if (currentGameMode != gameMode) {
			if (scenes != null) {
				scenes.texture.texture.prepareUnloadTextureImages();
			}
			if (gameMode != Enums.GameMode.gmCount) {
				NSData data = NSData.dataWithContentsOfFile(NSBundle.mainBundle().pathForResource(String.format("%s/%s", "GameResources", Core.gameModeScenes[gameMode.getValue()]), null));
				scenes = new SceneList().initFromData(data, new SceneFactory().initWithViewController(viewController, viewSize, viewHeightPadding, gameMode), gameMode == Enums.GameMode.gmMine);
			} else {
				scenes = null;
			}
			if (scenes != null) {
				scenes.texture.texture.prepareLoadTextureImages();
			}
		}

		// The old level is destroyed even when the scene list is kept.
		if (levelInst != null) {
			levelInst.destroy();
			levelInst = null;
		}

		if (gameMode != Enums.GameMode.gmCount) {
			// Crashlytics keys about the last level are cleared before a new level starts.
			FIRCrashlytics.crashlytics().clearCustomValue("game.lastLevel.gameMode");
			FIRCrashlytics.crashlytics().clearCustomValue("game.lastLevel.levelIndex");
			FIRCrashlytics.crashlytics().clearCustomValue("game.lastLevel.difficulty");
			FIRCrashlytics.crashlytics().clearCustomValue("game.lastLevel.levelResult");
			FIRCrashlytics.crashlytics().clearCustomValue("game.lastLevel.timesPlayed");
			
			((SceneFactory)scenes.factory).difficulty = difficulty;
			((SceneFactory)scenes.factory).isSpecial = isSpecialMode;
			((SceneFactory)scenes.factory).ballCount = minBallCount;
			((SceneFactory)scenes.factory).actionBarIsEnabled = actionBarIsEnabled;
			((SceneFactory)scenes.factory).actionBarUseCount = actionBarUseCount;
			// The factory fields set just above must come before sceneAtIndex so the level built
			// here picks up difficulty, special mode, balls and action bar settings. scenes is
			// non-null here because a mode other than gmCount either kept the list of the same
			// mode or built a new one.
			levelInst = (LevelInst)scenes.sceneAtIndex(levelIndex);
		}
		// With gmCount the list is null and this is skipped; otherwise the ball count is stored
		// again after the level was built.
		if (scenes != null) {
			((SceneFactory)scenes.factory).ballCount = minBallCount;
		}
		// A reloaded level starts unfinished.
		isLevelInstFinished = false;
	}
	
	/**
	 * Requires savedLevelInst to be set. The level is rebuilt from its mode and settings in any
	 * case, but the saved level data is applied only when it was written under the current version
	 * string and the crash guard is clear; the guard is set and synchronized first, so a crash
	 * inside the level's loadFromData leaves it true and the next attempt starts the level fresh.
	 */
	public void loadSavedLevelInst() {
		NSUserDefaults userDefaults = NSUserDefaults.standardUserDefaults();

		setLevelInstWithGameMode(savedLevelInst.gameMode, savedLevelInst.difficulty, savedLevelInst.levelIndex, savedLevelInst.isSpecial, savedLevelInst.ballCount, savedLevelInst.actionBarIsEnabled, savedLevelInst.actionBarUseCount);
		levelInst.randomStarted = savedLevelInst.randomStarted;
		if (savedLevelInst.version.equals(VersionController.currentVersion().version) && !userDefaults.boolForKey(keyLastLevelLoadfailed)) {
			userDefaults.setBool(true, keyLastLevelLoadfailed);
			userDefaults.synchronizeNow();
			IntRef position = new IntRef();
			D.pushFlagAndOff("nsdata-enabled");
			levelInst.loadFromData(savedLevelInst.levelData, position);
			D.popFlag("nsdata-enabled");
		}

		// Reached after a finished parse or a skipped one, so the guard is cleared and the
		// container is consumed either way.
		userDefaults.setBool(false, keyLastLevelLoadfailed);
		userDefaults.synchronizeNow();
		savedLevelInst = null;
	}

	
	/**
	 * Without a delegate the progress is dropped; values above 1 are passed on unchanged.
	 */
	public void reportAchievement(String achievementName, float percentComplete) {
		if (delegate != null) {
			delegate.reportAchievement(achievementName, percentComplete);
		}
	}

	/**
	 * Mine runs count one level per 240 seconds played, at least 1: 600 seconds counts as 2.
	 * Winning runs the countdowns down; losing a level that held a key or tablet restarts that
	 * countdown at 2 to 4 or 4 to 8 levels for a non-negative random value.
	 */
	public void levelFinished(boolean levelResult) {
		isLevelInstFinished = true;

		int levelIncrease = (levelInst.gameMode == Enums.GameMode.gmMine ? M.MAX((int)M.truncf(levelInst.elapsedTime() / 240f), 1) : 1);
		if (levelResult && keyLevelsLeft > 0) {
			keyLevelsLeft = M.MAX(keyLevelsLeft - levelIncrease, 0);
		} else if (!levelResult && levelInst.hadKey()) {
			keyLevelsLeft = 2 + (F.arc4random() % 3);
		}

		if (levelResult && tabletLevelsLeft > 0) {
			tabletLevelsLeft = M.MAX(tabletLevelsLeft - levelIncrease, 0);
		} else if (!levelResult && levelInst.hadTablet()) {
			tabletLevelsLeft = 4 + (F.arc4random() % 5);
		}
		
		// Unlocks follow only from wins. The else chain grants at most one per call: campaign
		// difficulty 0 level 9 opens the mine, level 23 opens tombs, and tombs level 0 opens the
		// inventory.
		if (!levelResult) {
			return;
		}

		if (!gameModeUnlocked[Enums.GameMode.gmMine.getValue()] && levelInst.gameMode == Enums.GameMode.gmCampaign && levelInst.difficulty == 0 && levelInst.levelIndex == 9) {
			gameModeUnlocked[Enums.GameMode.gmMine.getValue()] = true;
		} else if (!gameModeUnlocked[Enums.GameMode.gmTombs.getValue()] && levelInst.gameMode == Enums.GameMode.gmCampaign && levelInst.difficulty == 0 && levelInst.levelIndex == 23) {
			gameModeUnlocked[Enums.GameMode.gmTombs.getValue()] = true;
		} else if (!inventoryUnlocked && levelInst.gameMode == Enums.GameMode.gmTombs && levelInst.levelIndex == 0) {
			inventoryUnlocked = true;
		}
	}

	/**
	 * Lets the same level instance be played again without a reload.
	 */
	public void levelRestarted() {
		isLevelInstFinished = false;
	}

	public void mineDepthReached(int currentDepth) {
		for (int i = 0; i < 4; i++) {
			reportAchievement(String.format(Locale.US, "%s_ReachMineDepth_%d", "AncientBricks", i+1), ((float)currentDepth)/mineDepths[i]);
		}
	}

	/**
	 * Casts levelInst to MineLevelInst, so it suits only the mine mode; progress is wagons
	 * destroyed in this run over each threshold.
	 */
	public void mineWagonDestroyed() {
		for (int i = 0; i < 3; i++) {
			reportAchievement(NSString.stringWithFormat("%s_DestroyMineWagonsInOneRun_%d", "AncientBricks", i+1), (float)((MineLevelInst)levelInst).wagonsDestroyed/mineWagons[i]);
		}
	}

	/**
	 * paddleType must lie between ptFiery and ptOverload, since that difference indexes both the
	 * counter and the name; 100 discharges give progress 1.
	 */
	public void paddleDischarged() {
		paddleDischargeTimes[paddleType.getValue()-Enums.PaddleType.ptFiery.getValue()]++;
		reportAchievement(String.format(Locale.US, "%s_DischargePaddle%s_1", "AncientBricks", paddleTypeNames[paddleType.getValue()-Enums.PaddleType.ptFiery.getValue()]), paddleDischargeTimes[paddleType.getValue()-Enums.PaddleType.ptFiery.getValue()] / 100f);
	}

	/**
	 * Types at or beyond mtCount are counted as daily. Counters are raised before achievements are
	 * reported, and daily and weekly missions then get timeElapsed.
	 */
	public void missionCompleted(Mission mission) {
		Enums.MissionType missionType = (mission.type.getValue() < Enums.MissionType.mtCount.getValue() ? mission.type : Enums.MissionType.mtDaily);

		missionsCompletedInTotal++;
		missionsCompletedByMissionType[missionType.getValue()]++;
		missionsCompletedByObjectiveType[mission.objectiveType.getValue()]++;
		missionsCompletedByRewardType[mission.reward.type.getValue()]++;

		for (int i = 0; i < 5; i++) {
			reportAchievement(String.format(Locale.US, "%s_CompleteMissions_%d", "AncientBricks", i+1), ((float)missionsCompletedInTotal)/missionCounts[i]);
		}

		if (missionType == Enums.MissionType.mtDaily || missionType == Enums.MissionType.mtWeekly) {
			mission.timeElapsed();
		}
	}

	/**
	 * Returns the profile to a new-player state but keeps array sizes, pack counts and the action
	 * bar size; it relies on initWithViewController having allocated everything first.
	 */
	public void reset() {
		version = VersionController.currentVersion().version;

		// startTime and pauseTime start equal with paused true, so elapsed time stays 0 until
		// resume.
		timeZoneOffset = (float)NSTimeZone.localTimeZone().secondsFromGMT();
		startTime = pauseTime = NSDate.timeIntervalSinceReferenceDate();
		paused = true;

		scenes = null;
		levelInst = null;
		savedLevelInst = null;

		// Clear profile dictionaries
		levelStatistics.removeAllObjects();
		// Statistics and group progress are rebuilt below from the level group tables, so every
		// campaign and tombs level has an entry before saved data is laid over it.
		levelGroupProgresses.removeAllObjects();

		// Create Level Group Progresses and Level Statistics
		// Campaign Data
		for (int difficulty = 0; difficulty < 3; difficulty++) {
			// Level indices restart at 0 for each difficulty and run on across groups; each group
			// stores the index of its first level. The group reward is round(levels * (1/balls +
			// 1) * 2.5) * 25 * (difficulty + 1): {2, 3, 2} gives round(6.67) = 7, so 175 gold on
			// difficulty 0 and 350 on difficulty 1. On difficulty 0 the first 15 groups get action
			// bar use count -1.
			int levelIndex = 0;
			for (int groupIndex = 0; groupIndex < campaignLevelGroupCount; groupIndex++) {
				levelGroupProgresses.setObject(new LevelGroupProgress().initWithGameMode(Enums.GameMode.gmCampaign, difficulty, groupIndex, campaignLevelGroups[groupIndex][0], campaignLevelGroups[groupIndex][1], (difficulty <= 0 && groupIndex <= 14) ? -1 : campaignLevelGroups[groupIndex][2],
						(int)(M.roundf(campaignLevelGroups[groupIndex][0] * (1f / campaignLevelGroups[groupIndex][1] + 1f) * 2.5f) * 25f * (difficulty + 1)), levelIndex), String.format(Locale.US, "%s|%d|%d", Core.gameModeNames[Enums.GameMode.gmCampaign.getValue()], difficulty, groupIndex));
				for (int j = 0; j < campaignLevelGroups[groupIndex][0]; j++, levelIndex++) {
					levelStatistics.setObject(new LevelStatistics().initWithGameMode(Enums.GameMode.gmCampaign, difficulty, levelIndex, (campaignLevelGroups[groupIndex][1] > 0? groupIndex : -1)), String.format(Locale.US, "%s|%d|%d", Core.gameModeNames[Enums.GameMode.gmCampaign.getValue()], difficulty, levelIndex));
				}
			}
		}
		// Tombs Data
		for (int levelGroupIndex = 0, levelIndex = 0; levelGroupIndex < tombsLevelGroupCount; levelGroupIndex++) {
			// Tombs rewards are round(levels * (1 / (balls + uses * 0.5) + 1) * 2.5) * 100: {3, 3,
			// 2} gives round(9.375) = 9, so 900, and {1, 3, 0} gives round(3.33) = 3, so 300.
			levelGroupProgresses.setObject(new LevelGroupProgress().initWithGameMode(Enums.GameMode.gmTombs, 0, levelGroupIndex, tombsLevelGroups[levelGroupIndex][0], tombsLevelGroups[levelGroupIndex][1], tombsLevelGroups[levelGroupIndex][2], (int)(M.roundf(tombsLevelGroups[levelGroupIndex][0] * (1f / (tombsLevelGroups[levelGroupIndex][1] + tombsLevelGroups[levelGroupIndex][2] * 0.5f) + 1f) * 2.5f) * 100f), levelIndex),String.format(Locale.US, "%s|%d|%d", Core.gameModeNames[Enums.GameMode.gmTombs.getValue()], 0, levelGroupIndex));
			for (int j = 0; j < tombsLevelGroups[levelGroupIndex][0]; j++, levelIndex++) {
				levelStatistics.setObject(new LevelStatistics().initWithGameMode(Enums.GameMode.gmTombs, 0, levelIndex, levelGroupIndex), String.format(Locale.US, "%s|%d|%d", Core.gameModeNames[Enums.GameMode.gmTombs.getValue()], 0, levelIndex));
			}
		}

		missionsCompletedInTotal = 0;
		for (int i = 0; i < Enums.MissionType.mtCount.getValue(); i++) {
			missionsCompletedByMissionType[i] = 0;
		}
		for (int i = 0; i < Enums.MissionObjectiveType.motCount.getValue(); i++) {
			missionsCompletedByObjectiveType[i] = 0;
		}
		for (int i = 0; i < Enums.MissionRewardType.mrtCount.getValue(); i++) {
			missionsCompletedByRewardType[i] = 0;
		}
		giftsCollectedInTotal = 0;
		fullArcPaddleShapeUnlockRelics = 0;

		// Reset missions and gifts
		missionManager.reset();
		giftManager.reset();

		// Reset unlocked game modes and pack data
		for (int i = 0; i < Enums.GameMode.gmCount.getValue(); i++) {
			// Only the campaign mode starts unlocked; the pack loops below use the current counts,
			// so packs added by earlier growth stay allocated and are just cleared.
			gameModeUnlocked[i] = (i == Enums.GameMode.gmCampaign.getValue());
		}
		for (int difficulty = 0; difficulty < 3; difficulty++) {
			for (int i = 0; i < campaignPackCount; i++) {
				campaignPackRewardsClaimed[difficulty][i] = false;
			}
		}
		mineDepthRewardsClaimed = 0;
		for (int i = 0; i < tombsPackCount; i++) {
			tombsPacksPurchased[i] = (i == 0);
			tombsPackRewardsClaimed[i] = false;
		}

		// Set default paddle/ball
		paddleType = Enums.PaddleType.ptPlain;
		// Defaults for a new player; the inventory stays locked until the first tombs level is won
		// or found played in saved data.
		paddleShape = Enums.PaddleShape.psHalfArc;
		ballType = Enums.BallType.btPlain;
		inventoryUnlocked = false;
		for (int i = 0; i < Enums.InventoryPowerupType.ipCount.getValue(); i++) {
			inventoryItemsAcquired[i] = 0;
			inventoryItemsSold[i] = 0;
			inventoryItemsUsed[i] = 0;
			inventoryItemsAssigned[i] = 0;
		}
		inventorySelectedItem = 0;
		for (int i = 0; i < inventoryActionBarSize; i++) {
			// Empties every current slot so the assigned counts cleared above stay in step with
			// the bar.
			inventoryActionBarItems[i] = -1;
		}
		inventoryActionBarItemCount = 0;

		// Reset currency statistics
		for (int i = 0; i < Enums.CurrencySource.csCount.getValue(); i++) {
			// Fresh FixedPoint objects are created for every source and target, replacing the
			// nulls left by initWithViewController on the first call.
			goldEarnedBySource[i] = Util.FixedPointMakeNew(0, 0);
			keysEarnedBySource[i] = Util.FixedPointMakeNew(0, 0);
			energyDropletsEarnedBySource[i] = Util.FixedPointMakeNew(0, 0);
		}
		for (int i = 0; i < Enums.CurrencyTarget.ctCount.getValue(); i++) {
			goldSpentByTarget[i] = Util.FixedPointMakeNew(0, 0);
			keysSpentByTarget[i] = Util.FixedPointMakeNew(0, 0);
			energyDropletsSpentByTarget[i] = Util.FixedPointMakeNew(0, 0);
		}
		goldEarned = 0;
		goldSpent = 0;
		keysEarned = 0;
		keysSpent = 0;
		energyDropletsEarned = 0;
		energyDropletsSpent = 0;
		energyDropletsLost = 0;
		upgrades.reset();

		for (int i = 0; i <= Enums.PaddleType.ptOverload.getValue()-Enums.PaddleType.ptFiery.getValue(); i++) {
			paddleDischargeTimes[i] = 0;
		}

		// Reset miscellaneous data
		consecutiveLaunchCount = -1;
		// Timers are measured from startTime: no streak, no cached launch day, the first gift in
		// 15 minutes, a full mine wagon at once, the first key after 6 levels and the first tablet
		// after 15 to 20 levels.
		launchDay = -1;
		lastLaunchTime = startTime;
		lastGiftCollect = startTime - (4*3600f - 15*60f);
		lastMineGoldCollect = startTime - 12*3600f;
		keyLevelsLeft = 6;
		tabletLevelsLeft = 15 + (F.arc4random() % 6);
		revivesBoughtForGold = 0;
		revivesBoughtByAd = 0;
		// Tier weights depend on goldEarned, so they are recomputed after it was reset to 0.
		goldDiscountProbabilityDistributionType = F.arc4random() % 2;
		resetGoldDiscountProbabilities();
		// The last discount time is set to startTime, so the 7-day wait counts from here, and any
		// offer is cleared.
		lastGoldDiscountLifeTime = startTime;
		lastGoldDiscountPlayTime = 0;
		removeGoldDiscount();
		lastPlayedTombsPack = 0;
	}

	/**
	 * Starts from reset so anything missing in the data keeps its default. The data is a sequence
	 * of blocks, each an int type, an int size and a payload; the first pass looks only for the
	 * type -1 block so version is known before the other blocks are parsed.
	 */
	public void loadFromData(NSData inData, boolean fromKVStore) {
		reset();

		// Load version information
		version = null;
		IntRef position = new IntRef();
		while (position.value < inData.length()) {
			int dataType = inData.getIntAtIndex(position);
			IntRef dataSize = new IntRef(inData.getIntAtIndex(position));

			if (dataType == -1) {
				version = inData.getStringAtIndex(position);
				break;
			}
			// Blocks other than the version are skipped by their size in this pass.
			position.value += dataSize.value;
		}

		// In the second pass nextPosition is worked out from the header before parsing, so the
		// cursor lands on the next block even when a reader consumes a different number of bytes,
		// and unknown types are skipped.
		position.value = 0;
		while (position.value < inData.length()) {
			int dataType = inData.getIntAtIndex(position);
			IntRef dataLength = new IntRef(inData.getIntAtIndex(position));
			int nextPosition = position.value + dataLength.value;

			switch (dataType) {
			case 0:
				// Device-only block: the pause clock is restored as saved.
				startTime = inData.getBytes(startTime, position, F.sizeof(startTime));
				pauseTime = inData.getBytes(pauseTime, position, F.sizeof(pauseTime));
				paused = inData.getBytes(paused, position, F.sizeof(paused));
				D.identLeft();
				break;

			case 1: // upgrades
				upgrades.loadFromData(inData, position, dataLength);
				D.identLeft();
				break;

			case 2: // missions
				// A mission block that fails to parse is ignored and the defaults from reset stay.
				try {
					missionManager.loadFromData(inData, position, fromKVStore);
					D.identLeft();
				} catch (Exception e) { }
				break;

			case 3:	// level statistics
			{
				D.pushFlagAndOff("nsdata-enabled");
				// Entries are parsed with the same fromKVStore setting they were written with.
				NSMutableDictionary<String, LevelStatistics> tempLevelStatistics = new NSMutableDictionary<String, LevelStatistics>(inData, position, new ExtendedRunnable<LevelStatistics>() {
					@Override
					public LevelStatistics callback(IntRef position) {
						return new LevelStatistics().initFromData(inData, position, fromKVStore);
					}
				});

				// Convert keys saved without a difficulty to the current key format
				if ((tempLevelStatistics.count() > 0) && new NSString(tempLevelStatistics.allKeys().get(0)).occurenceCountOfCharacter('|') == 1) {
					// Only the first key is checked: a single '|' means keys without a difficulty.
					// Old entries move to difficulty 0, and new empty entries are added for
					// difficulties 1 and 2.
					NSMutableDictionary<String, LevelStatistics> newLevelStatistics = new NSMutableDictionary<String, LevelStatistics>(tempLevelStatistics.count());
					for (LevelStatistics cts : tempLevelStatistics.allValues()) {
						newLevelStatistics.setObject(cts, String.format(Locale.US, "%s|%d|%d", Core.gameModeNames[cts.gameMode.getValue()], 0, cts.levelIndex));
						for (int difficulty = 1; difficulty < 3; difficulty++) {
							newLevelStatistics.setObject(new LevelStatistics().initWithGameMode(cts.gameMode, difficulty, cts.levelIndex, cts.levelGroupIndex), String.format(Locale.US, "%s|%d|%d", Core.gameModeNames[cts.gameMode.getValue()], difficulty, cts.levelIndex));
						}
					}
					tempLevelStatistics = newLevelStatistics;
				}
				// Saved entries replace the defaults from reset under the same keys; keys found
				// only in the defaults remain.
				levelStatistics.setValuesForKeysWithDictionary(tempLevelStatistics);

				// Unlocks are derived from play history rather than read: having played campaign
				// level 9 or 23 on difficulty 0 opens the mine or tombs, and having played tombs
				// level 0 opens the inventory. Opening a mode also passes its tutorial flags to
				// Util.isOneTimeFlagEnabled with true, true.
				gameModeUnlocked[Enums.GameMode.gmMine.getValue()] = (levelStatisticsOfGameMode(Enums.GameMode.gmCampaign, 0, 9).timesPlayed > 0);
				gameModeUnlocked[Enums.GameMode.gmTombs.getValue()] = (levelStatisticsOfGameMode(Enums.GameMode.gmCampaign, 0, 23).timesPlayed > 0);
				inventoryUnlocked = (levelStatisticsOfGameMode(Enums.GameMode.gmTombs, 0, 0).timesPlayed > 0);

				if (gameModeUnlocked[Enums.GameMode.gmMine.getValue()]) {
					Util.isOneTimeFlagEnabled("Tutorial_Mine", true, true);
					Util.isOneTimeFlagEnabled("Tutorial_MineGold", true, true);
				}
				// Any play in the mine or tombs, read from the global statistics, opens that mode
				// as well.
				if (levelStatisticsOfGameMode(Enums.GameMode.gmMine, -1, -1).timesPlayed > 0) {
					gameModeUnlocked[Enums.GameMode.gmMine.getValue()] = true;
					Util.isOneTimeFlagEnabled("Tutorial_Mine", true, true);
					Util.isOneTimeFlagEnabled("Tutorial_MineGold", true, true);
				}
				if (levelStatisticsOfGameMode(Enums.GameMode.gmTombs, -1, -1).timesPlayed > 0) {
					gameModeUnlocked[Enums.GameMode.gmTombs.getValue()] = true;
					Util.isOneTimeFlagEnabled("Tutorial_EnergyDroplet", true, true);
					Util.isOneTimeFlagEnabled("Tutorial_Inventory", true, true);
					Util.isOneTimeFlagEnabled("Tutorial_Tombs", true, true);
				}
				D.popFlag("nsdata-enabled");
				D.identLeft();
			}
			break;

			case 4:	// level group progresses
			{
				NSMutableDictionary<String, LevelGroupProgress> tempLevelGroupProgresses = new NSMutableDictionary<String, LevelGroupProgress>(inData, position, new ExtendedRunnable<LevelGroupProgress>() {
					@Override
					public LevelGroupProgress callback(IntRef position) {
						return new LevelGroupProgress().initFromData(inData, position, fromKVStore);
					}
				});

				// Convert keys saved without a difficulty to the current key format
				if ((tempLevelGroupProgresses.count() > 0) && new NSString(tempLevelGroupProgresses.allKeys().get(0)).occurenceCountOfCharacter('|') == 1) {
					NSMutableDictionary<String, LevelGroupProgress> newLevelGroupProgresses = new NSMutableDictionary<String, LevelGroupProgress>(tempLevelGroupProgresses.count());
					for (LevelGroupProgress cts : tempLevelGroupProgresses.allValues()) {
						newLevelGroupProgresses.setObject(cts, String.format(Locale.US, "%s|%d|%d", Core.gameModeNames[cts.gameMode.getValue()], 0, cts.levelGroupIndex));
						for (int difficulty = 1; difficulty < 3; difficulty++) {
							newLevelGroupProgresses.setObject(new LevelGroupProgress().initWithGameMode(cts.gameMode, difficulty, cts.levelGroupIndex, cts.levelCount, cts.ballCount, cts.actionBarUseCount, cts.rewardGoldAmount, cts.firstLevelIndex), String.format(Locale.US, "%s|%d|%d", Core.gameModeNames[cts.gameMode.getValue()], difficulty, cts.levelGroupIndex));
						}
					}
					tempLevelGroupProgresses = newLevelGroupProgresses;
				}

				// Need to make sure chamber groups are reset properly
				if (!STUserDataManager.chamberGroupResetOneTimeFixedApplied.value) {
					// Runs once per stored flag: each group's levelIndex is walked back while the
					// level before it was never played. A group starting at level 10 with
					// levelIndex 3 checks level 12, then 11, stopping at the first played one.
					for (LevelGroupProgress tempProgress : tempLevelGroupProgresses.allValues()) {
						while (tempProgress.levelIndex > 0) {
							if (levelStatisticsOfGameMode(tempProgress.gameMode, tempProgress.difficulty, tempProgress.firstLevelIndex + tempProgress.levelIndex - 1).timesPlayed == 0) {
								tempProgress.levelIndex--;
							} else {
								break;
							}
						}
					}
					STUserDataManager.chamberGroupResetOneTimeFixedApplied.set(true, true);
				}

				// Take action bar use counts from the defaults when the saved data has none
				if (!STUserDataManager.actionBarFixForPre_1_5.value) {
					// Runs once; if the saved first campaign group has action bar use count 0,
					// every saved group that also exists in the defaults takes the default use
					// count and as many uses left. This lookup expects that first campaign group
					// to be present in the saved data.
					LevelGroupProgress defaultProgress = tempLevelGroupProgresses.objectForKey(String.format(Locale.US, "%s|%d|%d", Core.gameModeNames[Enums.GameMode.gmCampaign.getValue()], 0, 0));
					if (defaultProgress.actionBarUseCount == 0) {
						for (String key : levelGroupProgresses.allKeys()) {
							LevelGroupProgress tempProgress = tempLevelGroupProgresses.objectForKey(key);
							if (tempProgress != null) {
								tempProgress.actionBarUseCount = tempProgress.actionBarUsesLeft = levelGroupProgresses.objectForKey(key).actionBarUseCount;
							}
						}
					}
					STUserDataManager.actionBarFixForPre_1_5.set(true, true);
				}

				// Saved progress replaces the defaults key by key.
				levelGroupProgresses.setValuesForKeysWithDictionary(tempLevelGroupProgresses);
				D.identLeft();
			}
			break;

			case 5:	// saved level instance data
			{
				// Same crash guard as loadSavedLevelInst: if the last parse never finished, the
				// saved level is dropped, and the guard is cleared either way.
				if (!NSUserDefaults.standardUserDefaults().boolForKey(keyLastLevelLoadfailed)) {
					NSUserDefaults.standardUserDefaults().setBool(true, keyLastLevelLoadfailed);
					NSUserDefaults.standardUserDefaults().synchronizeNow();
					D.pushFlagAndOff("nsdata-enabled");
					// dataLength.value, the block size, is handed to the container to bound its
					// read.
					savedLevelInst = new LevelInstContainer().initFromData(inData, position, dataLength.value);
					D.popFlag("nsdata-enabled");
				}
				NSUserDefaults.standardUserDefaults().setBool(false, keyLastLevelLoadfailed);
				NSUserDefaults.standardUserDefaults().synchronizeNow();

				D.identLeft();
			}
			break;

			case 6:	// general profile data
				// Fields must be read in the exact order saveToData writes them. Each array is
				// preceded by its saved length, so arrays written with fewer enum entries still
				// read.
				missionsCompletedInTotal = inData.getBytes(missionsCompletedInTotal, position, F.sizeof(missionsCompletedInTotal), dataLength);

				int arrayCount = inData.getBytes(0, position, F.sizeof(0), dataLength);
				inData.getBytes(missionsCompletedByMissionType, position, arrayCount * F.sizeof("int"), dataLength);
				arrayCount = inData.getBytes(arrayCount, position, F.sizeof(arrayCount), dataLength);
				inData.getBytes(missionsCompletedByObjectiveType, position, arrayCount * F.sizeof("int"), dataLength);
				arrayCount = inData.getBytes(arrayCount, position, F.sizeof(arrayCount), dataLength);
				inData.getBytes(missionsCompletedByRewardType, position, arrayCount * F.sizeof("int"), dataLength);

				arrayCount = inData.getBytes(arrayCount, position, F.sizeof(arrayCount), dataLength);
				inData.getBytes(goldEarnedBySource, position, arrayCount * F.sizeof(FixedPoint.class), dataLength);
				arrayCount = inData.getBytes(arrayCount, position, F.sizeof(arrayCount), dataLength);
				inData.getBytes(goldSpentByTarget, position, arrayCount * F.sizeof(FixedPoint.class), dataLength);
				goldEarned = inData.getBytes(goldEarned, position, F.sizeof(goldEarned), dataLength);
				goldSpent = inData.getBytes(goldSpent, position, F.sizeof(goldSpent), dataLength);
				arrayCount = inData.getBytes(arrayCount, position, F.sizeof(arrayCount), dataLength);
				inData.getBytes(keysEarnedBySource, position, arrayCount * F.sizeof(FixedPoint.class), dataLength);
				arrayCount = inData.getBytes(arrayCount, position, F.sizeof(arrayCount), dataLength);
				inData.getBytes(keysSpentByTarget, position, arrayCount * F.sizeof(FixedPoint.class), dataLength);
				keysEarned = inData.getBytes(keysEarned, position, F.sizeof(keysEarned), dataLength);
				keysSpent = inData.getBytes(keysSpent, position, F.sizeof(keysSpent), dataLength);

				// Upgrade summaries are recalculated here, after the gold totals have been read.
				upgrades.calculateSummariesAndResetNew(true);

				giftsCollectedInTotal = inData.getBytes(giftsCollectedInTotal, position, F.sizeof(giftsCollectedInTotal), dataLength);
				inData.getBytes(paddleDischargeTimes, position, (Enums.PaddleType.ptOverload.getValue()-Enums.PaddleType.ptFiery.getValue()+1) * F.sizeof(F.typeNames._int), dataLength);
				fullArcPaddleShapeUnlockRelics = inData.getBytes(fullArcPaddleShapeUnlockRelics, position, F.sizeof(fullArcPaddleShapeUnlockRelics), dataLength);

				// Later sections are optional: each is read only while dataLength.value still
				// holds at least an int, and when one is missing dataLength.value is set to 0 so
				// every later section is skipped too, leaving the reset defaults.
				if (dataLength.value >= F.sizeof(arrayCount)) {
					arrayCount = inData.getBytes(arrayCount, position, F.sizeof(arrayCount), dataLength);
					int totalUpdatedValues = inData.getBytes(0, position, F.sizeof(0), dataLength);
					// The pack arrays are grown to the saved count before the flags are read;
					// arrayCount is the number of difficulty rows, written as 3 by saveToData.
					updateCampaignPackCount(totalUpdatedValues);
					for (int i = 0; i < arrayCount; i++) {
						inData.getBytes(campaignPackRewardsClaimed[i], position, F.sizeof(F.typeNames._boolean) * totalUpdatedValues, dataLength);
					}
				} else {
					dataLength.value = 0;
				}

				mineDepthRewardsClaimed = inData.getBytes(mineDepthRewardsClaimed, position, F.sizeof(mineDepthRewardsClaimed), dataLength);

				if (dataLength.value >= F.sizeof(arrayCount)) {	// Tomb max
					// No row count here; the pack count is read directly and both flag arrays
					// follow it.
					int totalUpdatedValues = inData.getBytes(0, position, F.sizeof(arrayCount), dataLength);
					updateTombsPackCount(totalUpdatedValues);
					inData.getBytes(tombsPacksPurchased, position, F.sizeof(F.typeNames._boolean) * totalUpdatedValues, dataLength);
					inData.getBytes(tombsPackRewardsClaimed, position, F.sizeof(F.typeNames._boolean) * totalUpdatedValues, dataLength);
				} else {
					dataLength.value = 0;
				}

				if (dataLength.value >= F.sizeof(arrayCount)) {
					arrayCount = inData.getBytes(arrayCount, position, F.sizeof(arrayCount), dataLength);

					// Assigned counts are not stored; block 7 rebuilds them from the action bar.
					inData.getBytes(inventoryItemsAcquired, position, F.sizeof(F.typeNames._int) * arrayCount, dataLength);
					inData.getBytes(inventoryItemsSold, position, F.sizeof(F.typeNames._int) * arrayCount, dataLength);
					inData.getBytes(inventoryItemsUsed, position, F.sizeof(F.typeNames._int) * arrayCount, dataLength);
				} else {
					dataLength.value = 0;
				}

				if (dataLength.value >= F.sizeof(arrayCount)) {
					int size = inData.getBytes(arrayCount, position, F.sizeof(arrayCount), dataLength);
					energyDropletsEarnedBySource = inData.getBytes(energyDropletsEarnedBySource, position, size * F.sizeof(FixedPoint.class), dataLength);
					size = inData.getBytes(size, position, F.sizeof(size), dataLength);
					energyDropletsSpentByTarget = inData.getBytes(energyDropletsSpentByTarget, position, size * F.sizeof(FixedPoint.class), dataLength);
					energyDropletsEarned = inData.getBytes(energyDropletsEarned, position, F.sizeof(energyDropletsEarned), dataLength);
					if (STAppConfig.DEV_MODE) {
						// In DEV_MODE the droplet total is overwritten with 999 after reading.
						energyDropletsEarned = 999;
					}
					energyDropletsSpent = inData.getBytes(energyDropletsSpent, position, F.sizeof(energyDropletsSpent), dataLength);
					energyDropletsLost = inData.getBytes(energyDropletsLost, position, F.sizeof(energyDropletsLost), dataLength);
				}

				D.identLeft();
				break;

			case 7:	// paddle type, ball type, etc
			{
				// After a change to 1.5 or later the saved ball type is moved up by one value.
				ballType = Enums.BallType.getFromData(inData, position, dataLength);
				if (VersionController.hasVersionChangedToOrOverVersion("1.5")) {
					ballType = Enums.BallType.getItem(ballType.getValue()+1);
				}
				consecutiveLaunchCount = inData.getBytes(consecutiveLaunchCount, position, F.sizeof(consecutiveLaunchCount), dataLength);
				launchDay = inData.getBytes(launchDay, position, F.sizeof(launchDay), dataLength);
				lastLaunchTime = inData.getBytes(lastLaunchTime, position, F.sizeof(lastLaunchTime), dataLength);
				lastMineGoldCollect = inData.getBytes(lastMineGoldCollect, position, F.sizeof(lastMineGoldCollect), dataLength);
				keyLevelsLeft = inData.getBytes(keyLevelsLeft, position, F.sizeof(keyLevelsLeft), dataLength);
				tabletLevelsLeft = inData.getBytes(tabletLevelsLeft, position, F.sizeof(tabletLevelsLeft), dataLength);
				revivesBoughtForGold = inData.getBytes(revivesBoughtForGold, position, F.sizeof(revivesBoughtForGold), dataLength);
				revivesBoughtByAd = inData.getBytes(revivesBoughtByAd, position, F.sizeof(revivesBoughtByAd), dataLength);
				goldDiscountProbabilityDistributionType = inData.getBytes(goldDiscountProbabilityDistributionType, position, F.sizeof(goldDiscountProbabilityDistributionType), dataLength);
				resetGoldDiscountProbabilities();
				lastGoldDiscountLifeTime = inData.getBytes(lastGoldDiscountLifeTime, position, F.sizeof(lastGoldDiscountLifeTime), dataLength);
				lastGoldDiscountPlayTime = inData.getBytes(lastGoldDiscountPlayTime, position, F.sizeof(lastGoldDiscountPlayTime), dataLength);
				lastGiftCollect = inData.getBytes(lastGiftCollect, position, F.sizeof(lastGiftCollect), dataLength);
				paddleType = Enums.PaddleType.getFromData(inData, position, dataLength);
				paddleShape = Enums.PaddleShape.getFromData(inData, position, dataLength);
				fullArcPaddleShapeUnlockRelics = inData.getBytes(fullArcPaddleShapeUnlockRelics, position, F.sizeof(fullArcPaddleShapeUnlockRelics), dataLength);
				lastPlayedTombsPack = inData.getBytes(lastPlayedTombsPack, position, F.sizeof(lastPlayedTombsPack), dataLength);
				// The selected item is clamped to a valid powerup index.
				inventorySelectedItem = Util.ensureRange(inData.getBytes(inventorySelectedItem, position, F.sizeof(inventorySelectedItem), dataLength), 0, Enums.InventoryPowerupType.ipCount.getValue()-1);

				if (dataLength.value >= F.sizeof(inventoryActionBarSize)) {
					// The saved size is stored first so updateInventoryActionBarSize clears only
					// slots beyond it; the saved items are then read for that size and the
					// assigned counts are rebuilt from them.
					inventoryActionBarSize = inData.getBytes(inventoryActionBarSize, position, F.sizeof(inventoryActionBarSize), dataLength);
					updateInventoryActionBarSize();

					inData.getBytes(inventoryActionBarItems, position, inventoryActionBarSize * F.sizeof(F.typeNames._int), dataLength);

					for (int i = 0; i < inventoryActionBarSize; i++) {
						if (inventoryActionBarItems[i] != -1) {
							inventoryItemsAssigned[inventoryActionBarItems[i]]++;
							inventoryActionBarItemCount++;
						}
					}
				} else {
					dataLength.value = 0;
				}

				// The bar keeps at least one slot. The discount is read only when bytes remain for
				// it; otherwise the cleared discount from reset stays.
				inventoryActionBarSize = M.MAX(1, inventoryActionBarSize);
				if (dataLength.value >= F.sizeof(currentGoldDiscount)) {
					currentGoldDiscount = inData.getBytes(currentGoldDiscount, position, F.sizeof(currentGoldDiscount), dataLength);
				}

				// On changing to 1.4 with four tablets still missing, keep the next tablet level at least 12 levels away
				if (VersionController.hasVersionChangedToOrOverVersion("1.4")) {
					// The new countdown is 12 to 18 levels for a non-negative random value.
					if ((upgrades.acquiredTabletCount == Enums.TabletType.ttCount.getValue() - 4) && (tabletLevelsLeft < 12)) {
						tabletLevelsLeft = 12 + (F.arc4random() % 7);
					}
				}

				if (VersionController.hasVersionChangedToOrOverVersion("1.5")) {
					// A change to 1.5 or later opens the mine for every player, marks its
					// tutorials and sets the game's mineWagonIteration to 1.
					gameModeUnlocked[Enums.GameMode.gmMine.getValue()] = true;
					Util.isOneTimeFlagEnabled("Tutorial_Mine", true, true);
					Util.isOneTimeFlagEnabled("Tutorial_MineGold", true, true);

					Game.game().mineWagonIteration = 1f;
				}

				D.identLeft();
			}
			break;

			case 8:	// gift data
				giftManager.loadFromData(inData, position);
				break;
			}

			position.value = nextPosition;
		}

		// Without a saved level, expired missions can be removed
		if (savedLevelInst == null) {
			// Missions are kept while a saved level may still need them.
			missionManager.removeExpiredMissions();
		}

		// The loaded version string is replaced by the current one, so the next save writes the
		// current string.
		version = VersionController.currentVersion().version;
	}

	/**
	 * Writes blocks in the order -1, 0, 1, 2, 8, 3, 4, 5, 6, 7, each as an int type followed by a
	 * size-prefixed payload. The cloud copy leaves out 0, 8, 5 and 7, so clocks, gifts, a level in
	 * progress and device settings stay on this device. Block 6 must keep the field order
	 * loadFromData reads.
	 */
	public void saveToData(final NSMutableData data, final boolean forKVStore) {
		D.ef("nsdata-enabled", true, "******Save Profile %s", (forKVStore ? "Yes" : "No"));

		data.appendInt(-1);
		data.appendBytesWithSizePrefix(new Callback() {
			@Override
			public void run() {
				data.appendString(version);
			}
		});

		if (!forKVStore) {
			data.appendInt(0);
			data.appendBytesWithSizePrefix(new Callback() {
				@Override
				public void run() {
					data.appendBytes(startTime, F.sizeof(startTime));
					data.appendBytes(pauseTime, F.sizeof(pauseTime));
					data.appendBytes(paused, F.sizeof(paused));
				}
			});
		}

		data.appendInt(1);
		data.appendBytesWithSizePrefix(new Callback() {
			@Override
			public void run() {
				upgrades.saveToData(data);
			}
		});

		data.appendInt(2);
		data.appendBytesWithSizePrefix(new Callback() {
			@Override
			public void run() {
				missionManager.saveToData(data, forKVStore);
			}
		});

		if (!forKVStore) {
			data.appendInt(8);
			data.appendBytesWithSizePrefix(new Callback() {
				@Override
				public void run() {
					giftManager.saveToData(data);
				}
			});
		}

		data.appendInt(3);
		data.appendBytesWithSizePrefix(new Callback() {
			@Override
			public void run() {
				levelStatistics.saveToData(data, new ExtendedRunnable<LevelStatistics>() {
					@Override
					public void callback(LevelStatistics object) {
						object.saveToData(data, forKVStore);
					}
				});
			}
		});

		data.appendInt(4);
		data.appendBytesWithSizePrefix(new Callback() {
			@Override
			public void run() {
				levelGroupProgresses.saveToData(data, new ExtendedRunnable<LevelGroupProgress>() {
					@Override
					public void callback(LevelGroupProgress object) {
						object.saveToData(data, forKVStore);
					}
				});
			}
		});

		// A level left in progress stays on this device only
		if (!forKVStore && savedLevelInst != null) {
			data.appendInt(5);
			data.appendBytesWithSizePrefix(new Callback() {
				@Override
				public void run() {
					savedLevelInst.saveToData(data);
				}
			});
		}

		data.appendInt(6);
		data.appendBytesWithSizePrefix(new Callback() {
			@Override
			public void run() {
				data.appendBytes(missionsCompletedInTotal, F.sizeof(missionsCompletedInTotal));
				data.appendInt(Enums.MissionType.mtCount.getValue());
				data.appendBytes(missionsCompletedByMissionType, Enums.MissionType.mtCount.getValue() * F.sizeof("int"));
				data.appendInt(Enums.MissionObjectiveType.motCount.getValue());
				data.appendBytes(missionsCompletedByObjectiveType, Enums.MissionObjectiveType.motCount.getValue() * F.sizeof("int"));
				data.appendInt(Enums.MissionRewardType.mrtCount.getValue());
				data.appendBytes(missionsCompletedByRewardType, Enums.MissionRewardType.mrtCount.getValue() * F.sizeof("int"));

				data.appendInt(Enums.CurrencySource.csCount.getValue());
				data.appendBytes(goldEarnedBySource, Enums.CurrencySource.csCount.getValue() * F.sizeof(FixedPoint.class));
				data.appendInt(Enums.CurrencyTarget.ctCount.getValue());
				data.appendBytes(goldSpentByTarget, Enums.CurrencyTarget.ctCount.getValue() * F.sizeof(FixedPoint.class));
				data.appendBytes(goldEarned, F.sizeof(goldEarned));
				data.appendBytes(goldSpent, F.sizeof(goldSpent));
				data.appendInt(Enums.CurrencySource.csCount.getValue());
				data.appendBytes(keysEarnedBySource, Enums.CurrencySource.csCount.getValue() * F.sizeof(FixedPoint.class));
				data.appendInt(Enums.CurrencyTarget.ctCount.getValue());
				data.appendBytes(keysSpentByTarget, Enums.CurrencyTarget.ctCount.getValue() * F.sizeof(FixedPoint.class));
				data.appendBytes(keysEarned, F.sizeof(keysEarned));
				data.appendBytes(keysSpent, F.sizeof(keysSpent));
				data.appendBytes(giftsCollectedInTotal, F.sizeof(giftsCollectedInTotal));
				data.appendBytes(paddleDischargeTimes, (Enums.PaddleType.ptOverload.getValue()-Enums.PaddleType.ptFiery.getValue()+1) * F.sizeof(F.typeNames._int));
				data.appendBytes(fullArcPaddleShapeUnlockRelics, F.sizeof(fullArcPaddleShapeUnlockRelics));

				// Writes the number of difficulty rows before the pack count; the tombs section
				// below has no such row count.
				data.appendInt(3);
				data.appendInt(campaignPackCount);
				for (int i = 0; i < 3; i++) {
					data.appendBytes(campaignPackRewardsClaimed[i], campaignPackCount * F.sizeof(F.typeNames._boolean));
				}
				data.appendBytes(mineDepthRewardsClaimed, F.sizeof(mineDepthRewardsClaimed));
				data.appendInt(tombsPackCount);
				data.appendBytes(tombsPacksPurchased, tombsPackCount * F.sizeof(F.typeNames._boolean));
				data.appendBytes(tombsPackRewardsClaimed, tombsPackCount * F.sizeof(F.typeNames._boolean));
				data.appendInt(Enums.InventoryPowerupType.ipCount.getValue());
				data.appendBytes(inventoryItemsAcquired, Enums.InventoryPowerupType.ipCount.getValue() * F.sizeof(F.typeNames._int));
				data.appendBytes(inventoryItemsSold, Enums.InventoryPowerupType.ipCount.getValue() * F.sizeof(F.typeNames._int));
				data.appendBytes(inventoryItemsUsed, Enums.InventoryPowerupType.ipCount.getValue() * F.sizeof(F.typeNames._int));
				data.appendInt(Enums.CurrencySource.csCount.getValue());
				data.appendBytes(energyDropletsEarnedBySource, Enums.CurrencySource.csCount.getValue() * F.sizeof(FixedPoint.class));
				data.appendInt(Enums.CurrencyTarget.ctCount.getValue());
				data.appendBytes(energyDropletsSpentByTarget, Enums.CurrencyTarget.ctCount.getValue() * F.sizeof(FixedPoint.class));
				data.appendBytes(energyDropletsEarned, F.sizeof(energyDropletsEarned));
				data.appendBytes(energyDropletsSpent, F.sizeof(energyDropletsSpent));
				data.appendBytes(energyDropletsLost, F.sizeof(energyDropletsLost));
			}
		});

		if (!forKVStore) {
			data.appendInt(7);
			data.appendBytesWithSizePrefix(new Callback() {
				@Override
				public void run() {
					// The order here is the order block 7 is read in loadFromData, ending with the
					// optional action bar and discount.
					data.appendBytes(ballType.getValue(), F.sizeof(ballType.getValue()));
					data.appendBytes(consecutiveLaunchCount, F.sizeof(consecutiveLaunchCount));
					data.appendBytes(launchDay, F.sizeof(launchDay));
					data.appendBytes(lastLaunchTime, F.sizeof(lastLaunchTime));
					data.appendBytes(lastMineGoldCollect, F.sizeof(lastMineGoldCollect));
					data.appendBytes(keyLevelsLeft, F.sizeof(keyLevelsLeft));
					data.appendBytes(tabletLevelsLeft, F.sizeof(tabletLevelsLeft));
					data.appendBytes(revivesBoughtForGold, F.sizeof(revivesBoughtForGold));
					data.appendBytes(revivesBoughtByAd, F.sizeof(revivesBoughtByAd));
					data.appendBytes(goldDiscountProbabilityDistributionType, F.sizeof(goldDiscountProbabilityDistributionType));
					data.appendBytes(lastGoldDiscountLifeTime, F.sizeof(lastGoldDiscountLifeTime));
					data.appendBytes(lastGoldDiscountPlayTime, F.sizeof(lastGoldDiscountPlayTime));
					data.appendBytes(lastGiftCollect, F.sizeof(lastGiftCollect));
					data.appendBytes(paddleType.getValue(), F.sizeof(paddleType.getValue()));
					data.appendBytes(paddleShape.getValue(), F.sizeof(paddleShape.getValue()));
					data.appendBytes(fullArcPaddleShapeUnlockRelics, F.sizeof(fullArcPaddleShapeUnlockRelics));
					data.appendBytes(lastPlayedTombsPack, F.sizeof(lastPlayedTombsPack));
					data.appendBytes(inventorySelectedItem, F.sizeof(inventorySelectedItem));
					data.appendBytes(inventoryActionBarSize, F.sizeof(inventoryActionBarSize));
					data.appendBytes(inventoryActionBarItems, inventoryActionBarSize * F.sizeof(F.typeNames._int));
					data.appendBytes(currentGoldDiscount, F.sizeof(currentGoldDiscount));
				}
			});
		}
	}

	/**
	 * Falls back to reset when no "Profile" data is stored, then logs the flags to Crashlytics. In
	 * DEV_MODE every one-time flag is printed, substring(12) dropping the 12-character
	 * "OneTimeFlag-" prefix.
	 */
	public void loadFromDefaults() {
		D.on();
		D.pushFlagAndOff("nsdata-enabled");
		NSData inData = NSUserDefaults.standardUserDefaults().dataForKey("Profile");
		if (inData != null) {
			loadFromData(inData, false);
		} else {
			reset();
		}

		updateLoggedValues();
		if (STAppConfig.DEV_MODE) {
			for (String key : STUserDataManager.getKeys("OneTimeFlag-")) {
				D.error(key + ": " + Util.isOneTimeFlagEnabled(key.substring(12), false, false));
			}
		}
		D.popFlag("nsdata-enabled");
	}

	/**
	 * Parses the cloud data into a temporary profile and merges it into this one. Status bit 1
	 * marks a value taken from the cloud, bit 2 a value where this device is ahead. Counters keep
	 * the larger value, flags are OR-ed and pack arrays grow to the larger count. Returns true
	 * only when bit 1 was set; any change saves locally, and bit 2 also pushes the merged result
	 * to the cloud.
	 */
	public boolean loadFromKVStore(NSUbiquitousKeyValueStore localStore, BooleanRef serverUpdateRequired, String lastResolvedCloudDesc) {
		boolean resolvedWithData = false;

		NSData inData = localStore.dataForKey("Profile");
		if (inData != null) {
			Profile tempProfile = new Profile().initWithViewController(viewController, viewSize, viewHeightPadding, isHighDefinition);
			tempProfile.loadFromData(inData, true);

			// Blocks saveToKVStoreAsWell while merging so no half-merged profile is written.
			loading = true;

			int status = 0;
			status |= upgrades.updateWithKVStoreUpgrades(tempProfile.upgrades);
			updateInventoryActionBarSize();

			status |= missionManager.updateWithKVStoreMissionManager(tempProfile.missionManager);

			for (LevelStatistics cts : tempProfile.levelStatistics.allValues()) {
				LevelStatistics currentStatistic = levelStatisticsOfGameMode(cts.gameMode, cts.difficulty, cts.levelIndex);
				status |= currentStatistic.updateWithKVStoreStatistics(cts);
			}

			for (int i = 0; i < Enums.GameMode.gmCount.getValue(); i++) {
				gameModeUnlocked[i] |= tempProfile.gameModeUnlocked[i];
			}
			inventoryUnlocked |= tempProfile.inventoryUnlocked;

			for (LevelGroupProgress cts : tempProfile.levelGroupProgresses.allValues()) {
				LevelGroupProgress currentProgress = levelGroupProgressOfGameModeWithGroupIndex(cts.gameMode, cts.difficulty, cts.levelGroupIndex);
				status |= currentProgress.updateWithKVStoreProgress(cts);
			}

			if (tempProfile.missionsCompletedInTotal > missionsCompletedInTotal) {
				// A device with no completed missions drops its active missions and generates
				// periodic ones once the cloud total is taken.
				if (missionsCompletedInTotal == 0) {
					missionManager.missionsActive.removeAllObjects();
					missionsCompletedInTotal = tempProfile.missionsCompletedInTotal;
					missionManager.tryToGeneratePeriodicMissions();
				} else {
					missionsCompletedInTotal = tempProfile.missionsCompletedInTotal;
				}
				status |= 1;
			} else if (tempProfile.missionsCompletedInTotal < missionsCompletedInTotal) {
				status |= 2;
			}

			for (int i = 0; i < Enums.MissionType.mtCount.getValue(); i++) {
				if (tempProfile.missionsCompletedByMissionType[i] > missionsCompletedByMissionType[i]) {
					missionsCompletedByMissionType[i] = tempProfile.missionsCompletedByMissionType[i];
					status |= 1;
				} else if (tempProfile.missionsCompletedByMissionType[i] < missionsCompletedByMissionType[i]) {
					status |= 2;
				}
			}
			for (int i = 0; i < Enums.MissionObjectiveType.motCount.getValue(); i++) {
				if (tempProfile.missionsCompletedByObjectiveType[i] > missionsCompletedByObjectiveType[i]) {
					missionsCompletedByObjectiveType[i] = tempProfile.missionsCompletedByObjectiveType[i];
					status |= 1;
				} else if (tempProfile.missionsCompletedByObjectiveType[i] < missionsCompletedByObjectiveType[i]) {
					status |= 2;
				}
			}
			for (int i = 0; i < Enums.MissionRewardType.mrtCount.getValue(); i++) {
				if (tempProfile.missionsCompletedByRewardType[i] > missionsCompletedByRewardType[i]) {
					missionsCompletedByRewardType[i] = tempProfile.missionsCompletedByRewardType[i];
					status |= 1;
				} else if (tempProfile.missionsCompletedByRewardType[i] < missionsCompletedByRewardType[i]) {
					status |= 2;
				}
			}

			if (tempProfile.giftsCollectedInTotal > giftsCollectedInTotal) {
				giftsCollectedInTotal = tempProfile.giftsCollectedInTotal;
				status |= 1;
			} else if (tempProfile.giftsCollectedInTotal < giftsCollectedInTotal) {
				status |= 2;
			}

			if (tempProfile.inventoryActionBarSize > inventoryActionBarSize) {
				updateInventoryActionBarSize();
			}
			// After taking the larger counts, an item whose available count turned negative is
			// removed from action bar slots one at a time until the count reaches 0 or the bar
			// ends.
			for (int i = 0; i < Enums.InventoryPowerupType.ipCount.getValue(); i++) {
				if (tempProfile.inventoryItemsAcquired[i] > inventoryItemsAcquired[i]) {
					inventoryItemsAcquired[i] = tempProfile.inventoryItemsAcquired[i];
					status |= 1;
				} else if (tempProfile.inventoryItemsAcquired[i] < inventoryItemsAcquired[i]) {
					status |= 2;
				}
				if (tempProfile.inventoryItemsSold[i] > inventoryItemsSold[i]) {
					inventoryItemsSold[i] = tempProfile.inventoryItemsSold[i];
					status |= 1;
				} else if (tempProfile.inventoryItemsSold[i] < inventoryItemsSold[i]) {
					status |= 2;
				}
				if (tempProfile.inventoryItemsUsed[i] > inventoryItemsUsed[i]) {
					inventoryItemsUsed[i] = tempProfile.inventoryItemsUsed[i];
					status |= 1;
				} else if (tempProfile.inventoryItemsUsed[i] < inventoryItemsUsed[i]) {
					status |= 2;
				}

				int currentCount = inventoryItemsAcquired[i] - inventoryItemsSold[i] - inventoryItemsUsed[i] - inventoryItemsAssigned[i];
				for (int j = 0; (currentCount < 0) && (j < inventoryActionBarSize); j++) {
					if (inventoryActionBarItems[j] == i) {
						setInventoryActionBarItem(-1, j);
						currentCount++;
					}
				}
			}

			// x and y of each pair are merged separately, so a pair may end up with the amount
			// from one side and the count from the other.
			for (int i = 0; i < Enums.CurrencySource.csCount.getValue(); i++) {
				if (tempProfile.goldEarnedBySource[i].x > goldEarnedBySource[i].x) {
					goldEarnedBySource[i].x = tempProfile.goldEarnedBySource[i].x;
					status |= 1;
				} else if (tempProfile.goldEarnedBySource[i].x < goldEarnedBySource[i].x) {
					status |= 2;
				}
				if (tempProfile.goldEarnedBySource[i].y > goldEarnedBySource[i].y) {
					goldEarnedBySource[i].y = tempProfile.goldEarnedBySource[i].y;
					status |= 1;
				} else if (tempProfile.goldEarnedBySource[i].y < goldEarnedBySource[i].y) {
					status |= 2;
				}
				if (tempProfile.keysEarnedBySource[i].x > keysEarnedBySource[i].x) {
					keysEarnedBySource[i].x = tempProfile.keysEarnedBySource[i].x;
					status |= 1;
				} else if (tempProfile.keysEarnedBySource[i].x < keysEarnedBySource[i].x) {
					status |= 2;
				}
				if (tempProfile.keysEarnedBySource[i].y > keysEarnedBySource[i].y) {
					keysEarnedBySource[i].y = tempProfile.keysEarnedBySource[i].y;
					status |= 1;
				} else if (tempProfile.keysEarnedBySource[i].y < keysEarnedBySource[i].y) {
					status |= 2;
				}
				if (tempProfile.energyDropletsEarnedBySource[i].x > energyDropletsEarnedBySource[i].x) {
					energyDropletsEarnedBySource[i].x = tempProfile.energyDropletsEarnedBySource[i].x;
					status |= 1;
				} else if (tempProfile.energyDropletsEarnedBySource[i].x < energyDropletsEarnedBySource[i].x) {
					status |= 2;
				}
				if (tempProfile.energyDropletsEarnedBySource[i].y > energyDropletsEarnedBySource[i].y) {
					energyDropletsEarnedBySource[i].y = tempProfile.energyDropletsEarnedBySource[i].y;
					status |= 1;
				} else if (tempProfile.energyDropletsEarnedBySource[i].y < energyDropletsEarnedBySource[i].y) {
					status |= 2;
				}
			}

			for (int i = 0; i < Enums.CurrencyTarget.ctCount.getValue(); i++) {
				if (tempProfile.goldSpentByTarget[i].x > goldSpentByTarget[i].x) {
					goldSpentByTarget[i].x = tempProfile.goldSpentByTarget[i].x;
					status |= 1;
				} else if (tempProfile.goldSpentByTarget[i].x < goldSpentByTarget[i].x) {
					status |= 2;
				}
				if (tempProfile.goldSpentByTarget[i].y > goldSpentByTarget[i].y) {
					goldSpentByTarget[i].y = tempProfile.goldSpentByTarget[i].y;
					status |= 1;
				} else if (tempProfile.goldSpentByTarget[i].y < goldSpentByTarget[i].y) {
					status |= 2;
				}
				if (tempProfile.keysSpentByTarget[i].x > keysSpentByTarget[i].x) {
					keysSpentByTarget[i].x = tempProfile.keysSpentByTarget[i].x;
					status |= 1;
				} else if (tempProfile.keysSpentByTarget[i].x < keysSpentByTarget[i].x) {
					status |= 2;
				}
				if (tempProfile.keysSpentByTarget[i].y > keysSpentByTarget[i].y) {
					keysSpentByTarget[i].y = tempProfile.keysSpentByTarget[i].y;
					status |= 1;
				} else if (tempProfile.keysSpentByTarget[i].y < keysSpentByTarget[i].y) {
					status |= 2;
				}
				if (tempProfile.energyDropletsSpentByTarget[i].x > energyDropletsSpentByTarget[i].x) {
					energyDropletsSpentByTarget[i].x = tempProfile.energyDropletsSpentByTarget[i].x;
					status |= 1;
				} else if (tempProfile.energyDropletsSpentByTarget[i].x < energyDropletsSpentByTarget[i].x) {
					status |= 2;
				}
				if (tempProfile.energyDropletsSpentByTarget[i].y > energyDropletsSpentByTarget[i].y) {
					energyDropletsSpentByTarget[i].y = tempProfile.energyDropletsSpentByTarget[i].y;
					status |= 1;
				} else if (tempProfile.energyDropletsSpentByTarget[i].y < energyDropletsSpentByTarget[i].y) {
					status |= 2;
				}
			}

			if (tempProfile.goldEarned > goldEarned) {
				goldEarned = tempProfile.goldEarned;
				status |= 1;
			} else if (tempProfile.goldEarned < goldEarned) {
				status |= 2;
			}
			if (tempProfile.goldSpent > goldSpent) {
				goldSpent = tempProfile.goldSpent;
				status |= 1;
			} else if (tempProfile.goldSpent < goldSpent) {
				status |= 2;
			}

			if (tempProfile.keysEarned > keysEarned) {
				keysEarned = tempProfile.keysEarned;
				status |= 1;
			} else if (tempProfile.keysEarned < keysEarned) {
				status |= 2;
			}
			if (tempProfile.keysSpent > keysSpent) {
				keysSpent = tempProfile.keysSpent;
				status |= 1;
			} else if (tempProfile.keysSpent < keysSpent) {
				status |= 2;
			}

			if (tempProfile.energyDropletsEarned > energyDropletsEarned) {
				energyDropletsEarned = tempProfile.energyDropletsEarned;
				status |= 1;
			} else if (tempProfile.energyDropletsEarned < energyDropletsEarned) {
				status |= 2;
			}
			if (tempProfile.energyDropletsSpent > energyDropletsSpent) {
				energyDropletsSpent = tempProfile.energyDropletsSpent;
				status |= 1;
			} else if (tempProfile.energyDropletsSpent < energyDropletsSpent) {
				status |= 2;
			}
			if (tempProfile.energyDropletsLost > energyDropletsLost) {
				energyDropletsLost = tempProfile.energyDropletsLost;
				status |= 1;
			} else if (tempProfile.energyDropletsLost < energyDropletsLost) {
				status |= 2;
			}

			for (int i = 0; i <= Enums.PaddleType.ptOverload.getValue()-Enums.PaddleType.ptFiery.getValue(); i++) {
				if (tempProfile.paddleDischargeTimes[i] > paddleDischargeTimes[i]) {
					paddleDischargeTimes[i] = tempProfile.paddleDischargeTimes[i];
					status |= 1;
				} else if (tempProfile.paddleDischargeTimes[i] < paddleDischargeTimes[i]) {
					status |= 2;
				}
			}

			// -1 wins over any other value here; otherwise the larger count wins.
			if (tempProfile.fullArcPaddleShapeUnlockRelics > fullArcPaddleShapeUnlockRelics || (tempProfile.fullArcPaddleShapeUnlockRelics == -1 && fullArcPaddleShapeUnlockRelics != -1)) {
				fullArcPaddleShapeUnlockRelics = tempProfile.fullArcPaddleShapeUnlockRelics;
				status |= 1;
			} else if (tempProfile.fullArcPaddleShapeUnlockRelics < fullArcPaddleShapeUnlockRelics || (tempProfile.fullArcPaddleShapeUnlockRelics != -1 && fullArcPaddleShapeUnlockRelics == -1)) {
				status |= 2;
			}

			if (tempProfile.campaignPackCount > campaignPackCount) {
				updateCampaignPackCount(tempProfile.campaignPackCount);
				status |= 1;
			} else if (tempProfile.campaignPackCount < campaignPackCount) {
				status |= 2;
			}

			// Exceptions are swallowed so an index beyond the cloud profile's shorter arrays is
			// skipped without stopping the merge.
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < campaignPackCount; j++) {
					try {
						if (tempProfile.campaignPackRewardsClaimed[i][j] && !campaignPackRewardsClaimed[i][j]) {
							campaignPackRewardsClaimed[i][j] = tempProfile.campaignPackRewardsClaimed[i][j];
							status |= 1;
						} else if (!tempProfile.campaignPackRewardsClaimed[i][j] && campaignPackRewardsClaimed[i][j]) {
							status |= 2;
						}
					} catch (Exception e) { }
				}
			}
			if (tempProfile.mineDepthRewardsClaimed > mineDepthRewardsClaimed) {
				mineDepthRewardsClaimed = tempProfile.mineDepthRewardsClaimed;
				status |= 1;
			} else if (tempProfile.mineDepthRewardsClaimed < mineDepthRewardsClaimed) {
				status |= 2;
			}

			if (tempProfile.tombsPackCount > tombsPackCount) {
				updateTombsPackCount(tempProfile.tombsPackCount);
				status |= 1;
			} else if (tempProfile.tombsPackCount < tombsPackCount) {
				status |= 2;
			}
			for (int i = 0; i < tombsPackCount; i++) {
				try {
					if (tempProfile.tombsPacksPurchased[i] && !tombsPacksPurchased[i]) {
						tombsPacksPurchased[i] = tempProfile.tombsPacksPurchased[i];
						status |= 1;
					} else if (!tempProfile.tombsPacksPurchased[i] && tombsPacksPurchased[i]) {
						status |= 2;
					}
					if (tempProfile.tombsPackRewardsClaimed[i] && !tombsPackRewardsClaimed[i]) {
						tombsPackRewardsClaimed[i] = tempProfile.tombsPackRewardsClaimed[i];
						status |= 1;
					} else if (!tempProfile.tombsPackRewardsClaimed[i] && tombsPackRewardsClaimed[i]) {
						status |= 2;
					}
				} catch (Exception e) { }
			}

			// The merge is over, so the save below may run; without changes nothing is saved and
			// the result stays false.
			loading = false;
			if (status != 0) {
				boolean serverOutdated = (status & 2) != 0;
				if (serverOutdated) {
					D.error("Cloud profile has been resolved. Server update is required");
					NSUbiquitousKeyValueStore.syncImmediateOnce = true;
					NSUbiquitousKeyValueStore.lastResolvedCloudDesc = lastResolvedCloudDesc;
				}
				serverUpdateRequired.value = true;
				resolvedWithData = (status & 1) != 0;
				saveToKVStoreAsWell(serverOutdated);
			}
		}
		return resolvedWithData;
	}

	/**
	 * Returns at once during a merge. Always writes the device copy to NSUserDefaults; with
	 * lastSave it also writes the cloud copy, which omits the device-only blocks, and passes each
	 * enabled one-time flag again with true, true before storing.
	 */
	public void saveToKVStoreAsWell(boolean lastSave) {
		if (loading) {
			return;
		}

		NSUserDefaults userDefaults = NSUserDefaults.standardUserDefaults();
		NSMutableData outData = new NSMutableData().init();

		D.on();
		D.pushFlagAndOff("nsdata-enabled");
		// forKVStore false here, so the device copy includes every block.
		saveToData(outData, false);
		outData.compactBufferToPosition();
		D.popFlag("nsdata-enabled");

		userDefaults.setObject(outData, "Profile");
		userDefaults.synchronize();

		updateLoggedValues();

		if (lastSave) {
			outData = new NSMutableData().init();
			saveToData(outData, true);
			outData.compactBufferToPosition();

			for (String flagKey : STUserDataManager.getKeys("OneTimeFlag-")) {
				if (Util.isOneTimeFlagEnabled(flagKey.substring(12), false, false)) {
					Util.isOneTimeFlagEnabled(flagKey.substring(12), true, true);
				}
			}
			NSUbiquitousKeyValueStore.defaultStore().setObject(outData, "Profile");
			NSUbiquitousKeyValueStore.defaultStore().synchronize(false);
		}
	}

}
