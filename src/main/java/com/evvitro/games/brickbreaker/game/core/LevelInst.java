package com.evvitro.games.brickbreaker.game.core;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.evvitro.games.lib.box2dex.Collision;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.evvitro.games.lib.box2dex.Distance;
import com.evvitro.games.lib.box2dex.DistanceInput;
import com.evvitro.games.lib.box2dex.DistanceOutput;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.Transform;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.badlogic.gdx.utils.Array;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Paddles.ChargablePaddle;
import com.evvitro.games.brickbreaker.game.core.Paddles.Paddle;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.brickbreaker.game.core.brick.BallContainerBrick;
import com.evvitro.games.brickbreaker.game.core.brick.BreakableBrick;
import com.evvitro.games.brickbreaker.game.core.brick.Brick;
import com.evvitro.games.brickbreaker.game.core.brick.BrickLink;
import com.evvitro.games.brickbreaker.game.core.brick.BrickStrut;
import com.evvitro.games.brickbreaker.game.core.brick.Simple1HPBrick;
import com.evvitro.games.brickbreaker.game.core.brick.UnbreakableBrick;
import com.evvitro.games.brickbreaker.game.core.collectable.Collectable;
import com.evvitro.games.brickbreaker.game.core.collectable.FallingCollectableObject;
import com.evvitro.games.brickbreaker.game.core.collectable.GoldCollectable;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUp;
import com.evvitro.games.brickbreaker.game.core.projectile.ProjectileObject;
import com.evvitro.games.brickbreaker.game.core.ui.KeyIndicator;
import com.evvitro.games.brickbreaker.game.core.ui.TabletIndicator;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.core.S;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.faextension.FIRCrashlytics;
import com.evvitro.games.lib.finaltexture.FinalTexture;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKViewController;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSComparator;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSDate;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.interop.NSMutableString;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.ParticleSystem;
import com.evvitro.games.lib.scene.Scene;
import com.evvitro.games.lib.scene.SceneList;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectTemplate;
import com.evvitro.games.lib.sound.Sound;
import com.evvitro.games.lib.sound.SoundController;
import com.evvitro.games.lib.sound.SoundInstHandler;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.FrameGroupBundle;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.PrewarmedPool;
import com.evvitro.games.lib.util.QuakeMovement1D;
import com.evvitro.games.lib.util.RandomEventGenerator;
import com.evvitro.games.lib.util.Util;
import com.evvitro.games.lib.vertexanim.Explosion;
import com.evvitro.games.lib.vertexanim.ExplosionTypeParameters;
import com.evvitro.games.lib.vertexanim.ExplosionVertexData;
import com.evvitro.games.lib.vertexanim.Lightning;
import com.evvitro.games.lib.vertexanim.LightningSizeParameters;
import com.evvitro.games.lib.vertexanim.LightningVertexData;
import com.evvitro.games.lib.vertexanim.ObjectPosition;
import com.evvitro.games.lib.vertexanim.VertexAnim;

import java.util.Iterator;
import java.util.Locale;

public class LevelInst extends Scene {
    static final int lightningBeamVariations = 10;
    static final int lightningSizes = 6;
    static final float lightningGlowWidth = 0.375f;
    static final int explosionTypes = 3;
    static ExplosionTypeParameters[] explosionTypeParameters = new ExplosionTypeParameters[] { new ExplosionTypeParameters(0, 1.0f, 450.0f, 20, 24, VertexAnim.AlphaIterationType.aitExponential, 0.3f), new ExplosionTypeParameters(0, 0.5f, 180.0f, 5, 12, VertexAnim.AlphaIterationType.aitExponential, 0.5f), new ExplosionTypeParameters(1, 1.0f, 100.0f, 8, 12, VertexAnim.AlphaIterationType.aitConstant, 0.5f) };
    static LightningSizeParameters[] lightningSizeParameters = new LightningSizeParameters[] { new LightningSizeParameters(7, 90.0f, 45.0f, 1.0f), new LightningSizeParameters(13, 180.0f, 54.0f, 1.0f), new LightningSizeParameters(17, 270.0f, 67.5f, 1.0f), new LightningSizeParameters(21, 360.0f, 90.0f, 1.0f), new LightningSizeParameters(29, 540.0f, 135.0f, 1.0f), new LightningSizeParameters(35, 720.0f, 135.0f, 1.0f) };
    static final NSPredicate unbreakableBrickPredicate = NSPredicate.predicateWithFormat(new PredicateFilter() {
        @Override
        public boolean check(Object value, Object context) {
            return value instanceof UnbreakableBrick;
        }
    });
    static final int[] ballFrameGroupBundlesAlt;
    static final int[] ballFrameGroupBundles;
    static final int[] levelStateResults;
    public static boolean sw = true;
    static Vector2 tmpWorldPosition;
    static FloatPoint tmpPoint;
    static final NSComparator<GameObjectDistanceWrapper> distanceComparatorForPosition;
    static final NSComparator<GameObjectDistanceWrapper> distanceComparatorForShape;
    static final NSComparator<GameObjectDistanceWrapper> distanceComparatorForEnergy;
    static FloatPoint[] sourcePositions;
    static int[][] brickPositionAreas;
    public static final NSPredicate predicate1;
    public float viewHeightPadding;
    public int difficulty;
    public int levelIndex;
    private boolean isSpecial;
    public ParticleSystem particleSystem;
    public float worldActualHeight;
    public CGSize viewSize = new CGSize();
    public CGSize uiViewSize = new CGSize();
    public float drawScale;
    public float touchScale;
    public Frame backgroundFrame;
    public FrameGroup backgroundFrameGroup;
    public FrameGroup uiElementsFrameGroup;
    public GLUtil glUtil;
    public Profile profile;
    public FinalTexture gameTexture;
    public GameData gameData;
    public GLKViewController viewController;
    public GLKMatrix4 levelMatrix = new GLKMatrix4();
    public GLKMatrix4 backgroundMatrix = new GLKMatrix4();
    public SoundInstHandler soundInstHandler;
    public int ballMaskTextureId;
    public int ballMaskFrameBuffer;
    public GLKMatrix4 ballMaskMatrix = new GLKMatrix4();
    public FloatColor globalTint = P.floatColorPWP.next();
    public int chainReactionGold;
    public Enums.GameMode gameMode = Enums.GameMode.getItem(0);
    public Enums.MissionObjectiveType levelRestriction = Enums.MissionObjectiveType.getItem(0);
    private float levelMovementSpeed;
    private float levelMovementSpeedCoefficient;
    public float targetLevelMovementSpeedCoefficient;
    public Enums.PaddleType paddleType = Enums.PaddleType.getItem(0);
    public Enums.PaddleShape paddleShape = Enums.PaddleShape.getItem(0);
    public Enums.BallType ballType = Enums.BallType.getItem(0);
    public float ballBaseVelocityIncrease;
    public FloatPoint worldOffset = P.floatPointPWP.next();
    private Enums.LevelState levelState = Enums.LevelState.getItem(0);
    public Enums.LevelState prevLevelStateOfTakingBall = Enums.LevelState.getItem(0);
    public Enums.LevelState nextLevelState = Enums.LevelState.getItem(0);
    public float levelStateIteration;
    public QuakeMovement1D levelQuake;
    public float levelOffset;
    public float powerUpForceEffectCoefficient;
    public Paddle paddle;
    public boolean areEffectsAllowed;
    public CGPoint initialTouchPosition = new CGPoint();
    public Enums.LevelTutorialStep tutorialStep = Enums.LevelTutorialStep.getItem(0);
    public int tutorialType;
    public float tutorialIteration;
    public float tutorialValue;
    public NSMutableArray<TrackController> trackControllers;
    public NSMutableArray<SwitchController> switchControllers;
    public NSMutableArray<GameObject> gameObjects;
    public NSMutableArray<GameObject> postIterationGameObjects;
    public NSMutableArray<GameObject> createdGameObjects;
    public NSMutableArray<Ball> balls;
    public NSMutableArray<Ball> createdBalls;
    public NSMutableArray<VirtualGameObject> virtualGameObjects;
    public NSMutableArray<VirtualGameObject> createdVirtualGameObjects;
    public ExplosionVertexData explosionVertexData;
    public NSMutableArray<Explosion> explosions;
    public LightningVertexData lightningVertexData;
    public NSMutableArray<Lightning> lightnings;
    public RandomEventGenerator relicSuffixGenerator;
    public NSMutableDictionary<String, PickableObjectFactory> pickableObjectFactories;
    public InventoryActionBar actionBar;
    public boolean actionBarIsEnabled;
    public int actionBarUseCount;
    public PaddleAndBallSelector paddleAndBallSelector;
    public LevelInstDelegate delegate;
    public long iteration = 0L;
    private NSMutableString status = new NSMutableString();
    public float dt = 0.0f;
    public boolean physicsPrepared = false;
    public float iterationScale;
    public float targetIterationScale;
    public float iterationScaleAcceleration;
    public float iterationScaleResetTimeLeft;
    public EmitterInst ballShieldEmitterInst;
    public Fixture ballShieldFixture;
    public float ballShieldTimeLeft;
    public float stormIteration;
    public int stormFireTimesLeft;
    public int keyBrickCount;
    public FixedPoint tabletBrickCounts;
    public int energyDropletBrickCount;
    public float energyDropletTimeLeft;
    public boolean keyPickedUp;
    public boolean tabletPickedUp;
    public int goldEarned;
    public int goldLost;
    public int goldPickedUp;
    public int crystalsPickedUp;
    public int powerUpsPickedUp;
    public NSMutableArray<Frame> relicsPickedUp;
    public int streakBonus;
    public int ballCount;
    public int ballsLeft;
    public int reviveCount;
    public boolean randomStarted;
    public World world;
    NSMutableArray<GameObject> destroyedGameObjects = new NSMutableArray<GameObject>().initWithCapacity(3);
    NSMutableArray<Ball> destroyedBalls = new NSMutableArray<Ball>().initWithCapacity(1);
    NSMutableArray<VirtualGameObject> destroyedVirtualGameObjects = new NSMutableArray<VirtualGameObject>().initWithCapacity(3);
    public LevelInstContactListener contactListener;
    public Body topBody;
    public Body sideBody;
    public Body bottomBody;
    public LevelInstDestructionListener destructionListener;
    public boolean touchMoved;
    public boolean touchBegan;
    private int longestStreak;
    public boolean pausedMain;
    public int paused;
    public double startTime;
    public double pauseTime;
    public boolean isStarted;
    public int brickCountDelta;
    public int bricksDestroyed;
    public int inventoryItemsUsed;
    static Vector2 tmpNormal;
    static Vector2 tmpImpulse;
    static Vector2 tmp3V2_postSolve;
    static WorldManifoldExt tmpWorldManifold;
    static final float[][] unbreakableBrickSoundTimes;
    public int unbreakableBrickSoundCount;
    public boolean canPlaySounds;
    public int energyDropletsPickedUp;
    public int energyDropletsLost;
    static NSComparator<VirtualGameObject> virtualObjectLayerComparator;
    public static final NSPredicate tmpPF1;
    public static final NSPredicate tmpPF2;
    public static final NSPredicate predicate_getBreakableBrickCount;
    private static NSPredicate<GameObject> stormTargetPredicate;
    static GLKMatrix4 tmpBallMatrix;
    private static GLKMatrix4 tmpTutorialMatrix;
    private static GLKMatrix4 tmpRowMatrix;
    private static GLKMatrix4 tmpBallOffsetMatrix;
    private static GLKMatrix4 tmpBindM4;
    private static GLKMatrix4 matrixUI;
    private static GLKMatrix4 matrixBallMask;
    private static GLKMatrix4 matrixLevelStatic;
    private static GLKMatrix4 matrixLevelDynamic;
    private static int[] prevViewport;
    static Vector2 tmpVector;
    static FloatPoint tmpFP0_scaleTouchPosition;
    static FloatPoint tmpFP0;
    static CGPoint tmpTouchPosition;
    public static NSPredicate predicate1_loadFromData;

