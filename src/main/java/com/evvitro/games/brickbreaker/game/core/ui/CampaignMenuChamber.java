/*
 * Represents one chamber tile on a campaign menu page, which stands either for a whole campaign
 * page on the main page or for a single level on a sub page. postLoad finds which sides have
 * connecting neighbours and which of them lead to a higher-indexed chamber. rebuildFrames reads
 * profile progress and picks the unlock, play and highlight state and the frames to draw. The
 * chamberUnlocked, chamberFinishedFirstTime and chamberFailedWithOffset calls start timed
 * animations, iterateByDelta advances them, and drawWithMatrix and drawEffectsWithMatrix read the
 * shared state to render the tile and its particle effects.
 */
package com.evvitro.games.brickbreaker.game.core.ui;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.core.LevelGroupProgress;
import com.evvitro.games.brickbreaker.game.core.LevelStatistics;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.ParticleSystem;
import com.evvitro.games.lib.scene.Scene;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectTemplate;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class CampaignMenuChamber extends CampaignMenuElement {

    /**
     * Base tint for chambers drawn in grayscale once their group is done; it is multiplied with
     * the page tint and, when touched, with the glow colour.
     */
    static FloatColor doneTint;
    static
    {
        doneTint = new FloatColor( 1.0f, 0.91f, 0.66f, 0.37f );
    }

    /**
     * Static scratch matrices shared by every chamber, so a value held in them stays valid only
     * within the current draw call.
     */
    static GLKMatrix4 tmp1M4 = new GLKMatrix4();
    static GLKMatrix4 tmp2M4 = new GLKMatrix4();

    @Override
    public CampaignMenuChamber initWithTemplate(SceneObjectTemplate inTemplate, Scene inScene)
    {
        // The superclass is set up first so that page() is usable for caching glUtil. An index of
        // -1 in both fields marks a chamber that has no level or group assigned yet.
        super.initWithTemplate(inTemplate, inScene);

        glUtil = page().glUtil;
        subChambers = new NSMutableArray<CampaignMenuChamber>().initWithCapacity(2);
        chamberIndex = -1;
        chamberGroupIndex = -1;

        return this;
    }

    @Override
    public void postLoad()
    {
        // On the main page every chamber counts as an entrance. On a sub page, only the last
        // chamber of its group counts as an entrance.
        boolean ispp = (page().pageIndex == 0);
        isMainPage = ispp;

        boolean isEntrance = ispp;
        isEntrance = isEntrance || (page().pageIndex == 0);
        if (!isEntrance && (chamberGroupIndex != -1))
        {
            isEntrance = (this == page().chamberGroups.get(chamberGroupIndex).lastObject());
        }

        // Both side arrays are reset, so running postLoad again recomputes them from the current
        // neighbours.
        for (int i = 0; i < 4; i++)
        {
            entrances[i] = false;
            checkpoints[i] = false;
        }

        NSArray<SceneObject> neighbours = allObjectNeighbours();
        for (SceneObject o : neighbours)
        {
            // side of the neighbour: 0 = left, 1 = lower y, 2 = right, 3 = higher y
            int uiSide = -1;
            // Each neighbour is assigned to the axis on which it is farther away. For example, a
            // neighbour offset by (-10, 3) is on side 0. A neighbour exactly on a diagonal (|dx|
            // == |dy|) matches no test and is ignored.
            if ((o.position.x < position.x) && (M.fabsf(o.position.y - position.y) < M.fabsf(o.position.x - position.x)))
                uiSide = 0;
            else if ((M.fabsf(o.position.x - position.x) < M.fabsf(o.position.y - position.y)) && (o.position.y < position.y))
                uiSide = 1;
            else if ((o.position.x > position.x) && (M.fabsf(o.position.y - position.y) < M.fabsf(o.position.x - position.x)))
                uiSide = 2;
            else if ((M.fabsf(o.position.x - position.x) < M.fabsf(o.position.y - position.y)) && (o.position.y > position.y))
                uiSide = 3;

            if (uiSide != -1)
            {
                int chamberIndex;
                // Only entrance chambers follow the connection to the chamber at its far end. The
                // first chamber of the page skips its side-3 link. Every other case uses -1, which
                // cannot exceed a valid index, so no checkpoint is set.
                if (isEntrance && ((this != page().chambers.get(0)) || (uiSide != 3)))
                {
                    chamberIndex = endChamberOfObject(o, this).chamberIndex();
                }
                else
                {
                    chamberIndex = -1;
                }

                entrances[uiSide] = true;
                // A checkpoint marks a side whose far-end chamber has a higher index than this
                // one. It needs chamberIndex already assigned on this chamber and on the far
                // chamber before postLoad runs.
                checkpoints[uiSide] = (chamberIndex > this.chamberIndex());
            }
        }

        // The first frame group of the template holds every chamber frame that rebuildFrames and
        // the draw methods look up by index.
        frameGroup = objectTemplate.frameGroupBundle.frameGroups.get(0);
    }

    public int chamberIndex()
    {
        return chamberIndex;
    }

    // Follows the chain of connecting objects away from the source until a chamber is reached.
    public CampaignMenuChamber endChamberOfObject(SceneObject inLevelObject, SceneObject inSourceChamber)
    {
        SceneObject endObject = inLevelObject;
        SceneObject cameFrom = inSourceChamber;


        while (!(endObject instanceof CampaignMenuChamber))
        {
            NSArray<SceneObject> neighbours = endObject.allObjectNeighbours();
            // The defaults keep the walk in place when no neighbour other than cameFrom exists.
            SceneObject nextObj = endObject;
            SceneObject thisObj = cameFrom;


            for (SceneObject o : neighbours)
            {
                if (o != cameFrom)
                {
                    nextObj = o;
                    thisObj = endObject;
                    break;
                }
            }

            cameFrom = thisObj;
            endObject = nextObj;
        }

        return (CampaignMenuChamber)endObject;
    }

    /**
     * The index selects the campaign page on the main page, or the level in the level statistics
     * on a sub page. Sub-page chambers take their group from those statistics, and main-page
     * chambers keep no group.
     */
    public void setChamberIndex(int inChamberIndex)
    {
        chamberIndex = inChamberIndex;
        if (isMainPage)
        {
            chamberGroupIndex = -1;
        }
        else
        {
            chamberGroupIndex = page().profile.levelStatisticsOfGameMode(Enums.GameMode.gmCampaign, page().gameData.campaignSelectedDifficulty, chamberIndex).levelGroupIndex;
        }
    }

    /**
     * This must run after setChamberIndex and after prevChamber is set, because both the index and
     * the previous chamber are read here. Chambers without a frame group are skipped.
     */
    public void rebuildFrames()
    {
        if (frameGroup == null)
            return;
        CampaignMenuPage mainPageData = null;
        LevelStatistics levelStats = null;
        LevelGroupProgress groupProgress = null;
        if (isMainPage)
            mainPageData = page().gameData.campaignMenuPages.get(chamberIndex);
        else
            levelStats = page().profile.levelStatisticsOfGameMode(Enums.GameMode.gmCampaign, page().gameData.campaignSelectedDifficulty, chamberIndex);
        if (chamberGroupIndex != -1)
            groupProgress = page().profile.levelGroupProgressOfGameModeWithGroupIndex(Enums.GameMode.gmCampaign, page().gameData.campaignSelectedDifficulty, chamberGroupIndex);
        // This is the chamber's position inside its group, compared below with the group's
        // progress index. Special chambers and main-page chambers keep -1.
        int levelIndexInGroup = -1;
        if (!isMainPage && !isSpecial)
        {
            NSArray<CampaignMenuChamber> chamberGroup = page().chamberGroups.get(chamberGroupIndex);
            levelIndexInGroup = chamberGroup.indexOfObject(this);
        }

        int chamberStatus;
        // On the main page the status comes straight from the page's isFinished value, where 2
        // also drives reward state 2. On a sub page the status is 1 only for a played level that
        // lies before the group's progress index. For example, with a progress index of 2, the
        // played level at position 1 has status 1 and the level at position 2 has status 0.
        if (isMainPage)
            chamberStatus = mainPageData.isFinished();
        else
            chamberStatus = ((levelStats.timesPlayed > 0) && (isSpecial || (levelIndexInGroup < groupProgress.levelIndex))) ? 1 : 0;

        for (int i = 0; i < 4; i++)
        {
            // Checkpoint emitters run only on finished chambers.
            checkpointsActive[i] = checkpoints[i] && (chamberStatus != 0);
        }

        // Unfinished special chambers draw their body and entrance frames from 5 onward instead of
        // from 0.
        frameOffset = (isSpecial && (chamberStatus == 0)) ? 5 : 0;

        // The chamber that is its own previous chamber is always unlocked. Otherwise the previous
        // page must be finished, or the previous level must have been played. A normal level must
        // also not lie beyond the group's progress index.
        isUnlocked = (prevChamber == this) || (isMainPage ? (page().gameData.campaignMenuPages.get(prevChamber.chamberIndex).isFinished() > 0) :
        ((page().profile.levelStatisticsOfGameMode(Enums.GameMode.gmCampaign, page().gameData.campaignSelectedDifficulty, prevChamber.chamberIndex).timesPlayed > 0) && (isSpecial || (levelIndexInGroup <= groupProgress.levelIndex))));
        // A finished sub-page chamber counts as done when it is special or when its whole group is
        // complete. Done chambers are drawn in grayscale.
        wasUnlocked = (!isMainPage && (chamberStatus != 0) && (isSpecial || (groupProgress.levelIndex == groupProgress.levelCount)));
        if (isMainPage)
            rewardState = mainPageData.isRewardClaimed[page().gameData.campaignSelectedDifficulty] ? 3 : (chamberStatus == 2) ? 2 : isUnlocked ? 1 : 0;
        else
            rewardState = -1;

        // A special chamber also needs at least one key. A normal level needs its group to be
        // complete or to be the group's current level.
        isPlayable = isUnlocked && (isMainPage ||
                (isSpecial && (page().profile.currentKeyCount() >= 1)) ||
                (!isSpecial && ((groupProgress.levelIndex == groupProgress.levelCount) || (levelIndexInGroup == groupProgress.levelIndex))));
        // Main-page chambers stay highlighted until their status reaches 2. Sub-page chambers are
        // highlighted while they are unfinished and playable.
        isHighlighted = (isMainPage && (chamberStatus < 2)) || (!isMainPage && (chamberStatus == 0) && isPlayable);

        if (isMainPage)
        {
            innerFrame = frameGroup.frames.get(10);
            rewardFrame = Util.inRange(rewardState, 1, 2) ? frameGroup.frames.get((rewardState == 1) ? 22 : 23) : null;
            statusPanelFrame = isUnlocked ? frameGroup.frames.get(14) : null;
            // For a main-page chamber, the status frame is 15, 16 or 17 for status 0, 1 or 2.
            statusFrame = isUnlocked ? frameGroup.frames.get(15 + chamberStatus) : null;
            statusText = isUnlocked ? mainPageData.progressUsingFormat("%d/%d") : null;
        }
        else
        {
            // The level thumbnail shows once the chamber is reachable or done. For special
            // chambers it also needs them finished. Locked normal chambers show the locked frame
            // 11, and locked or unfinished special chambers show nothing.
            if ((isUnlocked || wasUnlocked) && (!isSpecial || (chamberStatus > 0)))
            {
                innerFrame = page().levelThumbnailsFrameGroup.frames.get(chamberIndex);
            }
            else if (!isSpecial)
            {
                innerFrame = frameGroup.frames.get(11);
            }
            else
            {
                innerFrame = null;
            }
            rewardFrame = null;

            statusPanelFrame = (isSpecial || !isHighlighted) ? null : frameGroup.frames.get(24);
            // The status frame is 15 plus an offset. A special chamber gets 6 when playable and
            // finished, 5 when playable and unfinished, and 4 when not playable. A normal chamber
            // gets 2 when finished and playable, 3 when finished and not playable, and 0 when
            // unfinished. For example, a finished normal level that is no longer playable uses
            // frame 18.
            statusFrame = isUnlocked ? (frameGroup.frames.get(15 + (isSpecial ? (isPlayable ? (chamberStatus != 0 ? 6 : 5) : 4) : (chamberStatus > 0 ? (isPlayable ? 2 : 3): 0)))) : null;
            ballFrame = (isSpecial || !isHighlighted) ? null : frameGroup.frames.get(25);
            actionBarUseFrame = (!isHighlighted || (groupProgress == null) || (groupProgress.actionBarUseCount < 0)) ? null : frameGroup.frames.get(26);
            // Ball and action-bar counts show only on highlighted chambers that have group
            // progress. A negative action-bar count hides its indicator.
            ballCount = (isSpecial || !isHighlighted || (groupProgress == null)) ? 0 : groupProgress.ballsLeft;
            actionBarUseCount = (!isHighlighted || (groupProgress == null)) ? 0 : groupProgress.actionBarUseCount;
        }
    }

    /**
     * The locked frame is kept as the previous inner frame so the draw code can cross-fade it into
     * the thumbnail. A justUnlocked of -1 hides the status block until the delay ends. The
     * negative iteration is a delay that iterateByDelta counts up to zero.
     */
    public void chamberUnlocked()
    {
        prevInnerFrame = isSpecial ? null : frameGroup.frames.get(11);
        justUnlocked = -1;
        chamberUnlockedIteration = -1.35f;
    }

    public void chamberFinishedFirstTime(boolean inChapterFinished, boolean inRewardClaimed)
    {
        // The unclaimed-reward frame stays up in place of the new reward frame until the delay
        // ends.
        if (inChapterFinished && (rewardState == 2))
            prevRewardFrame = frameGroup.frames.get(22);
        prevStatusFrame = !inChapterFinished ? null : frameGroup.frames.get(isMainPage ? (inRewardClaimed ? 16 : 15) : (isSpecial ? 20 : 15));
        // A value of 2 marks that the chapter or group was finished, and 1 marks a plain level
        // finish.
        justFinished = (inChapterFinished ? 2 : 1);
        chamberFinishedIteration = -0.35f;

        if (inChapterFinished && (chamberGroupIndex != -1))
        {
            LevelGroupProgress levelGroupProgress = page().profile.levelGroupProgressOfGameModeWithGroupIndex(Enums.GameMode.gmCampaign, page().gameData.campaignSelectedDifficulty, chamberGroupIndex);
            // When the group is complete, the whole group briefly leaves its grayscale look.
            // iterateByDelta restores wasUnlocked when the delay ends.
            if (levelGroupProgress.levelIndex == levelGroupProgress.levelCount)
            {
                NSArray<CampaignMenuChamber> chamberGroup = page().chamberGroups.get(chamberGroupIndex);
                for (CampaignMenuChamber chamber : chamberGroup)
                {
                    chamber.wasUnlocked = false;
                }
            }

        }
    }

    public void chamberFailedWithOffset(int inIndex)
    {
        // A locked chamber keeps its thumbnail as the previous frame, so the draw code can fade it
        // out while the locked frame scales in.
        if (!isUnlocked)
            prevInnerFrame = page().levelThumbnailsFrameGroup.frames.get(chamberIndex);
        prevStatusFrame = (inIndex == 0) ? this.frameGroup.frames.get(15) : this.frameGroup.frames.get(18);

        justFailed = 1;
        // The offset staggers several chambers failing at once. For example, an offset of 2 waits
        // 0.35 + 2 × 1.05 = 2.45 delta units before its animation starts.
        chamberFailedIteration = -0.35f - inIndex * 1.05f;
    }

    /**
     * This only clears the animation flags; the iteration values and previous frames are left as
     * they are.
     */
    public void finalizeAnimation()
    {
        justUnlocked = 0;
        justFinished = 0;
        justFailed = 0;
    }
    /**
     * Positive phases of the unlock and fail animations advance by delta / iterationSpeed. For
     * example, a delta of 0.35 moves them 0.5 of the way.
     */
    public static final float iterationSpeed = 0.7f;
    /**
     * Only one animation runs per call, checked in order: unlock, then finish, then fail. A
     * negative iteration is a delay that counts up to zero. A positive iteration is progress
     * toward 1, and zero means idle. The result tells whether any animation is still running.
     */
    public boolean iterateByDelta(float inDeltaIteration)
    {
        if (chamberUnlockedIteration != 0.0f)
        {
            if (chamberUnlockedIteration < 0)
            {
                chamberUnlockedIteration = M.MIN(chamberUnlockedIteration + inDeltaIteration, 0.0f);
                if (chamberUnlockedIteration == 0.0f)
                {
                    // A tiny positive value starts the progress phase while keeping the iteration
                    // non-zero.
                    chamberUnlockedIteration = 0.001f;
                    if (isSpecial)
                    {
                        justUnlocked = 0;
                        page().gameData.sounds.soundForKey("Menu-CampaignSub-RevealLevel-Special").setNeedsPlaying(true);
                    }
                    else
                    {
                        // Bits 1 and 2 each track one unlock emitter still being drawn. The draw
                        // code clears each bit once its emitter is inactive and empty.
                        justUnlocked = 3;
                        page().unlockEmitterInst1.setActive(true);
                        page().unlockEmitterInst2.setActive(true);
                        page().gameData.sounds.soundForKey("Menu-CampaignSub-RevealLevel-Normal").setNeedsPlaying(true);
                    }
                }
            }
            else
            {
                float newIteration = chamberUnlockedIteration + inDeltaIteration / iterationSpeed;
                // Crossing the halfway mark drops the previous frame, so the locked frame has
                // fully faded by then. A single step from below 0.5 to 1 or beyond takes this
                // branch, and the animation ends on the next call.
                if ((chamberUnlockedIteration < 0.5f) && (newIteration >= 0.5f))
                {
                    chamberUnlockedIteration = newIteration;
                    prevInnerFrame = null;
                }
                else if (newIteration >= 1.0f)
                {
                    chamberUnlockedIteration = 0.0f;
                }
                else
                {
                    chamberUnlockedIteration = newIteration;
                }
            }
        }
        else if (chamberFinishedIteration != 0.0f)
        {
            if (chamberFinishedIteration < 0)
            {
                chamberFinishedIteration = M.MIN(chamberFinishedIteration + inDeltaIteration, 0.0f);
                if (chamberFinishedIteration == 0.0f)
                {
                    if (isSpecial)
                    {
                        // A special chamber that finished its chapter goes on to the
                        // flash-progress phase. Any other special finish spawns the completion
                        // burst at once, and the animation ends.
                        if (justFinished == 2)
                        {
                            chamberFinishedIteration = 0.001f;
                        }
                        else
                        {
                            chamberEmitterInst = ParticleSystem.sharedParticleSystem().addEmitterInstWithEmitter(page().menuTexture.emitters.get(4), 0, Util.FloatPointZeroNew(), true, true);
                            page().gameData.sounds.soundForKey("Menu-CampaignSub-CompleteLevel-Button").setNeedsPlaying(true);
                        }
                    }
                    else
                    {
                        if (justFinished == 2)
                        {
                            if (chamberGroupIndex != -1)
                            {
                                LevelGroupProgress levelGroupProgress = page().profile.levelGroupProgressOfGameModeWithGroupIndex(Enums.GameMode.gmCampaign, page().gameData.campaignSelectedDifficulty, chamberGroupIndex);
                                if (levelGroupProgress.levelIndex == levelGroupProgress.levelCount)
                                {
                                    NSArray<CampaignMenuChamber> chamberGroup = page().chamberGroups.get(chamberGroupIndex);
                                    for (CampaignMenuChamber chamber : chamberGroup)
                                    {
                                        // The group regains its grayscale done look that was
                                        // cleared in chamberFinishedFirstTime.
                                        chamber.wasUnlocked = true;
                                    }
                                }
                            }

                        }
                        prevRewardFrame = null;
                        prevStatusFrame = null;
                        chamberEmitterInst = ParticleSystem.sharedParticleSystem().addEmitterInstWithEmitter(page().menuTexture.emitters.get(4), 0, Util.FloatPointZeroNew(), true, true);
                        page().gameData.sounds.soundForKey("Menu-CampaignSub-CompleteLevel-Button").setNeedsPlaying(true);
                        // After a chapter finish, the progress phase continues only to pulse the
                        // checkpoint emitter or to show a claimable reward. Otherwise the
                        // iteration stays zero and the animation is over.
                        if ((justFinished == 2) && (checkpoints[0] || checkpoints[1] || checkpoints[2] || checkpoints[3]))
                        {
                            page().checkpointEmitterInst2.setActive(true);
                            chamberFinishedIteration = 0.001f;
                            page().gameData.sounds.soundForKey("Menu-CampaignSub-CompleteLevel-Checkpoint").setNeedsPlaying(true);
                        }
                        else if ((justFinished == 2) && (rewardState == 2))
                        {
                            chamberFinishedIteration = 0.001f;
                        }

                    }
                }
            }
            else
            {
                // The finish progress phase advances by the raw delta, not scaled by
                // iterationSpeed.
                chamberFinishedIteration = chamberFinishedIteration + inDeltaIteration;
                if (!isSpecial && (justFinished == 2) && (checkpoints[0] || checkpoints[1] || checkpoints[2] || checkpoints[3]))
                {
                    // The pulse follows the cosine of (t − 0.4) × 5π/6, with t capped at 1. At t =
                    // 0 it gives 0.5, so the area scale is 2. At t = 0.4 it peaks at 1, giving an
                    // area scale of 3. At t = 1 it gives cos(π/2) = 0, returning to 1.
                    float sizeScale = M.cosf((M.MIN(chamberFinishedIteration, 1.0f) - 0.4f) * 3.1415927f * 5.0f / 6.0f);
                    page().checkpointEmitterInst2.emissionAreaScale.set(1.0f + sizeScale * 2.0f, 1.0f);
                    page().checkpointEmitterInst2.setEmissionIntensity(1.0f + sizeScale * 2.0f);
                    page().checkpointEmitterInst2.setIntensity(1.0f + sizeScale * 0.5f);
                }
                if (chamberFinishedIteration >= 1.0f)
                {
                    chamberFinishedIteration = 0.0f;
                    if (isSpecial)
                    {
                        if (justFinished == 2)
                        {
                            prevStatusFrame = null;
                            // The completion burst for a special chapter is delayed until its
                            // flash is over.
                            chamberEmitterInst = ParticleSystem.sharedParticleSystem().addEmitterInstWithEmitter(page().menuTexture.emitters.get(4), 0, Util.FloatPointZeroPool(), true, true);
                            page().gameData.sounds.soundForKey("Menu-CampaignSub-CompleteLevel-Button").setNeedsPlaying(true);
                        }
                    }
                }
            }
        }
        else if (chamberFailedIteration != 0.0f)
        {
            if (chamberFailedIteration < 0)
            {
                chamberFailedIteration = M.MIN(chamberFailedIteration + inDeltaIteration, 0.0f);
                if (chamberFailedIteration == 0.0f)
                {
                    // An unlocked chamber only swaps its status icon with a burst. A locked
                    // chamber goes on to a progress phase that fades its thumbnail out, with the
                    // lose emitter and sound.
                    if (isUnlocked)
                    {
                        prevStatusFrame = null;
                        chamberEmitterInst = ParticleSystem.sharedParticleSystem().addEmitterInstWithEmitter(page().menuTexture.emitters.get(4), 0, Util.FloatPointZeroPool(), true, true);
                        page().gameData.sounds.soundForKey("Menu-CampaignSub-CompleteLevel-Button").setNeedsPlaying(true);
                    }
                    else
                    {
                        chamberFailedIteration = 0.001f;
                        chamberEmitterInst = ParticleSystem.sharedParticleSystem().addEmitterInstWithEmitter(page().menuTexture.emitters.get(1), 0, Util.FloatPointZeroPool(), true, true);
                        page().gameData.sounds.soundForKey("Menu-CampaignSub-LooseLevel").setNeedsPlaying(true);
                    }
                }
            }
            else if (chamberFailedIteration > 0)
            {
                float newIteration = chamberFailedIteration + inDeltaIteration / iterationSpeed;
                if (newIteration >= 1.0f)
                {
                    chamberFailedIteration = 0.0f;
                    prevInnerFrame = null;
                    prevStatusFrame = null;
                }
                else
                {
                    chamberFailedIteration = newIteration;
                }
            }
        }

        return (chamberUnlockedIteration != 0.0f) || (chamberFinishedIteration != 0.0f) || (chamberFailedIteration != 0.0f);
    }

    private static GLKMatrix4 opM2 = new GLKMatrix4();
    @Override
    public void drawWithMatrix(GLKMatrix4 inModelViewMatrix)
    {
        // Every frame drawn below is positioned relative to op1M, the model-view matrix moved to
        // this chamber's position.
        GLKMatrix4 op1M = glUtil.bind2DMatrix(GLUtil.GLKMatrix4Translate2(opM, inModelViewMatrix, position));

        float sizeScale = 0.0f;
        float fadeScale = 1.0f;
        if ((chamberFinishedIteration != 0.0f) && (isSpecial) && (justFinished == 2))
        {
            // This drives the flash for a special chamber finishing its chapter, 2·sin((t + 0.2) /
            // 1.2 · π). During the delay, t counts as 0, giving 1. At t = 0.4 it peaks at 2, and
            // at t = 1 it reaches 0.
            sizeScale = 2.0f * M.sinf((M.MAX(chamberFinishedIteration, 0.0f) + 0.2f) / 1.2f * 3.1415927f);
        }
        if ((chamberFinishedIteration != 0.0f) && (isSpecial) && (justFinished == 2))
        {
            // The chamber body stays hidden during the delay and until t passes 0.8, then fades in
            // as the flash shrinks. For example, at t = 0.9 the size scale is about 0.52, so the
            // fade is about 0.48.
            fadeScale = (chamberFinishedIteration > 0.8f) ? M.MAX(1.0f - sizeScale, 0.0f) : 0.0f;
        }

        if ((fadeScale > 0.0f) && (fadeScale < 1.0f))
        {
            glUtil.bindFloatColor(page().globalTint, fadeScale);
        }

        if (fadeScale > 0)
        {

            Frame mainFrame = frameGroup.frames.get(frameOffset);
            mainFrame.draw();
            for (int i = 0; i < 4; i++)
            {
                if (entrances[i])
                {
                    // Frames frameOffset+1 through frameOffset+4 hold the entrance overlay for
                    // sides 0 to 3.
                    mainFrame = frameGroup.frames.get(frameOffset + i + 1);
                    mainFrame.draw();
                }
            }
            if (wasUnlocked)
            {
                // The grayscale program draws only the inner frame. The matrix is bound again
                // because the program has just changed.
                glUtil.bindProgram(Core.PROGRAM_TEXTURE_GRAYSCALE);
                glUtil.bind2DMatrix(op1M);
                glUtil.bindFloatColor(P.FloatColorMul_P(isTouched != 0 ? P.FloatColorMul_P(doneTint, Core.glowColor, Util.ColorMixType.cmKeep) : doneTint, page().globalTint, Util.ColorMixType.cmKeep));
                if (innerFrame != null)
                    innerFrame.draw();
                glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
            }
            else if (isTouched == 1)
            {
                glUtil.bindFloatColor(P.FloatColorMul_P(Core.glowColor, page().globalTint, Util.ColorMixType.cmKeep));
                if (innerFrame != null)
                    innerFrame.draw();
                glUtil.bindFloatColor(page().globalTint);
            }
            else if (prevInnerFrame != null)
            {
                float arg1;
                if (chamberUnlockedIteration != 0.0f)
                {
                    // During an unlock, the new inner frame's weight rises as sin over the first
                    // half of progress, reaching full at t = 0.5. During a failure it rises as 1 −
                    // cos(t·π/2).
                    arg1 = M.sinf(Util.normalizedInterval(chamberUnlockedIteration, 0.0f, 0.5f) * 1.5707964f);
                }
                else
                {
                    arg1 = 1.0f - M.cosf(M.MAX(chamberFailedIteration, 0.0f) * 1.5707964f);
                }
                glUtil.bindFloatColor(page().globalTint, arg1);
                if (chamberFailedIteration != 0.0f)
                {
                    // A failing chamber's locked frame shrinks from 1.5× to 1× as it fades in.
                    glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2(P.M4_bind1, op1M, 1.5f - arg1 * 0.5f));
                    if (innerFrame != null)
                        innerFrame.draw();
                    glUtil.bind2DMatrix(op1M);
                }
                else
                {
                    innerFrame.draw();
                }
                // The previous frame is drawn on top with the complementary alpha, which makes the
                // cross-fade.
                glUtil.bindFloatColor(page().globalTint, 1.0f - arg1);

                prevInnerFrame.draw();
                glUtil.bindFloatColor(page().globalTint);

            }
            else
            {
                if (innerFrame != null)
                    innerFrame.draw();
            }
        }

        if (sizeScale != 0)
        {

            // The flash frame stays fully opaque for the first half, then follows the shrinking
            // size scale. The additive pass peaks at 0.75 alpha when the size scale is 2.
            glUtil.bindFloatColor(page().globalTint, chamberFinishedIteration < 0.5f ? 1.0f : M.MIN(sizeScale, 1.0f));
            Frame flashFrame = frameGroup.frames.get(5);
            flashFrame.draw();
            glUtil.bindFloatColor(page().globalTint, (sizeScale - 1.0f) * 0.75f);
            flashFrame.drawUsingAdd();
            glUtil.bindFloatColor(page().globalTint, chamberFinishedIteration < 0.5f ? 1.0f : M.MIN(sizeScale, 1.0f));
            for (int i = 0; i < 4; i++)
            {
                if (entrances[i])
                {
                    Frame envelopeFrame = frameGroup.frames.get(6 + i);
                    envelopeFrame.draw();
                }
            }
            glUtil.bindFloatColor(page().globalTint);
        }

        for (int i = 0; i < 4; i++)
        {
            if (checkpoints[i])
            {
                glUtil.bind2DMatrix(GLUtil.GLKMatrix4Translate2(tmpBindM4, op1M, Core.campaignChamberCheckpointOffsets[i]));
                // Sides 0 and 2 use checkpoint frame 12, and sides 1 and 3 use frame 13, each
                // placed at the side's offset from Core.
                Frame checkpointFrame = frameGroup.frames.get(12 + (i % 2));
                checkpointFrame.draw();
            }
        }

        if (rewardFrame != null)
        {
            // A claimable reward pulses with the page's alert scale. It does not pulse while an
            // unlock delay hides the status, or while the old reward frame is still showing.
            if ((rewardState == 2) && (justUnlocked >= 0) && (prevRewardFrame == null))
            {
                glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate(P.M4_bind1, op1M, 95.0f, -128.0f, 0.0f), page().alertScale));
            }
            else
            {
                glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, op1M, 95.0f, -128.0f, 0.0f));
            }
            // A touch value of 2 highlights only the reward icon, while 1 highlights the chamber
            // body and status panel.
            if (isTouched == 2)
            {
                glUtil.bindFloatColor(P.FloatColorMul_P(Core.glowColor, page().globalTint, Util.ColorMixType.cmKeep));
                rewardFrame.draw();
                glUtil.bindFloatColor(page().globalTint);
            }
            else
            {
                if (prevRewardFrame != null)
                {
                    prevRewardFrame.draw();
                }
                else
                {
                    rewardFrame.draw();
                }
            }
        }

        if (statusFrame != null)
        {
            // The whole status block is skipped while an unlock delay is pending.
            if (justUnlocked >= 0)
            {
                if ((justUnlocked & 1) != 0)
                {
                    if (!page().unlockEmitterInst1.active() && (page().unlockEmitterInst1.particleCount() == 0))
                    {
                        justUnlocked = (justUnlocked & ~1);
                    }
                    else
                    {
                        page().unlockEmitterInst1.drawWithMatrix(op1M, page().globalTint);
                    }
                }
                if ((justUnlocked & 2) != 0)
                {
                    if (!page().unlockEmitterInst2.active() && (page().unlockEmitterInst2.particleCount() == 0))
                    {
                        justUnlocked = (justUnlocked & ~2);
                    }
                    else
                    {
                        page().unlockEmitterInst2.drawWithMatrix(op1M, page().globalTint);
                    }
                }

                GLKMatrix4 statusTextBaseMatrix = GLKit.GLKMatrix4Translate(tmp1M4, op1M, -95.0f, 139.0f, 0.0f);

                FloatColor fadedPanelColor = P.FC.next();
                // The status alpha rises as 1 − cos over the second half of an unlock, so it
                // appears after the inner frame has cross-faded. It falls as 1 − sin during a
                // failure, and is 1 otherwise.
                FloatColor fadedColor = GLUtil.fadeFloatColor(fadedPanelColor, page().globalTint,
                        (chamberUnlockedIteration != 0.0f) ? (1.0f - M.cosf(Util.normalizedInterval(chamberUnlockedIteration, 0.5f, 1.0f) * 1.5707964f)) :
                                ((chamberFailedIteration != 0.0f) ? (1.0f - M.sinf(M.MAX(chamberFailedIteration, 0.0f) * 1.5707964f)) : 1.0f));

                // The status panel and its indicators are hidden for the whole failure animation.
                if ((statusPanelFrame != null) && (chamberFailedIteration == 0.0f))
                {
                    FloatColor touchPanelColor;
                    if (isTouched == 1)
                    {
                        touchPanelColor = Util.FloatColorMul(P.FC.next(), fadedColor, Core.glowColor, Util.ColorMixType.cmKeep);
                    }
                    else
                    {
                        touchPanelColor = fadedColor;
                    }

                    if (actionBarUseFrame != null)
                    {
                        GLKMatrix4 activityIndicatorBaseMatrix = GLKit.GLKMatrix4Translate(P.M4.next(), op1M, 80.0f, 169.0f, 0.0f);

                        glUtil.bindFloatColor(touchPanelColor);
                        glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2(P.M4_bind1, activityIndicatorBaseMatrix, 0.45f));
                        statusPanelFrame.draw();
                        for (int i = 0; i < actionBarUseCount; i++)
                        {
                            // Action-bar icons are spaced 10 units apart, starting 20 units left
                            // of the indicator centre.
                            GLKMatrix4 aiXMatrix = GLKit.GLKMatrix4Translate(P.M4_bind1, activityIndicatorBaseMatrix, (i - 2) * 10f, 0f, 0f);
                            glUtil.bind2DMatrix(aiXMatrix);
                            actionBarUseFrame.draw();
                        }
                    }

                    if (ballFrame == null)
                    {
                        glUtil.bindFloatColor(fadedColor);
                        glUtil.bind2DMatrix(statusTextBaseMatrix);
                        statusPanelFrame.draw();
                        // Without a ball row, the panel carries the status text, right-aligned at
                        // 146 units from the status anchor.
                        page().menuTexture.fonts.get(0).drawText(statusText, Util.FloatPointMake(P.FP_fontDraw_1, 146f, -2f), 0.8f, Util.HorzAlignment.haRight, Util.VertAlignment.vaCenter, 0, statusTextBaseMatrix);
                        if (isTouched == 1)
                        {
                            // Rebinding the touch colour here lets the status frame below glow
                            // along with the panel, just as it does after the ball branch.
                            glUtil.bindFloatColor(touchPanelColor);
                        }
                    }
                    else
                    {
                        GLKMatrix4 ballIndicatorBaseMatrix = GLKit.GLKMatrix4Translate(tmp2M4, op1M, 80.0f, 139.0f, 0.0f);


                        glUtil.bindFloatColor(touchPanelColor);
                        glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2(tmpBindM4, ballIndicatorBaseMatrix, 0.6f));
                        statusPanelFrame.draw();
                        for (int i = 0; i < ballCount; i++)
                        {
                            // Balls are spaced 27 units apart, starting 27 units left of the ball
                            // indicator centre.
                            GLKMatrix4 aiXMatrix = GLKit.GLKMatrix4Translate(tmpBindM4, ballIndicatorBaseMatrix, (i - 1) * 27f, 0f, 0f);
                            glUtil.bind2DMatrix(aiXMatrix);
                            ballFrame.draw();
                        }
                    }
                }
                else
                {
                    glUtil.bindFloatColor(fadedColor);
                }
                glUtil.bind2DMatrix(statusTextBaseMatrix);
                // The old status frame is shown in place of the new one until the animation that
                // set it drops it.
                if (prevStatusFrame != null)
                {
                    prevStatusFrame.draw();
                }
                else
                {
                    statusFrame.draw();
                }
                glUtil.bindFloatColor(page().globalTint);
            }
        }
    }

    /**
     * Each checkpoint has two emitter positions. The row is chosen by side parity: sides 0 and 2
     * use the vertical pair, and sides 1 and 3 use the horizontal pair.
     */
    static final FloatPoint checkpointEmitterOffsets[][] = new FloatPoint[][]
            {
                    new FloatPoint[] {new FloatPoint(0.0f, -79.0f), new FloatPoint(0.0f, +27.0f)},
                    new FloatPoint[] {new FloatPoint(-53.0f, -26.0f), new FloatPoint(+53.0f, -26.0f)},
            };

    private static GLKMatrix4 opM3 = new GLKMatrix4();
    public void drawEffectsWithMatrix(GLKMatrix4 inModelViewMatrix)
    {
        GLKMatrix4 op1M = GLUtil.GLKMatrix4Translate2(opM, inModelViewMatrix, position);
        // During a chapter finish, the checkpoint emitter that iterateByDelta pulses is drawn in
        // place of the steady one.
        EmitterInst checkpointEmitter = justFinished == 2 ? page().checkpointEmitterInst2 : page().checkpointEmitterInst1;
        for (int j = 0; j < 4; j++)
        {
            if (checkpointsActive[j])
            {
                for (int i = 0; i < 2; i++)
                {
                    checkpointEmitter.drawWithMatrix(GLKit.GLKMatrix4Translate(opM2, op1M, Core.campaignChamberCheckpointOffsets[j].x + checkpointEmitterOffsets[j % 2][i].x, Core.campaignChamberCheckpointOffsets[j].y + checkpointEmitterOffsets[j % 2][i].y, 0.0f), page().globalTint);
                }
            }
        }

        // Effects run when the status block is visible with no old status frame pending, or when a
        // chamber with no status frame still has a burst emitter.
        if (((statusFrame != null) && (justUnlocked >= 0) && (prevStatusFrame == null)) || ((statusFrame == null) && (chamberEmitterInst != null)))
        {
            if (isHighlighted && (statusFrame != null))
            {
                FloatColor fadedColor = GLUtil.fadeFloatColor(P.FC.next(), page().globalTint,
                        (chamberUnlockedIteration != 0.0f) ? (1.0f - M.cosf(Util.normalizedInterval(chamberUnlockedIteration, 0.5f, 1.0f) * 1.5707964f)) : 1.0f);
                // The activity emitters sit at the status anchor and, when balls are shown, at the
                // ball indicator.
                page().activityIndicatorEmitterInst1.drawWithMatrix(GLKit.GLKMatrix4Translate(opM3, op1M, -95.0f, 139.0f, 0.0f), fadedColor);
                if (ballFrame != null)
                    page().activityIndicatorEmitterInst2.drawWithMatrix(GLKit.GLKMatrix4Translate(opM3, op1M, 80.0f, 139.0f, 0.0f), fadedColor);
            }

            if (chamberEmitterInst != null)
            {
                // A finished burst is removed from the shared particle system and released here,
                // so a later animation can spawn a new one.
                if (!chamberEmitterInst.active() && (chamberEmitterInst.particleCount() == 0))
                {
                    ParticleSystem.sharedParticleSystem().removeEmitterInst(chamberEmitterInst);
                    chamberEmitterInst = null;
                }
                else
                {
                    chamberEmitterInst.drawWithMatrix(GLKit.GLKMatrix4Translate(opM3, op1M, -95.0f, 139.0f, 0.0f), page().globalTint);
                    // A chapter finish with a claimable reward repeats the burst at the reward
                    // icon's position.
                    if ((justFinished == 2) && (rewardState == 2))
                        chamberEmitterInst.drawWithMatrix(GLKit.GLKMatrix4Translate(opM3, op1M, 95.0f, -128.0f, 0.0f), page().globalTint);
                }
            }
        }
    }

    public FrameGroup frameGroup;
    public GLUtil glUtil;
    public NSMutableArray<CampaignMenuChamber> subChambers;
    public int totalSubChamberCount;
    /**
     * These side arrays are indexed 0 to 3 as left, lower y, right and higher y. Entrances and
     * checkpoints are set in postLoad, and checkpointsActive in rebuildFrames.
     */
    public boolean[] entrances;
    public boolean[] checkpoints;
    public boolean[] checkpointsActive;

    public Frame innerFrame;
    public Frame rewardFrame;
    public Frame statusPanelFrame;
    public Frame statusFrame;
    public Frame ballFrame;
    public Frame actionBarUseFrame;

    public int ballCount;
    public int actionBarUseCount;
    public String statusText;
    public boolean isPlayable;
    public boolean isHighlighted;

    /**
     * This is -1 while an unlock delay hides the status block. Otherwise it is a bitmask of the
     * unlock emitters still being drawn, and 0 when none are.
     */
    public int justUnlocked;
    public int justFinished;
    public int justFailed;

    public int rewardState;

    /**
     * The previous frames, while non-null, are drawn in place of or blended with the current ones
     * until the running animation drops them.
     */
    public Frame prevInnerFrame;
    public Frame prevStatusFrame;
    public Frame prevRewardFrame;
    public int frameOffset;

    /**
     * A value of 1 highlights the chamber body and status panel, and 2 highlights the reward icon.
     */
    public int isTouched;

    public boolean isMainPage;
    public boolean isUnlocked;
    public boolean wasUnlocked;
    private int chamberIndex;
    public boolean isSpecial;
    /**
     * For each iteration, below zero is a delay, above zero is progress toward 1, and zero means
     * idle, as driven by iterateByDelta.
     */
    public float chamberUnlockedIteration;
    public float chamberFinishedIteration;
    public float chamberFailedIteration;
    public int chamberGroupIndex;
    public EmitterInst chamberEmitterInst;
    /**
     * This is the chamber whose progress unlocks this one, or this chamber itself for the first.
     * rebuildFrames reads it without a null check.
     */
    public CampaignMenuChamber prevChamber;

    public CampaignMenuChamber()
    {
        super();
        // The side arrays are allocated here with four entries each, before initWithTemplate and
        // postLoad fill them.
        entrances = new boolean[4];
        checkpoints = new boolean[4];
        checkpointsActive = new boolean[4];
    }


}
