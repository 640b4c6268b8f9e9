/*
 * Turns one loaded scene into a page of the campaign map, either the overview page (index 0),
 * whose chambers stand for packs, or a pack page, whose chambers are levels. postLoad walks the
 * chamber links from a start chamber to build a tree, numbers every chamber, sorts the list by
 * that number and groups chambers. Later calls depend on that order. recalculateChambers fills
 * per-difficulty progress counts, which isFinished, chamberFinished and the overview page then
 * read. Drawing and touch work in a 1080-wide design space and convert to and from view units with
 * drawScale and touchScale.
 */
package com.evvitro.games.brickbreaker.game.core.ui;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.GameData;
import com.evvitro.games.brickbreaker.game.core.Profile;
import com.evvitro.games.engine.core.FloatRef;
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
import com.evvitro.games.lib.interop.NSComparator;
import com.evvitro.games.lib.interop.NSHashTable;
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
import com.evvitro.games.lib.util.Util;

import java.util.Locale;

/**
 * Except on page 0, chambers.get(i) holds chamber number chambers.get(0).chamberIndex() + i after
 * postLoad, so index lookups subtract the first chamber's number.
 */
public class CampaignMenuPage extends Scene {
    public int pageIndex;
    public GLUtil glUtil;
    public GameData gameData;
    public Profile profile;
    public FinalTexture menuTexture;
    public GLKMatrix4 pageMatrix;
    public CGSize viewSize;
    public float drawScale;
    public float touchScale;
    public NSMutableArray<CampaignMenuChamber> chambers;
    public CampaignMenuChamber touchedChamber;
    public FrameGroup levelThumbnailsFrameGroup;
    public FloatColor globalTint;
    public UIView view;

    public NSMutableArray<NSMutableArray<CampaignMenuChamber>> chamberGroups;
    public EmitterInst checkpointEmitterInst1;
    public EmitterInst checkpointEmitterInst2;

    public EmitterInst activityIndicatorEmitterInst1;
    public EmitterInst activityIndicatorEmitterInst2;

    public EmitterInst unlockEmitterInst1;
    public EmitterInst unlockEmitterInst2;

    public float alertScale;
    /**
     * These five arrays exist only when pageIndex > 0 and hold one slot per difficulty, indexed by
     * gameData.campaignSelectedDifficulty.
     */
    public boolean[] isRewardClaimed;
    public int[] finishedNormalChamberCount;
    public int[] finishedSpecialChamberCount;
    public int[] unfinishedNormalChamberCount;
    public int[] unfinishedSpecialChamberCount;

    public CampaignMenuPage() {
        super();
        viewSize = new CGSize();
        pageMatrix = new GLKMatrix4();
        globalTint = P.floatColorPWP.next();
    }

    public CampaignMenuPage initWithViewController(GLKViewController viewController, CGSize size, double viewHeightPadding, int index, SceneList aSceneList) {
        super.initWithScenes(aSceneList);

        glUtil = GLUtil.sharedUtil();
        gameData = GameData.sharedGameData();
        menuTexture = aSceneList.texture;
        profile = Profile.sharedProfile();
        view = viewController.view;

        // Design space is 1080 wide; for a 360-wide view drawScale is 3, so viewSize becomes 1080
        // by three times the height.
        drawScale = 1080.0f / size.width;
        viewSize = CGSize.CGSizeMake(
                size.width * drawScale,
                size.height * drawScale);
        // Maps raw touch points into design units; with 360-point-wide bounds and a viewSize width
        // of 1080 this is 3.
        touchScale = viewSize.width / viewController.view.bounds.size.width;

        pageIndex = index;
        // Page 0 gets no thumbnails and no progress arrays, so the methods that read those arrays
        // are only used on pack pages.
        if (pageIndex > 0) {
            levelThumbnailsFrameGroup = menuTexture.frameGroups.get(2);

            isRewardClaimed = F.mallocBooleanArray(F.sizeof(F.typeNames._boolean) * 3);

            finishedNormalChamberCount = new int[3];
            finishedSpecialChamberCount = new int[3];
            unfinishedNormalChamberCount = new int[3];
            unfinishedSpecialChamberCount = new int[3];
        }

        return this;
    }

