/*
 * Describes one sprite frame. initFromData reads, in a fixed field order, its texture image, its
 * span in the owning texture's shared vertex array, its frame-space and texture-space rectangles,
 * an optional shape and some optional size metrics. drawWithVertexMode and its two variants issue
 * glDrawArrays over that span and differ only in which bindings they perform first, so the cheaper
 * ones expect the caller to have bound the texture image or vertex array already. The remaining
 * methods map between positions and texture coordinates, copy raw vertices, or append transformed,
 * colored vertices to a batch buffer.
 */
package com.evvitro.games.lib.texture;

import android.opengl.GLES20;

import com.evvitro.games.Enums;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.FloatArrayPointer;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKVector3;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;

public class Frame {
    /**
     * Taken from the owning FrameGroup in initFromData; supplies the shared vertex array and the
     * flags that decide which optional fields the stream contains.
     */
    Texture texture;
    public TextureImage textureImage;

    /**
     * Index of this frame's first vertex in the texture's vertex array; each source vertex is 4
     * floats, so the float offset is vertexOffset * 4.
     */
    public int vertexOffset;
    public int vertexLength;

    /**
     * rect and textureRect cover the same area in frame space and in texture space; together they
     * define the linear mapping used by texCoordOfPosition and positionOfTexCoord.
     */
    public FloatRect rect;
    public FloatRect textureRect;

    // optional shape
    public Shape shape;

    /**
     * These four metrics are read only when the matching texture flag is set; otherwise they stay
     * 0.
     */
    public float radius;
    public float realRadius;

    public float area;
    public float realArea;

    FrameGroup frameGroup;
    FloatArrayPointer vertexData;

    public void draw() {
    }
    public void drawWithoutBind() {
    }
    public void drawWithoutTextureBinding() {
    }

    /**
     * frameGroup must already have its texture set, because that texture's image list and flags
     * are consulted while reading.
     */
    public Frame initFromData(NSData data, IntRef offset, FrameGroup frameGroup) {
        this.frameGroup = frameGroup;
        this.texture = this.frameGroup.texture;
        // The stream holds an image index, which is resolved against the texture's image list.
        this.textureImage = this.texture.textureImages.objectAtIndexFromData(data, offset);
        this.vertexOffset = data.getInt(offset);
        this.vertexLength = data.getInt(offset);
        this.rect = Util.FloatRectMake(data, offset);
        this.textureRect = Util.FloatRectMake(data, offset);


        // A boolean flag in the stream says whether shape data follows.
        if (data.getBoolean(offset)) {
            this.shape = new Shape().initFromData(data, offset);
        }
        // The order radius, realRadius, area, realArea must match the writer; reading a field the
        // writer skipped, or skipping one it wrote, shifts every later read.
        if (this.texture.frameRadiuses) {
            this.radius = data.getFloat(offset);
        }
        if (this.texture.frameRealRadiuses) {
            this.realRadius = data.getFloat(offset);
        }
        if (this.texture.frameAreas) {
            this.area = data.getFloat(offset);
        }
        if (this.texture.frameRealAreas) {
            this.realArea = data.getFloat(offset);
        }
        return this;
    }

    /**
     * For example, 6 vertices give 6 * 16 = 96 bytes; FrameGroup.getVertexData divides this by the
     * size of a float to advance its pointer.
     */
    public int getVertexDataSize() {
        // 4 floats per vertex, 4 bytes per float
        return vertexLength * 4 * 4;
    }

    public void getVertexData(FloatArrayPointer tmpData) {
        // The copy starts vertexOffset * 4 floats into the texture's shared array and covers 4
        // floats per vertex.
        FloatArrayPointer tmpVertexData = new FloatArrayPointer(this.texture.vertexArray.vertexData).shiftAddress(this.vertexOffset * 4);
        // Walks a separate pointer object, which is why FrameGroup shifts its own pointer after
        // each frame.
        tmpData = new FloatArrayPointer(tmpData);
        int N = 4 * this.vertexLength;
        for (; N != 0; N--) {
            tmpData.setValue(tmpVertexData.getValue());
            tmpData.shiftAddress(1);
            tmpVertexData.shiftAddress(1);
        }
    }

    /**
     * Linear map from rect to textureRect: with rect.x from 0 and width 100 and textureRect.x from
     * 0.5 and width 0.25, position.x 50 gives 0.5 + 0.5 * 0.25 = 0.625; the result is written into
     * texCoord.
     */
    public FloatPoint texCoordOfPosition(FloatPoint texCoord, FloatPoint position) {
        return Util.FloatPointMake(texCoord,
                this.textureRect.origin.x + ((position.x - this.rect.origin.x) / this.rect.size.width) * this.textureRect.size.width,
                this.textureRect.origin.y + ((position.y - this.rect.origin.y) / this.rect.size.height) * this.textureRect.size.height
        );
    }

    /**
     * Inverse of texCoordOfPosition: with the same rects, texCoord.x 0.625 maps back to 50.
     */
    public FloatPoint positionOfTexCoord(FloatPoint result, FloatPoint texCoord) {
        return Util.FloatPointMake(result,
                this.rect.origin.x + ((texCoord.x - this.textureRect.origin.x) / this.textureRect.size.width) * this.rect.size.width,
                this.rect.origin.y + ((texCoord.y - this.textureRect.origin.y) / this.textureRect.size.height) * this.rect.size.height);
    }

