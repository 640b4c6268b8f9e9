/*
 * Adds an optional challenge rule to a brick level on top of the LevelInst game flow. preLoad
 * picks the challenge type from the level properties, builds the "Common" and "Crate" drop
 * factories and collects the level's game objects, and postLoadObjects then reads the timer
 * settings. During play, the brick callbacks update the marked and unmarked counters and can fail
 * or win the challenge, while iterateLevelByDelta turns time, hitpoints or deadlines into a 0..1
 * progress value. The draw hooks render that progress as a tinted pie and add a red highlight to
 * whatever caused a failure. saveToData and loadFromData keep the counters, progress, result and
 * failure lists in the same fixed order.
 */
package com.evvitro.games.brickbreaker.game.core.level;

import android.opengl.GLES20;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.core.GameObject;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.Paddles.ChargablePaddle;
import com.evvitro.games.brickbreaker.game.core.PickableObjectFactory;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.brickbreaker.game.core.brick.BreakableBrick;
import com.evvitro.games.brickbreaker.game.core.brick.Brick;
import com.evvitro.games.brickbreaker.game.core.collectable.Collectable;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectLink;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;
import com.evvitro.games.lib.vertexanim.PieProgressVertexData;

import java.util.Locale;

public class TombsLevelInst extends LevelInst {
    public Enums.LevelChallengeType challengeType;
    public FrameGroup backgroundChallengeFrameGroup;

    public PieProgressVertexData challengeProgressVertexData;
    public double challengeLevelTime;
    public double challengeBrickDamageTime;
    public double challengeBrickDamageHighestTime;
    public double challengeBrickDamageIncrement;
    public int challengeMarkedBrickCount;
    public int challengeUnmarkedBrickCount;
    public float targetChallengeProgress;
    public float challengeProgress;
    public int challengeResult; // -1: failed, 0 in progress, 1: succeeded
    public NSMutableArray<SceneObject> challengeFailureObjects;
    public NSMutableArray<Ball> challengeFailureBalls;

    /**
     * Three tint stops used by preSceneDrawWithMatrix: index 0 for low progress or failure, 1 for
     * the middle band, and 2 for high progress or success. Colors between stops are lerped.
     */
    static final FloatColor[] progressTints = new FloatColor[]{new FloatColor(1, 1, 0, 0), new FloatColor(1, 1, 1, 0), new FloatColor(1, 0, 1, 0)};

    /**
     * Highlight color for failure objects and balls, drawn with additive blending. While the level
     * is in lsFailedWaiting it is scaled by a pulsing sine.
     */
    static FloatColor markerColor = new FloatColor(1, 1.5f, 0, 0);

    public TombsLevelInst() {
        // Gives challengeType a non-null value before preLoad replaces it with the type from the
        // level properties.
        challengeType = Enums.LevelChallengeType.getItem(0);
    }

