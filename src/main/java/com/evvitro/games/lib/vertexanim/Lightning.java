/*
 * Represents one lightning effect between an origin and a target point, each of which may follow
 * an ObjectPosition, and keeps the derived length, angle and size used for drawing. Every
 * initializer passes through initWithBeamCount, which sets beam variations and the timer, and most
 * then fix the endpoints through a setOrigin form. iterateByDelta re-reads tracked objects, runs
 * the timer and re-picks beam variations whenever the timer crosses a tenth of a second. Drawing
 * is split into glow, beams and sparkles, with beams delegated to LightningVertexData; the static
 * scratch points and bindM are shared by all instances.
 */
package com.evvitro.games.lib.vertexanim;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.FloatPoint;

public class Lightning {
    public ObjectPosition originObject;
    public ObjectPosition targetObject;

    /**
     * Scratch points shared across instances: P_FP_3 holds the direction inside setOrigin, and
     * P_FP_1 and P_FP_2 receive object positions in the two-object initializer, so their values
     * only matter within one call.
     */
    static FloatPoint P_FP_1 = new FloatPoint ();
    static FloatPoint P_FP_2 = new FloatPoint ();
    static FloatPoint P_FP_3 = new FloatPoint ();
    private static GLKMatrix4 bindM = new GLKMatrix4();

    /**
     * Written in place through set, never reassigned after construction.
     */
    public FloatPoint origin, target;
    /**
     * angle is atan2f(dx, -dy), not the plain direction angle: a target straight towards negative
     * y gives 0 and one towards positive x gives a quarter turn.
     */
    public float length, angle;
    /**
     * A size of -1 passed to the setters means the size is taken from
     * lightningVertexData.getSizeForLength(length).
     */
    public int size, beamCount;
    public int[] beamIndices;

    public boolean sparkleAtOrigin, sparkleAtTarget;
    /**
     * A positive value counts down and stops at 0; a negative value keeps falling with each step;
     * 0 stays 0.
     */
    public float timeLeft;
    public boolean shouldDrawGlow;

    public LightningVertexData lightningVertexData;

    public Lightning () {
        origin = P.floatPointPWP.next();
        target = P.floatPointPWP.next();
    }

    /**
     * The new index array starts at zeros, and resetBeamIndices then replaces each entry with a
     * variation from the vertex data.
     */
    public Lightning initWithBeamCount(int aBeamCount, float time, LightningVertexData aLightningVertexData) {
        lightningVertexData = aLightningVertexData;

        beamCount = aBeamCount;
        beamIndices = new int[beamCount];
        resetBeamIndices ();

        // A time of 0 or below stores -1, which selects the ever-falling branch of iterateByDelta.
        timeLeft = (time > 0.0f)?time:-1.0f;
        shouldDrawGlow = true;
        return this;
    }

    public Lightning initWithBeamCount(int aBeamCount, float time, boolean aSparkleAtOrigin, boolean aSparkleAtTarget, LightningVertexData aLightningVertexData) {
        initWithBeamCount(aBeamCount, time, aLightningVertexData);

        sparkleAtOrigin = aSparkleAtOrigin;
        sparkleAtTarget = aSparkleAtTarget;
        return this;
    }

    public Lightning initWithOrigin (FloatPoint theOrigin, float theLength, float theAngle, int theSize, int aBeamCount, float time, LightningVertexData aLightningVertexData) {
        initWithBeamCount(aBeamCount, time, aLightningVertexData);
        setOrigin (theOrigin, theLength, theAngle, theSize);
        return this;
    }

    public Lightning initWithOrigin (FloatPoint theOrigin, float theLength, float theAngle, int theSize, int aBeamCount, float time, boolean aSparkleAtOrigin, boolean aSparkleAtTarget, LightningVertexData aLightningVertexData) {
        initWithBeamCount(aBeamCount, time, aSparkleAtOrigin, aSparkleAtTarget, aLightningVertexData);
        setOrigin (theOrigin, theLength, theAngle, theSize);
        return this;
    }

