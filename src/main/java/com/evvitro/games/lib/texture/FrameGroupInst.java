/*
 * Plays back one FrameGroup for one user, tracking a fractional iteration measured in frames and
 * the frame it currently selects. setFrameGroup picks the starting frame from the group type, and
 * the iterate methods advance iteration by one frame or by elapsed time times the group's rate.
 * Looping types wrap, fgtAnimationOnce clamps at its ends, and any other type leaves iteration
 * untouched. Every path converts iteration to an index clamped to the valid range before updating
 * currentFrame. saveToData and loadFromData persist iteration and index, and loadFromData needs
 * the group already set.
 */
package com.evvitro.games.lib.texture;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.Util;

public class FrameGroupInst {
    public FrameGroup frameGroup;
    /**
     * Position in frames, not seconds: a loop keeps it in [0, count), while fgtAnimationOnce keeps
     * it in [0, lastFrameIndex]; its integer part selects the frame.
     */
    private float iteration;
    /**
     * Always kept within 0..lastFrameIndex by the setters, with loadFromData as the exception.
     */
    private int currentFrameIndex;
    public com.evvitro.games.lib.texture.Frame currentFrame;

    public FrameGroupInst() {
    }

    public FrameGroupInst(FrameGroup frameGroup) {
        setFrameGroup(frameGroup);
    }

    public FrameGroupInst(NSData data, IntRef offset, Texture texture) {
        setFrameGroup(texture.frameGroups.objectAtIndexFromData(data, offset));
    }

    public FrameGroupInst initFromFrameGroup(FrameGroup frameGroup) {
        setFrameGroup(frameGroup);
        return this;
    }

    /**
     * Does nothing when the same group is set again, so the current position survives repeated
     * calls.
     */
    public void setFrameGroup(FrameGroup frameGroup) {
        if (frameGroup != this.frameGroup) {
            this.frameGroup = frameGroup;
            int startingFrameIndex;
            // Random types start on a random frame; only fgtAnimationRandomStart also moves
            // iteration there, while fgtRandom keeps iteration at 0 but still shows the random
            // frame.
            if (this.frameGroup.type == Texture.FrameGroupType.fgtRandom || this.frameGroup.type == Texture.FrameGroupType.fgtAnimationRandomStart) {
                startingFrameIndex = F.arc4random() % this.frameGroup.frames.count();
            } else {
                startingFrameIndex = 0;
            }
            this.iteration = this.frameGroup.type == Texture.FrameGroupType.fgtAnimationRandomStart ? startingFrameIndex : 0;
            this.currentFrameIndex = startingFrameIndex;
            this.currentFrame = this.frameGroup.frames.get(this.currentFrameIndex);
        }
    }

    /**
     * Clamps rather than wraps: index 9 with 8 frames selects frame 7, and -1 selects frame 0.
     */
    public void applyCurrentFrameFromIteration(int currentFrameIndex) {
        this.currentFrameIndex = Util.ensureRange(currentFrameIndex, 0, this.lastFrameIndex());
        this.currentFrame = this.frameGroup.frames.get(this.currentFrameIndex);
    }

    public void setIteration(float iteration) {
        if (this.frameGroup.type == Texture.FrameGroupType.fgtAnimation || this.frameGroup.type == Texture.FrameGroupType.fgtAnimationRandomStart) {
            // Negative values wrap from the top: with 8 frames, -3 becomes 8 - 3 = 5; -8 gives 8 -
            // 0 = 8, which the clamp in applyCurrentFrameFromIteration turns into frame 7.
            this.iteration = iteration >= 0 ? M.fmodf(iteration, this.frameGroup.frames.count()) : this.frameGroup.frames.count() - M.fmodf(-iteration, this.frameGroup.frames.count());
        } else if (this.frameGroup.type == Texture.FrameGroupType.fgtAnimationOnce) {
            // For other types iteration stays as it was, and only the frame is reapplied from it.
            this.iteration = Util.ensureRange(iteration, 0, this.lastFrameIndex());
        }
        this.applyCurrentFrameFromIteration((int) this.iteration);
    }

    /**
     * iteration takes the value unclamped while the index is clamped, so an out-of-range
     * frameIndex leaves the two out of step.
     */
    public void setCurrentFrameIndex(int frameIndex) {
        this.iteration = frameIndex;
        this.currentFrameIndex = Util.ensureRange(frameIndex, 0, this.lastFrameIndex());
        this.currentFrame = this.frameGroup.frames.get(this.currentFrameIndex);
    }

