/*
 * Abstract base for bricks: a scene object in scene units whose physics body lives in Box2D world
 * units, converted with the factor 0.005. postLoad builds a static or dynamic body from the
 * current frame's shape and, for dynamic bricks, a mouse joint that moveTo drives. Once destroy
 * removes the body, the private position and angle keep its last pose, and every position accessor
 * falls back to them. Freeze is a countdown plus a 0..1 fade value that iterateByDelta advances
 * and drawOverlayWithMatrix renders. saveToData and loadFromData share one field order: a
 * body-present flag, then the body state or the raw position and angle, then the two freeze
 * floats.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.joints.MouseJoint;
import com.badlogic.gdx.physics.box2d.joints.MouseJointDef;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.CollidingObject;
import com.evvitro.games.brickbreaker.game.core.DamagableObject;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.DamagingObject;
import com.evvitro.games.brickbreaker.game.core.GameObjectDistanceWrapper;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.collectable.Collectable;
import com.evvitro.games.brickbreaker.game.core.mine.MineLevelInst;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.ObjectRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.box2dex.Box2DStreamer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.dispatch_once_t;
import com.evvitro.games.lib.particles.Emitter;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectCutShape;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.Shape;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public abstract class Brick extends SceneObject implements DamagableObject, PositionedObject {

    public static ObjectRef<Frame> frameRef = null;
    static dispatch_once_t onceToken = new dispatch_once_t();
    /**
     * Creates the shared holder once through dispatch_once and hands every caller the same
     * instance; drawWithMatrix skips drawing while its value is still null.
     */
    public static ObjectRef<Frame> sharedTrackDebris() {
        F.dispatch_once(onceToken, new ExtendedRunnable<Object>() {
            @Override
            public void callback() {
                Brick.frameRef = new ObjectRef<>();
            }
        });
        return frameRef;
    }

    /**
     * Scratch vectors shared by all bricks and reused by collision to avoid allocating; each call
     * overwrites them.
     */
    static Vector2 collisionVector1 = new Vector2();
    static Vector2 collisionVector2 = new Vector2();
    /**
     * Peak impulse for a collectable at the brick centre, scaled down with distance in collision.
     */
    static float IMPULSE_SCALE = 0.17999999f;
    /**
     * Push radius in world units, about 180 scene units.
     */
    static float BLAST_RADIUS = 0.9f;
    /**
     * Reused output list that collision clears and refills on every damaging hit.
     */
    static NSMutableArray<GameObjectDistanceWrapper> nearbyObjects = new NSMutableArray<GameObjectDistanceWrapper>();

    // Physics position in world units; shadows the scene position
    private Vector2 position;
    /**
     * Centroid of the current frame's shape in scene units, relative to the position; set by
     * createFixtures and used by worldCenter and center when there is no body.
     */
    public FloatPoint centerOffset;

    public Brick() {
        position = P.vector2PWP.next();
        centerOffset = P.floatPointPWP.next();
        // Chosen once per brick with a 50% chance; in a mine level it decides whether a breakable
        // brick with negative hit points still draws its frame.
        boolShowDebris = Util.randomFloat() < 0.5f;
    }

    @Override
    public Brick initFromData(NSData data, IntRef pos, LevelInst scene) {
        // The template index is read from the stream at pos before the superclass reads the rest,
        // so the stream must store it first.
        super.initFromData(data, pos, scene.scenes.objectTemplatesByIndex.objectAtIndexFromData(data, pos), scene);
        return this;
    }

    private Body body;
    public boolean isDynamic;
    public MouseJoint joint;

    /**
     * Pulls this brick's body toward a target while anchored to the level's bottom body; the
     * target starts at the body's current position so nothing jumps. The very high max force, 60
     * Hz and damping ratio 1 make the body follow moveTo targets stiffly. Requires body to be
     * non-null.
     */
    public void createJoint() {
        MouseJointDef jointDef = new MouseJointDef();
        jointDef.bodyA = levelInst().bottomBody;
        jointDef.bodyB = body;
        jointDef.target.set(body.getPosition());
        jointDef.maxForce = 100000f;
        jointDef.dampingRatio = 1;
        jointDef.frequencyHz = 60;


        joint = (MouseJoint) levelInst().world.createJoint(jointDef);
    }

    @Override
    public void postLoad() {
        super.postLoad();
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = isDynamic ? BodyDef.BodyType.DynamicBody : BodyDef.BodyType.StaticBody;
        // Scene units become world units, e.g. a scene x of 200 gives 1.0; fixed rotation keeps
        // joint pulls from spinning the brick.
        bodyDef.position.set(super.position.x * 0.005f, super.position.y * 0.005f);
        bodyDef.fixedRotation = true;
        body = Box2DEx.createBody(levelInst().world, bodyDef, this, "INIT");
        // Fixtures come before the joint, and the joint only exists for dynamic bodies, since
        // moveTo only acts on those.
        createFixtures();
        if (isDynamic){
            createJoint();
        }

        freezeTimeLeft = 0;
        freezeIteration = 0;

    }

    @Override
    public void destroy() {

        // Stores the body's last pose before destroying it so drawing, position queries and saving
        // still work without a body; the joint reference is cleared because Box2D destroys a
        // body's joints together with it.
        if (body != null) {
            position.set(body.getPosition());
            angle = body.getAngle();
            Box2DEx.destroyBody(levelInst().world, body);
            body = null;
            joint = null;
        }

        removeFreeze();

    }

    /**
     * Replaces the body with a dynamic one at the same pose, plus fresh fixtures and a joint.
     * Without a body only the flag changes, so a body later built by loadFromData is dynamic.
     */
    public void recreateAsDynamicWithJoint() {

        if (body != null) {
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            bodyDef.position.set(body.getPosition());
            bodyDef.angle = body.getAngle();
            Box2DEx.destroyBody(levelInst().world, body);
            body = Box2DEx.createBody(levelInst().world, bodyDef, this, "RECR");
            createFixtures();
            createJoint();
        }

        isDynamic = true;
    }


    /**
     * Returns either a single Shape or an NSArray of cut shapes; createFixtures handles both
     * forms.
     */
    public Object getShape() {
        return frameGroupInst.currentFrame.shape;
    }

    public Shape getOriginalShape() {
        return objectTemplate.frameGroupBundle.frameGroups.get(0).frames.get(0).shape;
    }

    public void createFixtures() {

        Object shape = getShape();
        if (shape instanceof Shape) {
            Shape mainShape = (Shape) shape;
            // The 0.005 argument scales the shape into world units; fixtures get category 2 and
            // the mask from getMaskBits.
            mainShape.addFixturesForObject(this, Util.FloatPointZeroPool(), 0.005f, this.body, 1.0f, 0.0f, 1.0f, (short) 2, getMaskBits(), false);
        } else if (shape instanceof NSArray) {
            NSArray shapes = (NSArray) shape;
            for (Object obj : shapes) {
                SceneObjectCutShape cutShape = (SceneObjectCutShape) obj;
                // Each cut piece is passed as the fixture owner instead of the brick.
                cutShape.shape.addFixturesForObject(cutShape, Util.FloatPointZeroPool(), 0.005f, this.body, 1.0f, 0.0f, 1.0f, (short) 2, getMaskBits(), false);
            }


        }

        centerOffset.set(frameGroupInst.currentFrame.shape.centroid(P.FP.next()));

    }

    public LevelInst levelInst() {
        return (LevelInst) scene;
    }

    @Override
    public boolean isReactive() {
        return body != null;
    }

    @Override
    public int groundLayer() {
        return 0;
    }

    /**
     * Only bricks that still have a body and sit on ground layer 0 can freeze.
     */
    public boolean canBeFrozen(){
        return isReactive() && groundLayer() == 0;
    }

    @Override
    public Body body() {
        return body;
    }

    @Override
    public Vector2 worldPosition(Vector2 dst) {
        return dst.set(body != null ? body.getPosition() : position);
    }

    @Override
    public FloatPoint position(FloatPoint dst) {
        Vector2 pos = body != null ? body.getPosition() : position;
        // Converts world units back to scene units, e.g. a world x of 1.0 gives 200.
        return dst.set(pos.x / 0.005f, pos.y / 0.005f);
    }

    public Vector2 worldCenter(Vector2 dst) {
        // With a body the Box2D world centre is used and dst is left untouched; otherwise dst gets
        // the stored position plus the centroid offset converted to world units.
        return body != null ? body.getWorldCenter() : dst.set((position.x + centerOffset.x * 0.005f), (position.y + centerOffset.y * 0.005f));
    }

    public FloatPoint center(FloatPoint dst) {
        Vector2 pos = body != null ? body.getPosition() : position;
        return Util.FloatPointMake(dst, pos.x / 0.005f + centerOffset.x, pos.y / 0.005f + centerOffset.y);
    }

    @Override
    public boolean isActive() {
        return false;
    }

    // SaveType
    @Override
    public Enums.SaveType saveType() {
        // Bricks in the scene's objects list save as static, any others as dynamic.
        return scene.objects.containsObject(this) ? Enums.SaveType.stStatic : Enums.SaveType.stDynamic;
    }

    // State
    public float angle;


    // Collision
    @Override
    public boolean collision(CollidingObject other, Contact contact) {

        // Only damaging objects trigger a radial push on nearby collectables; every contact is
        // reported as handled by returning true.
        if (other instanceof DamagingObject) {

            // Finding nearby objects
            Vector2 position = worldPosition(collisionVector1);
            nearbyObjects.clear();

            // Collects collectables within BLAST_RADIUS of the brick into nearbyObjects, ordered
            // by distance.
            for (GameObjectDistanceWrapper wrapper : levelInst().getGameObjectsOfClassbyDistanceToPosition(nearbyObjects, Collectable.class, null, position, BLAST_RADIUS, null)) {

                Collectable obj = (Collectable) wrapper.object;
                Vector2 otherPos = obj.body.getPosition();
                Vector2 vector = collisionVector2.set(otherPos).sub(position);
                // The offset's length equals the distance d, so dividing by d leaves a length of
                // IMPULSE_SCALE * (1 - d/R)^2; e.g. d = 0.45 and R = 0.9 give 0.18 * 0.25 = 0.045.
                vector.scl(1f / wrapper.distance * IMPULSE_SCALE * Util.sqrf(1f - wrapper.distance / BLAST_RADIUS));
                obj.body.applyLinearImpulse(vector, otherPos, true);

            }
        }

        return true;
    }


    // Damage
    public float freezeTimeLeft;
    public float freezeIteration;

    public void applyFreezeForTime(float time, boolean emit) {

        // Freezing only ever extends the timer: with 2 s left, freezing for 1 s keeps 2 s.
        freezeTimeLeft = M.MAX(freezeTimeLeft, time);
        // Overlay frame comes from the subclass hook; the base class returns null.
        frozenFrame = getFrozenFrame();


        if (emit) {
            levelInst().particleSystem.addEmitterInstWithEmitter(getFreezeEmitter(), 0, position(P.FP.next()), true, true);
        }

    }

    public void removeFreeze() {

        freezeTimeLeft = 0f;
        freezeIteration = 0f;
    }

    public Frame getFrozenFrame() {
        return null;
    }

    @Override
    public boolean applyDamage(Damage src, Object origin, Object objectDamaged) {
        // Returns the Damage to its pool and reports whether it carried positive points, without
        // changing the brick.
        return Damage.release(src).points > 0;
    }

    public boolean processDamage(Damage src) {
        Damage.release(src);
        return false;
    }

    public short getMaskBits() {
        return 124;
    }


    // Movement
    public void moveTo(Vector2 position) {
        // Only dynamic bricks move: with a joint the target changes and physics drags the body;
        // without one the stored position jumps to the new point.
        if (isDynamic) {
            if (joint != null){
                joint.setTarget(position);
            }
            else {
                this.position.set(position);
            }
        }

    }

    // Interaction

    @Override
    public void postIterate() {

    }

    @Override
    public boolean iterateByDelta(float delta) {

        // While the timer runs, the fade climbs to 1 within 0.3 s (delta 0.1 adds 0.333); after
        // the timer ends it falls by 1 per second, so fading out takes up to 1 s.
        if (freezeTimeLeft != 0) {

            freezeTimeLeft = M.MAX(freezeTimeLeft - delta, 0f);

            if (freezeIteration < 1f) {
                freezeIteration = M.MIN(freezeIteration + delta / 0.3f, 1f);

            }

        } else if (freezeIteration > 0f) {

            freezeIteration = M.MAX(freezeIteration - delta, 0f);
        }

        return false;
    }

    static FloatPoint applyMatrixPoint = new FloatPoint();

    public void applyMatrix(GLKMatrix4 dst) {
        GLUtil.GLKMatrix4Translate2Self(dst, position(applyMatrixPoint));
    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 matrix) {

    }

    static FloatPoint positionTmp = new FloatPoint();

    public Frame frozenFrame;
    private boolean boolShowDebris;


    @Override
    public void drawWithMatrix(GLKMatrix4 matrix) {

        // Translates by the scene position into the shared scratch matrix before binding it.
        matrix = GLUtil.GLKMatrix4Translate2(P.M4_bind1, matrix, position(positionTmp));
        levelInst().glUtil.bind2DMatrix(matrix);

        // A dynamic brick without a body draws the shared debris frame; a breakable brick with
        // negative hit points in a mine level draws its frame only if boolShowDebris is set; any
        // other brick draws its current frame.
        if ((!isReactive()) && isDynamic){
            Frame debris = sharedTrackDebris().value;
            if (debris != null) {
                debris.draw();
            }
        }else if ((this instanceof BreakableBrick) && (((BreakableBrick) this).hitPoints < 0) && (levelInst() instanceof MineLevelInst)) {
            if (boolShowDebris){
                frameGroupInst.currentFrame.draw();
            }
        }else{

            frameGroupInst.currentFrame.draw();
        }


    }


    @Override
    public void drawOverlayWithMatrix(GLKMatrix4 matrix) {
        if (freezeIteration != 0) {
            matrix = GLUtil.GLKMatrix4Translate2(P.M4_bind1, matrix, position(positionTmp));
            levelInst().glUtil.bind2DMatrix(matrix);
            // Passes the fade value with the level tint, so the overlay's strength follows
            // freezeIteration.
            levelInst().glUtil.bindFloatColor(levelInst().globalTint, freezeIteration);
            // frozenFrame must be set whenever the fade is non-zero; applyFreezeForTime and
            // loadFromData assign it.
            frozenFrame.draw();
        }
    }

    public Emitter getFreezeEmitter() {
        return null;
    }


    // Save
    @Override
    public void loadFromData(NSData data, IntRef pos) {
        super.loadFromData(data, pos);

        // A true flag means body state follows. An existing body is overwritten and a dynamic
        // one's joint target moved to the loaded position so the joint does not pull it back;
        // without a body one is built from the stream, with fixtures and joint.
        if (data.getBoolAtIndex(pos)) {
            if (body != null) {

                Box2DStreamer.loadBody(body, data, pos, isDynamic, false);
                if (isDynamic){
                    joint.setTarget(body.getPosition());
                }

            } else {

                BodyDef bodyDef = new BodyDef();
                bodyDef.type = isDynamic ? BodyDef.BodyType.DynamicBody : BodyDef.BodyType.StaticBody;
                Box2DStreamer.loadBodyDef(bodyDef, data, pos, isDynamic, false);
                body = Box2DEx.createBody(levelInst().world, bodyDef, this, "LOAD");
                createFixtures();
                if (isDynamic){
                    createJoint();
                }

                position.set(body.getPosition());


            }
        } else {
            // A false flag means the brick had no body when saved: any current body is removed
            // before the raw position and angle are read.
            if (body != null){
                destroy();
            }
            position = data.getBytes(position, pos, F.sizeof(position));
            angle = data.getBytes(angle, pos, F.sizeof(angle));
        }

        // The freeze floats come last in both branches, mirroring saveToData.
        freezeTimeLeft = data.getBytes(freezeTimeLeft, pos, F.sizeof(freezeTimeLeft));
        freezeIteration = data.getBytes(freezeIteration, pos, F.sizeof(freezeIteration));

        if (freezeIteration != 0) {
            frozenFrame = getFrozenFrame();
        }

    }

    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);

        // This order must match loadFromData exactly.
        data.appendBool(body != null);

        if (body != null) {
            Box2DStreamer.saveBody(body, data, isDynamic, false);
        } else {
            data.appendBytes(position, F.sizeof(position));
            data.appendBytes(angle, F.sizeof(angle));
        }

        data.appendBytes(freezeTimeLeft, F.sizeof(freezeTimeLeft));
        data.appendBytes(freezeIteration, F.sizeof(freezeIteration));

    }

    @Override
    public void postLoadFromData(NSData data, IntRef pos) {

    }

    @Override
    public void postSaveToData(NSMutableData data) {

    }

}