    public Lightning initWithOrigin(FloatPoint theOrigin, FloatPoint theTarget, int theSize, int aBeamCount, float time, LightningVertexData aLightningVertexData) {
        initWithBeamCount(aBeamCount, time, aLightningVertexData);
        setOrigin (theOrigin, theTarget, theSize);
        return this;
    }

    public Lightning initWithOrigin(FloatPoint theOrigin, FloatPoint theTarget, int theSize, int aBeamCount, float time, boolean aSparkleAtOrigin, boolean aSparkleAtTarget, LightningVertexData aLightningVertexData) {
        initWithBeamCount(aBeamCount, time, aSparkleAtOrigin, aSparkleAtTarget, aLightningVertexData);
        setOrigin (theOrigin, theTarget, theSize);
        return this;
    }

    /**
     * Only the object is kept as the origin; its current position seeds the beam, and
     * iterateByDelta reads it again each step.
     */
    public Lightning initWithOriginObject (ObjectPosition theOriginObject, float theLength, float theAngle, int theSize, int aBeamCount, float time, boolean aSparkleAtOrigin, boolean aSparkleAtTarget, LightningVertexData aLightningVertexData) {
        initWithBeamCount(aBeamCount, time, aSparkleAtOrigin, aSparkleAtTarget, aLightningVertexData);
        originObject = theOriginObject;
        setOrigin (originObject.position(P.FP.next()), theLength, theAngle, theSize);
        return this;
    }

    public Lightning initWithOriginObject (ObjectPosition theOriginObject, FloatPoint theTarget, int theSize, int aBeamCount, float time, boolean aSparkleAtOrigin, boolean aSparkleAtTarget, LightningVertexData aLightningVertexData) {
        initWithBeamCount(aBeamCount, time, aSparkleAtOrigin, aSparkleAtTarget, aLightningVertexData);
        originObject = theOriginObject;
        setOrigin (originObject.position(P.FP.next()), theTarget, theSize);
        return this;
    }

    public Lightning initWithOrigin(FloatPoint theOrigin, ObjectPosition theTargetObject, int theSize, int aBeamCount, float time, boolean aSparkleAtOrigin, boolean aSparkleAtTarget, LightningVertexData aLightningVertexData) {
        initWithBeamCount(aBeamCount, time, aSparkleAtOrigin, aSparkleAtTarget, aLightningVertexData);
        targetObject = theTargetObject;
        setOrigin(theOrigin, targetObject.position(P.FP.next()), theSize);
        return this;
    }

    public Lightning initWithOriginObject (ObjectPosition theOriginObject, ObjectPosition theTargetObject, int theSize, int aBeamCount, float time, boolean aSparkleAtOrigin, boolean aSparkleAtTarget, LightningVertexData aLightningVertexData) {
        initWithBeamCount(aBeamCount, time, aSparkleAtOrigin, aSparkleAtTarget, aLightningVertexData);
        originObject = theOriginObject;
        targetObject = theTargetObject;
        // The two positions go into the shared scratch points, which setOrigin copies into origin
        // and target through set.
        setOrigin (originObject.position(P_FP_1), targetObject.position(P_FP_2), theSize);
        return this;
    }

    /**
     * lightningVertexData is set before loading because it is not part of the saved stream.
     */
    public Lightning initFromData (NSData data, IntRef curPos, NSArray objArray, LightningVertexData aLightningVertexData) {
        lightningVertexData = aLightningVertexData;
        loadFromData (data, curPos, objArray);
        return this;
    }

    public void dealloc() {
        F.free (beamIndices);
    }