    /**
     * The frame rect, offset by position, must lie entirely inside rect; a frame that is only
     * partly inside returns false.
     */
    public boolean isVisibleInRect(FloatRect rect, FloatPoint position) {
        return Util.FloatRectContainsRect(rect, Util.FloatRectOffset(this.rect, position.x, position.y));
    }

    /**
     * Shared scratch rect reused by the frame-relative bindTextureWithRectIntoUniform overload;
     * its contents hold only until the next such call.
     */
    static FloatRect tmpFR = new FloatRect();

    /**
     * A scale of exactly 1 binds a copy of textureRect; any other value binds textureRect scaled
     * about its center into a rect from the P.FR pool.
     */
    public void bindTextureWithRectIntoUniform(int rectUniform, float scale)
    {
        this.textureImage.bind();
        FloatRect rect;
        if (scale == 1) {
            rect = this.textureRect.copy();
        } else {
            rect = Util.FloatRectCenterScale(P.FR.next(), this.textureRect, scale);
        }
        GLUtil.sharedUtil().bindFloatRect(rect, rectUniform);
    }

    /**
     * Binds this frame's texture rect relative to another frame's: the origin is the difference
     * and the size is the ratio, e.g. origin.x 0.5 and width 0.25 against 0.25 and 0.5 give 0.25
     * and 0.5.
     */
    public void bindTextureWithRectIntoUniform(int rectUniform, Frame frame)
    {
        this.textureImage.bind();
        FloatRect rect = Util.FloatRectMake(tmpFR,
            this.textureRect.origin.x - frame.textureRect.origin.x,
            this.textureRect.origin.y - frame.textureRect.origin.y,
            this.textureRect.size.width / frame.textureRect.size.width,
            this.textureRect.size.height / frame.textureRect.size.height);
        GLUtil.sharedUtil().bindFloatRect(rect, rectUniform);
    }

    /**
     * Pushing before draw and popping after restores whatever blend mode was active before the
     * call.
     */
    public void drawUsingAdd()
    {
        GLUtil.sharedUtil().pushBlendMode(Enums.BlendMode.bmAdd);
        this.draw();
        GLUtil.sharedUtil().popBlendMode();
    }

    /**
     * Binds the image and the texture's vertex array, then draws vertexLength vertices starting at
     * vertexOffset.
     */
    public void drawWithVertexMode(int vertexMode) {
        this.textureImage.bind();
        this.texture.bindVertexArray();
        GLES20.glDrawArrays(vertexMode, this.vertexOffset, this.vertexLength);
    }

    /**
     * Rebinds only the vertex array; the caller must have bound the texture image.
     */
    public void drawWithoutTextureBindingWithVertexMode(int vertexMode) {
        this.texture.bindVertexArray();
        GLES20.glDrawArrays(vertexMode, this.vertexOffset, this.vertexLength);
    }

    /**
     * Performs no binding; both the texture image and the vertex array must already be bound.
     */
    public void drawWithVertexModeWithoutBind(int vertexMode) {
        GLES20.glDrawArrays(vertexMode, this.vertexOffset, this.vertexLength);
    }

    /**
     * Appends 8 floats per output vertex (transformed x and y, source u and v, then red, green,
     * blue and alpha) and lowers vertexLeft by the number written; returns false without writing
     * when vertexLeft is too small.
     */
    public boolean drawIntoVertexData(FloatArrayPointer dstVertexData, IntRef vertexLeft, GLKMatrix4 transform, FloatColor color) {
        // vertex count plus two, rounded up to even
        int vertexRequired = (this.vertexLength + 3) >> 1 << 1;
        // For example, vertexLength 4 needs 6 slots and vertexLength 5 needs 8.
        if (vertexLeft.value < vertexRequired) {
            // no more room for vertices
            return false;
        }
        // Source vertices are 4 floats each (x, y, u, v), starting vertexOffset * 4 floats into
        // the texture array.
        FloatArrayPointer srcVertexData = new FloatArrayPointer(this.texture.vertexArray.vertexData, this.vertexOffset * 4);
        for (int i = 0; i < vertexRequired; i++) {
            // Only x and y go through the transform, with z fixed at 0; the texture coordinates
            // are copied unchanged.
            GLKVector3 pos = GLKit.GLKMatrix4MultiplyAndProjectVector3(transform, GLKit.GLKVector3Make(srcVertexData.getValue(0), srcVertexData.getValue(1), 0));
            dstVertexData.pushValue(pos.x);
            dstVertexData.pushValue(pos.y);
            dstVertexData.pushValue(srcVertexData.getValue(2));
            dstVertexData.pushValue(srcVertexData.getValue(3));
            dstVertexData.pushValue(color.red);
            dstVertexData.pushValue(color.green);
            dstVertexData.pushValue(color.blue);
            dstVertexData.pushValue(color.alpha);
            // The source pointer stays put at the start and end of the loop, so the first and last
            // source vertices are repeated to fill the extra slots.
            if (Util.inRange(i, 1, this.vertexLength - 1)) {
                srcVertexData.shiftAddress(4);
            }
        }
        vertexLeft.value -= vertexRequired;
        return true;
    }

}