    public void dealloc() {
        // Mirrors the allocation in initWithViewController, which happens only for pack pages.
        if (pageIndex > 0) {
            F.free(isRewardClaimed);

            F.free(finishedNormalChamberCount);
            F.free(finishedSpecialChamberCount);
            F.free(unfinishedNormalChamberCount);
            F.free(unfinishedSpecialChamberCount);
        }
    }

    /**
     * Depth-first walk that sets prevChamber on each newly reached neighbour, so a non-null
     * prevChamber marks a visited chamber and cycles are cut. totalSubChamberCount ends as the
     * number of descendants: children with 2 and 0 descendants give 1+2 + 1+0 = 4. Children are
     * then sorted largest subtree first.
     */
    public void exploreChamber(CampaignMenuChamber chamber) {
        chamber.totalSubChamberCount = 0;

        for (CampaignMenuChamber neighbourChamber : (NSHashTable<CampaignMenuChamber>) (NSHashTable) chamber.markedObjectNeighbours()) {
            if (neighbourChamber.prevChamber == null) {
                neighbourChamber.prevChamber = chamber;

                exploreChamber(neighbourChamber);

                chamber.subChambers.addObject(neighbourChamber);
                chamber.totalSubChamberCount += 1 + neighbourChamber.totalSubChamberCount;
            }
        }

        chamber.subChambers.sortUsingComparator(new NSComparator<CampaignMenuChamber>() {
            @Override
            public F.NSComparisonResult compare(CampaignMenuChamber lhs, CampaignMenuChamber rhs) {
                if (lhs.totalSubChamberCount > rhs.totalSubChamberCount) {
                    return F.NSComparisonResult.NSOrderedAscending;
                } else if (lhs.totalSubChamberCount < rhs.totalSubChamberCount) {
                    return F.NSComparisonResult.NSOrderedDescending;
                }
                return F.NSComparisonResult.NSOrderedSame;
            }
        });
    }

    /**
     * Depth-first over the tree in subChambers order, largest subtree first. Each leaf other than
     * chambers.get(0) takes the current counter value and is marked special, and the counter
     * counts down. Leaves therefore take the highest numbers, starting at the value the caller
     * passes in.
     */
    public void indexSpecialChamber(CampaignMenuChamber chamber, IntRef inOutIndex) {
        if (chamber.subChambers.count() != 0) {
            for (CampaignMenuChamber subChamber : chamber.subChambers) {
                indexSpecialChamber(subChamber, inOutIndex);
            }
        } else {
            // When chambers.get(0) is a leaf it gets no number here, but the counter still moves
            // down by one.
            if (chamber != chambers.get(0)) {
                chamber.setChamberIndex(inOutIndex.value--);
                chamber.isSpecial = true;
            } else {
                inOutIndex.value--;
            }
        }
    }

    /**
     * Numbers chambers left unset by indexSpecialChamber, counting upwards. It visits the smallest
     * subtree first, because it takes lastObject. It empties subChambers as it goes, so it can run
     * only once per tree.
     */
    public void indexChamber(CampaignMenuChamber chamber, IntRef inOutIndex) {
        if (chamber.chamberIndex() == -1) {
            chamber.setChamberIndex(inOutIndex.value++);
        }

        while (chamber.subChambers.count() != 0) {
            indexChamber(chamber.subChambers.lastObject(), inOutIndex);
            chamber.subChambers.removeLastObject();
        }
    }

