/*
 * Drives the player's paddle as a Box2D dynamic body. A prismatic joint to the level's bottom body
 * keeps it on a horizontal track, and a stiff mouse joint pulls it toward `translatedPosition`.
 * Input calls (`beginTranslationWithAbsoluteValue`, then `changeTranslationTo`) set that target,
 * and `iterateByDelta` pushes it into the joint. Each power-up is an apply/remove pair around a
 * time-left field where 0 means off. At expiry `iterateByDelta` sets the timer to -1 so the remove
 * method's zero guard passes, and the remove method sets it back to 0. Extension changes move
 * current size and angle toward their targets and rebuild the fixtures. `saveToData` and
 * `loadFromData` stream the body and all effect state in one fixed order.
 */
package com.evvitro.games.brickbreaker.game.core.Paddles;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.badlogic.gdx.physics.box2d.joints.MouseJoint;
import com.badlogic.gdx.physics.box2d.joints.MouseJointDef;
import com.badlogic.gdx.physics.box2d.joints.PrismaticJointDef;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.core.DamagableObject;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.DamagingObject;
import com.evvitro.games.brickbreaker.game.core.GameObject;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.PaddleFixture;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.brickbreaker.game.core.brick.BreakableBrick;
import com.evvitro.games.brickbreaker.game.core.brick.BrickLink;
import com.evvitro.games.brickbreaker.game.core.collectable.Collectable;
import com.evvitro.games.brickbreaker.game.core.level.TombsLevelInst;
import com.evvitro.games.brickbreaker.game.core.projectile.PaddleCannonProjectile;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.box2dex.Box2DStreamer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FloatArrayPointer;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.EmitterBundle;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.ParticleSystem;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.sound.Sound;
import com.evvitro.games.lib.sound.SoundInst;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.FrameGroupBundle;
import com.evvitro.games.lib.texture.FrameGroupInst;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;

public class Paddle implements DamagingObject, PositionedObject
{
    static final float magnetDistance = 1.125f;

    /**
     * Owning level. It supplies the physics world, textures, sounds, the world-space particle
     * system and the lists of balls and game objects.
     */
    public LevelInst levelInst;
    
    /**
     * Physics body of the paddle. It is null after `takeBody` has handed it to another paddle, and
     * every method that reads it then fails.
     */
    protected Body body;
    /**
     * Three fixture owners created with sides -1, 0 and 1. `updateExtension` uses index 0 for the
     * left piece, 1 for the middle and 2 for the right.
     */
    public NSArray<PaddleFixture> paddleFixtures;
    /**
     * Circular shield fixture. It exists only between `applyShieldForTime` and `removeShield`;
     * `shouldBallTouchShield` reads its shape.
     */
    public Fixture shieldFixture;
    /**
     * Joint whose target x is refreshed from `translatedPosition` whenever `updateMouseJoint` is
     * positive.
     */
    public MouseJoint mouseJoint;
    public FrameGroupBundle frameGroupBundle;
    public EmitterBundle emitterBundle;
    /**
     * Paddle-local particle system holding up to 60 particles. Its emitters are drawn with the
     * paddle's translated matrix, so they are placed in paddle-relative units. Emitters that must
     * stay put in the world go to `levelInst.particleSystem` instead.
     */
    public ParticleSystem particleSystem;
    /**
     * One textured quad spanning the view width, drawn behind the paddle as the rope. Its texture
     * offset scrolls with the paddle's x.
     */
    public VertexArray ropeFrameVertexArray;
    /**
     * Vertex data of the middle frame. For the half-arc shape, `updateExtension` rewrites its x
     * and u values so the drawn middle widens with `extensionSize`.
     */
    public VertexArray middleFrameVertexArray;
    public FrameGroupInst chargeFrameGroupInst;
    
    /**
     * Movement gain used as `speedBase - slowIntensity * speedReduction` in relative translation.
     * `setSpeedCoefficient` sets both fields so the gain at full slow is always 0.5.
     */
    public float speedBase;
    public float speedReduction;
    
    public boolean hasMiddleCannon;
    /**
     * Seconds between cannon volleys. `iterateByDelta` uses it as the `fmod` period, so a smaller
     * value fires faster.
     */
    public float cannonProjectileLaunchSpeed;
    /**
     * Upgrade-derived strength of the pull on falling collectables; 0 turns the pull off in
     * `iterateByDelta`.
     */
    public float collectableMagnetPower;
    
    public EmitterInst beamEmitterInst;
    public EmitterInst slowEmitterInst;
    public EmitterInst collectableMultiplierEmitterInst;
    public EmitterInst collectablePickUpEmitterInst;
    public EmitterInst ballForceEmitterInst;
    public EmitterInst shieldEmitterInst;
    /**
     * Index 0 is drawn across the flat middle, and index 1 is drawn twice, mirrored, at both ends.
     * Both exist only while `ballMagnetTimeLeft` is nonzero.
     */
    public EmitterInst[] ballMagnetEmitterInsts = new EmitterInst[2];
    
    /**
     * Two explosion emitters added by `levelFailureDestroy`. `drawWithMatrix` draws them only when
     * `destroyed` is set.
     */
    public EmitterInst[] destroyEmitterInst = new EmitterInst[2];
    /**
     * -1 in both hitpoint fields means unlimited. `applyBallCollision` then skips counting.
     */
    public int totalHitpoints;
    public int hitpoints;
    
    public SoundInst beamSoundInst;
    public SoundInst extensionSoundInst;
    public SoundInst ballForceSoundInst;
    
    /**
     * Beam state. 0 is off, values up to 1 are charging, and crossing 1 fires once. From 1.3 on
     * the beam ends; -1 is set briefly so `removeBeam` passes its guard.
     */
    public float beamIteration;
    /**
     * Paddle x in drawing units captured at the moment the beam fires. The fired beam stays there
     * while the paddle moves on.
     */
    public float beamPosition;
    
    /**
     * Current width of the flat middle in drawing units. It moves toward `targetExtensionSize` by
     * 50 per 0.35 s.
     */
    public float extensionSize;
    public float targetExtensionSize;
    /**
     * Current side angle in radians. Rotation of the side pieces about the pivot is this minus the
     * base angle 0.3926991.
     */
    public float extensionAngle;
    public float targetExtensionAngle;
    /**
     * Horizontal reach of the tilted sides, `sin(extensionAngle) * 262.2`. It is added to half the
     * size for emitter widths and the collectable range.
     */
    public float extensionRange;

    /**
     * Negative values are the charge ramp between -0.5 and 0, which `getChargeAlpha` maps to 0 and
     * 1. Non-negative values are the time inside the current firing period.
     */
    public float cannonIteration;
    /**
     * Volleys still to fire. 0 means no cannon, and -1 is set briefly so `removeCannon` passes its
     * guard.
     */
    public int cannonFireTimesLeft;
    
    public float lockTimeLeft;
    /**
     * Opacity of the lock overlay. It rises to 1 in 0.1 s while locked and falls back to 0 in 0.1
     * s afterwards.
     */
    public float lockAlpha;
    public float shieldTimeLeft;
    /**
     * Shield rotation phase in [0, 1), advanced by a quarter per second.
     */
    public float shieldIteration;
    public float slowTimeLeft;
    /**
     * Slow blend in [0, 1]. It ramps up while `slowTimeLeft` runs and down after it ends;
     * `setSlowIntensity` is the only setter that rebases the drag origin.
     */
    public float slowIntensity;
    /**
     * When true, the ball magnet counts as on regardless of its timer, and `removeBallMagnet`
     * keeps stuck balls attached.
     */
    private boolean oneTimeBallMagnet;
    public float ballMagnetTimeLeft;
    public float ballForceTimeLeft;
    public float collectableMultiplierTimeLeft;
    public float collectablePickUpTimeLeft;

    /**
     * Armed to 0.5 s by `getGoldBonusIndicatorOffset` and counted down in `iterateByDelta`.
     */
    public float goldBonusIndicatorTimeLeft;
    
    /**
     * Extension step from 0 to 3. `setExtension` turns it into target size or angle depending on
     * the paddle shape.
     */
    public int extension;
    /**
     * Set for the small-paddle restriction. The paddle then starts at step 0, and `applyExtension`
     * ignores every call.
     */
    public boolean lockedExtension;
    public float extensionTimeLeft;
    
    public boolean destroyed;
    
    /**
     * Number of further frames in which `iterateByDelta` resends the joint target. It is set to 2
     * after any movement or shape change.
     */
    public int updateMouseJoint;
    
    public float velocity;
    /**
     * Body x in world units at the start of the current drag gesture. Relative and absolute
     * translations are measured from it.
     */
    public float initialPosition;
    public float translationMultiplier;
    /**
     * Target body x in world units for the mouse joint. Movement is detected by comparing it with
     * `prevTranslatedPosition`.
     */
    public float translatedPosition;
    public float prevTranslatedPosition;
    /**
     * Offset in world units added to the body x when reporting `position`. It lets the drawn
     * paddle sit at a value other than the body position.
     */
    public float virtualTranslation;
    
    
    
    
    /**
     * Builds a fresh paddle at drawing-unit point `p`. It picks textures and emitters for the
     * level's paddle type and shape, builds the rope and middle vertex arrays, creates the body
     * and its two joints, then the extension fixtures. The order matters because `updateExtension`
     * needs the body and `paddleFixtures` to exist.
     */
    public Paddle initAt(FloatPoint p, LevelInst levelInst)
    {
        this.levelInst = levelInst;

        // Bundles are indexed by `2 * type + shape` past a fixed base, for example type 1 with
        // shape 1 selects bundle 19.
        frameGroupBundle = this.levelInst.gameTexture.frameGroupBundles.get(16 + (2 * this.levelInst.paddleType.value) + this.levelInst.paddleShape.value);
        emitterBundle = this.levelInst.gameTexture.emitterBundles.get(14 + (2 * this.levelInst.paddleType.value) + this.levelInst.paddleShape.value);
        particleSystem = (new ParticleSystem()).initWithMaxParticleCount(60, 0, 1.0f);
        
        Frame frame = frameGroupBundle.frameGroups.get(0).frames.get(0);
        FloatRect frameRect = frame.rect;
        
        FloatArrayPointer data = F.mallocFloatArrayPointer(64);
        // The rope quad is centred on 1080 drawing units. For a view width of 720 its x runs from
        // 180 to 900, and u runs from `viewWidth / frameWidth` down to 0, so the texture repeats
        // across the width.
        data.array[0] = data.array[8] = (1080.0f - this.levelInst.viewSize.width) * 0.5f;
        data.array[2] = data.array[10] = this.levelInst.viewSize.width / frameRect.size.width;
        // Each vertex has four floats (x, y, u, v). Vertices 0 and 1 form the top edge at the
        // frame's origin y, and vertices 2 and 3 the bottom edge at origin y plus height.
        data.array[1] = data.array[5] = frameRect.origin.y;
        data.array[3] = data.array[7] = 0.0f;
        
        data.array[4] = data.array[12] = (this.levelInst.viewSize.width + 1080.0f) * 0.5f;
        data.array[6] = data.array[14] = 0.0f;
        data.array[9] = data.array[13] = frameRect.origin.y + frameRect.size.height;
        data.array[11] = data.array[15] = frame.textureRect.size.height;
        
        ropeFrameVertexArray = (new VertexArray()).initWithVertexData(data.array, 64, 2, GLUtil.texture2DVertexAttributes, false);
        
        // Frame 4 is the middle piece. Its vertex data is copied into its own array so
        // `updateExtension` can rewrite it without touching the shared frame.
        frame = frameGroupBundle.frameGroups.get(0).frames.get(4);
        int dataSize = frame.getVertexDataSize();
        data = F.mallocFloatArrayPointer(dataSize);
        frame.getVertexData(data);
        middleFrameVertexArray = (new VertexArray()).initWithVertexData(data.array, dataSize, 2, GLUtil.texture2DVertexAttributes, false);
        
        chargeFrameGroupInst = (new FrameGroupInst()).initFromFrameGroup(frameGroupBundle.frameGroups.get(4));
        
        collectableMagnetPower = this.levelInst.profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralPaddleCollectableMagnet);
        
