/*
 * Lays out and runs one page of the tombs level map. A page is either the main page (index 0),
 * whose chambers stand for pack pages, or a pack page, whose chambers are levels. postLoad numbers
 * chambers by a depth-first walk over neighbour links from each group's base chamber, sorts them
 * by that number and buckets them into chamberGroups. The main page instead takes SubPageIndex
 * numbers and writes each pack page's distance and keyCount. Lookups turn a global chamber index
 * into a list position by subtracting the first chamber's index. chamberFinished feeds level
 * results back, also into the main page, while drawWithMatrix and handleTouch share one
 * scene-to-view transform.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvitro.games.Enums;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.faextension.FIRAnalyticsDebugger;
import com.evvitro.games.lib.finaltexture.FinalTexture;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKViewController;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSComparator;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.NSString;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.interop.UIView;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.scene.Scene;
import com.evvitro.games.lib.scene.SceneList;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;

import java.util.Iterator;

public class TombsMenuPage extends Scene {
    /**
     * Scratch point that handleTouch reuses for each chamber's offset from the touch; being
     * static, every page shares it.
     */
    static FloatPoint tmp2FP = new FloatPoint();


    public UIView view;

    public Profile profile;
    public GLUtil glUtil;
    public GameData gameData;


    public CGSize viewSize = new CGSize();

    public CGSize viewPadding = new CGSize();


    public NSMutableArray<TombsMenuChamber> chambers;
    public NSMutableArray<NSMutableArray<TombsMenuChamber>> chamberGroups;
    /**
     * Colour bound at the end of drawWithMatrix, once the tombs program's drawing is done.
     */
    public FloatColor globalTint = P.floatColorPWP.next();

    public boolean isPurchased;
    public boolean isRewardClaimed;
    /**
     * Filled only on pack pages by recalculateChambers; a chamber counts as finished once its
     * level has been played at least once.
     */
    public int finishedNormalChamberCount;
    public int finishedSpecialChamberCount;
    public int unfinishedNormalChamberCount;
    public int unfinishedSpecialChamberCount;
    /**
     * Written by the main page's exploreChamber walk: the depth of this pack's chamber from the
     * main page's first chamber.
     */
    public int distance;
    /**
     * Written by the main page's postLoad from the SubPageKeyCount of the chamber that opens this
     * page.
     */
    public int keyCount;
    /**
     * 0 for the main page, otherwise the pack number; the profile's pack arrays are read at
     * pageIndex - 1.
     */
    public int pageIndex;
    public float alertScale;
    /**
     * Drawing units per view point across the width; handleTouch applies it first.
     */
    public float touchScale;
    /**
     * Drawing units per view point; scene positions are in drawing units and are divided by this
     * to get view points.
     */
    public float drawScale;


    public EmitterInst unlockEmitterInst1;
    public EmitterInst unlockEmitterInst2;
    public EmitterInst activityIndicatorEmitterInst1;
    public EmitterInst activityIndicatorEmitterInst2;
    public EmitterInst checkpointEmitterInst1;
    public EmitterInst checkpointEmitterInst2;


    public FinalTexture menuTexture;
    public FrameGroup levelThumbnailsFrameGroup;


    /**
     * Set by handleTouch and kept until endTouch clears it.
     */
    public TombsMenuChamber touchedChamber;
    /**
     * On the main page, recalculateChambers sets this to the padded bounds of playable chambers,
     * measured from the first chamber.
     */
    public FloatRect visibleArea = P.floatRectPWP.next();
    /**
     * Scratch objects overwritten on every draw call.
     */
    GLKMatrix4 tmp1M4 = new GLKMatrix4();
    FloatPoint tmp1FP = new FloatPoint();
    FloatPoint offset = new FloatPoint();
    FloatRect tmp1FC = new FloatRect();

   


    /**
     * Depth-first walk over prevChamber's marked neighbours. A neighbour is entered only while its
     * prevChamber is null, so prevChamber is both the visited mark and the link back toward the
     * root; roots point to themselves and are never re-entered. With a counter (pack pages), each
     * visited chamber takes the next index in preorder and its IsSpecial flag. Without one (main
     * page), the pack page numbered by the chamber receives distance, the depth from the start.
     * Example: root A with neighbours B then C, where B leads to D, numbers A=5, B=6, D=7, C=8.
     */
    public void exploreChamber(final TombsMenuChamber prevChamber, IntRef chamberIndexRef, int distance) {
        TombsMenuChamber newChamber;
        TombsMenuPage newPage;
        if (chamberIndexRef != null) {
            prevChamber.isSpecial = prevChamber.properties.intForKey("IsSpecial") != 0;
            // Post-increment: this chamber takes the current value and the counter moves on for
            // the next chamber.
            prevChamber.setChamberIndex(chamberIndexRef.value++);
        } else {
            newPage = gameData.tombsMenuPages.get(prevChamber.chamberIndex());
            newPage.distance = distance;
        }

        NSArray<SceneObject> childObjects = prevChamber.markedObjectNeighbours();
        for(SceneObject childObject: childObjects){
            newChamber = (TombsMenuChamber) childObject;
            if (newChamber.prevChamber == null) {
                newChamber.prevChamber = prevChamber;
                exploreChamber(newChamber, chamberIndexRef, distance + 1);
            }
        }
    }

    /**
     * Sets drawScale so a layout 1080 units across fills the view width. On pack pages whose
     * scaled height, minus both padding values, is under 1440, it is rescaled to fit 1440 units of
     * height, but never below what fills the padded width or padded height. Example with no
     * padding: 540x640 first gives 2.0; 640*2.0 = 1280 < 1440, so min(1440/640, max(1080/540,
     * 1440/640)) = 2.25 and viewSize becomes 1215x1440. A 360x640 view keeps 3.0 and 1080x1920.
     */
    public TombsMenuPage initWithViewController(final GLKViewController viewController, CGSize size, CGSize paddingSize, int packIndex, final SceneList sceneList) {
        super.initWithScenes(sceneList);
        glUtil = GLUtil.sharedUtil();
        gameData = GameData.sharedGameData();
        menuTexture = sceneList.texture;
        this.profile = Profile.sharedProfile();
        this.view = viewController.view;
        this.viewPadding = paddingSize;
        drawScale = 1080.0f / size.width;
        drawScale = (packIndex > 0 && (size.height - viewPadding.height - viewPadding.width) * drawScale < 1440 ? M.MIN(1440.0f / (size.height - viewPadding.height - viewPadding.width), M.MAX(1080.0f / (size.width - viewPadding.width), 1440.0f / (size.height - viewPadding.height))) : drawScale);
        this.viewSize = CGSize.CGSizeMake(size.width * drawScale, size.height * drawScale);
        // Ratio of drawing width to the view's width in points.
        touchScale = this.viewSize.width / viewController.view.bounds.size.width;
        pageIndex = packIndex;
        if (packIndex > 0)
            levelThumbnailsFrameGroup = menuTexture.frameGroups.get(5);
        return this;
    }

    @Override
    public void postLoad() {
        int maxChamberGroupIndex = 0;
        // Only chambers take part in numbering, grouping and touch; other scene objects are drawn
        // as decoration.
        chambers = new NSMutableArray<TombsMenuChamber>().initWithArray(
                objects.filteredArrayUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter<SceneObject>() {
                    public boolean check(SceneObject obj, Object thisArg) {
                        return obj instanceof TombsMenuChamber;
                    }
                })));

        if (pageIndex != 0) {
            IntRef chamberIndexRef = new IntRef();
            chamberIndexRef.value = 0;

            // chamber numbering continues from the last chamber of the previous page
            if (pageIndex > 1) {
                // The previous page must already be post-loaded, since its sorted chambers supply
                // the last index used.
                chamberIndexRef.value = gameData.tombsMenuPages.get(pageIndex - 1).chambers.lastObject().chamberIndex() + 1;
            }

            int groupIndex = 0;

            // Groups are taken as 0, 1, 2 … and the loop ends at the first GroupIndex with no
            // chamber, so groups must be numbered without gaps to be reached; the base is the
            // first chamber in scene order with that GroupIndex.
            while (true) {
                TombsMenuChamber baseChamber = null;
                for (final TombsMenuChamber chambers : this.chambers) {
                    if (chambers.properties.intForKey("GroupIndex", -1) == groupIndex) {
                        baseChamber = chambers;
                        break;
                    }
                }
                if (baseChamber == null)
                    break;
                // The self-link marks the base as a root, so exploreChamber won't re-enter it and
                // chamberFailed stops there.
                baseChamber.prevChamber = baseChamber;
                exploreChamber(baseChamber, chamberIndexRef, -1000000);
                ++groupIndex;
            }
        } else {
            NSArray<TombsMenuPage> tombsMenuPages = gameData.tombsMenuPages;
            for (final TombsMenuChamber chamber : chambers) {
                // On the main page each chamber is numbered by the pack page it opens, and that
                // page's keyCount is read from the same chamber.
                chamber.setChamberIndex(chamber.properties.intForKey("SubPageIndex"));
                TombsMenuPage tombsMenuPage = tombsMenuPages.get(chamber.chamberIndex());
                tombsMenuPage.keyCount = chamber.properties.intForKey("SubPageKeyCount");
            }

        }

        // Sorting by chamberIndex puts list positions in index order, which the index-offset
        // lookups below rely on.
        chambers.sortUsingComparator(new NSComparator<TombsMenuChamber>() {
            public F.NSComparisonResult compare(TombsMenuChamber obj1, TombsMenuChamber obj2) {
                int index1 = obj1.chamberIndex();
                int index2 = obj2.chamberIndex();
                return (index1 < index2 ? F.NSComparisonResult.NSOrderedAscending : (index1 > index2 ? F.NSComparisonResult.NSOrderedDescending : F.NSComparisonResult.NSOrderedSame));
            }
        });

        if (pageIndex == 0) {
            // The main page's lowest-numbered chamber is the root of the distance walk.
            this.chambers.get(0).prevChamber = this.chambers.get(0);
            exploreChamber(this.chambers.get(0), null, 0);
        }

        for (final TombsMenuChamber chamber : chambers) {
            if (chamber.chamberGroupIndex != -1)
                maxChamberGroupIndex = M.MAX(maxChamberGroupIndex, chamber.chamberGroupIndex);
        }
        // One list per group number up to the highest seen; a number no chamber uses yields an
        // empty list, and each list keeps index order from the sort.
        chamberGroups = new NSMutableArray<NSMutableArray<TombsMenuChamber>>().initWithCapacity(maxChamberGroupIndex + 1);
        for (int i = 0; i <= maxChamberGroupIndex; i++) {
            chamberGroups.addObject(new NSMutableArray<TombsMenuChamber>().init());
        }
        for (final TombsMenuChamber chamber : chambers) {
            if (chamber.chamberGroupIndex != -1)
                chamberGroups.get(chamber.chamberGroupIndex).addObject(chamber);
        }
        super.postLoad();
    }

    /**
     * Fraction of this page's special chambers (or normal ones when false) already played.
     * Example: 3 finished and 1 unfinished give 0.75. With no chambers of that kind, the float
     * division yields NaN.
     */
    public float progressOfSpecialChambers(boolean special) {
        if (special) {
            return (float) (finishedSpecialChamberCount) / (finishedSpecialChamberCount + unfinishedSpecialChamberCount);
        } else {
            return (float) (finishedNormalChamberCount) / (finishedNormalChamberCount + unfinishedNormalChamberCount);
        }
    }

    /**
     * format receives two integers: the finished chambers of both kinds and the total chamber
     * count. Example: with "%d/%d", 5 of 12 gives "5/12".
     */
    public String progressUsingFormat(String format) {
        int finishedChamberCount = finishedNormalChamberCount + finishedSpecialChamberCount;
        return String.format(format, finishedChamberCount, chambers.count());
    }

    /**
     * Returns 0 while any normal chamber is unplayed, 1 once only special ones remain, and 2 when
     * every chamber has been played.
     */
    public int isFinished() {
        if (unfinishedNormalChamberCount > 0) {
            return 0;
        } else if (unfinishedSpecialChamberCount > 0) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * chamberIndex is global; subtracting the first chamber's index gives the list position, e.g.
     * index 17 on a page starting at 12 is position 5.
     */
    public boolean isChamberSpecial(int chamberIndex) {
        TombsMenuChamber chamber;

        chamber = chambers.get(chamberIndex - chambers.get(0).chamberIndex());
        return chamber.isSpecial;
    }

    /**
     * Returns the chamber's position in view points; on the main page it is measured from the
     * first chamber, the same origin visibleArea uses there. Working on a copy leaves the
     * chamber's own position unchanged.
     */
    public FloatPoint positionOfChamber(int chamberIndex) {
        FloatPoint itemPosition;
        TombsMenuChamber chamber;

        chamber = chambers.get(chamberIndex - chambers.get(0).chamberIndex());
        itemPosition = chamber.position.copy();
        if (pageIndex == 0) {
            itemPosition.x -= chambers.get(0).position.x;
            itemPosition.y -= chambers.get(0).position.y;
        }
        itemPosition.x /= drawScale;
        itemPosition.y /= drawScale;
        return itemPosition;
    }

    /**
     * Pack 1 maps to list position 0. This relies on the main page's chambers, sorted by
     * SubPageIndex, lining up with pack numbers from 1.
     */
    public void packPurchased(int packIndex) {
        gameData.tombsMenuPages.get(packIndex).isPurchased = true;
        chambers.get(packIndex - 1).chamberPurchased();
    }

    /**
     * Same pack-to-position mapping as packPurchased; the pack's chamber rebuilds its frames.
     */
    public void packRewardClaimed(int packIndex) {
        gameData.tombsMenuPages.get(packIndex).isRewardClaimed = true;
        chambers.get(packIndex - 1).rebuildFrames();
    }

    /**
     * Records a played level and reports whether its pack reached a completion step. On success,
     * highlighted chambers linked from this one are unlocked. It returns true when a normal
     * chamber succeeds with no normal chamber left (status 1 or 2), or a special one succeeds with
     * everything done (status 2). In that case the pack's chamber on the main page is updated and
     * visibleArea is set to the main-page region to show; otherwise visibleArea stays empty.
     */
    public boolean chamberFinished(int chamberIndex, boolean success, FloatRect visibleArea) {
        TombsMenuChamber chamber;
        TombsMenuPage mainPage;
        FloatPoint mainPosition;
        boolean wasSpecial;
        int packFinishedStatus;


        chamber = chambers.get(chamberIndex - chambers.get(0).chamberIndex());
        // 1 for success and 0 for failure; false is passed as the second argument.
        chamber.chamberFinishedFirstTime(success ? 1 : 0, false);
        if (success) {
            for (final TombsMenuChamber otherChamber : chambers) {
                if (otherChamber.prevChamber != null && otherChamber.prevChamber.chamberIndex() == chamberIndex && otherChamber.isHighlighted) {
                    otherChamber.chamberUnlocked();
                }
            }
        }

        // Cleared first, so a false return always leaves an empty area.
        visibleArea.set(Util.FloatRectZero());

        packFinishedStatus = isFinished();
        wasSpecial = chambers.get(chamberIndex - chambers.get(0).chamberIndex()).isSpecial;
        if (success && packFinishedStatus >= (wasSpecial ? 2 : 1)) {
            try {
                NSArray<TombsMenuPage> pages = gameData.tombsMenuPages;
                mainPage = pages.get(0);
                mainPosition = mainPage.chambers.get(0).position.copy();
                try {
                // Sends context to analytics when pageIndex falls outside the pack range 1 .. page
                // count - 1 used by the lookups below.
                if (!Util.inRange(pageIndex, 1, pages.count() - 1)) {
                    String logStr = NSString.stringWithFormat("ci=%d,pi=%d,ft=%d,ws=%d", chamberIndex, pageIndex, packFinishedStatus, (wasSpecial ? 1 : 0));
                    FIRAnalyticsDebugger.debugAtLocation("TombsMenuPage.chamberFinished", logStr);
                }
                } catch (Exception ex) {
                    FIRAnalyticsDebugger.debugAtLocation("TombsMenuPage.chamberFinished", ex.getMessage());
                }
                // The pack's chamber on the main page sits at position pageIndex - 1 and receives
                // the pack status and wasSpecial.
                pages.get(0).chambers.get(pageIndex - 1).chamberFinishedFirstTime(packFinishedStatus, wasSpecial);
                visibleArea.origin.set(mainPage.chambers.get(pageIndex - 1).position);
                visibleArea.size.set(Util._FloatSizeZero);
                // Status 1 means every normal chamber is done: main-page chambers branching from
                // this pack (prevChamber numbered pageIndex, roots excluded) are unlocked and
                // added to the area.
                if (packFinishedStatus == 1) {
                    for (final TombsMenuChamber otherChamber : mainPage.chambers) {
                        if (otherChamber.prevChamber != null && otherChamber.prevChamber != otherChamber && otherChamber.prevChamber.chamberIndex() == pageIndex) {
                            otherChamber.chamberUnlocked();
                            Util.FloatRectIncludePoint(visibleArea, otherChamber.position);
                        }
                    }
                }


                // Makes the area relative to the main page's first chamber and pads it by 240 on
                // each side. The inset amounts are never positive, so the area is only widened
                // toward the view width and the view height minus its vertical padding. Example:
                // padded width 600 against a view 1080 wide gives an inset of -240 per side, for
                // 1080 in total.
                visibleArea.origin.x -= (mainPosition.x + 240);
                visibleArea.origin.y -= (mainPosition.y + 240);
                visibleArea.size.width += 240 * 2;
                visibleArea.size.height += 240 * 2;
                Util.FloatRectInset(visibleArea, M.MIN((visibleArea.size.width - viewSize.width) * 0.5f, 0), M.MIN((visibleArea.size.height - (viewSize.height - viewPadding.height)) * 0.5f, 0));


            } catch (Exception ex) {
                // A failure in the main-page update is reported to Crashlytics, and the method
                // still returns true.
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            return true;
        }
        return false;
    }

    /**
     * Walks back from the failed chamber along prevChamber links, calling chamberFailedWithOffset
     * with depth 0, 1, 2 …. It stops at a root (self-linked) or at the first chamber from another
     * group. Example: failing D in the chain A→B→D within one group calls D with 0, B with 1 and A
     * with 2.
     */
    public void chamberFailed(int chamberIndex) {
        TombsMenuChamber chamber, nextChamber;
        int chamberGroupIndex;
        int depth;

        chamber = chambers.get(chamberIndex - chambers.get(0).chamberIndex());
        depth = 0;
        chamberGroupIndex = chamber.chamberGroupIndex;
        while (chamber != null) {
            chamber.chamberFailedWithOffset(depth++);
            if (chamber.prevChamber != chamber) {
                nextChamber = chamber.prevChamber;
            } else {
                nextChamber = null;
            }
            if (nextChamber != null && nextChamber.chamberGroupIndex == chamberGroupIndex) {
                chamber = nextChamber;
            } else {
                chamber = null;
            }
        }
    }

    /**
     * On pack pages, refreshes the purchase and reward flags from the profile, each chamber's
     * challenge type from its level metadata, and the four counters, where any play counts as
     * finished. On the main page, recomputes visibleArea as the bounds of playable chambers, using
     * the same relative origin, 240 padding and widening as chamberFinished.
     */
    public void recalculateChambers() {
        if (this.pageIndex > 0) {
            isPurchased = profile.tombsPacksPurchased[this.pageIndex - 1];
            isRewardClaimed = profile.tombsPackRewardsClaimed[this.pageIndex - 1];
            // Reset before recounting so that repeated calls don't accumulate.
            finishedNormalChamberCount = finishedSpecialChamberCount = unfinishedNormalChamberCount = unfinishedSpecialChamberCount = 0;
            for (final TombsMenuChamber chamber : chambers) {
                // chNone's value is passed as the default when the level metadata has no
                // Level-Challenge-Type.
                chamber.challengeType = Enums.LevelChallengeType.getItem(gameData.tombsLevels.sceneMetadataAtIndex(chamber.chamberIndex()).properties.listIndexForKey("Level-Challenge-Type", Enums.LevelChallengeType.chNone.value));
                if (profile.levelStatisticsOfGameMode(Enums.GameMode.gmTombs, 0, chamber.chamberIndex()).timesPlayed > 0) {
                    if (chamber.isSpecial) {
                        finishedSpecialChamberCount += 1;
                    } else {
                        finishedNormalChamberCount += 1;
                    }
                } else if (chamber.isSpecial) {
                    ++unfinishedSpecialChamberCount;
                } else {
                    ++unfinishedNormalChamberCount;
                }
            }
        } else {
            // The bounds start as a zero-size rect at the first chamber, so that chamber is always
            // inside them.
            FloatPoint startPosition = chambers.get(0).position.copy();
            visibleArea.origin.set(startPosition);
            visibleArea.size.set(0, 0);
            for (final TombsMenuChamber chamber : chambers) {
                if (chamber.isPlayable)
                    Util.FloatRectIncludePoint(visibleArea, chamber.position);
            }
            visibleArea.origin.x -= (startPosition.x + 240);
            visibleArea.origin.y -= (startPosition.y + 240);
            visibleArea.size.width += 240 * 2;
            visibleArea.size.height += 240 * 2;
            Util.FloatRectInset(visibleArea, M.MIN((visibleArea.size.width - viewSize.width) * 0.5f, 0), M.MIN((visibleArea.size.height - (viewSize.height - viewPadding.height)) * 0.5f, 0));
        }
    }

    public void loadLevelThumbnails() {
        // Only pack pages have thumbnails; the load is requested through the first chamber's inner
        // frame texture image.
        if (pageIndex > 0) {
            final TombsMenuChamber chamber = chambers.get(0);
            chamber.innerFrame.textureImage.prepareLoad();
        }
    }

    public void unloadLevelThumbnails() {
        if (pageIndex > 0) {
            final TombsMenuChamber chamber = chambers.get(0);
            chamber.innerFrame.textureImage.prepareUnload();
            // Besides the thumbnail unload, every chamber's animation is finalized.
            for (final TombsMenuChamber achamber : chambers) {
                achamber.finalizeAnimation();
            }
        }
    }

    /**
     * Advances every chamber. |= on booleans doesn't short-circuit, so each chamber is updated
     * even after one returns true; the result is true if any chamber returned true.
     */
    public boolean iterateByDelta(float deltaDuration) {
        boolean doNotSkip = false;
        for (final TombsMenuChamber chamber : chambers) {
            doNotSkip |= chamber.iterateByDelta(deltaDuration);
        }
        return doNotSkip;
    }

    /**
     * Builds the transform: undo drawScale, centre the page scaled by scaleLevel inside viewSize,
     * then shift by -startPosition. Three position-culled passes follow: decoration elements, then
     * chambers, then chamber effects with additive blending, so effects land on top. The culling
     * rect is centred on startPosition plus half the page size, times drawScale, and spans
     * viewSize / scaleLevel plus 135 on each side.
     */
    public void drawWithMatrix(GLKMatrix4 modelViewProjectionMatrix, FloatPoint startPosition, float scaleLevel) {
        offset.set(startPosition);
        glUtil.bindProgram(gameData.tombsGLProgram);
        GLKMatrix4 currentModelViewProjectionMatrix = GLUtil.GLKMatrix4Scale2(tmp1M4, modelViewProjectionMatrix, 1.0f / drawScale);
        currentModelViewProjectionMatrix = GLKit.GLKMatrix4TranslateSelf(currentModelViewProjectionMatrix, (viewSize.width - size.x * scaleLevel) * 0.5f, (viewSize.height - size.y * scaleLevel) * 0.5f, 0);
        currentModelViewProjectionMatrix = GLUtil.GLKMatrix4Scale2Self(currentModelViewProjectionMatrix, scaleLevel);
        currentModelViewProjectionMatrix = GLKit.GLKMatrix4TranslateSelf(currentModelViewProjectionMatrix, -offset.x, -offset.y, 0);


        // Converts the scroll position into the drawing-space point at the centre of the view,
        // used as the culling centre.
        offset.x += size.x * 0.5f;
        offset.y += size.y * 0.5f;
        offset.x *= drawScale;
        offset.y *= drawScale;

        FloatPoint device_extent = tmp1FP.set((viewSize.width * 0.5f) / scaleLevel, (viewSize.height * 0.5f) / scaleLevel);
        FloatRect frustum = tmp1FC.set(offset.x - device_extent.x - 135, offset.y - device_extent.y - 135, device_extent.x * 2 + 270, device_extent.y * 2 + 270);



        for (final Object obj : objects) {
            Object object = obj;
            TombsMenuElement element = (TombsMenuElement) object;
            if (Util.FloatRectContainsPoint(frustum, element.position) && !(object instanceof TombsMenuChamber)) {
                element.drawWithMatrix(currentModelViewProjectionMatrix);
            }
        }
        // Chambers use a taller band: 255 above and 210 below (465 - 255), with the same 135
        // sideways.
        FloatRect chamberFrustum = Util.FloatRectMake(frustum, offset.x - device_extent.x - 135, offset.y - device_extent.y - 255, device_extent.x * 2 + 270, device_extent.y * 2 + 465);
        for (final TombsMenuChamber chamber : chambers) {
            if (Util.FloatRectContainsPoint(chamberFrustum, chamber.position)) {
                chamber.drawWithMatrix(currentModelViewProjectionMatrix);
            }
        }
        // Effects use 280 above and 235 below (515 - 280).
        FloatRect effectFrustum = Util.FloatRectMake(chamberFrustum, offset.x - device_extent.x - 135, offset.y - device_extent.y - 280, device_extent.x * 2 + 270, device_extent.y * 2 + 515);
        // Pushed and popped around the effect pass only, so the stack stays balanced.
        this.glUtil.pushBlendMode(Enums.BlendMode.bmAdd);
        for (final TombsMenuChamber chamber : chambers) {
            if (Util.FloatRectContainsPoint(effectFrustum, chamber.position)) {
                chamber.drawEffectsWithMatrix(currentModelViewProjectionMatrix);
            }
        }
        this.glUtil.popBlendMode();
        // Leaves globalTint and the plain texture program bound once the page has drawn.
        this.glUtil.bindFloatColor(this.globalTint);
        this.glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
    }


    /**
     * Maps a touch from view points into scene units by inverting drawWithMatrix's transform:
     * multiply by touchScale, shift by the centring offset, divide by scaleLevel, then add
     * startPosition. Chambers are tested in index order and the first hit wins. A badge hit
     * (rewardState 1 or 2, x 40..120, y -154..-74 from the centre) takes priority over the body:
     * the 240 square, or the tab at x -120..-40, y 84..164. Example: chamber 7 returns 15 for its
     * badge or 14 for its body; -1 means no hit.
     */
    public int handleTouch(CGPoint globalTouchPoint, FloatPoint startPosition, float scaleLevel) {
        CGPoint touchPoint = P.CGP.next().setLocal(globalTouchPoint.x, globalTouchPoint.y);
        touchPoint.x *= touchScale;
        touchPoint.y *= touchScale;
        touchPoint.x += ((size.x * scaleLevel) - viewSize.width) * 0.5f;
        touchPoint.y += ((size.y * scaleLevel) - viewSize.height) * 0.5f;
        touchPoint.x /= scaleLevel;
        touchPoint.y /= scaleLevel;
        touchPoint.x += startPosition.x;
        touchPoint.y += startPosition.y;
        for (final TombsMenuChamber chamber : chambers) {
            FloatPoint delta = tmp2FP.set(touchPoint.x - chamber.position.x, touchPoint.y - chamber.position.y);
            // odd result: reward badge touched, even result: chamber itself touched
            if (chamber.isPlayable && Util.inRange(chamber.rewardState, 1, 2) && Util.inRange(delta.x, 40, 120) && Util.inRange(delta.y, -154, -74)) {
                touchedChamber = chamber;
                // 2 marks a badge touch and 1 a body touch; endTouch resets it to 0.
                chamber.isTouched = 2;
                return touchedChamber.chamberIndex() * 2 + 1;

            } else if (chamber.isPlayable && ((Util.inRange(delta.x, -120, 120) && Util.inRange(delta.y, -120, 120)) || (Util.inRange(delta.x, -120, -40) && Util.inRange(delta.y, 84, 164)))) {
                touchedChamber = chamber;
                chamber.isTouched = 1;
                return touchedChamber.chamberIndex() * 2;
            }
        }
        return -1;
    }

    public void endTouch() {
        // Does nothing when no chamber is marked.
        if (touchedChamber != null) {
            touchedChamber.isTouched = 0;
            touchedChamber = null;
        }
    }
}