    public LevelInst initWithViewController(final GLKViewController _viewController, final CGSize _viewSize, final double _viewHeightPadding, final Enums.GameMode level_GameMode, final int level_Difficulty, final int level_level, final boolean level_IsSpecial, final int level_BallCount, final boolean level_ActionBarIsEnabled, final int level_ActionBarUseCount, final SceneList sceneList_) {
        super.initWithScenes(sceneList_);
        this.glUtil = GLUtil.sharedUtil();
        this.gameData = GameData.sharedGameData();
        this.gameTexture = this.gameData.inGameTexture;
        this.profile = Profile.sharedProfile();
        this.viewController = _viewController;
        this.uiViewSize = _viewSize.copy();
        final float deviceAspect = this.uiViewSize.width / this.uiViewSize.height;
        this.drawScale = deviceAspect;
        final float aspectLimit1 = 0.5625f;
        final float aspectLimit2 = 0.5833333f;
        if (deviceAspect <= aspectLimit1) {
            this.drawScale = 1080.0f / this.uiViewSize.width;
        }
        else if (deviceAspect <= aspectLimit2) {
            this.drawScale = 1120.0f / this.uiViewSize.width;
        }
        else {
            this.drawScale = 1920.0f / this.uiViewSize.height;
        }
        this.viewSize = CGSize.CGSizeMake(this.uiViewSize.width * this.drawScale, this.uiViewSize.height * this.drawScale);
        this.viewHeightPadding = (float)_viewHeightPadding;
        this.touchScale = this.viewSize.width / _viewController.view.bounds.size.width;
        this.backgroundFrameGroup = sceneList_.texture.frameGroupsByName.get("Background");
        this.backgroundFrame = this.backgroundFrameGroup.frames.get(0);
        this.uiElementsFrameGroup = this.gameTexture.frameGroups.get(6);
        if (this.profile.isHighDefinition) {
            this.ballMaskTextureId = GLUtil.genTextureOne();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.ballMaskTextureId);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 512, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            this.ballMaskFrameBuffer = GLUtil.glGenFramebuffersOne();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.ballMaskFrameBuffer);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.ballMaskTextureId, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        this.worldOffset.x = M.roundf((this.viewSize.width - 1080.0f) * 0.5f * 1000.0f) / 1000.0f;
        this.worldOffset.y = (float)(M.round(M.MAX(this.viewSize.height - 1940.0f, 0.0f) * 0.5f * 1000.0f) / 1000.0);
        this.worldActualHeight = M.roundf((this.viewSize.height - this.worldOffset.y) * 1000.0f) / 1000.0f;
        if (this.worldOffset.y < 20.0f) {
            this.worldOffset.y = 0.0f;
        }
        this.glUtil.bindProgram(Core.PROGRAM_TEXTURE_MASK);
        this.glUtil.bindUniform4f(34, -this.worldOffset.x / (this.viewSize.width - this.worldOffset.x * 2.0f), -this.worldOffset.y / this.worldActualHeight, this.viewSize.width / (this.viewSize.width - this.worldOffset.x * 2.0f), this.viewSize.height / this.worldActualHeight);
        this.glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
        this.levelMatrix = GLKit.GLKMatrix4MakeScale(1.0f / this.drawScale, 1.0f / this.drawScale, 1.0f);
        this.backgroundMatrix = GLKit.GLKMatrix4MakeScale(this.uiViewSize.width / this.backgroundFrame.rect.size.width, this.uiViewSize.height / this.backgroundFrame.rect.size.height, 1.0f);
        this.ballMaskMatrix = GLKit.GLKMatrix4MakeOrtho(0.0f, 1080.0f, this.worldActualHeight, 0.0f, -1.0f, 1.0f);
        this.gameMode = level_GameMode;
        this.difficulty = level_Difficulty;
        this.levelIndex = level_level;
        this.isSpecial = level_IsSpecial;
        try {
            FIRCrashlytics.crashlytics().setCustomValue(this.levelIndex, "level.levelIndex");
            FIRCrashlytics.crashlytics().setCustomValueFromArray(Core.gameModeNames, this.gameMode.getValue(), "level.gameMode");
            if (this.gameMode == Enums.GameMode.gmCampaign) {
                FIRCrashlytics.crashlytics().setCustomValueFromArray(Core.campaignDifficultyNames, this.difficulty, "level.difficulty");
            }
            else {
                FIRCrashlytics.crashlytics().setCustomValue("-", "level.difficulty");
            }
        }
        catch (Exception exception) {
            if (STAppConfig.DEV_MODE) {
                D.error(exception);
            }
        }
        this.explosionVertexData = new ExplosionVertexData().initWithTypes(3, LevelInst.explosionTypeParameters, new NSArray<Frame>(new Frame[] { this.gameTexture.frameGroups.get(0).frames.get(1), this.gameTexture.frameGroups.get(0).frames.get(2) }));
        this.lightningVertexData = LightningVertexData.initWithSizes(6, LevelInst.lightningSizeParameters, 10, this.gameTexture.frameGroups.get(0).frames.get(3));
        this.lightningVertexData.glowFrame = this.gameTexture.frameGroups.get(0).frames.get(4);
        this.lightningVertexData.glowWidth = 0.375f;
        this.lightningVertexData.sparkleFrame = this.gameTexture.frameGroups.get(0).frames.get(5);
        this.soundInstHandler = SoundController.sharedSoundController().newSoundInstHandler();
        this.destructionListener = new LevelInstDestructionListener(this);
        this.contactListener = new LevelInstContactListener(this);
        this.keyBrickCount = -1;
        this.ballCount = level_BallCount;
        this.actionBarIsEnabled = level_ActionBarIsEnabled;
        this.actionBarUseCount = level_ActionBarUseCount;
        this.chainReactionGold = this.profile.upgrades.currentValueOfUpgrade(Enums.UpgradeType.utGeneralChainReactionGold);
        this.status = new NSMutableString().initWithString("I");
        FIRCrashlytics.crashlytics().setCustomValue(this.status, "level.status");
        return this;
    }

    public void destroy() {
        this.exit();
        SoundController.sharedSoundController().removeSoundInstHandler(this.soundInstHandler);
        this.destroyWorld();
        if (this.profile.isHighDefinition) {
            this.ballMaskTextureId = GLUtil.glDeleteTextureOne(this.ballMaskTextureId);
            this.ballMaskFrameBuffer = GLUtil.glDeleteFramebuffersOne(this.ballMaskFrameBuffer);
        }
        F.delete(this.destructionListener);
        F.delete(this.contactListener);
        FIRCrashlytics.crashlytics().clearCustomValue("level.gameMode");
        FIRCrashlytics.crashlytics().clearCustomValue("level.levelIndex");
        FIRCrashlytics.crashlytics().clearCustomValue("level.difficulty");
        FIRCrashlytics.crashlytics().clearCustomValue("level.status");
        FIRCrashlytics.crashlytics().clearCustomValue("level.paddleShape");
        FIRCrashlytics.crashlytics().clearCustomValue("level.paddleType");
        FIRCrashlytics.crashlytics().clearCustomValue("level.ballType");
        FIRCrashlytics.crashlytics().clearCustomValue("level.levelState");
    }

    public int actionBarUsesLeft() {
        return (this.actionBar != null) ? this.actionBar.useCount() : 0;
    }

    public boolean isSpecial() {
        return this.isSpecial;
    }

    public boolean areEffectsAllowed() {
        return !this.isSpecial;
    }

    public void createWorld() {
        this.destroyWorld();
        (this.world = new World(new Vector2(), true)).setContinuousPhysics(true);
        this.world.setDestructionListener(this.destructionListener);
        this.world.setContactListener(this.contactListener);
        this.world.setGravity(new Vector2(0.0f, 10.0f));
        final BodyDef bodyDef = new BodyDef();
        final PolygonShape shape = new PolygonShape();
        final FixtureDef fixtureDef = new FixtureDef();
        bodyDef.type = BodyDef.BodyType.KinematicBody;
        bodyDef.position.set(0.0f, this.levelOffset * 0.005f);
        this.topBody = Box2DEx.createBody(this.world, bodyDef, this, "TOP");
        this.sideBody = Box2DEx.createBody(this.world, bodyDef, this, "SIDE");
        this.bottomBody = Box2DEx.createBody(this.world, bodyDef, this, "BOTTOM");
        fixtureDef.shape = shape;
        fixtureDef.density = 1.0f;
        fixtureDef.restitution = 0.0f;
        fixtureDef.friction = 1.0f;
        fixtureDef.filter.categoryBits = 1;
        fixtureDef.filter.maskBits = 240;
        final float topBodyOffset = this.getTopBodyOffset();
        shape.setAsBox(2.7f, 0.19999999f, new Vector2(2.7f, (topBodyOffset - 40.0f) * 0.005f), 0.0f);
        Box2DEx.createFixture(this.topBody, fixtureDef, this, "TOP-B1");
        final float sideHalfHeight = ((1530.0f - topBodyOffset) * 0.5f + 40.0f) * 0.005f;
        final float sideCenterY = ((topBodyOffset + 1530.0f) * 0.5f + 40.0f - 20.0f) * 0.005f;
        shape.setAsBox(0.19999999f, sideHalfHeight, new Vector2(-0.19999999f, sideCenterY), 0.0f);
        Box2DEx.createFixture(this.sideBody, fixtureDef, this, "SIDE-B1");
        shape.setAsBox(0.19999999f, sideHalfHeight, new Vector2(5.6f, sideCenterY), 0.0f);
        Box2DEx.createFixture(this.sideBody, fixtureDef, this, "SIDE-B2");
        shape.setAsBox((this.worldOffset.x + 540.0f + 80.0f) * 0.005f, 0.19999999f, new Vector2(2.7f, (this.worldActualHeight + 40.0f) * 0.005f), 0.0f);
        Box2DEx.createFixture(this.bottomBody, fixtureDef, this, "BOTTOM-B1");
        if (this.worldOffset.x != 0.0f) {
            shape.setAsBox(this.worldOffset.x * 0.5f * 0.005f, 0.19999999f, new Vector2(-(this.worldOffset.x * 0.5f + 80.0f) * 0.005f, 7.35f), 0.0f);
            Box2DEx.createFixture(this.bottomBody, fixtureDef, this, "BOTTOM-B2");
            shape.setAsBox(this.worldOffset.x * 0.5f * 0.005f, 0.19999999f, new Vector2((this.worldOffset.x * 0.5f + 1080.0f + 80.0f) * 0.005f, 7.35f), 0.0f);
            Box2DEx.createFixture(this.bottomBody, fixtureDef, this, "BOTTOM-B3");
        }
        shape.setAsBox(0.19999999f, (this.worldActualHeight - 1530.0f + 20.0f) * 0.5f * 0.005f, new Vector2(-(this.worldOffset.x + 40.0f) * 0.005f, (this.worldActualHeight + 1530.0f - 20.0f) * 0.5f * 0.005f), 0.0f);
        Box2DEx.createFixture(this.bottomBody, fixtureDef, this, "BOTTOM-B4");
        shape.setAsBox(0.19999999f, (this.worldActualHeight - 1530.0f + 20.0f) * 0.5f * 0.005f, new Vector2((this.worldOffset.x + 1080.0f + 40.0f) * 0.005f, (this.worldActualHeight + 1530.0f - 20.0f) * 0.5f * 0.005f), 0.0f);
        Box2DEx.createFixture(this.bottomBody, fixtureDef, this, "BOTTOM-B5");
        try {
            this.paddle = Core.paddleTypeClasses[this.paddleType.getValue()].newInstance().initAt(Util.FloatPointMakeNew(540.0f, this.levelOffset + 1530.0f), this);
        }
        catch (Exception ex) {
            D.fatal(ex);
            throw new IllegalStateException(ex);
        }
    }

    public float getBallBaseVelocityIncrease() {
        return 0.0f;
    }

    public float getPowerUpForceEffectCoefficient() {
        return 0.0f;
    }

    public float getTopBodyOffset() {
        return 0.0f;
    }

    public void destroyWorld() {
        if (this.world != null) {
            final Array<Body> bodies = new Array<Body>(this.world.getBodyCount());
            this.world.getBodies(bodies);
            for (final Body body : bodies) {
                this.world.destroyBody(body);
            }
            F.delete(this.world);
        }
    }

    public void preLoad() {
        this.canPlaySounds = false;
        this.particleSystem = new ParticleSystem().initWithMaxParticleCount(this.profile.isHighDefinition ? 180 : 60, 0, this.profile.isHighDefinition ? 1.0f : 0.666f);
        this.levelRestriction = this.profile.missionManager.levelRestriction;
        this.ballBaseVelocityIncrease = this.getBallBaseVelocityIncrease();
        this.powerUpForceEffectCoefficient = this.getPowerUpForceEffectCoefficient();
        Ball.setFrameGroupBundle(this.gameTexture.frameGroupBundles.get(LevelInst.ballFrameGroupBundles[this.ballType.getValue()]));
        this.pickableObjectFactories = new NSMutableDictionary<String, PickableObjectFactory>(1);
        this.relicSuffixGenerator = new RandomEventGenerator<Object>().initWithEventCount(this.profile.scenes.texture.frameGroupsByName.get("Collectable-Relic-Any").frames.count(), 1.0f);
        this.levelMovementSpeedCoefficient = (this.targetLevelMovementSpeedCoefficient = 0.0f);
        this.levelOffset = 0.0f;
        this.levelQuake = QuakeMovement1D.initWithMaxRadius(0.0f, 8.0f);
        this.trackControllers = new NSMutableArray<TrackController>();
        this.switchControllers = new NSMutableArray<SwitchController>();
        this.gameObjects = new NSMutableArray<GameObject>(500);
        this.createdGameObjects = new NSMutableArray<GameObject>(3);
        this.postIterationGameObjects = new NSMutableArray<GameObject>().initWithCapacity(3);
        this.balls = new NSMutableArray<Ball>(10);
        this.createdBalls = new NSMutableArray<Ball>(3);
        this.virtualGameObjects = new NSMutableArray<VirtualGameObject>(20);
        this.createdVirtualGameObjects = new NSMutableArray<VirtualGameObject>(3);
        this.explosions = new NSMutableArray<Explosion>(10);
        this.lightnings = new NSMutableArray<Lightning>(30);
        this.areEffectsAllowed = this.areEffectsAllowed();
        this.paddleShape = this.profile.paddleShape;
        try {
            FIRCrashlytics.crashlytics().setCustomValueFromArray(Game.paddleShapeNames, this.paddleShape.getValue(), "level.paddleShape");
        }
        catch (Exception exception) {
            if (STAppConfig.DEV_MODE) {
                D.error(exception);
            }
        }
        this.updatePaddleType();
        this.updateBallType();
        Simple1HPBrick.initSharedTemplateVariationsForLevelInst(this);
        Collectable.earlyCollectableLossDetection().value = false;
        this.createWorld();
        this.startTime = (this.pauseTime = NSDate.timeIntervalSinceReferenceDate());
        this.iterationScale = (this.targetIterationScale = 1.0f);
        this.iterationScaleResetTimeLeft = 0.0f;
        this.paused = 2;
        this.pausedMain = true;
        this.isStarted = false;
        this.ballsLeft = this.ballCount;
        this.goldEarned = 0;
        this.goldLost = 0;
        this.goldPickedUp = 0;
        this.crystalsPickedUp = 0;
        this.relicsPickedUp = new NSMutableArray<Frame>();
        this.streakBonus = 0;
        this.keyPickedUp = false;
        this.tabletPickedUp = false;
        this.levelState = Enums.LevelState.lsAddingBall;
        this.nextLevelState = Enums.LevelState.lsCount;
        try {
            FIRCrashlytics.crashlytics().setCustomValueFromArray(Core.levelStateNames, this.levelState.getValue(), "level.levelState");
        }
        catch (Exception exception2) {
            if (STAppConfig.DEV_MODE) {
                D.error(exception2);
            }
        }
        this.paddleAndBallSelector = ((this.profile.upgrades.paddleTypeUpgradeCount() >= 2 || this.profile.upgrades.ballTypeUpgradeCount() >= 2) && this.areEffectsAllowed && this.tutorialStep != Enums.LevelTutorialStep.tsPaddleDischargeReady) ? new PaddleAndBallSelector().initForLevelInst(this) : null;
        this.actionBar = (this.actionBarIsEnabled && this.areEffectsAllowed) ? new InventoryActionBar().initForLevelInst(this) : null;
        if (this.actionBar != null) {
            this.actionBar.setUseCount(this.actionBarUseCount);
        }
        if (this.paddleAndBallSelector != null) {
            this.gameData.loadInGameBallSamplesTexture();
        }
        this.tryToSetNextTutorial();
        if (this.tutorialStep != Enums.LevelTutorialStep.tsNone) {
            this.tutorialIteration = -0.75f;
        }
        if (this.tutorialStep != Enums.LevelTutorialStep.tsPaddleDischargeReady) {
            this.takeNextBallWithPrevLevelState(Enums.LevelState.lsInProgress);
        }
    }

    public String getLevelState() {
        return "";
    }

    public void postLoadObjects() {
        super.postLoad();
        for (final GameObject gameObject : this.gameObjects) {
            if (gameObject instanceof SceneObject && gameObject instanceof SwitchableObject) {
                final SceneObject sceneObject = (SceneObject)gameObject;
                if (sceneObject.properties != null && sceneObject.properties.hasKeyWithPrefix("Switch-") && !(gameObject instanceof SwitchObject)) {
                    final SwitchController switchController = new SwitchController().initFromSwitchableObject((SwitchableObject)gameObject);
                    if (switchController == null) {
                        continue;
                    }
                    this.switchControllers.addObject(switchController);
                }
            }
        }
    }

    @Override
    public void postLoad() {
        this.preLoad();
        if (!(this.paddle instanceof ChargablePaddle)) {
            for (final PickableObjectFactory pickableObjectFactory : this.pickableObjectFactories.allValues()) {
                pickableObjectFactory.powerUpEventGenerator.overrideProbability(0.0f, 12);
            }
        }
        this.postLoadObjects();
        final int unbreakableBrickCount = this.gameObjects.filteredArrayUsingPredicate(LevelInst.unbreakableBrickPredicate).count();
        this.unbreakableBrickSoundCount = unbreakableBrickCount;
        this.unbreakableBrickSoundCount = ((unbreakableBrickCount <= 3) ? 0 : ((unbreakableBrickCount <= 7) ? 1 : ((unbreakableBrickCount <= 12) ? 2 : ((unbreakableBrickCount <= 18) ? 3 : ((unbreakableBrickCount <= 25) ? 4 : 5)))));
        if (this.keyBrickCount == -1) {
            this.keyBrickCount = this.getKeyBrickCount();
            this.tabletBrickCounts = this.getTabletBrickCounts();
            if (this.tabletBrickCounts.x != 0 && this.profile.generateTablet()) {
                this.keyBrickCount = 0;
            }
            else if (this.keyBrickCount != 0 && this.profile.generateKey()) {
                this.tabletBrickCounts = Util.FixedPointMakeNew(0, 0);
            }
            else {
                this.keyBrickCount = 0;
                this.tabletBrickCounts = Util.FixedPointMakeNew(0, 0);
            }
        }
        this.energyDropletBrickCount = (this.profile.inventoryUnlocked ? this.getEnergyDropletBrickCount() : ((this.gameMode == Enums.GameMode.gmTombs) ? (this.getBreakableBrickCount() / 2) : -1));
        this.energyDropletTimeLeft = (this.profile.inventoryUnlocked ? 20.0f : 1.0f);
        this.physicsPrepared = true;
    }

    public int getKeyBrickCount() {
        return 0;
    }

    public FixedPoint getTabletBrickCounts() {
        return Util.FixedPointMakeNew(0, 0);
    }

    public int getEnergyDropletBrickCount() {
        return -1;
    }

    public int getBreakableBrickCount() {
        return this.gameObjects.filteredArrayUsingPredicate(LevelInst.predicate_getBreakableBrickCount).count();
    }

    public void tryToSetNextTutorial() {
        this.tutorialStep = Enums.LevelTutorialStep.tsNone;
        if (this.paddleAndBallSelector != null && this.paddleAndBallSelector.state() != Enums.PaddleAndBallSelectionState.pbsIdle) {
            return;
        }
        if (!Util.isOneTimeFlagEnabled("Tutorial_Paddle_Movement", false, false)) {
            this.tutorialStep = Enums.LevelTutorialStep.tsPaddleMovement;
            return;
        }
        if (this.paddle instanceof ChargablePaddle && !Util.isOneTimeFlagEnabled("Tutorial_Paddle_Discharge", false, false)) {
            if (((ChargablePaddle)this.paddle).isFullyCharged()) {
                this.tutorialStep = Enums.LevelTutorialStep.tsPaddleDischargeReady;
                return;
            }
            Util.isOneTimeFlagEnabled("Tutorial_Paddle_Discharge", true, true);
        }
        if (this.paddleAndBallSelector != null) {
            if (this.paddleAndBallSelector.isBallSelectorActive && !Util.isOneTimeFlagEnabled("Tutorial_BallSelector", false, false)) {
                this.tutorialStep = Enums.LevelTutorialStep.tsBallSelector;
            }
            else if (this.paddleAndBallSelector.isPaddleSelectorActive && !Util.isOneTimeFlagEnabled("Tutorial_PaddleSelector", false, false)) {
                this.tutorialStep = Enums.LevelTutorialStep.tsPaddleSelector;
            }
        }
    }

    public boolean isValidPaddleType(final Enums.PaddleType paddleType) {
        return true;
    }

    public boolean isValidBallType(final Enums.BallType ballType) {
        return true;
    }

    public Enums.PaddleType getCurrentPaddleType() {
        return this.isValidPaddleType(this.profile.paddleType) ? this.profile.paddleType : Enums.PaddleType.ptPlain;
    }

    public Enums.BallType getCurrentBallType() {
        return this.isValidBallType(this.profile.ballType) ? this.profile.ballType : Enums.BallType.btPlain;
    }

    public void updatePaddleType() {
        this.paddleType = this.getCurrentPaddleType();
        try {
            FIRCrashlytics.crashlytics().setCustomValueFromArray(Profile.paddleTypeNames, this.paddleType.getValue(), "level.paddleType");
        }
        catch (Exception exception) {
            if (STAppConfig.DEV_MODE) {
                D.error(exception);
            }
        }
        if (this.paddle != null) {
            final Paddle prevPaddle = this.paddle;
            try {
                this.paddle = Core.paddleTypeClasses[this.paddleType.getValue()].newInstance().initFromPaddle(prevPaddle);
            }
            catch (InstantiationException | IllegalAccessException e) {
                D.error(e);
            }
            for (final Ball ball : this.balls) {
                ball.paddleTypeDidUpdate();
            }
            if (this.paddle instanceof ChargablePaddle && !(prevPaddle instanceof ChargablePaddle)) {
                for (final PickableObjectFactory pickableObjectFactory : this.pickableObjectFactories.allValues()) {
                    pickableObjectFactory.powerUpEventGenerator.restoreProbabilityForEvent(12);
                }
            }
            else if (!(this.paddle instanceof ChargablePaddle) && prevPaddle instanceof ChargablePaddle) {
                for (final PickableObjectFactory pickableObjectFactory2 : this.pickableObjectFactories.allValues()) {
                    pickableObjectFactory2.powerUpEventGenerator.overrideProbability(0.0f, 12);
                }
            }
        }
    }

    public void updateBallType() {
        this.ballType = this.getCurrentBallType();
        try {
            FIRCrashlytics.crashlytics().setCustomValueFromArray(Game.ballTypeNames, this.ballType.getValue(), "level.ballType");
        }
        catch (Exception exception) {
            if (STAppConfig.DEV_MODE) {
                D.error(exception);
            }
        }
        if (this.paddle != null) {
            this.paddle.ballTypeDidUpdate();
        }
        Ball.setFrameGroupBundle(this.gameTexture.frameGroupBundles.get(LevelInst.ballFrameGroupBundles[this.ballType.getValue()]));
        for (final Ball ball : this.balls) {
            ball.ballTypeDidUpdate();
        }
        for (final GameObject gameObject : this.gameObjects) {
            if (gameObject instanceof BallContainerBrick) {
                final BallContainerBrick ballContainerBrick = (BallContainerBrick)gameObject;
                if (ballContainerBrick.ball == null) {
                    continue;
                }
                ballContainerBrick.ball.ballTypeDidUpdate();
            }
        }
    }

    public void setLevelMovementSpeedCoefficient(final float levelMovementSpeedCoefficient_) {
        this.levelMovementSpeedCoefficient = levelMovementSpeedCoefficient_;
        final Vector2 tmpBodyVelocity = P.V2.next(0.0f, this.levelMovementSpeed * this.levelMovementSpeedCoefficient * 0.005f);
        this.topBody.setLinearVelocity(tmpBodyVelocity);
        this.sideBody.setLinearVelocity(tmpBodyVelocity);
        this.bottomBody.setLinearVelocity(tmpBodyVelocity);
        tmpBodyVelocity.x = this.paddle.body().getLinearVelocity().x;
        this.paddle.body().setLinearVelocity(tmpBodyVelocity);
    }

    public void setLevelMovementSpeed(final float levelMovementSpeed_) {
        this.levelMovementSpeed = levelMovementSpeed_;
        if (this.levelState != Enums.LevelState.lsTakingBall) {
            this.setLevelMovementSpeedCoefficient(this.levelMovementSpeedCoefficient);
        }
    }

    public float levelMovementSpeed() {
        return this.levelMovementSpeed;
    }

    public float levelMovementSpeedCoefficient() {
        return this.levelMovementSpeedCoefficient;
    }

    public Enums.LevelState levelState() {
        return this.levelState;
    }

    public void setLevelState(final Enums.LevelState levelState) {
        if (this.world.isLocked()) {
            this.nextLevelState = levelState;
        }
        else {
            final Enums.LevelState prevState = this.levelState;
            this.levelState = levelState;
            try {
                FIRCrashlytics.crashlytics().setCustomValueFromArray(Core.levelStateNames, this.levelState.getValue(), "level.levelState");
            }
            catch (Exception exception) {
                if (STAppConfig.DEV_MODE) {
                    D.error(exception);
                }
            }
            this.levelStateIteration = Core.levelStateIterations[this.levelState.getValue()];
            if (this.levelState == Enums.LevelState.lsFinishingBricks || this.levelState == Enums.LevelState.lsFailing || this.levelState == Enums.LevelState.lsFailedWaiting) {
                for (final PickableObjectFactory pickableObjectFactory : this.pickableObjectFactories.allValues()) {
                    pickableObjectFactory.powerUpGenerationDisabled = true;
                }
                this.removeAllPowerUpsAndEffects(this.levelState == Enums.LevelState.lsFinishingBricks);
                if (this.levelState == Enums.LevelState.lsFinishingBricks) {
                    for (final SwitchController switchController : this.switchControllers) {
                        switchController.disable();
                    }
                }
            }
            else if (prevState == Enums.LevelState.lsFailed) {
                for (final PickableObjectFactory pickableObjectFactory2 : this.pickableObjectFactories.allValues()) {
                    pickableObjectFactory2.powerUpGenerationDisabled = false;
                }
            }
            if (Core.pausedLevelStates[prevState.getValue()] != Core.pausedLevelStates[this.levelState.getValue()]) {
                if (Core.pausedLevelStates[this.levelState.getValue()]) {
                    this.pauseIterationMain(false);
                }
                else {
                    this.resumeIterationMain(false);
                }
            }
            if (this.levelResult() != 0) {
                this.paddle.levelFinished();
            }
        }
    }

    public int longestStreak() {
        return this.longestStreak;
    }

    public void setLongestStreak(final int longestStreak_) {
        if (longestStreak_ > this.longestStreak) {
            this.longestStreak = longestStreak_;
            if (this.longestStreak >= 25) {
                this.profile.reportAchievement(String.format("%s_AcquireSingleStreakBonus_1", "AncientBricks"), 1.0f);
            }
            if (this.longestStreak >= 50) {
                this.profile.reportAchievement(String.format("%s_AcquireSingleStreakBonus_2", "AncientBricks"), 1.0f);
            }
        }
    }

    public float elapsedTime() {
        return (float)(((this.paused > 0) ? this.pauseTime : NSDate.timeIntervalSinceReferenceDate()) - this.startTime);
    }

    public int levelResult() {
        if (STAppConfig.DEV_MODE && STAppConfig.INSTANT_LEVEL_FINISH) {
            this.goldPickedUp = 100;
            this.goldEarned = 100;
            if (STAppConfig.INSTANT_LEVEL_NEED_ONE_BRICK) {
                if (this.bricksDestroyed > 1) {
                    return 1;
                }
            }
            else {
                return 1;
            }
        }
        return LevelInst.levelStateResults[this.levelState.getValue()];
    }

    public boolean isFinished() {
        return this.levelResult() == 1;
    }

    public boolean isPaddleDestroyed() {
        return this.paddle.destroyed;
    }

    public boolean hadKey() {
        return this.keyBrickCount > 0;
    }

    public boolean hadTablet() {
        return this.tabletBrickCounts.x > 0 || this.tabletBrickCounts.y > 0;
    }

    public void setPaddleSpeed(final float speed) {
        this.paddle.setSpeedCoefficient(speed);
    }

    public void incrementElapsedTimeByDelta(final float elapsed) {
        this.startTime -= elapsed;
    }

    public NSMutableArray<Ball> balls() {
        return this.balls;
    }

    public void brickCreated(final Brick brick) {
        ++this.brickCountDelta;
    }

    public void brickCountDidChange(final int delta) {
    }

    public void brickDamaged(final BreakableBrick breakableBrick) {
    }

    public boolean brickIsBeingDestroyed(final BreakableBrick breakableBrick) {
        return true;
    }

    public void brickDestroyed(final BreakableBrick breakableBrick, final Enums.DamageType damageType) {
        if (this.keyBrickCount > 0 && --this.keyBrickCount == 0) {
            this.keyPickedUp = true;
            this.createdVirtualGameObjects.addObject(new KeyIndicator().initAt(breakableBrick.position(P.FP.next()), this));
            this.applyIterationSpeed(0.25f, 4.0f, 3.0f);
        }
        if (this.tabletBrickCounts.x > 0) {
            --this.tabletBrickCounts.x;
            if (this.tabletBrickCounts.x == 0) {
                this.tabletPickedUp = (this.tabletBrickCounts.y == 0);
                this.createdVirtualGameObjects.addObject(new TabletIndicator().initAt(breakableBrick.position(P.FP.next()), 0, this));
                this.applyIterationSpeed(0.25f, 4.0f, 3.0f);
            }
        }
        if (this.tabletBrickCounts.y > 0) {
            --this.tabletBrickCounts.y;
            if (this.tabletBrickCounts.y == 0) {
                this.tabletPickedUp = (this.tabletBrickCounts.x == 0);
                this.createdVirtualGameObjects.addObject(new TabletIndicator().initAt(breakableBrick.position(P.FP.next()), 1, this));
                this.applyIterationSpeed(0.25f, 4.0f, 3.0f);
            }
        }
        if (this.energyDropletBrickCount > 1 || (this.energyDropletBrickCount == 1 && this.energyDropletTimeLeft == 0.0f && this.areBallsReactive() && this.balls.count() <= 3)) {
            --this.energyDropletBrickCount;
        }
        --this.brickCountDelta;
        ++this.bricksDestroyed;
        if (damageType == Enums.DamageType.dtFire) {
            this.profile.missionManager.brickDestroyedWithFire();
        }
        else if (damageType == Enums.DamageType.dtLightning) {
            this.profile.missionManager.brickDestroyedWithLightning();
        }
        else if (damageType == Enums.DamageType.dtOverloadEnergy || damageType == Enums.DamageType.dtCrystalEnergy) {
            this.profile.missionManager.brickDestroyedWithEnergy();
        }
        if (breakableBrick.freezeIteration >= 0.5f) {
            this.profile.missionManager.brickDestroyedWithIce();
        }
    }

    public void applyBallShieldForTime(final float time) {
        if (time == 0.0f) {
            return;
        }
        if (this.ballShieldTimeLeft == 0.0f) {
            final PolygonShape shape = new PolygonShape();
            final FixtureDef fixtureDef = new FixtureDef();
            shape.setAsBox(2.7f, 0.024999999f, P.V2.next(2.7f, 7.2f), 0.0f);
            fixtureDef.shape = shape;
            fixtureDef.density = 1.0f;
            fixtureDef.restitution = 0.0f;
            fixtureDef.friction = 1.0f;
            fixtureDef.filter.categoryBits = 1;
            fixtureDef.filter.maskBits = 16;
            this.ballShieldFixture = Box2DEx.createFixture(this.bottomBody, fixtureDef, this, "BOTTOM-BS");
            this.ballShieldEmitterInst = this.particleSystem.addEmitterInstWithEmitter(this.gameTexture.emitterBundles.get(13).emitters.get(0), 0, Util.FloatPointZeroNew(), true, true);
            this.ballShieldEmitterInst.particleTint.set(Util._opaqueWhite);
        }
        this.ballShieldTimeLeft = M.MAX(this.ballShieldTimeLeft, time);
        this.playSound("LevelInst-BallShield-Apply");
    }

    public void removeBallShield() {
        if (this.ballShieldTimeLeft != 0.0f) {
            this.ballShieldTimeLeft = 0.0f;
            Box2DEx.destroyFixture(this.bottomBody, this.ballShieldFixture);
            this.ballShieldFixture = null;
            this.particleSystem.removeEmitterInst(this.ballShieldEmitterInst);
            this.ballShieldEmitterInst = null;
        }
    }

    public void applyStormForFireTimes(final int fireTimes) {
        if (fireTimes == 0) {
            return;
        }
        if (this.stormFireTimesLeft == 0) {
            this.stormIteration = -4.0f;
            this.playSound("LevelInst-Storm-Apply");
        }
        this.stormFireTimesLeft = M.MAX(this.stormFireTimesLeft, fireTimes);
    }

    public void removeStorm() {
        if (this.stormFireTimesLeft != 0) {
            this.stormFireTimesLeft = 0;
            this.stormIteration = 0.0f;
        }
    }

    public boolean areBallsReactive() {
        return this.levelState == Enums.LevelState.lsInProgress || this.levelState == Enums.LevelState.lsInProgressSub;
    }

    public int generateRelicFrameIndex() {
        final int count = this.relicSuffixGenerator.eventCount;
        final int event = this.relicSuffixGenerator.randomEvent();
        this.relicSuffixGenerator.setProbability(-count * 3 / 4, event);
        for (int i = 0; i < count; ++i) {
            if (this.relicSuffixGenerator.probabilityForEvent(i) < 1.0f) {
                this.relicSuffixGenerator.setProbability(this.relicSuffixGenerator.probabilityForEvent(i) + 1.0f, i);
            }
        }
        return event;
    }

    public NSMutableArray<GameObjectDistanceWrapper> getGameObjectsOfClassbyDistanceToShape(final NSMutableArray<GameObjectDistanceWrapper> result, final Class<?> parentClass, final Class gameObjectClass, final Shape shape, final Transform xf, final float maxDistance, final Object gameObjectException) {
        final DistanceInput input = new DistanceInput();
        final DistanceOutput output = new DistanceOutput();
        input.proxyShapeA = shape;
        input.proxyIndexA = 0;
        input.transformA = xf;
        input.useRadii = true;
        for (final GameObject gameObject : this.gameObjects) {
            if (gameObject != gameObjectException && parentClass.isInstance(gameObject) && (gameObjectClass == null || gameObjectClass.isAssignableFrom(gameObject.getClass())) && gameObject.isReactive() && gameObject.groundLayer() == 0 && gameObject.body() != null) {
                input.transformB = gameObject.body().getTransform();
                float distance = F.MAXFLOAT;
                final Iterator<Fixture> fixtureIterator = gameObject.body().getFixtureList().iterator();
                while (fixtureIterator.hasNext()) {
                    input.proxyShapeB = fixtureIterator.next().getShape();
                    input.proxyIndexB = 0;
                    Distance.distance(output, input);
                    distance = M.MIN(distance, output.getDistance());
                }
                if (!(distance <= maxDistance) && !(maxDistance < 0.0f)) {
                    continue;
                }
                result.addObject(P.GODW.next().initWithObject(gameObject, distance));
            }
        }
        result.sortUsingComparator(LevelInst.distanceComparatorForShape);
        return result;
    }

    public NSMutableArray<GameObjectDistanceWrapper> getGameObjectsOfClassbyDistanceToPosition(final NSMutableArray<GameObjectDistanceWrapper> result, final Class parentClass, final Class gameObjectClass, final Vector2 position, final float maxDistance, final Object gameObjectException) {
        final float maxqDistance = maxDistance * maxDistance;
        for (final GameObject gameObject : this.gameObjects) {
            if (gameObject != gameObjectException && parentClass.isInstance(gameObject) && (gameObjectClass == null || gameObjectClass.isAssignableFrom(gameObject.getClass())) && gameObject.isReactive() && gameObject.groundLayer() == 0) {
                final float qDistance = position.dst2(gameObject.worldPosition(LevelInst.tmpWorldPosition));
                if (!(qDistance <= maxqDistance) && !(maxDistance < 0.0f)) {
                    continue;
                }
                result.addObject(P.GODW.next().initWithObject(gameObject, M.sqrtf(qDistance)));
            }
        }
        result.sortUsingComparator(LevelInst.distanceComparatorForPosition);
        return result;
    }

    public <V> NSMutableArray<V> getGameObjectsOfClassoverlappingWithShape(final NSMutableArray<V> result, final Class parentClass, final Class gameObjectClass, final Shape shape, final Transform xf, final Object gameObjectException) {
        for (final GameObject gameObject : this.gameObjects) {
            if (gameObject != gameObjectException && parentClass.isInstance(gameObject) && (gameObjectClass == null || gameObjectClass.isAssignableFrom(gameObject.getClass())) && gameObject.isReactive() && gameObject.groundLayer() == 0) {
                final Transform xfB = gameObject.body().getTransform();
                for (final Fixture fixture : gameObject.body().getFixtureList()) {
                    if (Collision.testOverlap(shape, 0, fixture.getShape(), 0, xf, xfB)) {
                        result.addObject((V)gameObject);
                        break;
                    }
                }
            }
        }
        return result;
    }

    public float getIterationScale() {
        return (this.actionBar != null) ? (this.iterationScale * this.actionBar.levelIterationScale) : this.iterationScale;
    }

    public void applyIterationSpeed(final float iterationScale, final float iterationScaleAcceleration, final float iterationScaleResetTimeLeft) {
        this.targetIterationScale = iterationScale;
        this.iterationScaleAcceleration = iterationScaleAcceleration;
        this.iterationScaleResetTimeLeft = iterationScaleResetTimeLeft;
    }

    public void resetIterationSpeed() {
        this.targetIterationScale = 1.0f;
        this.iterationScaleAcceleration = 1.0f;
        this.iterationScaleResetTimeLeft = 0.0f;
    }

    public void addBall() {
        ++this.ballsLeft;
        this.setLevelState((this.levelState == Enums.LevelState.lsFinishingBalls) ? Enums.LevelState.lsFinishingAddingBall : Enums.LevelState.lsAddingBall);
        this.playSound("Ball-Add");
    }

    public void takeNextBallWithPrevLevelState(final Enums.LevelState prevLevelState) {
        --this.ballsLeft;
        final FloatPoint tmpPoint = this.paddle.position(P.FP.next());
        tmpPoint.y -= 30.0f;
        final Ball tmpBall = new Ball().initAt(tmpPoint, false, this);
        this.paddle.setOneTimeBallMagnet(true);
        tmpBall.stickToPaddleAfterAnimation(false);
        this.balls.addObject(tmpBall);
        this.prevLevelStateOfTakingBall = prevLevelState;
        this.setLevelState(Enums.LevelState.lsTakingBall);
    }

    public void revive() {
        this.addBall();
    }

    public void ballRegaining(final Ball ball) {
        this.removeAllPowerUpsAndEffects(true);
    }

    public void restart() {
        this.status.appendString("R");
        FIRCrashlytics.crashlytics().setCustomValue(this.status, "level.status");
        this.removeAllPowerUpsAndEffects(true);
        this.exit();
        this.world.setDestructionListener(null);
        this.world.setContactListener(null);
        for (final GameObject gameObject : this.gameObjects) {
            if (gameObject.saveType() == Enums.SaveType.stStatic) {
                gameObject.destroy();
            }
        }
        this.postLoad();
    }

    public void finish() {
        Simple1HPBrick.deallocSharedTemplateVariations();
        this.paddle.levelFinished();
    }

    public void exit() {
        this.paddle.destroy();
        this.paddle = null;
        this.soundInstHandler.stopAllSounds();
        Damage.sharedPool().purge();
    }

    public void postSceneDrawWithMatrix(final GLKMatrix4 matrix) {
    }

    public void postObjectsDrawWithMatrix(final GLKMatrix4 matrix) {
    }

    public void preObjectsDrawWithMatrix(final GLKMatrix4 matrix) {
    }

    public void preSceneDrawWithMatrix(final GLKMatrix4 matrix) {
    }

    public void postUIDrawWithMatrix(final GLKMatrix4 matrix) {
    }

    public void drawTutorialsWithMatrixUI(final GLKMatrix4 matrixUI, final GLKMatrix4 matrixStatic, final GLKMatrix4 matrixDynamic) {
    }

    public boolean canTryToAddNextBall() {
        return true;
    }

    public int numberOfBallsInState(final Enums.BallState state, final boolean excludeAllStickedBalls, final boolean excludeBelowPaddleLine, final Ball exception) {
        int count = 0;
        for (final Ball ball : this.balls) {
            if (ball.ballState == state && ball.detonateIteration == 0.0f && (!excludeAllStickedBalls || ball.stickedObject == null) && (!excludeBelowPaddleLine || !(ball.position(LevelInst.tmpPoint).y >= this.levelOffset + 1530.0f)) && ball != exception) {
                ++count;
            }
        }
        return count;
    }

    public int detonateAllBallsToCollectablesImmediately(final boolean immediately) {
        final int count = this.numberOfBallsInState(Enums.BallState.bsInPlay, true, false, null);
        if (count != 0) {
            final int totalGold = (int)M.roundf((this.profile.upgrades.isTabletAcquired(Enums.TabletType.ttIncreasedBallExplosionGold) ? 15 : 10) * M.sqrtf(count));
            int lastInterval = 0;
            for (final Ball ball : this.balls) {
                if (ball.ballState == Enums.BallState.bsInPlay) {
                    final SceneObjectTemplate template = this.scenes.objectTemplates.get("Collectable-Gold");
                    final int nextInterval = lastInterval + 1;
                    // integer division spreads the total gold over the balls
                    final int currInterval = (int)(M.roundf(totalGold * nextInterval / count) - M.roundf(lastInterval * totalGold / count));
                    ball.detonateToCollectables(GoldCollectable.class, template, currInterval, immediately);
                    lastInterval = nextInterval;
                }
            }
        }
        return count;
    }

    public void damageBrickFromSideWithLightning(final BreakableBrick breakableBrick, final int hp_amount) {
        if (LevelInst.sourcePositions == null) {
            LevelInst.sourcePositions = new FloatPoint[] { P.floatPointPWP.next(270.0f, -this.worldOffset.y - 30.0f), P.floatPointPWP.next(810.0f, -this.worldOffset.y - 30.0f), P.floatPointPWP.next(-this.worldOffset.x - 30.0f, 540.0f), P.floatPointPWP.next(this.viewSize.width - this.worldOffset.x + 30.0f, 540.0f), P.floatPointPWP.next(-this.worldOffset.x - 30.0f, 1080.0f), P.floatPointPWP.next(this.viewSize.width - this.worldOffset.x + 30.0f, 1080.0f), P.floatPointPWP.next(-this.worldOffset.x - 30.0f, 1620.0f), P.floatPointPWP.next(this.viewSize.width - this.worldOffset.x + 30.0f, 1620.0f) };
        }
        try {
            final FloatPoint brickCenter = breakableBrick.center(P.FP.next());
            brickCenter.y -= this.levelOffset;
            final int posX = Util.ensureRange((int)M.truncf(brickCenter.x / 270.0f), 0, 3);
            final int posY = Util.ensureRange((int)M.truncf(brickCenter.y / 270.0f), 0, 6);
            int side = LevelInst.brickPositionAreas[posX][posY];
            if (posX == 0 && posY == 0 && brickCenter.x < brickCenter.y) {
                side = 0;
            }
            else if (posX == 3 && posY == 0 && 1080.0f - brickCenter.x < brickCenter.y) {
                side = 1;
            }
            final FloatPoint sourcePosition = LevelInst.sourcePositions[side].cpyPool();
            brickCenter.y += this.levelOffset;
            sourcePosition.y += this.levelOffset;
            breakableBrick.applyDamage(Damage.newWithPoints(hp_amount, Enums.DamageSource.dsLevel, Enums.DamageType.dtLightning, 0, null, P.V2.next(brickCenter.x - sourcePosition.x, brickCenter.y - sourcePosition.y)), this, null);
            this.lightnings.addObject(new Lightning().initWithOrigin(sourcePosition, new ObjectPosition().initWithObject(breakableBrick, breakableBrick.centerOffset), -1, 3, 0.5f, false, true, this.lightningVertexData));
            this.particleSystem.addEmitterInstWithEmitter(this.gameTexture.emitterBundles.get(3).emitters.get(1), 0, brickCenter, true, true);
            this.playSound("Ball-Collision-Lightning");
        }
        catch (Exception ex) {
            D.fatal(ex);
        }
    }

    public void removeAllPowerUpsAndEffects(final boolean includingEffects) {
        for (final GameObject gameObject : this.gameObjects) {
            if (gameObject instanceof PowerUp) {
                ((PowerUp)gameObject).remove();
            }
            else {
                if (!(gameObject instanceof ProjectileObject)) {
                    continue;
                }
                ((ProjectileObject)gameObject).remove();
            }
        }
        for (final GameObject gameObject : this.createdGameObjects) {
            if (gameObject instanceof PowerUp) {
                gameObject.destroy();
            }
            else {
                if (!(gameObject instanceof ProjectileObject)) {
                    continue;
                }
                gameObject.destroy();
            }
        }
        this.createdGameObjects.filterUsingPredicate(LevelInst.predicate1);
        if (includingEffects) {
            for (final PickableObjectFactory obj : this.pickableObjectFactories.allValues()) {
                obj.reset();
            }
            this.paddle.removeAllEffects();
            this.removeBallShield();
            this.removeStorm();
        }
    }

    public void destroyingBodyFixture(final Fixture fixture) {
    }

    public void beginContact(final Contact contact, final Fixture fA, final Fixture fB) {
        final Object oA = Box2DEx.getBodyObject(fA.getBody());
        final Object oB = Box2DEx.getBodyObject(fB.getBody());
        if (oA instanceof Ball) {
            ((Ball)oA).beginContact(oB, fB);
        }
    }

    public void endContact(final Contact contact, final Fixture fA, final Fixture fB) {
        final Object oA = Box2DEx.getBodyObject(fA.getBody());
        final Object oB = Box2DEx.getBodyObject(fB.getBody());
        if (oA instanceof Ball) {
            ((Ball)oA).endContact(oB, fB);
        }
    }

    public void preSolve(final Contact contact, final Fixture fA, final Fixture fB) {
        if (fA == null || fB == null) {
            return;
        }
        final Object oA = Box2DEx.getBodyObject(fA.getBody());
        final Object oB = Box2DEx.getBodyObject(fB.getBody());
        if (oA instanceof Ball) {
            final Ball ball = (Ball)oA;
            // gdx-box2d has no setPerfectlyElastic: full restitution and no friction for this contact.
            contact.setRestitution(1.0f);
            contact.setFriction(0.0f);
            if (ball.groundLayer() > 0) {
                contact.setEnabled(false);
            }
            else if (oB instanceof DamagableObject) {
                if (!((DamagableObject)oB).collision(ball, contact)) {
                    contact.setEnabled(false);
                }
            }
            else if (oB instanceof StillCollectableObject) {
                ((StillCollectableObject)oB).ballCollision();
                contact.setEnabled(false);
            }
            else if (oB instanceof Paddle) {
                if (fB == this.paddle.shieldFixture) {
                    if (!this.paddle.shouldBallTouchShield(ball)) {
                        contact.setEnabled(false);
                    }
                }
                else if (ball.ballState != Enums.BallState.bsInPlay || ball.justReleasedFromPaddle || ball.paddleContact == 4 || this.paddle.fixtureSideOf(ball.body.getPosition()) != ((PaddleFixture)Box2DEx.getFixtureObject(fB)).side) {
                    contact.setEnabled(false);
                }
                else {
                    ball.correctPaddleCollisionNormalAt(contact);
                }
            }
            else if (oB == this) {
                if (fB == this.ballShieldFixture) {
                    if (ball.verticalVelocity() < 0.0f) {
                        contact.setEnabled(false);
                    }
                }
                else if (fB.getBody() == this.bottomBody) {
                    contact.setEnabled(false);
                }
            }
        }
        else if (oA instanceof FallingCollectableObject) {
            if (oB instanceof Paddle) {
                ((FallingCollectableObject)oA).paddleCollision();
                contact.setEnabled(false);
                return;
            }
            if (oB == this && fB.getBody() == this.bottomBody) {
                ((FallingCollectableObject)oA).bottomCollision();
                contact.setEnabled(false);
                return;
            }
        }
        if (oA instanceof CollidingObject && oB instanceof DamagableObject) {
            final CollidingObject collidingObject = (CollidingObject)oA;
            final DamagableObject damagableObject = (DamagableObject)oB;
            if (!collidingObject.collision(damagableObject, contact) || !damagableObject.collision(collidingObject, contact)) {
                contact.setEnabled(false);
            }
        }
    }

    public void postSolve(final WorldManifold worldManifold, final Fixture fA, final Fixture fB, final Vector2 impulse) {
        final Object oA = Box2DEx.getBodyObject(fA.getBody());
        final Object oB = Box2DEx.getBodyObject(fB.getBody());
        if (oA instanceof Ball) {
            final Ball ball = (Ball)oA;
            if (oB instanceof BrickLink) {
                ball.applyBrickLinkCollision((BrickLink)oB, worldManifold);
            }
            else if (oB instanceof DamagableObject) {
                final DamagableObject damagableObject = (DamagableObject)oB;
                if (damagableObject.applyDamage(Damage.newWithPoints(ball.applyDamagableCollision(damagableObject, worldManifold), ball.damageSource(), ball.damageType(), ball.damageChainIndex(), worldManifold, impulse), ball, Box2DEx.getFixtureObject(fB))) {
                    ball.applyNonDamagingCollision(oB, worldManifold);
                }
            }
            else if (oB instanceof Paddle) {
                if (fB == this.paddle.shieldFixture) {
                    ball.applyShieldCollision();
                }
                else {
                    ball.applyPaddleCollisionAt(worldManifold);
                }
            }
            else if (oB == this) {
                if (fB == this.ballShieldFixture) {
                    ball.applyShieldCollision();
                }
                else {
                    ball.applyWallCollision(fB.getBody(), worldManifold);
                }
            }
        }
        else if (oA instanceof DamagingObject) {
            final DamagingObject damagingObject = (DamagingObject)oA;
            if (oB instanceof BrickLink) {
                damagingObject.applyBrickLinkCollision((BrickLink)oB, worldManifold);
            }
            else if (oB instanceof DamagableObject) {
                final DamagableObject damagableObject2 = (DamagableObject)oB;
                damagableObject2.applyDamage(Damage.newWithPoints(damagingObject.applyDamagableCollision(damagableObject2, worldManifold), damagingObject.damageSource(), damagingObject.damageType(), damagingObject.damageChainIndex(), worldManifold, impulse), oA, Box2DEx.getFixtureObject(fB));
            }
            else if (oB == this) {
                damagingObject.applyWallCollision(fB.getBody(), worldManifold);
            }
        }
    }

    public void beginContact(final Contact contact) {
        this.beginContact(contact, contact.getFixtureA(), contact.getFixtureB());
        this.beginContact(contact, contact.getFixtureB(), contact.getFixtureA());
    }

    public void endContact(final Contact contact) {
        this.endContact(contact, contact.getFixtureA(), contact.getFixtureB());
        this.endContact(contact, contact.getFixtureB(), contact.getFixtureA());
    }

    public void preSolve(final Contact contact, final Manifold oldManifold) {
        this.preSolve(contact, contact.getFixtureA(), contact.getFixtureB());
        this.preSolve(contact, contact.getFixtureB(), contact.getFixtureA());
    }

    public void postSolve(final Contact contact, final ContactImpulse impulse) {
        final WorldManifold worldManifold = contact.getWorldManifold();
        final WorldManifold tmpWorldManifold = LevelInst.tmpWorldManifold.set(worldManifold);
        tmpWorldManifold.getNormal().scl(-1.0f);
        final Vector2 tmpNormal = LevelInst.tmpNormal.set(worldManifold.getNormal());
        final Vector2 tmpImpulse = LevelInst.tmpImpulse.set(Vector2.Zero);
        for (int j = 0; j < impulse.getCount(); ++j) {
            tmpImpulse.add(impulse.getNormalImpulses()[j] * tmpNormal.x - impulse.getTangentImpulses()[j] * tmpNormal.y, impulse.getNormalImpulses()[j] * tmpNormal.y + impulse.getTangentImpulses()[j] * tmpNormal.x);
        }
        this.postSolve(worldManifold, contact.getFixtureA(), contact.getFixtureB(), tmpImpulse);
        this.postSolve(tmpWorldManifold, contact.getFixtureB(), contact.getFixtureA(), tmpImpulse.scl(-1.0f));
    }

    public void prepareBallDrawWithIteration(final float iteration) {
        final FrameGroupBundle frameGroupBundle = Ball.sharedFrameGroupBundle();
        this.glUtil.bindProgram(Core.PROGRAM_TEXTURE_LIGHTING);
        Ball.frameVertexArray().bindArray();
        this.glUtil.bindFloatPoint(P.FloatPointMake_P_N(1.0f, 0.0f), Core.UNIFORM_TEXTUREROTATION0);
        this.glUtil.bindFloatRect(frameGroupBundle.frameGroups.get(0).frameAtIteration(iteration).textureRect, Core.UNIFORM_TEXTURERECT0);
        this.glUtil.bindFloatRect(frameGroupBundle.frameGroups.get(1).frames.get(0).textureRect, Core.UNIFORM_TEXTURERECT1);
        this.glUtil.bindFloatRect(frameGroupBundle.frameGroups.get(2).frames.get(0).textureRect, Core.UNIFORM_TEXTURERECT2);
        frameGroupBundle.frameGroups.get(0).frames.get(0).textureImage.bind();
    }

    public void drawBallWithMatrix(final GLKMatrix4 matrix) {
        this.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2(LevelInst.tmpBallMatrix, matrix, 30.0f));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 8);
    }

    public void drawEffectsWithMatrix(final GLKMatrix4 matrix, final boolean narrowLayers) {
        this.particleSystem.drawBetweenLayer(narrowLayers ? -4 : -9, 9, matrix, this.globalTint);
        this.glUtil.setBlendMode(Enums.BlendMode.bmAdd);
        this.glUtil.bindUniform2f(Core.UNIFORM_TEXTUREOFFSET0, 1.0f, 0.0f);
        this.glUtil.bindFloatColor(this.globalTint);
        this.explosionVertexData.bindVertexArray();
        for (final Explosion explosion : this.explosions) {
            explosion.drawWithMatrix(matrix);
        }
        this.gameTexture.texture.bindVertexArray();
        for (final Lightning lightning : this.lightnings) {
            lightning.drawLightningGlowWithMatrix(matrix);
        }
        this.lightningVertexData.bindBeamFrameAndVertexArray();
        for (final Lightning lightning : this.lightnings) {
            lightning.drawLightningBeamsWithMatrix(matrix);
        }
        this.gameTexture.texture.bindVertexArray();
        for (final Lightning lightning : this.lightnings) {
            lightning.drawLightningSparklesWithMatrix(matrix);
        }
        this.particleSystem.drawBetweenLayer(narrowLayers ? -14 : -19, -10, matrix, this.globalTint);
        this.glUtil.setBlendMode(Enums.BlendMode.bmBlend);
        this.glUtil.bindUniform2f(Core.UNIFORM_TEXTUREOFFSET0, 0.0f, 1.0f);
        this.glUtil.bindFloatColor(this.globalTint);
    }

    public void drawWithMatrix(final GLKMatrix4 matrix) {
        if (!this.physicsPrepared) {
            return;
        }
        this.glUtil.bindProgram(Core.PROGRAM_TEXTURE_BACKGROUND);
        this.glUtil.bind2DMatrix(GLKit.GLKMatrix4Multiply(LevelInst.tmpBindM4, matrix, this.backgroundMatrix));
        this.glUtil.bindFloatColor(this.globalTint);
        this.glUtil.bindFloatPoint(P.FloatPointMake_P_N(0.0f, M.fmodf((this.levelOffset + this.levelQuake.offset) / this.viewSize.height, 1.0f)), Core.UNIFORM_TEXTUREOFFSET0);
        this.backgroundFrame.draw();
        this.glUtil.bindProgram(Core.PROGRAM_TEXTURE_LIGHTING);
        this.glUtil.bindFloatColor(this.globalTint);
        this.glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
        this.glUtil.bindFloatColor(this.globalTint);
        LevelInst.matrixUI = GLKit.GLKMatrix4Multiply(LevelInst.matrixUI, matrix, this.levelMatrix);
        LevelInst.matrixLevelStatic = GLKit.GLKMatrix4Translate(LevelInst.matrixLevelStatic, LevelInst.matrixUI, this.worldOffset.x, this.worldOffset.y - this.levelQuake.offset, 0.0f);
        LevelInst.matrixLevelDynamic = GLKit.GLKMatrix4Translate(LevelInst.matrixLevelDynamic, LevelInst.matrixLevelStatic, 0.0f, -this.levelOffset, 0.0f);
        LevelInst.matrixBallMask = GLKit.GLKMatrix4Translate(LevelInst.matrixBallMask, this.ballMaskMatrix, 0.0f, -this.levelOffset, 0.0f);
        final Ball firstBall = (this.balls.count() != 0) ? this.balls.get(0) : null;
        // 0: the selector draws the balls, 1: balls are drawn with the level, 2: balls are drawn above the UI
        final int ballDrawMode;
        if (this.paddleAndBallSelector != null && this.paddleAndBallSelector.isDrawingBall()) {
            ballDrawMode = 0;
        }
        else if (firstBall != null && (firstBall.ballState == Enums.BallState.bsSpawning || (firstBall.ballState == Enums.BallState.bsRegaining && firstBall.movementIteration >= 0.1575593f))) {
            ballDrawMode = 2;
        }
        else {
            ballDrawMode = 1;
        }
        final float minVisibleY = (this.levelOffset - this.worldOffset.y - 135.0f) * 0.005f;
        this.preSceneDrawWithMatrix(LevelInst.matrixLevelStatic);
        for (final GameObject gameObject : this.gameObjects) {
            if (gameObject.groundLayer() == 2 && gameObject.worldPosition(P.V2_tmp_1).y >= minVisibleY) {
                gameObject.drawWithMatrix(LevelInst.matrixLevelDynamic);
            }
        }
        for (final GameObject gameObject : this.gameObjects) {
            if (gameObject.groundLayer() == 1 && gameObject.worldPosition(P.V2_tmp_1).y >= minVisibleY) {
                gameObject.drawWithMatrix(LevelInst.matrixLevelDynamic);
            }
        }
        if (ballDrawMode == 1) {
            boolean hasGroundBalls = false;
            for (final Ball ball : this.balls) {
                ball.drawShadowWithMatrix(LevelInst.matrixLevelDynamic);
                hasGroundBalls |= ball.groundLayer() > 0;
            }
            if (hasGroundBalls) {
                this.glUtil.bindProgram(Core.PROGRAM_TEXTURE_LIGHTING);
                Ball.frameVertexArray().bindArray();
                for (final Ball ball : this.balls) {
                    if (ball.groundLayer() > 0) {
                        ball.drawEchoWithMatrix(LevelInst.matrixLevelDynamic);
                    }
                }
                this.glUtil.bindFloatColor(this.globalTint);
                for (final Ball ball : this.balls) {
                    if (ball.groundLayer() > 0) {
                        ball.drawWithMatrix(LevelInst.matrixLevelDynamic);
                    }
                }
                this.glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
                this.glUtil.pushBlendMode(Enums.BlendMode.bmAdd);
                for (final Ball ball : this.balls) {
                    if (ball.groundLayer() > 0) {
                        ball.drawEffectWithMatrix(LevelInst.matrixLevelDynamic);
                    }
                }
                this.glUtil.popBlendMode();
            }
        }
        else if (ballDrawMode == 0) {
            this.paddleAndBallSelector.drawShadowsWithMatrix(LevelInst.matrixLevelDynamic);
        }
        if (this.viewSize.width > 1080.0f) {
            this.glUtil.bind2DMatrix(LevelInst.matrixLevelStatic);
            this.backgroundFrameGroup.frames.get(2).draw();
        }
        else if (this.viewSize.height > 1940.0f) {
            this.glUtil.bind2DMatrix(LevelInst.matrixLevelStatic);
            this.backgroundFrameGroup.frames.get(6).draw();
            this.backgroundFrameGroup.frames.get(7).draw();
        }
        this.preObjectsDrawWithMatrix(LevelInst.matrixLevelStatic);
        this.particleSystem.drawBetweenLayer(10, 19, LevelInst.matrixLevelDynamic, this.globalTint);
        this.glUtil.bindFloatColor(this.globalTint);
        for (final GameObject gameObject : this.gameObjects) {
            if (!(gameObject instanceof Collectable) && gameObject.groundLayer() == 0 && gameObject.worldPosition(P.V2_safe_1).y >= minVisibleY) {
                gameObject.drawWithMatrix(LevelInst.matrixLevelDynamic);
            }
        }
        for (final GameObject gameObject : this.gameObjects) {
            if (gameObject instanceof Collectable && gameObject.groundLayer() == 0 && gameObject.worldPosition(P.V2_safe_1).y >= minVisibleY) {
                gameObject.drawWithMatrix(LevelInst.matrixLevelDynamic);
            }
        }
        for (final GameObject gameObject : this.gameObjects) {
            if (gameObject.groundLayer() == 0 && gameObject.worldPosition(P.V2_safe_1).y >= minVisibleY) {
                gameObject.drawOverlayWithMatrix(LevelInst.matrixLevelDynamic);
            }
        }
        this.glUtil.bindFloatColor(this.globalTint);
        if (ballDrawMode == 1) {
            this.glUtil.bindProgram(Core.PROGRAM_TEXTURE_LIGHTING);
            this.glUtil.bindFloatColor(this.globalTint);
            Ball.frameVertexArray().bindArray();
            for (final Ball ball : this.balls) {
                if (ball.groundLayer() == 0) {
                    ball.drawEchoWithMatrix(LevelInst.matrixLevelDynamic);
                }
            }
            this.glUtil.bindFloatColor(this.globalTint);
            for (final Ball ball : this.balls) {
                if (ball.groundLayer() == 0) {
                    ball.drawWithMatrix(LevelInst.matrixLevelDynamic);
                }
            }
            this.glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
            this.glUtil.bindFloatColor(this.globalTint);
        }
        this.postObjectsDrawWithMatrix(LevelInst.matrixLevelDynamic);
        this.glUtil.pushBlendMode(Enums.BlendMode.bmAdd);
        for (final GameObject gameObject : this.gameObjects) {
            if (gameObject.worldPosition(P.V2_safe_1).y >= minVisibleY) {
                gameObject.drawEffectWithMatrix(LevelInst.matrixLevelDynamic);
            }
        }
        if (ballDrawMode == 1) {
            for (final Ball ball : this.balls) {
                if (ball.groundLayer() == 0) {
                    ball.drawEffectWithMatrix(LevelInst.matrixLevelDynamic);
                }
            }
        }
        this.glUtil.popBlendMode();
        this.drawEffectsWithMatrix(LevelInst.matrixLevelDynamic, false);
        if (this.ballShieldTimeLeft != 0.0f) {
            this.glUtil.pushBlendMode(Enums.BlendMode.bmAdd);
            this.ballShieldEmitterInst.alpha = Util.normalizedInterval(this.ballShieldTimeLeft, 0.0f, 0.5f);
            for (int column = 0; column < 4; ++column) {
                this.ballShieldEmitterInst.drawWithMatrix(GLKit.GLKMatrix4Translate(P.M4.next(), LevelInst.matrixLevelStatic, (column + 0.5f) * 270.0f, 1440.0f, 0.0f), Util.FloatColorLerp(P.FC_tmp_1, this.gameTexture.emitterBundles.get(13).emitters.get(0).particleTint, Util.FloatColorMake(P.FC_tmp_2, 1.0f, 2.0f, 0.25f, 0.0f), Util.normalizedInterval(this.ballShieldTimeLeft, 2.5f, 0.5f)));
            }
            this.glUtil.popBlendMode();
            this.glUtil.bindFloatColor(this.globalTint);
        }
        for (final GameObject gameObject : this.gameObjects) {
            if (gameObject.groundLayer() == -1 && gameObject.worldPosition(P.V2.next()).y >= minVisibleY) {
                gameObject.drawWithMatrix(LevelInst.matrixLevelDynamic);
            }
        }
        this.paddle.drawWithMatrix(LevelInst.matrixLevelDynamic);
        this.postSceneDrawWithMatrix(LevelInst.matrixLevelStatic);
        this.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, LevelInst.matrixUI, 48.0f, this.viewSize.height - this.viewHeightPadding - 48.0f, 0.0f));
        this.uiElementsFrameGroup.frames.get(0).draw();
        this.gameData.baseFont.drawText(String.format(Locale.US, "%d", Integer.valueOf(this.goldEarned)), Util.FloatPointMake(P.FP_fontDraw_1, 186.0f, this.viewSize.height - this.viewHeightPadding - 50.0f), 0.8f, Util.HorzAlignment.haRight, Util.VertAlignment.vaCenter, 0.0f, LevelInst.matrixUI);
        this.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, LevelInst.matrixUI, 48.0f, this.viewSize.height - this.viewHeightPadding - 48.0f, 0.0f));
        this.uiElementsFrameGroup.frames.get(4).draw();
        this.gameData.baseFont.drawChar(P.FP_fontDraw_1, '\u0001', Util.FloatPointMake(P.FP_fontDraw_2, 48.0f, this.viewSize.height - this.viewHeightPadding - 46.0f), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, LevelInst.matrixUI);
        if (this.ballsLeft != 0 || this.levelState == Enums.LevelState.lsTakingBall) {
            if (this.paddleAndBallSelector == null || this.paddleAndBallSelector.stateIteration != 1.0f) {
                final Frame ballFrame = Ball.sharedFrameGroupBundle().frameGroups.get(4).frames.get(0);
                final boolean isAddingBall = this.levelState == Enums.LevelState.lsAddingBall || this.levelState == Enums.LevelState.lsFinishingAddingBall;
                final boolean isTakingBall = this.levelState == Enums.LevelState.lsTakingBall;
                final float rowProgress;
                if (isAddingBall) {
                    rowProgress = 1.0f - M.sinf(Util.ensureRange(this.levelStateIteration, 0.0f, 0.5f) / 0.5f * 1.5707964f);
                }
                else if (isTakingBall) {
                    rowProgress = M.cosf(M.MIN(this.levelStateIteration, 0.5f) / 0.5f * 1.5707964f);
                }
                else {
                    rowProgress = 1.0f;
                }
                final float dropFactor;
                if (isAddingBall) {
                    dropFactor = 1.0f - rowProgress;
                }
                else if (isTakingBall) {
                    dropFactor = rowProgress;
                }
                else {
                    dropFactor = 0.0f;
                }
                final float dropHeight = this.viewHeightPadding * 0.5f + 120.0f;
                final float rowX = (this.viewSize.width - (this.ballsLeft - rowProgress) * 100.0f) * 0.5f;
                final float rowY = this.viewSize.height - this.viewHeightPadding * 0.5f - 30.0f - 10.0f;
                final FloatPoint rowOrigin = P.FP.next(rowX, rowY + ((this.paddleAndBallSelector != null && this.paddleAndBallSelector.isSelectingBall()) ? (M.sinf(this.paddleAndBallSelector.stateIteration * 1.5707964f) * dropHeight) : 0.0f));
                final int addedBallCount = isAddingBall ? 1 : 0;
                GLKMatrix4 rowMatrix = GLUtil.GLKMatrix4Translate2(LevelInst.tmpRowMatrix, LevelInst.matrixUI, rowOrigin);
                if (isAddingBall) {
                    this.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, rowMatrix, 0.0f, dropFactor * dropHeight, 0.0f));
                    this.uiElementsFrameGroup.frames.get(10).draw();
                    ballFrame.draw();
                    rowMatrix = GLKit.GLKMatrix4TranslateSelf(rowMatrix, 100.0f, 0.0f, 0.0f);
                }
                for (int index = 0; index < this.ballsLeft - addedBallCount; ++index) {
                    this.glUtil.bind2DMatrix(rowMatrix);
                    this.uiElementsFrameGroup.frames.get(10).draw();
                    ballFrame.draw();
                    rowMatrix = GLKit.GLKMatrix4TranslateSelf(rowMatrix, 100.0f, 0.0f, 0.0f);
                }
                if (isTakingBall) {
                    this.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(LevelInst.tmpBindM4, rowMatrix, 0.0f, dropFactor * dropHeight, 0.0f));
                    this.uiElementsFrameGroup.frames.get(10).draw();
                }
                this.prepareBallDrawWithIteration(0.0f);
                GLKMatrix4 ballMatrix = GLUtil.GLKMatrix4Translate2(rowMatrix, LevelInst.matrixUI, rowOrigin);
                for (int index = 0; index < this.ballsLeft; ++index) {
                    this.drawBallWithMatrix((isAddingBall && index == 0) ? GLKit.GLKMatrix4Translate(LevelInst.tmpBallOffsetMatrix, ballMatrix, 0.0f, dropFactor * dropHeight, 0.0f) : ballMatrix);
                    ballMatrix = GLKit.GLKMatrix4TranslateSelf(ballMatrix, 100.0f, 0.0f, 0.0f);
                }
                this.glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
            }
        }
        if (ballDrawMode == 2) {
            for (final Ball ball : this.balls) {
                ball.drawShadowWithMatrix(LevelInst.matrixLevelDynamic);
            }
            this.glUtil.bindProgram(Core.PROGRAM_TEXTURE_LIGHTING);
            Ball.frameVertexArray().bindArray();
            for (final Ball ball : this.balls) {
                ball.drawWithMatrix(LevelInst.matrixLevelDynamic);
            }
            this.glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
        }
        this.postUIDrawWithMatrix(LevelInst.matrixUI);
        this.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, LevelInst.matrixUI, this.viewSize.width - 48.0f, this.viewSize.height - this.viewHeightPadding - 48.0f, 0.0f));
        this.uiElementsFrameGroup.frames.get(18).draw();
        this.particleSystem.drawUsingAddBetweenLayer(-29, -20, LevelInst.matrixUI, this.globalTint);
        if (this.paddleAndBallSelector != null && this.levelState == Enums.LevelState.lsInProgress) {
            this.paddleAndBallSelector.drawWithMatrix(LevelInst.matrixLevelStatic);
        }
        if (this.actionBar != null && (this.levelState == Enums.LevelState.lsInProgress || this.isStarted) && (this.actionBar.isEnabled() || Util.inRange(this.tutorialStep.value, Enums.LevelTutorialStep.tsInventoryActionBar.value, Enums.LevelTutorialStep.tsInventoryWait.value))) {
            this.actionBar.drawWithMatrix(LevelInst.matrixLevelStatic);
        }
        for (final VirtualGameObject virtualGameObject : this.virtualGameObjects) {
            virtualGameObject.drawWithMatrix(LevelInst.matrixLevelDynamic);
        }
        this.particleSystem.drawBetweenLayer(-39, -30, LevelInst.matrixUI, this.globalTint);
        if (this.tutorialStep != Enums.LevelTutorialStep.tsNone && this.tutorialIteration >= 0.0f && !this.pausedMain) {
            final FloatPoint paddlePosition = this.paddle.position(P.FP.next());
            final float arrowBounce = M.sinf(this.tutorialIteration * 6.2831855f) * 20.0f;
            this.glUtil.bindFloatColor(this.globalTint);
            switch (this.tutorialStep) {
                case tsPaddleMovement: {
                    final GLKMatrix4 hintMatrix = this.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(LevelInst.tmpTutorialMatrix, LevelInst.matrixUI, this.viewSize.width * 0.5f, (this.viewSize.height - this.viewHeightPadding + 1530.0f + 54.0f) * 0.5f, 0.0f));
                    final float arrowOffset = arrowBounce + 180.0f;
                    this.gameTexture.frameGroups.get(5).frames.get(99).draw();
                    this.glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(P.M4_bind1, hintMatrix, -arrowOffset, -66.0f, 0.0f), -1.5707964f));
                    this.gameTexture.frameGroups.get(5).frames.get(97).draw();
                    this.glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(P.M4_bind1, hintMatrix, arrowOffset, -66.0f, 0.0f), 1.5707964f));
                    this.gameTexture.frameGroups.get(5).frames.get(97).draw();
                    this.gameData.baseFont.drawText("Touch the screen anywhere to move the paddle\n&\nTap to release the ball", Util.FloatPointMake(P.FP_fontDraw_1, this.viewSize.width * 0.5f, 1434.0f), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaBottom, 0.0f, LevelInst.matrixUI);
                    break;
                }
                case tsBallSelector: {
                    this.glUtil.bind2DMatrix(GLKit.GLKMatrix4TranslateSelf(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(P.M4_bind1, LevelInst.matrixLevelDynamic, paddlePosition.x, paddlePosition.y - 30.0f, 0.0f), -2.3561945f), 0.0f, 120.0f - arrowBounce, 0.0f));
                    this.gameTexture.frameGroups.get(5).frames.get(99).draw();
                    break;
                }
                case tsPaddleSelector: {
                    final GLKMatrix4 leftArrowMatrix = GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(P.M4_bind1, LevelInst.matrixLevelDynamic, 61.5f, paddlePosition.y - 20.5f, 0.0f), -2.3561945f);
                    final float arrowDistance = 120.0f - arrowBounce;
                    this.glUtil.bind2DMatrix(GLKit.GLKMatrix4TranslateSelf(leftArrowMatrix, 0.0f, arrowDistance, 0.0f));
                    this.gameTexture.frameGroups.get(5).frames.get(99).draw();
                    this.glUtil.bind2DMatrix(GLKit.GLKMatrix4TranslateSelf(GLKit.GLKMatrix4ScaleSelf(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(P.M4_bind1, LevelInst.matrixLevelDynamic, 1018.5f, paddlePosition.y - 20.5f, 0.0f), 2.3561945f), -1.0f, 1.0f, 1.0f), 0.0f, arrowDistance, 0.0f));
                    this.gameTexture.frameGroups.get(5).frames.get(99).draw();
                    break;
                }
                case tsPaddleDischargeReady: {
                    this.glUtil.bind2DMatrix(GLKit.GLKMatrix4TranslateSelf(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(P.M4_bind1, LevelInst.matrixLevelDynamic, paddlePosition.x + 30.0f, paddlePosition.y + 82.0f, 0.0f), -0.7853982f), 0.0f, 120.0f - arrowBounce, 0.0f));
                    this.gameTexture.frameGroups.get(5).frames.get(99).draw();
                    // falls through to also show the discharge hint text
                }
                case tsPaddleDischargeFire: {
                    this.gameData.baseFont.drawText("This paddle accumulates power gradually\n\nTap the paddle to discharge", Util.FloatPointMake(P.FP_fontDraw_1, this.viewSize.width * 0.5f, 1434.0f), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaBottom, 0.0f, LevelInst.matrixUI);
                    break;
                }
                case tsEnergyDropletReady: {
                    if (!this.paddle.oneTimeBallMagnet()) {
                        break;
                    }
                    this.gameData.baseFont.drawText("Roll the ball over\nthe energy droplet\nto pick it up", Util.FloatPointMake(P.FP_fontDraw_1, this.viewSize.width * 0.25f, 1125.0f), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, LevelInst.matrixLevelDynamic);
                    this.glUtil.bind2DMatrix(GLKit.GLKMatrix4TranslateSelf(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(P.M4_bind1, LevelInst.matrixLevelDynamic, 540.0f, 1125.0f, 0.0f), -1.5707964f), 0.0f, 135.0f - arrowBounce, 0.0f));
                    this.gameTexture.frameGroups.get(5).frames.get(99).draw();
                    this.prepareBallDrawWithIteration(Util.normalizedInterval(this.tutorialIteration, 0.25f, 1.0f) * 180.0f / 30.0f * 2.0f);
                    this.glUtil.bindFloatColor(this.globalTint, Util.normalizedLinearSpike(this.tutorialIteration, 0.25f, 1.0f, 0.125f, 0.0f, 1.0f));
                    this.drawBallWithMatrix(GLKit.GLKMatrix4Translate(P.M4.next(), LevelInst.matrixLevelDynamic, 540.0f, 1215.0f - Util.normalizedInterval(this.tutorialIteration, 0.25f, 1.0f) * 180.0f, 0.0f));
                    this.glUtil.bindFloatColor(this.globalTint);
                    this.glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
                    break;
                }
                case tsInventoryActionBar: {
                    this.glUtil.bind2DMatrix(GLKit.GLKMatrix4TranslateSelf(GLKit.GLKMatrix4ScaleSelf(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(P.M4_bind1, LevelInst.matrixLevelDynamic, 1000.0f, paddlePosition.y + 82.0f + 80.0f, 0.0f), 2.3561945f), -1.0f, 1.0f, 1.0f), 0.0f, 150.0f - arrowBounce, 0.0f));
                    this.gameTexture.frameGroups.get(5).frames.get(99).draw();
                    break;
                }
                case tsInventoryInventory: {
                    this.glUtil.bind2DMatrix(GLKit.GLKMatrix4TranslateSelf(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(P.M4_bind1, LevelInst.matrixLevelDynamic, 1000.0f - (this.profile.inventoryActionBarSize + 1) * 160.0f, paddlePosition.y + 82.0f + 80.0f, 0.0f), -2.3561945f), 0.0f, 150.0f - arrowBounce, 0.0f));
                    this.gameTexture.frameGroups.get(5).frames.get(99).draw();
                    break;
                }
                case tsInventoryUseItem: {
                    this.glUtil.bind2DMatrix(GLKit.GLKMatrix4TranslateSelf(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(P.M4_bind1, LevelInst.matrixLevelDynamic, 1000.0f - this.profile.inventoryActionBarSize * 160.0f, paddlePosition.y + 82.0f + 80.0f, 0.0f), -2.3561945f), 0.0f, 150.0f - arrowBounce, 0.0f));
                    this.gameTexture.frameGroups.get(5).frames.get(99).draw();
                    break;
                }
                default:
                    break;
            }
            this.drawTutorialsWithMatrixUI(LevelInst.matrixUI, LevelInst.matrixLevelStatic, LevelInst.matrixLevelDynamic);
        }
    }

    public float getCollidableTopBodyOffset() {
        return 0.0f;
    }

    public int iterateByDelta(final float delta) {
        if (this.iterationScaleResetTimeLeft != 0.0f) {
            this.iterationScaleResetTimeLeft = M.MAX(this.iterationScaleResetTimeLeft - delta, 0.0f);
            if (this.iterationScaleResetTimeLeft == 0.0f) {
                this.resetIterationSpeed();
            }
        }
        if (this.iterationScale != this.targetIterationScale) {
            this.iterationScale = Util.approach(this.iterationScale, this.targetIterationScale, this.iterationScaleAcceleration * delta);
        }
        return this.iterateLevelByDelta(delta);
    }

    public int iterateLevelByDelta(final float delta) {
        if (this.iteration == 2L) {
            PrewarmedPool.RewarmAll();
            if (STAppConfig.COLLECT_USAGE) {
                S.usage.clear();
            }
        }
        ++this.iteration;
        this.dt += delta;
        this.canPlaySounds = (Game.game().soundVolume > 0.0f && Game.game().soundToggle);
        final float scaledDelta = this.getIterationScale() * delta;
        if (!this.pausedMain || (this.levelState != Enums.LevelState.lsInProgress && this.levelState != Enums.LevelState.lsInProgressSub)) {
            this.particleSystem.iterateByDelta(scaledDelta);
            if (this.explosions.count() != 0) {
                for (final Explosion explosion : this.explosions) {
                    explosion.iterateByDelta(scaledDelta);
                }
                this.explosions.filterUsingPredicate(LevelInst.tmpPF1);
            }
            if (this.lightnings.count() != 0) {
                for (final Lightning lightning : this.lightnings) {
                    lightning.iterateByDelta(scaledDelta);
                }
                this.lightnings.filterUsingPredicate(LevelInst.tmpPF2);
            }
        }
        if (this.levelState.getValue() >= Enums.LevelState.lsAddingBall.getValue() && this.levelState.getValue() < Enums.LevelState.lsFinished.getValue()) {
            if (this.paddleAndBallSelector != null && this.paddleAndBallSelector.iterateByDelta(delta) && this.paddleAndBallSelector.isPaddleSelectorActive) {
                this.touchMoved = true;
                if (this.paddleAndBallSelector.state() == Enums.PaddleAndBallSelectionState.pbsIdle) {
                    this.tryToSetNextTutorial();
                }
            }
            if (this.actionBar != null && this.actionBar.iterateByDelta(delta)) {
                this.touchMoved = true;
            }
            this.brickCountDelta = 0;
            this.paddle.iterateByDelta(scaledDelta);
            if (LevelInst.sw) {
                if (this.physicsPrepared) {
                    this.world.step(scaledDelta, 10, 4);
                }
                else {
                    for (int i = 0; i < 30; ++i) {
                        this.world.step(0.033333335f, 10, 4);
                    }
                    this.physicsPrepared = true;
                }
                if (this.ballShieldTimeLeft != 0.0f && (this.ballShieldTimeLeft = M.MAX(this.ballShieldTimeLeft - delta, 0.0f)) == 0.0f) {
                    this.ballShieldTimeLeft = -1.0f;
                    this.removeBallShield();
                }
                if (this.stormFireTimesLeft != 0) {
                    final float prevStormIteration = this.stormIteration;
                    this.stormIteration = delta / 0.25f + prevStormIteration;
                    if (this.stormIteration >= 0.0f && M.truncf(this.stormIteration) > M.truncf(prevStormIteration)) {
                        --this.stormFireTimesLeft;
                        final GameObject gameObject = this.gameObjects.filteredArrayUsingPredicate(LevelInst.stormTargetPredicate.setParam(this), P.NSMAGameObjects()).randomObject();
                        if (gameObject != null) {
                            this.damageBrickFromSideWithLightning((BreakableBrick)gameObject, 1);
                        }
                        else {
                            this.stormFireTimesLeft = 0;
                        }
                    }
                    if (this.stormFireTimesLeft == 0) {
                        this.stormFireTimesLeft = -1;
                        this.removeStorm();
                    }
                }
                if (this.nextLevelState != Enums.LevelState.lsCount) {
                    this.setLevelState(this.nextLevelState);
                    this.nextLevelState = Enums.LevelState.lsCount;
                }
            }
            for (final PickableObjectFactory pickableObjectFactory : this.pickableObjectFactories.allValues()) {
                pickableObjectFactory.iterateByDelta(scaledDelta);
            }
            if (this.targetLevelMovementSpeedCoefficient != this.levelMovementSpeedCoefficient) {
                this.setLevelMovementSpeedCoefficient(Util.approach(this.levelMovementSpeedCoefficient, this.targetLevelMovementSpeedCoefficient, scaledDelta / 0.5f));
            }
            this.levelOffset = this.paddle.position(P.FP.next()).y - 1530.0f;
            this.levelQuake.iterateByDelta(scaledDelta);
            this.destroyedGameObjects.clear();
            this.destroyedBalls.clear();
            for (final SwitchController switchController : this.switchControllers) {
                switchController.iterateByDelta(scaledDelta);
            }
            for (final TrackController trackController : this.trackControllers) {
                trackController.iterateByDelta(scaledDelta);
            }
            for (final GameObject gameObject2 : this.gameObjects) {
                if (gameObject2.iterateByDelta(scaledDelta)) {
                    gameObject2.destroy();
                    this.destroyedGameObjects.addObject(gameObject2);
                }
            }
            for (final GameObject gameObject2 : this.postIterationGameObjects) {
                gameObject2.postIterate();
            }
            for (final Ball ball : this.balls) {
                if (ball.iterateByDelta(scaledDelta)) {
                    ball.destroy();
                    this.destroyedBalls.addObject(ball);
                }
            }
            this.gameObjects.removeObjectsInArray(this.destroyedGameObjects);
            this.gameObjects.addObjectsFromArray(this.createdGameObjects);
            this.createdGameObjects.removeAllObjects();
            this.postIterationGameObjects.removeAllObjects();
            this.balls.removeObjectsInArray(this.destroyedBalls);
            this.balls.addObjectsFromArray(this.createdBalls);
            this.createdBalls.removeAllObjects();
            if (this.brickCountDelta != 0) {
                this.brickCountDidChange(this.brickCountDelta);
            }
            if (this.tutorialStep != Enums.LevelTutorialStep.tsNone) {
                final float prevTutorialIteration = this.tutorialIteration;
                if (prevTutorialIteration < 0.0f) {
                    this.tutorialIteration = M.MIN(prevTutorialIteration + scaledDelta, 0.0f);
                    if (this.tutorialStep == Enums.LevelTutorialStep.tsEnergyDropletReady && this.tutorialIteration >= -1.0f) {
                        if (prevTutorialIteration < -1.0f) {
                            this.tutorialValue = this.paddle.position(P.FP.next()).x;
                            this.touchBegan = false;
                            this.paddle.beginTranslationWithAbsoluteValue(true);
                        }
                        this.paddle.changeTranslationTo(M.lerp(540.0f, this.tutorialValue, Util.halfSineInterval(Util.normalizedInterval(this.tutorialIteration, -0.65f, -1.0f))) - this.tutorialValue, true);
                    }
                    else if (this.tutorialStep == Enums.LevelTutorialStep.tsInventoryActionBar && prevTutorialIteration < -1.0f && this.tutorialIteration >= -1.0f && this.actionBar != null) {
                        this.actionBar.setIsEnabled(true);
                    }
                }
                else if (this.tutorialStep == Enums.LevelTutorialStep.tsPaddleDischargeWait) {
                    this.takeNextBallWithPrevLevelState(Enums.LevelState.lsInProgress);
                    this.tryToSetNextTutorial();
                }
                else if (this.tutorialStep == Enums.LevelTutorialStep.tsEnergyDropletWait) {
                    this.balls.get(0).regainWithStop(true);
                    Util.isOneTimeFlagEnabled("Tutorial_EnergyDroplet", true, true);
                    this.tutorialStep = Enums.LevelTutorialStep.tsInventoryActionBar;
                    this.tutorialIteration = -2.0f;
                }
                else if (this.tutorialStep == Enums.LevelTutorialStep.tsInventoryWait) {
                    Util.isOneTimeFlagEnabled("Tutorial_Inventory", true, true);
                    this.tutorialStep = Enums.LevelTutorialStep.tsNone;
                }
                else {
                    this.tutorialIteration = M.fmodf(this.tutorialIteration + scaledDelta / 1.2f, 1.0f);
                }
            }
        }
        this.destroyedVirtualGameObjects.clear();
        for (final VirtualGameObject virtualGameObject : this.virtualGameObjects) {
            if (virtualGameObject.iterateByDelta(delta)) {
                virtualGameObject.destroy();
                this.destroyedVirtualGameObjects.addObject(virtualGameObject);
            }
        }
        this.virtualGameObjects.removeObjectsInArray(this.destroyedVirtualGameObjects);
        if (this.createdVirtualGameObjects.count() != 0) {
            this.virtualGameObjects.addObjectsFromArray(this.createdVirtualGameObjects);
            this.createdVirtualGameObjects.removeAllObjects();
            this.virtualGameObjects.sortUsingComparator(LevelInst.virtualObjectLayerComparator);
        }
        switch (this.levelState) {
            case lsAddingBall:
            case lsFinishingAddingBall: {
                if (this.tutorialType >= 5 && this.tutorialType <= 7) {
                    break;
                }
                final float prevLevelStateIteration = this.levelStateIteration;
                final float levelStateIterationNew = M.MAX(prevLevelStateIteration - scaledDelta, -1.0f);
                this.levelStateIteration = levelStateIterationNew;
                if (prevLevelStateIteration > 0.0f && levelStateIterationNew <= 0.0f) {
                    this.particleSystem.addEmitterInstWithEmitter(this.gameTexture.emitters.get(2), -10, P.FloatPointMake_P_N((this.viewSize.width - (this.ballsLeft - 1) * 100.0f) * 0.5f, this.viewSize.height - this.viewHeightPadding * 0.5f - 30.0f - 10.0f), true, true);
                    this.playSound("LevelInst-Common-MissionCriteriaMet");
                    break;
                }
                if (levelStateIterationNew == -1.0f) {
                    if (this.levelState == Enums.LevelState.lsFinishingAddingBall) {
                        this.setLevelState(Enums.LevelState.lsFinished);
                        break;
                    }
                    if (this.balls.count() != 0) {
                        this.setLevelState(Enums.LevelState.lsInProgress);
                        break;
                    }
                    this.takeNextBallWithPrevLevelState(Enums.LevelState.lsInProgress);
                }
                break;
            }
            case lsTakingBall: {
                this.levelStateIteration = M.MAX(this.levelStateIteration - scaledDelta, 0.0f);
                if (this.levelStateIteration == 0.0f) {
                    this.setLevelState(this.prevLevelStateOfTakingBall);
                    this.playSound("Ball-Collision-Soft");
                }
                break;
            }
            case lsInProgressSub:
            case lsInProgress: {
                if (this.balls.count() == 0 && this.canTryToAddNextBall()) {
                    this.removeAllPowerUpsAndEffects(true);
                    if (this.ballsLeft == 0) {
                        boolean hasObjectsLeft = false;
                        for (final GameObject obj : this.gameObjects) {
                            if (obj.isActive()) {
                                hasObjectsLeft = true;
                                break;
                            }
                        }
                        if (!hasObjectsLeft) {
                            this.setLevelState(Enums.LevelState.lsFailing);
                        }
                    }
                    else {
                        this.takeNextBallWithPrevLevelState(this.levelState);
                    }
                }
                if (!this.paddle.oneTimeBallMagnet() && this.energyDropletTimeLeft != 0.0f) {
                    this.energyDropletTimeLeft = M.MAX(this.energyDropletTimeLeft - delta, 0.0f);
                }
                if (this.energyDropletBrickCount == 0) {
                    final NSMutableArray<GameObjectDistanceWrapper> candidates = new NSMutableArray<GameObjectDistanceWrapper>().initWithCapacity(20);
                    for (final GameObject gameObject3 : this.gameObjects) {
                        if (gameObject3 instanceof BreakableBrick && (!(gameObject3 instanceof Simple1HPBrick) || !((Simple1HPBrick)gameObject3).splits) && !(gameObject3 instanceof BrickStrut) && !gameObject3.isReactive()) {
                            final Vector2 tmpPoint = gameObject3.worldPosition(P.V2.next());
                            if (!Util.inRange(tmpPoint.x / 0.005f, 90.0f, 990.0f) || !Util.inRange(tmpPoint.y / 0.005f - this.levelOffset, 90.0f, 990.0f)) {
                                continue;
                            }
                            float sumDistance = 0.0f;
                            for (final Ball ball2 : this.balls) {
                                sumDistance += tmpPoint.dst(ball2.worldPosition(P.V2.next()));
                            }
                            candidates.addObject(new GameObjectDistanceWrapper().initWithObject(gameObject3, sumDistance));
                        }
                    }
                    if (candidates.count() == 0) {
                        break;
                    }
                    candidates.sortUsingComparator(LevelInst.distanceComparatorForEnergy);
                    int fromIndex;
                    for (fromIndex = candidates.count() - 1; fromIndex > 0 && candidates.get(fromIndex - 1).distance >= 2.7f; --fromIndex) {}
                    candidates.removeObjectsInRange(F.NSMakeRange(0, fromIndex));
                    EnergyDroplet energyDroplet;
                    if (!Util.isOneTimeFlagEnabled("Tutorial_EnergyDroplet", false, false)) {
                        boolean hasRegained = false;
                        for (final Ball ball2 : this.balls) {
                            if (ball2.ballState == Enums.BallState.bsInPlay) {
                                if (!hasRegained) {
                                    ball2.regainWithStop(true);
                                    hasRegained = true;
                                }
                                else {
                                    ball2.detonate();
                                }
                            }
                        }
                        if (hasRegained || this.ballsLeft != 0) {
                            energyDroplet = new EnergyDroplet().initAt(Util.FloatPointMake(P.FP.next(), 540.0f, 1125.0f), this);
                            this.tutorialStep = Enums.LevelTutorialStep.tsEnergyDropletReady;
                            this.tutorialIteration = -3.0f;
                        }
                        else {
                            energyDroplet = null;
                        }
                    }
                    else {
                        energyDroplet = new EnergyDroplet().initAt(((BreakableBrick)candidates.randomObject().object).position(P.FP.next()), this);
                    }
                    if (energyDroplet != null) {
                        this.energyDropletBrickCount = this.getEnergyDropletBrickCount();
                        this.energyDropletTimeLeft = 12.0f;
                        this.createdGameObjects.addObject(energyDroplet);
                    }
                }
                break;
            }
            case lsFailing:
            case lsFailedWaiting: {
                this.levelStateIteration = M.MAX(this.levelStateIteration - scaledDelta, 0.0f);
                if (this.levelStateIteration == 0.0f) {
                    this.setLevelState(Enums.LevelState.lsFailed);
                }
                break;
            }
            case lsFinishingBricks: {
                if (this.levelStateIteration == Core.levelStateIterations[Enums.LevelState.lsFinishingBricks.value]) {
                    this.detonateAllBallsToCollectablesImmediately(false);
                }
                final float prevLevelStateIteration = this.levelStateIteration;
                this.levelStateIteration = M.MAX(prevLevelStateIteration - scaledDelta, 0.0f);
                final float[] interval = LevelInst.unbreakableBrickSoundTimes[this.unbreakableBrickSoundCount];
                final int intervalIndex1 = (int)M.floorf((0.625f - prevLevelStateIteration - interval[0]) / interval[1]);
                final int intervalIndex2 = (int)M.floorf((0.625f - this.levelStateIteration - interval[0]) / interval[1]);
                if (intervalIndex1 < intervalIndex2 && Util.inRange(intervalIndex2, 0, this.unbreakableBrickSoundCount)) {
                    this.playSound("UnbreakableBrick-Destroy");
                }
                if (this.levelStateIteration == 0.0f) {
                    this.setLevelState(Enums.LevelState.lsFinishingBalls);
                }
                break;
            }
            case lsFinishingBalls: {
                final float prevLevelStateIteration = this.levelStateIteration;
                if (prevLevelStateIteration <= 0.0f) {
                    this.levelStateIteration = prevLevelStateIteration - scaledDelta;
                    boolean hasObjectsLeft = false;
                    for (final GameObject obj : this.gameObjects) {
                        if (obj.isActive()) {
                            hasObjectsLeft = true;
                            break;
                        }
                    }
                    if (!hasObjectsLeft) {
                        this.levelStateIteration = 0.001f;
                    }
                    break;
                }
                this.levelStateIteration = prevLevelStateIteration + scaledDelta;
                if (this.levelStateIteration >= 1.0f) {
                    this.addBall();
                }
                break;
            }
            default:
                break;
        }
        return this.levelResult();
    }

    public boolean exclusiveInput() {
        return this.tutorialStep != Enums.LevelTutorialStep.tsNone;
    }

    public void pauseIterationMain(final boolean main) {
        if (this.paused == 0) {
            this.pauseTime = NSDate.timeIntervalSinceReferenceDate();
        }
        ++this.paused;
        this.pausedMain = main | this.pausedMain;
    }

    public void resumeIterationMain(final boolean main) {
        final int pausedLeft = --this.paused;
        this.pausedMain = !main & this.pausedMain;
        if (pausedLeft == 0) {
            final double now = NSDate.timeIntervalSinceReferenceDate();
            this.startTime += now - this.pauseTime;
            this.pauseTime = now;
        }
    }

    public void pauseSoundsOfPlayType(final Sound.SoundPlayType type, final boolean immediately) {
        if (immediately) {
            this.soundInstHandler.stopAllSoundsOfPlayType(type);
        }
        else {
            this.soundInstHandler.fadeOutAllSoundsOfPlayType(type, 0.175f, 0.0f, true);
        }
    }

    public void resumeSoundsOfPlayType(final Sound.SoundPlayType type) {
        this.soundInstHandler.fadeInAllSoundsOfPlayType(type, 0.175f, 0.0f, true);
    }

    public FloatPoint scaleTouchPosition(final CGPoint touchPosition) {
        final FloatPoint tmpPoint = Util.FloatPointMulSelf(Util.FloatPointFromCGPoint(LevelInst.tmpFP0_scaleTouchPosition, touchPosition), this.touchScale);
        tmpPoint.x -= this.worldOffset.x;
        tmpPoint.y -= this.worldOffset.y;
        return tmpPoint;
    }

    public void touchBegan(final CGPoint currentLocation) {
        final FloatPoint scaledLocation = this.scaleTouchPosition(currentLocation);
        if (this.paddleAndBallSelector == null || (this.paddleAndBallSelector.state() == Enums.PaddleAndBallSelectionState.pbsIdle && !Util.inRange(this.tutorialStep.value, Enums.LevelTutorialStep.tsBallSelector.value, Enums.LevelTutorialStep.tsPaddleSelector.value))) {
            if ((this.actionBar == null || !this.actionBar.touchBegan(scaledLocation)) && (this.tutorialStep != Enums.LevelTutorialStep.tsEnergyDropletReady || !(this.tutorialIteration >= -1.0f)) && this.tutorialStep != Enums.LevelTutorialStep.tsChallenge) {
                this.paddle.beginTranslationWithAbsoluteValue(false);
                if (this.tutorialStep == Enums.LevelTutorialStep.tsPaddleMovement) {
                    Util.isOneTimeFlagEnabled("Tutorial_Paddle_Movement", true, true);
                    this.tutorialStep = Enums.LevelTutorialStep.tsNone;
                }
                else if (this.tutorialStep == Enums.LevelTutorialStep.tsPaddleDischargeReady) {
                    this.tutorialStep = Enums.LevelTutorialStep.tsPaddleDischargeFire;
                }
                this.touchBegan = true;
            }
        }
        this.initialTouchPosition = currentLocation;
        this.touchMoved = false;
    }

    public void touchMoved(final CGPoint currentLocation) {
        if (this.touchBegan) {
            this.paddle.changeTranslationTo((currentLocation.x - this.initialTouchPosition.x) * this.touchScale, false);
        }
        if (!this.touchMoved && M.hypot(currentLocation.x - this.initialTouchPosition.x, currentLocation.y - this.initialTouchPosition.y) >= 5.0f) {
            this.touchMoved = true;
            if (this.actionBar != null) {
                this.actionBar.touchMoved();
            }
        }
    }

    public void touchEnded(final CGPoint currentLocation) {
        this.touchBegan = false;
    }

    public void handleTap(final CGPoint tapLocation) {
        if (this.touchMoved) {
            return;
        }
        if (this.tutorialIteration < 0.0f) {
            return;
        }
        final FloatPoint scaledLocation = this.scaleTouchPosition(tapLocation);
        if (this.tutorialStep != Enums.LevelTutorialStep.tsPaddleDischargeReady && this.tutorialStep != Enums.LevelTutorialStep.tsPaddleDischargeFire) {
            if (this.paddleAndBallSelector != null && (this.tutorialStep == Enums.LevelTutorialStep.tsNone || Util.inRange(this.tutorialStep.value, Enums.LevelTutorialStep.tsBallSelector.value, Enums.LevelTutorialStep.tsPaddleSelector.value))) {
                if (this.levelState != Enums.LevelState.lsAddingBall && this.paddleAndBallSelector.handleTap(scaledLocation)) {
                    if (this.tutorialStep == Enums.LevelTutorialStep.tsBallSelector) {
                        Util.isOneTimeFlagEnabled("Tutorial_BallSelector", true, true);
                        this.tryToSetNextTutorial();
                    }
                    else if (this.tutorialStep == Enums.LevelTutorialStep.tsPaddleSelector) {
                        Util.isOneTimeFlagEnabled("Tutorial_PaddleSelector", true, true);
                        this.tryToSetNextTutorial();
                    }
                    return;
                }
                if (Util.inRange(this.tutorialStep.value, Enums.LevelTutorialStep.tsBallSelector.value, Enums.LevelTutorialStep.tsPaddleSelector.value)) {
                    return;
                }
            }
            if (this.actionBar != null && this.levelState == Enums.LevelState.lsInProgress && (this.tutorialStep == Enums.LevelTutorialStep.tsNone || Util.inRange(this.tutorialStep.value, Enums.LevelTutorialStep.tsInventoryActionBar.value, Enums.LevelTutorialStep.tsInventoryUseItem.value))) {
                if (this.actionBar.handleTap(scaledLocation)) {
                    if (this.tutorialStep == Enums.LevelTutorialStep.tsInventoryActionBar && this.profile.inventoryActionBarItems[0] == -1) {
                        this.tutorialStep = Enums.LevelTutorialStep.tsInventoryInventory;
                    }
                    else if (this.tutorialStep == Enums.LevelTutorialStep.tsInventoryActionBar || this.tutorialStep == Enums.LevelTutorialStep.tsInventoryInventory) {
                        this.tutorialStep = Enums.LevelTutorialStep.tsInventoryUseItem;
                        this.tutorialIteration = -0.175f;
                    }
                    else if (this.tutorialStep == Enums.LevelTutorialStep.tsInventoryUseItem) {
                        this.tutorialStep = Enums.LevelTutorialStep.tsInventoryWait;
                        this.tutorialIteration = -2.0f;
                    }
                    return;
                }
                if (Util.inRange(this.tutorialStep.value, Enums.LevelTutorialStep.tsInventoryActionBar.value, Enums.LevelTutorialStep.tsInventoryUseItem.value)) {
                    return;
                }
            }
            if (this.tutorialStep == Enums.LevelTutorialStep.tsEnergyDropletReady && this.tutorialIteration < -1.0f) {
                return;
            }
            if (this.areBallsReactive()) {
                if (this.releaseAllBallsFromPaddleByTap()) {
                    return;
                }
                this.paddle.handleTap(scaledLocation);
            }
        }
        else if (this.paddle.handleTap(scaledLocation)) {
            Util.isOneTimeFlagEnabled("Tutorial_Paddle_Discharge", true, true);
            this.tutorialStep = Enums.LevelTutorialStep.tsPaddleDischargeWait;
            this.tutorialIteration = -2.0f;
        }
    }

    public boolean releaseAllBallsFromPaddleByTap() {
        this.isStarted = true;
        if (this.paddle.oneTimeBallMagnet()) {
            if (this.paddleAndBallSelector != null) {
                this.paddleAndBallSelector.destroy();
                this.paddleAndBallSelector = null;
            }
            this.gameData.unloadInGameBallSamplesTextureForce(true);
            this.paddle.setOneTimeBallMagnet(false);
        }
        return this.releaseAllBallsFromPaddle();
    }

    public boolean releaseAllBallsFromPaddle() {
        final NSMutableArray<Ball> stickedBalls = new NSMutableArray<Ball>(3);
        for (final Ball ball : this.balls) {
            if (ball.stickedObject == this.paddle) {
                stickedBalls.addObject(ball);
            }
        }
        if (stickedBalls.count() == 0) {
            return false;
        }
        final int stickedCount = stickedBalls.count();
        final float[] positionsInExtendedPaddle = new float[stickedCount];
        final float[] separations = new float[stickedCount];
        final float localAvailablePaddleSpace = (this.paddle.extensionRange + this.paddle.extensionSize) * 0.5f * 0.005f;
        final float localMinimalBallSeparation = 0.14999999f;
        for (int i = 0; i < stickedCount; ++i) {
            positionsInExtendedPaddle[i] = stickedBalls.get(i).body.getPosition().x;
            separations[i] = 0.0f;
        }
        for (int i = 0; i < stickedCount; ++i) {
            for (int j = 0; j < stickedCount; ++j) {
                if (i != j) {
                    separations[i] += ((positionsInExtendedPaddle[i] != positionsInExtendedPaddle[j]) ? Util.signf(positionsInExtendedPaddle[i] - positionsInExtendedPaddle[j]) : Util.sign(i - j)) * M.MAX(localMinimalBallSeparation - M.fabsf(positionsInExtendedPaddle[i] - positionsInExtendedPaddle[j]), 0.0f);
                }
            }
        }
        for (int i = 0; i < stickedCount; ++i) {
            final Vector2 releaseVector = stickedBalls.get(i).getStickedPaddleReleaseVector(P.V2.next());
            releaseVector.x += separations[i] / stickedCount / localAvailablePaddleSpace;
            stickedBalls.get(i).releaseFromStickWithVector(releaseVector);
        }
        this.playSound("Paddle-ReleaseBalls");
        return true;
    }

    public void playSound(final String soundName) {
        if (this.canPlaySounds) {
            final Sound sound = this.gameData.sounds.soundForKey(soundName);
            if (sound != null) {
                sound.setNeedsPlayingInHandler(this.soundInstHandler);
            }
            else {
                D.error("Sound not found for %s", new Object[] { soundName });
            }
        }
    }

    public void saveToData(final NSMutableData data) {
        // The exact mirror of loadFromData: same fields, same order, same sizes.
        data.appendBytes(this.levelRestriction.getValue());
        D.ef("nsdata-enabled", true, "pickableObjectFactories @%d", Integer.valueOf(data.position()));
        for (final PickableObjectFactory obj : this.pickableObjectFactories.allValues()) {
            obj.saveToData(data);
        }
        D.ef("nsdata-enabled", true, "relicSuffixGenerator @%d", Integer.valueOf(data.position()));
        this.relicSuffixGenerator.saveToData(data);
        data.appendFloat(this.levelMovementSpeed);
        data.appendBytes(this.levelMovementSpeedCoefficient, F.sizeof(this.levelMovementSpeedCoefficient));
        data.appendBytes(this.targetLevelMovementSpeedCoefficient, F.sizeof(this.targetLevelMovementSpeedCoefficient));
        data.appendBytes(this.levelOffset, F.sizeof(this.levelOffset));
        this.levelQuake.saveToData(data);
        D.ef("nsdata-enabled", true, "paddle @%d", Integer.valueOf(data.position()));
        this.paddle.saveToData(data);
        // Virtual objects and dynamic game objects are made again by class name when loading
        D.ef("nsdata-enabled", true, "virtualGameObjects @%d", Integer.valueOf(data.position()));
        this.virtualGameObjects.saveToData(data, new ExtendedRunnable<VirtualGameObject>() {
            @Override
            public void callback(final VirtualGameObject virtualGameObject) {
                data.appendString(virtualGameObject.getClass().getName());
                virtualGameObject.saveToData(data);
            }
        });
        D.ef("nsdata-enabled", true, "balls @%d", Integer.valueOf(data.position()));
        this.balls.saveToData(data, new ExtendedRunnable<Ball>() {
            @Override
            public void callback(final Ball ball) {
                ball.saveToData(data);
            }
        });
        for (final SwitchController switchController : this.switchControllers) {
            switchController.saveToData(data);
        }
        for (final TrackController trackController : this.trackControllers) {
            trackController.saveToData(data);
        }
        // Static objects are still in gameObjects after loading the level ("*"), dynamic ones are
        // inserted at their saved place, a scene object's template index first (as its
        // initFromData reads it); "\n" ends the list.
        for (final GameObject gameObject : this.gameObjects) {
            data.appendString((gameObject.saveType() == Enums.SaveType.stStatic) ? "*" : gameObject.getClass().getName());
            if (gameObject.saveType() != Enums.SaveType.stStatic && gameObject instanceof SceneObject) {
                this.scenes.objectTemplatesByIndex.indexOfObjectToData(((SceneObject)gameObject).objectTemplate, data);
            }
            gameObject.saveToData(data);
        }
        data.appendString("\n");
        this.explosions.saveToData(data, new ExtendedRunnable<Explosion>() {
            @Override
            public void callback(final Explosion explosion) {
                explosion.saveToData(data);
            }
        });
        this.lightnings.saveToData(data, new ExtendedRunnable<Lightning>() {
            @Override
            public void callback(final Lightning lightning) {
                lightning.saveToData(data, LevelInst.this.gameObjects);
            }
        });
        for (final GameObject gameObject2 : this.gameObjects) {
            if (gameObject2 instanceof Brick && gameObject2.isReactive() && gameObject2.saveType() == Enums.SaveType.stDynamic) {
                ((Brick)gameObject2).allObjectNeighbours().saveIndicesInArray(this.gameObjects, data);
            }
        }
        D.ef("nsdata-enabled", true, "PostSave virtualGameObjects @%d", Integer.valueOf(data.position()));
        for (final VirtualGameObject virtualGameObject : this.virtualGameObjects) {
            virtualGameObject.postSaveToData(data);
        }
        D.ef("nsdata-enabled", true, "PostSave balls @%d", Integer.valueOf(data.position()));
        for (final Ball ball : this.balls) {
            ball.postSaveToData(data);
        }
        D.ef("nsdata-enabled", true, "PostSave gameObjects @%d", Integer.valueOf(data.position()));
        for (final GameObject gameObject3 : this.gameObjects) {
            gameObject3.postSaveToData(data);
        }
        data.appendBytes(this.levelState.getValue());
        data.appendBytes(this.prevLevelStateOfTakingBall.getValue());
        data.appendBytes(this.levelStateIteration, F.sizeof(this.levelStateIteration));
        data.appendBool(this.paddleAndBallSelector == null);
        data.appendBytes(this.actionBarIsEnabled, F.sizeof(this.actionBarIsEnabled));
        if (this.actionBar != null) {
            this.actionBar.saveToData(data);
        }
        data.appendBytes(this.keyBrickCount, F.sizeof(this.keyBrickCount));
        data.appendBytes(this.tabletBrickCounts, F.sizeof(this.tabletBrickCounts));
        data.appendBytes(this.energyDropletBrickCount, F.sizeof(this.energyDropletBrickCount));
        data.appendBytes(this.energyDropletTimeLeft, F.sizeof(this.energyDropletTimeLeft));
        data.appendBytes(this.paused, F.sizeof(this.paused));
        // The time played so far; loading sets startTime back by it
        data.appendFloat((float)(((this.paused > 0) ? this.pauseTime : NSDate.timeIntervalSinceReferenceDate()) - this.startTime));
        data.appendBytes(this.iterationScale, F.sizeof(this.iterationScale));
        data.appendBytes(this.targetIterationScale, F.sizeof(this.targetIterationScale));
        data.appendFloat(this.ballShieldTimeLeft);
        data.appendBytes(this.stormFireTimesLeft, F.sizeof(this.stormFireTimesLeft));
        data.appendBytes(this.stormIteration, F.sizeof(this.stormIteration));
        data.appendBytes(this.isStarted, F.sizeof(this.isStarted));
        data.appendBytes(this.ballsLeft, F.sizeof(this.ballsLeft));
        data.appendBytes(this.reviveCount, F.sizeof(this.reviveCount));
        data.appendBytes(this.goldEarned, F.sizeof(this.goldEarned));
        data.appendBytes(this.goldLost, F.sizeof(this.goldLost));
        data.appendBytes(this.goldPickedUp, F.sizeof(this.goldPickedUp));
        data.appendBytes(this.crystalsPickedUp, F.sizeof(this.crystalsPickedUp));
        D.ef("nsdata-enabled", true, "relicsPickedUp @%d", Integer.valueOf(data.position()));
        this.relicsPickedUp.saveToData(data, new ExtendedRunnable<Frame>() {
            @Override
            public void callback(final Frame frame) {
                LevelInst.this.scenes.texture.texture.saveFrame(frame, data);
            }
        });
        data.appendBytes(this.streakBonus, F.sizeof(this.streakBonus));
        data.appendBytes(this.longestStreak, F.sizeof(this.longestStreak));
        data.appendBytes(this.keyPickedUp, F.sizeof(this.keyPickedUp));
        data.appendBytes(this.tabletPickedUp, F.sizeof(this.tabletPickedUp));
        data.appendBytes(this.energyDropletsPickedUp, F.sizeof(this.energyDropletsPickedUp));
        data.appendBytes(this.energyDropletsLost, F.sizeof(this.energyDropletsLost));
        data.appendBytes(this.bricksDestroyed, F.sizeof(this.bricksDestroyed));
        data.appendBytes(this.inventoryItemsUsed, F.sizeof(this.inventoryItemsUsed));
    }

    public void loadFromData(final NSData data, final IntRef offset) {
        this.status.appendString("L");
        FIRCrashlytics.crashlytics().setCustomValue(this.status, "level.status");
        this.exit();
        this.particleSystem.reset();
        this.trackControllers = new NSMutableArray<TrackController>().init();
        this.switchControllers = new NSMutableArray<SwitchController>().init();
        for (final GameObject gameObject : this.gameObjects) {
            if (gameObject.saveType() == Enums.SaveType.stStatic) {
                gameObject.destroy();
            }
        }
        this.gameObjects.filterUsingPredicate(LevelInst.predicate1_loadFromData);
        this.balls = null;
        this.virtualGameObjects = null;
        this.levelRestriction = Enums.MissionObjectiveType.getFromData(data, offset);
        D.ef("nsdata-enabled", true, "pickableObjectFactories @%d", Integer.valueOf(offset.value));
        for (final PickableObjectFactory obj : this.pickableObjectFactories.allValues()) {
            obj.loadFromData(data, offset);
        }
        D.ef("nsdata-enabled", true, "relicSuffixGenerator @%d", Integer.valueOf(offset.value));
        this.relicSuffixGenerator.loadFromData(data, offset);
        this.levelMovementSpeed = data.getFloatAtIndex(offset);
        this.levelMovementSpeedCoefficient = data.getBytes(this.levelMovementSpeedCoefficient, offset, F.sizeof(this.levelMovementSpeedCoefficient));
        this.targetLevelMovementSpeedCoefficient = data.getBytes(this.targetLevelMovementSpeedCoefficient, offset, F.sizeof(this.targetLevelMovementSpeedCoefficient));
        this.levelOffset = data.getBytes(this.levelOffset, offset, F.sizeof(this.levelOffset));
        this.levelQuake.loadFromData(data, offset);
        this.createWorld();
        this.postLoadObjects();
        D.ef("nsdata-enabled", true, "paddle @%d", Integer.valueOf(offset.value));
        this.paddle.loadFromData(data, offset);
        D.ef("nsdata-enabled", true, "virtualGameObjects @%d", Integer.valueOf(offset.value));
        this.virtualGameObjects = new NSMutableArray<VirtualGameObject>(data, offset, new ExtendedRunnable<VirtualGameObject>(this) {
            @Override
            public VirtualGameObject callback(final IntRef offset) {
                try {
                    return ((VirtualGameObject)Class.forName(data.getStringAtIndex(offset)).newInstance()).initFromData(data, offset, (LevelInst)this.ref);
                }
                catch (Exception ex) {
                    D.error(ex);
                    return null;
                }
            }
        });
        D.ef("nsdata-enabled", true, "balls @%d", Integer.valueOf(offset.value));
        this.balls = new NSMutableArray<Ball>(data, offset, new ExtendedRunnable<Ball>(this) {
            @Override
            public Ball callback(final IntRef offset) {
                return new Ball().initFromData(data, offset, (LevelInst)this.ref);
            }
        });
        for (final SwitchController switchController : this.switchControllers) {
            switchController.loadFromData(data, offset);
        }
        for (final TrackController trackController : this.trackControllers) {
            trackController.loadFromData(data, offset);
        }
        int gameObjectStartIndex = 0;
        while (true) {
            final String value = data.getStringAtIndex(offset);
            if (value.equals("\n")) {
                break;
            }
            if (value.equals("*")) {
                this.gameObjects.get(gameObjectStartIndex).loadFromData(data, offset);
            }
            else {
                try {
                    this.gameObjects.insertObject((GameObject)((GameObject)((Class<?>)F.NSClassFromString(value)).getConstructor().newInstance()).initFromData(data, offset, this), gameObjectStartIndex);
                }
                catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            ++gameObjectStartIndex;
        }
        this.explosions = new NSMutableArray<Explosion>().initFromData(data, offset, new ExtendedRunnable<Explosion>() {
            @Override
            public Explosion callback(final IntRef offset) {
                return new Explosion().initFromData(data, offset, LevelInst.this.explosionVertexData);
            }
        });
        this.lightnings = new NSMutableArray<Lightning>().initFromData(data, offset, new ExtendedRunnable<Lightning>() {
            @Override
            public Lightning callback(final IntRef offset) {
                return new Lightning().initFromData(data, offset, LevelInst.this.gameObjects, LevelInst.this.lightningVertexData);
            }
        });
        for (final GameObject gameObject2 : this.gameObjects) {
            if (gameObject2 instanceof Brick && gameObject2.isReactive() && gameObject2.saveType() == Enums.SaveType.stDynamic) {
                ((Brick)gameObject2).allObjectNeighbours().addFromData(data, offset, this.gameObjects, new ExtendedRunnable<SceneObject>() {
                    @Override
                    public SceneObject convert(final Object object) {
                        return (SceneObject)object;
                    }
                });
            }
        }
        D.ef("nsdata-enabled", true, "PostLoad virtualGameObjects @%d", Integer.valueOf(offset.value));
        for (final VirtualGameObject virtualGameObject : this.virtualGameObjects) {
            virtualGameObject.postLoadFromData(data, offset);
        }
        D.ef("nsdata-enabled", true, "PostLoad balls @%d", Integer.valueOf(offset.value));
        for (final Ball ball : this.balls) {
            ball.postLoadFromData(data, offset);
        }
        D.ef("nsdata-enabled", true, "PostLoad gameObjects @%d", Integer.valueOf(offset.value));
        for (final GameObject gameObject3 : this.gameObjects) {
            gameObject3.postLoadFromData(data, offset);
        }
        this.levelState = Enums.LevelState.getFromData(data, offset);
        this.prevLevelStateOfTakingBall = Enums.LevelState.getFromData(data, offset);
        this.levelStateIteration = data.getBytes(this.levelStateIteration, offset, F.sizeof(this.levelStateIteration));
        if (data.getBoolAtIndex(offset) && this.paddleAndBallSelector != null) {
            this.paddleAndBallSelector.destroy();
            this.paddleAndBallSelector = null;
            this.gameData.unloadInGameBallSamplesTextureForce(false);
        }
        this.actionBarIsEnabled = data.getBytes(this.actionBarIsEnabled, offset, F.sizeof(this.actionBarIsEnabled));
        if (this.actionBar != null) {
            this.actionBar.loadFromData(data, offset);
        }
        this.keyBrickCount = data.getBytes(this.keyBrickCount, offset, F.sizeof(this.keyBrickCount));
        this.tabletBrickCounts = data.getBytes(this.tabletBrickCounts, offset, F.sizeof(this.tabletBrickCounts));
        this.energyDropletBrickCount = data.getBytes(this.energyDropletBrickCount, offset, F.sizeof(this.energyDropletBrickCount));
        this.energyDropletTimeLeft = data.getBytes(this.energyDropletTimeLeft, offset, F.sizeof(this.energyDropletTimeLeft));
        this.paused = data.getBytes(this.paused, offset, F.sizeof(this.paused));
        this.startTime = (((this.paused > 0) ? this.pauseTime : NSDate.timeIntervalSinceReferenceDate()) - data.getFloatAtIndex(offset));
        this.iterationScale = data.getBytes(this.iterationScale, offset, F.sizeof(this.iterationScale));
        this.targetIterationScale = data.getBytes(this.targetIterationScale, offset, F.sizeof(this.targetIterationScale));
        this.applyBallShieldForTime(data.getFloatAtIndex(offset));
        this.stormFireTimesLeft = data.getBytes(this.stormFireTimesLeft, offset, F.sizeof(this.stormFireTimesLeft));
        this.stormIteration = data.getBytes(this.stormIteration, offset, F.sizeof(this.stormIteration));
        this.isStarted = data.getBytes(this.isStarted, offset, F.sizeof(this.isStarted));
        this.ballsLeft = data.getBytes(this.ballsLeft, offset, F.sizeof(this.ballsLeft));
        this.reviveCount = data.getBytes(this.reviveCount, offset, F.sizeof(this.reviveCount));
        this.goldEarned = data.getBytes(this.goldEarned, offset, F.sizeof(this.goldEarned));
        this.goldLost = data.getBytes(this.goldLost, offset, F.sizeof(this.goldLost));
        this.goldPickedUp = data.getBytes(this.goldPickedUp, offset, F.sizeof(this.goldPickedUp));
        this.crystalsPickedUp = data.getBytes(this.crystalsPickedUp, offset, F.sizeof(this.crystalsPickedUp));
        D.ef("nsdata-enabled", true, "relicsPickedUp @%d", Integer.valueOf(offset.value));
        this.relicsPickedUp = new NSMutableArray<Frame>(data, offset, new ExtendedRunnable<Frame>() {
            @Override
            public Frame callback(final IntRef offset) {
                return LevelInst.this.scenes.texture.texture.loadFrameFromData(data, offset);
            }
        });
        this.streakBonus = data.getBytes(this.streakBonus, offset, F.sizeof(this.streakBonus));
        this.longestStreak = data.getBytes(this.longestStreak, offset, F.sizeof(this.longestStreak));
        this.keyPickedUp = data.getBytes(this.keyPickedUp, offset, F.sizeof(this.keyPickedUp));
        this.tabletPickedUp = data.getBytes(this.tabletPickedUp, offset, F.sizeof(this.tabletPickedUp));
        this.energyDropletsPickedUp = data.getBytes(this.energyDropletsPickedUp, offset, F.sizeof(this.energyDropletsPickedUp));
        this.energyDropletsLost = data.getBytes(this.energyDropletsLost, offset, F.sizeof(this.energyDropletsLost));
        this.bricksDestroyed = data.getBytes(this.bricksDestroyed, offset, F.sizeof(this.bricksDestroyed));
        this.inventoryItemsUsed = data.getBytes(this.inventoryItemsUsed, offset, F.sizeof(this.inventoryItemsUsed));
    }

    public int getActiveObjects() {
        int current = 0;
        for (final GameObject gameObject : this.gameObjects) {
            final Body body = gameObject.body();
            if (body != null && body.getType() == BodyDef.BodyType.DynamicBody && body.isAwake() && body.isActive()) {
                ++current;
            }
        }
        return current;
    }

    static {
        ballFrameGroupBundlesAlt = new int[] { 0, 1, 7, 2, 3, 4, 5, 8, 6 };
        ballFrameGroupBundles = new int[] { 0, 1, 7, 2, 3, 4, 5, 8, 6 };
        levelStateResults = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, -1 };
        tmpWorldPosition = new Vector2();
        tmpPoint = new FloatPoint();
        distanceComparatorForShape = new NSComparator<GameObjectDistanceWrapper>() {
            @Override
            public F.NSComparisonResult compare(final GameObjectDistanceWrapper obj1, final GameObjectDistanceWrapper obj2) {
                return (obj1.distance < obj2.distance) ? F.NSComparisonResult.NSOrderedAscending : ((obj1.distance > obj2.distance) ? F.NSComparisonResult.NSOrderedDescending : F.NSComparisonResult.NSOrderedSame);
            }
        };
        distanceComparatorForPosition = new NSComparator<GameObjectDistanceWrapper>() {
            @Override
            public F.NSComparisonResult compare(final GameObjectDistanceWrapper obj1, final GameObjectDistanceWrapper obj2) {
                return (obj1.distance < obj2.distance) ? F.NSComparisonResult.NSOrderedAscending : ((obj1.distance > obj2.distance) ? F.NSComparisonResult.NSOrderedDescending : F.NSComparisonResult.NSOrderedSame);
            }
        };
        LevelInst.sourcePositions = null;
        LevelInst.brickPositionAreas = new int[][] { { 2, 0, 4, 2, 6, 4, 4 }, { 1, 0, 2, 4, 4, 6, 6 }, { 0, 1, 3, 5, 5, 7, 7 }, { 3, 1, 5, 3, 7, 5, 5 } };
        predicate1 = NSPredicate.predicateWithFormat(new PredicateFilter<GameObject>() {
            @Override
            public boolean check(final GameObject value, final Object context) {
                return !(value instanceof PowerUp) && !(value instanceof ProjectileObject);
            }
        });
        LevelInst.tmpNormal = new Vector2();
        LevelInst.tmpImpulse = new Vector2();
        LevelInst.tmp3V2_postSolve = new Vector2();
        LevelInst.tmpWorldManifold = new WorldManifoldExt();
        unbreakableBrickSoundTimes = F.fillFloatArray2D(6, 2, true, new float[][] { { 0.2f, 0.4f }, { 0.1f, 0.2f }, { 0.065f, 0.135f }, { 0.05f, 0.1f }, { 0.04f, 0.08f }, { 0.0f, 0.08f } });
        LevelInst.virtualObjectLayerComparator = new NSComparator<VirtualGameObject>() {
            @Override
            public F.NSComparisonResult compare(final VirtualGameObject obj1, final VirtualGameObject obj2) {
                return (obj1.layer > obj2.layer) ? F.NSComparisonResult.NSOrderedAscending : ((obj1.layer < obj2.layer) ? F.NSComparisonResult.NSOrderedDescending : F.NSComparisonResult.NSOrderedSame);
            }
        };
        tmpPF1 = NSPredicate.predicateWithFormat(new PredicateFilter<Explosion>() {
            @Override
            public boolean check(final Explosion value, final Object context) {
                return value.iteration != 1.0;
            }
        });
        tmpPF2 = NSPredicate.predicateWithFormat(new PredicateFilter<Lightning>() {
            @Override
            public boolean check(final Lightning value, final Object context) {
                return value.timeLeft != 0.0;
            }
        });
        predicate_getBreakableBrickCount = NSPredicate.predicateWithFormat(new PredicateFilter() {
            @Override
            public boolean check(final Object value, final Object context) {
                return value instanceof BreakableBrick;
            }
        });
        stormTargetPredicate = NSPredicate.predicateWithBlock(new PredicateFilter<GameObject>() {
            @Override
            public boolean check(final GameObject value, final Object context) {
                return value instanceof BreakableBrick && value.isReactive() && ((BreakableBrick)value).position(P.FP.next()).y - ((LevelInst)context).levelOffset > 45.0f;
            }
        });
        distanceComparatorForEnergy = new NSComparator<GameObjectDistanceWrapper>() {
            @Override
            public F.NSComparisonResult compare(final GameObjectDistanceWrapper obj1, final GameObjectDistanceWrapper obj2) {
                return (obj1.distance < obj2.distance) ? F.NSComparisonResult.NSOrderedAscending : ((obj1.distance > obj2.distance) ? F.NSComparisonResult.NSOrderedDescending : F.NSComparisonResult.NSOrderedSame);
            }
        };
        LevelInst.tmpBallMatrix = new GLKMatrix4();
        LevelInst.tmpTutorialMatrix = new GLKMatrix4();
        LevelInst.tmpRowMatrix = new GLKMatrix4();
        LevelInst.tmpBallOffsetMatrix = new GLKMatrix4();
        LevelInst.tmpBindM4 = new GLKMatrix4();
        LevelInst.matrixUI = new GLKMatrix4();
        LevelInst.matrixBallMask = new GLKMatrix4();
        LevelInst.matrixLevelStatic = new GLKMatrix4();
        LevelInst.matrixLevelDynamic = new GLKMatrix4();
        LevelInst.prevViewport = new int[4];
        LevelInst.tmpVector = new Vector2();
        LevelInst.tmpFP0_scaleTouchPosition = new FloatPoint();
        LevelInst.tmpFP0 = new FloatPoint();
        LevelInst.tmpTouchPosition = new CGPoint();
        LevelInst.predicate1_loadFromData = NSPredicate.predicateWithFormat(new PredicateFilter<GameObject>() {
            @Override
            public boolean check(final GameObject value, final Object context) {
                return value.saveType() == Enums.SaveType.stStatic;
            }
        });
    }
}
