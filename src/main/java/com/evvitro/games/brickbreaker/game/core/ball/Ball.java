/*
 * Simulates and draws one ball as a Box2D dynamic circle whose world coordinates are screen pixels
 * times 0.005; position() multiplies by 200 to go back. Each step iterateByDelta advances the ball
 * through spawning, in-play, regaining and destroyed states. It also counts down the timed effects
 * (destruction effect, extra gold, speed increase) that the apply methods start. Contact callbacks
 * and the apply*Collision methods only update counters and flags (paddleContact, bottomContact,
 * damagableObjectContacts, resetVelocities), and the next iterateByDelta acts on them. While stuck
 * to a brick or the paddle the ball gives up its own body, borrows the host's body and keeps its
 * offset in shape. saveToData and loadFromData must stream fields in the same order, and object
 * references are written and resolved in the post-save and post-load pair.
 */
package com.evvitro.games.brickbreaker.game.core.ball;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.CollidingObject;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.core.DamagableObject;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.DamagingFeedbackObject;
import com.evvitro.games.brickbreaker.game.core.ElevatingObject;
import com.evvitro.games.brickbreaker.game.core.ElevationHandler;
import com.evvitro.games.brickbreaker.game.core.ElevationHandlerDelegate;
import com.evvitro.games.brickbreaker.game.core.GameObject;
import com.evvitro.games.brickbreaker.game.core.GameObjectDistanceWrapper;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.Paddles.Paddle;
import com.evvitro.games.brickbreaker.game.core.WorldManifoldExt;
import com.evvitro.games.brickbreaker.game.core.brick.BreakableBrick;
import com.evvitro.games.brickbreaker.game.core.brick.Brick;
import com.evvitro.games.brickbreaker.game.core.brick.BrickLink;
import com.evvitro.games.brickbreaker.game.core.brick.Hole;
import com.evvitro.games.brickbreaker.game.core.collectable.Collectable;
import com.evvitro.games.brickbreaker.game.core.effects.DestructionEffect;
import com.evvitro.games.brickbreaker.game.core.effects.ExplosionEffect;
import com.evvitro.games.brickbreaker.game.core.effects.FreezeEffect;
import com.evvitro.games.brickbreaker.game.core.effects.LightningEffect;
import com.evvitro.games.brickbreaker.game.core.level.TombsLevelInst;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUp;
import com.evvitro.games.brickbreaker.game.core.projectile.BallOverloadProjectile;
import com.evvitro.games.brickbreaker.game.core.ui.BallStreakBonusIndicator;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.core.U;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.box2dex.Box2DStreamer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.ObjectRef;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.interop.dispatch_once_t;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectTemplate;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroupBundle;
import com.evvitro.games.lib.texture.FrameGroupInst;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatPoint4D;
import com.evvitro.games.lib.util.Util;
import com.evvitro.games.lib.vertexanim.Explosion;

/**
 * One instance per ball; levelInst is the owner through which every sound, particle, created
 * object and world access goes, so it must be set before any other call.
 */
public class Ball implements DamagingFeedbackObject, PositionedObject, ElevatingObject, ElevationHandlerDelegate, CollidingObject {
    
    
    /**
     * Guards the one-time creation of the shared bundle holder in sharedFrameGroupBundleRef.
     */
    private static dispatch_once_t onceToken1 = new dispatch_once_t();
    /**
     * Holder shared by all balls; setFrameGroupBundle fills it and initAt and ballTypeDidUpdate
     * read frameGroups from it, so it must be filled before the first ball is created.
     */
    private static ObjectRef<FrameGroupBundle> frameGroupBundleRef = null;
    private static dispatch_once_t onceToken2 = new dispatch_once_t();
    /**
     * Octagon vertex data built once by frameVertexArray and drawn as an 8-vertex triangle fan by
     * drawWithMatrix and drawEchoWithMatrix.
     */
    private static VertexArray frameVertexArray = null;
    
    
    public Body body;
    public Fixture fixture;
    public CircleShape shape = new CircleShape();
    public FixtureDef fixtureDef = new FixtureDef();
    public BodyDef bodyDef = new BodyDef();
    public LevelInst levelInst;
    public FrameGroupBundle frameGroupBundle;
    public FrameGroupInst baseFrameGroupInst;
    /**
     * Last known world position; destroy copies the body position here so position() and
     * worldPosition() still answer once body is null.
     */
    private Vector2 position = P.vector2PWP.next();
    /**
     * Brick or paddle the ball is attached to, or null while free; when set, body is the host's
     * body and shape's position is the ball's offset from it.
     */
    public GameObject stickedObject;
    public ElevationHandler elevationHandler;    
    /**
     * Set on release from the paddle so the first endContact afterwards only clears it instead of
     * requesting a velocity reset.
     */
    public boolean justReleasedFromPaddle;
    public Enums.BallDestructionEffectType ballTypeDestructionEffect = Enums.BallDestructionEffectType.getItem(0);
    public Enums.BallDestructionEffectType destructionEffect = Enums.BallDestructionEffectType.getItem(0);
    /**
     * Strength passed to effect objects on a hit; each effect hit lowers it by
     * destructionEffectPowerDecrement and iterateByDelta refills it.
     */
    public float destructionEffectPower;
    /**
     * Amount the next hit removes from destructionEffectPower; it shrinks by 10% per hit, so a run
     * of hits goes 1.0 → 0.5 → 0.05 → 0.
     */
    public float destructionEffectPowerDecrement;
    /**
     * Seconds without an effect hit before destructionEffectPower snaps back to 1; reset to 1.2
     * each time power is full.
     */
    public float destructionEffectPowerResetTimeLeft;
    public Frame overlayEffectFrame;
    /**
     * Overlay fade state: values in (0,1) fade in, 1 is fully shown, negative values fade out
     * toward 0, and 0 means no overlay is drawn.
     */
    public float overlayEffectAlphaIteration;
    public float overlayEffectRotationIteration;
    /**
     * Seconds left on the current destruction effect; when iterateByDelta brings it to 0 the
     * effect ends and the saved bundle is restored.
     */
    public float frameGroupOverrideTimeLeft;
    /**
     * Bundle that was active before a destruction effect replaced it; endDestructionEffect puts it
     * back.
     */
    public FrameGroupBundle overriddenFrameGroupBundle;
    public EmitterInst overriddenEmitterInst;
    public float extraGoldEffectTimeLeft;
    public EmitterInst extraGoldEffectEmitterInst;
    public float velocityIncreaseTimeLeft;
    /**
     * Current speed factor; the target speed in world units per second is
     * velocityMultiplier*810*0.005, so 1.0 gives 4.05.
     */
    public float velocityMultiplier;
    public float targetVelocityMultiplier;
    /**
     * Ring buffer of the last four elevated positions, used to draw the speed echo;
     * prevPositionIndex marks the newest entry.
     */
    public FloatPoint4D prevPositions[] = (FloatPoint4D[]) U.createObjectArray(FloatPoint4D.class, 4);
    public float prevPositionFrameIndices[] = new float[4];
    public float prevPositionTimes[] = new float[4];
    /**
     * Index of the newest entry in the four-slot ring buffers; advanced modulo 4.
     */
    public int prevPositionIndex;
    /**
     * Pixel position at the end of the previous step, used to detect when the ball crosses fixed
     * lines in iterateByDelta.
     */
    public FloatPoint prevPosition = P.floatPointPWP.next();
    /**
     * Hit budget for the finite-hitpoints challenge; -1 in both fields means unlimited.
     */
    public int totalHitpoints;
    public int hitpoints;
    /**
     * 0 when not touching the paddle, 1 for a fresh contact that iterateByDelta still has to
     * handle, then counts 2, 3, 4 over the following steps.
     */
    public int paddleContact;
    /**
     * Number of current contacts with the level's bottom body; destruction outside the bounds in
     * iterateByDelta requires it to be nonzero.
     */
    public int bottomContact;
    public float paddleContactTimeLeft;
    /**
     * Set by a paddle hit while the magnet is on; iterateByDelta then sticks the ball, because
     * bodies are not changed inside the contact callback.
     */
    public boolean needToStickToPaddle;
    /**
     * Breakable bricks damaged in the current streak; the indicator appears at the fourth.
     */
    public int streakBrickCount;
    /**
     * Seconds left before the streak ends; each new brick resets it to 1.0 (1.1 with the cooldown
     * tablet).
     */
    public float streakIteration;
    public BallStreakBonusIndicator streakIndicator;
    public Enums.BallState ballState = Enums.BallState.getItem(0);    
    /**
     * Negative values count consecutive too-flat readings and positive values count consecutive
     * too-steep readings in getNormalizedPolarVelocity; a correction needs a count of 2.
     */
    public int velocityNormalizationCounter;
    /**
     * Countdown of normal velocity resets before a 1-degree nudge to the angle; restarts at 12.
     */
    public int nextRandomVelocityAdjustment;    
    public int anyBrickCollisionSinceLastPaddleCollision;
        
    /**
     * Progress of the spawn and regain animations, advancing 2 per second up to 1; position()
     * interpolates with it.
     */
    public float movementIteration;
    /**
     * Animation frames to play over the regain so the spin ends on a whole cycle; computed in
     * regainWithStop.
     */
    public float movementFramesLeft;
    
    /**
     * Countdown decremented once per step; what sets it is outside the shown code.
     */
    public int isAttractedByPaddle;
    
    /**
     * Progress of the delayed detonation, from 0.001 to 1 over 0.75 s; at 1 the stored collectable
     * parameters below are used.
     */
    public float detonateIteration;
    public Class detonateCollectableClass;
    public SceneObjectTemplate detonateCollectableObjectTemplate;
    public int detonateCollectableCount;
    
    /**
     * Set in endContact when the ball leaves a non-paddle object with no damagable contacts left;
     * the next in-play step then corrects the travel angle instead of only the speed.
     */
    public boolean resetVelocities;
    
    private static Vector2 position_tmp1Vector2 = new Vector2();
    private static Vector2 position_tmp2Vector2 = new Vector2();
    /**
     * The four effect types in deFiery-to-deOverload order, the same range a regained ball draws a
     * random effect from.
     */
    public static final Enums.BallDestructionEffectType effects[] = {
        Enums.BallDestructionEffectType.deFiery,
        Enums.BallDestructionEffectType.deIcy,
        Enums.BallDestructionEffectType.deLightning,
        Enums.BallDestructionEffectType.deOverload
    };
    /**
     * Sound for applying each destruction effect, indexed by the effect's value; index 0 (no
     * effect) has no sound.
     */
    static final String[] soundNamesDestructionEffect = F.fillStringArray(Enums.BallDestructionEffectType.deCount.value, true, new String[]{ 
        null,
        "Ball-Effect-Fiery-Apply",
        "Ball-Effect-Icy-Apply",
        "Ball-Effect-Lightning-Apply",
        "Ball-Effect-Overload-Apply",
        "Ball-Effect-Massive-Apply",
        "Ball-Effect-Spiky-Apply",
        "Ball-Effect-Lava-Apply"
    });
    /**
     * Explosion visuals started by applyDestructionEffect; iterateByDelta moves them to follow the
     * ball and drops finished ones.
     */
    public NSMutableArray<Explosion> destructionEffectExplosions;
    /**
     * Keeps only explosions whose iteration has not reached 1.0, so filtering removes completed
     * ones.
     */
    static NSPredicate descrutionPredicate = NSPredicate.predicateWithFormat(new PredicateFilter<Explosion>() {
        @Override
        public boolean check(Explosion obj, Object bindings) {
            return obj.iteration != 1.0;
        }
    });
    static FloatPoint tmp1FP = new FloatPoint();
    private static GLKMatrix4 drawShadowWithMatrix_tmp1M4 = new GLKMatrix4();
    private static GLKMatrix4 drawWithMatrix_tmp1M4 = new GLKMatrix4();
    static FloatPoint4D drawEchoWithMatrix_positions[] = (FloatPoint4D[]) U.createObjectArray(FloatPoint4D.class, 2);
    static float drawEchoWithMatrix_frameIndices[] = new float[2];
    private static FloatPoint4D _drawWithMatrix_position = new FloatPoint4D();
    private static FloatPoint drawWithMatrix_tmp1FP = new FloatPoint();    
    private static FloatPoint4D _drawEffectWithMatrix_position = new FloatPoint4D();
    private static FloatPoint4D _drawIndicatorWithMatrix_position = new FloatPoint4D();
    
    /**
     * Creates the holder once, with an empty value, and returns the same holder on every later
     * call.
     */
    public static ObjectRef<FrameGroupBundle> sharedFrameGroupBundleRef() {
        F.dispatch_once(onceToken1, new ExtendedRunnable<Object>() {
        @Override
        public void callback() {
            Ball.frameGroupBundleRef = new ObjectRef<FrameGroupBundle>();
            Ball.frameGroupBundleRef.value = null;
        }
        });
        return frameGroupBundleRef;
    }
    
    public static FrameGroupBundle sharedFrameGroupBundle() {
        return sharedFrameGroupBundleRef().value;
    }
    
    /**
     * Must be called before any ball is initialised, since initAt reads frameGroups.get(0) from
     * this bundle.
     */
    public static void setFrameGroupBundle(FrameGroupBundle obj) {
        sharedFrameGroupBundleRef().value = obj;
    }
    