    @Override
    public void postLoad() {
        // Scales design units down to view units and shifts the page so its bottom edge (size.y)
        // lands on the bottom of the view when the offset is 0.
        pageMatrix = GLKit.GLKMatrix4TranslateSelf(GLKit.GLKMatrix4MakeScale(1.0f / drawScale, 1.0f / drawScale, 1.0f), 0.0f, viewSize.height - size.y, 0.0f);

        chambers = new NSMutableArray<CampaignMenuChamber>().
                initWithArray(
                        objects.filteredArrayUsingPredicate(
                                NSPredicate.predicateWithFormat(new PredicateFilter() {
                                    @Override
                                    public boolean check(Object object, Object arguments) {
                                        return object instanceof CampaignMenuChamber;
                                    }
                                })
                        ));

        // The start is the chamber at x = 540 with the largest y. If no chamber at x = 540 has a
        // larger y than the first chamber, the first chamber is used.
        CampaignMenuChamber startChamber = chambers.get(0);
        for (CampaignMenuChamber chamber : chambers) {
            if ((chamber.position.x == 540.0f) && (chamber.position.y > startChamber.position.y)) {
                startChamber = chamber;
            }
        }

        // A self-link marks the root as visited for exploreChamber. It is also how chamberFailed
        // recognises the end of the path.
        startChamber.prevChamber = startChamber;
        exploreChamber(startChamber);

        if (pageIndex == 0) {
            for (CampaignMenuChamber chamber : chambers) {
                // On the overview page each chamber's number comes from its SubPageIndex property
                // and is the index of the pack page it opens.
                chamber.setChamberIndex(chamber.properties.intForKey("SubPageIndex"));
            }
        } else {
            int startIndex = 0;

            if (pageIndex > 1) {
                // Numbering carries on from the previous page. That page must already have run
                // postLoad, so that its chambers are sorted and numbered.
                startIndex = gameData.campaignMenuPages.get(pageIndex - 1).chambers.lastObject().chamberIndex() + 1;
            }

            // Special numbers are handed out downwards from startIndex + count. The counter is
            // then reset so that normal chambers count upwards from startIndex.
            IntRef index = new IntRef(startIndex + chambers.count());
            indexSpecialChamber(startChamber, index);
            index.value = startIndex;
            indexChamber(startChamber, index);
        }

        chambers.sortUsingComparator(new NSComparator<CampaignMenuChamber>() {
            @Override
            public F.NSComparisonResult compare(CampaignMenuChamber lhs, CampaignMenuChamber rhs) {
                if (lhs.chamberIndex() < rhs.chamberIndex()) {
                    return F.NSComparisonResult.NSOrderedAscending;
                } else if (lhs.chamberIndex() > rhs.chamberIndex()) {
                    return F.NSComparisonResult.NSOrderedDescending;
                }
                return F.NSComparisonResult.NSOrderedSame;
            }
        });

        // A chamberGroupIndex of -1 means the chamber belongs to no group. When no chamber is
        // grouped, one empty group is still created.
        int maxGroupIndex = 0;

        for (CampaignMenuChamber chamber : chambers) {
            if (chamber.chamberGroupIndex != -1) {
                maxGroupIndex = M.MAX(maxGroupIndex, chamber.chamberGroupIndex);
            }
        }

        chamberGroups = new NSMutableArray<NSMutableArray<CampaignMenuChamber>>().initWithCapacity(maxGroupIndex + 1);

        for (int i = 0; i <= maxGroupIndex; i++) {
            chamberGroups.addObject(new NSMutableArray<CampaignMenuChamber>().init());
        }

        for (CampaignMenuChamber chamber : chambers) {
            if (chamber.chamberGroupIndex != -1) {
                chamberGroups.get(chamber.chamberGroupIndex).addObject(chamber);
            }
        }

        super.postLoad();
    }

