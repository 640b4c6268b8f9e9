/*
 * A freezing cloud fired from the paddle: a gravity-free Box2D circle that freezes bricks it
 * touches and is drawn as three rotating copies of one sprite. Its life runs on effectTime. While
 * the value is not negative it counts up, fading in over the first 0.1, and iterateByDelta reports
 * true after 2.0. A touch on an unfrozen brick or a call to remove() makes it negative; the
 * fixtures are then dropped and the cloud fades out until -0.166666667. The offsets and spin
 * states of the three clouds live in framePositions and are saved with the body and effectTime.
 */
package com.evvitro.games.brickbreaker.game.core.projectile;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.DamagableObject;
import com.evvitro.games.brickbreaker.game.core.DamagingObject;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.brick.Brick;
import com.evvitro.games.brickbreaker.game.core.brick.BrickLink;
import com.evvitro.games.brickbreaker.game.core.brick.BrickStrut;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.box2dex.Box2DStreamer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class PaddleIceSmoke implements PositionedObject, DamagingObject, ProjectileObject {
    public LevelInst levelInst;
    public Body body;
    public Frame frame;
    /**
     * Three clouds with two points each; the whole array is saved and loaded as one block.
     */
    public FloatPoint[][] framePositions = new FloatPoint[3][2];
    public float effectTime;

    public PaddleIceSmoke initAt(FloatPoint pos, FloatPoint vel, LevelInst levelInst) {
        this.levelInst = levelInst;
        // The frame is not saved, so initFromData picks a random one afresh on load.
        frame = levelInst.paddle.frameGroupBundle.frameGroups.get(6).frames.randomObject();
        // per cloud: [0] offset, [1] x = rotation angle, y = angular speed
        for (int i = 0; i < 3; ++i) {
            // Offsets are random multiples of 20 screen units across and 30 up or down. The start
            // angle is a random multiple of a full turn (6.2831855 rad), and the spin speed is a
            // random multiple of a quarter turn (0.7853982 rad) per unit of delta.
            framePositions[i][0] = Util.FloatPointMakeNew(Util.randomSignedFloat() * 20.0f, Util.randomSignedFloat() * 30.000002f);
            framePositions[i][1] = Util.FloatPointMakeNew(Util.randomFloat() * 6.2831855f, Util.randomSignedFloat() * 0.7853982f);
            framePositions[i][1].y += M.signf(framePositions[i][1].y) * 0.7853982f;
        }

        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        bodyDef.position.set(pos.x * 0.005f, pos.y * 0.005f);
        bodyDef.gravityScale = 0.0f;
        bodyDef.linearVelocity.set(vel.x * 0.005f, vel.y * 0.005f);
        body = Box2DEx.createBody(this.levelInst.world, bodyDef, this, "INIT");

        CircleShape circleShape = new CircleShape();
        FixtureDef fixtureDef = new FixtureDef();
        // Fixed radius of 0.34 world units, which is 68 screen units.
        circleShape.setRadius(0.34f);
        fixtureDef.shape = circleShape;
        fixtureDef.density = 1.0f;
        fixtureDef.restitution = 0.0f;
        fixtureDef.friction = 0.0f;
        fixtureDef.filter.categoryBits = 32;
        // Mask 2, narrower than the fire ball's 3, admits only category 2 fixtures whose masks
        // include 32.
        fixtureDef.filter.maskBits = 2;
        Box2DEx.createFixture(body, fixtureDef, this, "INIT");

        return this;
    }

    @Override
    public PaddleIceSmoke initFromData(NSData nsData, IntRef pos, LevelInst lvl) {
        this.levelInst = lvl;
        frame = levelInst.paddle.frameGroupBundle.frameGroups.get(6).frames.randomObject();
        loadFromData(nsData, pos);
        return this;
    }

    @Override
    public void destroy() {
        Box2DEx.destroyBody(levelInst.world, body);
    }

    @Override
    public Enums.SaveType saveType() {
        return Enums.SaveType.stDynamic;
    }

    @Override
    public int groundLayer() {
        return 0;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isReactive() {
        return effectTime >= 0;
    }

    @Override
    public Enums.DamageSource damageSource() {
        return Enums.DamageSource.dsPaddle;
    }

    @Override
    public Enums.DamageType damageType() {
        return Enums.DamageType.dtCollision;
    }

    @Override
    public int damageChainIndex() {
        return 0;
    }

    @Override
    public Body body() {
        return body;
    }

    @Override
    public boolean collision(DamagableObject other, Contact contact) {
        if (effectTime >= -0.1f) {
            if (other instanceof Brick && !(other instanceof BrickStrut)) {
                Brick brick = (Brick) other;
                boolean shouldAnimate = brick.freezeTimeLeft == 0;
                if (shouldAnimate) {
                    effectTime = M.MIN(effectTime, -0.001f);
                }
                brick.applyFreezeForTime(7.5f, shouldAnimate);
            }
        }
        return false;
    }

    /**
     * Walls, damagable hits and brick links leave the cloud unchanged.
     */
    @Override
    public void applyWallCollision(Body wall, WorldManifold man) {
    }

    @Override
    public int applyDamagableCollision(DamagableObject other, WorldManifold man) {
        return 0;
    }

    @Override
    public void applyBrickLinkCollision(BrickLink link, WorldManifold man) {
    }

    @Override
    public void remove() {
        effectTime = M.MIN(effectTime, -0.001f);
    }

    @Override
    public void postIterate() {

    }

    @Override
    public boolean iterateByDelta(float delta) {
        // Each cloud's angle advances by its speed times delta every step, whether the cloud is
        // live or fading.
        for (int i = 0; i < 3; ++i) {
            framePositions[i][1].x += framePositions[i][1].y * delta * 1.f;
        }
        // A live cloud reports true after 2.0. A fading one reports true at -0.166666667: ten
        // steps of 1/60 from -0.001 give about -0.1677.
        if (effectTime >= 0) {
            effectTime += delta;
            if (effectTime >= 2.0f) {
                return true;
            }
        } else {
            if (effectTime == -0.001f) {
                // Only the fixtures go; the body keeps its velocity, so the fading cloud drifts
                // on.
                Box2DEx.destroyAllFixtures(body);
            }
            effectTime -= delta * 1.f;
            if (effectTime <= -0.166666667f) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Vector2 worldPosition(Vector2 vector) {
        return vector.set(body.getPosition());
    }

    @Override
    public FloatPoint position(FloatPoint result) {
        Vector2 pos = body.getPosition();
        return result.set(pos.x / 0.005f, pos.y / 0.005f);
    }

    private static GLKMatrix4 bindM = new GLKMatrix4();
    private static GLKMatrix4 opM = new GLKMatrix4();

    @Override
    public void drawWithMatrix(GLKMatrix4 matrix) {
        // Each cloud is offset from the body, rotated by its current angle and drawn at double
        // size.
        matrix = GLUtil.GLKMatrix4Translate2(opM, matrix, position(P.FP.next()));
        for (int i = 0; i < 3; ++i) {
            GLKMatrix4 bindMatrix = GLUtil.GLKMatrix4Translate2(bindM, matrix, framePositions[i][0]);
            bindMatrix = GLKit.GLKMatrix4RotateZSelf(bindMatrix, framePositions[i][1].x * 1.f);
            bindMatrix = GLUtil.GLKMatrix4Scale2Self(bindMatrix, 2.f);
            levelInst.glUtil.bind2DMatrix(bindMatrix);
            // When fading out, clouds with higher offsets stay brighter. At effectTime -0.05,
            // offset y 0 gives -0.5 + 1 + 30/900 ≈ 0.53 and offset y 30 gives about 0.57.
            if (effectTime < 0) {
                float alpha = M.MIN(effectTime / (0.1f * 1.f) + 1.f + (framePositions[i][0].y + 30.000002f) / 900.f, 1.f);
                levelInst.glUtil.bindFloatColor(levelInst.globalTint, alpha);
            } else if (effectTime < (0.1f * 1.f)) {
                float alpha = M.MAX(effectTime / (0.1f * 1.f) + (framePositions[i][0].y - 30.000002f) / 900.f, 0.f);
                levelInst.glUtil.bindFloatColor(levelInst.globalTint, alpha);
            }
            frame.draw();
        }
        // Restores the plain global tint after an alpha was bound, so later draws do not inherit
        // the last cloud's alpha.
        if (effectTime < (0.1f * 1.f)) {
            levelInst.glUtil.bindFloatColor(levelInst.globalTint);
        }
    }

    @Override
    public void drawOverlayWithMatrix(GLKMatrix4 matrix) {

    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 matrix) {
    }

    @Override
    public void loadFromData(NSData nsData, IntRef pos) {
        framePositions = nsData.getBytes(framePositions, pos, F.sizeof(framePositions));
        if (body != null) {
            Box2DStreamer.loadBody(body, nsData, pos, true, false);
        } else {
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            bodyDef.gravityScale = 0.0f;
            Box2DStreamer.loadBodyDef(bodyDef, nsData, pos, true, false);
            body = Box2DEx.createBody(levelInst.world, bodyDef, this, "LOAD");
            CircleShape circleShape = new CircleShape();
            FixtureDef fixtureDef = new FixtureDef();
            circleShape.setRadius(0.34f);
            fixtureDef.shape = circleShape;
            fixtureDef.density = 1.0f;
            fixtureDef.restitution = 0.0f;
            fixtureDef.friction = 0.0f;
            fixtureDef.filter.categoryBits = 32;
            fixtureDef.filter.maskBits = 2;
            Box2DEx.createFixture(body, fixtureDef, this, "LOAD");
        }
        effectTime = nsData.getBytes(effectTime, pos, F.sizeof(effectTime));
    }

    @Override
    public void postLoadFromData(NSData nsData, IntRef pos) {
    }

    @Override
    public void saveToData(NSMutableData nsData) {
        // Field order here must match loadFromData.
        nsData.appendBytes(framePositions, F.sizeof(framePositions));
        Box2DStreamer.saveBody(body, nsData, true, false);
        nsData.appendBytes(effectTime, F.sizeof(effectTime));
    }

    @Override
    public void postSaveToData(NSMutableData nsData) {
    }
}
