/*
 * Models one chamber tile on a tombs menu page: it finds which chambers it connects to, chooses
 * frames from its frame group from saved progress, plays short state-change animations, and draws
 * itself with its particle effects. postLoad sorts the touching objects by direction and walks the
 * path pieces between chambers; setChamberIndex fixes the index and group, after which
 * rebuildFrames turns profile or page data into flags and frames. Each event method sets a
 * negative timer that counts up as a delay; iterateByDelta fires sounds and emitters when the
 * timer reaches zero, then runs a positive phase up to 1. The two draw methods read the prev*
 * frames and timer values to cross-fade old and new visuals, using static scratch matrices shared
 * by every chamber.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvitro.games.Enums;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.faextension.FIRAnalyticsDebugger;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSString;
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

import java.util.Locale;

/**
 * A chamber either stands for a whole tombs menu page (on page 0) or for a single level (on any
 * other page), and most members branch on isMainPage.
 */
public class TombsMenuChamber extends TombsMenuElement
{
    /**
     * True when the owning page has pageIndex 0; such chambers read their state from
     * gameData.tombsMenuPages rather than from level statistics.
     */
    public boolean isMainPage;
    public GLUtil glUtil;
    public Enums.LevelChallengeType challengeType = Enums.LevelChallengeType.getItem(0);
    /**
     * Chamber index reached through each direction (0 left, 1 up, 2 right, 3 down), or -1 when
     * nothing is connected or the far end was not resolved.
     */
    public int[] neighbours;
    /**
     * True for each direction with any connected object; drawn as frames 1 to 4.
     */
    public boolean[] entrances;
    /**
     * Set only on the last chamber of a group, for directions that lead to a higher chamber index.
     */
    public boolean[] checkpoints;
    /**
     * Checkpoints whose chamber counts as finished; only these get checkpoint emitters in
     * drawEffectsWithMatrix.
     */
    public boolean[] checkpointsActive;
    /**
     * Path elements between prevChamber and this chamber, reversed from the walk order so that
     * they run from prevChamber toward this one; hidden while locked and faded in on unlock.
     */
    public NSArray<TombsMenuElement> pathFromPrevChamber;
    /**
     * Chamber whose progress unlocks this one; when it is this chamber itself, the chamber counts
     * as always unlocked.
     */
    public TombsMenuChamber prevChamber;
    public FrameGroup frameGroup;
    public Frame outerFrame;
    /**
     * Each prev* frame holds the look from before a state change; while it is non-null it is drawn
     * instead of, or faded against, the current frame, and it is cleared when the animation ends.
     */
    public Frame prevOuterFrame;
    public Frame innerFrame;
    public Frame prevInnerFrame;
    public Frame overlayFrame;
    /**
     * Taken once from a pooled colour and later overwritten in place with set(), never reassigned.
     */
    public FloatColor overlayTint;
    public float overlayRotation;
    public Frame rewardFrame;
    public Frame prevRewardFrame;
    public Frame statusPanelFrame;
    public Frame statusFrame;
    public Frame prevStatusFrame;
    public Frame ballFrame;
    public int ballCount;
    public Frame actionBarUseFrame;
    public int actionBarUseCount;
    public Frame challengeFrame;
    public String statusText;

    /**
     * 0 means not touched, 1 glows the inner and status frames, 2 glows the reward frame; any
     * nonzero value also brightens the finished-level tint.
     */
    public int isTouched;
    public boolean isUnlocked;
    /**
     * Stays -1 until setChamberIndex runs.
     */
    private int chamberIndex;
    /**
     * Level chambers only: finished, and either special or part of a completed group; such
     * chambers draw their thumbnail in grayscale with doneTint.
     */
    public boolean wasUnlocked;
    public boolean isPlayable;
    public boolean isHighlighted;
    /**
     * -1 on level pages; on the main page 0 locked, 1 unlocked, 2 finished with level value 2, 3
     * reward claimed.
     */
    public int rewardState;
    public boolean isPurchased;
    public boolean isSpecial;
    public int chamberGroupIndex;

    /**
     * Animation timers: a negative value is a delay counting up to zero, the step at zero fires
     * effects, and a value set to 0.001 starts a positive phase that ends at 1; zero means idle.
     */
    public float chamberPurchasedIteration;
    public float chamberUnlockedIteration;
    public float chamberFinishedIteration;
    public float chamberFailedIteration;

    /**
     * -1 while an unlock is pending, which hides the status area; at the reveal it becomes 3, and
     * bits 1 and 2 each track one unlock emitter and are cleared once that emitter has finished.
     */
    public int justUnlocked;
    /**
     * 1 for a normal finish, 2 when the finish was flagged instant; several branches use 2 to pick
     * the checkpoint and reward effects.
     */
    public int justFinished;
    public int justFailed;

    /**
     * One-shot burst added to the shared particle system; drawEffectsWithMatrix removes it once it
     * is inactive and has no particles left.
     */
    EmitterInst chamberEmitterInst;

    /**
     * Components above 1 brighten the grayscale thumbnail of finished levels; the 0.25 alpha keeps
     * it faint.
     */
    static final FloatColor doneTint = new FloatColor(1f,1.25f,0.7f, 0.25f);

    /**
     * tmp1M4 holds the model matrix for a whole draw call, so derived transforms use tmp2M4,
     * tmp3M4 or pooled P matrices.
     */
    static GLKMatrix4 tmp1M4 = new GLKMatrix4();
    static GLKMatrix4 tmp2M4 = new GLKMatrix4();
    static GLKMatrix4 tmp3M4 = new GLKMatrix4();

