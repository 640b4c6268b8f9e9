/*
 * Models the player's paddle as a Box2D dynamic body that slides on a horizontal prismatic joint
 * and is pulled by a mouse joint toward a target x, which touch drags set through beginTranslation
 * and changeTranslationTo. The apply methods start timed effects: cannon, extension, lock, slow
 * and ball magnet. iterateByDelta counts them down and animates them, and removeAllEffects cancels
 * them all at once. Width changes go through updateExtension, which rewrites the middle sprite's
 * vertices and rebuilds the body's fixtures. drawWithMatrix renders the rope, the paddle parts and
 * the effect emitters, and saveToData and loadFromData stream the state in one shared field order.
 */
package com.evvitro.games.brickbreaker.game.core;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.badlogic.gdx.physics.box2d.joints.MouseJoint;
import com.badlogic.gdx.physics.box2d.joints.MouseJointDef;
import com.badlogic.gdx.physics.box2d.joints.PrismaticJointDef;
import com.badlogic.gdx.utils.Array;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.brickbreaker.game.core.brick.BrickLink;
import com.evvitro.games.brickbreaker.game.core.collectable.Collectable;
import com.evvitro.games.brickbreaker.game.core.projectile.PaddleProjectile;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DStreamer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.PointeredFloatArray;
import com.evvitro.games.lib.particles.EmitterBundle;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.ParticleSystem;
import com.evvitro.games.lib.sound.Sound;
import com.evvitro.games.lib.sound.SoundInst;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.FrameGroupBundle;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;

/**
 * Acts as a damaging object with source dsPaddle, type dtCollision and save type stStatic; it
 * reports itself as reactive but not active.
 */
public class Paddle implements DamagingObject
{
    /**
     * Scratch vector shared by every paddle and used only in the collectable magnet loop, so each
     * frame avoids an allocation; its contents are valid only until its next use.
     */
    public static Vector2 iterateByDelta_tmp1Vector2 = new Vector2();

    public LevelInst levelInst;
    public Body body;
    public MouseJoint mouseJoint;
    public ParticleSystem particleSystem;
    public FrameGroupBundle frameGroupBundle;
    public VertexArray ropeFrameVertexArray;
    public VertexArray middleFrameVertexArray;
    public EmitterBundle emitterBundle;
    /**
     * User-data objects for the left, middle and right fixtures (sides -1, 0 and 1).
     * updateExtension finds the body's paddle fixtures by this user-data type, destroys them and
     * attaches new ones to these same objects.
     */
    public PaddleFixture[] paddleFixtures = new PaddleFixture[3];

    /**
     * Body x at the start of the current drag, in world units. changeTranslationTo adds the scaled
     * drag offset to it, and setSlowIntensity rebases it when the slow factor changes.
     */
    public float initialPosition;
    /**
     * Target body x in world units, already clamped by changeTranslationTo; iterateByDelta pushes
     * it into the mouse joint.
     */
    public float translatedPosition;
    /**
     * Last translatedPosition handled by iterateByDelta, kept so that a new target can be
     * detected.
     */
    public float prevTranslatedPosition;
    /**
     * Number of upcoming frames that must still push the target into the mouse joint. It is set to
     * 2 whenever the target or the fixtures change, and decremented once per frame.
     */
    public int updateMouseJoint;
    /**
     * Width step from 0 to 3; each step adds 50 units to targetExtensionSize.
     */
    public int extension;
    /**
     * Animated width of the middle part in screen units; it moves toward targetExtensionSize at 50
     * units per 0.35 seconds.
     */
    public float extensionSize;
    public float targetExtensionSize;
    /**
     * Seconds until the width reverts to step 1; zero means no timed extension is running.
     */
    public float extensionTimeLeft;
    public float lockTimeLeft;
    /**
     * Opacity of the lock overlay. It ramps toward 1 over 0.1 seconds while locked and back to 0
     * afterwards.
     */
    public float lockAlpha;
    public float slowTimeLeft;
    /**
     * Runs from 0 to 1 and ramps over 0.5 seconds; at 1, drag movement is halved.
     */
    public float slowIntensity;
    public float ballMagnetTimeLeft;
    public float goldBonusIndicatorTimeLeft;
    /**
     * A one-time magnet holds balls without a timer. While it is set, the level's main iteration
     * is paused, and expiry of the timed magnet does not release the balls.
     */
    public boolean oneTimeBallMagnet;
    /**
     * Strength factor for pulling collectables, equal to 1% of the upgrade value; zero turns the
     * pull off.
     */
    public float collectableMagnetPower;
    public int cannonFireTimesLeft;
    /**
     * Below zero, this is the warm-up or fade phase, running between -0.5 and 0. At or above zero,
     * it is the time elapsed in the current firing interval.
     */
    public float cannonIteration;
    /**
     * Seconds between cannon volleys; it is the wrap length for cannonIteration.
     */
    public float cannonProjectileLaunchSpeed;
    /**
     * -1 on inverse-paddle levels, which flips the drag direction and adds a mirrored rope
     * drawing; otherwise 1.
     */
    public float translationMultiplier;
    public EmitterInst slowEmitterInst;
    /**
     * Index 0 is scaled with the paddle width and index 1 is drawn at each paddle end. Both exist
     * only while ballMagnetTimeLeft is nonzero.
     */
    public EmitterInst[] ballMagnetEmitterInsts = new EmitterInst[2];
    /**
     * True on small-paddle levels. There, applyExtension is ignored and the starting step is 0.
     */
    public boolean lockedExtension;
    public float velocity;
    public SoundInst extensionSoundInst;
    public boolean destroyed;
    /**
     * Emitters created by levelFailureDestroy; they are drawn only once destroyed is set.
     */
    public EmitterInst[] destroyEmitterInst = new EmitterInst[2];

