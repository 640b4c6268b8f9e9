/*
 * Builds one shared triangle-strip vertex buffer holding, for each explosion type, radiusDivision
 * textured rings of growing radius, and draws an Explosion by picking the smallest stored ring at
 * least as large as its radius and scaling it to fit. Either initializer fills typeParameters,
 * explosionFrames and the per-type index arrays, then initVertexData sizes the buffer, writes
 * every ring through addVerticesTo and records each ring's start and vertex count. drawExplosion
 * reads those records to choose the range passed to glDrawArrays, reusing the static bindM matrix
 * on every draw.
 */
package com.evvitro.games.lib.vertexanim;

import android.opengl.GLES20;

import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FloatArrayPointer;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.Util;

public class ExplosionVertexData {
    ExplosionTypeParameters[] typeParameters;
    int types;

    NSArray<Frame> explosionFrames;
    VertexArray vertexArray;
    /**
     * Per type and per ring: the first vertex handed to glDrawArrays and the number of vertices in
     * that ring's strip.
     */
    int[][] vertexPositions;
    int[][] vertexLengths;

    private static GLKMatrix4 bindM = new GLKMatrix4 ();
    boolean drawing;

    public ExplosionVertexData initWithMaxRadius (float aMaxRadius, int aRadiusDivision, int aPerimeterDivision, Frame aFrame) {
        types = 1;
        // The array is created with empty slots, so the single slot is filled before its fields
        // are written.
        typeParameters = new ExplosionTypeParameters[1];
        typeParameters[0] = new ExplosionTypeParameters(0, 1.0f, aMaxRadius, aRadiusDivision, aPerimeterDivision, VertexAnim.AlphaIterationType.aitConstant, 0.0f);
        // The inner arrays get one slot per ring, sized by aRadiusDivision below, and
        // initVertexData fills them.
        vertexPositions = new int[1][];
        vertexLengths = new int[1][];

        typeParameters[0].frameIndex = 0;
        typeParameters[0].thicknessScale = 1.0f;
        typeParameters[0].maxRadius = aMaxRadius;
        typeParameters[0].radiusDivision = aRadiusDivision;
        typeParameters[0].perimeterDivision = aPerimeterDivision;

        explosionFrames = new NSArray<>(new Frame[]{aFrame});
        vertexPositions[0] = new int[aRadiusDivision];
        vertexLengths[0] = new int[aRadiusDivision];

        initVertexData();
        return this;
    }

    /**
     * aTypeParameters must hold at least aTypes entries; the parameter objects are stored by
     * reference, while the frames go through NSArray.arrayWithArray.
     */
    public ExplosionVertexData initWithTypes (int aTypes, ExplosionTypeParameters[] aTypeParameters, NSArray<Frame> aExplosionFrames) {
        types = aTypes;
        typeParameters = new ExplosionTypeParameters[types];
        vertexPositions = new int[types][];
        vertexLengths = new int[types][];
        for (int i = 0; i < types; i++) {
            typeParameters[i] = aTypeParameters[i];
            vertexPositions[i] = new int[typeParameters[i].radiusDivision];
            vertexLengths[i] = new int[typeParameters[i].radiusDivision];
        }
        explosionFrames = NSArray.arrayWithArray (aExplosionFrames);
        initVertexData();
        return this;
    }

    /**
     * Appends one ring as a strip alternating an outer and an inner point, 4 floats each: x, y and
     * two texture coordinates; the loop runs from 0 to perimeterDivision inclusive, giving 2 *
     * perimeterDivision + 2 vertices, the count initVertexData reserves per ring.
     */
    public void addVerticesTo(FloatArrayPointer va, Frame frame, float thicknessScale, float x, int perimeterDivision) {
        // The inner edge lies one frame height, scaled by thicknessScale, inside x, but not below
        // 0; frame height 10, thicknessScale 1 and x 30 give innerX 20.
        float innerX = M.MAX(x - frame.rect.size.height * thicknessScale, 0.0f);
        // Texture v moves from textureRect.origin.y at the outer edge by a share of the texture
        // height equal to the ring width over the frame height, so a ring cut short at the centre
        // samples only part of the frame.
        float vyDelta = frame.textureRect.size.height * (x - innerX) / frame.rect.size.height;
        float theta, cosf, sinf;
        int i;

        for (i = 0; i <= perimeterDivision; i++) {
            theta = ((float)i) / perimeterDivision * 6.2831855f;
            cosf = M.cosf(theta);
            sinf = M.sinf(theta);

            va.pushValue(x*cosf); va.pushValue(x*sinf); va.pushValue(frame.textureRect.origin.x); va.pushValue(frame.textureRect.origin.y);
            va.pushValue(innerX*cosf); va.pushValue(innerX*sinf); va.pushValue(frame.textureRect.origin.x); va.pushValue(frame.textureRect.origin.y + vyDelta);
        }
    }