    @Override
    public void preLoad() {
        // Set before super.preLoad() so every later step reads the level's own challenge type. If
        // the key is missing, the value of chNone is used.
        challengeType = Enums.LevelChallengeType.getItem(properties.listIndexForKey("Level-Challenge-Type", Enums.LevelChallengeType.chNone.value));
        super.preLoad();
        Brick.sharedTrackDebris().value = profile.scenes.texture.frameGroupsByName.get("Debris-TrackBrick").frames.get(0);
        // Early collectable-loss detection is switched on only for the pick-up-all-collectables
        // challenge.
        Collectable.earlyCollectableLossDetection().value = (challengeType == Enums.LevelChallengeType.chPickUpAllCollectables);
        // When a challenge is active, frame 1 of the challenge group becomes the pie shape.
        // Progress starts full at 1 and the result starts at 0, meaning in progress.
        if (challengeType != Enums.LevelChallengeType.chNone) {
            backgroundChallengeFrameGroup = scenes.texture.frameGroupsByName.get("Background-Challenge");
            challengeProgressVertexData = (new PieProgressVertexData()).initWithFrame(backgroundChallengeFrameGroup.frames.get(1));
            challengeMarkedBrickCount = 0;
            challengeUnmarkedBrickCount = 0;
            targetChallengeProgress = challengeProgress = 1.0f;
            challengeResult = 0;
        }


        {
            // The three main weights are on a 0..100 scale. For example, a derived upgrade value
            // of 1 gives 15 for energy droplets.
            float energyDropletProbability = 15 * profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralCollectableDropChance);
            // Ball power-ups get 12 + difficulty, or 0 when the level forbids power-ups. For
            // example, difficulty 3 gives 15.
            float ballPowerupProbability = (levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithoutPowerUps) ? 0 : (30 - 18 + difficulty * 1);
            // Paddle power-ups take the remainder, so the three weights add up to 100. With 15 and
            // 15 this is 70.
            float paddlePowerupProbability = 100 - energyDropletProbability - ballPowerupProbability;
            float[] mainProbabilities = new float[]{energyDropletProbability, ballPowerupProbability, paddlePowerupProbability};

            {
                float[] subProbabilities = new float[]{1, 0.4f, 0.16f, 0, 0, 0, 0.0625f, 0, 0, 0, 0, 0, 0, 0, 0};
            // Under the negative-power-ups restriction, negativeBonus is 0, which zeroes every
            // weight below that is multiplied by it.
            float negativeBonus = (levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithNegativePowerUps) ? 0 : 1;
            float disableNegativeScale = profile.upgrades.isTabletAcquired(Enums.TabletType.ttDecreasedNegativePowerUps) ? 0.9f : 1;
            // negScale scales only the Lock, Shrink and Slow weights. For example, with the tablet
            // and difficulty 2 it is 0.9 * 1.5 = 1.35.
            float negScale = disableNegativeScale * (1 + 0.25f * difficulty);
            // These 19 weights are matched by slot position: 8 ball types, 3 unused zeros, 6
            // paddle types and 2 negative paddle types, so the order must not change. A slot
            // becomes 0 whenever its Level-PowerUpExclusion key holds a nonzero value.
            float[] ballProbabilities = new float[]{
                //Ball
                (properties.intForKey("Level-PowerUpExclusion-Ball-ExtraGold") == 0) ? 0.54f * negativeBonus : 0,
                    (properties.intForKey("Level-PowerUpExclusion-Ball-Fiery") == 0 && areEffectsAllowed) ? negativeBonus * 0.15f : 0,
                    (properties.intForKey("Level-PowerUpExclusion-Ball-Icy") == 0 && areEffectsAllowed) ? negativeBonus * 0.15f : 0,
                    (properties.intForKey("Level-PowerUpExclusion-Ball-Lightning") == 0 && areEffectsAllowed) ? negativeBonus * 0.15f : 0,
                    (properties.intForKey("Level-PowerUpExclusion-Ball-Massive") == 0 && !isSpecial()) ? negativeBonus * 0.12f : 0,
                    (properties.intForKey("Level-PowerUpExclusion-Ball-Overload") == 0 && areEffectsAllowed) ? 0.15f * negativeBonus : 0,
                    (properties.intForKey("Level-PowerUpExclusion-Ball-Speed") == 0) ? (levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithSpeedBall ? 0 : 1) * 0.45f : 0,
                    (properties.intForKey("Level-PowerUpExclusion-Ball-Split") == 0 && !isSpecial()) ? negativeBonus * 0.24f : 0,
                //Unused
                0    , 0    , 0    ,
                //Paddle
                    (properties.intForKey("Level-PowerUpExclusion-Paddle-Cannon") == 0 && !isSpecial()) ? negativeBonus * 0.24f : 0,
                    (properties.intForKey("Level-PowerUpExclusion-Paddle-Charge") == 0 && areEffectsAllowed && paddle instanceof ChargablePaddle) ? 0.12f * negativeBonus : 0,
                    (properties.intForKey("Level-PowerUpExclusion-Paddle-Discharge") == 0 &&  areEffectsAllowed && paddle instanceof ChargablePaddle) ? 0.24f * negativeBonus : 0,
                    (properties.intForKey("Level-PowerUpExclusion-Paddle-Expand") == 0) ? negativeBonus * 1.32f * (levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithSmallPaddle ? 0 : 1) : 0,
                    (properties.intForKey("Level-PowerUpExclusion-Paddle-Lock") == 0) ? 0.33f * negScale : 0,
                    (properties.intForKey("Level-PowerUpExclusion-Paddle-Magnetic") == 0) ? 0.36f : 0,
                //Paddle negative
                    (properties.intForKey("Level-PowerUpExclusion-Paddle-Shrink") == 0) ? 0.99f * negScale * (levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithSmallPaddle ? 0 : 1) : 0,
                    (properties.intForKey("Level-PowerUpExclusion-Paddle-Slow") == 0) ? negScale * 0.66f : 0,
            };


            // Registered under the key "Common", where other code can look the factory up by name.
            PickableObjectFactory f0 = (new PickableObjectFactory()).initWithMainProbabilities(mainProbabilities, subProbabilities, 102, ballProbabilities);
            pickableObjectFactories.setObject(f0, "Common");
            }

            {
                // Upgrade level of the drop-chance upgrade. It chooses which of the four level
                // slots in the crate sub-weights is filled.
                int iOB = profile.upgrades.currentLevelOfUpgrade(Enums.UpgradeType.utGeneralCollectableDropChance);
                float[] al = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                // Crates draw only from the first main category, because it has all 100 of the
                // weight.
                mainProbabilities = new float[]{100, 0, 0};
                // For example, with iOB 1 on a level that is not special, probability is 3 * 0.05
                // = 0.15. Slot 6 then gets 0.85 and the last slot gets 0.15. When iOB is above 3,
                // only the last slot is nonzero.
                float probability = (iOB + 2) * (isSpecial() ? 0.1f : 0.05f);
                float[] subProbabilities = new float[]{
                        0, 0, 0, 0, 0,
                        (iOB == 0) ? (1 - probability) : 0,
                        (iOB == 1) ? (1 - probability) : 0,
                        (iOB == 2) ? (1 - probability) : 0,
                        (iOB == 3) ? (1 - probability) : 0,
                        0, 0, 0, 0, 0, probability
                };
                // The all-zero array has the same 19-slot length as the Common factory's per-type
                // weights.
                PickableObjectFactory f1 = (new PickableObjectFactory()).initWithMainProbabilities(mainProbabilities, subProbabilities, -1, al);
                pickableObjectFactories.setObject(f1, "Crate");
            }
        }