    /**
     * Builds the render data and physics for a paddle centred at position (in screen units) and
     * returns this. It must run before any other method, because the others rely on the levelInst,
     * body, joints and vertex arrays it sets.
     */
    public Paddle initAt(FloatPoint position, LevelInst aLevelInst)
    {
        FrameGroup frameGroup;
        Frame frame;
        PointeredFloatArray th;
        FloatRect r;

        levelInst = aLevelInst;
        frameGroupBundle = levelInst.gameTexture.frameGroupBundles.get(13);
        emitterBundle = levelInst.gameTexture.emitterBundles.get(10);

        // The paddle's own particle system holds the slow and magnet emitters, which
        // drawWithMatrix draws by hand relative to the paddle.
        particleSystem = new ParticleSystem().initWithMaxParticleCount(40, 0, 1.0f);

        frame = (Frame)levelInst.gameTexture.frameGroupBundles.get(13).frameGroups.get(0).frames.get(0);
        r = frame.rect;

        // Rope strip: four vertices of (x, y, u, v)
        th = new PointeredFloatArray(16);
        // The rope spans x from (1080 - viewWidth)/2 to (1080 + viewWidth)/2, a strip one view
        // wide centred on 540. For a view width of 720, that is 180 to 900.
        th.array[0] = th.array[8] = (1080.0f - levelInst.viewSize.width)*0.5f;
        // u runs from viewWidth/frameWidth at the left vertices to 0 at the right ones, so the
        // strip covers that many frame widths. drawWithMatrix adds an x texture offset on top of
        // this.
        th.array[2] = th.array[10] = levelInst.viewSize.width/r.size.width;

        // The top vertices take the frame's top y and v = 0; the bottom ones take its bottom y and
        // the texture rect height as v.
        th.array[1] = th.array[5] = r.origin.y;
        th.array[3] = th.array[7] = 0.0f;

        th.array[4] = th.array[12] = (1080.0f + levelInst.viewSize.width)*0.5f;
        th.array[6] = th.array[14] = 0.0f;

        th.array[9] = th.array[13] = r.origin.y + r.size.height;
        th.array[11] = th.array[15] = frame.textureRect.size.height;

        // 64 is the byte size of the 16 floats.
        ropeFrameVertexArray = VertexArray.initWithVertexData(th.array, 64, 2, GLUtil.texture2DVertexAttributes, false);

        frameGroup = levelInst.gameTexture.frameGroupBundles.get(13).frameGroups.get(0);
        frame = frameGroup.frames.get(2);

        int middleFrameVertexDataSize = frame.getVertexDataSize();
        // The frame reports its vertex data size in bytes, hence the division by 4 for the float
        // count. updateExtension later overwrites entries 0 to 14, so it assumes the same
        // four-vertex x, y, u, v layout as the rope.
        PointeredFloatArray middleFrameVertexData = new PointeredFloatArray(middleFrameVertexDataSize/4);
        frame.getVertexData(middleFrameVertexData, middleFrameVertexDataSize);

        middleFrameVertexArray = VertexArray.initWithVertexData(middleFrameVertexData.array, middleFrameVertexDataSize, 2, GLUtil.texture2DVertexAttributes, false);

        // An upgrade value of 20, for example, gives a power of 0.2.
        collectableMagnetPower = 0.01f*levelInst.profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralPaddleCollectableMagnet);
        lockedExtension = levelInst.levelRestriction == Core.MissionObjectiveType.motFinishLevelWithSmallPaddle;

        // Small-paddle levels start at step 0, so the middle part has zero width; all other levels
        // start at step 1, a width of 50.
        extension = lockedExtension ? 0 : 1;
        targetExtensionSize = 50.0f*extension;
        extensionSize = targetExtensionSize;
        paddleFixtures[0] = new PaddleFixture().initWithSide(-1);
        paddleFixtures[1] = new PaddleFixture().initWithSide(0);
        paddleFixtures[2] = new PaddleFixture().initWithSide(1);

        // Screen units are scaled by 0.005 into world units, and position() divides by the same
        // factor. Screen x 540 becomes world x 2.7.
        Vector2 paddleAnchor = new Vector2(0.005f*position.x, 0.005f*position.y);
        BodyDef paddleBodyDef = new BodyDef();
        PrismaticJointDef prismaticJointDef = new PrismaticJointDef();
        MouseJointDef mouseJointDef = new MouseJointDef();

        paddleBodyDef.type = BodyDef.BodyType.DynamicBody;
        paddleBodyDef.position.set(0.005f*position.x, 0.005f*position.y);
        body = levelInst.world.createBody(paddleBodyDef);
        body.setUserData(this);
        // Keeps the body on a horizontal axis through the anchor, relative to bottomBody. Travel
        // is limited to 2.3 world units (460 screen units) either side of the start.
        prismaticJointDef.initialize(levelInst.bottomBody, body, paddleAnchor, new Vector2(1.0f, 0.0f));
        prismaticJointDef.lowerTranslation = -2.3f;
        prismaticJointDef.upperTranslation = 2.3f;
        prismaticJointDef.enableLimit = true;
        levelInst.world.createJoint(prismaticJointDef);

        // A stiff, critically damped spring pulls the body toward the target. The target starts at
        // the anchor, so the paddle does not move when it is created.
        mouseJointDef.bodyA = levelInst.bottomBody;
        mouseJointDef.bodyB = body;
        mouseJointDef.target.set(paddleAnchor);
        mouseJointDef.maxForce = 100000.0f;
        mouseJointDef.dampingRatio = 1.f;
        mouseJointDef.frequencyHz = 60.f;
        mouseJoint = (MouseJoint)levelInst.world.createJoint(mouseJointDef);

