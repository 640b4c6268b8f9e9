package com.evvitro.games.brickbreaker.game.core;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.evvitro.games.Enums;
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
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;
import com.evvitro.games.lib.vertexanim.Explosion;

import java.util.Locale;

public class EnergyDroplet implements PositionedObject, StillCollectableObject {

    public Body body;
    public Explosion creationRing;

    public LevelInst levelInst;
    public Frame frame;
    public EmitterInst emitterInst;


    public EnergyDroplet initAt(FloatPoint aPosition, LevelInst aLevelInst) {
        levelInst = aLevelInst;

        BodyDef def = new BodyDef();
        def.type = BodyDef.BodyType.DynamicBody;
        def.position.set(aPosition.x * 0.005f, aPosition.y * 0.005f);
        def.gravityScale = 0.0f;
        body = Box2DEx.createBody(levelInst.world, def, this, "INIT");

        CircleShape circleShape = new CircleShape();
        FixtureDef fixDef = new FixtureDef();

        circleShape.setRadius(0.14999999f);
        fixDef.shape = circleShape;
        fixDef.density = 1.0f;
        fixDef.restitution = 0.0f;
        fixDef.friction = 0.0f;
        fixDef.filter.categoryBits = 0x0100;
        fixDef.filter.maskBits = 0x0010;

        Box2DEx.createFixture(body, fixDef, this, "INIT");

        frame = levelInst.gameTexture.frameGroups.get(0).frames.get(6);
        emitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(9).emitters.get(1), 0, Util.FloatPointZeroNew(), true, true);

        creationRing = new Explosion().initWithType(1, aPosition, 0.75f * 180, 0.75f, levelInst.explosionVertexData);
        creationRing.tint = Util.FloatColorMakeNew(1.0f, 1.0f, 0.5f, 1.0f);

        levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(9).emitters.get(0), 0, position(P.FP.next()), true, true);
        effectTime = -4.0f * 3.0f;

        levelInst.playSound("EnergyDroplet-Reveal");

        return this;
    }

    @Override
    public EnergyDroplet initFromData(NSData aData, IntRef index, LevelInst aLevelInst) {
        levelInst = aLevelInst;

        frame = levelInst.gameTexture.frameGroups.get(0).frames.get(6);
        emitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(9).emitters.get(1), 0, Util.FloatPointZeroNew(), true, true);

        loadFromData(aData, index);

        return this;
    }

    @Override
    public void destroy() {
        levelInst.particleSystem.removeEmitterInst(emitterInst);
        Box2DEx.destroyBody(levelInst.world, body);
        body = null;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    public float effectTime;

    @Override
    public boolean isReactive() {
        return effectTime < 0.0f;
    }

    @Override
    public Body body() {
        return body;
    }

    @Override
    public int groundLayer() {
        return -1;
    }

    @Override
    public Vector2 worldPosition(Vector2 aReturnValue) {
        return aReturnValue.set(body.getPosition());
    }

    @Override
    public FloatPoint position(FloatPoint aReturnValue) {
        Vector2 pos = body.getPosition();
        return Util.FloatPointMake(aReturnValue, pos.x / 0.005f, pos.y / 0.005f);
    }

    @Override
    public Enums.SaveType saveType() {
        return Enums.SaveType.stDynamic;
    }


    @Override
    public void ballCollision() {
        if (effectTime < 0.0f) {
            int amount = 1;

            if (levelInst.tutorialStep == Enums.LevelTutorialStep.tsEnergyDropletReady) {
                amount = 20;
            }

            effectTime = 0.0f;

            levelInst.energyDropletsPickedUp += amount;
            levelInst.profile.energyDropletsEarned(amount, Core.gameModeCurrencySources[levelInst.gameMode.value]);
            levelInst.createdVirtualGameObjects.addObject(P.SBI.next().initAt(position(P.FP.next()), String.format(Locale.US, "\u0007%d", amount), levelInst));
            levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(9).emitters.get(2), 0, position(P.FP.next()), true, true);
            levelInst.playSound("EnergyDroplet-Collect");

            if (levelInst.tutorialStep == Enums.LevelTutorialStep.tsEnergyDropletReady) {
                levelInst.tutorialStep = Enums.LevelTutorialStep.tsEnergyDropletWait;
                levelInst.tutorialIteration = -0.2f;
            }
        }
    }

    public void remove() {
        effectTime = M.MAX(effectTime, 0.0f);
    }

    @Override
    public boolean iterateByDelta(float aDelta) {
        if (levelInst.tutorialStep == Enums.LevelTutorialStep.tsEnergyDropletReady && (effectTime > -2.0f * 2.0f && effectTime < 0.0f)) {
            effectTime = M.fmodf((effectTime + 2.0f * 2.0f), 1.0f) - 5.0f * 1.0f;
        }

        effectTime += aDelta;
        float elRad = Util.normalizedInterval(effectTime, -3.0f * 4.0f, -2.625f * 4.0f);
        emitterInst.setIntensity(Util.bubbleInterval(elRad));

        if (creationRing != null) {
            creationRing.iterateByDelta(aDelta);
            if (creationRing.iteration == 1.0f) {
                creationRing = null;
            }
        }
        if (effectTime >= 0.5f * 1.0f) {
            levelInst.energyDropletsLost++;
            return true;
        }
        return false;
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 aMatrix) {
        GLKMatrix4 modelMatrix = GLUtil.GLKMatrix4Translate2(tmp1M4, aMatrix, position(P.FP.next()));
        GLKMatrix4 localMatrix = GLKit.GLKMatrix4ScaleSelf(modelMatrix, emitterInst.intensity() * (1.0f + M.sinf(effectTime * 6.2831855f) * 0.075f), emitterInst.intensity() * (1.0f + M.cosf(effectTime * 6.2831855f) * 0.075f), 1.0f);
        float alpha = 1.0f;
        if (effectTime > -1.0f * 0.5f * 1.0f) {
            alpha = Util.normalizedInterval(effectTime, 4.0f * 1.0f * 0.125f, -1.0f * 0.5f * 1.0f);
        } else if (effectTime > -5.0f * 0.5f * 1.0f) {
            alpha = 0.3f * Util.inverseFullSineInterval(effectTime + 5.0f * 0.5f * 1.0f) + 0.7f;
        } else if (effectTime < -23.0f * 0.5f * 1.0f) {
            alpha = Util.normalizedInterval(effectTime, -6.0f * 2.0f * 1.0f, -23.0f * 0.5f * 1.0f);
        }

        levelInst.glUtil.pushBlendMode(Enums.BlendMode.bmAdd);
        emitterInst.drawWithMatrix(localMatrix, levelInst.globalTint, alpha);
        levelInst.glUtil.bindFloatColor(levelInst.globalTint, alpha);
        levelInst.glUtil.bind2DMatrix(localMatrix);
        frame.draw();
        if (creationRing != null) {
            levelInst.explosionVertexData.bindVertexArray();
            creationRing.drawWithMatrix(aMatrix);
            levelInst.gameTexture.texture.bindVertexArray();
        }
        levelInst.glUtil.bindFloatColor(levelInst.globalTint);
        levelInst.glUtil.popBlendMode();
    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 aGlkMatrix4) {
    }

    @Override
    public void drawOverlayWithMatrix(GLKMatrix4 aGlkMatrix4) {
    }
    @Override
    public void loadFromData(NSData aData, IntRef index) {
        if (body != null) {
            Box2DStreamer.loadBody(body, aData, index, false, false);
            effectTime = aData.getBytes(effectTime, index, F.sizeof(effectTime));
        } else {
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            bodyDef.gravityScale = 0.0f;
            Box2DStreamer.loadBodyDef(bodyDef, aData, index, false, false);

            body = Box2DEx.createBody(levelInst.world, bodyDef, this, "LOAD");
            effectTime = aData.getBytes(effectTime, index, F.sizeof(effectTime));

            if (effectTime < 0.0f) {
                CircleShape circleShape = new CircleShape();
                FixtureDef fixDef = new FixtureDef();

                circleShape.setRadius(0.16f);
                fixDef.shape = circleShape;
                fixDef.density = 1.0f;
                fixDef.restitution = 0.0f;
                fixDef.friction = 0.0f;
                fixDef.filter.categoryBits = 0x0100;
                fixDef.filter.maskBits = 0x0010;

                Box2DEx.createFixture(body, fixDef, this, "LOAD");
            }
        }
    }

    @Override
    public void postLoadFromData(NSData aData, IntRef index) {
    }

    @Override
    public void saveToData(NSMutableData aData) {
        Box2DStreamer.saveBody(body, aData, false, false);
        aData.appendBytes(effectTime, F.sizeof(effectTime));
    }

    @Override
    public void postIterate() {

    }

    @Override
    public void postSaveToData(NSMutableData aData) {
    }

    static GLKMatrix4 tmp1M4 = new GLKMatrix4();
}