    /**
     * Two emitter positions added to each checkpoint offset, chosen by dir & 1: directions 0 and 2
     * use row 0 and stack vertically, while 1 and 3 use row 1 and sit side by side. Example: dir 2
     * puts emitters 79 above and 27 below the checkpoint.
     */
    static final FloatPoint[][] checkpointEmitterOffsets = F.fillFloatPointArray2D(2, 2, true, new float[][][]{
            {
                    {0,-79},
                    {0,27},
            },
    {
            {-53,-26},
            {53,-26},
    },
    });

    
    /**
     * Each array has one slot per direction, indexed like neighbours.
     */
    public TombsMenuChamber()
    {
        neighbours = new int[4];
        entrances = new boolean[4];
        checkpoints = new boolean[4];
        checkpointsActive = new boolean[4];
        overlayTint = P.floatColorPWP.next();
    }

    /**
     * glUtil is cached from the page here; both indexes stay -1 until setChamberIndex runs.
     */
    @Override
    public TombsMenuChamber initWithTemplate(SceneObjectTemplate template, Scene scene)
    {
        super.initWithTemplate(template, scene);
        glUtil = page().glUtil;
        chamberIndex = -1;
        chamberGroupIndex = -1;
        return this;
    }

    /**
     * Must run after the indexes and prevChamber are set, because neighbour lookup and path
     * capture read them.
     */
    @Override
    public void postLoad()
    {
        isMainPage = page().pageIndex == 0;
        // On a level page, true only for the last chamber in its group's list; only such chambers
        // resolve neighbours and get checkpoints.
        boolean isEndChamber = ! isMainPage && chamberGroupIndex != -1 && this == page().chamberGroups.get(chamberGroupIndex).lastObject();
        for(int dir = 0;dir < 4;++dir)
        {
            neighbours[dir] = -1;
            entrances[dir] = false;
            checkpoints[dir] = false;
        }
        // Only the main page records paths, so tmpPath is null elsewhere and endChamberOfObject
        // skips recording.
        NSMutableArray tmpPath = isMainPage ? new NSMutableArray<>().init() : null;
        for(SceneObject o : allObjectNeighbours())
        {
            int dir = -1;
            
            // 0 = left, 1 = up, 2 = right, 3 = down
            if(o.position.x < position.x && M.fabsf(o.position.y - position.y) < M.fabsf(o.position.x - position.x))
            {
                dir = 0;
            }
            else if(M.fabsf(o.position.x - position.x) < M.fabsf(o.position.y - position.y) && o.position.y < position.y)
            {
                dir = 1;
            }
            else if(o.position.x > position.x && M.fabsf(o.position.y - position.y) < M.fabsf(o.position.x - position.x))
            {
                dir = 2;
            }
            else if(M.fabsf(o.position.x - position.x) < M.fabsf(o.position.y - position.y) && o.position.y > position.y)
            {
                dir = 3;
            }
            
            if(dir != -1)
            {
                // Chambers that are neither on the main page nor end chambers still mark
                // entrances, but their neighbours stay -1.
                TombsMenuChamber endChamber = isMainPage || isEndChamber ? endChamberOfObject(o, this, tmpPath) : null;
                neighbours[dir] = endChamber != null ? endChamber.chamberIndex : -1;
                entrances[dir] = true;
                // Example: end chamber 11 linked to chamber 12 gets a checkpoint on that side, but
                // not on the side leading back to 10.
                checkpoints[dir] = isEndChamber && neighbours[dir] > chamberIndex;
                // tmpPath is cleared at the start of every endChamberOfObject call, so the path to
                // prevChamber is copied here, before the next neighbour is walked.
                if(isMainPage && endChamber == prevChamber)
                {
                    pathFromPrevChamber = tmpPath.reverseObjectEnumerator().allObjects();
                }
            }
        }
        // rebuildFrames returns early until this is set.
        frameGroup = objectTemplate.frameGroupBundle.frameGroups.get(0);
    }

    /**
     * Walks a chain of path pieces from current, each step moving to the first neighbour other
     * than the object it came from, and stops at the first TombsMenuChamber. When tmpPath is
     * given, it receives every non-chamber piece visited, in walk order.
     */
    public TombsMenuChamber endChamberOfObject(SceneObject current, SceneObject prev, NSMutableArray tmpPath)
    {
        if(tmpPath != null) tmpPath.removeAllObjects();
        while( ! (current instanceof TombsMenuChamber))
        {
            if(tmpPath != null) tmpPath.addObject(current);
            for(SceneObject o : current.allObjectNeighbours())
            {
                if(o != prev)
                {
                    prev = current;
                    current = o;
                    break;
                }
            }
        }
        return (TombsMenuChamber)current;
    }
    
    public void setChamberIndex(int idx)
    {
        chamberIndex = idx;
        // Level pages take the group from the level statistics; on the main page the group stays
        // -1.
        chamberGroupIndex = page().pageIndex > 0 ? page().profile.levelStatisticsOfGameMode(Enums.GameMode.gmTombs, 0, chamberIndex).levelGroupIndex : -1;
    }