    /**
     * Gives the finished share of special or normal chambers for the selected difficulty, for
     * example 3 of 4 gives 0.75. If the page has no chambers of that kind, 0/0 yields NaN.
     */
    public float progressOfSpecialChambers(boolean isSpecial) {
        if (isSpecial) {
            return (float) finishedSpecialChamberCount[gameData.campaignSelectedDifficulty] /
                    (float) (finishedSpecialChamberCount[gameData.campaignSelectedDifficulty] + unfinishedSpecialChamberCount[gameData.campaignSelectedDifficulty]);
        }
        return (float) finishedNormalChamberCount[gameData.campaignSelectedDifficulty] /
                (float) (finishedNormalChamberCount[gameData.campaignSelectedDifficulty] + unfinishedNormalChamberCount[gameData.campaignSelectedDifficulty]);
    }

    /**
     * The format gets two integers, the finished count (normal plus special) and the total chamber
     * count, so "%d/%d" gives e.g. "5/12".
     */
    public String progressUsingFormat(String format) {
        return String.format(Locale.US, format, finishedNormalChamberCount[gameData.campaignSelectedDifficulty] + finishedSpecialChamberCount[gameData.campaignSelectedDifficulty], chambers.count());
    }

    /**
     * Reads the counts last written by recalculateChambers for the selected difficulty. A negative
     * difficulty reports 0.
     */
    public int isFinished() {
        int finished = 0;

        if (gameData.campaignSelectedDifficulty < 0)
            return 0;

        if ((unfinishedNormalChamberCount[gameData.campaignSelectedDifficulty] > 0)) {
            // normal chambers remain
        } else {
            if ((unfinishedSpecialChamberCount[gameData.campaignSelectedDifficulty] > 0)) {
                // normal chambers complete, special chambers remain
                finished = 1;
            } else {
                // all chambers complete
                finished = 2;
            }
        }

        return finished;
    }

    public int isFinishedOnDifficulty(int difficulty) {
        if (unfinishedNormalChamberCount[difficulty] > 0) {
            return 0;
        }

        if (unfinishedSpecialChamberCount[difficulty] > 0) {
            return 1;
        }

        return 2;
    }

    /**
     * Converts a global chamber number into a list position by subtracting the first chamber's
     * number.
     */
    public boolean isChamberSpecial(int index) {
        return chambers.get(index - chambers.get(0).chamberIndex()).isSpecial;
    }

    /**
     * The position is divided back into view units; with drawScale 3, x = 540 becomes 180.
     */
    public FloatPoint positionOfChamber(int index) {
        FloatPoint position = chambers.get(index - chambers.get(0).chamberIndex()).position.copy();

        position.x = position.x / drawScale;
        position.y = position.y / drawScale;
        return position;
    }

    /**
     * Returns the chamber number with the largest y among chambers still of interest, or -1. On
     * the overview page a pack is of interest while normal chambers remain, or when it is fully
     * done but its reward for this difficulty is unclaimed. On pack pages the highlighted chambers
     * are of interest.
     */
    public int indexOfLowestChamberOfInterest() {
        int bestIndex;
        float bestY;

        if (pageIndex == 0) {
            bestIndex = -1;
            // Starting at 0 means only chambers with y above 0 can be picked in this pass.
            bestY = 0.0f;

            for (CampaignMenuChamber chamber : chambers) {

                CampaignMenuPage page = gameData.campaignMenuPages.get(chamber.chamberIndex());

                if (
                        page.isFinished() != 0 &&
                                (
                                        (page.isFinished() != 2) ||
                                                (page.isRewardClaimed[gameData.campaignSelectedDifficulty])
                                )
                        ) {
                    // pack finished and nothing left to claim
                } else {
                    if (chamber.position.y > bestY) {
                        bestIndex = chamber.chamberIndex();
                        bestY = chamber.position.y;
                    }
                }
            }
        } else {
            bestIndex = -1;
            bestY = 0.0f;

            for (CampaignMenuChamber chamber : chambers) {
                if (chamber.isHighlighted) {
                    if (chamber.position.y > bestY) {
                        bestIndex = chamber.chamberIndex();
                        bestY = chamber.position.y;
                    }
                }
            }
        }

        // As a fallback, take the chamber with the smallest y, but only one strictly below the
        // first chamber's y, so -1 can still be returned.
        if (bestIndex == -1) {
            bestIndex = -1;
            bestY = chambers.get(0).position.y;

            for (CampaignMenuChamber chamber : chambers) {
                if (chamber.position.y < bestY) {
                    bestIndex = chamber.chamberIndex();
                    bestY = chamber.position.y;
                }
            }
        }

        return bestIndex;
    }

