/*
 * Pushes or pulls in-play balls within 1.8 units of its centre and shows a particle emitter while
 * it has exactly one hit point. Templates whose name contains "-Pull-" attract and all others
 * repel. The emitter is created in postLoad and removed on the killing hit or in destroy. After a
 * load it is re-created or removed to match the loaded hit points. iterateByDelta applies the
 * force each frame while hitPoints is above zero.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.util.Util;

public class MagnetBrick extends Simple1HPBrick {

    /**
     * +1 pulls balls toward the brick and -1 pushes them away, because it scales a vector that
     * points from the ball to the magnet.
     */
    public float forceMultiplier;

    public EmitterInst emitterInst;

    static NSArray<String> breakSounds = new NSArray<String>("Brick-Damage-Special");

    @Override
    public MagnetBrick initFromData(NSData data, IntRef byteOffsetRef, LevelInst levelInst) {
        super.initFromData(data, byteOffsetRef, levelInst);
        // Set both here and in postLoad, so it is correct on either load path.
        this.forceMultiplier = this.objectTemplate.name.contains("-Pull-") ? 1 : -1;
        return this;
    }

    @Override
    public void postLoad() {
        super.postLoad();
        this.forceMultiplier = this.objectTemplate.name.contains("-Pull-") ? 1 : -1;
        // Uses the emitter at index 4 of the template's bundle, with this brick as its source
        // object.
        this.emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(this.objectTemplate.emitterBundle.emitters.get(4), 0, Util.FloatPointZeroPool(), true, true);
        this.emitterInst.sourceObject = this;
    }

    @Override
    public void destroy() {
        levelInst().particleSystem.removeEmitterInst(this.emitterInst);
        this.emitterInst = null;
        super.destroy();
    }

    @Override
    public void createFixtures() {
        CircleShape shape = new CircleShape();
        FixtureDef fixtureDef = new FixtureDef();
        shape.setRadius(0.225f);
        fixtureDef.shape = shape;
        fixtureDef.density = 1.0f;
        fixtureDef.restitution = 0.0f;
        fixtureDef.friction = 1.0f;
        fixtureDef.filter.categoryBits = 2;
        // Mask 124 collides with categories 4, 8, 16, 32 and 64.
        fixtureDef.filter.maskBits = 124;
        Box2DEx.createFixture(this.body(), fixtureDef, this, "CREATE");
        shape.dispose();
        this.centerOffset.set(Util.FloatPointZeroNew());
    }

    @Override
    public NSArray<String> getBreakSounds() {
        return MagnetBrick.breakSounds;
    }

    @Override
    public boolean applyDamage(Damage damage, Object fromObject, Object hitSceneObject) {
        // A positive hit on the last hit point removes the emitter before the base class handles
        // the damage, leaving emitterInst null, which loadFromData checks.
        if (this.hitPoints == 1 && damage.points > 0) {
            levelInst().particleSystem.removeEmitterInst(emitterInst);
            emitterInst = null;
        }
        return super.applyDamage(damage, fromObject, hitSceneObject);
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (this.hitPoints > 0) {
            Vector2 magnetWorldPosition = this.worldPosition(P.V2.next());
            for (Ball ball: levelInst().balls) {
                // Balls that are not in play, or are stuck to an object, feel no force.
                if (ball.ballState == Enums.BallState.bsInPlay && ball.stickedObject == null) {
                    // Magnet minus ball, so the vector points from the ball toward the magnet.
                    Vector2 distance = ball.worldPosition(P.V2.next()).scl(-1).add(magnetWorldPosition);
                    // Cheap pre-check that passes when either axis offset is under 1.8; the exact
                    // radius test follows.
                    if (M.fabsf(distance.x) < 1.8f || M.fabsf(distance.y) < 1.8f) {
                        float length = distance.len();
                        if (length < 1.8f) {
                             // 120000 * 0.005 * 0.005 = 3, so the force is 3 * (1 - d/1.8)^2 times
                             // the offset. At d = 0.9 that is 0.75 times the offset, magnitude
                             // 0.675; it is zero at the centre and at the 1.8 edge.
                             distance.scl(this.forceMultiplier * Util.sqrf(1 - length / 1.8f) * 120000f * 0.005f * 0.005f);
                             ball.applyForce(distance);
                        }
                    }
                }
            }
        }
        return super.iterateByDelta(delta);
    }

    @Override
    public void loadFromData(NSData data, IntRef byteOffsetRef) {
        super.loadFromData(data, byteOffsetRef);
        // Makes the emitter present exactly when the loaded hitPoints is 1.
        if ( this.hitPoints == 1 && this.emitterInst == null ) {
            this.emitterInst = this.levelInst().particleSystem.addEmitterInstWithEmitter(this.objectTemplate.emitterBundle.emitters.get(4),0 , Util.FloatPointZeroPool(), true, true);
            this.emitterInst.sourceObject = this;
        } else if ( this.hitPoints != 1 && this.emitterInst != null ) {
            this.levelInst().particleSystem.removeEmitterInst(this.emitterInst);
            this.emitterInst = null;
        }
    }

}