    /**
     * Derives every flag and frame from current progress; called on setup and again when a
     * purchase animation reaches zero.
     */
    public void rebuildFrames()
    {
        if(frameGroup == null) return;
        TombsMenuPage menuPage = isMainPage ? page().gameData.tombsMenuPages.get(chamberIndex) : null;
        LevelStatistics statistics = ! isMainPage ? page().profile.levelStatisticsOfGameMode(Enums.GameMode.gmTombs, 0, chamberIndex) : null;
        LevelGroupProgress progress = chamberGroupIndex != -1 ? page().profile.levelGroupProgressOfGameModeWithGroupIndex(Enums.GameMode.gmTombs, 0, chamberGroupIndex) : null;
        int levelIndex = ! isMainPage && ! isSpecial ? page().chamberGroups.get(chamberGroupIndex).indexOfObject(this) : -1;
        // On level pages, 1 when played and either special or below the group's reached index.
        // Example: progress.levelIndex 3 makes group positions 0 to 2 finished once played, but
        // not position 3. The main page uses the page's isFinished value, where 2 is a further
        // state.
        int levelFinished = isMainPage ? menuPage.isFinished() : statistics.timesPlayed > 0 && (isSpecial || levelIndex < progress.levelIndex) ? 1 : 0;
        for(int dir = 0;dir < 4;++dir)
        {
            checkpointsActive[dir] = checkpoints[dir] && levelFinished != 0;
        }
        // On the main page, unlocked once the previous page is finished; on a level page, once
        // prevChamber was played and this chamber is special or at or below the reached index.
        isUnlocked = prevChamber == this || (isMainPage ? page().gameData.tombsMenuPages.get(prevChamber.chamberIndex).isFinished() > 0  : page().profile.levelStatisticsOfGameMode(Enums.GameMode.gmTombs, 0, prevChamber.chamberIndex).timesPlayed > 0 && (isSpecial || levelIndex <= progress.levelIndex));
        isPurchased = isMainPage ? menuPage.isPurchased : false;
        // Claimed outranks a value-2 finish, which outranks merely unlocked.
        rewardState = isMainPage ? menuPage.isRewardClaimed ? 3 : levelFinished == 2 ? 2 : isUnlocked ? 1 : 0 : -1;
        wasUnlocked = ! isMainPage && levelFinished != 0 && (isSpecial || progress.levelIndex == progress.levelCount);
        // A level chamber is playable when it is special, its group is complete, or it is exactly
        // the group's current level.
        isPlayable = isUnlocked && (isMainPage ||(isSpecial || progress.levelIndex == progress.levelCount || levelIndex == progress.levelIndex));
        // Highlighting marks what to play next: a purchased main-page chamber not yet at value 2,
        // or an unfinished level.
        isHighlighted = isPlayable && ((isMainPage && isPurchased && levelFinished < 2) || ( ! isMainPage && levelFinished == 0));
        if(isMainPage)
        {
            // Path pieces follow the lock state of the chamber they lead to.
            if(prevChamber != this && pathFromPrevChamber != null)
            {
                for(TombsMenuElement e : pathFromPrevChamber)
                {
                    e.hidden = ! isUnlocked;
                }
            }
            outerFrame = frameGroup.frames.get(isUnlocked ? (isPurchased ? 13 : 0) : 5);
            innerFrame = isUnlocked ? frameGroup.frames.get(isPurchased ? 11 : 10) : null;
            overlayFrame = isUnlocked ? frameGroup.frames.get(14) : null;
            overlayTint.set(properties.floatColorForKey("OverlayTint"));
            // The property counts quarter turns, since 1.5707964 is pi/2; a value of 2 gives pi
            // radians.
            overlayRotation = properties.floatForKey("OverlayRotation") * 1.5707964F;
            rewardFrame = Util.inRange(rewardState, 1, 2) ? frameGroup.frames.get(rewardState == 1 ? 25 : 26) : null;
            statusPanelFrame = isUnlocked ? frameGroup.frames.get(18) : null;
            // Purchased pages show 19 plus the finish value; unpurchased ones show 24 when the
            // player has enough keys for the page and 23 otherwise.
            statusFrame = isUnlocked ? frameGroup.frames.get(isPurchased ? 19+levelFinished : (page().profile.currentKeyCount() >= menuPage.keyCount ? 24 : 23)) : null;
            // Purchased pages show progress such as "3/12"; others show the key cost.
            statusText = isUnlocked ? (isPurchased ? menuPage.progressUsingFormat("%d/%d") : String.format(Locale.US, "%d", menuPage.keyCount)) : null;
        }
        else
        {
            outerFrame = frameGroup.frames.get(isUnlocked ? 13 : 0);
            // Unlocked or finished levels show their thumbnail, indexed by chamberIndex; locked
            // ones show frame 12.
            innerFrame = isUnlocked || wasUnlocked ? page().levelThumbnailsFrameGroup.frames.get(chamberIndex) : frameGroup.frames.get(12);
            overlayFrame = challengeType != Enums.LevelChallengeType.chNone ? frameGroup.frames.get(15) : null;
            overlayTint.set(Util._opaqueWhite);
            overlayRotation = 0;
            rewardFrame = null;
            statusPanelFrame = isHighlighted ? frameGroup.frames.get(27) : null;
            // 19 for unfinished, 21 for finished and still playable, 22 for finished and not.
            statusFrame = isUnlocked ? frameGroup.frames.get(19+(levelFinished == 0 ? 0 : (isPlayable ? 2 : 3))) : null;
            // Challenge frames follow frame 30 in the order of the challenge type values.
            challengeFrame = challengeType != Enums.LevelChallengeType.chNone ? frameGroup.frames.get(30+challengeType.value) : null;
            ballFrame = isHighlighted ? frameGroup.frames.get(28) : null;
            actionBarUseFrame = isHighlighted ? frameGroup.frames.get(29) : null;
            // Counts are shown only on highlighted chambers, so they are zeroed otherwise.
            ballCount = isHighlighted ? progress.ballsLeft : 0;
            actionBarUseCount = isHighlighted ? progress.actionBarUseCount : 0;
        }
    }

    /**
     * Waits 0.35 units of delta; iterateByDelta then rebuilds frames and plays the burst.
     */
    public void chamberPurchased()
    {
        chamberPurchasedIteration = -0.35f;
    }

