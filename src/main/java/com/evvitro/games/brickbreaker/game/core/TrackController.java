/*
 * Drives one chain of Track nodes and the bricks lying on it. initFromTrack walks and orders the
 * chain, measures each segment and attaches each brick found on a segment as a TrackBrick.
 * iterateByDelta then advances one shared position and moves every brick from it. A closed chain
 * wraps the position, while an open one bounces between bounds that keep all bricks on the path,
 * with optional pauses at the ends and on a periodic cycle. saveToData and loadFromData store the
 * running state in a matching order.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.brickbreaker.game.core.brick.Brick;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class TrackController implements SwitchableObject {
    public NSMutableArray<Track> tracks;
    public NSMutableArray<TrackBrick> bricks;
    public float length;
    public boolean isTrackClosed;

    public float position;
    public float speed;
    public float minPosition;
    public float maxPosition;
    /**
     * As iterateByDelta counts them, x is the moving time and y the pause time of the periodic
     * cycle, and a zero x turns the cycle off. reverseDelay is the wait after a bounce: x when the
     * new speed is positive, y when it is negative.
     */
    public FloatPoint periodicDelay = P.floatPointPWP.next();
    public FloatPoint reverseDelay = P.floatPointPWP.next();

    /**
     * Time left before moving starts or resumes. periodicDelayIteration counts moving time down
     * while it is positive and counts pause time up while it is negative.
     */
    public float delayIteration;
    public float periodicDelayIteration;
    public SwitchController switchController;

    FloatPoint tmp1_FP = new FloatPoint();
    FloatPoint tmp2_FP = new FloatPoint();
    FloatPoint tmp3_FP = new FloatPoint();

    /**
     * Measures the segment from aTrack1 to aTrack2, sets the links on both nodes and claims the
     * bricks lying on it. Nodes at (0,0) and (3,4) give a length of 5 and a unit direction of
     * (0.6, 0.8).
     */
    public float addBricksBetweenTrack(Track aTrack1, Track aTrack2, boolean isLastOpen) {
        FloatPoint P1 = aTrack1.position;
        FloatPoint P2 = aTrack2.position;
        FloatPoint dir = P.FP.next(P2.x - P1.x, P2.y - P1.y);
        float trackLength = M.hypotf(dir.x, dir.y);
        aTrack1.linkToNext = new TrackLink().initWithOrigo(P1, dir, trackLength);
        aTrack2.linkToPrev = new TrackLink().initWithOrigo(P2, Util.FloatPointMul(tmp1_FP, dir, -1), trackLength);

        dir.x /= trackLength;
        dir.y /= trackLength;

        for (SceneObject obj:aTrack1.scene.objects) {
            if (obj instanceof Brick) {
                Brick b = (Brick) obj;
                FloatPoint bp = b.originalPosition(tmp2_FP);
                // Only bricks inside the box spanned by the two nodes are tested. The projection
                // result is used with p.x as the distance along the segment and p.y as the
                // sideways offset.
                if (Util.inRange(bp.x, P1.x, P2.x) && Util.inRange(bp.y, P1.y, P2.y)) {
                    FloatPoint p = Util.FloatPointProjectOrthogonalSelf(tmp3_FP.set(bp.x - P1.x, bp.y - P1.y), dir);
                    // A brick at the start node (p.x zero) or strictly inside the segment is kept.
                    // One exactly on the end node is kept only when isLastOpen is set, because
                    // otherwise the next segment claims it at its own start.
                    if (	!Util.isZeroF(p.x) &&
                            (!Util.inRange(p.x, 0, trackLength) || Util.isZeroF(p.x - trackLength))
                                && Util.isZeroF(p.x - trackLength)!= isLastOpen
                            )
                    {
                        continue;
                    }
                    // Only bricks on the line itself ride the path. Adding trackPosition turns the
                    // offset into a distance from the path start.
                    if (Util.isZeroF(p.y)) {
                        p.x += aTrack1.trackPosition;
                        b.recreateAsDynamicWithJoint();
                        bricks.addObject(new TrackBrick().initWithBrick(b, p.x, aTrack1));

                        minPosition = M.MIN(minPosition, p.x);
                        maxPosition = M.MAX(maxPosition, p.x);
                    }
                }
            }
        }
        return trackLength;
    }

    public TrackController initFromTrack(Track aTrack) {
        tracks = new NSMutableArray<Track>().init();
        bricks = new NSMutableArray<TrackBrick>().init();

        // Shift binds looser than minus, so this is 1 << (Track-Speed - 1), and Track-Speed values
        // 1, 2 and 3 give 60, 120 and 240.
        speed = (1 << aTrack.properties.intForKey("Track-Speed") - 1) * 60.0f;
        speed *= aTrack.properties.intForKey("Track-ReversedDirection")==1?-1:1;

        periodicDelay.set(aTrack.properties.floatPointForKey("Track-PeriodicDelay"));
        reverseDelay.set(aTrack.properties.floatPointForKey("Track-ReverseDelay"));
        delayIteration = aTrack.properties.floatForKey("Track-InitialDelay");
        periodicDelayIteration = periodicDelay.x;

        position = aTrack.properties.floatForKey("Track-InitialOffset");

        Track t;
        if (!aTrack.validateForPrevTrack(null)) {
            return null;
        }
        tracks.addObject(aTrack);
        t = aTrack;
        // Follows nextTrack until an end or back to the start. Each node is validated and, if
        // needed, reversed so its prevTrack points at the node just walked from.
        while (t.nextTrack != null && t.nextTrack != aTrack) {
            if (!t.nextTrack.validateForPrevTrack(t)) {
                return null;
            }
            if (t.nextTrack.prevTrack != t) {
                t.nextTrack.reverse();
            }
            t = t.nextTrack;
            tracks.addObject(t);
        }
        // For an open chain, walks back from the start the same way, putting each node at the
        // front, until a node has no prevTrack.
        if (t.nextTrack != aTrack) {
            t = aTrack;
            while (true) {
                if (!t.prevTrack.validateForPrevTrack(t)) {
                    return null;
                }
                if (t.prevTrack.nextTrack != t) {
                    t.prevTrack.reverse();
                }
                t = t.prevTrack;
                tracks.insertObject(t, 0);
                if (t.prevTrack==null) {
                    break;
                }
            }
        }
        FloatPoint P1 = aTrack.nextTrack != null ? aTrack.position : aTrack.prevTrack.position;
        FloatPoint P2 = aTrack.nextTrack != null ? aTrack.nextTrack.position : aTrack.position;
        // Flips the sign so that a positive configured speed moves toward larger x, or toward
        // larger y when x does not grow, whichever way the chain was walked.
        if (!(P2.x > P1.x || (P2.x <= P1.x && P2.y > P1.y))) {
            speed = -speed;
        }

        isTrackClosed = tracks.get(0).prevTrack!=null && tracks.get(0).nextTrack!=null;
        length = 0;
        minPosition = F.MAXFLOAT;
        maxPosition = -F.MAXFLOAT;

        int lastIndex = tracks.count()-1;
        for (int i=0;i<lastIndex;i++) {
            tracks.get(i).trackPosition = length;
            length += tracks.get(i).trackLength = addBricksBetweenTrack(tracks.get(i), tracks.get(i+1), !isTrackClosed && i == lastIndex - 1);
        }
        tracks.get(lastIndex).trackPosition = length;

        if (isTrackClosed) {
            length += tracks.get(lastIndex).trackLength = addBricksBetweenTrack(tracks.get(lastIndex), tracks.get(0), false);
        } else {
            // Open ends point to themselves, so moveBrick still finds a node past the first and
            // last nodes.
            tracks.get(0).prevTrack = tracks.get(0);
            tracks.get(lastIndex).nextTrack = tracks.get(lastIndex);
        }

        // Turns the extreme brick offsets into bounds that keep every brick between 0 and length.
        // With length 100 and bricks at 20 and 70, position may range from -20 to 30.
        minPosition = -minPosition;
        maxPosition = length - maxPosition;

        if (position != 0) {
            if (isTrackClosed) {
                // The double fmod maps any value into 0 to length, so with length 100, -30 becomes
                // 70.
                position = M.fmodf(M.fmodf(position, length) + length, length);
            } else {
                position = Util.ensureRange(position, minPosition, maxPosition);
            }
            if (position != 0) {
                for (TrackBrick tb:bricks) {
                    // Bodies are placed by setTransform at angle 0 so the bricks start at the
                    // initial offset.
                    tb.brick.body().setTransform(tb.moveBrick(), 0);
                }
            }
        }
        for (Track trackIter:tracks) {
            trackIter.controller = this;
        }
        return this;
    }

    @Override
    public boolean isSwitchable() {
        return true;
    }

    @Override
    public NSArray<SwitchableObject> assignSwitchController(SwitchController aSwitchController) {
        // A controller is taken only once, and a later call gets an empty list. The result lists
        // this controller plus whatever the switchable bricks on the track accept.
        if (switchController != null) {
            return new NSArray<SwitchableObject>();
        }
        switchController = aSwitchController;
        NSMutableArray<SwitchableObject> res = new NSMutableArray<SwitchableObject>().initWithObjects(this);
        for (TrackBrick tb:bricks) {
            if (tb.brick instanceof SwitchableObject && ((SwitchableObject)tb.brick).isSwitchable()) {
                res.addObjectsFromArray(((SwitchableObject) tb.brick).assignSwitchController(switchController));
            }
        }
        return res;
    }

    @Override
    public void switchStateDidChange() {

    }

    public void iterateByDelta(float iterationDelta) {
        iterationDelta = SwitchController.getIterationDelta(iterationDelta, switchController);
        if (iterationDelta == 0) {
            return;
        }
        // A pending delay uses up time first, and any part of the delta beyond it goes on to move
        // the track.
        if (delayIteration >= iterationDelta) {
            delayIteration -= iterationDelta;
        } else if (delayIteration > 0) {
            iterationDelta -= delayIteration;
            delayIteration = 0;
        }
        if (delayIteration==0) {
            // Take periodicDelay (2, 1) with 0.5 moving time left and a delta of 0.8. The track
            // moves for 0.5, and the counter is set to -0.7, so 0.3 of the 1 pause is already
            // spent.
            if (periodicDelayIteration > 0) {
                periodicDelayIteration -= iterationDelta;
                if (periodicDelayIteration <= 0) {
                    iterationDelta += periodicDelayIteration;
                    periodicDelayIteration = -periodicDelay.y - periodicDelayIteration;
                }
            } else if (periodicDelayIteration < 0) {
                periodicDelayIteration += iterationDelta;
                if (periodicDelayIteration >= 0) {
                    // the part of the delta left over after the pause ended
                    iterationDelta = periodicDelayIteration;
                    periodicDelayIteration = periodicDelay.x - periodicDelayIteration;
                } else {
                    iterationDelta = 0;
                }
            }
            if (iterationDelta < 0) {return;}

            position += iterationDelta * speed;
            if (isTrackClosed) {
                if (position < 0) {
                    position += length;
                } else if (position >= length){
                    position -= length;
                }
            } else {
                // A bounce reflects the overshoot back, so minPosition -10 with position -13 gives
                // -7. With a reverse delay of 0.5 and a new speed of 60, the wait is 0.5 - 3/60 =
                // 0.45 and the position is pinned to -10.
                if (position <= minPosition) {
                    position = M.MIN(2*minPosition - position, maxPosition);
                    speed *= -1;
                    float pDelay = speed > 0 ? reverseDelay.x : reverseDelay.y;
                    if (pDelay > 0) {
                        delayIteration = M.MAX(pDelay - (position - minPosition)/speed, 0);
                        position = minPosition;
                    }
                } else if (position >= maxPosition){
                    position = M.MAX(2*maxPosition - position, minPosition);
                    speed *= -1;
                    float pDelay = speed > 0 ? reverseDelay.x : reverseDelay.y;
                    if (pDelay > 0) {
                        delayIteration = M.MAX(pDelay - (position - maxPosition)/speed, 0);
                        position = maxPosition;
                    }
                }
            }
            for (TrackBrick tb:bricks) {
                tb.moveBrick();
            }
        }
    }

    public void loadFromData(NSData aData, IntRef aOffset) {
        for (TrackBrick tb:bricks) {
            // Reads in the same order saveToData writes: each brick's track index, then position,
            // speed and delayIteration.
            tb.track = tracks.objectAtIndexFromData(aData, aOffset);
        }
        position = aData.getBytes(position, aOffset, F.sizeof(position));
        speed = aData.getBytes(speed, aOffset, F.sizeof(speed));
        delayIteration = aData.getBytes(delayIteration, aOffset, F.sizeof(delayIteration));

    }

    public void saveToData(NSMutableData aData) {
        for (TrackBrick tb:bricks) {
            tracks.indexOfObject(tb.track, aData);
        }
        aData.appendBytes(position, F.sizeof(position));
        aData.appendBytes(speed, F.sizeof(speed));
        aData.appendBytes(delayIteration, F.sizeof(delayIteration));
    }
}