    /**
     * Called on the overview page, where the sort by SubPageIndex is relied on to put the chamber
     * for pack packIndex at position packIndex - 1.
     */
    public void packRewardClaimed(int packIndex) {
        gameData.campaignMenuPages.get(packIndex).isRewardClaimed[gameData.campaignSelectedDifficulty] = true;
        chambers.get(packIndex - 1).rebuildFrames();
    }

    /**
     * Marks the chamber finished. On a first finish it also unlocks highlighted chambers whose
     * prevChamber is this one. headway gets the middle of their y span in design units: a finish
     * at 900 that unlocks a chamber at 600 gives 750. Returns true only when this first finish
     * completes what the chamber's kind requires.
     */
    public boolean chamberFinished(int chamberIndex, boolean firstTime, FloatRef headway) {
        chambers.get(chamberIndex - chambers.get(0).chamberIndex()).chamberFinishedFirstTime(firstTime, false);

        float minY = chambers.get(chamberIndex - chambers.get(0).chamberIndex()).position.y;
        float maxY = minY;

        if (firstTime) {

            for (CampaignMenuChamber chamber : chambers) {
                if ((chamber.prevChamber != null) &&
                        (chamber.prevChamber.chamberIndex() == chamberIndex) &&
                        (chamber.isHighlighted)) {
                    chamber.chamberUnlocked();

                    minY = M.MIN(minY, chamber.position.y);
                    maxY = M.MAX(maxY, chamber.position.y);
                }
            }
        }

        headway.value = (minY + maxY) * 0.5f;


        try {
            // A difficulty outside 0..2 would index past the three-slot arrays, so it is logged
            // with its context. If the logging itself fails, the method records it to Crashlytics
            // and gives up with false.
            if (!Util.inRange(gameData.campaignSelectedDifficulty, 0, 2)) {
                FIRAnalyticsDebugger.debugAtLocation("CampaignMenuPage.chamberFinished", NSString.stringWithFormat("ci=%d,pi=%d,ft=%d,d=%d", chamberIndex, pageIndex, firstTime ? 1 : 0, gameData.campaignSelectedDifficulty));
            }
        } catch (Exception e) {
            try {
                FIRAnalyticsDebugger.debugAtLocation("CampaignMenuPage.chamberFinished", e.getMessage());
            } catch (Exception ec) {
                FirebaseCrashlytics.getInstance().recordException(ec);
                return false;
            }
        }

        try {
            int requiredFinished = isFinished();

            boolean isSpecial = chambers.get(chamberIndex - chambers.get(0).chamberIndex()).isSpecial;
            // A normal chamber needs only the normal chambers done (1 or more). A special chamber
            // needs all chambers done (2). This uses the counts as last set by
            // recalculateChambers.
            boolean levelFinished = requiredFinished >= (isSpecial ? 2 : 1);

            if (firstTime && levelFinished) {
                // Marks the matching pack chamber on the overview page, which sits at position
                // pageIndex - 1 there.
                gameData.campaignMenuPages.get(0).chambers.get(pageIndex - 1).chamberFinishedFirstTime(true, isSpecial);
                return true;
            }

            return false;
        } catch (Exception e2) {
            FirebaseCrashlytics.getInstance().recordException(e2);
            return false;
        }
    }