    public void chamberUnlocked()
    {
    	try
    	{
            // The locked frames are kept as prev frames so the reveal can fade them out halfway
            // through the positive phase.
            prevOuterFrame = isMainPage ? frameGroup.frames.get(5) : frameGroup.frames.get(0);
            prevInnerFrame = isMainPage ? null : frameGroup.frames.get(12);
            // -1 hides the status area until the reveal step sets bits for both unlock emitters.
            justUnlocked = -1;
            chamberUnlockedIteration = -1.35f;
            if(isMainPage)
            {
                // Main-page chambers and their path fade in from zero; alpha rises during the
                // first half of the positive phase.
                alpha = 0f;
                try
                {
                    if(pathFromPrevChamber == null)
                    {
                        // A missing path is logged with the chamber index, because later fading
                        // and emitter drawing walk this list.
                        FIRAnalyticsDebugger.debugAtLocation("TombsMenuChamber.chamberUnlocked", NSString.stringWithFormat("ci=%d", chamberIndex));
                    }
                }
                catch (Exception ex)
                {
                    FIRAnalyticsDebugger.debugAtLocation("TombsMenuChamber.chamberUnlocked", ex.getMessage());
                }
                
                if(pathFromPrevChamber != null)
                {
                    for(TombsMenuElement e : pathFromPrevChamber)
                    {
                        if(e != null)
                        {
                            e.alpha = 0f;
                        }
                    }
                }
            }
		}
		catch (Exception ex)
		{
            // Any failure during setup is reported to Crashlytics instead of being thrown.
            FirebaseCrashlytics.getInstance().recordException(ex);
		}
    }

    /**
     * For an instant finish, the old reward and status frames are kept so the new ones appear only
     * when the delay ends. If the group is now complete, wasUnlocked is cleared for the whole
     * group and set back when the delay reaches zero, so the grayscale look arrives with the
     * burst.
     */
    public void chamberFinishedFirstTime(int instant, boolean hasCheckpoint)
    {
        if(instant != 0 && rewardState == 2) prevRewardFrame = frameGroup.frames.get(25);
        prevStatusFrame = instant != 0 ? frameGroup.frames.get((isMainPage && hasCheckpoint) ? 20 : 19) : null;
        justFinished = instant != 0 ? 2 : 1;
        chamberFinishedIteration = -0.35f;
        if(instant != 0 && chamberGroupIndex != -1)
        {
            LevelGroupProgress groupProgress = page().profile.levelGroupProgressOfGameModeWithGroupIndex(Enums.GameMode.gmTombs, 0, chamberGroupIndex);
            if(groupProgress.levelIndex == groupProgress.levelCount)
            {
                for(TombsMenuChamber c : page().chamberGroups.get(chamberGroupIndex))
                {
                    c.wasUnlocked = false;
                }
            }
        }
    }

    /**
     * The delay grows with offset so that several failures play one after another. Example: offset
     * 0 waits 0.35, offset 2 waits 0.35 + 2.1 = 2.45. A locked chamber keeps its thumbnail as the
     * prev frame so it can shrink away.
     */
    public void chamberFailedWithOffset(int offset)
    {
        if( ! isUnlocked) prevInnerFrame = page().levelThumbnailsFrameGroup.frames.get(chamberIndex);
        prevStatusFrame = frameGroup.frames.get(offset == 0 ? 19 : 22);
        justFailed = 1;
        chamberFailedIteration = -0.35f-offset*1.05f;
    }

    /**
     * Clears the event markers; the timers are left as they are.
     */
    public void finalizeAnimation()
    {
        justUnlocked = 0;
        justFinished = 0;
        justFailed = 0;
    }