        // Current size and angle are set straight to their targets, so the paddle starts at its
        // resting shape without animating.
        this.lockedExtension = this.levelInst.levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithSmallPaddle;
        this.setExtension(this.lockedExtension ? 0 : 1);
        extensionSize = targetExtensionSize;
        extensionAngle = targetExtensionAngle;
        extensionRange = M.sinf(extensionAngle) * 262.2f;
       
        paddleFixtures = new NSArray<PaddleFixture>(new PaddleFixture[]{new PaddleFixture().initWithSide(-1), new PaddleFixture().initWithSide(0), new PaddleFixture().initWithSide(1)});
        
        // Drawing units are scaled by 0.005 into world units here and throughout; `position`
        // divides by the same factor.
        Vector2 anchor = new Vector2(p.x * 0.005f, p.y * 0.005f);
        
        BodyDef bodyDef = new BodyDef();
        PrismaticJointDef jointDef = new PrismaticJointDef();
        MouseJointDef mouseJointDef = new MouseJointDef();
        
        //Create body
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        bodyDef.position.set(p.x * 0.005f, p.y * 0.005f);
        // Bullet mode makes Box2D use continuous collision for this fast-moving body.
        bodyDef.bullet = true;
        body = Box2DEx.createBody(this.levelInst.world, bodyDef, this, "INIT1");
        
        //Create joint
        jointDef.initialize(this.levelInst.bottomBody, body, anchor, new Vector2(1.0f, 0));
        // The body can slide 2.475 world units either side of its starting anchor along the x
        // axis.
        jointDef.lowerTranslation = -2.475f;
        jointDef.upperTranslation = 2.475f;
        jointDef.enableLimit = true;
        this.levelInst.world.createJoint(jointDef);
        
        mouseJointDef.bodyA = this.levelInst.bottomBody;
        mouseJointDef.bodyB = body;
        mouseJointDef.target.set(anchor);
        // High force, critical damping and 60 Hz make the body follow the target x closely without
        // overshoot.
        mouseJointDef.maxForce = 100000.0f;
        mouseJointDef.dampingRatio = 1.0f;
        mouseJointDef.frequencyHz = 60.0f;
        mouseJoint = (MouseJoint)this.levelInst.world.createJoint(mouseJointDef);
        