    public void initVertexData() {
        int[][] perimeterDivisions = new int[types][];
        int totalVertexes = 0;
        int totalFloats;
        int i, j;
        FloatArrayPointer vertexBuffer, curVertexBufferPtr;

        // Compute perimeter divisions and total vertex count
        for (i = 0; i < types; i++) {
            perimeterDivisions[i] = F.mallocIntArray (typeParameters[i].radiusDivision * F.sizeof(F.typeNames._int));
            for (j = 0; j < typeParameters[i].radiusDivision; j++) {
                // The segment count grows with the ring radius, maxRadius * (j + 1) /
                // radiusDivision, divided by perimeterDivision, rounded up and never under 8;
                // maxRadius 100 with radiusDivision 4 gives rings 25, 50, 75 and 100.
                perimeterDivisions[i][j] = M.MAX ( ((int)M.ceilf((float) ((typeParameters[i].maxRadius * (j + 1) / typeParameters[i].radiusDivision) * Util.M_PI_M_2 / (typeParameters[i].perimeterDivision)))), 8);
                // Matches the 2 * n + 2 vertices that addVerticesTo writes for n segments.
                totalVertexes += 2 * perimeterDivisions[i][j] + 2;
            }
        }

        totalFloats = 16 * totalVertexes; // 4 floats per vertex x 4 bytes
        vertexBuffer = F.mallocFloatArrayPointer(totalFloats);
        curVertexBufferPtr = new FloatArrayPointer (vertexBuffer);

        // Fill up vertexBuffer
        for (i = 0; i < types; i++) {
            Frame curExplosionFrame = explosionFrames.get (typeParameters[i].frameIndex);
            for (j = 0; j < typeParameters[i].radiusDivision; j++) {
                // Offsets come from the running write pointer, so the rings of all types lie back
                // to back in one buffer.
                vertexPositions[i][j] = (curVertexBufferPtr.address - vertexBuffer.address) / 4;
                // The ring's outer edge is its nominal radius less the frame's rect.origin.y.
                addVerticesTo (curVertexBufferPtr, curExplosionFrame, typeParameters[i].thicknessScale, (typeParameters[i].maxRadius * (j + 1) / typeParameters[i].radiusDivision) - curExplosionFrame.rect.origin.y, perimeterDivisions[i][j]);
                vertexLengths[i][j] = (curVertexBufferPtr.address - vertexBuffer.address) / 4 - vertexPositions[i][j];
            }
        }

        F.free (perimeterDivisions);
        // drawExplosion does not bind this array itself; bindVertexArray is the call that binds
        // it.
        vertexArray = new VertexArray (vertexBuffer.array, totalFloats, 2, GLUtil.texture2DVertexAttributes, true);
    }

    public void bindVertexArray() {
        vertexArray.bindArray();
    }

    public void drawExplosion (Explosion e, GLKMatrix4 cameraMatrix, FloatColor sunLight) {
        int curType = e.type;
        // Rounds the scaled radius up to the next ring and clamps it to the valid rings: maxRadius
        // 100, radiusDivision 4 and radius 30 give 1.2, rounded to 2, so index 1, the ring of
        // radius 50; radius 0 still selects index 0.
        int curRadiusDiv = Util.ensureRange ((int) M.ceilf((e.radius / typeParameters[curType].maxRadius) * typeParameters[curType].radiusDivision), 1, typeParameters[curType].radiusDivision) - 1;

        explosionFrames.get(typeParameters[curType].frameIndex).textureImage.bind();
        // Moves to the explosion origin and scales the chosen ring to the real radius, in the
        // example 30 / 50 = 0.6.
        GLUtil.sharedUtil().bind2DMatrix (GLUtil.GLKMatrix4Scale2Self (GLUtil.GLKMatrix4Translate2 (bindM, cameraMatrix, e.origin), e.radius / (typeParameters[curType].maxRadius * (curRadiusDiv + 1) / typeParameters[curType].radiusDivision)));
        // The drawn alpha is the type's alpha times the explosion's current alpha.
        GLUtil.sharedUtil().bindFloatColor (sunLight, typeParameters[curType].alpha * e.alpha);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, vertexPositions[curType][curRadiusDiv], vertexLengths[curType][curRadiusDiv]);
    }

    public void dealloc() {
    }
}
