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
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.LevelInstDelegate;
import com.evvitro.games.brickbreaker.game.core.Profile;
import com.evvitro.games.brickbreaker.game.core.ProfileDelegate;
import com.evvitro.games.brickbreaker.game.core.TombsMenuPage;
import com.evvitro.games.brickbreaker.game.core.ui.CampaignMenuPage;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.core.BooleanRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.iap.IAPManager;
import com.evvitro.games.engine.iap.IAPTransaction;
import com.evvitro.games.engine.user.STUserDataManager;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.CGRect;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKViewController;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSNotification;
import com.evvitro.games.lib.interop.NSSet;
import com.evvitro.games.lib.interop.NSUbiquitousKeyValueStore;
import com.evvitro.games.lib.interop.UIEvent;
import com.evvitro.games.lib.interop.UITouch;
import com.evvitro.games.lib.particles.ParticleSystem;
import com.evvitro.games.lib.sound.AVSoundController;
import com.evvitro.games.lib.sound.SoundController;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.TextureController;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The central controller: owns the game data and the profile, keeps the menu/in-game state,
 * builds the controls, and runs the per-frame update, draw and touch handling.
 */
public class Game implements LevelInstDelegate, ProfileDelegate {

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

	//Settings
	public boolean soundToggle;
	public float soundVolume;
	private boolean musicToggle;
	private float musicVolume;

	//Drawing
	private GLKMatrix4 projectionMatrix;
	private FloatColor glowTint = new FloatColor();

	//TMP variables
	private CGPoint touchPoint = new CGPoint();

	public Game(GLKViewController vc, float _viewScale, boolean _isHighDefinition) {
		game = this;

		viewController = vc;
		viewScale = _viewScale;
		isHighDefinition = _isHighDefinition;

		// Layout units: the short side is 1080 wide, the long side follows the screen's aspect.
		// The height beyond the tallest world is split evenly above and below it.
		float boundsWidth = vc.view.bounds.size.width;
		float boundsHeight = vc.view.bounds.size.height;
		viewSize = new CGSize(M.MIN(boundsWidth, boundsHeight) * viewScale, M.MAX(boundsWidth, boundsHeight) * viewScale);
		viewPadding = new CGSize(0.0f, M.MAX(viewSize.height - Core.worldMaxHeight, 0.0f) * 0.5f);
		projectionMatrix = GLKit.GLKMatrix4MakeOrtho(0.0f, viewSize.width, viewSize.height, 0.0f, -1.0f, 1.0f);

		currentState = new GameState(Enums.GameMainState.gsMainMenu, Enums.GameSubState.gssNone);
		messages = new NSMutableArray<Message>();

		// GameData must be shared before the profile is made, and the profile before the menu
		// texture loads.
		gameData = new GameData().initWithViewController(vc, viewSize, viewPadding, isHighDefinition);
		profile = new Profile().initWithViewController(vc, viewSize, viewPadding.height, isHighDefinition);
		profile.delegate = this;

		gameData.loadMenuTexture();
		profile.updateCampaignPackCount(gameData.campaignMenuPages.count() - 1);
		profile.updateTombsPackCount(gameData.tombsMenuPages.count() - 1);
		profile.loadFromDefaults();
		gameData.recalculateDifficultiesAndChambers();
		profile.upgrades.verifyAcquiredMetaUpgradePoints();
		levelInst = profile.levelInst;
		// A loaded or reset profile starts with its clock paused
		profile.resume();

		menuElementsFrameGroup = gameData.menuTexture.frameGroups.get(Core.menuFrameGroupMenuElements);
		ParticleSystem.setSharedParticleSystem(new ParticleSystem().initWithMaxParticleCount(isHighDefinition ? 300 : 100, 0, isHighDefinition ? 1.0f : 0.666f));

		loadSettings();
		createControls();
		updateMainMenuControls();

		GLES20.glEnable(GLES20.GL_BLEND);
		GLUtil.sharedUtil().setBlendMode(Enums.BlendMode.bmBlend);
	}