    /**
     * Marks the failed chamber and then walks back along prevChamber, passing offsets 0, 1, 2 and
     * so on. It stops at the root or at the first chamber in a different group. Ungrouped chambers
     * share -1, so a run of ungrouped ancestors is walked too. headway gets the middle of the y
     * span walked.
     */
    public void chamberFailed(int chamberIndex, FloatRef headway) {
        CampaignMenuChamber chamber = chambers.get(chamberIndex - chambers.get(0).chamberIndex());
        int chamberGroupIndex = chamber.chamberGroupIndex;
        float minY = chamber.position.y;
        float maxY = minY;

        int chamberOffset = 0;

        // walk back along the path while staying in the same chamber group
        do {
            chamber.chamberFailedWithOffset(chamberOffset++);
            minY = M.MIN(minY, chamber.position.y);
            maxY = M.MAX(maxY, chamber.position.y);

            if (chamber.prevChamber != chamber) {
                chamber = chamber.prevChamber;
            } else {
                chamber = null;
            }
        } while ((chamber != null) && (chamber.chamberGroupIndex == chamberGroupIndex));

        headway.set((minY + maxY) * 0.5f);
    }

    /**
     * Recounts only the selected difficulty's slot. A chamber counts as finished once its level
     * statistics show at least one play.
     */
    public void recalculateChambers() {
        int difficulty = gameData.campaignSelectedDifficulty;

        if (pageIndex > 0) {
            // Profile reward flags are indexed by pack, where pack k is page k + 1.
            isRewardClaimed[difficulty] = profile.campaignPackRewardsClaimed[difficulty][pageIndex - 1];
        }

        finishedNormalChamberCount[difficulty] = 0;
        finishedSpecialChamberCount[difficulty] = 0;
        unfinishedNormalChamberCount[difficulty] = 0;
        unfinishedSpecialChamberCount[difficulty] = 0;

        for (CampaignMenuChamber chamber : chambers) {
            if (profile.levelStatisticsOfGameMode(Enums.GameMode.gmCampaign, difficulty, chamber.chamberIndex()).timesPlayed > 0) {
                if (chamber.isSpecial) {
                    finishedSpecialChamberCount[difficulty] += 1;
                } else {
                    finishedNormalChamberCount[difficulty] += 1;
                }
            } else {
                if (chamber.isSpecial) {
                    unfinishedSpecialChamberCount[difficulty] += 1;
                } else {
                    unfinishedNormalChamberCount[difficulty] += 1;
                }
            }
        }
    }

    public void loadLevelThumbnails() {
        if (pageIndex > 0) {
            // Only the first chamber's inner frame image is prepared or released here.
            chambers.get(0).innerFrame.textureImage.prepareLoad();
        }
    }

    public void unloadLevelThumbnails() {
        if (pageIndex > 0) {
            chambers.get(0).innerFrame.textureImage.prepareUnload();

            for (CampaignMenuChamber chamber : chambers) {
                chamber.finalizeAnimation();
            }
        }
    }

    /**
     * Uses |= rather than ||, so every chamber advances even after one has returned true.
     */
    public boolean iterateByDelta(final float delta) {
        boolean retVal = false;

        for (CampaignMenuChamber chamber : chambers) {
            retVal |= chamber.iterateByDelta(delta);
        }

        return retVal;
    }

    /**
     * Scratch matrices and range shared by every page. Their contents are only valid until the
     * next draw.
     */
    static GLKMatrix4 drawWithMatrixTemp = new GLKMatrix4();
    private static GLKMatrix4 bindMatrix = new GLKMatrix4();
    private static GLKMatrix4 operationMatrix = new GLKMatrix4();
    static FloatPoint _drawRange = new FloatPoint();

