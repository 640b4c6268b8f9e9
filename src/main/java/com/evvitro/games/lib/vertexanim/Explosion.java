/*
 * Models one expanding ring explosion whose progress, iteration, runs from 0 to 1 over time
 * seconds; radius and alpha are derived from it and handed to the shared ExplosionVertexData for
 * drawing. Every initializer ends in the five-argument initWithType, which turns a time left into
 * a starting iteration and then calls iterateByDelta with zero so that radius and alpha match that
 * iteration at once. A caller advances the state with iterateByDelta, draws with drawWithMatrix
 * and may jump to the end with finish.
 */
package com.evvitro.games.lib.vertexanim;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class Explosion {
    /**
     * Index into explosionVertexData.typeParameters; it selects the alpha curve here and the ring
     * geometry and frame at draw time.
     */
    int type;
    public FloatPoint origin;
    public float fullRadius;
    public float time;
    /**
     * Fraction of the duration already elapsed; radius and alpha are both computed from it.
     */
    public float iteration;

    public float radius;
    public float alpha;

    public FloatColor tint;

    public ExplosionVertexData explosionVertexData;

    /**
     * origin is allocated once here, and setOrigin writes into that object rather than replacing
     * the reference.
     */
    public Explosion () {
        origin = P.floatPointPWP.next();
        tint = P.floatColorPWP.next();
    }

    public Explosion initWithFullRadius(float radius, float time, ExplosionVertexData explosionVertexData) {
        initWithType (0, radius, time, time, explosionVertexData);
        return this;
    }

    public Explosion initWithFullRadius(float radius, float time, float timeLeft, ExplosionVertexData explosionVertexData) {
        initWithType (0, radius, time, timeLeft, explosionVertexData);
        return this;
    }

    public Explosion initWithFullRadiusAndInitialRadius(float radius, float initialRadius, float time, ExplosionVertexData explosionVertexData) {
        // This uses the same squared form as initWithTypeAndInitialRadius. For example, radius 10,
        // initialRadius 5 and time 2 give timeLeft 1.5, since 2 * (1 - 0.25) equals 1.5.
        initWithType (0, radius, time, time * (1.0f - Util.sqrf(initialRadius / radius)), explosionVertexData);
        return this;
    }

    public Explosion initWithOrigin(FloatPoint origin, float radius, float time, ExplosionVertexData explosionVertexData) {
        initWithType ( 0, radius, time, time, explosionVertexData);
        setOrigin (origin);
        return this;
    }

    public Explosion initWithOrigin(FloatPoint origin, float radius, float time, float timeLeft, ExplosionVertexData explosionVertexData) {
        initWithType ( 0, radius, time, timeLeft, explosionVertexData);
        setOrigin (origin);
        return this;
    }

    public Explosion initWithOriginAndInitialRadius(FloatPoint origin, float radius, float initialRadius, float time, ExplosionVertexData explosionVertexData) {
        initWithType (0, radius, time,  time * (1.0f - Util.sqrf(initialRadius / radius)), explosionVertexData);
        setOrigin (origin);
        return this;
    }

    public Explosion initWithType (int aType, float radius, float time, ExplosionVertexData explosionVertexData) {
        initWithType(aType, radius, time, time, explosionVertexData);
        return this;
    }

    public Explosion initWithType (int aType, float radius, float time, float timeLeft, ExplosionVertexData aExplosionVertexData) {
        explosionVertexData = aExplosionVertexData;

        type = aType;
        fullRadius = radius;
        this.time = time;
        // A timeLeft equal to time starts at iteration 0; timeLeft 0.5 of time 2 gives 1 - 0.25 =
        // 0.75, and a timeLeft above time or below zero is held to the 0 to 1 range.
        iteration = Util.ensureRange (1.0f - timeLeft / time, 0.0f, 1.0f);

        // A zero step leaves iteration unchanged but computes radius and alpha from it; for the
        // initial-radius forms an iteration of (initialRadius / radius) squared gives back
        // initialRadius, e.g. 10 and 5 give iteration 0.25 and radius 10 * 0.5 = 5.
        iterateByDelta (0.0f);
        tint = Util.opaqueWhiteNew();
        return this;
    }

    public Explosion initWithTypeAndInitialRadius(int aType, float radius, float initialRadius, float time, ExplosionVertexData explosionVertexData) {
        initWithType (aType, radius, time, time * (1.0f - Util.sqrf(initialRadius / radius)), explosionVertexData);
        return this;
    }

    public Explosion initWithType (int aType, FloatPoint origin, float radius, float time, ExplosionVertexData explosionVertexData) {
        initWithType(aType, radius, time, time, explosionVertexData);
        setOrigin (origin);
        return this;
    }

    public Explosion initWithType (int aType, FloatPoint origin, float radius, float time, float timeLeft, ExplosionVertexData explosionVertexData) {
        initWithType(aType, radius, time, timeLeft, explosionVertexData);
        setOrigin (origin);
        return this;
    }

    public Explosion initWithTypeAndInitialRadius(int aType, FloatPoint origin, float radius, float initialRadius, float time, ExplosionVertexData explosionVertexData) {
        initWithType (aType, radius, time, time * (1.0f - Util.sqrf(initialRadius / radius)), explosionVertexData);
        setOrigin (origin);
        return this;
    }

    public Explosion initFromData (NSData data, IntRef index, ExplosionVertexData aExplosionVertexData) {
        explosionVertexData = aExplosionVertexData;
        loadFromData (data, index);
        return this;
    }

    public void setOrigin (FloatPoint newOrigin) {
        origin.set (newOrigin);
    }

    public void iterateByDelta (float deltaTime) {
        // Progress advances by the share of the duration that passed: time 2 and deltaTime 0.5 add
        // 0.25, and the sum is capped at 1.
        iteration += deltaTime / time;
        iteration = M.MIN (iteration, 1.0f);

        // Radius grows with the square root of progress, so it expands fast early: iteration 0.25
        // already gives half of fullRadius.
        radius = fullRadius * M.sqrtf (iteration);

        // The curve comes from the type's parameters; a value matching none of the cases leaves
        // alpha as it was.
        switch (explosionVertexData.typeParameters[type].alphaIterationType) {
            case aitConstant:
                // Alpha stays 1 for every iteration below 1 and drops to 0 only when iteration
                // reaches 1.
                alpha = 1.0f - M.truncf (iteration);
                break;
            case aitLinear:
                alpha = 1.0f - iteration;
                break;
            case aitExponential:
                // Fades slowly at first: iteration 0.5 gives 0.75 here, against 0.5 for the linear
                // curve.
                alpha = 1.0f - iteration * iteration;
                break;
        }
    }

    /**
     * Sets the end state directly; with alpha 0, drawWithMatrix then draws nothing.
     */
    public void finish () {
        iteration = 1.0f;
        radius = fullRadius;
        alpha = 0.0f;
    }

    public void drawWithMatrix(GLKMatrix4 containerMatrix) {
        // Nothing is drawn while radius or alpha is zero or below; without a light colour, the
        // opaque white from Util is passed.
        if ((radius > 0.0f) && (alpha > 0.0f)) {
            explosionVertexData.drawExplosion(this, containerMatrix, Util.opaqueWhitePool());
        }
    }

    public void drawWithMatrix(GLKMatrix4 containerMatrix, FloatColor sunLight) {
        if ((radius > 0.0f) && (alpha > 0.0f)) {
            explosionVertexData.drawExplosion(this, containerMatrix, sunLight);
        }
    }

    /**
     * Reads fields in exactly the order saveToData writes them, so both must change together;
     * explosionVertexData is not part of the stream, which is why initFromData sets it first.
     */
    public void loadFromData (NSData data, IntRef curPos) {
        type = data.getBytes(type, curPos, F.sizeof(type));
        origin.set (FloatPoint.fromData(data, curPos));
        fullRadius = data.getFloat (curPos);
        time = data.getFloat (curPos);
        iteration = data.getFloat (curPos);
        radius = data.getFloat (curPos);
        alpha = data.getFloat (curPos);
        tint = data.getBytes(tint, curPos, F.sizeof(tint));
    }

    /**
     * iteration, radius and alpha are stored as they are, so a loaded explosion resumes without
     * recomputing them.
     */
    public void saveToData (NSMutableData data) {
        data.appendBytes (type);
        origin.saveToData (data);
        data.appendBytes (fullRadius);
        data.appendBytes (time);
        data.appendBytes (iteration);
        data.appendBytes (radius);
        data.appendBytes (alpha);
        data.appendBytes (tint);
    }
}
