/*
 * A brick that starts glowing when struck on its last hit point, and, when struck again during the
 * strong part of the glow or by a paddle or brick, fires two or three LavaBall projectiles at live
 * breakable bricks within 1.8 units. effectIteration drives the glow: it climbs from just above 0
 * to 1 over 0.5 s, holds at 1 for 5 s, jumps to -1 and climbs back to 0 over 0.5 s, and its
 * absolute value is the overlay brightness. applyDamage collects targets and sets performingEffect
 * while still passing the hit to the base class. The next iterateByDelta spawns the projectiles
 * and applies one more point of damage using the last damage's source.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.GameObjectDistanceWrapper;
import com.evvitro.games.brickbreaker.game.core.projectile.LavaBall;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;

public class LavaBrick extends Simple1HPBrick {

    final static NSArray<String> breakSounds = new NSArray<String>(new String[]{"PaddleProjectile-Destroy"});
    /**
     * Keeps only entries whose object is a BreakableBrick with hit points left, so targets broken
     * since the range query are not chosen.
     */
    static NSPredicate predicate1 = NSPredicate.predicateWithFormat(new PredicateFilter<GameObjectDistanceWrapper>() {
        @Override
        public boolean check(GameObjectDistanceWrapper wrapper, Object param) {
            return (wrapper.object instanceof BreakableBrick) && ((BreakableBrick) wrapper.object).hitPoints > 0;
        }
    });

    /**
     * Glow phase: 0 idle, between 0 and 1 rising, exactly 1 holding, negative fading back to 0.
     */
    public float effectIteration;
    /**
     * Seconds left in the hold at effectIteration == 1, counted down from 5.
     */
    public float effectTimeLeft;
    /**
     * Breakable bricks in range when the eruption was triggered; cleared by finishEffect.
     */
    public NSMutableArray<GameObjectDistanceWrapper> bricksByRange;

    @Override
    public NSArray<String> getBreakSounds() {
        return breakSounds;
    }

    @Override
    public void finishEffect() {
        if (performingEffect) {
            performingEffect = false;
            this.bricksByRange = null;
        }
        super.finishEffect();
    }

    @Override
    public boolean applyDamage(Damage damage, Object fromObject, Object hitSceneObject) {
        CircleShape shape;
        // The special handling needs the last hit point and exactly 1 point of damage;
        // level-sourced damage qualifies only once the glow is at least half strength.
        if (hitPoints == 1 && damage.points == 1 && (damage.source != Enums.DamageSource.dsLevel || M.fabsf(effectIteration) >= 0.5f)) {
            // A hit not from a paddle or brick while the glow is under 0.5 just starts or restarts
            // the glow. Example: an idle brick gets 0.001 and reaches 0.5 about 0.25 s later at 2
            // per second; a hit at -0.3 while fading flips it to 0.3, and it rises again.
            if (!(damage.source == Enums.DamageSource.dsPaddle || damage.source == Enums.DamageSource.dsBrick) && M.fabsf(effectIteration) < 0.5f) {
                effectIteration = M.MAX(M.fabsf(effectIteration), 0.001f);
                // Returns without calling the base class, so no hit point is lost; the result
                // reports a hit only for positive ball-collision damage.
                return (Damage.release(damage).points > 0 && damage.source == Enums.DamageSource.dsBallCollision);
            } else {
                shape = new CircleShape();
                // Collects BreakableBricks within 1.8 units of this body; if none are found, no
                // eruption is scheduled.
                this.bricksByRange = levelInst().getGameObjectsOfClassbyDistanceToShape(new NSMutableArray<GameObjectDistanceWrapper>(), BreakableBrick.class, null, shape, this.body().getTransform(), 1.8f, this);
                if (this.bricksByRange.count() != 0) {
                    this.performingEffect = true;
                }
            }
        }
        // The hit counts if the base class reports it, if an eruption is pending and
        // ball-collision damage is positive, or if non-level damage is below 1000 points.
        return super.applyDamage(damage, fromObject, hitSceneObject) || (performingEffect && damage.points > 0 && damage.source == Enums.DamageSource.dsBallCollision) || (damage.points < 1000 && damage.source != Enums.DamageSource.dsLevel);
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (performingEffect) {
            this.bricksByRange.filterUsingPredicate(predicate1);
            // Fires 2 or 3 projectiles, capped by the targets left: a random pick of 1 with 5
            // targets gives 3, and any pick with 1 target gives 1.
            for (int i = M.MIN(this.bricksByRange.count(), (F.arc4random() % 2) + 2); i > 0; i--) {
                BreakableBrick brick = (BreakableBrick) this.bricksByRange.extractRandomObject().object;
                levelInst().createdGameObjects.addObject((new LavaBall()).initWithSource(this, brick, levelInst()));
            }
            // performingEffect is cleared before the self-damage, and super.applyDamage bypasses
            // this class's override, so the eruption cannot start itself again.
            finishEffect();
            Damage damage = Damage.newWithPoints(1, lastDamage.source, lastDamage.type, lastDamage.chainIndex, null, Vector2.Zero);
            super.applyDamage(damage, this, null);
        } else if (effectIteration > 0 && effectIteration < 1) {
            // Rises by 2 per second and is clamped at 1 so the equality test below can match
            // exactly.
            effectIteration = M.MIN(effectIteration + delta / 0.5f, 1f);
            if (effectIteration == 1) {
                effectTimeLeft = 5;
            }
        } else if (effectIteration == 1) {
            effectTimeLeft = M.MAX(effectTimeLeft - delta, 0f);
            if (effectTimeLeft == 0) {
                // Jumping to -1 keeps full brightness but enters the fade phase; until it climbs
                // past -0.5, hits still count as strong glow.
                effectIteration = -1;
            }
        } else if (effectIteration < 0) {
            effectIteration = M.MIN(effectIteration + delta / 0.5f, 0f);
        }
        return super.iterateByDelta(delta);
    }

    /**
     * Scratch matrix shared by all instances for the overlay transform.
     */
    private static GLKMatrix4 mtmp = new GLKMatrix4();
    @Override
    public void drawOverlayWithMatrix(GLKMatrix4 matrix) {
        if (hitPoints == 1 && effectIteration != 0) {
            GLUtil glUtil = levelInst().glUtil;
            mtmp.set(matrix);
            super.applyMatrix(mtmp);
            float intensity = M.fabsf(effectIteration);
            if (effectIteration == 1) {
                // During the hold adds a pulse of up to 0.15: the angle runs from 0 to 2.5 full
                // turns as effectTimeLeft falls from 5 to 0.
                intensity += 0.15f * M.sinf((1 - effectTimeLeft / 5) * 2.5f * 6.2831855f);
            }
            glUtil.bind2DMatrix(mtmp);
            glUtil.bindFloatColor(levelInst().globalTint, intensity);
            // Frame 1 of the frame group is drawn with the tint at the glow intensity, then the
            // tint is rebound without the intensity.
            frameGroupInst.frameGroup.frames.get(1).draw();
            glUtil.bindFloatColor(levelInst().globalTint);
        }
        super.drawOverlayWithMatrix(matrix);
    }

    @Override
    public void loadFromData(NSData data, IntRef byteOffsetRef) {
        super.loadFromData(data, byteOffsetRef);
        // Read in the same order saveToData writes them, after the base class data.
        effectIteration = data.getBytes(effectIteration, byteOffsetRef, F.sizeof(effectIteration));
        effectTimeLeft = data.getBytes(effectTimeLeft, byteOffsetRef, F.sizeof(effectTimeLeft));
    }

    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);
        data.appendBytes(effectIteration, F.sizeof(effectIteration));
        data.appendBytes(effectTimeLeft, F.sizeof(effectTimeLeft));
    }

}