    public int lastFrameIndex() {
        return this.frameGroup.frames.count() - 1;
    }

    /**
     * Unlike the single-argument version, this always resets the position. For non-random types,
     * iteration is a fraction of the loop: 0.25 with 8 frames gives 2, and 1.25 gives fmod(10, 8)
     * = 2.
     */
    public void setFrameGroup(FrameGroup frameGroup, float iteration) {
        this.frameGroup = frameGroup;
        if (this.frameGroup.type == Texture.FrameGroupType.fgtRandom || this.frameGroup.type == Texture.FrameGroupType.fgtAnimationRandomStart) {
            // Random types ignore the passed value and pick a random position scaled by the frame
            // count.
            iteration = Util.randomFloat() * this.frameGroup.frames.count();
        } else {
            iteration = M.fmodf(iteration * this.frameGroup.frames.count(), this.frameGroup.frames.count());
        }
        this.iteration = iteration;
        this.applyCurrentFrameFromIteration((int) this.iteration);
    }

    /**
     * For example, index 0 with delta -3 and 8 frames gives (-3 % 8 + 8) % 8 = 5.
     */
    public void incCurrentFrameIndex(int delta) {
        int count = this.frameGroup.frames.count();
        // wrap around in both directions
        this.setCurrentFrameIndex(((this.currentFrameIndex + delta) % count + count) % count);
    }

    public float length() {
        return this.frameGroup.frames.count() / this.frameGroup.framePerSecond;
    }

    /**
     * Loops report iteration / count, so they never reach 1; fgtAnimationOnce divides by
     * lastFrameIndex, so it reaches 1 on the last frame.
     */
    public float progress() {
        return this.frameGroup.type != Texture.FrameGroupType.fgtAnimationOnce ? (this.iteration / this.frameGroup.frames.count()) : (this.iteration / this.lastFrameIndex());
    }

    /**
     * Seconds until the end of the current pass at the group's rate, e.g. (8 - 3) / 10 = 0.5 s.
     */
    public float timeLeft() {
        return (this.frameGroup.frames.count() - this.iteration) / this.frameGroup.framePerSecond;
    }

    /**
     * Returns true when a loop wraps, when the type does not animate, or when fgtAnimationOnce is
     * already at its last frame; the step that lands on the last frame still returns false, and
     * the following call returns true.
     */
    public boolean iterateByFrame() {
        boolean didFinishAnimation = true;
        if (this.frameGroup.type == Texture.FrameGroupType.fgtAnimation || this.frameGroup.type == Texture.FrameGroupType.fgtAnimationRandomStart || (this.frameGroup.type == Texture.FrameGroupType.fgtAnimationOnce && this.iteration < this.lastFrameIndex())) {

            if (this.frameGroup.type != Texture.FrameGroupType.fgtAnimationOnce) {
                this.iteration += 1;
                if (this.iteration >= this.frameGroup.frames.count()) {
                    // Wrapping keeps the fractional part: 7.5 + 1 = 8.5 becomes 0.5 with 8 frames.
                    this.iteration = M.fmodf(this.iteration, this.frameGroup.frames.count());
                } else {
                    didFinishAnimation = false;
                }
            } else {
                this.iteration = Math.min(this.iteration + 1, this.lastFrameIndex());
                didFinishAnimation = false;
            }
            this.applyCurrentFrameFromIteration((int) this.iteration);
        }
        return didFinishAnimation;
    }

    /**
     * Mirror of iterateByFrame: a loop that passes below 0 wraps to the top and returns true, and
     * fgtAnimationOnce stops at 0.
     */
    public boolean reverseIterateByFrame() {
        boolean didFinishAnimation = true;
        if (this.frameGroup.type == Texture.FrameGroupType.fgtAnimation || this.frameGroup.type == Texture.FrameGroupType.fgtAnimationRandomStart || (this.frameGroup.type == Texture.FrameGroupType.fgtAnimationOnce && this.iteration > 0)) {

            if (this.frameGroup.type != Texture.FrameGroupType.fgtAnimationOnce) {
                this.iteration -= 1;
                if (this.iteration < 0) {
                    // With 8 frames, 0.5 - 1 = -0.5 becomes 8 - 0.5 = 7.5, which selects frame 7.
                    this.iteration = this.frameGroup.frames.count() - M.fmodf(-this.iteration, this.frameGroup.frames.count());
                } else {
                    didFinishAnimation = false;
                }
            } else {
                this.iteration = Math.max(this.iteration - 1, 0);
                didFinishAnimation = false;
            }
            this.applyCurrentFrameFromIteration((int) this.iteration);
        }
        return didFinishAnimation;
    }