        // Scene objects are added before object links, and this fixes each GameObject's position
        // in gameObjects. saveToData and loadFromData store the failure objects as positions in
        // this list, so the order must stay the same.
        gameObjects.addObjectsFromArray(objects.filteredArrayUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter<SceneObject>() {
            @Override
            public boolean check(SceneObject obj, Object arg) {
                return (obj instanceof GameObject);
            }
        })));
        gameObjects.addObjectsFromArray(objectLinks.filteredArrayUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter<SceneObjectLink>() {
            @Override
            public boolean check(SceneObjectLink obj, Object arg) {
                return (obj instanceof GameObject);
            }
        })));
        // The lists start empty on every load. loadFromData later replaces them with the saved
        // contents.
        challengeFailureObjects = new NSMutableArray<SceneObject>().init();
        challengeFailureBalls = new NSMutableArray<Ball>().init();
    }

    @Override
    public void postLoadObjects() {
        super.postLoadObjects();
        // The level time is read as an int, only for timed challenges whose properties have the
        // key. Otherwise the field keeps its current value.
        if ((challengeType == Enums.LevelChallengeType.chTimedLevel) && properties.hasKeyWithPrefix("Level-Challenge-LevelTime")) {
            challengeLevelTime = properties.intForKey("Level-Challenge-LevelTime");
        }
        if ((challengeType == Enums.LevelChallengeType.chBrickDamageTimer) && properties.hasKeyWithPrefix("Level-Challenge-BrickDamageTimer")) {
            // x is the starting deadline in seconds and y is the time added per brick damage. The
            // highest time starts at the starting deadline, so the bar begins full.
            FloatPoint bdtStartAndIncrement = properties.floatPointForKey("Level-Challenge-BrickDamageTimer");
            challengeBrickDamageHighestTime = challengeBrickDamageTime = bdtStartAndIncrement.x;
            challengeBrickDamageIncrement = bdtStartAndIncrement.y;
        }
    }

    @Override
    public void tryToSetNextTutorial() {
        // A tutorial step chosen by the superclass takes priority, so the challenge tutorial is
        // only picked when none is pending.
        super.tryToSetNextTutorial();
        if (tutorialStep != Enums.LevelTutorialStep.tsNone) {
            return;
        }
        // The challenge tutorial is shown until handleTap sets the one-time flag
        // "Tutorial_Challenge", which happens when the player taps the challenge icon.
        if ((challengeType != Enums.LevelChallengeType.chNone) && !Util.isOneTimeFlagEnabled("Tutorial_Challenge", false, false)) {
            tutorialStep = Enums.LevelTutorialStep.tsChallenge;
            return;
        }
    }

    @Override // effects not allowed on challenge levels
    public boolean areEffectsAllowed() {
        // Any challenge type other than chNone turns effects off, even when the superclass allows
        // them.
        return super.areEffectsAllowed() && (challengeType == Enums.LevelChallengeType.chNone);
    }

    @Override // certain ball type is invalid due to challenge
    public boolean isValidBallType(Enums.BallType ballType) {
        // Split balls are refused on never-miss-bricks levels. Every other ball type is reported
        // as valid.
        if ((challengeType == Enums.LevelChallengeType.chNeverMissBricks) && (ballType == Enums.BallType.btSplit)) {
            return false;
        }
        return true;
    }

    @Override
    public Enums.PaddleType getCurrentPaddleType() {
        // Special levels always use the plain paddle, whatever the superclass would pick.
        return isSpecial() ?  Enums.PaddleType.ptPlain : super.getCurrentPaddleType();
    }

    @Override
    public Enums.BallType getCurrentBallType() {
        return isSpecial() ?  Enums.BallType.btAncientTombs : super.getCurrentBallType();
    }

    @Override
    public float getBallBaseVelocityIncrease() {
        // Only the extra-fast-ball challenge raises the base ball velocity, by 1. All other types
        // add nothing.
        return (challengeType == Enums.LevelChallengeType.chExtraFastBall) ? 1 : 0;
    }

    /**
     * One reusable result object, so each call to getTabletBrickCounts overwrites the last result.
     * Callers must read or copy it before calling again.
     */
    private FixedPoint tmp1FP = new FixedPoint();

    @Override
    public FixedPoint getTabletBrickCounts() {
        // Levels with fewer than 60 breakable bricks return (0, 0). Otherwise a coin flip picks
        // one of the two branches below.
        int brickCount = getBreakableBrickCount();
        if (brickCount >= 60) {
            if (0 == (F.arc4random() % 2)) {
                // For example, 100 bricks with a random value of 0.5 gives 100 * 0.4 = 40, so the
                // result is (40, 100). This branch rounds, while the other branch truncates.
                int tamperCount = (int)M.roundf(brickCount * (0.3f + 0.2f *Util.randomFloat()));
                return FixedPoint.FixedPointMake(tmp1FP, tamperCount, brickCount);
            } else {
                int repairCount = (int)(brickCount * (0.3f + 0.2f * Util.randomFloat()));
                return FixedPoint.FixedPointMake(tmp1FP, brickCount, repairCount);
            }
        } else {
            return FixedPoint.FixedPointMake(tmp1FP, 0 , 0);
        }
    }

    @Override
    public int getEnergyDropletBrickCount() {
        // For a non-negative random value, the result falls in 32..57 with the tablet and in
        // 35..64 without it.
        if (profile.upgrades.isTabletAcquired(Enums.TabletType.ttIncreasedEnergyDropletDropRate)) {
            return 32 + (F.arc4random() % 26);
        } else {
            return 35 + (F.arc4random() % 30);
        }
    }

    @Override
    public void brickDamaged(BreakableBrick brick) {
        // Each damaged brick pushes the deadline back by the configured increment. Other challenge
        // types ignore damage here.
        if (challengeType == Enums.LevelChallengeType.chBrickDamageTimer) {
            challengeBrickDamageTime += challengeBrickDamageIncrement;
        }
    }

    @Override
    public boolean brickIsBeingDestroyed(BreakableBrick brick) {
        // Unmarked bricks count down freely. A marked brick destroyed while unmarked ones remain
        // fails the challenge, and the method then reports false.
        if (challengeType == Enums.LevelChallengeType.chDestroyBricksAsLastOnes) {
            if (!brick.challengeMarked) {
                --challengeUnmarkedBrickCount;
            } else if (challengeUnmarkedBrickCount > 0) {
                failChallengeWithObject(brick);
                return false;
            }
        } else if (challengeType == Enums.LevelChallengeType.chDoNotDestroyBricks) {
            // On do-not-destroy levels, destroying a marked brick fails at once. Each unmarked
            // brick counts down, and the last one finishes the level as a success.
            if (brick.challengeMarked) {
                failChallengeWithObject(brick);
                return false;
            }
            // This lowers the count for this unmarked brick and checks whether it was the last
            // one.
            if (--challengeUnmarkedBrickCount == 0) {
                setLevelState(Enums.LevelState.lsFinishingBricks);
                challengeResult = 1;
            }
        }
        return true;
    }

    @Override
    public void brickCountDidChange(int difference) {
        // After the superclass update, all game objects are scanned for a reactive breakable
        // brick. If none is left, the level moves to finishing with result 1, whatever the
        // challenge type.
        super.brickCountDidChange(difference);
        boolean hasReactiveBricks = false;
        for (GameObject gameObject : gameObjects) {
            if ((gameObject instanceof BreakableBrick) && gameObject.isReactive()) {
                hasReactiveBricks = true;
                break;
            }
        }
        if (!hasReactiveBricks) {
            setLevelState(Enums.LevelState.lsFinishingBricks);
            challengeResult = 1;
        }
    }

    /**
     * Once the challenge has succeeded, this does nothing and returns false. Otherwise it empties
     * the progress, ends each ball's streak and moves to lsFailedWaiting.
     */
    public boolean failChallenge() {
        if (challengeResult == 1) {
            return false;
        }
        targetChallengeProgress = challengeProgress = 0;
        challengeResult = -1;
        for (Ball b : balls()) {
            b.endStreak();
        }
        setLevelState(Enums.LevelState.lsFailedWaiting);
        applyIterationSpeed(0.25f, 4.0f, 0);
        return true;
    }

    /**
     * Records what caused the failure so postObjectsDrawWithMatrix can mark it. The SceneObject
     * test runs first, and objects of other types are not recorded.
     */
    public boolean failChallengeWithObject(GameObject obj) {
        if (!failChallenge()) {
            return false;
        }
        if (obj instanceof SceneObject) {
            challengeFailureObjects.addObject((SceneObject) obj);
        } else if (obj instanceof Ball) {
            challengeFailureBalls.addObject((Ball) obj);
        }
        return true;
    }

    @Override
    public int iterateLevelByDelta(float delta) {
        // The ball count from the superclass is returned unchanged. This override only updates the
        // challenge progress.
        int validRemainingBaseBallCount = super.iterateLevelByDelta(delta);
        // While the challenge is undecided, progress follows the rule for its type. After a
        // result, progress wraps around 0..1 and completes one cycle every 4.5 seconds of delta.
        if (challengeResult == 0) {
            switch (challengeType) {
                case chNone:
                case chHard:
                case chNeverMissBricks:
                case chExtraFastBall:
                case chPickUpAllCollectables:
                case chLogical:
                    break;
                case chTimedLevel:
                    // For example, 30 seconds elapsed of 120 gives 0.75. Both values are set
                    // together, so a timed bar is never eased, and reaching 0 fails the challenge.
                    targetChallengeProgress = (float)(1 - elapsedTime() /challengeLevelTime);
                    challengeProgress = targetChallengeProgress;
                    if (targetChallengeProgress <= 0) {
                        failChallenge();
                    }
                    break;
                case chFinitePaddleHitpoints:
                    // Only the target is set here, so the displayed progress eases toward the
                    // paddle's hitpoint ratio.
                    targetChallengeProgress = (float)paddle.hitpoints / (float)paddle.totalHitpoints;
                    break;
                case chFiniteBallHitpoints:
                    // Uses the first ball's hitpoint ratio, or 0 when there are no balls. This
                    // case never fails the challenge by itself.
                    targetChallengeProgress = (balls.count() > 0) ? ((float)balls.get(0).hitpoints / (float)balls.get(0).totalHitpoints) : 0;
                    break;
                case chDoNotDestroyBricks:
                case chDestroyBricksAsLastOnes:
                    break;
                case chBrickDamageTimer:
                    // For example, a start of 10 and an increment of 2 at 4 seconds elapsed leave
                    // 6 of a highest 10, which is 0.6. A damage then gives 8 of 10. If a deadline
                    // runs past the old highest, the highest grows and the bar is rescaled back to
                    // full.
                    targetChallengeProgress = (float)(challengeBrickDamageTime - elapsedTime());
                    challengeBrickDamageHighestTime = M.MAX(challengeBrickDamageHighestTime, targetChallengeProgress);
                    targetChallengeProgress = (float)(targetChallengeProgress / challengeBrickDamageHighestTime);
                    if (targetChallengeProgress <= 0) {
                        failChallenge();
                    }
                    break;
                default:
                    break;
            }
            if (targetChallengeProgress != challengeProgress) {
                // Util.approach steps challengeProgress toward the target using delta. The value
                // is left alone when the two already match.
                challengeProgress = Util.approach(challengeProgress, targetChallengeProgress, delta);
            }
        } else {
            challengeProgress = M.fmodf(challengeProgress + delta / 4.5f, 1);
        }
        return validRemainingBaseBallCount;
    }

    @Override
    public void preSceneDrawWithMatrix(GLKMatrix4 m2D) {
        FloatColor tint;
        float progress;
        float alpha;

        if (challengeType != Enums.LevelChallengeType.chNone) {
            // Draws at the challenge icon position (540, 1320). The tap rectangle in handleTap is
            // the 180-by-180 square centred on this same point.
            glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, m2D, 540, 1320, 0));
            // The icon frame index is the type's value plus 2. Frame 1 is the pie shape, and frame
            // 0 is drawn as its background on special levels.
            backgroundChallengeFrameGroup.frames.get(challengeType.value + 2).draw();
            if (isSpecial()) {
                backgroundChallengeFrameGroup.frames.get(0).draw();
                // A decided challenge always shows a full pie. Its color then comes only from the
                // result.
                progress = (challengeResult == 0) ? challengeProgress : 1;
                // A failure or progress at or below 0.125 uses tint 0, and a success or progress
                // at or above 0.625 uses tint 2. Between those, the tint is lerped. For example,
                // 0.5 gives (0.5 - 0.375) / 0.25 = 0.5 of the way from tint 1 to tint 2.
                if ((challengeResult >= 0) && !(progress <= 0.125f)) {
                    if ((challengeResult <= 0) && !(progress >= 0.625f)) {
                        if (progress >= 0.375f) {
                            tint = Util.FloatColorLerp(P.FC.next(), progressTints[1], progressTints[2], (progress - 0.375f) / 0.25f);
                        } else {
                            tint = Util.FloatColorLerp(P.FC.next(), progressTints[0], progressTints[1], (progress - 0.125f) / 0.25f);
                        }
                    } else {
                        tint = progressTints[2];
                    }
                } else {
                    tint = progressTints[0];
                }
                tint = Util.FloatColorMul(P.FC_bind_1, tint, globalTint, Util.ColorMixType.cmKeep);
                if (challengeResult < 0) {
                    // After a failure, the pie's alpha pulses in step with the red markers.
                    // Otherwise it stays at 0.6.
                    alpha = 0.6f * Util.fullSineInterval((1 - levelStateIteration) * 4.5f);
                } else {
                    alpha = 0.6f;
                }
                glUtil.bindFloatColor(tint, alpha);
                challengeProgressVertexData.bindFrameAndVertexArray();
                challengeProgressVertexData.drawProgress(progress);
                // The game texture's vertex array and the global tint are restored so later
                // drawing is not affected by the pie settings.
                gameTexture.texture.bindVertexArray();
                glUtil.bindFloatColor(globalTint);
            }
        }
    }

    @Override
    public void preObjectsDrawWithMatrix(GLKMatrix4 m2D) {
        // Views wider than 1080 get two side panels, the second shifted by 1080. Otherwise, views
        // taller than 1940 get frames 4 and 5. Smaller views draw nothing here.
        if (viewSize.width > 1080) {
            glUtil.bind2DMatrix(m2D);
            backgroundFrameGroup.frames.get(1).draw();
            glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, m2D, 1080, 0, 0));
            backgroundFrameGroup.frames.get(3).draw();
        } else if (viewSize.height > 1940) {
            glUtil.bind2DMatrix(m2D);
            backgroundFrameGroup.frames.get(4).draw();
            backgroundFrameGroup.frames.get(5).draw();
        }
    }

    /**
     * Static scratch matrix shared by all instances, reset from m2D for each failure object.
     */
    static GLKMatrix4 tmp1M4 = new GLKMatrix4();

    @Override
    public void postObjectsDrawWithMatrix(GLKMatrix4 m2D) {
        // Relies on the enum order, where every state from lsFailedWaiting upward means the level
        // has failed.
        if (levelState().value >= Enums.LevelState.lsFailedWaiting.value) {
            // red mark
            glUtil.setBlendMode(Enums.BlendMode.bmAdd);
            // The marker pulses while waiting after a failure and stays steady in later states. It
            // is always multiplied by the global tint.
            glUtil.bindFloatColor(Util.FloatColorMul(P.FC_bind_1, (levelState() == Enums.LevelState.lsFailedWaiting) ? Util.FloatColorMulScalar(P.FC_tmp_1, markerColor, Util.fullSineInterval((1 - levelStateIteration) * 4.5f), Util.ColorMixType.cmMix) : markerColor, globalTint, Util.ColorMixType.cmKeep));
            for (SceneObject obj : challengeFailureObjects) {
                GLKMatrix4 tmpM4 = tmp1M4.set(m2D);
                // Anything that is not a Brick is cast to Collectable, so the failure list must
                // hold only these two kinds or the cast throws.
                if (obj instanceof Brick) {
                    ((Brick)obj).applyMatrix(tmpM4);
                } else {
                    ((Collectable)obj).applyMatrix(tmpM4, true);
                }
                glUtil.bind2DMatrix(tmpM4);
                obj.frameGroupInst.currentFrame.draw();
            }
            if (challengeFailureBalls.count() > 0) {
                // The ball vertex array and texture are bound once. Each failure ball is then
                // drawn at its position, scaled by 30, as an 8-vertex triangle fan.
                Ball.frameVertexArray().bindArray();
                Ball.sharedFrameGroupBundle().frameGroups.get(0).frames.get(0).textureImage.bind();
                for (Ball b : challengeFailureBalls) {
                    GLKMatrix4 tmpM4 = GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2(P.M4_bind1, m2D, b.position(P.FP.next())), 30.0f);
                    glUtil.bind2DMatrix(tmpM4);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 8);
                }
            }
            // The global tint and normal blending are restored for the drawing that follows.
            glUtil.bindFloatColor(globalTint);
            glUtil.setBlendMode(Enums.BlendMode.bmBlend);
        }
    }

    static GLKMatrix4 tmp2M4 = new GLKMatrix4();
    static FloatRect tmp1FR = new FloatRect();

    @Override
    public void drawTutorialsWithMatrixUI(GLKMatrix4 m2DObjects, GLKMatrix4 m2DUI, GLKMatrix4 mOverlay2D) {
        if (tutorialStep == Enums.LevelTutorialStep.tsChallenge) {
            // The arrow sits 150 units from the challenge icon and is rotated a quarter turn. It
            // bobs 15 units, one sine cycle per unit of tutorialIteration.
            GLKMatrix4 m2DRightSide = GLKit.GLKMatrix4Translate(tmp2M4, m2DUI, 540, 1320, 0);
            GLKMatrix4 tmpM4 = GLKit.GLKMatrix4Translate(P.M4_bind1, m2DRightSide, 150, 0, 0);
            tmpM4 = GLKit.GLKMatrix4RotateZSelf(tmpM4, (float) (-Math.PI / 2));
            tmpM4 = GLUtil.GLKMatrix4Scale2Self(tmpM4, 1);
            tmpM4 = GLKit.GLKMatrix4TranslateSelf(tmpM4, 0, M.sinf(tutorialIteration * 6.2831855f) * -15, 0);
            glUtil.bind2DMatrix(tmpM4);
            gameTexture.frameGroups.get(5).frames.get(99).draw();
        }
    }

    @Override
    public void handleTap(CGPoint viewLocation) {
        // Drags are ignored, and so are taps while tutorialIteration is negative.
        if (touchMoved || (tutorialIteration < 0)) {
            return;
        }
        FloatPoint location = scaleTouchPosition(viewLocation);
        // Before the level starts, a tap on the icon square shows the challenge description. While
        // the challenge tutorial is active, taps elsewhere are swallowed instead of reaching the
        // superclass.
        if ((challengeType != Enums.LevelChallengeType.chNone) && !isStarted) {
            if (Util.FloatRectContainsPoint(Util.FloatRectMake(tmp1FR, 450, 1230, 180, 180), location)) {
                if (tutorialStep == Enums.LevelTutorialStep.tsChallenge) {
                    // Sets the one-time flag so tryToSetNextTutorial stops choosing the challenge
                    // step, then moves on to the next tutorial.
                    Util.isOneTimeFlagEnabled("Tutorial_Challenge", true, true);
                    tryToSetNextTutorial();
                }
                String c0;
                String c1;
                switch (challengeType) {
                    case chTimedLevel:
                        c0 = Util.timeToStrEx((int)challengeLevelTime, 3, 1, -1);
                        c1 = "";
                        break;
                    case chFinitePaddleHitpoints:
                        c0 = String.format("%d", paddle.totalHitpoints);
                        c1 = "";
                        break;
                    case chFiniteBallHitpoints:
                        c0 = String.format("%d", balls.get(0).totalHitpoints);
                        c1 = "";
                        break;
                    case chDoNotDestroyBricks:
                    case chDestroyBricksAsLastOnes:
                        // Fills the singular or plural form. For example, 3 marked bricks gives
                        // "3" and "s", while 0 or 1 gives "A" and "".
                        c0 = (challengeMarkedBrickCount > 1) ? String.format("%d", challengeMarkedBrickCount) : "A";
                        c1 = (challengeMarkedBrickCount > 1) ? "s" : "";
                        break;
                    case chBrickDamageTimer:
                        c0 = Util.timeToStrEx((int)challengeBrickDamageTime, 3, 1, -1);
                        c1 = String.format("%.1f seconds", challengeBrickDamageIncrement);
                        break;
                    default:
                        c0 = "";
                        c1 = "";
                        break;
                }
                // The first argument is false only for the logical challenge. The text is the
                // type's description formatted with c0 and c1.
                delegate.displayChallengeDifficulty((challengeType != Enums.LevelChallengeType.chLogical), String.format(Core.challengeTypeDescriptions[challengeType.value], c0, c1));
                return;
            } else if (tutorialStep == Enums.LevelTutorialStep.tsChallenge) {
                return;
            }
        }
        super.handleTap(viewLocation);
    }

    public String getChallengeText()
    {
        String c0,c1;
        // Returns an empty string for chNone, chHard, a null type, or a type value with no
        // matching description. This keeps the array lookup below in range.
        if ((challengeType == null) || (challengeType == Enums.LevelChallengeType.chNone) || (challengeType == Enums.LevelChallengeType.chHard) || (Core.challengeTypeDescriptions == null) || (Core.challengeTypeDescriptions.length == 0) || (challengeType.value < 0) || (challengeType.value >= Core.challengeTypeDescriptions.length)) {
            return "";
        }
        switch (challengeType)      {
            case chNone:
            case chLogical:
            case chHard:
            case chExtraFastBall:
            case chNeverMissBricks:
            case chPickUpAllCollectables:
                c0 = "";
                c1 = "";
                break;
            case chTimedLevel:
                c0 = Util.timeToStrEx((int)challengeLevelTime, 3, 1, -1);
                c1 = "";
                break;
            case chFinitePaddleHitpoints:
                c0 = String.format(Locale.US, "%d", paddle.totalHitpoints);
                c1 = "";
                break;
            case chFiniteBallHitpoints:
                c0 = String.format(Locale.US, "%d", balls.get(0).totalHitpoints);
                c1 = "";
                break;
            case chDoNotDestroyBricks:
            case chDestroyBricksAsLastOnes:
                c0 = (challengeMarkedBrickCount > 1) ? String.format(Locale.US, "%d", challengeMarkedBrickCount) : "A";
                c1 = (challengeMarkedBrickCount > 1) ? "s" : "";
                break;
            case chBrickDamageTimer:
                c0 = Util.timeToStrEx((int) challengeBrickDamageTime, 3, 1, -1);
                c1 = String.format(Locale.US, "%.1f seconds", challengeBrickDamageIncrement);
                break;
            default:
                c0 = "";
                c1 = "";
                break;
        }
        // The description for the type is formatted with the two values, using the default locale
        // for the formatting itself.
        return String.format(Core.challengeTypeDescriptions[challengeType.value], c0, c1);
    }

    @Override
    public void loadFromData(NSData data, IntRef i) {
        // The superclass data is read first, then fields in exactly the order saveToData writes
        // them. challengeLevelTime and the increment are not stored here, because postLoadObjects
        // reads them from the properties.
        super.loadFromData(data, i);
        challengeBrickDamageTime = data.getBytes(challengeBrickDamageTime, i, F.sizeof(challengeBrickDamageTime));
        challengeBrickDamageHighestTime = data.getBytes(challengeBrickDamageHighestTime, i, F.sizeof(challengeBrickDamageHighestTime));
        challengeMarkedBrickCount = data.getBytes(challengeMarkedBrickCount, i, F.sizeof(challengeMarkedBrickCount));
        challengeUnmarkedBrickCount = data.getBytes(challengeUnmarkedBrickCount, i, F.sizeof(challengeUnmarkedBrickCount));
        challengeProgress = data.getBytes(challengeProgress, i, F.sizeof(challengeProgress));
        targetChallengeProgress = data.getBytes(targetChallengeProgress, i, F.sizeof(targetChallengeProgress));
        challengeResult = data.getBytes(challengeResult, i, F.sizeof(challengeResult));
        // The failure lists are rebuilt from saved positions, so gameObjects and balls must
        // already be filled in the same order as when saving.
        challengeFailureObjects = (new NSMutableArray<SceneObject>()).initFromData(data, i, gameObjects);
        challengeFailureBalls = (new NSMutableArray<Ball>()).initFromData(data, i, balls);
    }

    @Override
    public void saveToData(NSMutableData data) {
        // Writes in the same order that loadFromData reads. Any field added here must be added at
        // the same point there.
        super.saveToData(data);
        data.appendBytes(challengeBrickDamageTime, F.sizeof(challengeBrickDamageTime));
        data.appendBytes(challengeBrickDamageHighestTime, F.sizeof(challengeBrickDamageHighestTime));
        data.appendBytes(challengeMarkedBrickCount, F.sizeof(challengeMarkedBrickCount));
        data.appendBytes(challengeUnmarkedBrickCount, F.sizeof(challengeUnmarkedBrickCount));
        data.appendBytes(challengeProgress, F.sizeof(challengeProgress));
        data.appendBytes(targetChallengeProgress, F.sizeof(targetChallengeProgress));
        data.appendBytes(challengeResult, F.sizeof(challengeResult));
        challengeFailureObjects.saveIndicesInArray(gameObjects, data);
        challengeFailureBalls.saveIndicesInArray(balls, data);
    }
}