    /**
     * The target is projected from the origin, e.g. origin (0, 0), length 10 and angle 0 give
     * target (10, 0) and a stored angle of a quarter turn, the same form the point-to-point setter
     * uses.
     */
    public void setOrigin(FloatPoint theOrigin, float theLength, float theAngle, int theSize) {
        origin.set (theOrigin);
        target.set (theOrigin.x + theLength * M.cosf(theAngle), theOrigin.y + theLength * M.sinf(theAngle));
        length = theLength;
        angle = M.atan2f(M.cosf(theAngle), -M.sinf(theAngle));
        size = (theSize == -1)?lightningVertexData.getSizeForLength(length):theSize;
    }

    public void setOrigin(FloatPoint theOrigin, FloatPoint theTarget, int theSize) {
        // Length and angle are recomputed only when an endpoint moved, which lets the per-step
        // calls pass unchanged points cheaply; size is still evaluated every time.
        if ((theOrigin.x != origin.x) || (theOrigin.y != origin.y) || (theTarget.x != target.x) || (theTarget.y != target.y)) {
            FloatPoint directionVector = P_FP_3.set(theTarget.x - theOrigin.x, theTarget.y - theOrigin.y);

            origin.set(theOrigin);
            target.set(theTarget);
            // Origin (0, 0) and target (3, 4) give length 5.
            length = M.hypotf(directionVector.x, directionVector.y);
            angle = M.atan2f(directionVector.x, -directionVector.y);
        }
        size = (theSize == -1)?lightningVertexData.getSizeForLength(length):theSize;
    }

    /**
     * Keeps the current target; passing the target field itself is fine, because the comparison
     * and copy only read from it.
     */
    public void setOrigin(FloatPoint position, int theSize) {
        setOrigin (position, target, theSize);
    }

    /**
     * Unlike setOrigin, this always recomputes length and angle, with no check for an unchanged
     * point.
     */
    public void setTarget(FloatPoint position, int theSize) {
        FloatPoint directionVector = P.floatPointPWP.next(position.x - origin.x, position.y - origin.y);
        target.set (position);
        length = M.hypotf ((directionVector.x), (directionVector.y));
        angle = M.atan2f(directionVector.x, -(directionVector.y));
        size = (theSize == -1)?lightningVertexData.getSizeForLength(length):theSize;
    }
    
    /**
     * Each beam's current index is passed to getRandomVariationExcept and replaced by its result.
     */
    public void resetBeamIndices() {
        for (int i = 0; i < beamCount; i++) {
            beamIndices[i] = lightningVertexData.getRandomVariationExcept(beamIndices[i]);
        }
    }

    public void iterateByDelta(float deltaTime) {
        if (originObject != null) {
            // Uses the stored target, which the tracking step below may then replace.
            setOrigin (originObject.position(P.FP.next()), target, size);
        }
        float oldTimeLeft = timeLeft;
        if (timeLeft > 0.0f) {
            // Counts down but never below 0, so a timed effect ends exactly at 0.
            timeLeft = M.MAX(timeLeft - deltaTime, 0.0f);
        } else if (timeLeft < 0.0f) {
            timeLeft -= deltaTime;
        }
        if ((originObject != null) || (targetObject != null)) {
            FloatPoint theOrigin = (originObject != null)?originObject.position(P.FP.next()):origin;
            FloatPoint theTarget = (targetObject != null)?targetObject.position(P.FP.next()):target;
            setOrigin (theOrigin, theTarget, size);
        }
        // Beams are re-picked whenever the tenths part of the timer changes: 1.23 falling to 1.17
        // gives 12 against 11 and re-picks, 1.19 to 1.15 does not; a timer held at 0 never
        // re-picks, so the beams freeze.
        if (M.truncf(oldTimeLeft * 10.0f) != M.truncf(timeLeft * 10.0f)) {
            resetBeamIndices();
        }
    }

    /**
     * With timeLeft at 0, later steps leave it there and no longer re-pick beams.
     */
    public void finish() {
        timeLeft = 0.0f;
    }