	/**
	 * Sound and music settings, kept in the user data.
	 */
	private void loadSettings() {
		soundToggle = STUserDataManager.loadBoolean("SoundToggle", true);
		soundVolume = STUserDataManager.loadFloat("SoundVolume", 1.0f);
		musicToggle = STUserDataManager.loadBoolean("MusicToggle", true);
		musicVolume = STUserDataManager.loadFloat("MusicVolume", 1.0f);

		SoundController.sharedSoundController().setIsSoundOn(soundToggle);
		SoundController.sharedSoundController().soundVolume = soundVolume;
		AVSoundController.sharedSoundController().setIsMusicOn(musicToggle);
		AVSoundController.sharedSoundController().musicVolume = musicVolume;
	}

	//--------------------------------------------------------------------------------------------
	// Controls
	//--------------------------------------------------------------------------------------------

	/**
	 * One control per Enums.ControlName, in its group's state. Only the controls of the screens
	 * laid out here are visible; the others stay hidden until their screen places them.
	 */
	private void createControls() {
		controls = new NSMutableArray<Control>(Enums.ControlName.cnCount.value);
		for (int i = 0; i < Enums.ControlName.cnCount.value; i++) {
			Enums.ControlName name = Enums.ControlName.getItem(i);
			GameState state = new GameState(Enums.GameMainState.gsNone, Enums.GameSubState.gssNone);
			for (Object[] group : controlGroupStates) {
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
	}

	/**
	 * Re-initialises the named control centred at (x, y), sized as its normal base frame, and
	 * shows it.
	 */
	private Control placeControl(Enums.ControlName name, float x, float y, int baseFrameIndex, int iconFrameIndex) {
		Control control = controls.get(name.value);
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
		collectMineGold.setVisuallyDisabled(profile.currentMineGoldAmount() == 0);
		collectMineGold.alertIterated = (profile.fullMineGoldTimeLeft() == 0.0);

		Control mineDepthReward = controls.get(Enums.ControlName.cnMainMenuMineDepthReward.value);
		mineDepthReward.visible = mineUnlocked;
		mineDepthReward.alertIterated = (profile.currentMineDepthRewardLevelAvailable() > profile.mineDepthRewardsClaimed);

		controls.get(Enums.ControlName.cnMainMenuInventory.value).visible = profile.inventoryUnlocked;
		controls.get(Enums.ControlName.cnMainMenuRandomNormalLevel.value).visible = (gameData.playedNormalChambers != null && gameData.playedNormalChambers.count() > 0);
		controls.get(Enums.ControlName.cnMainMenuRandomSpecialLevel.value).visible = gameData.campaignAnyPlayedSpecialLevels();
		controls.get(Enums.ControlName.cnMainMenuActiveGifts.value).visible = (profile.giftManager.giftsActive.count() > 0);

		Control gift = controls.get(Enums.ControlName.cnMainMenuGift.value);
		boolean giftReady = (profile.giftTimeLeft() <= 0.0);
		gift.setVisuallyDisabled(!giftReady);
		gift.alertIterated = giftReady;
	}

	/**
	 * Acts on a control the player has released a touch on.
	 */
	private void controlActivated(Control control) {
		gameData.sounds.soundForKey("Common-ButtonClick").setNeedsPlaying(true);

		switch (control.name) {
			case cnPopupMessageContinue:
				messages.removeObjectAtIndex(0);
				if (messages.count() == 0) {
					currentState.subState = Enums.GameSubState.gssNone;
				}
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
				}
				break;
			case cnMainMenuPlayTombs:
				if (!profile.gameModeUnlocked[Enums.GameMode.gmTombs.value]) {
					messages.addObject(new Message().initWithIconIndex(Core.menuFrameMenuElementsButtonIconLocked, "Finish level 24 of the campaign to unlock the tombs."));
				}
				break;
			default:
				break;
		}
	}

	//--------------------------------------------------------------------------------------------
	// Frame
	//--------------------------------------------------------------------------------------------

	public void iterateByDelta(float dt) {
		// Loads and unloads the texture images prepared since the last frame
		TextureController.sharedTextureController().exchangeTextureImages();

		// Alert controls and rewards pulse once a second
		alertIteration = M.fmodf(alertIteration + dt, 1.0f);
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

		levelInst = profile.levelInst;
		if (currentState.mainState == Enums.GameMainState.gsInGame) {
			if (levelInst != null) {
				levelInst.iterateByDelta(dt);
			}
		} else {
			mineWagonIteration = M.MAX(mineWagonIteration - dt, 0.0f);
			ParticleSystem.sharedParticleSystem().iterateByDelta(dt);
			if (currentState.mainState == Enums.GameMainState.gsMainMenu) {
				updateMainMenuControls();
			}
			// Queued messages pop up one after the other once no other sub state is open
			if (messages.count() > 0 && currentState.subState == Enums.GameSubState.gssNone) {
				currentState.subState = Enums.GameSubState.gssPopupMessage;
			}
		}

		gameData.sounds.playSounds();
	}

	public void draw() {
		GLUtil glu = GLUtil.sharedUtil();

		if (currentState.mainState == Enums.GameMainState.gsInGame && levelInst != null) {
			levelInst.drawWithMatrix(projectionMatrix);
		} else {
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

			glu.bindProgram(1);
			glu.bindFloatColor(setGlowTint(0, 1.0f, 1));

			// The background frame is stretched over the whole view
			Frame background = gameData.menuTexture.frameGroups.get(Core.menuFrameGroupBackgrounds).frames.get(0);
			float scaleX = viewSize.width / background.rect.size.width;
			float scaleY = viewSize.height / background.rect.size.height;
			GLKMatrix4 backgroundM = GLKit.GLKMatrix4Translate(P.M4_bind1, projectionMatrix, -background.rect.origin.x * scaleX, -background.rect.origin.y * scaleY, 0.0f);
			glu.bind2DMatrix(GLKit.GLKMatrix4Scale(backgroundM, backgroundM, scaleX, scaleY, 1.0f));
			background.draw();

			if (currentState.mainState == Enums.GameMainState.gsMainMenu) {
				// Gold and keys
				glu.bindFloatColor(setGlowTint(0, 1.0f, 1));
				gameData.baseFont.drawText(String.format(Locale.US, "Gold: %d   Keys: %d", profile.currentGoldAmount(), profile.currentKeyCount()), P.FP.next(viewSize.width * 0.5f, viewPadding.height + 250.0f), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, projectionMatrix);
			}

			ParticleSystem.sharedParticleSystem().drawBetweenLayer(-100, 100, projectionMatrix);
		}

		glu.bindProgram(1);
		for (Control control : controls) {
			if ((control.state.mainState == currentState.mainState && control.state.subState == Enums.GameSubState.gssNone)
					|| (control.state.subState != Enums.GameSubState.gssNone && control.state.subState == currentState.subState)) {
				control.drawWithMatrix(projectionMatrix);
			}
		}

		if (currentState.subState == Enums.GameSubState.gssPopupMessage && messages.count() > 0) {
			Message message = messages.get(0);
			glu.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, projectionMatrix, viewSize.width * 0.5f, viewSize.height * 0.5f - 200.0f, 0.0f));
			glu.bindFloatColor(setGlowTint(0, 1.0f, 2));
			menuElementsFrameGroup.frames.get(message.iconIndex).draw();
			gameData.baseFont.drawText(message.text, P.FP.next(viewSize.width * 0.5f, viewSize.height * 0.5f), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 900.0f, projectionMatrix);
		}
	}

	/**
	 * Binds the tint of the next control drawn: glowing while touched, grey for disabled icons
	 * (intensity below 1), and main-menu elements (layer 1) dimmed while a sub menu is open.
	 */
	public void setGlow(int glow, float intensity, int layer) {
		GLUtil.sharedUtil().bindFloatColor(setGlowTint(glow, intensity, layer));
	}

	private FloatColor setGlowTint(int glow, float intensity, int layer) {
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
		touchPoint.x *= viewScale;
		touchPoint.y *= viewScale;
		return touchPoint;
	}

	private boolean isLevelTouch() {
		return currentState.mainState == Enums.GameMainState.gsInGame && currentState.subState == Enums.GameSubState.gssNone && levelInst != null;
	}

	public void touchesBegan(NSSet<UITouch> touches, UIEvent event) {
		if (isLevelTouch()) {
			// LevelInst scales view points itself
			levelInst.touchBegan(touches.anyObject().locationInView(touchPoint, viewController.view));
			return;
		}
		CGPoint pt = layoutPointOfTouches(touches);
		for (Control control : controls) {
			control.testTouch(pt, currentState, true);
		}
	}

	public void touchesMoved(NSSet<UITouch> touches, UIEvent event) {
		if (isLevelTouch()) {
			levelInst.touchMoved(touches.anyObject().locationInView(touchPoint, viewController.view));
			return;
		}
		CGPoint pt = layoutPointOfTouches(touches);
		for (Control control : controls) {
			if (control.touched || control.continuousTouch) {
				control.testTouch(pt, currentState, true);
			}
		}
	}

	public void touchesEnded(NSSet<UITouch> touches, UIEvent event) {
		if (isLevelTouch()) {
			levelInst.touchEnded(touches.anyObject().locationInView(touchPoint, viewController.view));
			return;
		}
		CGPoint pt = layoutPointOfTouches(touches);
		Control activated = null;
		for (Control control : controls) {
			if (control.touched && control.testTouch(pt, currentState, false)) {
				activated = control;
			}
			control.endTouch();
		}
		if (activated != null) {
			controlActivated(activated);
		}
	}

	public void touchesCancelled(NSSet<UITouch> touches, UIEvent event) {
		for (Control control : controls) {
			control.endTouch();
		}
	}

	//--------------------------------------------------------------------------------------------
	// Application state
	//--------------------------------------------------------------------------------------------

	/**
	 * Opens the pause menu over a running level.
	 */
	public void pauseIfInGame() {
		if (currentState.mainState == Enums.GameMainState.gsInGame && currentState.subState == Enums.GameSubState.gssNone && levelInst != null) {
			levelInst.pauseIterationMain(true);
			currentState.subState = Enums.GameSubState.gssLevelPaused;
		}
	}

	/**
	 * Stops the profile clock and saves; a real backgrounding (byOS) also writes the cloud copy.
	 */
	public void pauseByOS(boolean byOS) {
		if (pausedByOS) {
			return;
		}
		pausedByOS = true;
		profile.pause();
		profile.saveToKVStoreAsWell(byOS);
	}

	public void resumeByOS(boolean byOS) {
		if (!pausedByOS) {
			return;
		}
		pausedByOS = false;
		profile.resume();
	}

	/**
	 * Runs on the GL thread after cloud data was applied to the store: merges it into the profile
	 * and rebuilds what depends on it. The result tells whether the local data differed.
	 */
	public void updateKeyValueStoreItems(NSNotification notification, BooleanRef isModifiedByResolution, String currentCloudDescToResolve) {
		BooleanRef serverUpdateRequired = new BooleanRef(false);
		boolean resolvedWithData = profile.loadFromKVStore(NSUbiquitousKeyValueStore.defaultStore(), serverUpdateRequired, currentCloudDescToResolve);
		if (resolvedWithData) {
			gameData.recalculateDifficultiesAndChambers();
			profile.upgrades.verifyAcquiredMetaUpgradePoints();
			updateMainMenuControls();
		}
		isModifiedByResolution.value = serverUpdateRequired.value;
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
							if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
								continue;
							}
							IAPManager.addNewTransationUI(new IAPTransaction("Consume " + purchase.getProducts()) {
								@Override
								public void operation(STMainActivity activity, final IAPTransaction transaction) {
									activity.billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new ConsumeResponseListener() {
										@Override
										public void onConsumeResponse(BillingResult consumeResult, String purchaseToken) {
											if (consumeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
												STMainActivity.instance.runOnGLThread(new Runnable() {
													@Override
													public void run() {
														for (String productId : purchase.getProducts()) {
															purchaseConsumed(productId);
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
		String[] parts = productId.split("_");
		if (parts.length < 4) {
			return;
		}
		if (parts[1].equals("gold")) {
			int thousands = Integer.parseInt(parts[2].substring(0, parts[2].length() - 1));
			for (int i = 0; i < Core.purchasableGoldCount; i++) {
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
				AchievementsClient achievements = Games.getAchievementsClient(STMainActivity.instance, STMainActivity.instance.googleSignInAccount);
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

	public void displayInventory() {
	}

	public float inventoryDisplayIteration() {
		return 0.0f;
	}

	public void displayChallengeDifficulty(boolean showDifficulty, String text) {
	}
}