    /**
     * Advances one timer per call, in the order purchase, unlock, finish, fail, so a later event
     * waits until earlier ones are idle. It returns true while the purchase, unlock or finish
     * timer is still running.
     */
    public boolean iterateByDelta(float delta)
    {
        if(chamberPurchasedIteration != 0)
        {
            if(chamberPurchasedIteration < 0)
            {
                // Clamping to 0 makes the zero step match exactly once.
                chamberPurchasedIteration = M.MIN(chamberPurchasedIteration + delta, 0.0f);
                if(chamberPurchasedIteration == 0)
                {
                    // 0.001 keeps the timer nonzero so that the positive phase runs next.
                    chamberPurchasedIteration = 0.001f;
                    // The frames are rebuilt first, so the purchased look appears together with
                    // the burst and sound.
                    rebuildFrames();
                    chamberEmitterInst = ParticleSystem.sharedParticleSystem().addEmitterInstWithEmitter(page().menuTexture.emitters.get(4), 0, Util.FloatPointZeroPool(), true, true);
                    page().gameData.sounds.soundForKey("Menu-CampaignSub-CompleteLevel-Button").setNeedsPlaying(true);
                }
            }
            else
            {
                chamberPurchasedIteration = chamberPurchasedIteration + delta;
                if(chamberPurchasedIteration >= 1.0f)
                {
                    chamberPurchasedIteration = 0;
                }
            }
        }
        else if(chamberUnlockedIteration != 0)
        {
            if(chamberUnlockedIteration < 0)
            {
                chamberUnlockedIteration = M.MIN(chamberUnlockedIteration + delta, 0.0f);
                if(chamberUnlockedIteration == 0)
                {
                    chamberUnlockedIteration = 0.001f;
                    justUnlocked = 3;
                    page().unlockEmitterInst1.setActive(true);
                    page().unlockEmitterInst2.setActive(true);
                    page().gameData.sounds.soundForKey("Menu-CampaignSub-RevealLevel-Normal").setNeedsPlaying(true);
                }
            }
            else
            {
                float prevIteration = chamberUnlockedIteration;
                 // The positive phase lasts 0.7 units of delta. Example: at 0.25, the normalized
                 // value 0.5 gives alpha sin(pi/4), about 0.71; alpha reaches 1 at 0.5.
                 chamberUnlockedIteration +=  delta / 0.7f;
                if(isMainPage && chamberUnlockedIteration <= 0.5f)
                {
                    alpha = M.sinf(Util.normalizedInterval(chamberUnlockedIteration, 0, 0.5f) * 1.5707964f);
                    if(pathFromPrevChamber != null) for(TombsMenuElement e : pathFromPrevChamber)
                    {
                        e.alpha = alpha;
                    }
                }
                // At the midpoint the locked frames are dropped; because of the else, the timer
                // can end only on a later step.
                if(chamberUnlockedIteration >= 0.5f && prevIteration < 0.5f)
                {
                    prevOuterFrame = null;
                    prevInnerFrame = null;
                }
                else if(chamberUnlockedIteration >= 1.0f)
                {
                    chamberUnlockedIteration = 0;
                }
            }
        }
        else if(chamberFinishedIteration != 0)
        {
            if(chamberFinishedIteration < 0)
            {
                chamberFinishedIteration = M.MIN(chamberFinishedIteration + delta, 0.0f);
                if(chamberFinishedIteration == 0)
                {
                    // Restores the wasUnlocked flags cleared by chamberFinishedFirstTime, at the
                    // moment the burst plays.
                    if(justFinished == 2 && chamberGroupIndex != -1)
                    {
                        LevelGroupProgress groupProgress = page().profile.levelGroupProgressOfGameModeWithGroupIndex(Enums.GameMode.gmTombs, 0, chamberGroupIndex);
                        if(groupProgress.levelIndex == groupProgress.levelCount)
                        {
                            for(TombsMenuChamber c : page().chamberGroups.get(chamberGroupIndex))
                            {
                                c.wasUnlocked = true;
                            }
                        }
                    }
                    if(isSpecial)
                    {
                        // Only instant finishes of special chambers run a positive phase.
                        if(justFinished == 2)
                        {
                            prevStatusFrame = null;
                            chamberFinishedIteration = 0.001f;
                        }
                        chamberEmitterInst = ParticleSystem.sharedParticleSystem().addEmitterInstWithEmitter(page().menuTexture.emitters.get(4), 0, Util.FloatPointZeroNew(), true, true);
                        page().gameData.sounds.soundForKey("Menu-CampaignSub-CompleteLevel-Button").setNeedsPlaying(true);
                    }
                    else
                    {
                        prevRewardFrame = null;
                        prevStatusFrame = null;
                        chamberEmitterInst = ParticleSystem.sharedParticleSystem().addEmitterInstWithEmitter(page().menuTexture.emitters.get(4), 0, Util.FloatPointZeroNew(), true, true);
                        page().gameData.sounds.soundForKey("Menu-CampaignSub-CompleteLevel-Button").setNeedsPlaying(true);
                        // For an instant finish at a checkpoint, the shared checkpoint emitter
                        // starts and the call returns early, so the reward check below is skipped
                        // for this step.
                        if(justFinished == 2 && (checkpoints[0]||checkpoints[1]||checkpoints[2]||checkpoints[3]))
                        {
                            page().checkpointEmitterInst2.setActive(true);
                            chamberFinishedIteration = 0.001f;
                            page().gameData.sounds.soundForKey("Menu-CampaignSub-CompleteLevel-Checkpoint").setNeedsPlaying(true);
                            return chamberPurchasedIteration != 0 || chamberUnlockedIteration != 0 || chamberFinishedIteration != 0;
                        }
                        if(justFinished == 2 && rewardState == 2)
                        {
                            chamberFinishedIteration = 0.001f;
                        }
                    }
                }
            }
            else
            {
                chamberFinishedIteration += delta;
                if( ! isSpecial && justFinished == 2 && (checkpoints[0]||checkpoints[1]||checkpoints[2]||checkpoints[3]))
                {
                    // k = cos((t - 0.4) * 5pi/6), with t capped at 1, swells the checkpoint
                    // emitter and then eases it back. Example: t 0.4 gives k 1, so area and
                    // emission x3 and intensity x1.5; t 1 gives k 0, back to normal.
                    float k = M.cosf((M.MIN(chamberFinishedIteration, 1.0f)-.4f) * 3.1415927f * 5.0f / 6.0f);
                    page().checkpointEmitterInst2.emissionAreaScale.set(1 + k * 2.0f,1);
                    page().checkpointEmitterInst2.setEmissionIntensity(1 + k * 2.0f);
                    page().checkpointEmitterInst2.setIntensity(1 + k * .5f);
                }
                if(chamberFinishedIteration >= 1)
                {
                    chamberFinishedIteration = 0;
                }
            }
        }
        else if(chamberFailedIteration != 0)
        {
            if(chamberFailedIteration < 0)
            {
                chamberFailedIteration = M.MIN(chamberFailedIteration + delta, 0.0f);
                if(chamberFailedIteration == 0)
                {
                    // An unlocked chamber ends with just a burst; a locked one plays the failure
                    // emitter and then runs the positive phase that shrinks the thumbnail away.
                    if(isUnlocked)
                    {
                        prevStatusFrame = null;
                        chamberEmitterInst = ParticleSystem.sharedParticleSystem().addEmitterInstWithEmitter(page().menuTexture.emitters.get(4), 0, Util.FloatPointZeroNew(), true, true);
                        page().gameData.sounds.soundForKey("Menu-CampaignSub-CompleteLevel-Button").setNeedsPlaying(true);
                    }
                    else
                    {
                        chamberFailedIteration = 0.001f;
                        chamberEmitterInst = ParticleSystem.sharedParticleSystem().addEmitterInstWithEmitter(page().menuTexture.emitters.get(26), 0, Util.FloatPointZeroNew(), true, true);
                        page().gameData.sounds.soundForKey("Menu-CampaignSub-LooseLevel").setNeedsPlaying(true);
                    }
                }                
            }
            else if(chamberFailedIteration > 0)
            {
                // Takes 0.7 units of delta, like the unlock; at 1 both prev frames are dropped.
                chamberFailedIteration += delta / 0.7f;
                if(chamberFailedIteration >= 1)
                {
                    prevInnerFrame = null;
                    prevStatusFrame = null;
                    chamberFailedIteration = 0;
                }
            }            
        }
        else if(chamberFailedIteration != 0)
        {
            if(chamberFailedIteration < 0)
            {
                chamberFailedIteration = M.MIN(chamberFailedIteration + delta, 0.0f);
                if(chamberFailedIteration == 0)
                {
                    if(isUnlocked)
                    {
                        prevStatusFrame = null;
                        chamberEmitterInst = ParticleSystem.sharedParticleSystem().addEmitterInstWithEmitter(page().menuTexture.emitters.get(4), 0, Util.FloatPointZeroPool(), true, true);
                        page().gameData.sounds.soundForKey("Menu-CampaignSub-CompleteLevel-Button").setNeedsPlaying(true);
                    }
                    else
                    {
                        chamberFailedIteration = 0.001f;
                        chamberEmitterInst = ParticleSystem.sharedParticleSystem().addEmitterInstWithEmitter(page().menuTexture.emitters.get(26), 0, Util.FloatPointZeroPool(), true, true);
                        page().gameData.sounds.soundForKey("Menu-CampaignSub-LooseLevel").setNeedsPlaying(true);
                    }
                }                
            }
            else if(chamberFailedIteration > 0)
            {
                chamberFailedIteration += delta / 0.7f;
                if(chamberFailedIteration >= 1)
                {
                    prevInnerFrame = null;
                    prevStatusFrame = null;
                    chamberFailedIteration = 0;
                }
            }
        }
        return chamberPurchasedIteration != 0 || chamberUnlockedIteration != 0 || chamberFinishedIteration != 0;
    }

