/*
 * A two-hit-point crystal brick. Its first one-point hit, when no effect is running, starts a
 * 2-second energy effect. That hit collects the BreakableBricks overlapping a long thin box along
 * one of two axes, chosen by "-H-" in the template name. From 0.5 s, iterateByDelta damages random
 * bricks from that list at damageSpeed hits per second. At 2 s it ends the effect and applies the
 * crystal's own second point. drawEffectWithMatrix renders two opposed beams while the effect
 * runs. effectTime and damageSpeed travel in saveToData and loadFromData. The brick list travels
 * separately as gameObjects indices through postSaveToData and postLoadFromData.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.Util;

public class CrystalBrick extends Simple2HPBrick {
    static final NSArray<String> breakSounds = new NSArray<String>(new String[]{"VeinBrick-Destroy", ""});

    public float effectTime;
    public float damageSpeed;
    public NSMutableArray<BreakableBrick> bricksByRange;
    /**
     * Reused output list for the overlap query, so starting an effect does not allocate a new
     * list.
     */
    NSMutableArray<BreakableBrick> __bricksByRange = new NSMutableArray<BreakableBrick>();
    public Frame beamFrame;
    public int direction;

    public CrystalBrick initFromData(NSData data, IntRef pos, LevelInst level) {
        super.initFromData(data, pos, level);
        direction = objectTemplate.name.contains("-H-") ? 2 : 3;
        beamFrame = levelInst().scenes.texture.frameGroups.get(0).frames.get(0);
        return this;
    }

    public void postLoad() {
        super.postLoad();
        // Set again here because postLoad, not initFromData, is the path for restored bricks.
        direction = objectTemplate.name.contains("-H-") ? 2 : 3;
        beamFrame = levelInst().scenes.texture.frameGroups.get(0).frames.get(0);
        // applyDamage does not reset effectTime, so the effect clock starts from this value.
        effectTime = -0.001f;
    }

    public void destroy() {
        super.destroy();
    }

    public float getAngle() {
        return 0.0f;
    }

    public void finishEffect() {
        if (performingEffect) {
            performingEffect = false;
            bricksByRange= null;
        }
        super.finishEffect();
    }

    public NSArray<String> getBreakSounds() {
        return breakSounds;
    }

    public boolean applyDamage(Damage aDamage, Object sender, Object objectCallback) {
        // Starts only on exactly one point at 2 hit points while no effect is running. Larger hits
        // skip the effect.
        if (hitPoints == 2 && aDamage.points == 1 && !performingEffect) {
            performingEffect = true;
            PolygonShape shape = new PolygonShape();
            // Half-extents for direction (1,0) are 256 * 0.005 = 1.28 by 31 * 0.005 = 0.155. For
            // (0,1) they swap.
            shape.setAsBox((Core.brickDirections[direction].x*256.0f + Core.brickDirections[direction].y*31.0f) *0.005f, (Core.brickDirections[direction].y*256.0f + Core.brickDirections[direction].x*31.0f) * 0.005f);

            __bricksByRange.clear();
            try {
                bricksByRange = levelInst().getGameObjectsOfClassoverlappingWithShape(__bricksByRange, BreakableBrick.class, null, shape, this.body().getTransform(), this);
            } catch (Exception e) {}

            // With three or fewer hits found, bricks above 1 hit point are appended again so they
            // can be picked twice. Example: [A(1hp), B(2hp)] becomes [A, B, B].
            if(bricksByRange.count()<=3) {
                bricksByRange.addObjectsFromArray(bricksByRange.filteredArrayUsingPredicate(predicate1));
            }
            // Works out to max(count - 1, 1). Example: 5 bricks give 4 hits per second, landing at
            // 0.5, 0.75, 1.0 s and so on.
            damageSpeed = (M.MAX((bricksByRange.count() - 1), 1) / (2.0f)) * 2.0f;


            position(P.FP.next());
            // Emitters go 155 units to either side of the brick along the beam axis.
            levelInst().particleSystem.addEmitterInstWithEmitter(
                objectTemplate.emitterBundle.emitters.get(6),
                0,
                P.FloatPointMake_P_N(position(P.FP.next()).x + Core.brickDirections[direction].x*155.0f,position(P.FP.next()).y + Core.brickDirections[direction].y*155.0f),
                true,
                true);
            levelInst().particleSystem.addEmitterInstWithEmitter(
                objectTemplate.emitterBundle.emitters.get(6),
                0,
                P.FloatPointMake_P_N(position(P.FP.next()).x - Core.brickDirections[direction].x*155.0f,position(P.FP.next()).y - Core.brickDirections[direction].y*155.0f),
                true,
                true);
            levelInst().playSound("CrystalBrick-Effect");

        }

        // Reports the hit as taken while the effect runs, even when the superclass does not.
        if (super.applyDamage(aDamage, sender, objectCallback) || (performingEffect && aDamage.points > 0)) {
            return true;
        }
        return false;
    }

    public boolean iterateByDelta(float aDelta) {

        if (performingEffect) {

            float ob = this.effectTime;
            this.effectTime += aDelta;
            // At most one brick per frame, whenever the whole part of (effectTime - 0.5) *
            // damageSpeed grows. A negative previous time counts as -1, so the first hit lands on
            // the frame that reaches 0.5 s.
            if ((bricksByRange.count() != 0) && (this.effectTime>=0.5f) && M.floorf((ob - 0.5f) * damageSpeed) < M.floorf((this.effectTime - 0.5f) * damageSpeed)) {
                BreakableBrick brick = bricksByRange.extractRandomObject();
                // The chain index is one past the crystal's last damage, so the bricks it breaks
                // continue that chain.
                brick.applyDamage(Damage.newWithPoints(1, Enums.DamageSource.dsBrick, Enums.DamageType.dtCrystalEnergy, this.lastDamage.chainIndex + 1, null, Vector2.Zero), this, null);
            }

            // finishEffect clears the list and flag first. The crystal then takes its second point
            // using its last damage's source and type.
            if (this.effectTime >= 2.0f) {
                finishEffect();
                super.applyDamage(Damage.newWithPoints(1, this.lastDamage.source, this.lastDamage.type, this.lastDamage.chainIndex, null, Vector2.Zero), this, null);
            }

        }

        return super.iterateByDelta(aDelta);
    }

    /**
     * Matrices shared by all instances. m2 is replaced by the return value of each transform call.
     */
    private static GLKMatrix4 m2 = new GLKMatrix4();
    private static GLKMatrix4 mtmp = new GLKMatrix4();

    public void drawEffectWithMatrix(GLKMatrix4 matrix) {
        if (performingEffect) {
            GLUtil glUtil = this.levelInst().glUtil;

            mtmp.set(matrix);
            // The three envelopes over the 0–2 s effect scale beam length, beam thickness and tint
            // alpha.
            float mainFactor = Util.normalizedLinearSpike(this.effectTime, 0.0f, 2.0f, 0.2f, 0.0f, 1.0f);
            float factor2 = Util.normalizedLinearSpike(this.effectTime, 0.1f, 1.9f, 0.2f, 0.1f, 1.0f);
            float a = Util.normalizedLinearSpike(this.effectTime, 0.0f, 2.0f, 0.1f, 0.0f, 1.0f);

            // One wobble cycle per second, with amplitude 230 * 0.025 = 5.75.
            float wobble = M.sinf(this.effectTime * 6.2831855f) * 230.0f * 0.025f;

            super.applyMatrix(mtmp);

            glUtil.bindFloatColor(this.levelInst().globalTint, a);


            // Rotates to the beam axis and steps 40 units out from the centre.
            m2 = GLKit.GLKMatrix4TranslateSelf(GLKit.GLKMatrix4RotateZ(m2, mtmp, Core.brickAngles[direction]), 40.0f, 0.0f, 0.0f);
            // An x scale of 230 divided by the frame width stretches the beam to 230 units, then
            // mainFactor scales it.
            glUtil.bind2DMatrix(GLKit.GLKMatrix4Scale(SceneObject.tmpBindM4, m2, 230.0f / beamFrame.rect.size.width * mainFactor, factor2, 1.0f));
            beamFrame.draw();

            // A second pass at 97.5% length and half thickness, shifted along the beam by the
            // wobble.
            glUtil.bind2DMatrix(GLKit.GLKMatrix4ScaleSelf(GLKit.GLKMatrix4Translate(SceneObject.tmpBindM4, m2, wobble, 0.0f, 0.0f), 230.0f / beamFrame.rect.size.width * 0.975f * mainFactor, 0.5f * factor2, 1.0f));
            beamFrame.draw();

            // Frame 1 of the brick's own group turns at π/6 rad per second.
            glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZ(SceneObject.tmpBindM4, m2, this.effectTime * 3.1415927f / 6.0f));
            frameGroupInst.frameGroup.frames.get(1).draw();

            // Same three draws for the opposite beam, rotated a further π.
            m2 = GLKit.GLKMatrix4TranslateSelf(GLKit.GLKMatrix4RotateZ(m2, mtmp, Core.brickAngles[direction] + 3.1415927f), 40.0f, 0.0f, 0.0f);
            glUtil.bind2DMatrix(GLKit.GLKMatrix4Scale(SceneObject.tmpBindM4, m2, 230.0f / beamFrame.rect.size.width * mainFactor, factor2, 1.0f));
            beamFrame.draw();

            glUtil.bind2DMatrix(GLKit.GLKMatrix4ScaleSelf(GLKit.GLKMatrix4Translate(SceneObject.tmpBindM4, m2, wobble, 0.0f, 0.0f), 230.0f / beamFrame.rect.size.width * 0.975f * mainFactor, 0.5f * factor2, 1.0f));
            beamFrame.draw();

            glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZ(SceneObject.tmpBindM4, m2, this.effectTime * 3.1415927f / 6.0f));
            frameGroupInst.frameGroup.frames.get(1).draw();

            // Restores the tint without the effect's alpha.
            glUtil.bindFloatColor(this.levelInst().globalTint);


        }

    }

    /**
     * Matches BreakableBricks that still have more than 1 hit point.
     */
    public static final NSPredicate predicate1 = NSPredicate.predicateWithFormat(new PredicateFilter() {
        public boolean check(Object aObject, Object info) {

            if ((aObject instanceof BreakableBrick) && ((BreakableBrick) aObject).hitPoints>1) {
                return true;
            }
           return false;
        }
    });

    public void loadFromData(NSData aData, IntRef ptr) {
        super.loadFromData(aData, ptr);
        // Must read in the same order saveToData writes: effectTime, then damageSpeed, after the
        // superclass fields.
        effectTime = aData.getBytes(effectTime, ptr, F.sizeof(effectTime));
        damageSpeed = aData.getBytes(damageSpeed, ptr, F.sizeof(damageSpeed));
    }

    public void saveToData(NSMutableData aData) {
        super.saveToData(aData);
        aData.appendBytes(effectTime, F.sizeof(effectTime));
        aData.appendBytes(damageSpeed, F.sizeof(damageSpeed));
    }

    public void postLoadFromData(NSData data, IntRef currentByte) {
        if (performingEffect) {
            // Rebuilds the list from saved indices into levelInst().gameObjects, so that array
            // must be in the same order as when saved.
            bricksByRange = new NSMutableArray<BreakableBrick>().initFromData(data, currentByte, this.levelInst().gameObjects);
        } else {
            this.bricksByRange = null;
        }
    }

    public void postSaveToData(NSMutableData data) {
        if (performingEffect) {
            // Writes nothing when idle. postLoadFromData then reads nothing, relying on
            // performingEffect already being restored.
            bricksByRange.saveIndicesInArray(this.levelInst().gameObjects, data);
        }
    }

    static Vector2 iterateByDelta_tmp1Vector2 = new Vector2();

}
