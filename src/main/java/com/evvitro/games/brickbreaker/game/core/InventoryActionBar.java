/*
 * Drives the level's inventory action bar. The bar is a toggle button, a row of `size` item slots
 * and an inventory button that slide out to the left, plus a badge showing how many item uses
 * remain. The signed `iteration` field holds the animation state that drawing, touch and tap
 * handling all read, and iterateByDelta advances it each frame. Tapping a filled slot only records
 * selectedIndex and starts closing; the item is consumed and its effect applied when the closing
 * animation reaches zero. Opening disables the paddle-and-ball selector and closing re-enables it.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;

import java.util.Locale;

public class InventoryActionBar {
    /**
     * Achievement thresholds: achievement k+1 is reported with progress totalUsed /
     * inventoryItemUseCounts[k], so 30 total uses reports 3, 1 and 0.
     */
    static final int inventoryItemUseCounts[] = new int[]{10, 25, 100};
    public int size;
    /**
     * Slot chosen by a tap, or -1 for none; iterateByDelta consumes it once the closing animation
     * finishes.
     */
    public int selectedIndex;
    private boolean isEnabled;
    private int useCount;
    public float idleIndicatorAlpha;
    /**
     * Animation state: 0 is closed, (0,1) is opening, 1 is fully open and [-1,0) is closing.
     * close() negates it, so a half-open bar closes from the same visual position.
     */
    public float iteration;
    /**
     * Countdown that runs only while the bar is fully open; 0 means the bar stays open until input
     * closes it.
     */
    public float autoCloseIteration;
    /**
     * Target for levelIterationScale, which eases toward it, falling four times faster than it
     * rises.
     */
    public float targetLevelIterationScale;
    public float levelIterationScale;
    public LevelInst levelInst;
    /**
     * Set to 1 when the use count grows and then decays to 0; it drives the badge pulse in
     * drawWithMatrix.
     */
    public float useCountIncrementIteration;

    public InventoryActionBar initForLevelInst(LevelInst inst) {
        levelInst = inst;
        size = levelInst.profile.inventoryActionBarSize;
        setIsEnabled(Util.isOneTimeFlagEnabled("Tutorial_EnergyDroplet", false, false));
        useCount = levelInst.actionBarUseCount;
        targetLevelIterationScale = 1.0f;
        levelIterationScale = 1.0f;
        selectedIndex = -1;
        // Shows the bar at level start. The 1.225 set afterwards overrides the countdown chosen by
        // open(), so the bar closes itself shortly after appearing.
        if (isEnabled && levelInst.profile.inventoryActionBarItemCount > 0) {
            open();
            autoCloseIteration = 1.225f;
        }
        return this;
    }

    public void setIsEnabled(boolean value) {
        isEnabled = value;
        if( isEnabled == false ) {
            idleIndicatorAlpha = 0.0f;
        }
    }

    public void setUseCount(int value) {
        // Only an increase triggers the badge pulse; the decrement from consuming an item just
        // updates the count.
        if( value > useCount ) {
            useCountIncrementIteration = 1.0f;
        }
        useCount = value;
    }

    public boolean canOpenInventory() {
        return (levelInst.areBallsReactive() && levelInst.paddle.oneTimeBallMagnet());
    }

    public boolean canOpenActionBar() {
        // The bar can open when the inventory itself could open, or when uses remain and at least
        // one item exists.
        return ((levelInst.areBallsReactive() && levelInst.paddle.oneTimeBallMagnet()) || (useCount > 0 && levelInst.profile.inventoryActionBarItemCount > 0));
    }

    public void open() {
        // Auto close after 10 delta units applies only in a started level outside the tutorial
        // steps tsInventoryActionBar to tsInventoryUseItem; during those steps the bar waits for
        // the player.
        autoCloseIteration = ((levelInst.isStarted && !Util.inRange(levelInst.tutorialStep.value, Enums.LevelTutorialStep.tsInventoryActionBar.value, Enums.LevelTutorialStep.tsInventoryUseItem.value)) ? 10.0f : 0.0f);
        // Reverses a closing animation from its current point, e.g. -0.4 becomes 0.4. A closed bar
        // starts at 0.001 so that the opening branch of iterateByDelta picks it up.
        iteration = M.MAX(-iteration, 0.001f);
        if (levelInst.paddleAndBallSelector != null) {
            levelInst.paddleAndBallSelector.setIsEnabled(false);
        }
    }

    public void close() {
        autoCloseIteration = 0.0f;
        // Negating keeps the visual position: 1 becomes -1 and the closing branch counts back to
        // 0. On a closed bar, 0 stays 0.
        iteration = -iteration;
        targetLevelIterationScale = 1.0f;
        if (levelInst.paddleAndBallSelector != null) {
            levelInst.paddleAndBallSelector.setIsEnabled(true);
        }
    }

    /**
     * Advances all timers by delta. Returns true while the open/close animation is moving, and
     * false when the bar is idle, fully open or auto closing.
     */
    public boolean iterateByDelta(float delta) {

        // Eases toward the target at 4 per delta unit going down and 1 going up, clamped so it
        // never overshoots.
        if (levelIterationScale > targetLevelIterationScale) {
            levelIterationScale = M.MAX(levelIterationScale - (4.0f * delta), targetLevelIterationScale);
        }

        if (levelIterationScale < targetLevelIterationScale) {
            levelIterationScale = M.MIN(levelIterationScale + delta, targetLevelIterationScale);
        }


        if (isEnabled && idleIndicatorAlpha < 1.0f) {
            idleIndicatorAlpha = M.MIN(idleIndicatorAlpha + (delta / 0.25f), 1.0f);
        }

        if (useCountIncrementIteration > 0.0f) {
            useCountIncrementIteration = M.MAX(useCountIncrementIteration - (delta / 0.8f), 0.0f);
        }

        // A full opening takes 0.175 delta units. The value is clamped at exactly 1 so the
        // equality tests elsewhere match.
        if (iteration > 0.0f && iteration < 1.0f) {
            iteration = M.MIN(iteration + (delta / 0.175f), 1.0f);
            return true;
        } else if (iteration == 1.0f && autoCloseIteration > 0.0f) {
            autoCloseIteration -= delta;
            if (autoCloseIteration <= 0.0f) {
                close();
            }
            return false;
        } else if (iteration < 0.0f) {
            iteration = M.MIN(iteration + (delta / 0.175f), 0.0f);
            // An item is used only when the close animation ends with a selection; closing without
            // one just returns to 0.
            if (iteration == 0.0f && selectedIndex != -1) {
                int itemIndex = levelInst.profile.inventoryActionBarItems[selectedIndex];
                levelInst.profile.setInventoryActionBarItem(-1, selectedIndex);
                ++(levelInst.profile.inventoryItemsUsed[itemIndex]);
                ++levelInst.inventoryItemsUsed;
                int totalUsedCount = levelInst.profile.totalInventoryItemsUsed();
                for (int k = 0; k < inventoryItemUseCounts.length; ++k) {
                    levelInst.profile.reportAchievement(String.format(Locale.US, "%s_UseInventoryItems_%d", "AncientBricks", k + 1), totalUsedCount / inventoryItemUseCounts[k]);
                }
                --useCount;
                selectedIndex = -1;
                // Effect strength is the item's base value scaled by the general inventory
                // efficiency upgrade. It goes to the ForTime appliers, is rounded into a fire
                // count for storm, and has 2 added for spiky.
                float itemValue = Core.inventoryPowerUpBaseValues[itemIndex] * levelInst.profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralInventoryItemEfficiency);
                switch (Enums.InventoryPowerupType.getItem(itemIndex)) {
                    case ipPaddleBeam:
                        levelInst.paddle.applyBeam();
                        break;
                    case ipPaddleShield:
                        levelInst.paddle.applyShieldForTime(itemValue);
                        break;
                    case ipPaddleBallForce:
                        levelInst.paddle.applyBallForceForTime(itemValue);
                        break;
                    case ipPaddleCollectablePickUp:
                        levelInst.paddle.applyCollectablePickUpForTime(itemValue);
                        break;
                    case ipPaddleCollectableMultiplier:
                        levelInst.paddle.applyCollectableMultiplierForTime(itemValue);
                        break;
                    case ipLevelBallShield:
                        levelInst.applyBallShieldForTime(itemValue);
                        break;
                    case ipLevelStorm:
                        levelInst.applyStormForFireTimes((int) M.roundf(itemValue));
                        break;
                    case ipBallLava:
                        for (Ball ball : levelInst.balls) {
                            ball.applyDestructionEffect(Enums.BallDestructionEffectType.deLava, itemValue, true);
                        }
                        break;
                    case ipBallSpiky:
                        for (Ball ball : levelInst.balls) {
                            ball.applyDestructionEffect(Enums.BallDestructionEffectType.deSpiky, 2.0f + itemValue, true);
                        }
                        break;
                    case ipBallSplit:
                        for (Ball ball : levelInst.balls) {
                            // Only balls in play that are not stuck to an object are split.
                            if (ball.ballState == Enums.BallState.bsInPlay && ball.stickedObject == null) {
                                ball.splitIntoBalls(8);
                            }
                        }
                        break;
                }
                // With no tutorial running, balls held on the magnet paddle are released once the
                // item has been applied.
                if (levelInst.areBallsReactive() && levelInst.paddle.oneTimeBallMagnet() && levelInst.tutorialStep == Enums.LevelTutorialStep.tsNone) {
                    levelInst.releaseAllBallsFromPaddleByTap();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Draws the background frame (frameIndex when disabled, frameIndex + 1 when enabled), then
     * either a centred text title or the icon frame at 0.75 scale. Disabled content is drawn at
     * half alpha.
     */
    public void drawButton(int frameIndex, int iconFrameIndex, String title, boolean isEnabled, GLKMatrix4 matrix, float globalAlpha) {
        levelInst.glUtil.bindFloatColor(levelInst.globalTint, (globalAlpha));
        levelInst.glUtil.bind2DMatrix(matrix);
        levelInst.uiElementsFrameGroup.frames.get(frameIndex + (isEnabled ? 1 : 0)).draw();
        levelInst.glUtil.bindFloatColor(levelInst.globalTint, (globalAlpha * ((isEnabled ? 1.0f : 0.5f))));
        if (title != null) {
            levelInst.gameData.baseFont.drawText(title, Util.FloatPointMake(P.FP.next(), 0.0f, -2.0f), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, matrix);
        } else {
            levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2(P.M4_bind1, matrix, 0.75f));
            levelInst.uiElementsFrameGroup.frames.get(iconFrameIndex).draw();
        }
    }

    static GLKMatrix4 tmpMatrix = new GLKMatrix4();

    public void drawWithMatrix(GLKMatrix4 matrix) {
        // Anchor at the toggle button: x is half of (viewWidth + 1080) minus 80, e.g. 1000 for a
        // 1080-wide view, and y is 1692. The other buttons are placed 160 apart to its left.
        GLKMatrix4 barMatrix = GLKit.GLKMatrix4Translate(tmpMatrix, matrix, (levelInst.viewSize.width + 1080.0f) * 0.5f - 80.0f, 1692.0f, 0.0f);
        // The bar fades out as the inventory display fades in.
        float localIdleAlpha = (idleIndicatorAlpha * (1.0f - levelInst.delegate.inventoryDisplayIteration()));
        if ( iteration != 0.0f ) {
            // Eases the animation: iteration2 = sin(|iteration|·π/2) sets the slide distance, and
            // iteration3 grows the scale from 0.5 to 1.
            float iteration2 = M.sinf(M.fabsf(iteration) * 1.5707964f);
            float iteration3 = ( iteration2 * 0.5f + 0.5f );
            // The inventory button sits one slot beyond the last item. With size 3, the slots are
            // at -480, -320 and -160, and the button is at -640 when fully open.
            float paddingOffset = (size + 1) * 160;
            levelInst.glUtil.bindFloatColor(levelInst.globalTint, localIdleAlpha * iteration2);
            drawButton(11, 13, null, canOpenInventory(), GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate(P.M4.next(), barMatrix, (-paddingOffset * iteration2), 0.0f, 0.0f), iteration3), localIdleAlpha);
            levelInst.glUtil.bindFloatColor(levelInst.globalTint, (localIdleAlpha * iteration2));
            for (int k = 0; k < size; ++k) {
                int itemIndex = levelInst.profile.inventoryActionBarItems[k];
                // Slots are dimmed when no uses remain, and empty slots are also dimmed while the
                // level is not paused.
                if (useCount == 0 || (levelInst.paused == 0 && itemIndex == -1)) {
                    levelInst.glUtil.bindFloatColor(levelInst.globalTint, ((localIdleAlpha * iteration2) * 0.5f));
                }
                levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate(P.M4_bind1, barMatrix, ((k - size) * 160.0f * iteration2), 0.0f, 0.0f), iteration3));
                // Frame 103 of group 5 is the empty slot; item icons start at frame 105, offset by
                // item index.
                levelInst.gameTexture.frameGroups.get(5).frames.get(itemIndex == -1 ? 103 : itemIndex + 105).draw();
                if (useCount == 0) {
                    levelInst.glUtil.bindFloatColor(levelInst.globalTint, (localIdleAlpha * iteration2));
                    if (itemIndex != -1) {
                        levelInst.uiElementsFrameGroup.frames.get(17).draw();
                    }
                }
                levelInst.glUtil.bindFloatColor(levelInst.globalTint);
            }
        }
        // The toggle button stays lit while fully open so it can be tapped to close.
        drawButton(11, 14, null, ((iteration == 1.0f) || canOpenActionBar()), barMatrix, localIdleAlpha);

        String useCountString = String.format(Locale.US, "%d", useCount);
        boolean isEnabled = canOpenActionBar() && (useCount > 0);
        // Places the use-count badge up and to the left of the toggle button.
        GLKMatrix4 itemMatrix = GLKit.GLKMatrix4TranslateSelf(barMatrix, -40.0f, -40.0f, 0.0f);
        // Pulse: three cosine cycles whose amplitude shrinks with useCountIncrementIteration. At
        // 5/6 the scale is 0.75 + 2·0.375·0.833 ≈ 1.375, and it is back at 0.75 when the value is
        // 0 or 1.
        float scale = (useCountIncrementIteration != 0.0f) ? (0.75f + ((1.0f - M.cosf(useCountIncrementIteration * 3.0f * 6.2831855f)) * 0.375f * useCountIncrementIteration)) : 0.75f;
        drawButton(15, -1, useCountString, isEnabled, GLUtil.GLKMatrix4Scale2Self(itemMatrix, scale), localIdleAlpha);
    }

    static FloatRect touchRect = new FloatRect();
    public boolean touchBegan(FloatPoint point) {
        // While open, claims touches inside the visible bar: (size + 2) buttons, each 160 wide and
        // 160 tall, ending at the toggle button's right edge and starting at y 1612.
        if (iteration > 0.0f && Util.FloatRectContainsPoint(Util.FloatRectMake(touchRect, (levelInst.viewSize.width + 1080.0f) * 0.5f - (float) (size + 2) * 160.0f, 1612.0f, (float) (size + 2) * 160.0f, 160.0f), point)) {
            return true;
        }
        // A touch outside the bar closes an open bar unless a tutorial step is active, and the
        // touch is still passed on.
        if (iteration > 0.0f && levelInst.tutorialStep == Enums.LevelTutorialStep.tsNone) {
            close();
        }
        return false;
    }

    public void touchMoved() {
        if (iteration > 0.0f) {
            close();
        }
    }

    public boolean handleTap(FloatPoint point) {
        if (!isEnabled) {
            return false;
        }
        if (!isEnabled && iteration <= 0.0f) {
            return false;
        }
        // Only taps in the bar's row, y from 1612 to 1772, are mapped to buttons.
        if (Util.inRange(point.y - 1612.0f, 0.0f, 160.0f)) {
            // Maps the distance d from the bar's right edge to a button. d in (0,160] gives size
            // (the toggle), each further 160 moves one slot left, and the last step gives -1 (the
            // inventory button). For example, with size 3, a 1080-wide view and x = 700: d = 380,
            // ceil gives 3, index is 1.
            int index = (size + 1) - (int) M.ceilf(((levelInst.viewSize.width + 1080.0f) * 0.5f - point.x) / 160.0f);
            if (index == size) {
                if (iteration <= 0.0f && canOpenActionBar()) {
                    if (levelInst.tutorialStep == Enums.LevelTutorialStep.tsNone || levelInst.tutorialStep == Enums.LevelTutorialStep.tsInventoryActionBar) {
                        open();
                        if (levelInst.isStarted && !Util.inRange(levelInst.tutorialStep.value, Enums.LevelTutorialStep.tsInventoryActionBar.value, Enums.LevelTutorialStep.tsInventoryUseItem.value)) {
                            // Opening by tap in normal play also slows the level toward 0.1 until
                            // close() resets the target to 1.
                            this.targetLevelIterationScale = 0.1f;
                        }
                        levelInst.gameData.sounds.soundForKey("Common-ButtonClick").setNeedsPlaying(true);
                        return true;
                    }
                    return false;
                } else if (iteration > 0.0f) {
                    if (levelInst.tutorialStep == Enums.LevelTutorialStep.tsNone) {
                        close();
                        levelInst.gameData.sounds.soundForKey("Common-ButtonClick").setNeedsPlaying(true);
                        return true;
                    }
                    return false;
                }
            } else if (index >= 0 && index < size && iteration == 1.0f) {
                // During the use-item tutorial step only the first slot responds.
                if (levelInst.tutorialStep == Enums.LevelTutorialStep.tsNone || (levelInst.tutorialStep == Enums.LevelTutorialStep.tsInventoryUseItem && index == 0)) {
                    int itemIndex = levelInst.profile.inventoryActionBarItems[index];
                    // An empty slot consumes the tap; only while paused does it open the
                    // inventory.
                    if (itemIndex == -1) {
                        if (levelInst.paused == 1) {
                            levelInst.delegate.displayInventory();
                            return true;
                        } else {
                            return true;
                        }
                    }
                    // With uses left, the choice is stored and the bar closes; the item takes
                    // effect when iterateByDelta finishes closing. With none left, the tap is
                    // still consumed.
                    if (useCount > 0) {
                        selectedIndex = index;
                        close();
                        levelInst.gameData.sounds.soundForKey("Common-ButtonClick").setNeedsPlaying(true);
                    }
                    return true;
                }
                return false;
            } else if (index == -1 && iteration == 1.0f && canOpenInventory()) {
                if (levelInst.tutorialStep == Enums.LevelTutorialStep.tsNone || levelInst.tutorialStep == Enums.LevelTutorialStep.tsInventoryInventory) {
                    levelInst.delegate.displayInventory();
                    return true;
                }
                return false;
            }
        }
        // Taps elsewhere close a fully open bar outside tutorials and are not consumed.
        if (iteration == 1.0f && levelInst.tutorialStep == Enums.LevelTutorialStep.tsNone) {
            close();
        }
        return false;
    }

    /**
     * Reads back the single use count that saveToData writes, then calls close(). An open bar
     * starts its closing animation, and the selector and level scale are reset.
     */
    public void loadFromData(final NSData data, final IntRef offset) {
        useCount = data.getBytes(useCount, offset, F.sizeof(useCount));
        close();
    }

    public void saveToData(final NSMutableData data) {
        data.appendBytes(useCount, F.sizeof(useCount));
    }

    public int useCount() {
        return useCount;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