    /**
     * Moves to the origin, rotates by angle and scales the frame so its height spans the beam
     * length, e.g. frame height 64 and length 128 give a y scale of 2, while the width follows
     * glowWidth; nothing is drawn without a glow frame or with shouldDrawGlow off.
     */
    public void drawLightningGlowWithMatrix(GLKMatrix4 containerMatrix) {
        if ((lightningVertexData.glowFrame != null) && shouldDrawGlow) {
            GLUtil.sharedUtil().bind2DMatrix(GLKit.GLKMatrix4ScaleSelf(
                    GLKit.GLKMatrix4RotateZSelf(GLUtil.GLKMatrix4Translate2(bindM, containerMatrix, origin), angle),
                    length * lightningVertexData.glowWidth / lightningVertexData.glowFrame.rect.size.width,
                    length / lightningVertexData.glowFrame.rect.size.height,
                    1.0f));
            lightningVertexData.glowFrame.draw();
        }
    }

    public void drawLightningBeamsWithMatrix (GLKMatrix4 containerMatrix) {
        lightningVertexData.drawLightningBeams (this, containerMatrix);
    }

    /**
     * The sparkle frame is drawn at each flagged end with translation only, neither rotated nor
     * scaled.
     */
    public void drawLightningSparklesWithMatrix (GLKMatrix4 containerMatrix) {
        if (lightningVertexData.sparkleFrame != null) {
            if (sparkleAtOrigin) {
                GLUtil.sharedUtil().bind2DMatrix(GLUtil.GLKMatrix4Translate2(bindM, containerMatrix, origin));
                lightningVertexData.sparkleFrame.draw();
            }
            if (sparkleAtTarget) {
                GLUtil.sharedUtil().bind2DMatrix(GLUtil.GLKMatrix4Translate2(bindM, containerMatrix, target));
                lightningVertexData.sparkleFrame.draw();
            }
        }
    }

    /**
     * Reads fields in the order saveToData writes them; beamCount comes first and sizes the new
     * index array, and each tracked object is read only when its preceding flag is true.
     */
    public void loadFromData (NSData data, IntRef curPos, NSArray objArray) {
        origin.set (FloatPoint.fromData(data, curPos));
        target.set (FloatPoint.fromData(data, curPos));
        length = data.getFloat (curPos);
        angle = data.getFloat (curPos);
        size = data.getInt (curPos);
        beamIndices = new int[beamCount = data.getInt (curPos)];
        data.getBytes (beamIndices, curPos);
        if (data.getBoolAtIndex (curPos)) {
            originObject = new ObjectPosition ().initFromData (data, curPos, objArray );
        }
        if (data.getBoolAtIndex (curPos)) {
            targetObject = new ObjectPosition ().initFromData (data, curPos, objArray );
        }
        sparkleAtOrigin = data.getBoolAtIndex (curPos);
        sparkleAtTarget = data.getBoolAtIndex (curPos);
        timeLeft = data.getFloat (curPos);
        shouldDrawGlow = data.getBytes(shouldDrawGlow, curPos, F.sizeof(shouldDrawGlow));
    }

    /**
     * A presence flag precedes each optional object so loadFromData knows whether to read one.
     */
    public void saveToData (NSMutableData data, NSArray objArray) {
        origin.saveToData (data);
        target.saveToData (data);
        data.appendBytes (length);
        data.appendBytes (angle);
        data.appendBytes (size);
        data.appendBytes (beamCount);
        data.appendBytes (beamIndices);
        data.appendBool (originObject != null);
        if (originObject != null) {
            originObject.saveToData (data, objArray);
        }
        data.appendBool (targetObject != null);
        if (targetObject != null) {
            targetObject.saveToData (data, objArray);
        }
        data.appendBytes (sparkleAtOrigin);
        data.appendBytes (sparkleAtTarget);
        data.appendBytes (timeLeft);
        data.appendBytes (shouldDrawGlow);
    }
}
