/*
 * A chain link between two scene objects, drawn as a row of segment frames and backed by one
 * static thin rectangular Box2D body laid along the line between them. postLoad and loadFromData
 * derive the segment count, the segment positions and the rotated rectangle from the two objects'
 * positions. wasHit steps through three states: 0 intact, 1 just broken (emitters and sound fired
 * once by brickWasHit), 2 body destroyed by the next iterateByDelta. Only wasHit is saved on top
 * of the superclass data; loading rebuilds or removes the body to match it.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.CollidingObject;
import com.evvitro.games.brickbreaker.game.core.DamagableObject;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectLink;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class BrickLink extends SceneObjectLink implements DamagableObject {

    public int segmentCount;
    public FloatPoint[] segmentPositions;
    /**
     * 90 by 6 scene units: x is the spacing along the line, y the half-thickness of the physics
     * rectangle, giving a body 12 units wide.
     */
    FloatPoint segmentSize = P.floatPointPWP.next();


    @Override
    public BrickLink initFromData(NSData data, IntRef pos, LevelInst
            scene) {
        super.initFromData(data, pos, scene.scenes.objectLinkTemplatesByIndex.objectAtIndexFromData(data, pos), scene);

        segmentSize.set(P.FloatPointMake_P_N(90f, 6f));

        return this;
    }

    @Override
    public void postLoad() {
        super.postLoad();

        Vector2 point1 = new Vector2(object1.position.x, object1.position.y);
        Vector2 point2 = new Vector2(object2.position.x, object2.position.y);
        segmentSize.set(P.FloatPointMake_P_N(90f, 6f));
        // Length is rounded, divided by 90 and truncated, e.g. 400 gives 4.44 and so 4 segments; a
        // link shorter than 90 gets 0 segments and is neither drawn nor emits particles.
        segmentCount = (int) (M.roundf(M.hypotf(point2.x - point1.x, point2.y - point1.y)) / segmentSize.x);

        segmentPositions = new FloatPoint[segmentCount];

        for (int i = 0; i < segmentCount; i++) {

            // Segment i sits at fraction i/count from object1, so with 4 segments at 0, 0.25, 0.5
            // and 0.75; the point at object2 is never included.
            segmentPositions[i] = Util.FloatPointLerpSelf(Util.FloatPointMakeNew(point1.x, point1.y), Util.FloatPointMakeNew(point2.x, point2.y), (float) i / (float) segmentCount);

        }


        // Endpoints are converted to world units before the body is built.
        point1.scl(0.005f);
        point2.scl(0.005f);


        Vector2 point_center = new Vector2((point1.x + point2.x) * 0.5f, (point1.y + point2.y) * 0.5f);

        Vector2 vec_center = point2.cpy().sub(point1);

        // Endpoints become relative to the midpoint, where the body is placed.
        point1.sub(point_center);
        point2.sub(point_center);

        // The direction is rescaled to 6 * 0.005 = 0.03 world units, the half-thickness.
        vec_center.scl(segmentSize.y * 0.005f / vec_center.len());

        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.StaticBody;
        bodyDef.position.set(point_center);

        body = Box2DEx.createBody(levelInst().world, bodyDef, this, "INIT");
        Vector2 verts[] = new Vector2[4];
        // Adding (y, -x) and (-y, x) offsets each endpoint to either side of the line, so the four
        // vertices form a rectangle around it.
        verts[0] = new Vector2(point1.x + vec_center.y, point1.y - vec_center.x);
        verts[1] = new Vector2(point2.x + vec_center.y, point2.y - vec_center.x);
        verts[2] = new Vector2(point2.x - vec_center.y, point2.y + vec_center.x);
        verts[3] = new Vector2(point1.x - vec_center.y, point1.y + vec_center.x);

        PolygonShape polygonShape = new PolygonShape();
        FixtureDef fixtureDef = new FixtureDef();

        polygonShape.set(verts);
        fixtureDef.shape = polygonShape;
        fixtureDef.density = 0.5f;
        fixtureDef.restitution = 0;
        fixtureDef.friction = 1.0f;
        // Same category and mask as the default brick fixtures.
        fixtureDef.filter.categoryBits = 2;
        fixtureDef.filter.maskBits = 124;
        Box2DEx.createFixture(body, fixtureDef, this, "INIT");
        // The shape can be disposed once the fixture exists because Box2D copies it into the
        // fixture.
        polygonShape.dispose();
        wasHit = 0;
    }

    @Override
    public void destroy() {

        if (body != null) {
            // Keeps the last body position so worldPosition still answers after the body is gone.
            position.set(body.getPosition());
            Box2DEx.destroyBody(levelInst().world, body);
            body = null;
        }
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

    @Override
    public Body body() {
        return body;
    }

    @Override
    public Vector2 worldPosition(Vector2 dst) {
        return dst.set(body != null ? body.getPosition() : position);
    }

    @Override
    public boolean isActive() {
        return false;
    }

    // SaveType
    @Override
    public Enums.SaveType saveType() {
        // Links always save as static.
        return Enums.SaveType.stStatic;
    }

    // State
    public int wasHit;

    // Damage
    @Override
    public boolean applyDamage(Damage src, Object origin, Object objectDamaged) {
        // Returns the Damage to its pool; the link itself takes no damage.
        return Damage.release(src).points > 0;
    }


    // Collision
    @Override
    public boolean collision(CollidingObject other, Contact tmpContact) {

        // Contacts have no effect here; breaking only happens through brickWasHit.
        return true;
    }

    public Body body;
    public Vector2 position = P.vector2PWP.next();

    public void brickWasHit() {
        // Acts only on the first call: emitters at segments 1 to count - 1 (segment 0 is skipped,
        // as in drawing), state 1, then the sound.
        if (wasHit == 0) {

            for (int i = 1; i < segmentCount; i++) {
                levelInst().particleSystem.addEmitterInstWithEmitter(objectLinkTemplate.emitterBundle.emitters.get(0), 0, segmentPositions[i], true, true);
            }

            wasHit = 1;

            levelInst().playSound("ChainLink-Destroy");
        }

    }

    // Interaction

    @Override
    public void postIterate() {

    }

    @Override
    public boolean iterateByDelta(float delta) {

        // Body removal is deferred to the iteration step; moving to state 2 makes it happen once.
        if (wasHit == 1) {
            destroy();
            wasHit = 2;
        }
        return false;
    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 matrix) {

    }

    @Override
    public void drawOverlayWithMatrix(GLKMatrix4 matrix) {

    }

    @Override
    public void drawWithMatrix(GLKMatrix4 matrix) {

        if (wasHit == 0) {

            for (int i = 1; i < segmentCount; i++) {
                levelInst().glUtil.bind2DMatrix(GLUtil.GLKMatrix4Translate2(P.M4_bind1, matrix, segmentPositions[i]));
                // The first drawn segment uses frame 0, the last frame 2, the rest frame 1; with 4
                // segments i = 1, 2, 3 use frames 0, 1, 2, and with 2 segments only i = 1 is
                // drawn, with frame 0.
                frameGroupInst.frameGroup.frames.get((i == 1) ? 0 : ((i == segmentCount - 1) ? 2 : 1)).draw();
            }
        }
    }


    // Save
    @Override
    public void loadFromData(NSData data, IntRef pos) {
        super.loadFromData(data, pos);

        // wasHit is read right after the superclass data, matching saveToData.
        wasHit = data.getBytes(wasHit, pos, F.sizeof(wasHit));


        // An intact link with no body is rebuilt as in postLoad, relying on segmentSize set in
        // initFromData.
        if (wasHit == 0 && body == null) {
            Vector2 point1 = new Vector2(object1.position.x, object1.position.y);
            Vector2 point2 = new Vector2(object2.position.x, object2.position.y);


            segmentCount = (int) (M.roundf(M.hypotf(point2.x - point1.x, point2.y - point1.y)) / segmentSize.x);

            segmentPositions = new FloatPoint[segmentCount];

            for (int i = 0; i < segmentCount; i++) {

                segmentPositions[i] = Util.FloatPointLerpSelf(Util.FloatPointMakeNew(point1.x, point1.y), Util.FloatPointMakeNew(point2.x, point2.y), (float) i / (float) segmentCount);

            }


            point1.scl(0.005f);
            point2.scl(0.005f);


            Vector2 point_center = new Vector2((point1.x + point2.x) * 0.5f, (point1.y + point2.y) * 0.5f);

            Vector2 vec_center = point2.cpy().sub(point1);

            point1.sub(point_center);
            point2.sub(point_center);


            vec_center.scl(segmentSize.y * 0.005f / vec_center.len());

            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.StaticBody;
            bodyDef.position.set(point_center);


            body = Box2DEx.createBody(levelInst().world, bodyDef, this, "LOAD");
            Vector2 verts[] = new Vector2[4];
            verts[0] = new Vector2(point1.x + vec_center.y, point1.y - vec_center.x);
            verts[1] = new Vector2(point2.x + vec_center.y, point2.y - vec_center.x);
            verts[2] = new Vector2(point2.x - vec_center.y, point2.y + vec_center.x);
            verts[3] = new Vector2(point1.x - vec_center.y, point1.y + vec_center.x);


            PolygonShape polygonShape = new PolygonShape();
            FixtureDef fixtureDef = new FixtureDef();

            polygonShape.set(verts);
            fixtureDef.shape = polygonShape;
            fixtureDef.density = 0.5f;
            fixtureDef.restitution = 0;
            fixtureDef.friction = 1.0f;
            fixtureDef.filter.categoryBits = 2;
            fixtureDef.filter.maskBits = 124;
            Box2DEx.createFixture(body, fixtureDef, this, "LOAD");
            polygonShape.dispose();
        } else if (wasHit != 0 && body != null) {
            destroy();
        }
    }

    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);

        // Only wasHit is stored; segments and body are recomputed from the linked objects on load.
        data.appendBytes(wasHit, F.sizeof(wasHit));
    }

    @Override
    public void postLoadFromData(NSData data, IntRef pos) {

    }

    @Override
    public void postSaveToData(NSMutableData data) {

    }


}