    /**
     * Builds the ball's octagon mesh on first use and returns the cached array afterwards.
     */
    public static VertexArray frameVertexArray() {
        F.dispatch_once(onceToken2, new ExtendedRunnable<Object>() {
        
          @Override
        public void callback() {
            // Radius 1/cos(22.5°) ≈ 1.082 makes the octagon's edge midpoints lie on the unit
            // circle, so the whole textured disc of radius 1 fits inside.
            float r = 1.0f/M.cosf((float)Math.PI*0.125f);
            float[] vertexData = U.createArray(8*4, new float[]{
                    -1.0f, -1.0f, 0.0f, 0.0f,
                    1.0f, -1.0f, 1.0f, 0.0f,
                    -1.0f, 1.0f, 0.0f, 1.0f,
                    1.0f, 1.0f, 1.0f, 1.0f
                });
            // Overwrites all eight vertices; each holds x, y and texture u, v.
            for (int i=0; i<8; ++i) {
                int index = i*4;
                // Angles start at 247.5° and step by 45°, so the vertices sit between the axes and
                // the octagon's edges face up, down, left and right.
                float angle = ((float)Math.PI)*(1.375f+0.25f*i);
                vertexData[index+0] = r*M.cosf(angle);
                vertexData[index+1] = r*M.sinf(angle);
                // Maps x and y from [-1.082, 1.082] into texture space with (v+1)/2, so the unit
                // disc covers exactly [0,1] and the corners fall slightly outside it.
                vertexData[index+2] = (vertexData[index+0]+1)*0.5f;
                vertexData[index+3] = (vertexData[index+1]+1)*0.5f;
            }
            // Vertex data size is passed in bytes; drawing uses GL_TRIANGLE_FAN with 8 vertices.
            Ball.frameVertexArray = (new VertexArray()).initWithVertexData(vertexData, F.sizeof(vertexData), 2, GLUtil.texture2DVertexAttributes, true);
        }
        });
        return frameVertexArray;
    }

    /**
     * Creates the physics body at a pixel position, sets speed and hitpoints from the level, and
     * chooses whether the ball starts in play.
     */
    public Ball initAt(FloatPoint position, boolean stickedToPaddle, LevelInst levelInst) {
        this.levelInst = levelInst;
        
        // Reads levelInst.ballType, so levelInst has to be set on the line above first.
        ballTypeDidUpdate();
                
        frameGroupBundle = sharedFrameGroupBundle();
        baseFrameGroupInst = (new FrameGroupInst()).initFromFrameGroup(frameGroupBundle.frameGroups.get(0));

        bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        // Pixels to world units: a ball at (540, 1000) px gets a body at (2.7, 5.0).
        bodyDef.position.set(position.x*0.005f, position.y*0.005f);
        bodyDef.gravityScale = 0.0f;
        // Gravity scale 0 keeps the ball moving in straight lines between contacts.
        body = Box2DEx.createBody(this.levelInst.world, bodyDef, this, "INIT");
        
        shape = new CircleShape();
        // 0.15 world units is 30 px, the same 30 used as the draw scale and as the side margins in
        // stickedPaddleDidMove.
        shape.setRadius(0.14999999f);

        fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.density = 1.0f;
        fixtureDef.restitution = 1.0f;
        fixtureDef.friction = 0.0f;        
        // These filter values are restored in releaseFromStickWithVector and repeated in
        // loadFromData and must match across all three.
        fixtureDef.filter.categoryBits = 16;
        fixtureDef.filter.maskBits = 271;
        fixture = Box2DEx.createFixture(body, fixtureDef, this, "INIT");

        // Elevation is tracked for a radius equal to the body radius.
        elevationHandler = (new ElevationHandler()).initWithObject(this, 0.14999999f, this.levelInst);

        // Objects the ball currently touches; applyDamagableCollision adds, endContact removes, so
        // one touch damages only once.
        damagableObjectContacts = new NSMutableArray<>(3);
        
        destructionEffect = Enums.BallDestructionEffectType.deNone;
        destructionEffectExplosions = new NSMutableArray<>(2);
                
        // The speed-ball restriction applies a permanent increase (time -1) instead of the level's
        // base speed.
        if (this.levelInst.levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithSpeedBall) {            
            applyVelocityIncreaseForTime(-1);
        } else {
            velocityMultiplier = targetVelocityMultiplier = this.levelInst.ballBaseVelocityIncrease+1;
        }
        
        prevPosition.x = position.x;
        prevPosition.y = position.y;
        
        // -1 means no hit limit; only the tombs finite-hitpoints challenge with the property
        // present sets a real count.
        hitpoints = totalHitpoints = -1;
        if (this.levelInst.gameMode == Enums.GameMode.gmTombs && ((TombsLevelInst)this.levelInst).challengeType == Enums.LevelChallengeType.chFiniteBallHitpoints) {
            if (this.levelInst.properties.hasKeyWithPrefix("Level-Challenge-BallHitpoints")) {
                totalHitpoints = hitpoints = this.levelInst.properties.intForKey("Level-Challenge-BallHitpoints");
            }
        }
        
        // A ball placed on the paddle skips the spawn animation.
        if (stickedToPaddle) {
            ballState = Enums.BallState.bsInPlay;
        } else {
            // Starting at -0.5, the spawn animation, at 2 per second, waits 0.25 s before reaching
            // 0 and playing the spawn sound, then runs 0.5 s to 1.
            movementIteration = -0.5f;
        }
        
        // First random angle nudge comes after 12 ordinary velocity resets.
        nextRandomVelocityAdjustment = 12;
                
        return this;
    }
    
    static FloatPoint initByCopyingBall_position = new FloatPoint();
    // Copy initializer
    private Ball initByCopyingBall(Ball other, LevelInst levelInst) {
        // Places the copy at this ball's current pixel position and in play, then reapplies its
        // timed effects with their remaining times; used by splitIntoBalls.
        initAt(other.position(initByCopyingBall_position), true, levelInst);
        
        this.copyEffectsFromBall(other);
        
        return this;
    }
    
    /**
     * Restores a saved ball: body is still null here, so loadFromData creates it from the stream.
     * The contact list and explosion list are left to postLoadFromData.
     */
    @Override
    public Ball initFromData(NSData data, IntRef idx, LevelInst levelInst) {
        this.levelInst = levelInst;
        
        ballTypeDidUpdate();
        
        elevationHandler = (new ElevationHandler()).initWithObject(this, 0.14999999f, this.levelInst);

        destructionEffect = Enums.BallDestructionEffectType.deNone;

        loadFromData(data, idx);

        return this;
    }
    
    /**
     * Removes this ball's particles and effects, remembers the last body position, then destroys
     * the body; body is null afterwards.
     */
    @Override
    public void destroy() {
        if (overriddenEmitterInst != null) {
            levelInst.particleSystem.removeParticlesOfEmitterInst(overriddenEmitterInst);
        }

        if (extraGoldEffectEmitterInst != null) {
            levelInst.particleSystem.removeParticlesOfEmitterInst(extraGoldEffectEmitterInst);
        }

        removeAllEffects();

        // Copied before destruction so position-based callers keep working after removal.
        position.set(body.getPosition());

        Box2DEx.destroyBody(levelInst.world, body);
        body = null;
    }

    // MARK: - Properties
    
    public void paddleTypeDidUpdate() {
        // When the paddle object is replaced, a ball stuck to the old paddle is rebound to the
        // level's current paddle.
        if (stickedObject instanceof Paddle) {
            stickedObject = levelInst.paddle;
        }
    }
    
    /**
     * Reloads the shared look and derives the ball type's built-in effect.
     */
    public void ballTypeDidUpdate() {
        frameGroupBundle = sharedFrameGroupBundle();
        baseFrameGroupInst = (new FrameGroupInst()).initFromFrameGroup(frameGroupBundle.frameGroups.get(0));
                
        // Ball types btFiery through btOverload map one-to-one onto deFiery onward by offset, e.g.
        // btFiery+2 gives deFiery+2; other types give deNone.
        ballTypeDestructionEffect = Util.inRange(levelInst.ballType.value, Enums.BallType.btFiery.value, Enums.BallType.btOverload.value) ? Enums.BallDestructionEffectType.getItem(levelInst.ballType.value-Enums.BallType.btFiery.value+Enums.BallDestructionEffectType.deFiery.value) : Enums.BallDestructionEffectType.deNone;
    }
        
    /**
     * Layer 1 while the ball is below ground (negative elevation), otherwise 0.
     */
    @Override
    public int groundLayer() {
        return elevationHandler.getElevation() < 0.0f ? 1 : 0;
    }
    
    // MARK: - Damaging object

    @Override
    public Enums.DamageSource damageSource() {
        // Hits count as effect damage while the current destruction effect has a visual form,
        // otherwise as plain collision damage.
        return Core.ballDestructionEffectIsEffect[destructionEffect.value] ? Enums.DamageSource.dsBallEffect : Enums.DamageSource.dsBallCollision;
	}
	
    @Override
    public Enums.DamageType damageType() {
        return Enums.DamageType.dtCollision;
	}
	
    @Override
    public int damageChainIndex() {
        return 0;
	}
    
    // MARK: - PositionedObject
    
    @Override
    public Vector2 worldPosition(Vector2 v) {
        // World units; falls back to the saved position after destroy.
        return v.set(body != null ? body.getPosition() : position);
    }
    
    /**
     * Pixel position: the body position (plus the stick offset while attached) times 200, adjusted
     * by the spawn or regain animation. During those states the drawn position differs from the
     * physics position.
     */
    @Override
    public FloatPoint position(FloatPoint v) {
        Vector2 p = (body != null ? position_tmp1Vector2.set(body.getPosition()) : position_tmp1Vector2.set(position));
        // While stuck, body is the host's body, so the ball's own point is host position plus
        // offset.
        if (stickedObject != null) {
            p.add(shape.getPosition());
        }
        p.scl(200.0f);
        
        // Spawning moves the ball from a point near the top of the view toward its body position;
        // at movementIteration 0 the offset is whole, at 1 it is zero.
        if (this.ballState == Enums.BallState.bsSpawning) {            
            // Spawn point x is (ballsLeft*100+1080)/2, e.g. 690 px with 3 balls left; y is near
            // the top edge of the visible area.
            Vector2 o = position_tmp2Vector2.set((levelInst.ballsLeft*100.0f+1080.0f)*0.5f, -levelInst.worldOffset.y+levelInst.viewSize.height-levelInst.viewHeightPadding*0.5f+levelInst.levelOffset-30.0f-10.0f);
            o.set(p.x-o.x, p.y-o.y);
            // Negative iterations are clamped to 0, so the ball waits at the spawn point during
            // the initial delay.
            o.x *= M.powf(1.0f-M.MAX(movementIteration, 0.0f), 1.25f);
            o.y *= (1.0f-Util.bubbleUpInterval(M.MAX(movementIteration, 0.0f)));
            p.sub(o);
        } else if (this.ballState == Enums.BallState.bsRegaining) {
            // Regaining moves the ball from its body position to 30 px off the paddle position;
            // the offset grows from 0 to full as movementIteration goes 0 to 1.
            Vector2 o = levelInst.paddle.worldPosition(position_tmp2Vector2);
            o.scl(200.0f);
            o.y -= 30.0f;
            o.sub(p);
            // When the target has a smaller y the path uses the bounce curve; otherwise it swings
            // sideways first.
            if (o.y < 0) {
                o.x *= M.powf(movementIteration, 1.25f);
                o.y *= Util.bubbleDownAndUpInterval(movementIteration);
            } else {
                // The sideways swing peaks at 180 px at mid-animation; round(x/1080) is 0 on the
                // left half and 1 on the right, so the sign points toward the centre.
                o.x += M.sinf(movementIteration*3.1415927f)*(1.0f-M.roundf(p.x/1080.0f)*2.0f)*180.0f;
                o.x *= M.powf(movementIteration, 1.25f);
                o.y *= M.powf(movementIteration, 1.25f);
            }
            p.add(o);
        }
        return v.set(p.x, p.y);
    }
    
    /**
     * Pixel position as x, y plus scale z and alpha w; only a free ball in play is lifted by its
     * elevation, otherwise z and w stay 1.
     */
    public FloatPoint4D elevatedPosition(FloatPoint4D position) {
        FloatPoint4D p = Util.FloatPoint4DMakeFrom2D(position, position(P.FP.next()), 1.0f, 1.0f);
        if (ballState == Enums.BallState.bsInPlay && stickedObject == null) {
            float elevation = this.elevationHandler.getElevation();
            p.y -= elevation;
            // Elevation is measured per 10 units: elevation 4 gives z = 1.1, so the ball is drawn
            // 10% larger.
            float relativeElevation = elevation/10.0f;
            p.z = 0.25f*relativeElevation+1.0f;
            // Below ground the ball fades: elevation -5 still gives w = 1, elevation -7.5 gives
            // 0.5, and -10 gives 0.
            if (relativeElevation < 0.0f) {
                p.w = M.MIN((relativeElevation+1.0f)*2.0f, 1.0f);
            }
        }
        return p;
    }

    @Override
    public Enums.SaveType saveType() {
        return Enums.SaveType.stDynamic;
	}
	
    @Override
    public Body body() {
        return body;
    }
    
    /**
     * Requires a body; after destroy this would fail.
     */
    public float verticalVelocity() {
        return body.getLinearVelocity().y;
    }
    
    // MARK: - ElevatingObject

    @Override
    public ElevationHandler getElevationHandler() {
		return elevationHandler;
	}
    