    /**
     * Draws in layers: outer frame, entrances, inner content, overlay, lock markers, checkpoints,
     * reward or challenge, status area, label.
     */
    @Override
    public void drawWithMatrix(GLKMatrix4 parentMatrix)
    {
        if(hidden) return;
        // The model matrix lives in tmp1M4 until the end of this call.
        GLKMatrix4 modelMatrix = glUtil.bind2DMatrix(GLUtil.GLKMatrix4Translate2(tmp1M4, parentMatrix, position));
        glUtil.bindFloatColor(page().globalTint, alpha);
        if(prevOuterFrame != null)
        {
            prevOuterFrame.draw();
        }
        else
        {
            outerFrame.draw();
        }
        // Locked main-page chambers show no entrances.
        if(! isMainPage || isUnlocked)
        {
            for(int dir = 0;dir < 4;++dir)
            {
            	if(entrances[dir]) frameGroup.frames.get(dir + 1).draw();
            }
        }
        if(wasUnlocked)
        {
            // Binding the grayscale program loses the matrix, so it is bound again; the tombs
            // program is restored afterwards.
            glUtil.bindProgram(Core.PROGRAM_TEXTURE_GRAYSCALE);
            glUtil.bind2DMatrix(modelMatrix);
            FloatColor c1 = isTouched != 0 ? Util.FloatColorMul(P.FC.next(), doneTint, Core.glowColor, Util.ColorMixType.cmKeep) : doneTint;
            FloatColor c2 = Util.FloatColorMul(P.FC_bind_1, c1, page().globalTint, Util.ColorMixType.cmKeep);
            glUtil.bindFloatColor(c2);
            innerFrame.draw();
            glUtil.bindProgram(page().gameData.tombsGLProgram);
        }
        else if(isTouched == 1)
        {
            glUtil.bindFloatColor(Util.FloatColorMul(P.FC_bind_1, Core.glowColor, page().globalTint, Util.ColorMixType.cmKeep));
            innerFrame.draw();
            glUtil.bindFloatColor(page().globalTint);
        }
        else if(prevInnerFrame != null)
        {
            // The main page follows the chamber alpha; an unlock uses the sine of its first half;
            // a failure uses 1 - cos(t * pi/2). Example: failure t 0.5 gives about 0.29, so the
            // scale is about 1.35, and the old frame is drawn at about 0.71 alpha.
            float innerAlpha = isMainPage ? alpha : chamberUnlockedIteration != 0 ? M.sinf(Util.normalizedInterval(chamberUnlockedIteration, 0, 0.5f) * 1.5707964f) : 1-M.cosf(M.MAX(chamberFailedIteration, 0.0f) * 1.5707964f);
            if(chamberFailedIteration != 0)
            {
                // While failing, the inner frame shrinks from 1.5 down to 1.
                glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2(P.M4_bind1,modelMatrix, 1.5f - innerAlpha*0.5f));
                innerFrame.draw();
                glUtil.bind2DMatrix(modelMatrix);
            }
            else
            {
                innerFrame.draw();
            }
            glUtil.bindFloatColor(page().globalTint, 1-innerAlpha);
            prevInnerFrame.draw();
            glUtil.bindFloatColor(page().globalTint, alpha);
        }
        else if(innerFrame != null)
        {
            innerFrame.draw();
        }