        // An upgrade value of 100 gives a factor of 1 and an interval of 0.65 s; a value of 120
        // gives 1 - 0.2*0.5 = 0.9 and 0.585 s. The tablet shortens the interval by a further 10%.
        float cannonLaunchSpeedToAdd = 1.0f - (levelInst.profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralPaddleCannonFireTime)*0.01f - 1.0f)*0.5f;
        cannonProjectileLaunchSpeed = 0.65f*cannonLaunchSpeedToAdd;
        if (levelInst.profile.upgrades.isTabletAcquired(Core.TabletType.ttIncreasedCannonFireRate))
            cannonProjectileLaunchSpeed *= 0.9f;
        // Starts in the fully faded phase, so the cannon overlays stay hidden until fire times are
        // granted.
        cannonIteration = -0.5f;

        // The sound is played manually, and iterateByDelta turns it on only while the width is
        // animating.
        extensionSoundInst = levelInst.soundInstHandler.newInstanceOfSound(levelInst.gameData.sounds.soundForKey("Paddle-Extension-Change"), Sound.SoundPlayType.ptManual, 1.0f, 1.0f);
        // Must follow the creation of the fixture objects and the middle vertex array; builds the
        // first fixtures for the starting width.
        updateExtension();

        translationMultiplier = levelInst.levelRestriction == Core.MissionObjectiveType.motFinishLevelWithInversePaddle ? -1.0f : 1.0f;

        // All three positions start at the body x, so the first frame sees no drag and no target
        // change.
        prevTranslatedPosition = body.getPosition().x;
        translatedPosition = prevTranslatedPosition;
        initialPosition = prevTranslatedPosition;
        return this;
    }

    @Override
    public void destroy()
    {
        // Stops the looping extension sound so that it does not outlive the paddle.
        extensionSoundInst.stopSound();
    }

    public void dealloc()
    {
        // Releases the vertex data of both arrays built in initAt.
        F.free(ropeFrameVertexArray.vertexData);
        F.free(middleFrameVertexArray.vertexData);
    }

    /**
     * Pauses the level's main iteration while a one-time magnet is set and resumes it when the
     * magnet is cleared. It acts only on an actual change, so pause and resume calls stay paired.
     */
    public void setOneTimeBallMagnet(boolean aOneTimeBallMagnet)
    {
        if (oneTimeBallMagnet != aOneTimeBallMagnet)
        {
            oneTimeBallMagnet = aOneTimeBallMagnet;
            if (oneTimeBallMagnet)
            {
                levelInst.pauseIterationMain(false);
            }
            else
            {
                levelInst.resumeIterationMain(false);
            }
        }
    }
    @Override
    public boolean isActive() { return false; }
    @Override
    public boolean isReactive() { return true; }
    @Override
    public Core.DamageSource damageSource() { return Core.DamageSource.dsPaddle; }
    @Override
    public Core.DamageType damageType() { return Core.DamageType.dtCollision; }
    @Override
    public Vector2 worldPosition(Vector2 dst)
    {
        // Writes the body position in world units into dst and returns dst.
        return dst.set(body.getPosition());
    }

    public FloatPoint  position(FloatPoint dst)
    {
        Vector2 p = body.getPosition();
        // Converts the world position back to screen units by dividing by the 0.005 scale: world
        // 2.7 gives 540.
        return dst.set(p.x/0.005f, p.y/0.005f);
    }
    @Override
    public Core.SaveType saveType() { return Core.SaveType.stStatic; }

    @Override
    public Body getBody() { return body; }

    /**
     * True while either the one-time magnet or the timed magnet is active.
     */
    public boolean isBallMagnetOn() { return oneTimeBallMagnet || ballMagnetTimeLeft != 0.0f; }
    public boolean collision(DamagableObject anotherObject) { return true; }

    @Override
    public void applyWallCollisionAt(WorldManifold worldManifold) {
        // do nothing
    }

    @Override
    public int applyDamagableCollision(DamagableObject damagableObject, WorldManifold worldManifold) {
        // do nothing
        return 0;
    }

    @Override
    public void applyBrickLinkCollision(BrickLink aBrickLink, WorldManifold worldManifold) {
        // do nothing
    }
    /**
     * Successive calls alternate between two offsets. The first call starts a 0.5-second window
     * and returns 0; a second call inside that window returns -40 and closes it. Calls at t=0 and
     * t=0.2 give 0, then -40. A second call at t=0.7 gives 0 again, because iterateByDelta has run
     * the window down to zero.
     */
    public float getGoldBonusIndicatorOffset()
    {
        float result = 0.0f;
        if (goldBonusIndicatorTimeLeft != 0.0f)
        {
            result = -40.0f;
            goldBonusIndicatorTimeLeft = 0.0f;
        }
        else
        {
            goldBonusIndicatorTimeLeft = 0.5f;
        }
        return result;
    }

    /**
     * Resizes the paddle to the current extensionSize by cropping the middle sprite and rebuilding
     * the fixtures. It must be called after any change to extensionSize, or the drawing and the
     * collision shape keep the old width.
     */
    public void updateExtension()
    {
        float[] mv = middleFrameVertexArray.vertexData;
        FrameGroup frameGroup = levelInst.gameTexture.frameGroupBundles.get(13).frameGroups.get(0);
        FloatRect globalRect = frameGroup.frames.get(2).rect;
        FloatRect textureRect = frameGroup.frames.get(2).textureRect;

        // extensionSize/150 is the visible share of the middle frame, cut symmetrically. At 50,
        // expansion is 1/3 and the middle third is shown; at 150 the whole frame is shown; at 0
        // the strip has no width.
        float expansion = 0.5f*(1.0f - extensionSize/150.0f);
        mv[0] = mv[8] = globalRect.origin.x + globalRect.size.width*expansion;
        // x and u are cropped by the same fraction so the texture is not stretched; the y and v
        // entries stay as initAt set them.
        mv[2] = mv[10] = textureRect.origin.x + textureRect.size.width*expansion;
        mv[4] = mv[12] = globalRect.origin.x + globalRect.size.width*(1.0f - expansion);
        mv[6] = mv[14] = textureRect.origin.x + textureRect.size.width*(1.0f - expansion);

        // Uploads the edited vertices; without this step the GPU would keep drawing the old width.
        middleFrameVertexArray.reloadBufferData();

        // Walk backwards so removing a fixture does not skip the next one
        Array<Fixture> fixtures = body.getFixtureList();
        for (int i = fixtures.size - 1; i >= 0; i--)
        {
            Fixture fixture = fixtures.get(i);
            Object fixtureUserData = fixture.getUserData();
            if (fixtureUserData instanceof PaddleFixture)
                body.destroyFixture(fixture);
        }
        // The end caps sit at plus or minus half the width, in world units. The middle shape is
        // scaled in x by (extensionSize + 2)/150, which is 52/150 at the default width.
        frameGroup.frames.get(1).shape.addFixturesForObject(paddleFixtures[0], Util.FloatPointMakePool(-extensionSize*0.5f*0.005f, 0.0f), 0.005f, body, 10.0f, 0.0f, 1.0f, (short) 4, (short) 106, false);
        frameGroup.frames.get(2).shape.addFixturesForObject(paddleFixtures[1], Util.FloatPointZeroPool(), Util.FloatPointMakePool((extensionSize + 2.0f)/150.0f*0.005f, 0.005f), body, 10.0f, 0.0f, 1.0f, (short) 4, (short) 106, false);
        frameGroup.frames.get(3).shape.addFixturesForObject(paddleFixtures[2], Util.FloatPointMakePool(extensionSize*0.5f*0.005f, 0.0f), 0.005f, body, 10.0f, 0.0f, 1.0f, (short) 4, (short) 106, false);
    }

    @Override
    public boolean iterateByDelta(float deltaTime)
    {
        // The paddle's own emitters are advanced here because drawWithMatrix draws them directly.
        particleSystem.iterateByDelta(deltaTime);

        // Screen-unit position used for spawning projectiles and emitters this frame.
        FloatPoint position = position(P.FP.next());

        if (cannonFireTimesLeft != 0)
        {
            // Warm-up phase: counts up from at most 0 toward zero before the first volley.
            if (cannonIteration < 0.0f)
            {
                cannonIteration += deltaTime;
                // When zero is reached, the value is set to interval minus deltaTime, so the next
                // frame's wrap lands on 0 and the first volley fires at once. With 0.65 s, 0.65 -
                // dt + dt wraps to 0, which is below the previous value.
                if (cannonIteration >= 0.0f)
                    cannonIteration = cannonProjectileLaunchSpeed - deltaTime;
            }
            else
            {
                float prevCannonIteration = cannonIteration;
                cannonIteration = M.fmodf(cannonIteration + deltaTime, (float)cannonProjectileLaunchSpeed);

                // A wrap means a full interval has passed. Each volley fires two projectiles, 30
                // units outside each end of the middle part.
                if (cannonIteration < prevCannonIteration)
                {
                    cannonFireTimesLeft--;
                    levelInst.createdGameObjects.addObject(new PaddleProjectile().initAt(Util.FloatPointMakePool(position.x - extensionSize*0.5f - 30.0f, position.y), levelInst));
                    levelInst.createdGameObjects.addObject(new PaddleProjectile().initAt(Util.FloatPointMakePool(position.x + extensionSize*0.5f + 30.0f, position.y), levelInst));
                    levelInst.playSound("Paddle-Cannon-FireProjectile");
                }

                // After the last volley, -0.001 starts the fade phase and a burst is emitted at
                // each barrel.
                if (cannonFireTimesLeft == 0)
                {
                    cannonIteration = -0.001f;
                    levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(1), 0, Util.FloatPointMakePool(position.x - extensionSize*0.5f - 30.0f, position.y), true, true);
                    levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(1), 0, Util.FloatPointMakePool(position.x + extensionSize*0.5f + 30.0f, position.y), true, true);
                }
            }
        }
        else if (cannonIteration > -0.5f)
            cannonIteration = (float)M.MAX(cannonIteration - (0.5f*deltaTime/0.25f), -0.5f);

        if (extensionTimeLeft != 0.0f)
        {
            // While the lock is active, the timer cannot drop below 0.001, so the width cannot
            // revert under a lock; it reverts on the first frame after the lock ends.
            extensionTimeLeft = M.MAX(extensionTimeLeft - deltaTime, (lockTimeLeft != 0.0f) ? 0.001f : 0.0f);
            if (extensionTimeLeft == 0.0f)
            {
                extension = 1;
                targetExtensionSize = 50.0f*extension;
            }
        }

        if (targetExtensionSize != extensionSize)
        {
            // Moves by 50 units per 0.35 s, so growing from 50 to 150 takes 0.7 s.
            extensionSize = Util.approach(extensionSize, targetExtensionSize, (50.0f*deltaTime/0.35f));
            updateExtension();
            // The sound keeps playing only while the width has not yet reached its target.
            extensionSoundInst.setIsPlaying(targetExtensionSize != extensionSize);
            if (ballMagnetTimeLeft != 0.0f)
            {
                // The width-scaled magnet emitter follows the animated width.
                ballMagnetEmitterInsts[0].emissionAreaScale.set(extensionSize, extensionSize);
                ballMagnetEmitterInsts[0].setEmissionIntensity(extensionSize);
            }
            // The fixtures were rebuilt, so the target is pushed again for two frames.
            updateMouseJoint = 2;
        }

        if (lockTimeLeft != 0.0f)
        {
            lockTimeLeft = M.MAX(lockTimeLeft - deltaTime, 0.0f);
            // Reaches full opacity 0.1 s after the lock starts.
            lockAlpha = M.MIN(lockAlpha + (deltaTime/0.1f), 1.0f);
            if (lockTimeLeft == 0.0f)
            {
                // When the lock expires, emitters fire at the left end, the centre and the right
                // end.
                levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(5), 0, Util.FloatPointMakePool(position.x - extensionSize*0.5f, position.y), true, true);
                levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(6), 0, Util.FloatPointMakePool(position.x, position.y), true, true);
                levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(7), 0, Util.FloatPointMakePool(position.x + extensionSize*0.5f, position.y), true, true);
                levelInst.playSound("Paddle-Lock-Remove");
            }
        }
        else if (lockAlpha != 0.0f)
            lockAlpha = M.MAX(lockAlpha - (deltaTime/0.1f), 0.0f);

        if (slowTimeLeft != 0.0f)
        {
            slowTimeLeft = M.MAX(slowTimeLeft - deltaTime, 0.0f);
            // Goes through setSlowIntensity so that initialPosition is rebased while the factor
            // ramps up over 0.5 s.
            setSlowIntensity(M.MIN(slowIntensity + (deltaTime/0.5f), 1.0f));
            if (slowTimeLeft == 0.0f)
                levelInst.playSound("Paddle-Slow-Remove");
        }
        else if (slowIntensity != 0.0f)
        {
            setSlowIntensity(M.MAX(slowIntensity - (deltaTime/0.5f), 0.0f));
            // The emitter is removed only once the intensity has fully faded, so drawWithMatrix
            // can fade it out first.
            if (slowIntensity == 0.0f)
            {
                particleSystem.removeEmitterInst(slowEmitterInst);
                slowEmitterInst = null;
            }
        }

        if (ballMagnetTimeLeft != 0.0f)
        {
            ballMagnetTimeLeft = M.MAX(ballMagnetTimeLeft - deltaTime, 0.0f);
            if (ballMagnetTimeLeft != 0.0f)
            {
                Vector2 worldPosition = body.getPosition();
                // The range is 200 units plus half the width. At width 50, that is 225 screen
                // units, or 1.125 world units.
                float iRange = (100.0f + extensionSize*0.5f + 100.0f)*0.005f;

                // Pull free balls that are moving down towards the paddle
                for (Ball ball : levelInst.balls)
                {
                    if (ball.stickedObject == null && ball.verticalVelocity() > 0.0f)
                    {
                        Vector2 diff = P.V2.next(worldPosition).sub(ball.body.getPosition());
                        // A cheap box test runs before the length calculation; only balls with
                        // diff.y between 0 and the range qualify.
                        if (M.fabsf(diff.x) < iRange && diff.y > 0.0f && diff.y < iRange)
                        {
                            float magnitude = diff.len();
                            if (magnitude < iRange)
                            {
                                // The force falls off with the square of the distance share: at
                                // half range, (1 - 0.5)^2 gives a quarter of the peak. diff points
                                // from the ball to the paddle, so the force pulls the ball in.
                                float i = Util.sqrf(1.0f - magnitude/iRange);
                                diff.scl(i*1.44E06f*0.005f*0.005f);
                                ball.body.applyForceToCenter(diff,true);
                                // The attract sound plays only if the ball was not already
                                // flagged.
                                if (ball.isAttractedByPaddle == 0)
                                    levelInst.playSound("Paddle-Magnet-Attract");
                                ball.isAttractedByPaddle = 2;
                            }
                        }
                    }
                }
            }
            else
            {
                // Balls are released when the timer expires, unless a one-time magnet is holding
                // them.
                if (!oneTimeBallMagnet)
                    levelInst.releaseAllBallsFromPaddle();
                particleSystem.removeEmitterInst(ballMagnetEmitterInsts[0]);
                ballMagnetEmitterInsts[0] = null;
                particleSystem.removeEmitterInst(ballMagnetEmitterInsts[1]);
                ballMagnetEmitterInsts[1] = null;
            }
        }

        if (collectableMagnetPower != 0.0f)
        {
            Vector2 worldPosition = body.getPosition();

            // The range is 550 units plus half the width. At width 50, that is 575 screen units,
            // or 2.875 world units. The lower y bound also admits items slightly on the far side
            // of the paddle.
            float iRange = (100.0f + extensionSize*0.5f + 450.0f)*0.005f;

            for (GameObject gameObject : levelInst.gameObjects)
            {
                Collectable collectable = gameObject instanceof Collectable ? (Collectable)gameObject : null;
                if (collectable != null)
                {
                    Vector2 collectablePosition = collectable.body.getPosition();
                    Vector2 iDiff = iterateByDelta_tmp1Vector2.set(worldPosition).sub(collectablePosition);

                    if (M.fabsf(iDiff.x) < iRange && iDiff.y >= -0.39999998f && iDiff.y < iRange)
                    {
                        float iMagnitude = iDiff.len();
                        if (iMagnitude < iRange)
                        {
                            float iForce = Util.sqrf(1.0f - iMagnitude/iRange);
                            // The same square falloff as the ball magnet, scaled by
                            // collectableMagnetPower.
                            iDiff.scl(iForce*300000.0f*0.005f*0.005f*collectableMagnetPower);
                            collectable.body.applyForceToCenter(iDiff, true);
                        }
                    }
                }
            }
        }


        // A body that is still sliding keeps refreshing the target, even when the drag has not
        // changed.
        if (translatedPosition != prevTranslatedPosition || body.getLinearVelocity().x != 0.0f)
        {
            prevTranslatedPosition = translatedPosition;
            updateMouseJoint = 2;
        }

        if (updateMouseJoint > 0)
        {
            // Keeps the body's current y, so only x is driven.
            Vector2 target = P.V2.next(translatedPosition, body.getPosition().y);
            mouseJoint.setTarget(target);
            // Balls stuck to the paddle are told it moved, so they can follow while a magnet holds
            // them.
            if (isBallMagnetOn())
            {
                for (Ball ball : levelInst.balls)
                    if (ball.stickedObject == this)
                        ball.stickedPaddleDidMove();
            }
            updateMouseJoint--;
        }

        if (goldBonusIndicatorTimeLeft != 0.0f)
            goldBonusIndicatorTimeLeft = (float)M.MAX(goldBonusIndicatorTimeLeft - deltaTime, 0.0f);

        // Always returns false.
        return false;
    }

    /**
     * Scratch matrices shared by every paddle. bindM is overwritten for each temporary
     * translation, while opM holds the paddle matrix, which must stay intact until all parts are
     * drawn.
     */
    private static GLKMatrix4 bindM = new GLKMatrix4();
    private static GLKMatrix4 opM = new GLKMatrix4();

    /**
     * Draws the rope, then either the intact paddle with its effect overlays or the destroyed
     * sprite and its emitters. It binds the programs, matrices, colours and blend modes it needs,
     * and leaves the colour and blend function as it found them.
     */
    @Override
    public void drawWithMatrix(GLKMatrix4 matrix)
    {
        FrameGroup frameGroup = frameGroupBundle.frameGroups.get(0);
        FloatPoint position = position(P.FP.next());
        // The texture offset is the body x in screen units divided by the rope frame width; x 540
        // with a frame width of 270 gives 2, so the rope scrolls with the paddle.
        float textureXCoordinate = body.getPosition().x/0.005f/frameGroup.frames.get(0).rect.size.width;

        levelInst.glUtil.bindProgram(16);
        ropeFrameVertexArray.bindArray();
        frameGroup.frames.get(0).textureImage.bind();
        levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, matrix, 0.0f, position.y, 0.0f));
        levelInst.glUtil.bindFloatPoint(Util.FloatPointMakePool(textureXCoordinate, 0.0f), 32);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Inverse-paddle levels draw a second rope 60 units higher, with a negated offset so that
        // it scrolls the other way. Frame 6 is drawn at the mirrored x, viewWidth - x.
        if (translationMultiplier < 0.0f)
        {
            levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, matrix, 0.0f, position.y + 60.0f, 0.0f));
            levelInst.glUtil.bindFloatPoint(Util.FloatPointMakePool(-textureXCoordinate, 0.0f), 32);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            levelInst.glUtil.bindProgram(1);
            levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, matrix, levelInst.viewSize.width - position.x,
                    position.y + 60.0f, 0.0f));
            frameGroup.frames.get(6).draw();
        }
        else
            levelInst.glUtil.bindProgram(1);

        // The paddle matrix is kept in opM so that the bindM translations below can be derived
        // from it repeatedly.
        GLKMatrix4 paddleMatrix = GLUtil.GLKMatrix4Translate2(opM, matrix, position);

        if (!destroyed)
        {
            if (ballMagnetTimeLeft != 0.0f)
            {
                // Magnet alpha comes from the remaining time, normalized over the 0 to 0.5 second
                // interval.
                ballMagnetEmitterInsts[0].alpha = ballMagnetEmitterInsts[1].alpha = Util.normalizedInterval(ballMagnetTimeLeft, 0.0f, 0.5f);
                // Glows are drawn with additive blending, which is restored to the usual blend
                // function afterwards.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                ballMagnetEmitterInsts[0].drawWithMatrix(paddleMatrix, levelInst.globalTint);
                ballMagnetEmitterInsts[1].drawWithMatrix(GLKit.GLKMatrix4Translate(bindM, paddleMatrix, -extensionSize*0.5f, 0.0f, 0.0f), levelInst.globalTint);
                ballMagnetEmitterInsts[1].drawWithMatrix(GLKit.GLKMatrix4ScaleSelf(GLKit.GLKMatrix4Translate(bindM, paddleMatrix, extensionSize*0.5f, 0.0f, 0.0f), -1.0f, 1.0f, 1.0f), levelInst.globalTint);
                levelInst.glUtil.bindFloatColor(levelInst.globalTint);
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }

            middleFrameVertexArray.bindArray();
            levelInst.glUtil.bind2DMatrix(paddleMatrix);
            frameGroup.frames.get(2).textureImage.bind();
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            // Cannon overlays show while firing or fading. Their alpha is min(iteration, 0)/0.5 +
            // 1, so -0.25 gives 0.5 and any non-negative value gives 1.
            if (cannonFireTimesLeft != 0 || cannonIteration > -0.5f)
            {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                levelInst.glUtil.bindFloatColor(levelInst.globalTint, M.MIN(cannonIteration, 0.0f)/0.5f + 1.0f);
                frameGroup.frames.get(4).draw();
                // During firing, the barrels use full colour. While fading, they keep the faded
                // alpha, and during warm-up they are not drawn at all.
                if (cannonFireTimesLeft != 0)
                    levelInst.glUtil.bindFloatColor(levelInst.globalTint);
                if (cannonFireTimesLeft == 0 || cannonIteration >= 0.0f)
                {
                    levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, paddleMatrix, -extensionSize*0.5f - 30.0f, 0.0f, 0.0f));
                    frameGroup.frames.get(5).draw();
                    levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, paddleMatrix, extensionSize*0.5f + 30.0f, 0.0f, 0.0f));
                    frameGroup.frames.get(5).draw();
                }
                levelInst.glUtil.bindFloatColor(levelInst.globalTint);
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }

            // The end caps are drawn at plus or minus half the width, each with its lock overlay
            // at lockAlpha.
            levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, paddleMatrix, -extensionSize*0.5f, 0.0f, 0.0f));
            frameGroup.frames.get(1).draw();
            if (lockAlpha != 0.0f)
            {
                levelInst.glUtil.bindFloatColor(levelInst.globalTint, lockAlpha);
                frameGroup.frames.get(7).draw();
                levelInst.glUtil.bindFloatColor(levelInst.globalTint);
            }
            levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, paddleMatrix, extensionSize*0.5f, 0.0f, 0.0f));
            frameGroup.frames.get(3).draw();
            if (lockAlpha != 0.0f)
            {
                levelInst.glUtil.bindFloatColor(levelInst.globalTint, lockAlpha);
                frameGroup.frames.get(9).draw();
                // The middle lock overlay is skipped when the middle part is under 1 unit wide.
                if (extensionSize >= 1.0f)
                {
                    levelInst.glUtil.bind2DMatrix(paddleMatrix);
                    frameGroup.frames.get(8).draw();
                }
                levelInst.glUtil.bindFloatColor(levelInst.globalTint);
            }

            if (slowIntensity != 0.0f)
            {
                // The slow glow is fully opaque while the effect runs and follows slowIntensity as
                // it fades out.
                slowEmitterInst.alpha = (slowTimeLeft != 0.0f) ? 1.0f : slowIntensity;
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                // Drawn 100 units beyond each end and 45 units up; the right copy is mirrored by
                // the negative x scale.
                slowEmitterInst.drawWithMatrix(GLKit.GLKMatrix4Translate(bindM, paddleMatrix, -extensionSize*0.5f - 100.0f, 45.0f, 0.0f), levelInst.globalTint);
                slowEmitterInst.drawWithMatrix(GLKit.GLKMatrix4ScaleSelf(GLKit.GLKMatrix4Translate(bindM, paddleMatrix, extensionSize*0.5f + 100.0f, 45.0f, 0.0f), -1.0f, 1.0f, 1.0f), levelInst.globalTint);
                levelInst.glUtil.bindFloatColor(levelInst.globalTint);
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
        }
        else
        {
            // A destroyed paddle draws frame 10 and the two destroy emitters, both relative to the
            // paddle matrix.
            levelInst.glUtil.bind2DMatrix(paddleMatrix);
            frameGroup.frames.get(10).draw();
            destroyEmitterInst[0].drawWithMatrix(paddleMatrix);
            destroyEmitterInst[1].drawWithMatrix(paddleMatrix);
        }
    }

    public void levelFailureDestroy()
    {
        // The emitters are placed at the origin because drawWithMatrix draws them with the paddle
        // matrix.
        destroyEmitterInst[0] = levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(11), 0, Util.FloatPointZeroPool(), true, true);
        destroyEmitterInst[1] = levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(12), 0, Util.FloatPointZeroPool(), true, true);
        // Setting destroyed switches drawing to the destroyed sprite and makes changeTranslationTo
        // ignore drags.
        destroyed = true;
        levelInst.playSound("Paddle-Destroy");
    }

    /**
     * Ends every timed effect at once and emits the same end bursts as natural expiry, but plays
     * none of the removal sounds.
     */
    public void removeAllEffects()
    {
        FloatPoint position = position(P.FP.next());
        if (cannonFireTimesLeft != 0)
        {
            cannonFireTimesLeft = 0;
            cannonIteration = -0.001f;
            levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(1), 0, Util.FloatPointMakePool(position.x - extensionSize*0.5f - 30.0f, position.y), true, true);
            levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(1), 0, Util.FloatPointMakePool(position.x + extensionSize*0.5f + 30.0f, position.y), true, true);
        }
        if (extensionTimeLeft != 0.0f)
        {
            extensionTimeLeft = 0.0f;
            extension = 1;
            // Only the target is reset; iterateByDelta animates the width back afterwards.
            targetExtensionSize = 50.0f*extension;
        }
        if (lockTimeLeft != 0.0f)
        {
            lockTimeLeft = 0.0f;
            levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(5), 0, Util.FloatPointMakePool(position.x - extensionSize*0.5f, position.y), true, true);
            levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(6), 0, Util.FloatPointMakePool(position.x, position.y), true, true);
            levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(7), 0, Util.FloatPointMakePool(position.x + extensionSize*0.5f, position.y), true, true);
        }
        if (slowTimeLeft != 0.0f)
        {
            slowTimeLeft = 0.0f;
            // Snapping the intensity to 0 through setSlowIntensity rebases initialPosition, so the
            // paddle does not jump mid-drag.
            setSlowIntensity(0.0f);
            particleSystem.removeEmitterInst(slowEmitterInst);
            slowEmitterInst = null;
        }
        if (ballMagnetTimeLeft != 0.0f)
        {
            ballMagnetTimeLeft = 0.0f;
            if (!oneTimeBallMagnet)
                levelInst.releaseAllBallsFromPaddle();
            particleSystem.removeEmitterInst(ballMagnetEmitterInsts[0]);
            ballMagnetEmitterInsts[0] = null;
            particleSystem.removeEmitterInst(ballMagnetEmitterInsts[1]);
            ballMagnetEmitterInsts[1] = null;
        }
    }

    public void applyCannonForFireTimes(int fireTimes)
    {
        // Fire times are not added: with 3 left, applying 5 gives 5, and applying 2 leaves 3.
        cannonFireTimesLeft = M.MAX(cannonFireTimesLeft, fireTimes);
        levelInst.playSound("Paddle-Cannon-Apply");
    }

    public void applyExtension(int delta, float time)
    {
        // Ignored on small-paddle levels, while locked, or for zero time.
        if (!lockedExtension && lockTimeLeft == 0.0f && time != 0.0f)
        {
            // Clamps delta so the step stays within 0 to 3. From step 1, a delta of +5 is cut to
            // +2, giving step 3 and a target width of 150.
            extension += Util.ensureRange(delta, -extension, 3 - extension);
            targetExtensionSize = 50.0f*extension;
            // The longer of the remaining and the new duration wins.
            extensionTimeLeft = M.MAX(extensionTimeLeft, time);
            levelInst.playSound("Paddle-Extension-Apply");
        }
    }

    public void applyLockForTime(float time)
    {
        if (time != 0.0f)
        {
            // The lock-start emitters and sound fire only when no lock is already running; a
            // second lock only extends the time.
            if (lockTimeLeft == 0)
            {
                FloatPoint position = position(P.FP.next());
                levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(2), 0, Util.FloatPointMakePool(position.x - extensionSize*0.5f, position.y), true, true);
                levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(3), 0, position, true, true);
                levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(4), 0, Util.FloatPointMakePool(position.x + extensionSize*0.5f, position.y), true, true);
                levelInst.playSound("Paddle-Lock-Apply");
            }
            lockTimeLeft = M.MAX(lockTimeLeft, time);
        }
    }

    public void applySlowForTime(float time)
    {
        if (time != 0.0f)
        {
            if (slowTimeLeft == 0.0f)
            {
                // Created only on the first application and drawn relative to the paddle, hence
                // the origin position.
                slowEmitterInst = particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(10), 0, Util.FloatPointZero(), true, true);
                levelInst.playSound("Paddle-Slow-Apply");
            }
            slowTimeLeft = M.MAX(slowTimeLeft, time);
        }
    }

    public void applyBallMagnetForTime(float time)
    {
        if (time != 0.0f)
        {
            if (ballMagnetTimeLeft == 0.0f)
            {
                // Index 0 is scaled with the current width; index 1 is tilted and drawn at both
                // ends. Repeated applications only extend the time.
                ballMagnetEmitterInsts[0] = particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(8), 0, Util.FloatPointMakePool(0.0f, 262.2f), true, true);
                ballMagnetEmitterInsts[0].emissionAreaScale.set(extensionSize, extensionSize);
                ballMagnetEmitterInsts[0].setEmissionIntensity(extensionSize);
                ballMagnetEmitterInsts[1] = particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(9), 0, Util.FloatPointMakePool(0.0f, 262.2f), true, true);
                ballMagnetEmitterInsts[1].setAngle(-0.19634955f);
                levelInst.playSound("Paddle-Magnet-Apply");
            }
            ballMagnetTimeLeft = M.MAX(ballMagnetTimeLeft, time);
        }
    }

    /**
     * Rebases initialPosition so that the current target stays put when the slow factor k = 1 -
     * s/2 changes. The drag offset is multiplied by k'/k: going from s = 0 to s = 1 turns an
     * offset of 1.0 into 0.5, and the next drag with the same delta lands on the same
     * translatedPosition.
     */
    public void setSlowIntensity(float aSlowIntensity)
    {
        if (slowIntensity != aSlowIntensity)
        {
            initialPosition = translatedPosition - (translatedPosition - initialPosition)*(1.0f - aSlowIntensity*0.5f)/(1.0f - slowIntensity*0.5f);
            slowIntensity = aSlowIntensity;
        }
    }

    /**
     * Anchors a new drag at the body's current x; later changeTranslationTo deltas are measured
     * from here.
     */
    public void beginTranslation()
    {
        initialPosition = body.getPosition().x;
    }

    /**
     * translationDelta is the drag distance in screen units since beginTranslation. With
     * initialPosition 2.7 and a delta of 100, the target is 3.2; at full slow it is 2.95.
     */
    public void changeTranslationTo(float translationDelta)
    {
        translationDelta *= translationMultiplier;

        // Drags are ignored while locked or destroyed, so the target stays where it was.
        if (lockTimeLeft == 0.0f && !destroyed)
        {
            float newTranslatedPos;
            if (slowIntensity != 0.0f)
                translationDelta *= (1.0f - slowIntensity*0.5f);
            newTranslatedPos = initialPosition + 0.005f*translationDelta;
            // The result is clamped between 0.39999998 and 5 world units.
            translatedPosition = Util.ensureRange(newTranslatedPos, 0.39999998f, 5.0f);
        }
    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 matrix) {

    }

    @Override
    public Object initFromData(NSData data, IntRef index, LevelInst levelInst)
    {
        return this;
    }

    /**
     * Reads fields in exactly the order saveToData wrote them; any change to one method must be
     * mirrored in the other.
     */
    @Override
    public void loadFromData(NSData data, IntRef index)
    {
        Box2DStreamer.loadBody(body, data, index, true, false);
        // Moves the joint target to the restored position so the spring does not pull the body
        // back toward its old target.
        mouseJoint.setTarget(body.getPosition());
        // Clears running effects first, so the apply calls below start from zero and recreate
        // their emitters.
        removeAllEffects();
        cannonFireTimesLeft = data.getBytes(cannonFireTimesLeft, index, F.sizeof(cannonFireTimesLeft));
        cannonIteration = data.getBytes(cannonIteration, index, F.sizeof(cannonIteration));
        extension = data.getBytes(extension, index, F.sizeof(extension));
        extensionSize = data.getBytes(extensionSize, index, F.sizeof(extensionSize));
        targetExtensionSize = data.getBytes(targetExtensionSize, index, F.sizeof(targetExtensionSize));
        extensionTimeLeft = data.getBytes(extensionTimeLeft, index, F.sizeof(extensionTimeLeft));
        // Rebuilds the vertices and fixtures for the restored width, which the order requires to
        // follow the extension fields.
        updateExtension();
        lockTimeLeft = data.getBytes(lockTimeLeft, index, F.sizeof(lockTimeLeft));
        lockAlpha = data.getBytes(lockAlpha, index, F.sizeof(lockAlpha));
        // The saved slowTimeLeft goes through applySlowForTime, which recreates the slow emitter
        // when the time is nonzero.
        applySlowForTime(data.getFloatAtIndex(index));
        slowIntensity = data.getBytes(slowIntensity, index, F.sizeof(slowIntensity));
        // A slow effect that was fading out has no time left but a nonzero intensity, so its
        // emitter is created here.
        if (slowIntensity != 0.0f && slowEmitterInst == null)
            slowEmitterInst = particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(10), 0, Util.FloatPointZero(), true, true);
        oneTimeBallMagnet = data.getBytes(oneTimeBallMagnet, index, F.sizeof(oneTimeBallMagnet));
        // The saved ballMagnetTimeLeft goes through applyBallMagnetForTime, which recreates the
        // magnet emitters when the time is nonzero.
        applyBallMagnetForTime(data.getFloatAtIndex(index));
        translationMultiplier = data.getBytes(translationMultiplier, index, F.sizeof(translationMultiplier));

        // The drag state is not saved; all positions restart at the restored body x.
        prevTranslatedPosition = body.getPosition().x;
        translatedPosition = prevTranslatedPosition;
        initialPosition = prevTranslatedPosition;

        updateMouseJoint = data.getBytes(updateMouseJoint, index, F.sizeof(updateMouseJoint));
        velocity = data.getBytes(velocity, index, F.sizeof(velocity));
        goldBonusIndicatorTimeLeft = data.getBytes(goldBonusIndicatorTimeLeft, index, F.sizeof(goldBonusIndicatorTimeLeft));
    }

    @Override
    public void saveToData(NSMutableData data)
    {
        // The body is written first, then the scalar fields in the order loadFromData reads them.
        Box2DStreamer.saveBody(body, data, true, false);
        data.appendBytes(cannonFireTimesLeft, F.sizeof(cannonFireTimesLeft));
        data.appendBytes(cannonIteration, F.sizeof(cannonIteration));
        data.appendBytes(extension, F.sizeof(extension));
        data.appendBytes(extensionSize, F.sizeof(extensionSize));
        data.appendBytes(targetExtensionSize, F.sizeof(targetExtensionSize));
        data.appendBytes(extensionTimeLeft, F.sizeof(extensionTimeLeft));
        data.appendBytes(lockTimeLeft, F.sizeof(lockTimeLeft));
        data.appendBytes(lockAlpha, F.sizeof(lockAlpha));
        data.appendBytes(slowTimeLeft, F.sizeof(slowTimeLeft));
        data.appendBytes(slowIntensity, F.sizeof(slowIntensity));
        data.appendBytes(oneTimeBallMagnet, F.sizeof(oneTimeBallMagnet));
        data.appendBytes(ballMagnetTimeLeft, F.sizeof(ballMagnetTimeLeft));
        data.appendBytes(translationMultiplier, F.sizeof(translationMultiplier));
        data.appendBytes(updateMouseJoint, F.sizeof(updateMouseJoint));
        data.appendBytes(velocity, F.sizeof(velocity));
        data.appendBytes(goldBonusIndicatorTimeLeft, F.sizeof(goldBonusIndicatorTimeLeft));
    }

    @Override
    public void postSaveToData(NSMutableData data) {}
}
