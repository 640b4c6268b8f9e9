/*
 * Drives a paddle's overload charge attack, which fires a burst of projectiles from alternating
 * sides over a fixed fire window while drawing short-lived effect arcs around the paddle.
 * fireWithScale sets the shot count and the spacing between shots. iterateByDelta then advances
 * two wrapping timers, one for shots and one for arcs, and emits one shot or one arc each time a
 * timer wraps. Arcs are chosen by a shared random event generator whose per-event probabilities
 * are overridden while an arc lives and restored when it ends. postDrawWithMatrix draws the live
 * arcs additively, and loadFromData and saveToData mirror each other field for field.
 */
package com.evvitro.games.brickbreaker.game.core.Paddles;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.PaddleOverloadEffectArc;
import com.evvitro.games.brickbreaker.game.core.projectile.PaddleOverloadProjectile;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.CGRect;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.RandomEventGenerator;
import com.evvitro.games.lib.util.Util;

public class OverloadPaddle extends ChargablePaddle {
    static NSPredicate arcExpiredPredicate;
    static int[][] effectArcParameters;
    public int fireTimesLeft;
    public float fireSpeed;
    public float effectTime;
    public float effectArcTime;
    public NSMutableArray<PaddleOverloadEffectArc> effectArcs;
    static FixedPoint arcOrigin;
    public RandomEventGenerator effectArcGenerator;

    static {
        // The check passes for arcs whose iteration is still below 1.0, and iterateByDelta applies
        // it through filterUsingPredicate right after advancing the arcs.
        arcExpiredPredicate = NSPredicate.predicateWithFormat(new PredicateFilter<PaddleOverloadEffectArc>() {
            @Override
            public boolean check(PaddleOverloadEffectArc o, Object bindings) {
                return o.iteration < 1.0f;
            }
        });

        // There is one row per generator event ID, 0 to 9. The first two values are written into
        // arcOrigin by FixedPointMake, and the third is passed to the arc as a sign. Even IDs
        // carry -1 and odd IDs carry +1, which is why 1 - (eventID % 2) in iterateByDelta selects
        // the events of the other sign.
        effectArcParameters = new int[][]{
            new int[]{0, 1, -1},
            new int[]{0, 1, 1},
            new int[]{1, 2, -1},
            new int[]{1, 2, 1},
            new int[]{2, 3, -1},
            new int[]{2, 3, 1},
            new int[]{0, 2, -1},
            new int[]{0, 2, 1},
            new int[]{1, 3, -1},
            new int[]{1, 3, 1}};

        // Shared scratch point that FixedPointMake fills for each new arc.
        arcOrigin = new FixedPoint();
        scissorRect = new CGRect();
    }

    @Override
    public void postLoad() {
        super.postLoad();
        effectArcGenerator = new RandomEventGenerator().initWithEventCount(10);
        for (int i = 0; i < 10; ++i) {
            // There is one event per effectArcParameters row. Rows 0 to 5 get weight 3 and rows 6
            // to 9 get weight 2, so the first six rows are picked more often before any overrides
            // apply.
            effectArcGenerator.setProbability((i < 6) ? 3.0f : 2.0f, i);
        }
        effectArcs = new NSMutableArray<PaddleOverloadEffectArc>().initWithCapacity(6);
    }

    @Override
    public void fireWithScale(float scale) {
        super.fireWithScale(scale);
        fireIteration = 1.5f;
        firePostIteration = 0.9f;
        // For example, scale 0.5 gives ceil(12.0) = 12 shots, spaced 1.5 / 11 ≈ 0.136 apart. MAX
        // keeps the divisor at 1 or more when one shot or none is due.
        fireTimesLeft = (int) M.ceilf(scale * 24.0f);
        // effectTime starts at fireSpeed and effectArcTime at 0.150, so the first fmodf in
        // iterateByDelta wraps below the previous value. The first shot and the first arc
        // therefore come on the very first update.
        fireSpeed = effectTime = fireIteration / M.MAX(fireTimesLeft - 1, 1);
        effectArcTime = 0.150f;
    }

    @Override
    public void removeAllEffects() {
        super.removeAllEffects();
        fireTimesLeft = 0;
    }

    @Override
    public String chargeProgressKeyName() {
        return "PaddleChargeProgress-Overload";
    }

    @Override
    public String fireSound() {
        return "Paddle-ChargeProjectile-Overload";
    }