        if(overlayFrame != null)
        {
            glUtil.bindFloatColor(Util.FloatColorMul(P.FC_bind_1, overlayTint,  page().globalTint, Util.ColorMixType.cmKeep));
            // Only the overlay is rotated; the plain model matrix is bound again afterwards.
            glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZ(P.M4_bind1, modelMatrix, overlayRotation));
            overlayFrame.draw();
            glUtil.bind2DMatrix(modelMatrix);
            glUtil.bindFloatColor(page().globalTint);
        }
        
        // Marks each direction on an unlocked main-page chamber whose neighbour is still locked,
        // using frames 6 to 9.
        if(isMainPage && isUnlocked) for(int dir = 0;dir < 4;++dir)
        {
        	if(neighbours[dir] != -1 && ! page().chambers.get(neighbours[dir]-1).isUnlocked) frameGroup.frames.get(6 + dir).draw();
        }
        
        for(int dir = 0;dir < 4;++dir)
        {
            if(checkpoints[dir])
            {
                glUtil.bind2DMatrix(GLUtil.GLKMatrix4Translate2(P.M4_bind1, modelMatrix, Core.tombsChamberCheckpointOffsets[dir]));
                // Frame 16 is used for directions 0 and 2, frame 17 for directions 1 and 3.
                frameGroup.frames.get(16 + (dir & 1)).draw();
            }
        }
        if(rewardFrame != null)
        {
            // A reward ready to claim pulses with the page's alert scale, except during a pending
            // unlock or while the old reward frame is still shown.
            if(rewardState == 2 && justUnlocked >= 0 && prevRewardFrame == null)
            {
                glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate(P.M4_bind1, modelMatrix, +80,-114,0), page().alertScale));
            }
            else
            {
                glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, modelMatrix, +80,-114,0));
            }
            if(isTouched == 2)
            {
                glUtil.bindFloatColor(Util.FloatColorMul(P.FC_bind_1, Core.glowColor, page().globalTint, Util.ColorMixType.cmKeep), alpha);
                rewardFrame.draw();
                glUtil.bindFloatColor(page().globalTint, alpha);
            }
            else if(prevRewardFrame != null)
            {
                prevRewardFrame.draw();
            }
            else
            {
                rewardFrame.draw();
            }
        }
        else if(challengeFrame != null)
        {
            glUtil.bind2DMatrix(modelMatrix);
            challengeFrame.draw();
        }
        // Skipped while justUnlocked is -1, so the status area stays hidden before the reveal.
        if((statusFrame != null || prevStatusFrame != null) && justUnlocked >= 0)
        {
            if((justUnlocked & 3) != 0)
            {
                GLKMatrix4 emitterMatrix = isMainPage ? GLUtil.GLKMatrix4Scale2(tmp2M4, modelMatrix, 1.5f) : tmp2M4.set(modelMatrix);
                if((justUnlocked & 1) != 0)
                {
                    // A bit is cleared only once its emitter is inactive and has no particles
                    // left, so running particles finish drawing.
                    if( ! page().unlockEmitterInst1.active() && page().unlockEmitterInst1.particleCount() == 0)
                    {
                        justUnlocked &= ~1;
                    }
                    else
                    {
                        try
                        {
                            // Main-page reveals also play the unlock emitter along each path
                            // piece, using that piece's emitterTransformation.
                            if(isMainPage)
                            {
                                for(TombsMenuElement e : pathFromPrevChamber)
                                {
                                    page().unlockEmitterInst1.drawWithMatrix(GLUtil.GLKMatrix4SimpleTransformation(tmp3M4, parentMatrix, e.emitterTransformation), page().globalTint);
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                        page().unlockEmitterInst1.drawWithMatrix(emitterMatrix, page().globalTint);
                    }
                }
                if((justUnlocked & 2) != 0)
                {
                    if( ! page().unlockEmitterInst2.active() && page().unlockEmitterInst2.particleCount() == 0)
                    {
                        justUnlocked &= ~2;
                    }
                    else
                    {
                        try
                        {
                            if(isMainPage) for(TombsMenuElement e : pathFromPrevChamber)
                            {
                                page().unlockEmitterInst2.drawWithMatrix(GLUtil.GLKMatrix4SimpleTransformation(tmp3M4, parentMatrix, e.emitterTransformation), page().globalTint);
                            }
                        }
                        catch (Exception ex)
                        {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                        page().unlockEmitterInst2.drawWithMatrix(emitterMatrix, page().globalTint);
                    }
                }
            }
            GLKMatrix4 statusMatrix = GLKit.GLKMatrix4Translate(tmp2M4, modelMatrix, -80, 124, 0);
            FloatColor c2 = P.FC.next();
            FloatColor c1 = page().globalTint;
            float f1 = 1.0f;
            if(chamberUnlockedIteration != 0)
            {
                // The status fades in during the second half of an unlock, or fades out during a
                // failure. Example: unlock at 0.75 gives 1 - cos(pi/4), about 0.29.
                f1 = 1.0f - M.cosf(Util.normalizedInterval(chamberUnlockedIteration, 0.5f, 1.0f) * 1.5707964f);
            }
            else if(chamberFailedIteration != 0)
            {
                f1 = 1.0f - M.sinf(M.MAX(chamberFailedIteration, 0.0f) * 1.5707964f);
            }
            c1 = GLUtil.fadeFloatColor(c2, c1, f1);
            
            // During a failure only the status frame is drawn; panels, counts and text are
            // skipped.
            if(statusPanelFrame != null && chamberFailedIteration == 0)
            {
                c2 = isTouched == 1 ?  Util.FloatColorMul(P.FC.next(), c1, Core.glowColor, Util.ColorMixType.cmKeep) : c1;
                if(actionBarUseFrame != null)
                {
                    // The action bar panel sits at (+65, +154) at 0.45 scale, with icons 10 apart
                    // starting at -20. Example: 5 uses are drawn at -20, -10, 0, 10 and 20.
                    GLKMatrix4 tmp2 = GLKit.GLKMatrix4Translate(tmp3M4, modelMatrix, +65, +154, 0);
                    glUtil.bindFloatColor(c2, alpha);
                    glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2(P.M4_bind1,tmp2, 0.45f));
                    statusPanelFrame.draw();
                    for(int i=0;i<actionBarUseCount;++i)
                    {
                        glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1,tmp2, (i-2)*10, 0, 0));
                        actionBarUseFrame.draw();
                    }
                }
                if(ballFrame == null)
                {
                    // Without a ball frame, the panel sits at the status position with the text
                    // right-aligned 146 units in.
                    glUtil.bindFloatColor(c1, alpha);
                    glUtil.bind2DMatrix(statusMatrix);
                    statusPanelFrame.draw();
                    page().menuTexture.fonts.get(0).drawText(statusText, Util.FloatPointMake(P.FP_fontDraw_1, 156-10, -2), 0.8f, Util.HorzAlignment.haRight, Util.VertAlignment.vaCenter, 0, statusMatrix);
                    if(isTouched == 1) glUtil.bindFloatColor(c2, alpha);
                }
                else
                {
                    GLKMatrix4 tmp2 = GLKit.GLKMatrix4Translate(tmp3M4, modelMatrix, +65, +124, 0);
                    glUtil.bindFloatColor(c2, alpha);
                    glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2(P.M4_bind1,tmp2, 0.6f));
                    statusPanelFrame.draw();
                    for(int i=0;i<ballCount;++i)
                    {
                        // Balls are 27 apart starting at -27; 3 balls land at -27, 0 and 27.
                        glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1,tmp2, (i-1)*27, 0, 0));
                        ballFrame.draw();
                    }
                    
                }
            }
            else
            {
                glUtil.bindFloatColor(c1, alpha);
            }
            glUtil.bind2DMatrix(statusMatrix);
            if(prevStatusFrame != null)
            {
                prevStatusFrame.draw();
            }
            else
            {
                statusFrame.draw();
            }
        }
        
        glUtil.bindFloatColor(page().globalTint);
        // Main page labels show the chamber index and a span of 12 levels; index 2 gives "[2]
        // 13~24". Level labels show the 1-based index and the group.
        if(isUnlocked) page().gameData.baseFont.drawText(isMainPage ? String.format("[%d] %d~%d", chamberIndex, (chamberIndex-1)*12+1, chamberIndex*12) : String.format("%d (%d)", chamberIndex+1, chamberGroupIndex), Util.FloatPointMake(P.FP_fontDraw_1, -94, -102), 0.65f, Util.HorzAlignment.haLeft, Util.VertAlignment.vaTop, 0, modelMatrix);
    }
    
    /**
     * Draws the checkpoint emitters, the highlight indicators and the burst emitter on top of the
     * chamber, using the same offsets as drawWithMatrix.
     */
    public void drawEffectsWithMatrix(GLKMatrix4 parentMatrix)
    {
        GLKMatrix4 modelMatrix = GLUtil.GLKMatrix4Translate2(tmp1M4, parentMatrix, position);
        // An instant finish swaps in the second checkpoint emitter, whose scale and intensity
        // iterateByDelta animates.
        EmitterInst emitterInst = justFinished == 2 ? page().checkpointEmitterInst2 : page().checkpointEmitterInst1;
        
        for(int dir = 0;dir < 4;++dir)
        {
            if(checkpointsActive[dir])
            {
                for(int i = 0; i<2; ++i)
                {
                    emitterInst.drawWithMatrix(GLKit.GLKMatrix4Translate(tmp2M4, modelMatrix, Core.tombsChamberCheckpointOffsets[dir].x + checkpointEmitterOffsets[dir & 1][i].x, Core.tombsChamberCheckpointOffsets[dir].y + checkpointEmitterOffsets[dir & 1][i].y, 0), page().globalTint);
                }
            }
        }
        
        // Runs when the status is shown with no pending swap, or when there is no status frame but
        // a burst is still alive.
        if((statusFrame != null && justUnlocked >= 0 && prevStatusFrame == null) || (statusFrame == null && chamberEmitterInst != null))
        {
            if(isHighlighted)
            {
                FloatColor c2 = P.FC.next();
                c2 = GLUtil.fadeFloatColor(c2, page().globalTint, chamberUnlockedIteration != 0 ? 1.0f - M.cosf(Util.normalizedInterval(chamberUnlockedIteration, 0.5f, 1.0f) * 1.5707964f) : 1);
                page().activityIndicatorEmitterInst1.drawWithMatrix(GLKit.GLKMatrix4Translate(tmp2M4, modelMatrix, -80, 124, 0), c2);
                if(ballFrame != null)
                {
                    page().activityIndicatorEmitterInst2.drawWithMatrix(GLKit.GLKMatrix4Translate(tmp2M4, modelMatrix, +65, +124, 0), c2);
                }
            }
            if(chamberEmitterInst != null)
            {
                // The burst is removed from the shared system and released only after it has
                // stopped and emptied.
                if( ! chamberEmitterInst.active() && chamberEmitterInst.particleCount() == 0)
                {
                    ParticleSystem.sharedParticleSystem().removeEmitterInst(chamberEmitterInst);
                    chamberEmitterInst = null;
                }
                else
                {
                    chamberEmitterInst.drawWithMatrix(GLKit.GLKMatrix4Translate(tmp2M4, modelMatrix, -80, 124, 0), page().globalTint);
                    // An instant finish with a reward also bursts at the reward position.
                    if(justFinished == 2 && rewardState == 2)
                    {
                        chamberEmitterInst.drawWithMatrix(GLKit.GLKMatrix4Translate(tmp2M4, modelMatrix, +80,-114,0), page().globalTint);
                    }
                }
            }
        }
    }
    
    public int chamberIndex()
    {
        return chamberIndex;
    }
}