    /**
     * Rescales the velocity to the target speed while keeping its direction; a zero velocity is
     * left alone because it has no direction.
     */
    public void normalizeVelocity() {
        Vector2 v = body.getLinearVelocity();
        if (v.x != 0.0f || v.y != 0.0f) {
            // Target speed over current speed, e.g. at multiplier 1 and speed 2.025 the factor is
            // 2.0.
            float mul = velocityMultiplier*810.0f*0.005f / v.len();
            // Differences under 0.1% are skipped to avoid resetting the body for nothing.
            if (M.fabsf(mul-1.0f) > 0.001f) {
                body.setLinearVelocity(P.V2.next(v.x*mul, v.y*mul));
            }
        }
    }
    
    /**
     * Computes a corrected polar velocity (x = speed, y = angle from the +y axis) and returns true
     * only if the caller should apply it. Too-flat and too-steep paths are corrected only after
     * two consecutive readings, and other paths get a 1-degree nudge every 12th call.
     */
    public boolean getNormalizedPolarVelocity(FloatPoint result_vel) {
        Vector2 p = body.getLinearVelocity();
        
        result_vel.x = velocityMultiplier*810.0f*0.005f;
        // atan2(x, y) measures the angle from the +y axis, so ±90° means horizontal travel.
        result_vel.y = M.atan2f(p.x, p.y);
                
        // ry is how far the path is from horizontal, from 0 (horizontal) to 90° (straight along
        // y).
        float ry = M.fabsf(M.fabsf(result_vel.y) - 1.5707964f);
        float y_sign = Util.signf(result_vel.y);
        float ry_sign = Util.signf(M.fabsf(result_vel.y) - 1.5707964f);
        // Too flat (within 30° of horizontal): steepen by 12° after paddle contact or 6°
        // otherwise, never beyond 30°.
        if (ry < 0.5235988f) {
            // Restarts the count from 0 if it was counting steep readings, then counts down.
            velocityNormalizationCounter = M.MIN(velocityNormalizationCounter, 0)-1;
            // The first flat reading (counter -1) only records it; the second one corrects.
            if (velocityNormalizationCounter > -2) {
                return false;
            }
            // An exactly horizontal path has no side; it is sent to the smaller-angle side.
            if (ry_sign == 0.0f) ry_sign = -1.0f;
            // Example: ry = 0.2, no paddle contact: min(0.2+0.105, 0.524) = 0.305, so |angle|
            // becomes 90° ± 17.5° on the same side as before.
            result_vel.y = (M.MIN(ry + (paddleContact != 0 ? 0.20943952f : 0.10471976f), 0.5235988f)*ry_sign+1.5707964f)*y_sign;
            return true;
        }
        // Too steep (more than 85° from horizontal): flatten by 1° per correction, but not below
        // 85°.
        if (ry > 1.4835299f) {
            // Same two-reading rule as above, counting up.
            velocityNormalizationCounter = M.MAX(velocityNormalizationCounter, 0)+1;
            if (velocityNormalizationCounter < 2) {
                return false;
            }
            // A path exactly along +y has angle 0 and no sign; the side is picked from the body's
            // x against 2.7 world units (540 px, the middle of 1080).
            if (y_sign == 0.0f) {
                y_sign = (2.7f <= (body.getPosition()).x ? 1.0f : -1.0f);
            }
            result_vel.y = (M.MAX(ry - 0.017453292f, 1.4835299f)*ry_sign+1.5707964f)*y_sign;
            return true;
        }
        // A normal angle clears the counter in both directions.
        velocityNormalizationCounter = 0;
        // Every 12th normal reading adds 1°, so repeated identical bounces drift apart.
        --nextRandomVelocityAdjustment;
        if (nextRandomVelocityAdjustment <= 0) {
            nextRandomVelocityAdjustment = 12;
            result_vel.y += 0.017453292f;
            return true;
        }
        return false;
    }
        
    // MARK: - Collisions

