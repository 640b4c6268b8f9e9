/*
 * Sets up and runs a campaign-mode level on top of the base level logic. preLoad builds two
 * weighted drop factories from upgrades, difficulty, mission restriction and per-level exclusion
 * properties, then gathers the scene's game objects into gameObjects. brickCountDidChange walks
 * those objects after each brick-count change to either finish the level or arm a countdown that
 * iterateLevelByDelta runs down before striking a nearby brick with lightning. Special levels
 * force a fixed paddle and ball type. The lightning interval and countdown are appended after the
 * base class data when saving and read back in the same order.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Paddles.ChargablePaddle;
import com.evvitro.games.brickbreaker.game.core.brick.BreakableBrick;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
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
import com.evvitro.games.lib.util.Util;

public class CampaignLevelInst extends LevelInst
{
    /**
     * Scratch list shared by every instance; it is cleared before each lightning target search so
     * results from an earlier strike never leak in.
     */
    static NSMutableArray<GameObjectDistanceWrapper> tmp1NA;
    /**
     * Countdown length used to re-arm nextBrickLightningIteration; starts at 8 * 3.75 = 30 in
     * preLoad and is halved after each strike (30, 15, 7.5, ...).
     */
    public float nextBrickLightningInterval;
    /**
     * Remaining time before the next lightning strike; zero means no countdown is running, and
     * only brickCountDidChange turns it on.
     */
    public float nextBrickLightningIteration;

    @Override
    public void preLoad()
    {
        super.preLoad();

        // Share of the first main drop category, in percent: the upgrade's derived value times 15.
        float crateDrop = profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralCollectableDropChance) * 15;
        float defaultDrop;
        if (levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithoutPowerUps)
        {
            defaultDrop = 0;
        }
        else
        {
            // Second main category is 12 plus difficulty, e.g. 14 at difficulty 2; with crateDrop
            // 3 the third category gets 100 - 3 - 14 = 83, so the three always total 100.
            defaultDrop = 12 * 1.0f + difficulty * 1.0f;
        }
        float negPow;
        // negPow multiplies most of the per-power-up weights below, so in this mission type they
        // all drop to zero and only weights scaled by defaultPowMult or fixed constants can still
        // roll.
        if (levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithNegativePowerUps)
        {
            negPow = 0.0f;
        }
        else
        {
            negPow = 1.0f;
        }
        float defaultPowMult = 1.0f;
        // Tablet lowers the multiplier to 0.9, then difficulty scales it, e.g. 0.9 * (1 + 0.25 *
        // 2) = 1.35 at difficulty 2.
        if (profile.upgrades.isTabletAcquired(Enums.TabletType.ttDecreasedNegativePowerUps))
        {
            defaultPowMult = 0.9f;
        }
        defaultPowMult *= (1.0f + 0.25f * difficulty);

        // Each per-power-up weight becomes zero when its level property is non-zero; effect
        // weights also need areEffectsAllowed, and the Charge and Discharge weights also need a
        // ChargablePaddle.
        PickableObjectFactory factory1 =
                new PickableObjectFactory().
                        initWithMainProbabilities(new float[] { crateDrop, defaultDrop, 100.0f - crateDrop - defaultDrop },
                                new float[] { 1.0f, 0.4f, 0.16f, 0.0f, 0.0f, 0.0f, 0.0625f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f },
                                102, new float[] {
                                properties.intForKey("Level-PowerUpExclusion-Ball-ExtraGold") != 0 ? 0.0f : negPow * 0.54f,
                                        properties.intForKey("Level-PowerUpExclusion-Ball-Fiery") != 0 || !areEffectsAllowed ? 0.0f : negPow * 0.15f,
                                        properties.intForKey("Level-PowerUpExclusion-Ball-Icy") != 0 || !areEffectsAllowed ? 0.0f : negPow * 0.15f,
                                        properties.intForKey("Level-PowerUpExclusion-Ball-Lightning") != 0 || !areEffectsAllowed ? 0.0f : negPow * 0.15f,
                                        properties.intForKey("Level-PowerUpExclusion-Ball-Massive") != 0 || !areEffectsAllowed ? 0.0f : negPow * 0.12f,
                                        properties.intForKey("Level-PowerUpExclusion-Ball-Overload") != 0 || !areEffectsAllowed ? 0.0f : negPow * 0.15f,
                                        properties.intForKey("Level-PowerUpExclusion-Ball-Speed") != 0 ? 0.0f : 0.45f * ((levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithSpeedBall) ? 0.0f : 1.0f),
                                        properties.intForKey("Level-PowerUpExclusion-Ball-Split") != 0 ? 0.0f : negPow * 0.24f,
                                        0.0f, 0.0f, 0.0f,
                                        properties.intForKey("Level-PowerUpExclusion-Paddle-Cannon") != 0 || !areEffectsAllowed ? 0.0f : negPow * 0.24f,
                                        properties.intForKey("Level-PowerUpExclusion-Paddle-Charge") != 0 || !areEffectsAllowed || !(paddle instanceof ChargablePaddle) ? 0.0f : negPow * 0.12f,
                                        properties.intForKey("Level-PowerUpExclusion-Paddle-Discharge") != 0 || !areEffectsAllowed || !(paddle instanceof ChargablePaddle) ? 0.0f : defaultPowMult * 0.24f,
                                        properties.intForKey("Level-PowerUpExclusion-Paddle-Expand") != 0 ? 0.0f : negPow * 1.32f * ((levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithSmallPaddle) ? 0.0f : 1.0f),
                                        properties.intForKey("Level-PowerUpExclusion-Paddle-Lock") != 0 ? 0.0f : defaultPowMult * 0.33f,
                                        properties.intForKey("Level-PowerUpExclusion-Paddle-Magnetic") != 0 ? 0.0f : 0.36f,
                                        properties.intForKey("Level-PowerUpExclusion-Paddle-Shrink") != 0 ? 0.0f : defaultPowMult * 0.99f * ((levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithSmallPaddle) ? 0.0f : 1.0f),
                                        properties.intForKey("Level-PowerUpExclusion-Paddle-Slow") != 0 ? 0.0f : defaultPowMult * 0.66f,
                        });
        // Registered under the key "Common"; a later setObject with the same key would replace it.
        pickableObjectFactories.setObject(factory1, "Common");

        int crateLevel = profile.upgrades.currentLevelOfUpgrade(Enums.UpgradeType.utGeneralCollectableDropChance);
        // Chance grows with the upgrade level and doubles on special levels, e.g. level 1 gives 3
        // * 0.05 = 0.15 normally and 0.3 on a special level.
        float crateMainChance = (crateLevel + 2) * (isSpecial() ? (0.05f * 2) : 0.05f);

        // Every roll lands in the first main category; the crate level picks which of four weights
        // gets 1 - crateMainChance (0.85 for level 1), and levels above 3 leave all four at zero.
        PickableObjectFactory factory2 =
                new PickableObjectFactory().
                        initWithMainProbabilities(new float[] { 100.0f, 0.0f, 0.0f },
                                new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                                        (crateLevel == 0 ? 1.0f - crateMainChance : 0.0f),
                                        (crateLevel == 1 ? 1.0f - crateMainChance : 0.0f),
                                        (crateLevel == 2 ? 1.0f - crateMainChance : 0.0f),
                                        (crateLevel == 3 ? 1.0f - crateMainChance : 0.0f),
                                        0.0f, 0.0f, 0.0f, 0.0f, 0.0f, crateMainChance },
                                -1, new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                                        0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f });
        pickableObjectFactories.setObject(factory2, "Crate");

        // Only objects and links that are GameObject instances are kept, since brickCountDidChange
        // iterates gameObjects as GameObject.
        gameObjects.addObjectsFromArray(objects.filteredArrayUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter<SceneObject>()
                {
                    @Override
                    public boolean check(SceneObject obj, Object ctx)
                    {
                        return obj instanceof GameObject;
                    }
                })));
        gameObjects.addObjectsFromArray(objectLinks.filteredArrayUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter<SceneObjectLink>()
                {
                    @Override
                    public boolean check(SceneObjectLink obj, Object ctx)
                    {
                        return obj instanceof GameObject;
                    }
                })));

        nextBrickLightningInterval = 8 * 3.75f;
    }

    @Override
    public Enums.PaddleType getCurrentPaddleType()
    {
        // Special levels ignore the selected paddle and use the plain one.
        if (isSpecial())
            return Enums.PaddleType.ptPlain;
        return super.getCurrentPaddleType();
    }

    @Override
    public Enums.BallType getCurrentBallType()
    {
        if (isSpecial())
            return Enums.BallType.btAncientCampaign;
        return super.getCurrentBallType();
    }

    @Override
    public void setLevelState(Enums.LevelState s)
    {
        super.setLevelState(s);
        // After the base state change, a failure on level 0 that has never been played restarts
        // the state's iteration counter at zero.
        if (s == Enums.LevelState.lsFailing && levelIndex == 0 && profile.levelStatisticsOfGameMode(Enums.GameMode.gmCampaign, difficulty, levelIndex).timesPlayed == 0)
            levelStateIteration = 0;
    }

    @Override
    public float getBallBaseVelocityIncrease()
    {
        // E.g. difficulty 2 gives 2 * 0.35 / 2 = 0.35.
        return difficulty * 0.35f / 2;
    }

    @Override
    public float getPowerUpForceEffectCoefficient()
    {
        return difficulty / 2.0f;
    }

    @Override
    public int getKeyBrickCount()
    {
        // Levels under 60 breakable bricks get no key bricks; otherwise a random 75–100% of the
        // count is rounded, e.g. 80 bricks with a random 0.5 gives round(80 * 0.875) = 70.
        int brickCount = getBreakableBrickCount();
        if (brickCount < 60)
            return 0;
        return (int) M.roundf(brickCount * (Util.randomFloat() * 0.25f + 0.75f));
    }

    @Override
    public FixedPoint getTabletBrickCounts()
    {
        int brickCount = getBreakableBrickCount();
        if (brickCount < 60)
            return Util.FixedPointMakeNew(0, 0);
        // A coin flip picks which coordinate gets the full brick count; the other gets 30–50% of
        // it, rounded in the first branch and truncated in the second, e.g. 100 bricks with a
        // random 0.5 gives 40.
        if ((F.arc4random() % 2) == 0)
            return Util.FixedPointMakeNew((int) M.roundf(brickCount * (Util.randomFloat() * 0.2f + 0.3f)), brickCount);
        else
            return Util.FixedPointMakeNew(brickCount, (int) (brickCount * (Util.randomFloat() * 0.2f + 0.3f)));
    }

    @Override
    public void brickDamaged(BreakableBrick brick)
    {
        // While a countdown is running, any brick damage restarts it at the full interval, so
        // lightning only strikes after a whole interval with no damage.
        if (nextBrickLightningIteration > 0)
            nextBrickLightningIteration = nextBrickLightningInterval;
    }

    @Override
    public void brickCountDidChange(int newBrickCount)
    {
        super.brickCountDidChange(newBrickCount);

        // Counts reactive breakable bricks and returns as soon as there are more than two, because
        // only the zero and one-or-two cases act.
        int nonFinishableBricks = 0;
        for (GameObject object : gameObjects)
        {
            if (object instanceof BreakableBrick && object.isReactive())
            {
                nonFinishableBricks++;
                if (nonFinishableBricks > 2)
                    return;
            }
        }
        if (nonFinishableBricks == 0)
        {
            // Achievement needs level 0, plain paddle and ball, three balls in total across those
            // left and those in play, and a first-ball field other than -1; balls.get(0) assumes
            // at least one ball exists.
            if (levelIndex == 0 && paddleType == Enums.PaddleType.ptPlain && ballType == Enums.BallType.btPlain && ballsLeft + balls.count() == 3 && balls.get(0).anyBrickCollisionSinceLastPaddleCollision != -1)
                profile.reportAchievement(String.format("%s_CompleteCampaignLevelWithoutAnyMiss_1", "AncientBricks"), 1.0f);
            setLevelState(Enums.LevelState.lsFinishingBricks);
            return;
        }
        // One or two bricks left arms the lightning countdown, but only below difficulty 2.
        if (nonFinishableBricks <= 2 && difficulty < 2)
        {
            nextBrickLightningIteration = nextBrickLightningInterval;
            return;
        }
    }

    @Override
    public int iterateLevelByDelta(float delta)
    {
        // The countdown uses the scaled delta, while the base class receives the raw delta and
        // applies its own scaling.
        float realDelta = getIterationScale() * delta;
        int r = super.iterateLevelByDelta(delta);

        if (levelState() == Enums.LevelState.lsInProgress)
        {
            // The timer pauses unless the level is in progress and at least one ball is in play.
            if (nextBrickLightningIteration > 0 && numberOfBallsInState(Enums.BallState.bsInPlay, true, false, null) > 0)
            {
                // Clamping at zero makes the strike fire exactly once; the countdown then stays at
                // zero until brickCountDidChange re-arms it.
                nextBrickLightningIteration = M.MAX(nextBrickLightningIteration - realDelta, 0.0f);
                if (nextBrickLightningIteration == 0)
                {
                    tmp1NA.clear();
                    // Picks a random breakable brick within 10.8 of the origin from the freshly
                    // cleared scratch list.
                    BreakableBrick targetBrick = (BreakableBrick) getGameObjectsOfClassbyDistanceToPosition(tmp1NA, BreakableBrick.class, null, Vector2.Zero, 10.8f, null).randomObject().object;
                    damageBrickFromSideWithLightning(targetBrick, 1000);

                    nextBrickLightningInterval *= 0.5f;
                }
            }
        }

        return r;
    }

    @Override
    public void preObjectsDrawWithMatrix(GLKMatrix4 mv)
    {
        // Wide views draw frame 1 and then frame 3 shifted right by 1080; otherwise tall views
        // draw frames 4 and 5; smaller views draw neither.
        if (viewSize.width > 1080.0f)
        {
            glUtil.bind2DMatrix(mv);
            backgroundFrameGroup.frames.get(1).draw();
            glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, mv, 1080.0f, 0.0f, 0.0f));
            backgroundFrameGroup.frames.get(3).draw();
        }
        else if (viewSize.height > 1940.0f)
        {
            glUtil.bind2DMatrix(mv);
            backgroundFrameGroup.frames.get(4).draw();
            backgroundFrameGroup.frames.get(5).draw();
        }
    }

    @Override
    public void loadFromData(NSData data, IntRef ref)
    {
        super.loadFromData(data, ref);

        // Must read in the order saveToData writes: base data first, then the interval, then the
        // countdown.
        nextBrickLightningInterval = data.getBytes(nextBrickLightningInterval, ref, F.sizeof(nextBrickLightningInterval));
        nextBrickLightningIteration = data.getBytes(nextBrickLightningIteration, ref, F.sizeof(nextBrickLightningIteration));
    }

    @Override
    public void saveToData(NSMutableData data)
    {
        super.saveToData(data);

        data.appendBytes(nextBrickLightningInterval, F.sizeof(nextBrickLightningInterval));
        data.appendBytes(nextBrickLightningIteration, F.sizeof(nextBrickLightningIteration));
    }

    static
    {
        tmp1NA = new NSMutableArray<GameObjectDistanceWrapper>();
    }
}