        // Cached once; `removeCannon`, the firing code and drawing read the field rather than
        // calling the method again.
        hasMiddleCannon = hasMiddleCannon();
        // An upgrade value of 1 gives 0.65 s between volleys, and 1.5 gives `(1 - 0.25) * 0.65 =
        // 0.4875` s.
        cannonProjectileLaunchSpeed = (1.0f - ((this.levelInst.profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralPaddleCannonFireTime) - 1.0f) * 0.5f)) * 0.65f;
        // -0.5 is the resting value that `getChargeAlpha` maps to 0, so the charge overlay starts
        // hidden.
        cannonIteration = -0.5f;
        
        extensionSoundInst = this.levelInst.soundInstHandler.newInstanceOfSound(this.levelInst.gameData.sounds.soundForKey("Paddle-Extension-Change"), Sound.SoundPlayType.ptManual, 1.0f, 1.0f);

        ballForceSoundInst = this.levelInst.soundInstHandler.newInstanceOfSound(this.levelInst.gameData.sounds.soundForKey("Paddle-BallForce-Loop"), Sound.SoundPlayType.ptContinuous, 1.0f, 1.0f);

        this.updateExtension();

        postLoad();
        // Unlimited hitpoints by default; only a Tombs level with the finite-hitpoints challenge
        // and a matching property overrides it.
        hitpoints = totalHitpoints = -1;

        if (this.levelInst.gameMode == Enums.GameMode.gmTombs
                && ((TombsLevelInst) this.levelInst).challengeType == Enums.LevelChallengeType.chFinitePaddleHitpoints
                && this.levelInst.properties.hasKeyWithPrefix("Level-Challenge-PaddleHitpoints")) {
            hitpoints = totalHitpoints = this.levelInst.properties.intForKey("Level-Challenge-PaddleHitpoints");
        }

        // Inverse-paddle levels negate relative drag movement and draw a second rope in
        // `drawWithMatrix`.
        this.translationMultiplier = (this.levelInst.levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithInversePaddle) ? -1.0f : 1.0f;
        // All three positions start at the body's x, so the first frame sees no movement.
        prevTranslatedPosition = translatedPosition = initialPosition = body.getPosition().x;
        
        return this;
    }
    
    /**
     * Builds a replacement paddle for the same level. It takes over the old paddle's body,
     * fixtures and mouse joint, and the prismatic joint stays attached to that body. Speed,
     * hitpoints, ball-magnet flag and drag state are copied from the old paddle. Its `take*` calls
     * leave the old paddle with null body, fixtures and mouse joint.
     */
    public Paddle initFromPaddle(Paddle paddle)
    {
        this.levelInst = paddle.levelInst;
        frameGroupBundle = this.levelInst.gameTexture.frameGroupBundles.get(16 + (2 * this.levelInst.paddleType.value) + this.levelInst.paddleShape.value);
        emitterBundle = this.levelInst.gameTexture.emitterBundles.get(14 + (2 * this.levelInst.paddleType.value) + this.levelInst.paddleShape.value);
        particleSystem = (new ParticleSystem()).initWithMaxParticleCount(60, 0, 1.0f);
        
        Frame frame = frameGroupBundle.frameGroups.get(0).frames.get(0);
        FloatRect frameRect = frame.rect;
        
        int ropeDataSize = F.sizeof(F.typeNames._float) * 16;
        FloatArrayPointer data = F.mallocFloatArrayPointer(ropeDataSize);
        data.array[0] = data.array[8] = (1080.0f - this.levelInst.viewSize.width) * 0.5f;
        data.array[2] = data.array[10] = this.levelInst.viewSize.width / frameRect.size.width;
        data.array[1] = data.array[5] = frameRect.origin.y;
        data.array[3] = data.array[7] = 0.0f;
        
        data.array[4] = data.array[12] = (this.levelInst.viewSize.width + 1080.0f) * 0.5f;
        data.array[6] = data.array[14] = 0.0f;
        data.array[9] = data.array[13] = frameRect.origin.y + frameRect.size.height;
        data.array[11] = data.array[15] = frame.textureRect.size.height;
        
        ropeFrameVertexArray = (new VertexArray()).initWithVertexData(data.array, ropeDataSize, 2, GLUtil.texture2DVertexAttributes, false);
        
        frame = frameGroupBundle.frameGroups.get(0).frames.get(4);
        int dataSize = frame.getVertexDataSize();
        data = F.mallocFloatArrayPointer(dataSize);
        frame.getVertexData(data);
        middleFrameVertexArray = (new VertexArray()).initWithVertexData(data.array, dataSize, 2, GLUtil.texture2DVertexAttributes, false);
        
        chargeFrameGroupInst = (new FrameGroupInst()).initFromFrameGroup(frameGroupBundle.frameGroups.get(4));
        
        collectableMagnetPower = this.levelInst.profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralPaddleCollectableMagnet);

        this.lockedExtension = this.levelInst.levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithSmallPaddle;
        this.setExtension(this.lockedExtension ? 0 : 1);
        extensionSize = targetExtensionSize;
        extensionAngle = targetExtensionAngle;
        extensionRange = M.sinf(extensionAngle) * 262.2f;
       
        paddleFixtures = paddle.takeFixtures();
        
        body = paddle.takeBody();
        // Rebinds the body's user object so collision callbacks reach the new paddle instead of
        // the old one.
        Box2DEx.setBodyObject(body, this, "INIT2");
        
        mouseJoint = paddle.takeMouseJoint();

        this.speedBase = paddle.speedBase;
        this.speedReduction = paddle.speedReduction;
        
        hasMiddleCannon = hasMiddleCannon();
        cannonProjectileLaunchSpeed = (1.0f - ((this.levelInst.profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralPaddleCannonFireTime) - 1.0f) * 0.5f)) * 0.65f;
        cannonIteration = -0.5f;
        
        extensionSoundInst = this.levelInst.soundInstHandler.newInstanceOfSound(this.levelInst.gameData.sounds.soundForKey("Paddle-Extension-Change"), Sound.SoundPlayType.ptManual, 1.0f, 1.0f);
        
        // Copied straight into the field, bypassing `setOneTimeBallMagnet`, so the level's main
        // iteration is not paused or resumed a second time.
        this.oneTimeBallMagnet = paddle.oneTimeBallMagnet;

        ballForceSoundInst = this.levelInst.soundInstHandler.newInstanceOfSound(this.levelInst.gameData.sounds.soundForKey("Paddle-BallForce-Loop"), Sound.SoundPlayType.ptContinuous, 1.0f, 1.0f);

        this.updateExtension();

        postLoad();
        
        totalHitpoints = paddle.totalHitpoints;
        hitpoints = paddle.hitpoints;
        
        this.translationMultiplier = (this.levelInst.levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithInversePaddle) ? -1.0f : 1.0f;
        
        // Copying the drag state keeps an ongoing gesture continuous across the swap.
        this.initialPosition = paddle.initialPosition;
        this.translatedPosition = paddle.translatedPosition;
        this.prevTranslatedPosition = paddle.prevTranslatedPosition;
        this.virtualTranslation = paddle.virtualTranslation;
        return this;
    }
    
    /**
     * Stops the sounds this paddle owns. The beam sound exists only after `applyBeam`, which is
     * why it alone is null-checked.
     */
    @Override
    public void destroy()
    {
        if(beamSoundInst != null) {
            beamSoundInst.stopSound();
        }
        
        extensionSoundInst.stopSound();
        
        ballForceSoundInst.stopSound();
    }

    /**
     * Releases the vertex buffers allocated for the rope and middle arrays.
     */
    public void dealloc()
    {
        F.free(ropeFrameVertexArray.vertexData);
        F.free(middleFrameVertexArray.vertexData);
    }
    
    /**
     * Hands the body to the caller and clears this paddle's reference, so only one paddle drives
     * it.
     */
    public Body takeBody()
    {
        Body body = this.body;
        this.body = null;
        return body;
    }
    
    public NSArray<PaddleFixture> takeFixtures()
    {
        NSArray<PaddleFixture> paddleFixtures = this.paddleFixtures;
        this.paddleFixtures = null;
        return paddleFixtures;
    }
    
    public MouseJoint takeMouseJoint()
    {
        MouseJoint mouseJoint = this.mouseJoint;
        this.mouseJoint = null;
        return mouseJoint;
    }
    
    /**
     * Overridable switch for a third cannon; the base paddle has none.
     */
    public boolean hasMiddleCannon()
    {
        return false;
    }
    
    
    
    
    
    
    
    
    
    
    
    /**
     * Acts only on a real change, so every pause of the level's main iteration is matched by one
     * resume when the flag is cleared.
     */
    public void setOneTimeBallMagnet(boolean oneTimeBallMagnet)
    {
        if(this.oneTimeBallMagnet != oneTimeBallMagnet) {
            this.oneTimeBallMagnet = oneTimeBallMagnet;
            
            if (this.oneTimeBallMagnet) {
                this.levelInst.pauseIterationMain(false);
            } else {
                this.levelInst.resumeIterationMain(false);
            }
        }
    }
    
    
    @Override
    public Enums.DamageSource damageSource()
    {
        return Enums.DamageSource.dsPaddle;
    }
    
    @Override
    public Enums.DamageType damageType()
    {
        return Enums.DamageType.dtCollision;
    }
    
    @Override
    public Vector2 worldPosition(Vector2 res)
    {
        return res.set(body.getPosition());
    }
    
    @Override
    public Body body()
    {
        return body;
    }

    @Override
    public int groundLayer()
    {
        return 0;
    }
    
    @Override
    public int damageChainIndex()
    {
        return 0;
    }
    
    @Override
    public boolean isActive()
    {
        return false;
    }
    @Override
    public boolean isReactive()
    {
        return true;
    }
    
    @Override
    public Enums.SaveType saveType()
    {
        return Enums.SaveType.stStatic;
    }
    
    /**
     * Hook run at the end of both init paths; empty in the base paddle.
     */
    public void postLoad()
    {
    }

    static Vector2 tmp1V2_radiusPositionAt = new Vector2();
    /**
     * Returns the point 1.311 world units above the body, with x clamped to the flat middle span.
     * For a body at x 2.7 and size 100, half-width 0.25 gives a range of [2.45, 2.95], so x 3.2
     * yields 2.95. The result is a shared static vector, and callers copy it before calling again.
     */
    public Vector2 radiusPositionAt(float x)
    {
        Vector2 v = tmp1V2_radiusPositionAt.set(body.getPosition());

        float extensionSize = this.extensionSize * 0.5f * 0.005f;
        v.x = Util.ensureRange(x, v.x - extensionSize, v.x + extensionSize);
        v.y += 1.311f;
        
        return v;
    }
    
    /**
     * The magnet counts as on either through the one-time flag or while its timer is nonzero,
     * including the transient -1.
     */
    public boolean isBallMagnetOn()
    {
        return oneTimeBallMagnet || (ballMagnetTimeLeft != 0.0f);
    }
    
    public boolean shouldBallTouchShield(Ball ball)
    {
        // The shield's world centre is the body position plus the circle's local offset of 0.225
        // up.
        Vector2 contact = P.V2.next().set(body.getPosition());
        contact.add(((CircleShape)shieldFixture.getShape()).getPosition());
        
        return Box2DEx.b2BodyMovingTowardsPositionWithVelocity(ball.body, contact, body.getLinearVelocity());
    }
    
    /**
     * Maps `cannonIteration` of -0.5 to 0, -0.25 to 0.5, and 0 or above to 1.
     */
    public float getChargeAlpha()
    {
        return 1.0f + M.MIN(cannonIteration, 0.0f) / 0.5f;
    }
    
    /**
     * Alternates between two results. With the timer off it returns 0 and arms 0.5 s; if called
     * again before that expires it returns -40 and clears the timer.
     */
    public float getGoldBonusIndicatorOffset()
    {
        float offset = 0.0f;
        
        if (goldBonusIndicatorTimeLeft != 0.0f) {
            offset -= 40.0f;
            goldBonusIndicatorTimeLeft = 0.0f;
        } else {
            goldBonusIndicatorTimeLeft = 0.5f;
        }
        
        return offset;
    }
    
    /**
     * The half-arc shape widens its flat middle by 50 per step at a fixed angle, so step 2 gives
     * size 100. Other shapes keep size 0 and tilt the sides by 0.10471976 per step, so step 3
     * gives an angle of 0.70685838.
     */
    public void setExtension(int extension)
    {
        this.extension = extension;
        
        if(levelInst.paddleShape == Enums.PaddleShape.psHalfArc) {
            targetExtensionSize = this.extension * 50.0f;
            targetExtensionAngle = 0.3926991f;
        } else {
            targetExtensionSize = 0.0f;
            targetExtensionAngle = 0.3926991f + this.extension * 0.10471976f;
        }
    }
    
    /**
     * Converts body x plus `virtualTranslation` back to drawing units. A body at x 2.7 with no
     * virtual offset reports 540.
     */
    @Override
    public FloatPoint position(FloatPoint res)
    {
        Vector2 p = body.getPosition();
        
        return res.set((p.x + virtualTranslation) / 0.005f, p.y / 0.005f);
    }
    
    /**
     * Rebuilds the three shaped fixtures from the current `extensionSize` and `extensionAngle`. It
     * is called every frame the shape animates and after loading. Old fixtures are gathered into a
     * list first and destroyed afterwards, so the body's fixture list is not changed while it is
     * being iterated. Only fixtures whose user data is a `PaddleFixture` are removed.
     */
    public void updateExtension()
    {
        FrameGroup frameGroup = frameGroupBundle.frameGroups.get(0);

        Util.deadFixtures.clear();
        
        //Remove old fixtures
        for (Fixture fixture : body.getFixtureList()) {
            if(fixture.getUserData() instanceof PaddleFixture) {
                Util.deadFixtures.add(fixture);
            }
            
        }

        for(Fixture fixture : Util.deadFixtures) {
            Box2DEx.destroyFixture(body, fixture);
        }
        
        //Create new fixtures
        if(levelInst.paddleShape == Enums.PaddleShape.psHalfArc) {
            float[] data = middleFrameVertexArray.vertexData;
            
            FloatRect frameRect = frameGroup.frames.get(4).rect;
            FloatRect textureRect = frameGroup.frames.get(4).textureRect;
            
            // The fraction cut from each side of the middle frame. A size of 0 gives 0.5, a
            // zero-width middle; 150 gives 0, the full frame; and 50 gives 1/3.
            float extension = (1.0f - (extensionSize / 150.0f)) * 0.5f;
            data[0] = data[8] = frameRect.origin.x + (frameRect.size.width * extension);
            data[2] = data[10] = textureRect.origin.x + (textureRect.size.width * extension);
            data[4] = data[12] = frameRect.origin.x + frameRect.size.width * (1.0f - extension);
            data[6] = data[14] = textureRect.origin.x + textureRect.size.width * (1.0f - extension);
            
            // Uploads the rewritten x and u values so the drawn middle matches the new width.
            middleFrameVertexArray.reloadBufferData();
        
            // The half-arc shape shifts the left and right pieces by half the extension size. Its
            // middle is scaled horizontally by `(size + 25) / 150`, so a size of 50 gives half
            // scale.
            frameGroup.frames.get(2).shape.addFixturesForObject(paddleFixtures.get(0), P.FloatPointMake_P_N(-extensionSize * 0.5f, 0.0f), 0.005f, body, 10.0f, 0.0f, 1.0f, (short)4, (short)210, false);
            
            frameGroup.frames.get(4).shape.addFixturesForObject(paddleFixtures.get(1), Util.FloatPointZeroPool(), P.FloatPointMake_P_N((extensionSize + 25.0f) / 150.0f * 0.005f, 0.005f), body, 10.0f, 0.0f, 1.0f, (short)4, (short)210, false);
            
            frameGroup.frames.get(5).shape.addFixturesForObject(paddleFixtures.get(2), P.FloatPointMake_P_N(extensionSize * 0.5f, 0.0f), 0.005f, body, 10.0f, 0.0f, 1.0f, (short)4, (short)210, false);
            
        } else {
            // The other shapes keep the sides in place but rotate them about the pivot (0, 262.2)
            // by minus and plus the angle beyond the base. This matches the rotation used when
            // drawing.
            frameGroup.frames.get(2).shape.addFixturesForObject(paddleFixtures.get(0), Util.FloatPointZeroPool(), 0.005f, -(extensionAngle - 0.3926991f), P.FloatPointMake_P_N(0.0f, 262.2f), body, 10.0f, 0.0f, 1.0f, (short)4, (short)210, false);
            
            frameGroup.frames.get(4).shape.addFixturesForObject(paddleFixtures.get(1), Util.FloatPointZeroPool(), 0.005f, body, 10.0f, 0.0f, 1.0f, (short)4, (short)210, false);
            
            frameGroup.frames.get(5).shape.addFixturesForObject(paddleFixtures.get(2), Util.FloatPointZeroPool(), 0.005f, extensionAngle - 0.3926991f, P.FloatPointMake_P_N(0.0f, 262.2f), body, 10.0f, 0.0f, 1.0f, (short)4, (short)210, false);
        }
    }
    
    /**
     * A coefficient of 1 gives a base of 1.6 and a reduction of 1.1. The gain is 1.6 unslowed and
     * 0.5 at full slow for any coefficient.
     */
    public void setSpeedCoefficient(float speedCoefficient)
    {
        this.speedReduction = (this.speedBase = speedCoefficient * 0.6f + 1.0f) - 0.5f;
    }
    
    @Override
    public int applyDamagableCollision(DamagableObject damagableObject, WorldManifold manifold)
    {
        int damagePoints = 0;
        
        if(shieldTimeLeft > 0.0f) {
            damagePoints = 1000;
        }
        
        return damagePoints;
    }
    
    
    
    /**
     * Counts ball hits only when hitpoints are finite. The hit that brings them to 0 destroys the
     * paddle and fails the challenge. `initAt` sets finite hitpoints only for a Tombs level, which
     * the cast relies on.
     */
    public void applyBallCollision(Ball ball)
    {
        if ((totalHitpoints != -1) && (--hitpoints <= 0)) {
            levelFailureDestroy();
            ((TombsLevelInst)this.levelInst).failChallenge();
        }
    }
    
    @Override
    public void applyWallCollision(Body wallBody, WorldManifold manifold)
    {
    }
    
    @Override
    public void applyBrickLinkCollision(BrickLink brickLink, WorldManifold manifold)
    {
    }
    
    /**
     * Starts charging unless any beam state is already active. The value 0.001 marks the beam as
     * on while `iterateByDelta` carries it toward the firing point at 1.
     */
    public void applyBeam()
    {
        if (beamIteration != 0.0f) {
            return;
        }
        
        beamIteration = 0.001f;
        
        beamEmitterInst = this.levelInst().particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(0), 0, Util.FloatPointZeroPool(), true, true);

        beamSoundInst = this.levelInst.soundInstHandler.newInstanceOfSound(this.levelInst.gameData.sounds.soundForKey("Paddle-Beam-Apply"), Sound.SoundPlayType.ptAutoRelease, 1.0f, 1.0f);

        beamSoundInst.playSound();
        
    }
    
    /**
     * A beam that has fired (1 or more) is left to finish; only a charging beam or the transient
     * -1 gets past this guard.
     */
    public void removeBeam()
    {
        if (beamIteration == 0.0f || beamIteration >= 1.0f) {
            return;
        }

        // The apply sound is stopped only while charging; a beam loaded from a save has none. On
        // the -1 path from iterateByDelta the auto-release sound is left to finish.
        if (beamIteration > 0.0f && beamSoundInst != null) {
            beamSoundInst.stopSound();
        }
        
        beamIteration = 0.0f;
        
        levelInst().particleSystem.removeEmitterInst(beamEmitterInst);
        beamEmitterInst = null;
    }
    
    /**
     * Keeps the larger count instead of adding. With 3 volleys left, applying 5 gives 5, but
     * applying 2 keeps 3.
     */
    public void applyCannonForFireTimes(int fireTimes)
    {
        cannonFireTimesLeft = M.MAX(cannonFireTimesLeft, fireTimes);
        
        levelInst.playSound("Paddle-Cannon-Apply");
    }
    
    /**
     * Ends the cannon with puffs at each cannon position. Setting -0.001 hands over to the fade
     * branch of `iterateByDelta`, which lowers it to -0.5 over about 0.25 s while the charge
     * overlay dims.
     */
    public void removeCannon()
    {
        if(cannonFireTimesLeft == 0) {
            return;
        }
        
        FloatPoint position = position(P.FP.next());
        cannonFireTimesLeft = 0;
        cannonIteration = -0.001f;
        
        levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(3), 0, P.FloatPointMake_P_N(position.x - 55.0f, position.y), true, true);
        levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(3), 0, P.FloatPointMake_P_N(position.x + 55.0f, position.y), true, true);
        
        if(hasMiddleCannon) {
            levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(3), 0, P.FloatPointMake_P_N(position.x, position.y - 10.0f), true, true);
        }
    }
    
    /**
     * Sizes the emitter to the paddle's reach in hundreds of drawing units. A reach of 200 gives a
     * width scale of 2 and an intensity halfway between 1 and that scale, 1.5.
     */
    public void updateCollectableMultiplier()
    {
        if(collectableMultiplierTimeLeft != 0.0f) {
            collectableMultiplierEmitterInst.emissionAreaScale.set((extensionRange + extensionSize * 0.5f) / 100.0f, 1.0f);
            collectableMultiplierEmitterInst.setEmissionIntensity(1.0f + (((extensionRange + extensionSize * 0.5f) / 100.0f) - 1.0f) * 0.5f);
        }
    }
    
    /**
     * A zero duration is ignored, which also lets `loadFromData` pass saved zero timers straight
     * through. The emitter is created only when the effect turns on; later calls just extend the
     * timer to the larger value.
     */
    public void applyCollectableMultiplierForTime(float delta)
    {
        if (delta == 0.0f) {
            return;
        }
        
        boolean activate = collectableMultiplierTimeLeft == 0.0f;
        collectableMultiplierTimeLeft = M.MAX(collectableMultiplierTimeLeft, delta);

        if(activate) {
            collectableMultiplierEmitterInst = particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(4), 0, Util.FloatPointZeroPool(), true, true);
            updateCollectableMultiplier();
        }
        
        levelInst.playSound("Paddle-CollectableMultiplier-Apply");
    }
    
    public void removeCollectableMultiplier()
    {
        if(collectableMultiplierTimeLeft == 0.0f) {
            return;
        }

        collectableMultiplierTimeLeft = 0.0f;
        particleSystem.removeEmitterInst(collectableMultiplierEmitterInst);
        collectableMultiplierEmitterInst = null;
    }
    
    public void applyCollectablePickUpForTime(float delta)
    {
        if (delta == 0.0f) {
            return;
        }
        
        // On activation every `Collectable` currently in the level is picked up at once.
        // Collectables spawned later are not affected by this loop.
        if (collectablePickUpTimeLeft == 0.0f) {
        
            for (int i = 0; i < levelInst.gameObjects.size(); ++i) {
                GameObject gameObject = levelInst.gameObjects.get(i);
                if(gameObject instanceof Collectable) {
                    ((Collectable)gameObject).pickUp();
                }
            }
            
            collectablePickUpEmitterInst = particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(5), 0, Util.FloatPointZeroNew(), true, true);
        }
        
        collectablePickUpTimeLeft = M.MAX(collectablePickUpTimeLeft, delta);

        levelInst.playSound("Paddle-CollectablePickUp-Apply");
    }
    
    public void removeCollectablePickUp()
    {
        if(collectablePickUpTimeLeft == 0.0f) {
            return;
        }

        collectablePickUpTimeLeft = 0.0f;
        particleSystem.removeEmitterInst(collectablePickUpEmitterInst);
        collectablePickUpEmitterInst = null;
    }
    
    /**
     * Changes the step by `key`, clamped so the result stays in 0 to 3; with the step at 2, a key
     * of +3 becomes +1. The call is ignored while the extension is locked, while a lock is active,
     * or for a zero duration.
     */
    public void applyExtension(int key, float delta)
    {
        if (lockedExtension || lockTimeLeft != 0.0f || delta == 0.0f) {
            return;
        }
        
        key = Util.ensureRange(key, -extension, (3 - extension));
        
        if (key != 0) {
            setExtension(extension + key);
        }
        
        extensionTimeLeft = M.MAX(extensionTimeLeft, delta);

        levelInst.playSound("Paddle-Extension-Apply");
    }
    
    /**
     * Returns to step 1, the starting size, and lets `iterateByDelta` animate the shrink. A
     * locked-extension paddle never gets here because `applyExtension` never sets its timer.
     */
    public void removeExtension()
    {
        if (extensionTimeLeft == 0.0f) {
            return;
        }
        
        extensionTimeLeft = 0.0f;
        setExtension(1);
    }
    
    /**
     * Only the first application shows the three lock emitters, at the left end, the middle and
     * the right end. Later calls just extend the timer.
     */
    public void applyLockForTime(float delta)
    {
        if (delta == 0.0f) {
            return;
        }
        
        
        if (lockTimeLeft == 0.0f) {
            FloatPoint position = position(P.FP.next());
            
            levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(6), 0, P.FloatPointMake_P_N(position.x - extensionSize * 0.5f, position.y), true, true);
            levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(7), 0, position, true, true);
            levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(8), 0, P.FloatPointMake_P_N(position.x + extensionSize * 0.5f, position.y), true, true);

            levelInst.playSound("Paddle-Lock-Apply");
        }
        
        lockTimeLeft = M.MAX(lockTimeLeft, delta);
    }
    
    /**
     * Plays the release emitters at the same three points as `applyLockForTime`. It can also be
     * triggered early by `beginTranslationWithAbsoluteValue(true)`.
     */
    public void removeLock()
    {
        if (lockTimeLeft == 0.0f) {
            return;
        }
        
        FloatPoint position = position(P.FP.next());
        
        lockTimeLeft = 0.0f;

        levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(9), 0, P.FloatPointMake_P_N(position.x - extensionSize * 0.5f, position.y), true, true);
        levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(10), 0, P.FloatPointMake_P_N(position.x, position.y), true, true);
        levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(11), 0, P.FloatPointMake_P_N(position.x + extensionSize * 0.5f, position.y), true, true);
        
        levelInst.playSound("Paddle-Lock-Remove");
    }
    
    /**
     * On first activation this adds a circle fixture to the body, radius 0.825 and centred 0.225
     * above it, with its own collision filter bits. It is removed again only by `removeShield`.
     */
    public void applyShieldForTime(float delta)
    {
        if (delta == 0.0f) {
            return;
        }
        
        if (shieldTimeLeft == 0.0f) {
            CircleShape shape = new CircleShape();
            shape.getPosition().y = 0.225f;
            shape.setRadius(0.825f);
            
            FixtureDef fixtureDef = new FixtureDef();
            
            fixtureDef.shape = shape;
            fixtureDef.density = 1.0f;
            fixtureDef.restitution = 0.0f;
            fixtureDef.friction = 1.0f;
            fixtureDef.filter.categoryBits = 8;
            fixtureDef.filter.maskBits = 18;
            
            shieldFixture = Box2DEx.createFixture(body, fixtureDef, this, null);
            
            shieldEmitterInst = particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(15), 0, Util._FloatPointZero , true, true);
        }
        
        shieldTimeLeft = M.MAX(shieldTimeLeft, delta);
        
        levelInst.playSound("Paddle-Shield-Apply");
    }
    
    public void removeShield()
    {
        if(shieldTimeLeft == 0.0f) {
            return;
        }
        
        shieldTimeLeft = 0.0f;
        Box2DEx.destroyFixture(body, shieldFixture);
        shieldFixture = null;
        
        particleSystem.removeEmitterInst(shieldEmitterInst);
        shieldEmitterInst = null;
    }
    
    /**
     * Only the timer and emitter are set here; the slowing itself ramps in through `slowIntensity`
     * in `iterateByDelta`.
     */
    public void applySlowForTime(float delta)
    {
        if(delta == 0.0f) {
            return;
        }

        if (slowTimeLeft == 0.0f) {
            slowEmitterInst = particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(16), 0 , Util._FloatPointZero, true, true);
        }

        slowTimeLeft = M.MAX(slowTimeLeft, delta);
        
        levelInst.playSound("Paddle-Slow-Apply");
    }

    /**
     * The guard also admits a slow that is only fading out. Setting the intensity through
     * `setSlowIntensity` rebases the drag origin so the paddle does not jump.
     */
    public void removeSlow()
    {
        if(slowTimeLeft == 0.0f && slowIntensity == 0.0f) {
            return;
        }
        
        slowTimeLeft = 0.0f;
        setSlowIntensity(0.0f);
        
        particleSystem.removeEmitterInst(slowEmitterInst);
        slowEmitterInst = null;
    }
    
    /**
     * Emitter 0 scales with the middle width. Emitter 1 scales with the ratio of the side angle to
     * its base value and turns by half the angle.
     */
    public void updateBallMagnet()
    {
        if(ballMagnetTimeLeft != 0.0f) {
            
            ballMagnetEmitterInsts[0].emissionAreaScale.set(Util.FloatPointMakeNew(extensionSize, 1.0f));
            ballMagnetEmitterInsts[0].setEmissionIntensity(extensionSize);
            
            ballMagnetEmitterInsts[1].emissionAreaScale.set(Util.FloatPointMakeNew(1.0f, extensionAngle / 0.3926991f));
            ballMagnetEmitterInsts[1].setEmissionIntensity(extensionAngle / 0.3926991f);
            ballMagnetEmitterInsts[1].setAngle(-extensionAngle * 0.5f);
        }
    }
    
    /**
     * Both emitters sit at the pivot point (0, 262.2) in paddle units. `updateBallMagnet` then
     * fits them to the current shape.
     */
    public void applyBallMagnetForTime(float delta)
    {
        if(delta == 0.0f) {
            return;
        }
        
        boolean activate = ballMagnetTimeLeft == 0.0f;
        ballMagnetTimeLeft = M.MAX(ballMagnetTimeLeft, delta);
        
        if(activate) {
            ballMagnetEmitterInsts[0] = particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(12), 0 , P.FloatPointMake_P_N(0.0f, 262.2f), true, true);
            
            ballMagnetEmitterInsts[1] = particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(13), 0 , P.FloatPointMake_P_N(0.0f, 262.2f), true, true);
            
            updateBallMagnet();
        }
        
        levelInst.playSound("Paddle-Magnet-Apply");
    }
    
    /**
     * Unless the one-time magnet still holds them, all balls stuck to the paddle are released
     * before the emitters go.
     */
    public void removeBallMagnet()
    {
        if(ballMagnetTimeLeft == 0.0f) {
            return;
        }
        
        ballMagnetTimeLeft = 0.0f;
        if (!oneTimeBallMagnet) {
            levelInst.releaseAllBallsFromPaddle();
        }
        
        particleSystem.removeEmitterInst(ballMagnetEmitterInsts[0]);
        ballMagnetEmitterInsts[0] = null;
        
        particleSystem.removeEmitterInst(ballMagnetEmitterInsts[1]);
        ballMagnetEmitterInsts[1] = null;
    }
    
    /**
     * The apply sound plays and the loop sound fades in on every call, even when the effect was
     * already running.
     */
    public void applyBallForceForTime(float delta)
    {
        if(delta == 0.0f) {
            return;
        }
        
        if(ballForceTimeLeft == 0.0f) {
            ballForceEmitterInst = particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(14), 0 , Util.FloatPointZeroPool(), true, true);
        }
        
        ballForceTimeLeft = M.MAX(ballForceTimeLeft, delta);
        
        levelInst.playSound("Paddle-BallForce-Apply");
        ballForceSoundInst.fadeInOver(0.0f, 0.75f, 3.169f, false);
    }
    
    public void removeBallForce()
    {
        if(ballForceTimeLeft == 0.0f) {
            return;
        }
        
        ballForceTimeLeft = 0.0f;
        
        particleSystem.removeEmitterInst(ballForceEmitterInst);
        ballForceEmitterInst = null;
        
        ballForceSoundInst.fadeOutOver(0.0f, 0.0f, false);
        levelInst.playSound("Paddle-BallForce-Remove");
    }
    
    /**
     * Marks the paddle destroyed. `changeTranslationTo` then ignores input, and `drawWithMatrix`
     * shows the wreck frame with both explosion emitters.
     */
    public void levelFailureDestroy()
    {
        destroyEmitterInst[0] = levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(17), 0, Util.FloatPointZeroPool(), true, true);
        destroyEmitterInst[1] = levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(18), 0, Util.FloatPointZeroPool(), true, true);
        
        destroyed = true;
        
        levelInst.playSound("Paddle-Destroy");
    }
    
    /**
     * Ends every timed effect at once. Pick-up is only capped at 2 s so it expires through
     * `iterateByDelta`, and a fired beam is left to finish because `removeBeam` ignores it.
     */
    public void removeAllEffects()
    {
        removeBeam();
        removeCannon();
        removeCollectableMultiplier();
        collectablePickUpTimeLeft = M.MIN(collectablePickUpTimeLeft, 2.0f);
        removeExtension();
        removeLock();
        removeShield();
        removeSlow();
        removeBallMagnet();
        removeBallForce();
    }
    
    
    // gameLoop
    
    public void ballTypeDidUpdate()
    {
    }
    
    /**
     * Rebases `initialPosition` so the current target stays put when the drag gain changes
     * mid-gesture. Going from intensity 0 to 1 with gains 1.6 and 0.5, target 3.0 and origin 2.0
     * give a new origin of `3.0 - 1.0 * 0.5 / 1.6 = 2.6875`.
     */
    public void setSlowIntensity(float slowIntensity)
    {
        if (this.slowIntensity != slowIntensity) {
            float span1 = translatedPosition - initialPosition;
            
            initialPosition = translatedPosition - span1 * (speedBase - slowIntensity * speedReduction) / (speedBase - this.slowIntensity * speedReduction);
            this.slowIntensity = slowIntensity;
        }
    }
    
    /**
     * Starts a drag gesture from the body's current x and drops any virtual offset. Passing true
     * also cancels an active lock.
     */
    public void beginTranslationWithAbsoluteValue(boolean unlockPaddle)
    {
        if (unlockPaddle && lockTimeLeft != 0.0f) {
            removeLock();
        }
        
        initialPosition = body.getPosition().x;
        virtualTranslation = 0.0f;
    }
    
    /**
     * Ignored while locked or destroyed. The value is in drawing units. Absolute mode adds it
     * unscaled; relative mode applies direction and gain, so origin 2.7, value 100 and gain 1.6
     * give 3.5. Both clamp to 0.225 to 5.175 world units, that is 45 to 1035 drawing units.
     */
    public void changeTranslationTo(float value, boolean absolute)
    {
        if (lockTimeLeft != 0.0f || destroyed) {
            return;
        }
        
        if (absolute) {
            translatedPosition = Util.ensureRange(initialPosition + value * 0.005f, 0.225f, 5.1749997f);
        } else {
            translatedPosition = Util.ensureRange(initialPosition + value * translationMultiplier * (speedBase - slowIntensity * speedReduction) * 0.005f, 0.225f, 5.1749997f);
        }
    }
    
    /**
     * Sets the target without clamping and chooses `virtualTranslation` so that, once the body
     * reaches the target, `position` reports `value` in drawing units.
     */
    public void changeTranslationTo(float translation, float value)
    {
        translatedPosition = initialPosition + translation * 0.005f;
        
        virtualTranslation = value * 0.005f - translatedPosition;
    }
    
    public boolean handleTap(FloatPoint p)
    {
        return false;
    }
    
    public void levelFinished()
    {
    }
    
    
    @Override
    public void postIterate()
    {
    }
    
    static Vector2 tmp1V2 = new Vector2();
    /**
     * Classifies a world point as -1 for the left piece, 0 for the middle or 1 for the right. The
     * half-arc shape compares its horizontal offset with half the middle width. The other shapes
     * measure the angle from the pivot, 0 straight below it, against the side rotation.
     */
    public int fixtureSideOf(Vector2 worldPoint)
    {
        int side = 0;
        Vector2 p = tmp1V2.set(worldPoint);
        
        if(levelInst.paddleShape == Enums.PaddleShape.psHalfArc) {
            p.sub(body.getPosition());
            
             if (p.x < -(this.extensionSize * 0.5f) * 0.005f) {
                side = -1;
            } else if (p.x > (this.extensionSize * 0.5f) * 0.005f) {
                side = 1;
            }
            
        } else {
            p.sub(radiusPositionAt(p.x));
            
            float a = M.atan2f(p.x, -p.y);
            
            if (a < -(extensionAngle - 0.3926991f)) {
                side = -1;
            } else if (a > (extensionAngle - 0.3926991f)) {
                side = 1;
            }
        }
        
        return side;
    }
    
    public LevelInst levelInst()
    {
        return levelInst;
    }

    /**
     * Horizontal speed limit for balls pushed by the ball-force effect, in world units; the
     * acceleration limit is 4.5 times it.
     */
    static float maxVelocity = M.cosf(0.5235988f) * 810.0f * 0.005f;
    static float maxAcceleration = maxVelocity * 4.5f;
    public static Vector2 iterateByDelta_tmp1Vector2 = new Vector2();
    public static Vector2 iterateByDelta_tmp2Vector2 = new Vector2();
    public static Vector2 iterateByDelta_tmp3Vector2 = new Vector2();
    static NSMutableArray<BreakableBrick> tmp1NSMA = new NSMutableArray<BreakableBrick>();
    /**
     * Advances the paddle by one frame. It updates the particles, then the beam and cannon, then
     * each timed effect in turn. After that come the shape animation, magnet forces and the mouse
     * joint target. Effects whose timer reaches 0 are removed in the same frame. It always returns
     * false.
     */
    @Override
    public boolean iterateByDelta(float delta)
    {
        particleSystem.iterateByDelta(delta);
        
        FloatPoint position = position(P.FP.next());
        
        if(beamIteration != 0.0f) {
            float prevBeamIteration = beamIteration;
            beamIteration += delta;
            
            // The crossing test makes the beam fire exactly once, in the frame where the value
            // passes 1.
            if(prevBeamIteration < 1.0f && beamIteration >= 1.0f) {
                
                beamPosition = position.x;
                
                //create beam box
                float beamHeight = (1530.0f + this.levelInst.worldOffset.y);
                PolygonShape shape = new PolygonShape();
                shape.setAsBox(0.1125f, beamHeight * 0.5f * 0.005f, P.V2.next(0.0f, -beamHeight * 0.5f * 0.005f), 0.0f);
                
                // Every breakable brick overlapping a thin box the full beam height long, placed
                // along negative y from the body, takes fire damage.
                NSMutableArray<BreakableBrick> breakableBricks = levelInst().getGameObjectsOfClassoverlappingWithShape(tmp1NSMA, BreakableBrick.class, null, shape, body.getTransform(), this);
                
                for(int i = 0; i < breakableBricks.size(); ++i) {
                    BreakableBrick breakableBrick = breakableBricks.get(i);
                    // Damage grows with height: `ceil(offset / 540)` clamped to 1 to 3. An offset
                    // of 600 gives 2, 1200 gives 3, and 0 or below gives 1.
                    breakableBrick.applyDamage(Damage.newWithPoints(Util.ensureRange((int)M.ceilf((breakableBrick.position(P.FP.next()).y - this.levelInst.levelOffset) / 540.0f), 1, 3), Enums.DamageSource.dsPaddle, Enums.DamageType.dtFire, 0, null, P.V2.next(0.0f, 0.0f)), this, null);
                }
                
                EmitterInst beamPreDrawInst = levelInst().particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(1), 0, position, true, true);
                // The beam's pre-draw emitter is repeated every 400 units up to the beam height
                // using copy matrices.
                for(float y = 400.0f; y < beamHeight; y += 400.0f) {
                    beamPreDrawInst.preParticleCopyMatrices.addMatrix(GLKit.GLKMatrix4MakeTranslation(0.0f, -y, 0.0f));
                }
                
            } else if (beamIteration >= 1.3f) {
                // After 1.3 s the beam ends. -1 makes `removeBeam` pass its guard and leaves the
                // auto-release sound playing.
                beamIteration = -1.0f;
                removeBeam();
            }
        }
        
        if(cannonFireTimesLeft != 0) {
            // During the charge ramp the value climbs to 0. It is then set to one period minus
            // `delta`, so the next frame's `fmod` wraps and fires the first volley at once.
            if(cannonIteration < 0.0f) {
                cannonIteration += delta;
                if(cannonIteration >= 0.0f) {
                    cannonIteration = cannonProjectileLaunchSpeed - delta;
                }
            } else {
                float prevCannonIteration = cannonIteration;
                // The wrap back below the previous value signals that a full period has passed,
                // and one volley fires.
                cannonIteration = M.fmodf(cannonIteration + delta, cannonProjectileLaunchSpeed);

                if(cannonIteration < prevCannonIteration) {
                    --cannonFireTimesLeft;
                    
                    levelInst.createdGameObjects.addObject(new PaddleCannonProjectile().initAt(P.FloatPointMake_P_N(position.x - 55.0f, position.y), levelInst));
                    levelInst.createdGameObjects.addObject(new PaddleCannonProjectile().initAt(P.FloatPointMake_P_N(position.x + 55.0f, position.y), levelInst));
                    
                    if(hasMiddleCannon) {
                        levelInst.createdGameObjects.addObject(new PaddleCannonProjectile().initAt(P.FloatPointMake_P_N(position.x, position.y - 10.0f), levelInst));
                    }
                    
                    levelInst.playSound("Paddle-Cannon-FireProjectile");
                }
                
                if(cannonFireTimesLeft == 0) {
                    // -1 lets `removeCannon` pass its zero guard; it then sets the count to 0.
                    cannonFireTimesLeft = -1;
                    removeCannon();
                }

            }
        } else if(cannonIteration > -0.5f) {
            // With no cannon, the value falls at 2 per second to its floor of -0.5, so the charge
            // overlay fades out in about 0.25 s.
            cannonIteration = M.MAX(cannonIteration - delta * 0.5f / 0.25f, -0.5f);
        }
        
        // The charge animation advances only while its overlay is visible.
        if(getChargeAlpha() != 0.0f) {
            chargeFrameGroupInst.iterateByDelta(delta);
        }
        
        if(collectableMultiplierTimeLeft != 0.0f) {
            collectableMultiplierTimeLeft = M.MAX(collectableMultiplierTimeLeft - delta, 0.0f);
            
            if(collectableMultiplierTimeLeft == 0.0f) {
                collectableMultiplierTimeLeft = -1.0f;
                removeCollectableMultiplier();
            }
        }
        
        if(collectablePickUpTimeLeft != 0.0f) {
            collectablePickUpTimeLeft = M.MAX(collectablePickUpTimeLeft - delta, 0.0f);
            
            if(collectablePickUpTimeLeft == 0.0f) {
                collectablePickUpTimeLeft = -1.0f;
                removeCollectablePickUp();
            }
        }
        
        if (extensionTimeLeft != 0.0f) {
            // While locked the timer cannot drop below 0.001, so the extension never expires
            // during a lock.
            extensionTimeLeft = M.MAX(extensionTimeLeft - delta, (lockTimeLeft == 0.0f) ? 0.0f : 0.001f);
            
            if (extensionTimeLeft == 0.0f) {
                extensionTimeLeft = -1.0f;
                removeExtension();
            }
        }

        // Both values move at one extension step per 0.35 s. Fixtures, emitters and the joint
        // target are refreshed every frame of the move, and the change sound plays only while a
        // value is still moving.
        if (targetExtensionSize != extensionSize || targetExtensionAngle != extensionAngle) {
            if (targetExtensionSize != extensionSize) {
                extensionSize = Util.approach(extensionSize, targetExtensionSize, 50.0f * delta / 0.35f);
            }
            
            if (targetExtensionAngle != extensionAngle) {
                extensionAngle = Util.approach(extensionAngle, targetExtensionAngle, 0.10471976f * delta / 0.35f);
                extensionRange = M.sinf(extensionAngle) * 262.2f;
            }
            
            updateExtension();
            extensionSoundInst.setIsPlaying(targetExtensionSize != extensionSize || targetExtensionAngle != extensionAngle);
            
            updateBallMagnet();
            updateCollectableMultiplier();
            
            updateMouseJoint = 2;
        }
        
        if(lockTimeLeft != 0.0f) {
            lockTimeLeft = M.MAX(lockTimeLeft - delta, 0.0f);
            lockAlpha = M.MIN(lockAlpha + delta / 0.1f, 1.0f);
            
            if(lockTimeLeft == 0.0f) {
                lockTimeLeft = -1.0f;
                removeLock();
            }
        } else if(lockAlpha != 0.0f) {
            lockAlpha = M.MAX(lockAlpha - delta / 0.1f, 0.0f);
        }
        
        if(shieldTimeLeft != 0.0f) {
            shieldTimeLeft = M.MAX(shieldTimeLeft - delta, 0.0f);
            
            if(shieldTimeLeft != 0.0f) {
                // The shield phase wraps every 4 s and drives the ring rotation in
                // `drawWithMatrix`.
                shieldIteration = M.fmodf(shieldIteration + delta / 4.0f, 1.0f);
            } else {
                this.shieldTimeLeft = -1.0f;
                removeShield();
            }
        }
        
        if(slowTimeLeft != 0.0f) {
            slowTimeLeft = M.MAX(slowTimeLeft - delta, 0.0f);
            
            // The intensity rises to 1 over 0.5 s. Once the timer hits 0 the else branch lowers it
            // again over 0.5 s before the slow is removed.
            setSlowIntensity(M.MIN(slowIntensity + delta / 0.5f, 1.0f));

            if(slowTimeLeft == 0.0f) {
                
                levelInst.playSound("Paddle-Slow-Remove");
            }

        } else if(slowIntensity != 0.0f) {
            setSlowIntensity(M.MAX(slowIntensity - delta / 0.5f, 0.0f));
            
            if(slowIntensity == 0.0f) {
                // The timer is set to -1 so removeSlow's guard passes. removeSlow then sets it
                // back to 0.
                slowTimeLeft = -1.0f;
                removeSlow();
            }
        }
        
        if(ballMagnetTimeLeft != 0.0f) {
            ballMagnetTimeLeft = M.MAX(ballMagnetTimeLeft - delta, 0.0f);
            
            if (ballMagnetTimeLeft != 0.0f) {
                Vector2 paddlePos = body.getPosition();
                
                for(Ball ball : levelInst.balls) {
                    if(ball.stickedObject != null) {
                        continue;
                    }
                    
                    // Balls already stuck or with negative vertical velocity are skipped; only the
                    // remaining balls within 1.0 world unit of the paddle's y can be pulled.
                    if(ball.verticalVelocity() < 0.0f) {
                        continue;
                    }
                    
                    Vector2 ballPos = ball.body.getPosition();
                    
                    if(ballPos.y > paddlePos.y - 1.0f) {
                        Vector2 extensionPos = iterateByDelta_tmp2Vector2.set(radiusPositionAt(ballPos.x));
                        
                        Vector2 v = iterateByDelta_tmp3Vector2.set(ballPos).sub(extensionPos);
                        float a = M.atan2f(v.x, -v.y);
                        a = Util.ensureRange(a, -extensionAngle, extensionAngle);
                        
                        // The nearest point on an arc of radius 1.311 around the pivot, with its
                        // angle clamped to the side angle. At angle 0 it lies back at body height.
                        extensionPos.x += 1.311f * M.sinf(a);
                        extensionPos.y -= 1.311f * M.cosf(a);
                        
                        v.set(iterateByDelta_tmp3Vector2.set(extensionPos).sub(ballPos));
                        float distance = v.len();

                        if(v.y > 0.0f && distance < 1.0f) {
                            // The force is the vector to that point times `(1 - d)^2 * 37.5`. At
                            // `d = 0.5` the factor is 9.375, so a 0.5-long vector yields about
                            // 4.69.
                            float r = Util.sqrf(1.0f - distance / 1.0f) * 1.5e6f * 0.005f * 0.005f;
                            v.scl(r);
                            
                            ball.applyForce(v);
                            
                            // The attract sound plays only when the ball was not already marked
                            // attracted, and the mark is renewed every frame the pull applies.
                            if(ball.isAttractedByPaddle == 0) {
                                levelInst.playSound("Paddle-Magnet-Attract");
                            }
                            
                            ball.isAttractedByPaddle = 2;
                        }
                    }
                }
            } else {
                ballMagnetTimeLeft = -1.0f;
                removeBallMagnet();
            }
        }
        
        if(ballForceTimeLeft != 0.0f) {
            ballForceTimeLeft = M.MAX(ballForceTimeLeft - delta, 0.0f);
            
            if(ballForceTimeLeft != 0.0f) {
                Vector2 paddlePos = body.getPosition();
                
                for (int i = 0; i < levelInst.balls.size(); ++i) {
                    Ball ball = levelInst.balls.get(i);
                    
                    Vector2 ballPos = ball.body.getPosition();
                    Vector2 ballVel = ball.body.getLinearVelocity();
                    
                    if(ball.stickedObject != null) {
                        continue;
                    }
                    
                    // only balls below the paddle line are pushed towards the paddle
                    if(ballPos.y <= ((ballVel.y <= 0.0f) ? paddlePos.y - 1.125f : paddlePos.y)) {
                        float needMultiplier = 1.5f;
                        float dX = paddlePos.x - ballPos.x;
                        float direction = M.signf(dX);
                        float accel = 0.0f;
                        
                        // Bang-bang steering toward the paddle's x. If the stopping distance `v|v|
                        // / a`, times 1.5, reaches the gap, the ball brakes; otherwise it
                        // accelerates while below the speed cap. With a gap of 0.5 and speed 2.5
                        // toward the paddle, `2.5 * 2.5 / 15.78 * 1.5 ≈ 0.59` is at least 0.5, so
                        // it brakes.
                        if(ballVel.x * M.fabsf(ballVel.x) / maxAcceleration * needMultiplier * direction >= M.fabsf(dX)) {
                            accel = -maxAcceleration * direction;
                        } else if(ballVel.x * direction < maxVelocity) {
                            accel = maxAcceleration * direction;
                        }
                        
                        if(accel != 0.0f) {
                            // Force is acceleration times the ball's mass, so all balls get the
                            // same acceleration.
                            ball.applyForce(P.V2.next(accel * ball.body.getMass(), 0.0f));
                        }
                    }
                }
            } else {
                ballForceTimeLeft = -1.0f;
                removeBallForce();
            }
        }
        
        if(collectableMagnetPower != 0.0f) {
            Vector2 paddlePos = body.getPosition();
            // Reach is the paddle's span plus 450 drawing units, converted to world units.
            float paddleRange = extensionRange + extensionSize * 0.5f + 450.0f;
            paddleRange *= 0.005f;
            
            for(int i = 0; i < levelInst.gameObjects.size(); ++i) {
                GameObject gameObject = levelInst.gameObjects.get(i);
                
                if(gameObject instanceof Collectable) {
                    Collectable collectable = (Collectable)gameObject;
                    
                    Vector2 a = iterateByDelta_tmp1Vector2.set(paddlePos).sub(collectable.body.getPosition());
                    
                    // Only falling collectables inside a box around the paddle are considered,
                    // measured with `a = paddle - collectable`. The box is within the reach
                    // horizontally and from -0.4 up to the reach vertically.
                    if(collectable.state == Enums.CollectableState.csFalling && M.fabsf(a.x) < paddleRange && a.y >= -0.39999998f && a.y < paddleRange) {
                        float distance = a.len();

                        if(distance < paddleRange) {
                            // Falloff `(1 - d/R)^2` times 7.5 times the upgrade power, applied
                            // along the vector toward the paddle.
                            float magnitude = Util.sqrf(1.0f - distance / paddleRange) * 300000.0f * 0.005f * 0.005f * collectableMagnetPower;
                            a.scl(magnitude);
                            
                            collectable.body.applyForceToCenter(a, true);
                        }
                    }
                    
                }
            }
        }
        
        // A new target, or leftover body velocity above 0.005 after rounding to hundredths,
        // schedules two more frames of target updates.
        if (translatedPosition != prevTranslatedPosition || Math.round(body.getLinearVelocity().x * 100.0f) != 0) {
            prevTranslatedPosition = translatedPosition;
            
            updateMouseJoint = 2;
        }
        
        if (updateMouseJoint > 0) {
            // Only x is steered; y stays at the body's current height, which the prismatic joint
            // keeps fixed.
            Vector2 v = P.V2.next(translatedPosition, body.getPosition().y);
            
            mouseJoint.setTarget(v);
            
            // Balls stuck to this paddle are told it moved so they can follow it.
            if(isBallMagnetOn()) {
                for (Ball ball : levelInst.balls) {
                    if(ball.stickedObject == this) {
                        ball.stickedPaddleDidMove();
                    }
                }
            }
            
            updateMouseJoint--;
        }
        
        if(goldBonusIndicatorTimeLeft != 0.0f) {
            goldBonusIndicatorTimeLeft = M.MAX(goldBonusIndicatorTimeLeft - delta, 0.0f);
        }
        
        return false;
    }
    
    /**
     * The side cannons show only in the firing phase, when `cannonIteration` is 0 or more.
     */
    public boolean shouldDrawSideCannons()
    {
        return cannonIteration >= 0.0f;
    }

    public boolean shouldDrawMiddleCannon()
    {
        return cannonIteration >= 0.0f && hasMiddleCannon;
    }
    
    public void preDrawWithMatrix(GLKMatrix4 m)
    {
    }
    
    public void postDrawWithMatrix(GLKMatrix4 m)
    {
    }
    
    private static GLKMatrix4 bindM = new GLKMatrix4();
    private static GLKMatrix4 drawWithMatrix_m = new GLKMatrix4();
    private static GLKMatrix4 tmp1M4 = new GLKMatrix4();
    private static GLKMatrix4 tmp2M4 = new GLKMatrix4();
    private static GLKMatrix4 tmp3M4 = new GLKMatrix4();
    /**
     * Draws in layers: the scrolling rope (plus a second rope and a mirrored frame for inverse
     * levels), then additive glow effects and cannons. Next come the blended middle and side
     * pieces, then the charge and lock overlays, and finally additive slow, beam and shield. Blend
     * modes and colour are reset after each layer because later layers rely on them.
     */
    @Override
    public void drawWithMatrix(GLKMatrix4 m)
    {
        FrameGroup frameGroup = frameGroupBundle.frameGroups.get(0);
        FloatPoint paddlePosition = position(P.FP.next());
        // The rope's texture offset is the paddle's x in frame widths, so the rope appears to
        // slide with the paddle.
        float ropeWidth = paddlePosition.x / frameGroup.frames.get(0).rect.size.width;
        
        levelInst.glUtil.bindProgram(Core.PROGRAM_TEXTURE_BACKGROUND);
        ropeFrameVertexArray.bindArray();
        frameGroup.frames.get(0).textureImage.bind();
        levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, m, 0.0f, paddlePosition.y, 0.0f));
        levelInst.glUtil.bindFloatPoint(Util.FloatPointMake(P.FP_bind_1, ropeWidth, 0.0f), Core.UNIFORM_TEXTUREOFFSET0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        
        
        if (translationMultiplier < 0) {
            levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, m, 0.0f, paddlePosition.y + 60.0f, 0.0f));
            levelInst.glUtil.bindFloatPoint(P.FloatPointMake_P_N(-ropeWidth, 0.0f), Core.UNIFORM_TEXTUREOFFSET0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            
            levelInst.glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
            
            // On inverse levels frame 1 is drawn at the x mirrored across the view width, 60 units
            // higher.
            levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, m, levelInst.viewSize.width - paddlePosition.x, paddlePosition.y + 60.0f, 0.0f));
            frameGroup.frames.get(1).draw();
        } else {
            levelInst.glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
        }
        
        
        
        // Paddle-space matrix used for all body and effect drawing; this local shadows the static
        // buffer it is written into.
        GLKMatrix4 drawWithMatrix_m = GLUtil.GLKMatrix4Translate2(Paddle.drawWithMatrix_m, m, paddlePosition);
        
        if(destroyed) {
            levelInst.glUtil.bind2DMatrix(drawWithMatrix_m);
            frameGroup.frames.get(10).draw();
            
            destroyEmitterInst[0].drawWithMatrix(drawWithMatrix_m);
            destroyEmitterInst[1].drawWithMatrix(drawWithMatrix_m);
        } else {
            levelInst.glUtil.setBlendMode(Enums.BlendMode.bmAdd);
            
            if(collectablePickUpTimeLeft != 0.0f && collectablePickUpEmitterInst != null) {
                // Alpha comes from the remaining time over 0 to 2 s for pick-up and 0 to 0.3 s for
                // the multiplier.
                collectablePickUpEmitterInst.alpha = Util.normalizedInterval(collectablePickUpTimeLeft, 0.0f, 2.0f);
                collectablePickUpEmitterInst.drawWithMatrix(drawWithMatrix_m, levelInst.globalTint);
                levelInst.glUtil.bindFloatColor(levelInst.globalTint);
            }
            
            if(collectableMultiplierTimeLeft != 0.0f && collectableMultiplierEmitterInst != null) {
                collectableMultiplierEmitterInst.alpha = Util.normalizedInterval(collectableMultiplierTimeLeft, 0.0f, 0.3f);
                collectableMultiplierEmitterInst.drawWithMatrix(drawWithMatrix_m, levelInst.globalTint);
                levelInst.glUtil.bindFloatColor(levelInst.globalTint);
            }
            
            if(ballMagnetTimeLeft != 0.0f) {
                ballMagnetEmitterInsts[0].alpha = ballMagnetEmitterInsts[1].alpha = Util.normalizedInterval(ballMagnetTimeLeft, 0.0f, 0.5f);
                
                if (extensionSize > 0.0f) {
                    ballMagnetEmitterInsts[0].drawWithMatrix(drawWithMatrix_m, levelInst.globalTint);
                }
                
                // The end emitter is drawn at the left end and again mirrored on x at the right
                // end.
                ballMagnetEmitterInsts[1].drawWithMatrix(GLKit.GLKMatrix4Translate(tmp1M4, drawWithMatrix_m, -extensionSize * 0.5f, 0.0f, 0.0f), levelInst.globalTint);
                ballMagnetEmitterInsts[1].drawWithMatrix(GLKit.GLKMatrix4ScaleSelf(GLKit.GLKMatrix4Translate(tmp1M4, drawWithMatrix_m, extensionSize * 0.5f, 0.0f, 0.0f), -1.0f, 1.0f, 1.0f), levelInst.globalTint);
                levelInst.glUtil.bindFloatColor(levelInst.globalTint);
            }
            
            if(ballForceTimeLeft != 0.0f) {
                ballForceEmitterInst.alpha = Util.normalizedInterval(ballForceTimeLeft, 0.0f, 0.5f);
                
                ballForceEmitterInst.drawWithMatrix(drawWithMatrix_m, levelInst.globalTint);
                ballForceEmitterInst.drawWithMatrix(GLKit.GLKMatrix4Scale(tmp1M4, drawWithMatrix_m, -1.0f, 1.0f, 1.0f), levelInst.globalTint);
                levelInst.glUtil.bindFloatColor(levelInst.globalTint);
            }
            
            boolean sideCannons = shouldDrawSideCannons();
            boolean middleCannon = shouldDrawMiddleCannon();

            if (sideCannons || middleCannon) {
                
                if(sideCannons) {
                    levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, drawWithMatrix_m, -55.0f, 0.0f, 0.0f));
                    frameGroup.frames.get(6).draw();

                    levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, drawWithMatrix_m, 55.0f, 0.0f, 0.0f));
                    frameGroup.frames.get(6).draw();
                }
                
                if(middleCannon) {
                    levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, drawWithMatrix_m, 0.0f, -10.0f, 0.0f));
                    frameGroup.frames.get(6).draw();
                }
            }
            
            levelInst.glUtil.setBlendMode(Enums.BlendMode.bmBlend);
            
            // Subclass drawing from `preDrawWithMatrix` runs under the paddle matrix just before
            // the middle quad.
            levelInst.glUtil.bind2DMatrix(drawWithMatrix_m);
            preDrawWithMatrix(drawWithMatrix_m);
            middleFrameVertexArray.bindArray();
            levelInst.glUtil.bind2DMatrix(drawWithMatrix_m);
            frameGroup.frames.get(4).textureImage.bind();
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            
            //Charge
            {
                // The charge frame is drawn additively at the alpha from `getChargeAlpha`, then
                // the tint is restored.
                final float a = getChargeAlpha();
                if(a != 0.0f) {
                    levelInst.glUtil.bindFloatColor(levelInst.globalTint, a);
                    chargeFrameGroupInst.currentFrame.drawUsingAdd();
                    levelInst.glUtil.bindFloatColor(levelInst.globalTint);
                }
            }
            
            
            // Tilted sides are drawn by moving to the pivot (0, 262.2), rotating by the angle
            // beyond the base and moving back with the side offset. This matches how
            // `updateExtension` builds their fixtures.
            if(extensionAngle > 0.3926991f) {
                levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4TranslateSelf(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(bindM, drawWithMatrix_m, 0.0f, 262.2f, 0.0f), -(extensionAngle - 0.3926991f)), -extensionSize * 0.5f, -262.2f, 0.0f));
            } else { 
                levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, drawWithMatrix_m, -extensionSize * 0.5f, 0.0f, 0.0f));
            }
            frameGroup.frames.get(2).draw();
            
            if(extensionAngle > 0.3926991f) {
                levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4TranslateSelf(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(bindM, drawWithMatrix_m, 0.0f, 262.2f, 0.0f), extensionAngle - 0.3926991f), extensionSize * 0.5f, -262.2f, 0.0f));
            } else {
                levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, drawWithMatrix_m, extensionSize * 0.5f, 0.0f, 0.0f));
            }
            frameGroup.frames.get(5).draw();
            
            postDrawWithMatrix(drawWithMatrix_m);
            
            if(lockAlpha != 0.0f) {
                levelInst.glUtil.bindFloatColor(levelInst.globalTint, lockAlpha);
                
                // Below a middle width of 50 a single lock frame covers the paddle; otherwise end
                // frames are added at both ends.
                if(extensionSize < 50.0f) {
                    levelInst.glUtil.bind2DMatrix(drawWithMatrix_m);
                    frameGroup.frames.get(8).draw();
                } else {
                    levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, drawWithMatrix_m, -extensionSize * 0.5f, 0.0f, 0.0f));
                    frameGroup.frames.get(7).draw();
                    
                    levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, drawWithMatrix_m, extensionSize * 0.5f, 0.0f, 0.0f));
                    frameGroup.frames.get(9).draw();

                    levelInst.glUtil.bind2DMatrix(drawWithMatrix_m);
                    frameGroup.frames.get(8).draw();
                }
                
                levelInst.glUtil.bindFloatColor(levelInst.globalTint);
            }
            
            levelInst.glUtil.setBlendMode(Enums.BlendMode.bmAdd);
            
            if(slowIntensity != 0.0f) {
                // Full opacity while the slow timer runs; during the fade-out the opacity follows
                // the falling intensity.
                slowEmitterInst.alpha = (slowTimeLeft == 0.0f) ? slowIntensity : 1.0f;
                
                slowEmitterInst.drawWithMatrix(GLKit.GLKMatrix4Translate(tmp1M4, drawWithMatrix_m, -extensionSize * 0.5f - extensionRange, 45.0f, 0.0f), levelInst.globalTint);
                slowEmitterInst.drawWithMatrix(GLKit.GLKMatrix4ScaleSelf(GLKit.GLKMatrix4Translate(tmp1M4, drawWithMatrix_m, extensionSize * 0.5f + extensionRange, 45.0f, 0.0f), -1.0f, 1.0f, 1.0f), levelInst.globalTint);
                levelInst.glUtil.bindFloatColor(levelInst.globalTint);
            }
            
            if(beamIteration != 0.0f) {
                
                // Before firing, the beam is drawn at the paddle's x, with width rising to 0.25
                // and alpha to 0.75 as the charge approaches 1. After firing it stays at
                // `beamPosition` at full width, with alpha 1 until 1.1 and then set by the inverse
                // interval up to 1.3.
                levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4ScaleSelf(GLKit.GLKMatrix4Translate(tmp1M4, m, (beamIteration < 1.0f) ? paddlePosition.x : beamPosition, paddlePosition.y, 0.0f), (beamIteration < 1.0f) ? Util.normalizedInterval(beamIteration, 0.0f, 1.0f) * 0.25f : 1.0f, (this.levelInst.worldOffset.y + 1530.0f), 1.0f));
                levelInst.glUtil.bindFloatColor(levelInst.globalTint, (beamIteration < 1.0f) ? Util.normalizedInterval(beamIteration, 0.0f, 1.0f) * 0.75f : ((beamIteration > 1.1f) ? Util.normalizedInverseInterval(beamIteration, 1.1f, 1.3f) * 0.75f : 1.0f));
                frameGroupBundle.frameGroups.get(1).frames.get(0).draw();
                
                beamEmitterInst.drawWithMatrix(drawWithMatrix_m, levelInst.globalTint);
                levelInst.glUtil.bindFloatColor(levelInst.globalTint);
            }
            
            if(shieldTimeLeft != 0.0f) {
                GLKMatrix4 m4 = GLKit.GLKMatrix4Translate(tmp2M4, drawWithMatrix_m, 0.0f, 45.0f, 0.0f);
                shieldEmitterInst.alpha = Util.normalizedInterval(shieldTimeLeft, 0.0f, 0.25f);
                
                levelInst.glUtil.bindFloatColor(levelInst.globalTint, shieldEmitterInst.alpha);
                
                // Three shield rings turn at 1, -2 and 4 times the phase rate for indices 0 to 2.
                for(int i = 0; i < 3; ++i) {
                    levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZ(P.M4_bind1, m4, shieldIteration * 6.2831855f * (1 << i) * (1 - 2 * (i % 2))));
                    frameGroupBundle.frameGroups.get(3).frames.get(0).draw();
                }
                
                shieldEmitterInst.drawWithMatrix(drawWithMatrix_m, levelInst.globalTint);
                levelInst.glUtil.bindFloatColor(levelInst.globalTint);
            }
            
            levelInst.glUtil.setBlendMode(Enums.BlendMode.bmBlend);
        }
    }
    
    @Override
    public void drawEffectWithMatrix(GLKMatrix4 m)
    {
    }
    
    @Override
    public void drawOverlayWithMatrix(GLKMatrix4 m)
    {
    }
    
    @Override
    public boolean collision(DamagableObject o, Contact contact)
    {
        return true;
    }

    public boolean oneTimeBallMagnet()
    {
        return oneTimeBallMagnet;
    }
    
    @Override
    public Paddle initFromData(NSData data, IntRef pos, LevelInst levelInst)
    {
        return null;
    }
    
    @Override
    public void saveToData(NSMutableData data)
    {
        // Fields are written in a fixed order that `loadFromData` reads back one for one; adding
        // or moving a field needs the same change in both.
        Box2DStreamer.saveBody(body, data, true, false);
        
        data.appendBytes(beamIteration, F.sizeof(beamIteration));
        data.appendBytes(beamPosition, F.sizeof(beamPosition));
        data.appendBytes(cannonFireTimesLeft, F.sizeof(cannonFireTimesLeft));
        data.appendBytes(cannonIteration, F.sizeof(cannonIteration));
        data.appendBytes(collectableMultiplierTimeLeft, F.sizeof(collectableMultiplierTimeLeft));
        data.appendBytes(collectablePickUpTimeLeft, F.sizeof(collectablePickUpTimeLeft));
        data.appendInt(extension);
        data.appendBytes(extensionTimeLeft, F.sizeof(extensionTimeLeft));
        data.appendBytes(lockTimeLeft, F.sizeof(lockTimeLeft));
        data.appendBytes(lockAlpha, F.sizeof(lockAlpha));
        data.appendBytes(shieldTimeLeft, F.sizeof(shieldTimeLeft));
        data.appendBytes(slowTimeLeft, F.sizeof(slowTimeLeft));
        data.appendBytes(slowIntensity, F.sizeof(slowIntensity));
        data.appendBytes(oneTimeBallMagnet, F.sizeof(oneTimeBallMagnet));
        data.appendBytes(ballMagnetTimeLeft, F.sizeof(ballMagnetTimeLeft));
        data.appendBytes(ballForceTimeLeft, F.sizeof(ballForceTimeLeft));
        
        data.appendBytes(totalHitpoints, F.sizeof(totalHitpoints));
        data.appendBytes(hitpoints, F.sizeof(hitpoints));
        
        data.appendBytes(translationMultiplier, F.sizeof(translationMultiplier));
        
        data.appendBytes(updateMouseJoint, F.sizeof(updateMouseJoint));
        data.appendBytes(velocity, F.sizeof(velocity));
        data.appendBytes(goldBonusIndicatorTimeLeft, F.sizeof(goldBonusIndicatorTimeLeft));
        
    }
    
    @Override
    public void loadFromData(NSData data, IntRef pos)
    {
        // Restores the body first, snaps the joint target to it, and clears every effect. Timed
        // effects are then re-entered through their apply methods, which recreate emitters and
        // ignore saved zero timers.
        Box2DStreamer.loadBody(body, data, pos, true, false);
        
        mouseJoint.setTarget(body.getPosition());
        removeAllEffects();

        beamIteration = data.getBytes(beamIteration, pos, F.sizeof(beamIteration));
        // A saved beam gets its emitter back but no sound, which is why `removeBeam` and `destroy`
        // check the sound for null.
        if (beamIteration != 0.0f) {
            beamEmitterInst = this.levelInst().particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(0), 0, Util.FloatPointZeroPool(), true, true);
        }
        beamPosition = data.getBytes(beamPosition, pos, F.sizeof(beamPosition));
        cannonFireTimesLeft = data.getBytes(cannonFireTimesLeft, pos, F.sizeof(cannonFireTimesLeft));
        cannonIteration = data.getBytes(cannonIteration, pos, F.sizeof(cannonIteration));
        
        float val = data.getFloatAtIndex(pos);
        applyCollectableMultiplierForTime(val);
        
        val = data.getFloatAtIndex(pos);
        applyCollectablePickUpForTime(val);
        
        extension = data.getIntAtIndex(pos);
        // The loaded step is applied with no animation, then the fixtures are rebuilt for it.
        setExtension(extension);
        extensionSize = targetExtensionSize;
        extensionAngle = targetExtensionAngle;
        extensionRange = M.sinf(extensionAngle) * 262.2f;
        
        extensionTimeLeft = data.getBytes(extensionTimeLeft, pos, F.sizeof(extensionTimeLeft));
        
        updateExtension();
        
        lockTimeLeft = data.getBytes(lockTimeLeft, pos, F.sizeof(lockTimeLeft));
        lockAlpha = data.getBytes(lockAlpha, pos, F.sizeof(lockAlpha));
        
        val = data.getFloatAtIndex(pos);
        applyShieldForTime(val);
        
        val = data.getFloatAtIndex(pos);
        applySlowForTime(val);
        // The saved slow intensity overwrites the field directly. A running slow got its emitter
        // from applySlowForTime; one still fading out (timer 0) gets it here.
        slowIntensity = data.getBytes(slowIntensity, pos, F.sizeof(slowIntensity));
        if (slowTimeLeft == 0.0f && slowIntensity != 0.0f) {
            slowEmitterInst = particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(16), 0 , Util._FloatPointZero, true, true);
        }
        
        // Set directly, so loading does not pause the level's main iteration the way
        // `setOneTimeBallMagnet` would.
        oneTimeBallMagnet = data.getBytes(oneTimeBallMagnet, pos, F.sizeof(oneTimeBallMagnet));
    
        val = data.getFloatAtIndex(pos);
        applyBallMagnetForTime(val);
        
        val = data.getFloatAtIndex(pos);
        applyBallForceForTime(val);
        
        totalHitpoints = data.getBytes(totalHitpoints, pos, F.sizeof(totalHitpoints));
        hitpoints = data.getBytes(hitpoints, pos, F.sizeof(hitpoints));
        
        translationMultiplier = data.getBytes(translationMultiplier, pos, F.sizeof(translationMultiplier));
        
        // Drag state is not saved; it restarts from the loaded body position.
        prevTranslatedPosition = translatedPosition = initialPosition = body.getPosition().x;

        updateMouseJoint = data.getBytes(updateMouseJoint, pos, F.sizeof(updateMouseJoint));
        velocity = data.getBytes(velocity, pos, F.sizeof(velocity));
        goldBonusIndicatorTimeLeft = data.getBytes(goldBonusIndicatorTimeLeft, pos, F.sizeof(goldBonusIndicatorTimeLeft));
    }
    
    @Override
    public void postLoadFromData(NSData data, IntRef pos)
    {
    }
    
    @Override
    public void postSaveToData(NSMutableData data)
    {
    }
}