    public void drawWithMatrix(final GLKMatrix4 matrix, final float offset) {
        // The scroll offset is in view units and is applied before pageMatrix. offsetPage is the
        // same offset in design units.
        GLKMatrix4 matrixPage = GLKit.GLKMatrix4MultiplySelf(GLKit.GLKMatrix4Translate(drawWithMatrixTemp, matrix, 0.0f, -offset, 0.0f), pageMatrix);
        float offsetPage = offset * drawScale;

        // General elements

        FloatPoint drawRange = _drawRange.set(size.y - viewSize.height + offsetPage - 150.0f, size.y + offsetPage + 150.0f);
        for (SceneObject object : objects) {
            if (!(Util.inRange(object.position.y, drawRange.x, drawRange.y)))
                continue;

            if (!(object instanceof CampaignMenuChamber)) {
                ((CampaignMenuElement) object).drawWithMatrix(matrixPage);
            }
        }

        // Draws frame 0 of frame group 1 twice, centred below the page's bottom edge at offsets of
        // 67.5 and 202.5.
        glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindMatrix, matrixPage, size.x * 0.5f, size.y + 67.5f, 0.0f));
        menuTexture.frameGroups.get(1).frames.get(0).draw();

        glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindMatrix, matrixPage, size.x * 0.5f, size.y + 202.5f, 0.0f));
        menuTexture.frameGroups.get(1).frames.get(0).draw();

        // Chambers

        drawRange.set(size.y - viewSize.height + offsetPage - 270.0f, size.y + offsetPage + 225.0f);
        for (CampaignMenuChamber chamber : chambers) {
            if (!Util.inRange(chamber.position.y, drawRange.x, drawRange.y))
                continue;

            chamber.drawWithMatrix(matrixPage);
        }

        drawRange.set(size.y - viewSize.height + offsetPage - 270.0f, size.y + offsetPage + 225.0f);

        // Effects are drawn in a second pass with additive blending, after every chamber body is
        // drawn. The pop restores the previous mode.
        glUtil.pushBlendMode(Enums.BlendMode.bmAdd);
        for (CampaignMenuChamber chamber : chambers) {
            if (!Util.inRange(chamber.position.y, drawRange.x, drawRange.y))
                continue;

            chamber.drawEffectsWithMatrix(matrixPage);
        }
        glUtil.popBlendMode();

        // Resets the bound colour to the page tint after the chambers' drawing.
        glUtil.bindFloatColor(globalTint);
    }

    /**
     * Scales the caller's point into design units in place. The first hit in chamber order wins.
     * The result encodes the chamber number and the hit part: chamber 7's body gives 14 and its
     * reward badge gives 15. A miss gives -1.
     */
    public int handleTouch(CGPoint location/* inout */) {
        location.x = location.x * touchScale;
        location.y = location.y * touchScale;

        for (CampaignMenuChamber chamber : chambers) {

            FloatPoint delta = P.FP.next(location.x - chamber.position.x,
                    location.y - chamber.position.y);

            // The reward badge is a box 55..135 to the right of and 88..168 above the centre, and
            // it counts only while rewardState is 1 or 2. It is checked before the body so that it
            // takes priority where the two overlap.
            if (chamber.isPlayable && Util.inRange(chamber.rewardState, 1, 2) && Util.inRange(delta.x, 55.0f, 135.0f) && Util.inRange(delta.y, -168.0f, -88.0f)) {
                touchedChamber = chamber;
                touchedChamber.isTouched = 2;
                return touchedChamber.chamberIndex() * 2 + 1;

            } else if (chamber.isPlayable && ((Util.inRange(delta.x, -135.0f, 135.0f) && Util.inRange(delta.y, -135.0f, 135.0f)) || (Util.inRange(delta.x, -135.0f, -55.0f) && Util.inRange(delta.y, 99.0f, 179.0f)))) {
                touchedChamber = chamber;
                touchedChamber.isTouched = 1;
                return touchedChamber.chamberIndex() * 2;
            }
        }

        return -1;
    }

    /**
     * Clears the highlight set by handleTouch. It does nothing when no chamber was hit.
     */
    public void endTouch() {
        if (touchedChamber != null) {
            touchedChamber.isTouched = 0;
            touchedChamber = null;
        }
    }
}