    public boolean shouldApplyBallTypeEffectWithTypeMultiplier(float multiplier) {
        // Random roll against the upgrade level of the current ball type times the gift
        // multiplier; assumes the ball type lies in the btFiery-based range so the upgrade index
        // is valid.
        return Util.randomFloat() <= levelInst.profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.getItem(levelInst.ballType.value-Enums.BallType.btFiery.value+Enums.UpgradeType.utBallTypeFiery.value)) * multiplier * levelInst.profile.giftManager.ballTypeChanceMultiplier;
    }

    public boolean shouldApplyBallTypeExtraEffect() {
        // Second roll for the stronger form of the ball type's effect.
        return Util.randomFloat() < levelInst.profile.upgrades.currentDerivedExtraValueOfUpgrade(Enums.UpgradeType.getItem(levelInst.ballType.value-Enums.BallType.btFiery.value+Enums.UpgradeType.utBallTypeFiery.value));
    }

    public boolean shouldRegainIfLastPersistentBall() {
        // A persistent ball returns instead of being lost only when it is the last ball in play,
        // no other ball is already regaining, and the type's chance roll succeeds.
        return levelInst.ballType == Enums.BallType.btPersistent && (levelInst.numberOfBallsInState(Enums.BallState.bsInPlay, false, true, this) == 0) && (levelInst.numberOfBallsInState(Enums.BallState.bsRegaining, false, false, null) == 0) && (shouldApplyBallTypeEffectWithTypeMultiplier(1.0f));
    }        

    @Override
    public void applyWallCollision(Body body, WorldManifold collisionManifold) {
        levelInst().playSound("Ball-Collision-Soft");
    }
    
    public void applyBreakableBrickCollision() {
        // Marks a brick hit since the last paddle touch unless the miss state (-1) is already set.
        if (anyBrickCollisionSinceLastPaddleCollision >= 0) anyBrickCollisionSinceLastPaddleCollision = 2;
    }
    
    /**
     * Effect object classes indexed by effect value; only fiery, icy and lightning have one, and
     * only those are created in applyDamagableCollision.
     */
    private static Class<? extends DestructionEffect>[] destructionEffectClasses = new Class[]{null, ExplosionEffect.class, FreezeEffect.class, LightningEffect.class, null, null, null, null};
    private static String[] destructionEffectSoundNames = {null, "Ball-Collision-Fiery", "Ball-Collision-Icy", "Ball-Collision-Lightning", null, null, null, null};
    /**
     * Three interchangeable chain sounds picked at random in applyBrickLinkCollision.
     */
    static final String[] soundNamesBrickLinkCollision = F.fillStringArray(3, true, new String[]{
        "Ball-Collision-Chain-01",
        "Ball-Collision-Chain-02",
        "Ball-Collision-Chain-03"
    });
    
    /**
     * Damagable objects in contact right now; filled in applyDamagableCollision, emptied in
     * endContact, and saved by index in postSaveToData.
     */
    public NSMutableArray damagableObjectContacts;
    
    /**
     * Returns the damage points for a hit: 0 when the object is already in contact or an icy
     * effect applies, 1000 for spiky, otherwise 1. Icy returns 0 so no balanced impulse is
     * applied. Also spends hitpoints, rolls the ball type's chance effect and spawns effect
     * objects.
     */
    @Override
    public int applyDamagableCollision(DamagableObject damagableObject, WorldManifold collisionManifold) {
        boolean shouldProcessCollision = true;
        // A second report for the same object before its endContact is ignored, so a touch damages
        // once.
        if (damagableObjectContacts.containsObject(damagableObject)) {
            shouldProcessCollision = false;
        }
        if (!shouldProcessCollision) return 0;
        boolean applyBalancedImpulse = true;
        boolean isBreakableBrick = damagableObject instanceof BreakableBrick;
        if (isBreakableBrick) {
            // With a hit limit, the last permitted brick hit detonates the ball and fails the
            // tombs challenge; the cast holds because the limit is set only in tombs mode.
            if (totalHitpoints != -1) {
                --hitpoints;
                if (hitpoints <= 0) {
                    detonate();
                    TombsLevelInst levelInst_ = ((TombsLevelInst)this.levelInst);
                    levelInst_.failChallenge();
                }
            }
            applyBreakableBrickCollision();
        }
        damagableObjectContacts.addObject(damagableObject);
        // Works on copies so a one-hit chance effect does not change the ball's lasting effect.
        Enums.BallDestructionEffectType effectType = destructionEffect;
        float effectPower = destructionEffectPower;
        // Without an active effect, fiery, icy and lightning balls may roll a one-hit effect. If
        // the extra roll also succeeds it becomes a lasting effect; otherwise only an overlay
        // flash is shown and this hit uses full power.
        if (effectType == Enums.BallDestructionEffectType.deNone && (levelInst.ballType == Enums.BallType.btFiery || levelInst.ballType == Enums.BallType.btIcy || levelInst.ballType == Enums.BallType.btLightning) && shouldApplyBallTypeEffectWithTypeMultiplier(1.0f)) {
            effectType = Enums.BallDestructionEffectType.getItem(levelInst.ballType.value-Enums.BallType.btFiery.value+Enums.BallDestructionEffectType.deFiery.value);
            if (shouldApplyBallTypeExtraEffect()) {
                applyDestructionEffect(effectType, PowerUp.effectTimeOfBallDestructionEffect(effectType), true);
            } else {
                // Effect bundles are stored in deFiery order from index 9, and group 4 holds the
                // overlay frame.
                applyOverlayFrame(levelInst.gameTexture.frameGroupBundles.get(effectType.value+9-Enums.BallDestructionEffectType.deFiery.value).frameGroups.get(4).frames.get(0));
                effectPower = 1.0f;
            }
        }
        // Icy creates its effect object only for breakable bricks; other targets fall through to
        // the plain branch.
        if (effectType == Enums.BallDestructionEffectType.deFiery || (effectType == Enums.BallDestructionEffectType.deIcy && isBreakableBrick) || effectType == Enums.BallDestructionEffectType.deLightning) {
            try {
                // The first contact point is converted back to pixels for the effect's position.
                levelInst.createdGameObjects.addObject(destructionEffectClasses[effectType.getValue()].newInstance().initAtforBall(Util.FloatPointMake(P.FP.next(), collisionManifold.getPoints()[0].x/0.005f, collisionManifold.getPoints()[0].y/0.005f), damagableObject, effectPower, this));
            } catch (InstantiationException | IllegalAccessException ex) {
                ex.printStackTrace();
            }
            // Power drops by the current decrement, never below 0, and the decrement shrinks by
            // 10%, e.g. power 1 with decrement 0.5 becomes 0.5 and the next decrement is 0.45.
            destructionEffectPower = M.MAX(destructionEffectPower-destructionEffectPowerDecrement,0.0f);
            destructionEffectPowerDecrement *= 0.9f;
            levelInst().playSound(destructionEffectSoundNames[effectType.getValue()]);
            // Icy hits return 0 instead of 1.
            if (effectType == Enums.BallDestructionEffectType.deIcy) {
                applyBalancedImpulse = false;
            }
        } else {
            // While extra gold is active each plain hit emits a gold particle burst at the ball.
            if (extraGoldEffectTimeLeft != 0.0f) {
                levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(0).emitters.get(1), 0, position(P.FP.next()), true, true);
            }
            levelInst().playSound("Ball-Collision-Soft");
            // Spiky returns 1000 damage points.
            if (effectType == Enums.BallDestructionEffectType.deSpiky) {
                return 1000;
            }
        }
        // 1 signals a normal hit to the caller, 0 suppresses it.
        return (applyBalancedImpulse ? 1 : 0);
    }
    
    @Override
    public void applyBrickLinkCollision(BrickLink brickLink, WorldManifold collisionManifold) {
        // Particle burst at the contact point, rotated to face along the contact normal.
        levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitters.get(0), 0, Util.FloatPointMake(P.FP.next(), collisionManifold.getPoints()[0].x/0.005f, collisionManifold.getPoints()[0].y/0.005f), true, true).setAngle(M.atan2f(collisionManifold.getNormal().x, -collisionManifold.getNormal().y));
        // F.arc4random()%3 picks one of the three chain sounds.
        levelInst().playSound(soundNamesBrickLinkCollision[F.arc4random()%3]);
    }
    
    /**
     * Shared feedback (particles along the normal and the soft sound) for contacts that deal no
     * damage.
     */
    public void applyNonDamagingCollision(Object sObj, WorldManifold collisionManifold) {
        levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitters.get(0), 0, Util.FloatPointMake(P.FP.next(), collisionManifold.getPoints()[0].x/0.005f, collisionManifold.getPoints()[0].y/0.005f), true, true).setAngle(M.atan2f(collisionManifold.getNormal().x, -collisionManifold.getNormal().y));
        levelInst().playSound("Ball-Collision-Soft");
    }
    
    
    static Vector2 correctPaddleCollisionNormalAt_tmp1Vector2 = new Vector2();
    /**
     * Bounces the ball about the direction from the paddle's arc centre to the ball instead of the
     * contact normal. This only happens when the ball is at least 1.3185 units from that centre and
     * within the paddle's extension angle, so bounces follow the curved surface.
     */
    public void correctPaddleCollisionNormalAt(Contact contact) {
        Vector2 p = body.getPosition();
        Vector2 n = correctPaddleCollisionNormalAt_tmp1Vector2.set(p).sub(levelInst.paddle.radiusPositionAt(p.x));
        float nLen = n.len();
        if (nLen >= 1.3185f && M.fabsf(M.atan2f(n.x, -n.y)) <= levelInst.paddle.extensionAngle) {
            n.scl(1/nLen);
            // gdx-box2d cannot set the manifold normal, so the ball's velocity relative to the
            // paddle is reflected about n here; the solver then finds it separating.
            Vector2 v = P.V2.next(body.getLinearVelocity()).sub(levelInst.paddle.body().getLinearVelocity());
            // Component of the relative velocity along the corrected normal; only an approaching
            // ball (negative) is reflected, e.g. v = (0, -2), n = (0, 1) gives (0, 2).
            float vn = v.dot(n);
            if (vn < 0.0f) {
                body.setLinearVelocity(v.mulAdd(n, -2.0f * vn).add(levelInst.paddle.body().getLinearVelocity()));
            }
        }
    }
                    
    /**
     * Handles a paddle contact report: the magnet requests sticking, only the first report of a
     * touch counts toward the brick-miss rule, and speed is capped while touching.
     */
    public void applyPaddleCollisionAt(WorldManifold collisionManifold) {
        // Sticking is deferred to iterateByDelta via needToStickToPaddle because the body cannot
        // be replaced inside the contact callback.
        if (levelInst.paddle.isBallMagnetOn()) {
            needToStickToPaddle = true;
            applyNonDamagingCollision(null, collisionManifold);
        } else if (velocityIncreaseTimeLeft != 0.0f) {
            applyNonDamagingCollision(null, collisionManifold);
        }        
        // Only the first report of a touch counts, and not right after release from this paddle;
        // endContact resets paddleContact.
        if (!justReleasedFromPaddle && paddleContact == 0) {
            // A brick was hit since the last paddle touch: start a new round.
            if (anyBrickCollisionSinceLastPaddleCollision == 2) {
                anyBrickCollisionSinceLastPaddleCollision = 0;
            } else if (anyBrickCollisionSinceLastPaddleCollision == 1) {
                // The ball went past the brick line and came back without hitting a breakable
                // brick; in the never-miss challenge that fails the level.
                anyBrickCollisionSinceLastPaddleCollision = -1;
                if (levelInst.gameMode == Enums.GameMode.gmTombs && ((TombsLevelInst)levelInst).challengeType == Enums.LevelChallengeType.chNeverMissBricks) {
                    ((TombsLevelInst)levelInst).failChallenge();
                }
            }
            paddleContact = 1;
            levelInst().playSound("Ball-Collision-Soft");
        }
        // Example: at multiplier 1 the cap is 12.15 world units per second; a speed of 15 is
        // scaled by 0.81.
        if (paddleContact != 0) {
            // Cap the speed while touching the paddle
            Vector2 v = body.getLinearVelocity();
            if (v.x != 0.0f || v.y != 0.0f) {
                float mul = velocityMultiplier*810.0f*0.005f*3.0f/v.len();
                if (mul < 1.0f) {
                    body.setLinearVelocity(P.V2.next(v.x*mul, v.y*mul));
                }
            }
        }
    }
    
    /**
     * Shield contacts only play a sound here.
     */
    public void applyShieldCollision() {
        levelInst().playSound("Ball-Collision-Shield");
    }

    /**
     * Counts bricks damaged in a streak and creates or bumps the bonus indicator; destroyed balls
     * count nothing.
     */
    @Override
    public void objectDamaged(DamagableObject obj) {
        // Damage from effect objects can arrive after the ball is gone; it is ignored then.
        if (this.ballState == Enums.BallState.bsDestroyed) return;
        if (obj instanceof BreakableBrick) {
            ++streakBrickCount;
            // Each new brick restarts the streak timer counted down in iterateByDelta.
            streakIteration = (levelInst.profile.upgrades.isTabletAcquired(Enums.TabletType.ttIncreasedStreakCooldown) ? 1.1f : 1.0f);
            // The fourth brick creates the indicator and later ones increment it.
            if (streakBrickCount >= 4) {
                if (streakIndicator == null) {
                    streakIndicator = ((BallStreakBonusIndicator)levelInst.createdVirtualGameObjects.addAndReturnObject(((new BallStreakBonusIndicator()).initAt(position(P.FP.next()), levelInst))));
                } else {
                    streakIndicator.increment();
                }
            }
        }
    }

    /**
     * Pays the indicator's value into gold and streak totals, updates the longest streak and hands
     * the display over to a finishing indicator. Without an indicator nothing happens.
     */
    public void endStreak() {
        if (streakIndicator != null) {
            // Value is added both to total gold and to the separate streak bonus total.
            levelInst.goldEarned += streakIndicator.value;
            levelInst.streakBonus += streakIndicator.value;            
            levelInst.setLongestStreak(M.MAX(levelInst.longestStreak(), streakIndicator.value));
            BallStreakBonusIndicator indicator = streakIndicator;
            // A pooled finishing indicator takes over the display at the same position while the
            // running one is finished.
            levelInst.createdVirtualGameObjects.addObject(P.SBI.next().initAt(indicator.position, indicator.value, levelInst));
            indicator.finish();
            streakIndicator = null;
        }
    }

    // MARK: b2ContactListener
    
    public void beginContact(Object otherBody, Fixture otherFixture) {
        // The level itself is the user data of the bottom body, so both checks are needed to tell
        // it from other level fixtures.
        if (otherBody == levelInst && otherFixture.getBody() == levelInst.bottomBody) {
            ++bottomContact;
        }
    }
    public void endContact(Object otherBody, Fixture otherFixture) {
        // Contacts are counted, so touching several bottom fixtures works: the counter only drops
        // to 0 when all have ended.
        if (otherBody == levelInst && otherFixture.getBody() == levelInst.bottomBody) {
            --bottomContact;
        } else if (otherBody == levelInst.paddle) {
            // With a pending stick the contact is kept as 1 so the paddle still counts as touched.
            paddleContact = needToStickToPaddle ? 1 : 0;
        } else if (otherBody instanceof DamagableObject) {
            // Removing the object re-enables damage on the next touch, and the object is credited
            // to the streak only now, once per touch.
            damagableObjectContacts.removeObject(otherBody);
            objectDamaged((DamagableObject) otherBody);
        }
        
        // The first separation after release belongs to leaving the paddle and is swallowed.
        if (justReleasedFromPaddle) {
            justReleasedFromPaddle = false;
        } else if (otherBody != levelInst.paddle && damagableObjectContacts.count() == 0) {
            // Leaving a non-paddle object with nothing else in contact triggers an angle
            // correction on the next step.
            resetVelocities = true;
        }
        
    }


    // MARK: - Actions

    public void applyForce(Vector2 force) {
        // A ball below ground gets no force.
        if (elevationHandler.getElevation() >= 0.0f) body.applyForceToCenter(force, true);
    }
    
    /**
     * Fills all four echo slots with the current position and frame and zero times, so the echo
     * starts collapsed onto the ball.
     */
    public void resetPrevPositions() {
        // Slot 0 gets a new object; the rest copy its values with set.
        prevPositions[0] = elevatedPosition(new FloatPoint4D());
        prevPositionFrameIndices[0] = baseFrameGroupInst.iteration()/baseFrameGroupInst.frameGroup.frames.count();
        for (int i=1; i<4; ++i) {
            prevPositions[i].set(prevPositions[0]);
            prevPositionFrameIndices[i] = prevPositionFrameIndices[0];
            prevPositionTimes[i] = 0.0f;
        }
        prevPositionIndex = 0;
    }
    
    /**
     * Turns this ball into count balls spread 30° apart around the current heading. Slot 0 keeps
     * this ball; the others are copies added to the level's created balls.
     */
    public void splitIntoBalls(int count) {
        Vector2 linearVelocity = body.getLinearVelocity();
        for (int i=0; i<count; ++i) {
            // i/2 equals i only for i = 0, so index 0 reuses this ball and every later index
            // creates a copy.
            Ball ball = (i/2 != i ? new Ball().initByCopyingBall(this, levelInst) : this);
            
            // Spread centred on the old heading: count 2 gives -15° and +15°, count 3 gives -30°,
            // 0° and +30°.
            float angle = ((float)i-0.5f*(float)(count-1))*3.1415927f/6.0f;
            float _cosA = M.cosf(angle), _sinA = M.sinf(angle);
            // Rotates the captured original velocity by the angle, so every ball keeps the same
            // speed.
            ball.body.setLinearVelocity(linearVelocity.x*_cosA-linearVelocity.y*_sinA, linearVelocity.x*_sinA+linearVelocity.y*_cosA);
            
            // Without a visual effect, each ball shows the bundle's split flash (group 5) as an
            // overlay.
            if (!Core.ballDestructionEffectIsEffect[destructionEffect.value]) {
                ball.applyOverlayFrame(frameGroupBundle.frameGroups.get(5).frames.get(0));
            }
            if (i/2 != i) {
                levelInst.createdBalls.addObject(ball);
            }
        }
                
        levelInst().playSound("Ball-Split");
    }

    /**
     * Ends effects and the streak, marks the ball destroyed so the next iterateByDelta returns
     * true, and fails the keep-all-balls tombs challenge.
     */
    public void setDestroyedState() {
        removeAllEffects();
        ballState = Enums.BallState.bsDestroyed;
        
        if (levelInst.gameMode == Enums.GameMode.gmTombs && ((TombsLevelInst)levelInst).challengeType == Enums.LevelChallengeType.chDoNotLooseAnyBalls) {
            ((TombsLevelInst)levelInst).failChallengeWithObject(this);
        }            
    }
    
    /**
     * Starts the return-to-paddle animation: stop the ball or damp it, drop effects, attach the
     * regain particles and let the level know.
     */
    public void regainWithStop(boolean stop) {
        // stop zeroes velocity at once; otherwise damping 8 slows the body while the drawn ball
        // travels.
        if (stop) {
            body.setLinearVelocity(Vector2.Zero);
        } else {
            body.setLinearDamping(8.0f);
        }
        // Also ends the streak and pays it out.
        removeAllEffects();
        levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitters.get(3), 0, Util.FloatPointZeroPool(), false, true).sourceObject = this;
        ballState = Enums.BallState.bsRegaining;
        movementIteration = 0.0f;
        // Frames to play so the spin ends on a whole cycle. E.g. 8 frames, iteration 3, multiplier
        // 1: 810/30*2 = 54, floor((3+54)/8)*8 = 56, so 53 frames are played.
        movementFramesLeft = M.floorf((baseFrameGroupInst.iteration()+velocityMultiplier*810.0f/30.0f*2.0f)/baseFrameGroupInst.frameGroup.frames.count())*baseFrameGroupInst.frameGroup.frames.count()-baseFrameGroupInst.iteration();
        // Called after ballState changes so the level sees the ball as regaining.
        levelInst().ballRegaining(this);
        levelInst().playSound("Ball-Regain");
    }
    
    /**
     * Loses the ball: a last persistent ball in play returns to the paddle instead, and a
     * regaining ball ignores the call.
     */
    public void detonate() {
        if (ballState == Enums.BallState.bsInPlay && shouldRegainIfLastPersistentBall()) {
            regainWithStop(true);
        } else if (ballState == Enums.BallState.bsRegaining) {
        } else {
            // State changes first so the destroyed check in objectDamaged applies at once.
            setDestroyedState();
            levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitters.get(1), 0, position(P.FP.next()), true, true);
            levelInst().playSound("Ball-Detonate");
        }
    }
    
    static Vector2 detonateToCollectables_tmp1Vec = new Vector2();
    /**
     * Without force, only stores the parameters and starts the 0.75 s glow; iterateByDelta calls
     * back with force. With force, the ball is replaced by count collectables in a ring and
     * destroyed.
     */
    public void detonateToCollectables(Class<? extends Collectable> collectableClass, SceneObjectTemplate objectTemplate, int count, boolean force) {
        if (!force) {
            detonateCollectableClass = collectableClass;
            detonateCollectableObjectTemplate = objectTemplate;
            detonateCollectableCount = count;
            // A nonzero start makes iterateByDelta begin advancing it.
            detonateIteration = 0.001f;
            levelInst().playSound("Ball-DetonationGlow");
        } else {
            // The world position is scaled to pixels in place below; the shared temporary vector
            // is reused.
            Vector2 position = worldPosition(detonateToCollectables_tmp1Vec);
            Vector2 velocity = body.getLinearVelocity();            
            float distanceMultiplier = 0;
            // Ring radius 5/sin(π/count) px, e.g. 5 for two items and 10 for six; a single item
            // sits on the ball.
            if (count > 1) distanceMultiplier = 5.0f/M.sinf(3.1415927f/count);
            // Random rotation of the whole ring.
            float a = Util.randomFloat();
            position.scl(200.0f);
            for (int j=0; j<count; ++j) {
                // Each item gets a random distance factor from 0.25 to 1 of the ring radius.
                float rX = Util.randomFloat()*0.75f+0.25f;
                // Items are evenly spaced around the circle, offset by the random rotation.
                float angle = (j/(float)(count)+a)*6.2831855f;
                float rY = rX*M.sinf(angle);
                rX = M.cosf(angle)*rX;
                try {
                    Collectable c = collectableClass.newInstance().initOnTheFlyAt(P.FloatPointMake_P_N(position.x+distanceMultiplier*rX,position.y+distanceMultiplier*rY), objectTemplate, levelInst, "");
                    // Items inherit the ball's velocity and get an outward impulse proportional to
                    // their offset.
                    c.body.setLinearVelocity(velocity);
                    c.body.applyLinearImpulse(new Vector2(rX*0.1875f, rY*0.1875f), c.body.getPosition(), true);
                    levelInst.createdGameObjects.addObject(c);
                } catch(Exception e) {
                    D.error(e);
                }
            }
            
            // The ball is destroyed only after all items exist; a failed item is logged and
            // skipped.
            setDestroyedState();
            
            levelInst().playSound("Ball-DetonateToCollectables");
        }
    }

    /**
     * Attaches to a brick once: the own body is destroyed and the brick's body is borrowed, with
     * the offset kept in shape.
     */
    public void stickToBrick(Brick brick) {
        if (stickedObject != null) return;
        // Offset of the ball from the brick in world units, so position() can add it back.
        shape.setPosition(P.V2.next(body.getPosition()).sub(brick.worldPosition(P.V2.next())));
        Box2DEx.destroyBody(levelInst.world, body);
        body = brick.body();
        // No fixture of its own while on a brick, so releaseFromStickWithVector skips the fixture
        // removal.
        fixture = null;
        stickedObject = brick;
    }

    /**
     * Must be called when the brick swaps its body, so body keeps pointing at the host.
     */
    public void stickedBrickDidUpdate() {
        body = ((Brick)stickedObject).body();
    }
    
    /**
     * Sticks to the paddle only if the ball lies within the paddle's extension angle of the arc
     * centre. The ball is then moved onto the arc and becomes a sensor fixture on the paddle's
     * body.
     */
    public void stickToPaddleAfterAnimation(boolean playSound) {
        if (stickedObject != null) return;
        Vector2 p = P.V2.next(body.getPosition());
        Vector2 pP = levelInst.paddle.worldPosition(P.V2.next());
        // Arc centre of the paddle below the ball's x.
        Vector2 aP = levelInst.paddle.radiusPositionAt(p.x);
        p.sub(aP);
        // Angle from the +y axis; π minus it is the angle from the -y axis, which is compared to
        // the extension angle.
        float angle = M.fabsf(M.atan2f(p.x, p.y));
        if (3.1415927f-angle > levelInst.paddle.extensionAngle) {
            return;
        }
        // Puts the ball 1.461 from the arc centre, which is the 1.311 used in stickedPaddleDidMove
        // plus the 0.15 ball radius.
        p.scl(1.4610001f/p.len());
        // Converts from an arc-centre offset to an offset from the paddle body's origin.
        p.add(P.V2.next(aP).sub(pP));
                
        Box2DEx.destroyBody(levelInst.world, body);
        shape.setPosition(p);

        body = levelInst.paddle.body();
        // Copies the paddle's own filter so the ball fixture collides like the paddle.
        fixtureDef.filter.categoryBits = body.getFixtureList().get(0).getFilterData().categoryBits;
        fixtureDef.filter.maskBits = body.getFixtureList().get(0).getFilterData().maskBits;
        // A sensor fixture reports contacts without adding physical mass or response to the
        // paddle.
        fixtureDef.isSensor = true;
        fixture = Box2DEx.createFixture(body, fixtureDef, this, null);
        stickedObject = levelInst.paddle;
        
        if (playSound) levelInst.playSound("Ball-StickToPaddle");
    }
    
    /**
     * Keeps a stuck ball within 30 px of each side of the 1080 px width by rebuilding its fixture
     * at a clamped spot on the arc.
     */
    public void stickedPaddleDidMove() {
        Vector2 p = P.V2.next(body.getPosition());
        if (stickedObject != null) {
            p.add(shape.getPosition());
        }
        // 0.15 and 5.25 world units are 30 px and 1050 px.
        float borderLeft = 0.14999999f, borderRight = 5.25f;
        // A ball already inside the range needs no change.
        if (!Util.inRange(p.x, borderLeft, borderRight)) {
            Box2DEx.destroyFixture(body, fixture);
            p.x = Util.ensureRange(p.x, borderLeft, borderRight);
            float x = levelInst.paddle.radiusPositionAt(p.x).x;
            // Height on the arc of radius 1.461 at the clamped x, minus 1.311; when dx is 0 this
            // gives 1.461 - 1.311 = 0.15, the same as the else value.
            p.y = body.getPosition().y-(p.x != x ? M.sqrtf(Util.sqrf(1.4610001f)-Util.sqrf(x-p.x))-1.311f : 0.14999999f);
            // Stored relative to the paddle body so position() adds it back.
            shape.setPosition(p.sub(body.getPosition()));
            fixture = Box2DEx.createFixture(body, fixtureDef, this, null);
        }
    }
    
    /**
     * Release direction for a paddle-stuck ball: from the arc centre to the ball; zero for any
     * other state.
     */
    public Vector2 getStickedPaddleReleaseVector(Vector2 v) {
        if (stickedObject != levelInst.paddle) {
            return v.set(Vector2.Zero);
        }
        Vector2 p = P.V2.next(body.getPosition()).add(shape.getPosition());
        Vector2 aP = levelInst.paddle.radiusPositionAt(p.x);
        return v.set(p).sub(aP);
    }
    
    /**
     * Detaches: drops the host fixture, recreates the ball's own body at its absolute position
     * with the saved filter, and launches it along velocity. The shape offset is used when
     * velocity is zero.
     */
    public void releaseFromStickWithVector(Vector2 velocity) {
        if (stickedObject == null) return;
        // Null when stuck to a brick, where the ball had no fixture on the host.
        if (fixture != null) {
            Box2DEx.destroyFixture(body, fixture);
        }
        Vector2 p = shape.getPosition();
                
        // Absolute position is host position plus offset; read before the offset is cleared.
        bodyDef.position.set(P.V2.next(body.getPosition()).add(p));
        bodyDef.linearVelocity.set(Vector2.Zero);
        shape.setPosition(Vector2.Zero);
        // Created with zero velocity; the impulse below starts the motion.
        body = Box2DEx.createBody(levelInst.world, bodyDef, this, null);
        
        fixtureDef.filter.categoryBits = 16;
        fixtureDef.filter.maskBits = 271;
        fixtureDef.isSensor = false;
        fixture = Box2DEx.createFixture(body, fixtureDef, this, null);

        // The impulse only sets the direction; normalizeVelocity then sets the speed to the
        // target.
        body.applyLinearImpulse((velocity.x == 0.0f && velocity.y == 0.0f ? p : velocity), body.getPosition(), true);
        normalizeVelocity();
        
        resetVelocities = false;
        // Only a release from the paddle swallows the next endContact.
        justReleasedFromPaddle = (stickedObject == levelInst.paddle);
        stickedObject = null;
        
        // The echo is restarted at the release point so it does not stretch from the old spot.
        if (velocityIncreaseTimeLeft != 0.0f) resetPrevPositions();
    }

    /**
     * Shows an overlay frame with a fade-in; an overlay already mid-fade keeps its alpha instead
     * of restarting from 0.
     */
    public void applyOverlayFrame(Frame frame) {
        overlayEffectFrame = frame;
        // 0.001 starts a fade-in from almost nothing; iterateByDelta takes it to 1 in 0.175 s.
        overlayEffectAlphaIteration = M.MAX(overlayEffectAlphaIteration, 0.001f);
        overlayEffectRotationIteration = 0.0f;
    }
    
    /**
     * Starts, refreshes or replaces a timed destruction effect, swapping in the effect's frame
     * bundle and emitter. Only the visual and sound happen for a ball not in play or a zero time.
     */
    public void applyDestructionEffect(Enums.BallDestructionEffectType effect, float timeLeft, boolean playSound) {
        if (effect == Enums.BallDestructionEffectType.deNone) return;
        
        // Explosion and sound only when requested; copying or loading an effect passes false.
        if (playSound) {
            destructionEffectExplosions.addObject(levelInst.explosions.addAndReturnObject(((new Explosion()).initWithTypeAndInitialRadius(1, position(P.FP.next()), 90.0f, 30.0f, 0.35f, levelInst.explosionVertexData))));
            
            levelInst().playSound(soundNamesDestructionEffect[effect.getValue()]);
        }
        
        // Only a ball in play with time left takes the effect.
        if (ballState != Enums.BallState.bsInPlay || timeLeft == 0.0f) return;
        // Same effect again: restore full power and extend the time to the longer of old and new.
        if (destructionEffect == effect) {
            destructionEffectPower = 1.0f;
            destructionEffectPowerDecrement = 0.5f;
            destructionEffectPowerResetTimeLeft = 1.2f;
            frameGroupOverrideTimeLeft = M.MAX(frameGroupOverrideTimeLeft, timeLeft);
            return;
        }
        
        // A different active effect is ended first so its bundle is restored before a new one is
        // saved.
        if (destructionEffect != Enums.BallDestructionEffectType.deNone) {
            endDestructionEffect();
        }
                
        destructionEffect = effect;
        destructionEffectPower = 1.0f;
        destructionEffectPowerDecrement = 0.5f;
        destructionEffectPowerResetTimeLeft = 1.2f;
        
        // Saved so endDestructionEffect can restore the look.
        overriddenFrameGroupBundle = frameGroupBundle;
        // Effect bundles are stored in deFiery order from index 9.
        frameGroupBundle = levelInst.gameTexture.frameGroupBundles.get(destructionEffect.value+9-Enums.BallDestructionEffectType.deFiery.value);
        baseFrameGroupInst.setFrameGroup(frameGroupBundle.frameGroups.get(0));
        // Only effects with a visual form get an overlay frame and a particle emitter that follows
        // the ball.
        if (Core.ballDestructionEffectIsEffect[destructionEffect.value]) {
            applyOverlayFrame(frameGroupBundle.frameGroups.get(4).frames.get(0));
            overriddenEmitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(destructionEffect.value+1-Enums.BallDestructionEffectType.deFiery.value).emitters.get(0), 0, Util._FloatPointZero, false, true);
            overriddenEmitterInst.sourceObject = this;
            updateEffectEmitterInst(overriddenEmitterInst);
        }
        
        // The effect lasts until iterateByDelta counts this down to 0.
        frameGroupOverrideTimeLeft = timeLeft;
    }

    /**
     * Restores the saved bundle, fades out any overlay, removes the emitter and clears the effect;
     * callers check that an effect is active first.
     */
    public void endDestructionEffect() {
        frameGroupBundle = overriddenFrameGroupBundle;
        baseFrameGroupInst.setFrameGroup(frameGroupBundle.frameGroups.get(0));
        
        overriddenFrameGroupBundle = null;
        // -1 starts a fade-out that iterateByDelta runs over 0.35 s.
        if (Core.ballDestructionEffectIsEffect[destructionEffect.value]) {
            overlayEffectAlphaIteration = -1.0f;
            levelInst.particleSystem.removeEmitterInst(overriddenEmitterInst);
            overriddenEmitterInst = null;
        }
        frameGroupOverrideTimeLeft = 0.0f;
        destructionEffect = Enums.BallDestructionEffectType.deNone;
    }
    
    /**
     * Starts or extends the extra gold effect; the sound plays even when the ball cannot take it.
     */
    public void applyExtraGoldEffectForTime(float time) {
        levelInst().playSound("Ball-ExtraGold-Apply");
        // A ball not in play, or a zero time, takes no effect.
        if (ballState != Enums.BallState.bsInPlay || time == 0.0f) return;
        // Already active: keep the longer of the remaining and new time.
        if (extraGoldEffectTimeLeft != 0.0f) {
            extraGoldEffectTimeLeft = M.MAX(extraGoldEffectTimeLeft, time);
        } else {
            extraGoldEffectEmitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(0).emitters.get(0), 0, Util.FloatPointZeroNew(), false, true);
            extraGoldEffectEmitterInst.sourceObject = this;
            updateEffectEmitterInst(extraGoldEffectEmitterInst);
            extraGoldEffectTimeLeft = time;
        }
    }

    /**
     * Raises the target speed to base+1.25 for a time, or permanently when time is -1 (the
     * speed-ball restriction). A permanent increase is never replaced.
     */
    public void applyVelocityIncreaseForTime(float time) {
        // The permanent form is applied silently from initAt.
        if (time != -1) levelInst().playSound("Ball-Speed-Apply");
        // Ignored for a ball not in play (unless permanent), when a permanent increase exists, or
        // for zero time.
        if (!(ballState == Enums.BallState.bsInPlay || time == -1.0f) || velocityIncreaseTimeLeft == -1.0f || time == 0.0f) return;
        
        // resetPrevPositions reads elevatedPosition, which uses elevation only in play, so the
        // state is forced for that call and restored.
        Enums.BallState oldBallState = ballState;
        ballState = Enums.BallState.bsInPlay;
        resetPrevPositions();
        ballState = oldBallState;
        
        // Permanent: both multipliers jump at once.
        if (time == -1.0f) {
            velocityMultiplier = targetVelocityMultiplier = levelInst.ballBaseVelocityIncrease + 1.0f + 0.25f;
            velocityIncreaseTimeLeft = -1.0f;                
        } else {
            // Timed: only the target changes; iterateByDelta moves velocityMultiplier toward it.
            targetVelocityMultiplier = levelInst.ballBaseVelocityIncrease + 1.0f + 0.25f;
            velocityIncreaseTimeLeft = M.MAX(velocityIncreaseTimeLeft, time);                
        }
    }

    /**
     * Reapplies another ball's active effects with their remaining times; the destruction effect
     * is applied without sound or explosion.
     */
    public void copyEffectsFromBall(Ball ball) {
        if (ball.destructionEffect != Enums.BallDestructionEffectType.deNone) {
            applyDestructionEffect(ball.destructionEffect, ball.frameGroupOverrideTimeLeft, false);
        }
        if(ball.extraGoldEffectTimeLeft != 0.0f) {
            applyExtraGoldEffectForTime(ball.extraGoldEffectTimeLeft);
        }
        if(ball.velocityIncreaseTimeLeft != 0.0f) {
            applyVelocityIncreaseForTime(ball.velocityIncreaseTimeLeft);
        }
    }
    
    /**
     * Emitter velocity follows the ball's velocity scaled by 50, so particles move with the ball.
     */
    public void updateEffectEmitterInst(EmitterInst emitterInst) {
        if (emitterInst == null) return;
        Vector2 vel = P.V2.next(body.getLinearVelocity());
        vel.scl(50.0f);
        emitterInst.velocity.set(P.FloatPointMake_P_N(vel.x,vel.y));
    }
    
    /**
     * Ends the destruction effect, removes the gold emitter and pays out the streak; used on
     * destroy, on regain and when the ball is lost.
     */
    public void removeAllEffects() {
        if (destructionEffect != Enums.BallDestructionEffectType.deNone) {
            endDestructionEffect();
        }
            
        if (extraGoldEffectEmitterInst != null) {
            levelInst.particleSystem.removeEmitterInst(extraGoldEffectEmitterInst);
            extraGoldEffectEmitterInst = null;
            extraGoldEffectTimeLeft = 0.0f;
        }
        
        // Any running streak is paid out here.
        endStreak();
    }

    /**
     * Damages each reactive neighbour brick of the hole that overlaps the ball; the ball surfaces
     * only if none did.
     */
    @Override
    public boolean canSurfaceFromHole(Hole hole) {
        // Manifold with the ball's body position as contact point and a zero normal, passed into
        // applyDamagableCollision.
        WorldManifoldExt wo = new WorldManifoldExt(Vector2.Zero, new Vector2[] {body.getPosition(), Vector2.Zero}, 0);
        boolean canSurface = true;
        for (SceneObject obj : hole.allObjectNeighbours()) {
            Brick brick = (Brick)obj;
            if (brick.isReactive() && brick.collision(this, null)) {
                // Damage points come from applyDamagableCollision, so a brick already in contact
                // receives 0.
                brick.applyDamage(Damage.newWithPoints(applyDamagableCollision(brick, wo), damageSource(), damageType(), damageChainIndex(), null, Vector2.Zero), this, null);
                canSurface = false;
            }
        }
        return canSurface;
    }
    
    /**
     * The ball jumps when moving between paired holes, so the echo is restarted at the new place.
     */
    @Override
    public void movedBetweenHolePairs() {
        resetPrevPositions();
    }

    /**
     * One step of the ball; returns true when the level should remove it. State handling comes
     * first, then paddle hits, splitting, effect timers, fades, speed, collectable pull,
     * detonation and streak. prevPosition is updated last.
     */
    @Override
    public boolean iterateByDelta(float delta) {
        // Read once and used by every crossing test below.
        FloatPoint currPosition = position(P.FP.next());
        switch (ballState) {
            // Spawning advances 2 per second to 1; crossing 0 plays the spawn sound and reaching 1
            // puts the ball in play with paddle feedback.
            case bsSpawning: {
                float prevIteration = movementIteration;
                // Example: from -0.5 with delta 0.1 it goes to -0.3.
                movementIteration = M.MIN(delta/0.5f+prevIteration, 1.0f);
                // Spawn sound when the waiting time ends.
                if (prevIteration < 0.0f && movementIteration >= 0.0f) {
                    levelInst().playSound("Ball-Spawn");
                } else if (movementIteration == 1.0f) {
                    // Feedback at the paddle with an upward normal.
                    WorldManifold wm = new WorldManifoldExt();
                    levelInst.paddle.worldPosition(wm.getPoints()[0]);
                    wm.getNormal().set(0.0f, 1.0f);
                    applyNonDamagingCollision(null, wm);
                    
                    levelInst.playSound("Ball-StickToPaddle");
                    ballState = Enums.BallState.bsInPlay;
                }
                break;
            }
            // In-play: remove when lost, return a last persistent ball, track the brick line,
            // stick if requested, correct velocity and animate.
            case bsInPlay: {
                float levelOffset = levelInst.levelOffset;
                // Touching the bottom body and beyond the world height or more than 30 px outside
                // either side of the visible width: the ball is lost.
                if (bottomContact != 0 && (currPosition.y > levelInst.worldActualHeight+levelOffset+30.0f || currPosition.x < (-levelInst.viewSize.width+1080.0f)*0.5f-30.0f || currPosition.x > (levelInst.viewSize.width+1080.0f)*0.5f+30.0f)) {
                    setDestroyedState();
                    levelInst().playSound("Ball-Destroy");
                    return true;
                } else if ((bottomContact == 0) && (prevPosition.y <= levelOffset+1530.0f+82.0f+30.0f && currPosition.y > levelOffset+1530.0f+82.0f+30.0f || prevPosition.x > 0.0f && currPosition.x <= 0.0f || prevPosition.x < 1080.0f && currPosition.x >= 1080.0f) && shouldRegainIfLastPersistentBall()) {
                    // Reached only when not touching the bottom and crossing y = levelOffset+1642
                    // (1530+82+30) or one side edge (0 or 1080 px) since the last step, with
                    // regain allowed.
                    regainWithStop(false);
                    break;
                }
                
                if (anyBrickCollisionSinceLastPaddleCollision == 0 && (prevPosition.y >= levelOffset+1530.0f-60.0f && currPosition.y < levelOffset+1530.0f-60.0f)) {
                    anyBrickCollisionSinceLastPaddleCollision = 1;
                }

                // Deferred from applyPaddleCollisionAt so the body is replaced outside the contact
                // callback.
                if (needToStickToPaddle) {
                    stickToPaddleAfterAnimation(true);
                    needToStickToPaddle = false;
                }

                if (stickedObject == null) {
                    //Normalize velocity
                    if (resetVelocities && paddleContact == 0) {
                        // The pooled point receives speed and angle from
                        // getNormalizedPolarVelocity.
                        FloatPoint r=P.FP.next();
                        if (getNormalizedPolarVelocity(r)) {
                            // Converts angle-from-+y back to x, y: vx = speed·sin(θ), vy =
                            // speed·cos(θ).
                            body.setLinearVelocity(P.V2.next(r.x*M.cosf(1.5707964f-r.y), r.x*M.sinf(1.5707964f-r.y)));
                            body.setAngularVelocity(0);
                        }
                        // Cleared even when no correction is applied, so one separation allows at
                        // most one correction.
                        resetVelocities = false;
                    } else {
                        // Otherwise only the speed is restored, keeping the direction.
                        normalizeVelocity();
                    }
                    // Spin animation runs at 810/30*2 = 54 frames per second times the speed
                    // multiplier.
                    baseFrameGroupInst.iterateByDelta(810.0f*delta*velocityMultiplier/30.0f*2.0f);
                    // Elevation changes only for a free ball.
                    elevationHandler.iterateByDelta(delta);
                }
                break;
            }
            // Regaining: advance the return animation and play the remaining spin frames; at the
            // end place the ball on the paddle and stick it.
            case bsRegaining: {
                float prevIteration = movementIteration;
                // 0.5 s from 0 to 1.
                movementIteration = M.MIN(delta/0.5f+prevIteration, 1.0f);
                // Plays the share of movementFramesLeft for this step, so the whole count is
                // played by the end.
                baseFrameGroupInst.iterateByDelta((movementIteration-prevIteration)*movementFramesLeft);
                // Arrival: the physics body is moved from where it coasted to the paddle.
                if (movementIteration == 1.0f) {
                    levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitters.get(2), 0, position(P.FP.next()), true, true);
                    Vector2 ballPosition = levelInst.paddle.worldPosition(P.V2.next());
                    // 0.15 is one ball radius from the paddle position.
                    ballPosition.y -= 0.14999999f;
                    ballState = Enums.BallState.bsInPlay;
                    body.setTransform(ballPosition, 0.0f);
                    // The one-time magnet makes stickToPaddleAfterAnimation's angle check and
                    // later paddle contact keep the ball stuck.
                    levelInst.paddle.setOneTimeBallMagnet(true);
                    stickToPaddleAfterAnimation(true);
                    WorldManifold wm = new WorldManifoldExt();
                    levelInst.paddle.worldPosition(wm.getPoints()[0]);
                    wm.getNormal().set(new Vector2(0, 1));
                    applyNonDamagingCollision(null, wm);
                    // Extra roll grants a random lasting effect from deFiery through deOverload.
                    if (shouldApplyBallTypeExtraEffect()) {
                        // arc4random modulo the count of that range picks one of its four types.
                        Enums.BallDestructionEffectType effect = Enums.BallDestructionEffectType.getItem(Enums.BallDestructionEffectType.deFiery.value+F.arc4random()%(Enums.BallDestructionEffectType.deOverload.value-Enums.BallDestructionEffectType.deFiery.value+1));
                        applyDestructionEffect(effect, PowerUp.effectTimeOfBallDestructionEffect(effect), true);
                    }
                }
                break;
            }
            // A destroyed ball asks to be removed on every step.
            case bsDestroyed: {
                return true;
            }            
            default:
                break;
        }
        
        // Half-second cooldown between paddle hit effects.
        if (paddleContactTimeLeft != 0.0f) paddleContactTimeLeft = M.MAX(paddleContactTimeLeft-delta, 0.0f);
        // A fresh paddle touch is handled once, then paddleContact moves to 2.
        if (paddleContact == 1) {
            if (paddleContactTimeLeft == 0.0f) {
                // Overload: an active overload effect, or an overload ball's chance roll, fires
                // four projectiles. Without an effect the extra roll starts a lasting overload,
                // otherwise only a flash is shown.
                if (destructionEffect == Enums.BallDestructionEffectType.deOverload || (levelInst.ballType == Enums.BallType.btOverload && shouldApplyBallTypeEffectWithTypeMultiplier(1.0f))) {
                    if (destructionEffect == Enums.BallDestructionEffectType.deNone) {
                        if (shouldApplyBallTypeExtraEffect()) {
                            applyDestructionEffect(Enums.BallDestructionEffectType.deOverload, PowerUp.effectTimeOfBallDestructionEffect(Enums.BallDestructionEffectType.deOverload), true);
                        } else {
                            applyOverlayFrame(levelInst.gameTexture.frameGroupBundles.get(Enums.BallDestructionEffectType.deOverload.value+9-Enums.BallDestructionEffectType.deFiery.value).frameGroups.get(4).frames.get(0));
                        }
                    }
                    for (int i=0; i<4; ++i) {
                        // One projectile per quarter of the 1080 px width, at a random spot in the
                        // middle 75% of it: the first lands between 33.75 and 236.25 px.
                        float x = (i+0.125f+Util.randomFloat()*0.75f)/4.0f*1080.0f;
                        x -= currPosition.x;
                        // Horizontal speed proportional to the distance from the ball: 0.6*1530 px
                        // per 1080 px of offset, with 0 vertical speed.
                        levelInst.createdGameObjects.addObject(new BallOverloadProjectile().initAt(currPosition, Util.FloatPointMake(P.FP.next(), x/1080.0f*0.6f*1530.0f, 0.0f), levelInst));
                    }
                    levelInst().playSound("Ball-Collision-Overload");
                }
                
                // The paddle reacts to the hit whether or not overload fired.
                levelInst.paddle.applyBallCollision(this);
                
                paddleContactTimeLeft = 0.5f;
            }
            // Marks the touch as handled; later steps count 2 → 3 → 4 and stop.
            paddleContact = 2;
        } else if (Util.inRange(paddleContact, 2,3)) {
            // Ends at 4 and stays there until endContact clears it.
            ++paddleContact;
        }
        
        // A split ball divides when it crosses past y = levelOffset+1305 toward smaller y while it
        // is the only ball in play, with the chance scaled by 0.75.
        if (levelInst.ballType == Enums.BallType.btSplit && prevPosition.y > levelInst.levelOffset+1305.0f && currPosition.y <= levelInst.levelOffset+1305.0f && levelInst.numberOfBallsInState(Enums.BallState.bsInPlay, false,true,null) == 1 && shouldApplyBallTypeEffectWithTypeMultiplier(0.75f)) {
            // Extra roll gives three balls instead of two.
            splitIntoBalls(shouldApplyBallTypeExtraEffect() ? 3 : 2);
        }
                
        // Effect power and effect time only run while the ball is free.
        if (destructionEffect != Enums.BallDestructionEffectType.deNone && stickedObject == null) {
            // After 1.2 s without an effect hit power snaps to full; before that it recovers 1.0
            // per second.
            destructionEffectPowerResetTimeLeft = M.MAX(destructionEffectPowerResetTimeLeft-delta, 0.0f);
            if (destructionEffectPowerResetTimeLeft == 0.0f) {
                destructionEffectPower = 1.0f;
            } else if (destructionEffectPower < 1.0f) {
                destructionEffectPower = M.MIN(destructionEffectPower+delta*1.0f,1.0f);
            }
            // At full power the hit sequence starts over with decrement 0.5 and a 1.2 s timer.
            if (destructionEffectPower == 1.0f) {
                destructionEffectPowerDecrement = 0.5f;
                destructionEffectPowerResetTimeLeft = 1.2f;
            }
            // Effect time runs out here; its emitter follows the ball until then.
            frameGroupOverrideTimeLeft = M.MAX(frameGroupOverrideTimeLeft-delta, 0.0f);
            if (frameGroupOverrideTimeLeft != 0.0f) {
                updateEffectEmitterInst(overriddenEmitterInst);
            } else {
                endDestructionEffect();
            }
        }
        
        // Active explosions are kept centred on the ball.
        for (Explosion e : destructionEffectExplosions) {
            e.setOrigin(currPosition);
        }
        // Drops explosions that have finished.
        destructionEffectExplosions.filterUsingPredicate(descrutionPredicate);
        
        // Fade-in over 0.175 s.
        if (overlayEffectAlphaIteration > 0.0f && overlayEffectAlphaIteration < 1.0f) {
            overlayEffectAlphaIteration = M.MIN(overlayEffectAlphaIteration+delta/0.175f, 1.0f);
        } else if (overlayEffectAlphaIteration == 1.0f && !Core.ballDestructionEffectIsEffect[destructionEffect.value]) {
            // A one-off overlay (not a lasting visual effect) starts fading as soon as it is fully
            // shown.
            overlayEffectAlphaIteration = -1.0f;
        } else if (overlayEffectAlphaIteration < 0.0f) {
            // Fade-out over 0.35 s; the frame is released once it reaches 0.
            overlayEffectAlphaIteration = M.MIN(overlayEffectAlphaIteration+delta/0.35f, 0.0f);
            if (overlayEffectAlphaIteration == 0.0f) {
                overlayEffectFrame = null;
            }
        }
        
        // Rotation time counts only while an overlay is drawn.
        if (overlayEffectAlphaIteration != 0.0f) {
            overlayEffectRotationIteration += delta;
        }
        // Gold time only runs while the ball is free; at 0 the emitter is removed.
        if (extraGoldEffectTimeLeft != 0.0f && stickedObject == null) {
            extraGoldEffectTimeLeft = M.MAX(extraGoldEffectTimeLeft-delta, 0.0f);
            if (extraGoldEffectTimeLeft != 0.0f) {
                updateEffectEmitterInst(extraGoldEffectEmitterInst);
            } else {
                levelInst.particleSystem.removeEmitterInst(extraGoldEffectEmitterInst);
                extraGoldEffectEmitterInst = null;
                extraGoldEffectTimeLeft = 0.0f;
            }
        }
        
        // Speed increase runs only while free; the permanent form (-1) never counts down.
        if (velocityIncreaseTimeLeft != 0.0f && stickedObject == null) {
            // Only positive times count down.
            if (velocityIncreaseTimeLeft > 0.0f) {
                velocityIncreaseTimeLeft = M.MAX(velocityIncreaseTimeLeft-delta, 0.0f);
            }
            // While active, the echo ring buffer records this step's position, frame fraction and
            // cumulative time in the next slot.
            if (velocityIncreaseTimeLeft != 0.0f) {
                // Time of the newest sample, so the new one is later by delta.
                float pt = prevPositionTimes[prevPositionIndex];
                prevPositionIndex = (prevPositionIndex+1)%4;
                prevPositions[prevPositionIndex] = elevatedPosition(prevPositions[prevPositionIndex]);
                prevPositionFrameIndices[prevPositionIndex] = baseFrameGroupInst.iteration()/baseFrameGroupInst.frameGroup.frames.count();
                prevPositionTimes[prevPositionIndex] = pt+delta;
            } else {
                // Once expired, speed returns toward the level's base value.
                targetVelocityMultiplier = levelInst.ballBaseVelocityIncrease + 1;
            }
        }
        // Speed eases toward the target, and the velocity is rescaled to match.
        if (targetVelocityMultiplier != velocityMultiplier && stickedObject == null) {
            // The step is 400 per second, e.g. 4 at delta 0.01, so a 0.25 difference closes in one
            // step.
            velocityMultiplier = Util.approach(velocityMultiplier, targetVelocityMultiplier, 400.0f*delta);
            normalizeVelocity();
        }
        
        if (levelInst.profile.isHighDefinition) {
            // Pull nearby collectables along with the ball
            for(GameObjectDistanceWrapper w : levelInst().getGameObjectsOfClassbyDistanceToPosition(P.getNSMA_GODW_tmp1(), Collectable.class, null, worldPosition(P.V2.next()), 0.45f, null)) {
                // The pull runs along the ball's direction of travel.
                Vector2 v = body.getLinearVelocity();
                // Distances are clamped to at least 0.075 world units (15 px) to keep 1/d finite.
                w.distance = M.MAX(w.distance, 0.074999996f);
                // Strength falls off with 1/d and with (1 - d/0.45)², reaching 0 at the 0.45
                // world-unit (90 px) search radius.
                v.scl(1.0f/w.distance*7200.0f*0.25f*0.005f*0.005f*Util.sqrf(1.0f-w.distance/0.45f));
                ((Collectable)w.object).body.applyForceToCenter(v, true);
            }
        }
        
        // Counts down by one per step until 0.
        if (isAttractedByPaddle > 0) {
            --isAttractedByPaddle;
        }

        // Glow builds over 0.75 s, then the ball breaks into collectables.
        if (detonateIteration != 0.0f) {
            detonateIteration = M.MIN(detonateIteration+delta/0.75f, 1.0f);
            if (detonateIteration == 1.0f) {
                detonateToCollectables(detonateCollectableClass, detonateCollectableObjectTemplate, detonateCollectableCount, true);
            }
        }
        
        // When the streak timer runs out the streak length is reported, the count reset and the
        // bonus paid.
        if (streakIteration != 0.0f) {
            streakIteration = M.MAX(streakIteration-delta, 0.0f);
            if (streakIteration == 0.0f) {
                // Reports the length before the count is cleared.
                levelInst().profile.missionManager.streakLengthAcquired(streakBrickCount);
                streakBrickCount = 0;
                endStreak();
            }
        }
        
        // Must be last so every crossing test above compares with the previous step.
        prevPosition.set(position(tmp1FP));

        // The ball stays unless destroyed above.
        return false;
    }
    

    private LevelInst levelInst() { return levelInst; };

    /**
     * Draws the shadow at the ball's position unless a visual effect overlay is showing; it grows
     * during spawn or regain and fades as the ball rises.
     */
    public void drawShadowWithMatrix(GLKMatrix4 matrix) {
        if (!(overlayEffectAlphaIteration > 0 && Core.ballDestructionEffectIsEffect[destructionEffect.value])) {
            GLUtil.GLKMatrix4Translate2(drawShadowWithMatrix_tmp1M4, matrix, position(P.FP.next()));
            // Pulse 1 + 0.25·sin(π·t), largest (1.25) halfway through the animation.
            if ((ballState == Enums.BallState.bsSpawning || ballState == Enums.BallState.bsRegaining)) {
                GLUtil.GLKMatrix4Scale2Self(drawShadowWithMatrix_tmp1M4, M.sinf(M.MAX(movementIteration, 0.0f)*3.1415927f)*0.25f+1.0f);
            }
            
            levelInst.glUtil.bind2DMatrix(drawShadowWithMatrix_tmp1M4);
            

            // Only the scale z is used; it is 1 for a ball on the ground.
            float z = elevatedPosition(P.FP4D.next()).z;
            if (z != 1.0f) {
                // Shadow alpha 1 - |1 - z|/0.125: elevation 2.5 gives z = 1.0625 and alpha 0.5,
                // and 5 or more hides it.
                levelInst.glUtil.bindFloatColor(levelInst.globalTint, M.MAX(1.0f-M.fabsf(1.0f-z)/0.125f,0.0f));
                frameGroupBundle.frameGroups.get(4).frames.get(0).draw();
                levelInst.glUtil.bindFloatColor(levelInst.globalTint);
            } else {
                frameGroupBundle.frameGroups.get(4).frames.get(0).draw();
            }
        }
    }
    
    /**
     * Draws up to two fading copies behind the ball from the speed echo buffer, sampled backward
     * in time and interpolated between recorded positions.
     */
    public void drawEchoWithMatrix(GLKMatrix4 matrix) {
        // Only while a speed increase is active and the ball is free.
        if (!(velocityIncreaseTimeLeft != 0.0f && stickedObject == null)) return;
        Vector2 vel = body.getLinearVelocity();
        // Copies face the direction of travel.
        float angle = M.atan2f(vel.x, -vel.y);
        levelInst.glUtil.bindFloatPoint(P.FP_tmp_1.set(M.cosf(angle), M.sinf(angle)), Core.UNIFORM_TEXTUREROTATION0);
        levelInst.glUtil.bindFloatRect(this.frameGroupBundle.frameGroups.get(1).frames.get(0).textureRect, Core.UNIFORM_TEXTURERECT1);
        levelInst.glUtil.bindFloatRect(this.frameGroupBundle.frameGroups.get(2).frames.get(0).textureRect, Core.UNIFORM_TEXTURERECT2);
        baseFrameGroupInst.currentFrame.textureImage.bind();
        
        float alpha = 1.0f;
        
        // Sampling starts from the newest recorded time.
        float pt = prevPositionTimes[prevPositionIndex];
        // n starts at the entry just older than the newest.
        int n = (prevPositionIndex+4-1)%4;
        FloatPoint4D[] p = drawEchoWithMatrix_positions;
        float[] pfi = drawEchoWithMatrix_frameIndices;
        
        int i = 0;
        
        // First pass computes the samples and halves alpha each time: 0.5 after one, 0.25 after
        // two.
        for (; i<2; ++i) {
            // Samples are 0.0296 s apart at multiplier 1 and closer when faster.
            pt -= 0.02962963f/velocityMultiplier;
            // Walks back to the entry just before the sample time.
            while (n != prevPositionIndex && prevPositionTimes[n] > pt) {
                n = (n+4-1)%4;
            }
            // Stops when the buffer has no data that old, so fewer copies are drawn.
            if (n == prevPositionIndex) break;
            // Interpolates between entry n and the next one by the time fraction.
            p[i] = Util.FloatPoint4DLerp(p[i], prevPositions[n],  prevPositions[(n+1)%4], (pt-prevPositionTimes[n])/(prevPositionTimes[(n+1)%4]-prevPositionTimes[n]));
            pfi[i] = Util.lerp(prevPositionFrameIndices[n],  prevPositionFrameIndices[(n+1)%4], (pt-prevPositionTimes[n])/(prevPositionTimes[(n+1)%4]-prevPositionTimes[n]));
            alpha *= 0.5f;
        }

        // Draws the oldest copy first at the lowest alpha, doubling toward the newest: 0.25 then
        // 0.5 with two copies.
        for (--i; i>=0; --i) {
            // Radius 30 px times the recorded scale.
            levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate(P.M4_bind1, matrix, p[i].x, p[i].y, 0.0f), p[i].z*30.0f));
            levelInst.glUtil.bindFloatColor(levelInst.globalTint, p[i].w*alpha);
            levelInst.glUtil.bindFloatRect(this.baseFrameGroupInst.frameGroup.frameAtFloatIndex(pfi[i]).textureRect, Core.UNIFORM_TEXTURERECT0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 8);
            // Undoes one halving for the next, newer copy.
            alpha *= 2.0f;
        }
    }
    
    /**
     * Draws the ball as the octagon fan, rotated to its direction of travel and scaled to 30 px
     * times its elevation scale or the spawn/regain pulse.
     */
    @Override
    public void drawWithMatrix(GLKMatrix4 matrix) {
        float r = 0;
        FloatPoint4D pos = elevatedPosition(_drawWithMatrix_position);
        // A stuck ball keeps rotation 0.
        if (stickedObject == null) {
            Vector2 vel = body.getLinearVelocity();
            r = M.atan2f(vel.x, -vel.y);
        }
        // Rotation fades to 0 as the regain finishes.
        if (this.ballState == Enums.BallState.bsRegaining) r *= 1.0f-movementIteration;
        
        // During spawn and regain the pulse replaces the elevation scale.
        levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate(P.M4_bind1, matrix, pos.x, pos.y, 0f), (ballState == Enums.BallState.bsSpawning || ballState == Enums.BallState.bsRegaining ? M.sinf(M.MAX(movementIteration, 0.0f)*3.1415927f)*0.25f+1.0f : pos.z)*30.0f));
        levelInst.glUtil.bindFloatPoint(drawWithMatrix_tmp1FP.set(M.cosf(r), M.sinf(r)), Core.UNIFORM_TEXTUREROTATION0);
        levelInst.glUtil.bindFloatRect(this.baseFrameGroupInst.currentFrame.textureRect, Core.UNIFORM_TEXTURERECT0);
        levelInst.glUtil.bindFloatRect(this.frameGroupBundle.frameGroups.get(1).frames.get(0).textureRect, Core.UNIFORM_TEXTURERECT1);
        levelInst.glUtil.bindFloatRect(this.frameGroupBundle.frameGroups.get(2).frames.get(0).textureRect, Core.UNIFORM_TEXTURERECT2);
        this.baseFrameGroupInst.currentFrame.textureImage.bind();
        // Alpha is bound only below 1, and the plain tint is restored afterwards.
        if (pos.w < 1.0f) {
            levelInst.glUtil.bindFloatColor(levelInst.globalTint, pos.w);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 8);
            levelInst.glUtil.bindFloatColor(levelInst.globalTint);
        } else {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 8);
        }
    }

    /**
     * Balls draw nothing in the overlay pass.
     */
    @Override
    public void drawOverlayWithMatrix(GLKMatrix4 matrix) {        
    }

    private static GLKMatrix4 _matrix = new GLKMatrix4();
    /**
     * Draws the effect overlay while one is fading or shown; otherwise draws the detonation glow
     * or the low-hitpoint warning.
     */
    @Override
    public void drawEffectWithMatrix(GLKMatrix4 matrix) {
        FloatPoint4D pos;
        // Negative values mean fading out, so the absolute value is used as alpha below.
        if (overlayEffectAlphaIteration != 0.0f) {
            pos = elevatedPosition(_drawEffectWithMatrix_position);
            GLKMatrix4 m = GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate(_matrix, matrix, pos.x, pos.y, 0f), pos.z);
            // Massive and overload overlays spin at 1.5 turns per spin-animation cycle.
            if (destructionEffect == Enums.BallDestructionEffectType.deMassive || destructionEffect == Enums.BallDestructionEffectType.deOverload) {
                m = GLKit.GLKMatrix4RotateZSelf(m, overlayEffectRotationIteration*810.0f/30.0f/baseFrameGroupInst.frameGroup.frames.count()*1.5f*6.2831855f);
            }
            levelInst.glUtil.bind2DMatrix(m);
            levelInst.glUtil.bindFloatColor(levelInst.globalTint, pos.w*M.fabsf(overlayEffectAlphaIteration));
            overlayEffectFrame.draw();
            levelInst.glUtil.bindFloatColor(levelInst.globalTint);
        } else if (detonateIteration != 0.0f || (Util.inRange(hitpoints,1,10))){
            // Detonation glow or hit-limit warning, using the same frame (group 6).
            pos = elevatedPosition(_drawEffectWithMatrix_position);
            levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate(P.M4_bind1, matrix, pos.x, pos.y, 0f), pos.z));
            // Warning alpha 1 - (hitpoints - 1)/10: 1 hitpoint gives 1.0 and 10 give 0.1; the
            // larger of that and the detonation progress is used.
            levelInst.glUtil.bindFloatColor(levelInst.globalTint, pos.w*M.MAX(detonateIteration,hitpoints != -1 ? 1.0f-(hitpoints-1)/10.0f : 0.0f));
            frameGroupBundle.frameGroups.get(6).frames.get(0).draw();
            levelInst.glUtil.bindFloatColor(levelInst.globalTint);
        }
    }

    /**
     * Draws the indicator frame (group 3) at the elevated position, faded when the ball is below
     * ground.
     */
    public void drawIndicatorWithMatrix(GLKMatrix4 matrix) {
        FloatPoint4D pos = elevatedPosition(_drawIndicatorWithMatrix_position);
        levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate(P.M4_bind1, matrix, pos.x, pos.y, 0f), pos.z));
        if (pos.w < 1) {
            levelInst.glUtil.bindFloatColor(levelInst.globalTint, pos.w);
            this.frameGroupBundle.frameGroups.get(3).frames.get(0).draw();
            levelInst.glUtil.bindFloatColor(levelInst.globalTint);
        } else {
            this.frameGroupBundle.frameGroups.get(3).frames.get(0).draw();
        }
    }

    /**
     * Balls always take part in updates and collisions.
     */
    @Override
    public boolean isActive() { return true; }
    @Override
    public boolean isReactive() { return true; }

    /**
     * Every contact with a damagable object counts.
     */
    @Override
    public boolean collision(DamagableObject obj, Contact contact) { return true; }

    // MARK: Load/Save

    @Override
    public void loadFromData(NSData data, IntRef idx) {
        // Reads fields in exactly the order saveToData writes them; a ball created through
        // initFromData has no body yet, so it is created here with the same fixture settings as
        // initAt.
        if (body != null)
        {
            Box2DStreamer.loadBody(body, data, idx, true, false);
        } else {
            // Same body settings as initAt; the saved state fills in position and motion.
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            bodyDef.gravityScale = 0.0f;

            // The flags passed mirror saveToData's saveBody call.
            Box2DStreamer.loadBodyDef(bodyDef, data, idx, true, false);

            body = Box2DEx.createBody(this.levelInst.world, this.bodyDef, this, "LOAD");
            
            shape.setRadius(0.14999999f);

            fixtureDef.shape = shape;
            fixtureDef.density = 1.0f;
            fixtureDef.restitution = 1.0f;
            fixtureDef.friction = 0.0f;
            fixtureDef.filter.categoryBits = 16;
            fixtureDef.filter.maskBits = 271;
            
            fixture = Box2DEx.createFixture(body, fixtureDef, this, "LOAD");
        }
        
        // Elevation state comes first, as in saveToData.
        elevationHandler.loadFromData(data, idx);
        // Read before the effects below because the apply methods only take effect for a ball in
        // play.
        ballState = Enums.BallState.getFromData(data, idx);
        justReleasedFromPaddle = data.getBytes(justReleasedFromPaddle, idx, F.sizeof(justReleasedFromPaddle));

        // The saved effect and its remaining time are reapplied without sound or explosion, which
        // also swaps in the effect's bundle and emitter.
        applyDestructionEffect(Enums.BallDestructionEffectType.getFromData(data, idx), data.getFloatAtIndex(idx), false);
        
        destructionEffectPower = data.getBytes(destructionEffectPower, idx, F.sizeof(destructionEffectPower));
        destructionEffectPowerDecrement = data.getBytes(destructionEffectPowerDecrement, idx, F.sizeof(destructionEffectPowerDecrement));
        destructionEffectPowerResetTimeLeft = data.getBytes(destructionEffectPowerResetTimeLeft, idx, F.sizeof(destructionEffectPowerResetTimeLeft));
        
        // Extra gold is restored through its apply method, which rebuilds the emitter.
        applyExtraGoldEffectForTime(data.getFloatAtIndex(idx));
        // A saved -1 restores a permanent speed increase, a positive value a timed one.
        applyVelocityIncreaseForTime(data.getFloatAtIndex(idx));
        // The saved multipliers then overwrite the values the apply call set.
        velocityMultiplier = data.getBytes(velocityMultiplier, idx, F.sizeof(velocityMultiplier));
        targetVelocityMultiplier = data.getBytes(targetVelocityMultiplier, idx, F.sizeof(targetVelocityMultiplier));

        // Echo ring buffer in the same layout as saveToData.
        data.getBytes(prevPositions, idx, 4);
        data.getBytes(prevPositionFrameIndices, idx, 4);
        data.getBytes(prevPositionTimes, idx, 4);

        prevPositionIndex = data.getBytes(prevPositionIndex, idx, F.sizeof(prevPositionIndex));
        
        // Pixel position used by the next step's crossing tests.
        prevPosition = data.getBytes(prevPosition, idx, F.sizeof(prevPosition));
        
        totalHitpoints = data.getBytes(totalHitpoints, idx, F.sizeof(totalHitpoints));
        hitpoints = data.getBytes(hitpoints, idx, F.sizeof(hitpoints));
        paddleContact = data.getBytes(paddleContact, idx, F.sizeof(paddleContact));
        bottomContact = data.getBytes(bottomContact, idx, F.sizeof(bottomContact));
        paddleContactTimeLeft = data.getBytes(paddleContactTimeLeft, idx, F.sizeof(paddleContactTimeLeft));

        needToStickToPaddle = data.getBytes(needToStickToPaddle, idx, F.sizeof(needToStickToPaddle));

        streakBrickCount = data.getBytes(streakBrickCount, idx, F.sizeof(streakBrickCount));
        streakIteration = data.getBytes(streakIteration, idx, F.sizeof(streakIteration));
        movementIteration = data.getBytes(movementIteration, idx, F.sizeof(movementIteration));
        movementFramesLeft = data.getBytes(movementFramesLeft, idx, F.sizeof(movementFramesLeft));
        
        resetVelocities = data.getBytes(resetVelocities, idx, F.sizeof(resetVelocities));

        velocityNormalizationCounter = data.getBytes(velocityNormalizationCounter, idx, F.sizeof(velocityNormalizationCounter));
        nextRandomVelocityAdjustment = data.getBytes(nextRandomVelocityAdjustment, idx, F.sizeof(nextRandomVelocityAdjustment));

        anyBrickCollisionSinceLastPaddleCollision = data.getBytes(anyBrickCollisionSinceLastPaddleCollision, idx, F.sizeof(anyBrickCollisionSinceLastPaddleCollision));
    }

    /**
     * Writes the ball's state in a fixed order that loadFromData reads back; object references go
     * in postSaveToData.
     */
    @Override
    public void saveToData(NSMutableData data) {
        // Assumes a body exists, so a destroyed ball is not saved.
        Box2DStreamer.saveBody(body, data, true, false);
        
        elevationHandler.saveToData(data);
        // Enums are written by value.
        data.appendBytes(ballState.getValue(), F.sizeof(ballState));
        data.appendBytes(justReleasedFromPaddle, F.sizeof(justReleasedFromPaddle));
        data.appendBytes(destructionEffect.getValue(), F.sizeof(destructionEffect));
        // Remaining effect time follows the effect type so loadFromData can pass both to
        // applyDestructionEffect.
        data.appendBytes(frameGroupOverrideTimeLeft, F.sizeof(frameGroupOverrideTimeLeft));
        
        data.appendBytes(destructionEffectPower, F.sizeof(destructionEffectPower));
        data.appendBytes(destructionEffectPowerDecrement, F.sizeof(destructionEffectPowerDecrement));
        data.appendBytes(destructionEffectPowerResetTimeLeft, F.sizeof(destructionEffectPowerResetTimeLeft));
        
        data.appendBytes(extraGoldEffectTimeLeft, F.sizeof(extraGoldEffectTimeLeft));
        data.appendBytes(velocityIncreaseTimeLeft, F.sizeof(velocityIncreaseTimeLeft));
        data.appendBytes(velocityMultiplier, F.sizeof(velocityMultiplier));
        data.appendBytes(targetVelocityMultiplier, F.sizeof(targetVelocityMultiplier));
        
        // Echo buffers and index, in the layout loadFromData expects.
        data.appendBytes(prevPositions, F.sizeof(FloatPoint4D.class)*4);
        data.appendBytes(prevPositionFrameIndices, 4*4);
        data.appendBytes(prevPositionTimes, 4*8);
        data.appendBytes(prevPositionIndex, F.sizeof(prevPositionIndex));
        
        data.appendBytes(prevPosition, F.sizeof(prevPosition));
        data.appendBytes(totalHitpoints, F.sizeof(totalHitpoints));        
        data.appendBytes(hitpoints, F.sizeof(hitpoints));        
        data.appendBytes(paddleContact, F.sizeof(paddleContact));
        data.appendBytes(bottomContact, F.sizeof(bottomContact));
        data.appendBytes(paddleContactTimeLeft, F.sizeof(paddleContactTimeLeft));

        data.appendBytes(needToStickToPaddle, F.sizeof(needToStickToPaddle));
        
        data.appendBytes(streakBrickCount, F.sizeof(streakBrickCount));
        data.appendBytes(streakIteration, F.sizeof(streakIteration));
        
        data.appendBytes(movementIteration, F.sizeof(movementIteration));
        data.appendBytes(movementFramesLeft, F.sizeof(movementFramesLeft));

        data.appendBytes(resetVelocities, F.sizeof(resetVelocities));
        
        data.appendBytes(velocityNormalizationCounter, F.sizeof(velocityNormalizationCounter));
        data.appendBytes(nextRandomVelocityAdjustment, F.sizeof(nextRandomVelocityAdjustment));

        data.appendBytes(anyBrickCollisionSinceLastPaddleCollision, F.sizeof(anyBrickCollisionSinceLastPaddleCollision));
    }

    /**
     * Second load pass, run once all objects exist, to resolve references saved as indices into
     * the level's arrays.
     */
    @Override
    public void postLoadFromData(NSData data, IntRef idx) {

        elevationHandler.postLoadFromData(data, idx);
    
        // -2 means stuck to the paddle, -1 means free, any other value is an index into the
        // level's game objects.
        int stickRef = data.getIntAtIndex(idx);
        
        // Re-sticks without sound; the body loaded earlier is replaced as in normal play.
        if (stickRef == -2) {
            stickToPaddleAfterAnimation(false);
        } else if (stickRef != -1) {
            stickToBrick((Brick)levelInst.gameObjects.get(stickRef));
        }
        
        // Explosion and contact lists are rebuilt from saved indices.
        destructionEffectExplosions = (new NSMutableArray<Explosion>()).initFromData(data, idx, levelInst().explosions);
        damagableObjectContacts = (new NSMutableArray()).initFromData(data, idx, levelInst.gameObjects);
        streakIndicator = (BallStreakBonusIndicator) levelInst.virtualGameObjects.objectAtIndexFromData(data, idx);
    }

    /**
     * Writes the references that postLoadFromData resolves: stick target, explosions, contacts and
     * streak indicator.
     */
    @Override
    public void postSaveToData(NSMutableData data) {
        elevationHandler.postSaveToData(data);
        // The paddle is written as -2 because loading re-sticks it through
        // stickToPaddleAfterAnimation rather than by index.
        if (stickedObject == levelInst.paddle) {
            data.appendInt(-2);
        } else {
            // Other stick targets are saved as their index in the game objects array.
            levelInst.gameObjects.indexOfObjectToData(stickedObject, data);
        }
        // Lists are saved as indices into the level's arrays, in the order postLoadFromData reads
        // them.
        destructionEffectExplosions.saveIndicesInArray(levelInst.explosions, data);
        damagableObjectContacts.saveIndicesInArray(levelInst.gameObjects, data);
        levelInst.virtualGameObjects.indexOfObjectToData(streakIndicator, data);
    }

    /**
     * Balls do no work after the iteration pass.
     */
    @Override
    public void postIterate() {}
}