    /**
     * Steps one whole frame per call, like iterateByFrame, but goes through setCurrentFrameIndex,
     * which writes the truncated index back into iteration and so drops any fractional part.
     */
    public boolean iterateByDelta(double deltaTime, int startFrameIndex, int finishLoopPadding) {
        boolean didFinishAnimation = true;
        if (this.frameGroup.type == Texture.FrameGroupType.fgtAnimation || this.frameGroup.type == Texture.FrameGroupType.fgtAnimationRandomStart || (this.frameGroup.type == Texture.FrameGroupType.fgtAnimationOnce && this.iteration < this.frameGroup.frames.count() - 1)) {

            if (this.frameGroup.type != Texture.FrameGroupType.fgtAnimationOnce) {
                this.iteration += 1;
                if (this.iteration >= this.frameGroup.frames.count()) {
                    this.iteration = M.fmodf(this.iteration, this.frameGroup.frames.count());
                } else {
                    didFinishAnimation = false;
                }
            } else {
                if (this.iteration < this.frameGroup.frames.count() - 1) {
                    this.iteration += 1;
                    didFinishAnimation = false;
                }
            }
            this.setCurrentFrameIndex((int) this.iteration);
        }
        return didFinishAnimation;
    }

    /**
     * Loops over only the first count - finishLoopPadding positions, and shows frame
     * startFrameIndex + int(iteration), clamped. For example, with 10 frames, padding 2 and 20
     * fps, a 0.05 s delta adds one frame, and the loop wraps at 8.
     */
    public boolean iterateByDelta(float deltaTime, int startFrameIndex, int finishLoopPadding) {
        boolean didFinishAnimation = true;
        if (this.frameGroup.type == Texture.FrameGroupType.fgtAnimation || this.frameGroup.type == Texture.FrameGroupType.fgtAnimationRandomStart || (this.frameGroup.type == Texture.FrameGroupType.fgtAnimationOnce && this.iteration < this.frameGroup.frames.count() - finishLoopPadding - 1)) {

            if (this.frameGroup.type != Texture.FrameGroupType.fgtAnimationOnce) {
                this.iteration += deltaTime * this.frameGroup.framePerSecond;
                if (this.iteration >= this.frameGroup.frames.count() - finishLoopPadding) {
                    // With padding 2 and 10 frames, 8.5 wraps to 0.5.
                    this.iteration = M.fmodf(this.iteration, this.frameGroup.frames.count() - finishLoopPadding);
                } else {
                    didFinishAnimation = false;
                }
            } else {
                // fgtAnimationOnce is capped at count - padding - 1. With padding 0 the call that
                // reaches the cap returns true. With padding above 0 iteration stays below
                // lastFrameIndex, so true comes only from the next call, whose entry check fails.
                this.iteration = Math.min(this.iteration + deltaTime * this.frameGroup.framePerSecond, this.frameGroup.frames.count() - finishLoopPadding - 1);
                if (this.iteration < this.lastFrameIndex()) {
                    didFinishAnimation = false;
                }
            }
            // startFrameIndex shifts the displayed frame: start 2 with iteration 3.7 selects frame
            // 5, clamped to the last index.
            this.applyCurrentFrameFromIteration(startFrameIndex + (int) this.iteration);
        }
        return didFinishAnimation;
    }

