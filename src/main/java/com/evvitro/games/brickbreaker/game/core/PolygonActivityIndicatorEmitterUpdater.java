/*
 * Moves a particle emitter around the outline of a closed polygon, setting its position and facing
 * angle on each update. initWithPoints precomputes each edge's start point, direction and share of
 * the perimeter. updateEmitterInst turns the emitter's iteration into a perimeter fraction and
 * finds the matching edge. The tint and transformation callbacks leave particles unchanged.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.engine.core.FloatRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.SimpleTransformation;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.EmitterInstDelegate;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class PolygonActivityIndicatorEmitterUpdater implements EmitterInstDelegate {
    public float speed;
    public FloatPoint[] positions;
    public float[] angles;
    public float[] iterations;

    public PolygonActivityIndicatorEmitterUpdater() {
    }

    /**
     * Needs at least one point. positions gets one extra slot holding a copy of the first point,
     * which closes the loop so that edge i always runs from positions[i] to positions[i + 1].
     * Walking backward ensures positions[i + 1] is filled before edge i reads it.
     */
    public PolygonActivityIndicatorEmitterUpdater initWithPoints(FloatPoint[] _points, int _pointsCount, float _speed) {
        this.speed = _speed;
        this.positions = F.newArray(new FloatPoint[_pointsCount + 1]);
        this.angles = new float[_pointsCount];
        this.iterations = new float[_pointsCount];
        // the last entry holds the total perimeter length
        float[] lengths = new float[_pointsCount + 1];
        this.positions[_pointsCount] = _points[0].copy();
        lengths[_pointsCount] = 0f;
        for (int i = _pointsCount - 1; i >= 0; --i) {
            this.positions[i] = _points[i].copy();
            FloatPoint edgeVector = P.FP.next(this.positions[i + 1].x - this.positions[i].x, this.positions[i + 1].y - this.positions[i].y);
            this.angles[i] = 1.5707964F - M.atan2f(edgeVector.x, edgeVector.y);
            lengths[_pointsCount] += (lengths[i] = M.hypotf(edgeVector.x, edgeVector.y));
        }

        for (int i = 0; i < _pointsCount; ++i) {
            // Each edge's share of the perimeter; the shares sum to 1, so a unit square gives 0.25
            // per edge.
            this.iterations[i] = lengths[i] / lengths[_pointsCount];
        }

        return this;
    }

    public void dealloc() {
        F.free(this.positions);
        F.free(this.angles);
        F.free(this.iterations);
    }

    @Override
    public void updateEmitterInst(EmitterInst inst) {
        // The iteration is divided by the speed's magnitude, wrapped by fmodf at 1, and written
        // back to the emitter.
        inst.iteration = M.fmodf(inst.iteration / M.fabsf(this.speed), 1f);
        float value = inst.iteration;
        int edge = 0;
        // Subtracts edge shares until the remainder falls inside one edge; the length - 1 bound
        // stops at the last edge if rounding leaves a remainder. For a square and value 0.6, two
        // subtractions of 0.25 give edge 2, remainder 0.1 and lerp fraction 0.4.
        while (edge < this.iterations.length - 1 && value >= this.iterations[edge])
        {
            value -= this.iterations[edge];
            ++edge;
        }

        inst.setAngle(this.angles[edge]);
        inst.setPosition(Util.FloatPointLerp(P.FP.next(), this.positions[edge], this.positions[edge + 1], value / this.iterations[edge]));
    }

    @Override
    public void updateParticleTint(FloatColor color, FloatRef colorIterator, float iteration, EmitterInst emitterInst) {
    }

    @Override
    public void updateParticleTransformation(SimpleTransformation transformation, float iteration, EmitterInst emitterInst) {
    }
}
