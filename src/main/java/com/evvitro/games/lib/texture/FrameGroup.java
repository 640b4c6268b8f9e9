/*
 * Owns a sequence of Frames that share one texture and describes how they are played back through
 * a group type and a frames-per-second rate. The constructor reads the frame list from the stream
 * and builds each frame through a supplied Frame class, then reads the type and rate. The lookups
 * convert a normalized value, an elapsed time or a random number into a frame index. The vertex
 * helpers concatenate the raw vertex data of all frames in list order.
 */
package com.evvitro.games.lib.texture;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FloatArrayPointer;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;

public class FrameGroup {
    public Texture texture;
    public NSArray<Frame> frames;
    public Texture.FrameGroupType type;
    public float framePerSecond;

    /**
     * Reads the frames, then the group type, then the rate; this order must match the stream
     * layout.
     */
    public FrameGroup(NSData data, IntRef offset, Texture texture, final Class<Frame> frameClass) {
        // Gives type a value from item 0 until the real type is read after the frames.
        this.type = Texture.FrameGroupType.getItem(0);
        this.texture = texture;
        // Each element is created through reflection from frameClass, so frames can be subclasses
        // of Frame that provide their own draw.
        this.frames = new NSMutableArray<Frame>(data, offset, new ExtendedRunnable<Frame>(this) {
            @Override
            public Frame callback(IntRef offset) {
                Frame frame = null;
                try {
                    frame = frameClass.newInstance().initFromData(data, offset, (FrameGroup) this.ref);
                } catch (Exception e) {
                    // A failed instantiation or read is logged and leaves a null element in
                    // frames.
                    D.error(e);
                }
                return frame;
            }
        });
        this.type = Texture.FrameGroupType.getFromData(data, offset);
        // Stored as a double in the stream and narrowed to float.
        this.framePerSecond = (float) data.getDoubleAtIndex(offset);
    }

    public FrameGroup setIsStaticTextureImage(boolean isStatic) {
        for (Frame frame : this.frames) {
            frame.textureImage.isStatic = isStatic;
        }
        return this;
    }

    public int getVertexDataSize() {
        int size = 0;
        for (int i = 0; i < this.frames.count(); i++) {
            size += this.frames.objectAtIndex(i).getVertexDataSize();
        }
        return size;
    }

    /**
     * Each frame's floats are placed directly after the previous frame's; the pointer advances by
     * the frame's byte size divided by the size of a float.
     */
    public void getVertexData(FloatArrayPointer vertexData) {
        vertexData = new FloatArrayPointer(vertexData);
        for (int i = 0; i < this.frames.count(); i++) {
            Frame frame = this.frames.objectAtIndex(i);
            frame.getVertexData(vertexData);
            vertexData.shiftAddress(frame.getVertexDataSize() / F.sizeof(F.typeNames._float));
        }
    }

    /**
     * Expects a value in [0, 1): with 8 frames, 0.5 gives index 4, while 1.0 would give 8, one
     * past the last index.
     */
    public Frame frameAtFloatIndex(float iteration) {
        int index = (int)M.truncf(iteration * this.frames.count());
        return this.frames.objectAtIndex(index);
    }

    /**
     * Treats iteration as seconds: 2.5 s at 10 fps with 8 frames gives 25 % 8 = 1; a negative time
     * gives a negative remainder under Java's %.
     */
    public int frameIndexAtIteration(float iteration) {
        int index = (int)M.truncf(iteration * this.framePerSecond) % this.frames.count();
        return index;
    }

    public Frame frameAtIteration(float iteration) {
        int index = (int)M.truncf(iteration * this.framePerSecond) % this.frames.count();
        return this.frames.objectAtIndex(index);
    }

    /**
     * Duration of one pass through all frames in seconds, e.g. 8 frames at 10 fps last 0.8 s.
     */
    public float length() {
        return this.frames.count() / this.framePerSecond;
    }

    public int indexOfFrame(Frame frame) {
        return this.frames.indexOfObject(frame);
    }

    /**
     * The index is the random value modulo the frame count.
     */
    public int randomFrameIndex() {
        return F.arc4random() % this.frames.count();
    }

    public Frame randomFrame() {
        return this.frames.objectAtIndex(F.arc4random() % this.frames.count());
    }

    /**
     * The stream stores a frame index, and -1 stands for no frame, which returns null.
     */
    public Frame frameFromData(NSData data, IntRef offset) {
        int frameIndex = data.getInt(offset);
        if (frameIndex != -1) {
            return this.frames.objectAtIndex(frameIndex);
        }
        return null;
    }

    /**
     * Returns a new array built from frames, so callers can change the returned list without
     * touching the group's own.
     */
    public NSArray<Frame> allFrames() {
        return new NSArray<Frame>(this.frames);
    }

    public void drawFrameAtIndex(int frameIndex) {
        this.frames.objectAtIndex(frameIndex).draw();
    }

    /**
     * A negative secondFrameIndex draws only the first frame.
     */
    public void drawFramesAtIndex(int firstFrameIndex, int secondFrameIndex) {
        this.frames.objectAtIndex(firstFrameIndex).draw();
        if (secondFrameIndex >= 0) {
            this.frames.objectAtIndex(secondFrameIndex).draw();
        }
    }
}