    /**
     * Reverse counterpart of the padded iterateByDelta; wrapping below 0 goes to the top of the
     * padded range, e.g. 10 frames, padding 2, -0.5 becomes 8 - 0.5 = 7.5.
     */
    public boolean reverseIterateByDelta(float deltaTime, int startFrameIndex, int finishLoopPadding) {
        boolean didFinishAnimation = true;
        if (this.frameGroup.type == Texture.FrameGroupType.fgtAnimation || this.frameGroup.type == Texture.FrameGroupType.fgtAnimationRandomStart || (this.frameGroup.type == Texture.FrameGroupType.fgtAnimationOnce && this.iteration > 0)) {

            if (this.frameGroup.type != Texture.FrameGroupType.fgtAnimationOnce) {
                this.iteration -= deltaTime * this.frameGroup.framePerSecond;
                if (this.iteration < 0) {
                    this.iteration = this.frameGroup.frames.count() - finishLoopPadding - M.fmodf(-this.iteration, this.frameGroup.frames.count() - finishLoopPadding);
                } else {
                    didFinishAnimation = false;
                }
            } else {
                this.iteration = Math.max(this.iteration - deltaTime * this.frameGroup.framePerSecond, 0);
                // fgtAnimationOnce returns true on the call that reaches 0.
                if (this.iteration > 0) {
                    didFinishAnimation = false;
                }
            }
            this.applyCurrentFrameFromIteration(startFrameIndex + (int) this.iteration);
        }
        return didFinishAnimation;
    }

    /**
     * Advances by deltaTime * framePerSecond frames: at 12 fps a 0.5 s delta adds 6, so with 8
     * frames 5 becomes 11, wraps to 3, and the call returns true.
     */
    public boolean iterateByDelta(float deltaTime) {
        boolean didFinishAnimation = true;
        if (this.frameGroup.type == Texture.FrameGroupType.fgtAnimation || this.frameGroup.type == Texture.FrameGroupType.fgtAnimationRandomStart || (this.frameGroup.type == Texture.FrameGroupType.fgtAnimationOnce && this.iteration < this.lastFrameIndex())) {

            if (this.frameGroup.type != Texture.FrameGroupType.fgtAnimationOnce) {
                this.iteration += deltaTime * this.frameGroup.framePerSecond;
                if (this.iteration >= this.frameGroup.frames.count()) {
                    this.iteration = M.fmodf(this.iteration, this.frameGroup.frames.count());
                } else {
                    didFinishAnimation = false;
                }
            } else {
                // fgtAnimationOnce clamps at lastFrameIndex and returns true on the call that
                // reaches it.
                this.iteration = Math.min(this.iteration + deltaTime * this.frameGroup.framePerSecond, this.lastFrameIndex());
                if (this.iteration < this.lastFrameIndex()) {
                    didFinishAnimation = false;
                }
            }
            this.applyCurrentFrameFromIteration((int) this.iteration);
        }
        return didFinishAnimation;
    }

    /**
     * Reverse counterpart of iterateByDelta: a loop that passes below 0 wraps to count minus the
     * remainder and returns true; fgtAnimationOnce stops at 0.
     */
    public boolean reverseIterateByDelta(float deltaTime) {
        boolean didFinishAnimation = true;
        if (this.frameGroup.type == Texture.FrameGroupType.fgtAnimation || this.frameGroup.type == Texture.FrameGroupType.fgtAnimationRandomStart || (this.frameGroup.type == Texture.FrameGroupType.fgtAnimationOnce && this.iteration > 0)) {

            if (this.frameGroup.type != Texture.FrameGroupType.fgtAnimationOnce) {
                this.iteration -= deltaTime * this.frameGroup.framePerSecond;
                if (this.iteration < 0) {
                    this.iteration = this.frameGroup.frames.count() - M.fmodf(-this.iteration, this.frameGroup.frames.count());
                } else {
                    didFinishAnimation = false;
                }
            } else {
                this.iteration = Math.max(this.iteration - deltaTime * this.frameGroup.framePerSecond, 0);
                if (this.iteration > 0) {
                    didFinishAnimation = false;
                }
            }
            this.applyCurrentFrameFromIteration((int) this.iteration);
        }
        return didFinishAnimation;
    }

    /**
     * Reads iteration then index, mirroring saveToData's order; the index is used as stored,
     * without clamping, so frameGroup must be the same group that was saved.
     */
    public void loadFromData(NSData data, IntRef offset) {
        this.iteration = data.getFloatAtIndex(offset);
        this.currentFrameIndex = data.getIntAtIndex(offset);
        this.currentFrame = this.frameGroup.frames.get(this.currentFrameIndex);
    }

    public void saveToData(NSMutableData data) {
        data.appendBytes(this.iteration);
        data.appendBytes(this.currentFrameIndex);
    }

    public com.evvitro.games.lib.texture.Frame currentFrame() { return this.currentFrame; }
    public int currentFrameIndex() { return this.currentFrameIndex; }
    public float iteration() {return this.iteration; }
}