    @Override
    public boolean iterateByDelta(float delta) {
        boolean result = super.iterateByDelta(delta);
        if (firePostIteration > 0.0f) {
            for (PaddleOverloadEffectArc i : effectArcs) {
                // A true return ends the arc. Its event's probability is restored, and the +1
                // boosts its spawn gave to the five events of the other parity are taken back,
                // which keeps the overrides balanced.
                if (i.iterateByDelta(delta)) {
                    effectArcGenerator.restoreProbabilityForEvent(i.eventID);
                    int side = 1 - (i.eventID % 2);
                    for (int j = 0; j < 5; j++) {
                        effectArcGenerator.incrementOverriddenProbability(-1.0f, j * 2 + side);
                    }
                }
            }
            effectArcs.filterUsingPredicate(arcExpiredPredicate);
        }

        // This block runs whether or not firePostIteration is positive. Each timer emits at most
        // one shot or arc per update, even when delta spans several periods.
        if (fireTimesLeft != 0) {
            float prevEffectTime = effectTime;
            float prevEffectArcTime = effectArcTime;
            effectTime = M.fmodf(effectTime + delta, fireSpeed);
            // An fmodf result that drops below the old value means a period boundary was crossed.
            if (effectTime < prevEffectTime) {
                fireTimesLeft -= 1;

                FloatPoint position = position(P.FP.next());
                // The side alternates with the parity of the remaining count: odd gives +1 and
                // even gives -1. For example, going from 24 to 23 gives side +1. The projectile
                // then starts 55 to the right, moves at speed 1080, and its angle lies between
                // -π/2 and -π/6, leaning toward its own side.
                float side = (fireTimesLeft % 2) * 2 - 1;
                float angle = side * (Util.randomFloat() * (float) Math.PI / 3.0f) - (float) Math.PI / 2.0f;
                levelInst().createdGameObjects.addObject(new PaddleOverloadProjectile().initAt(P.FloatPointMake_P_N(position.x + side * 55.0f, position.y), P.FloatPointMake_P_N(M.cosf(angle) * 1080.0f, M.sinf(angle) * 1080.0f), levelInst));
                levelInst().playSound("Ball-Collision-Overload");
            }

            effectArcTime = M.fmodf(effectArcTime + delta, 0.150f);
            if (effectArcTime < prevEffectArcTime) {
                int eventID = effectArcGenerator.randomEvent();
                // Zeroing the picked event stops the same arc from being chosen again while it is
                // live. Each event of the other parity gains 1, which favours the opposite sign
                // next.
                effectArcGenerator.overrideProbability(0.0f, eventID);
                int side = 1 - (eventID % 2);
                for (int j = 0; j < 5; j++) {
                    effectArcGenerator.incrementOverriddenProbability(1.0f, j * 2 + side);
                }
                effectArcs.addObject(new PaddleOverloadEffectArc().initWithEventID(eventID, Util.FixedPointMake(OverloadPaddle.arcOrigin, OverloadPaddle.effectArcParameters[eventID][0],
                    OverloadPaddle.effectArcParameters[eventID][1]), OverloadPaddle.effectArcParameters[eventID][2], levelInst));
            }
        }
        return result;
    }

    @Override
    public boolean shouldDrawSideCannons() {
        // The cannons also show while the fire window is running.
        return super.shouldDrawSideCannons() || fireIteration > 0.0f;
    }

    @Override
    public void postDrawWithMatrix(GLKMatrix4 matrix) {
        super.postDrawWithMatrix(matrix);

        if (firePostIteration > 0.0f) {
            // The scissor and blend pushes are paired with the pops below. Afterwards the matrix
            // and the global tint are bound again, so later drawing does not inherit the arcs'
            // state.
            levelInst().glUtil.pushScissorRect(scissorRect.set(Util._FloatRectZero));
            levelInst().glUtil.pushBlendMode(Enums.BlendMode.bmAdd);
            for (PaddleOverloadEffectArc o : effectArcs) {
                // sin(chargeReadyAlpha·π/2) maps 0 to 0 and 1 to 1 along an eased curve.
                o.drawWithMatrix(matrix, M.sinf(chargeReadyAlpha * (float) Math.PI / 2.0f));
            }
            levelInst().glUtil.popBlendMode();
            levelInst().glUtil.popScissor();

            levelInst().glUtil.bind2DMatrix(matrix);
            levelInst().glUtil.bindFloatColor(levelInst().globalTint);
        }
    }

    static CGRect scissorRect;

    @Override
    public void loadFromData(NSData data, IntRef inOffset) {
        super.loadFromData(data, inOffset);
        // Fields are read in the same order saveToData writes them: fireTimesLeft, fireSpeed,
        // effectTime, the generator, the arcs, then effectArcTime. effectArcGenerator must already
        // exist, which postLoad ensures, because its loadFromData fills that object.
        fireTimesLeft = data.getBytes(fireTimesLeft, inOffset, F.sizeof(fireTimesLeft));
        fireSpeed = data.getBytes(fireSpeed, inOffset, F.sizeof(fireSpeed));
        effectTime = data.getBytes(effectTime, inOffset, F.sizeof(effectTime));
        effectArcGenerator.loadFromData(data, inOffset);
        effectArcs = new NSMutableArray<PaddleOverloadEffectArc>().initFromData(data, inOffset, new ExtendedRunnable<PaddleOverloadEffectArc>(this) {
            @Override
            public PaddleOverloadEffectArc callback(IntRef obj) {
                return new PaddleOverloadEffectArc().initFromData(data, obj, OverloadPaddle.this.levelInst);
            }
        });
        effectArcTime = data.getBytes(effectArcTime, inOffset, F.sizeof(effectArcTime));
    }

    @Override
    public void saveToData(final NSMutableData data) {
        super.saveToData(data);
        // Any change to this order must also be made in loadFromData, or every later field will be
        // read at the wrong offset.
        data.appendBytes(fireTimesLeft, F.sizeof(fireTimesLeft));
        data.appendBytes(fireSpeed, F.sizeof(fireSpeed));
        data.appendBytes(effectTime, F.sizeof(effectTime));
        effectArcGenerator.saveToData(data);
        effectArcs.saveToData(data, new ExtendedRunnable<PaddleOverloadEffectArc>() {
            @Override
            public void callback(PaddleOverloadEffectArc obj) {
                obj.saveToData(data);
            }
        });
        data.appendBytes(effectArcTime, F.sizeof(effectArcTime));
    }
}
