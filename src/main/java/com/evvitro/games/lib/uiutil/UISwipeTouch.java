/*
 * Tracks one touch for a continuous swipe recognizer. Each move is stored with a timestamp in a
 * fixed ring of 120 TimedPoint slots, and recognizeSwipe measures the displacement and speed
 * between the oldest kept slot and the newest. The first touchMoved call chooses between Began and
 * Changed from the distance to the start slot, and every Changed call runs recognizeSwipe. Before
 * a swipe, the window keeps only samples within 0.4 seconds of the newest one. Once a swipe is
 * reported, only the last two samples are compared until the speed drops below the recognizer's
 * minimum velocity, which clears the ring so a new swipe can be found.
 */
package com.evvitro.games.lib.uiutil;

import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.NSDate;
import com.evvitro.games.lib.interop.UIGestureRecognizer;
import com.evvitro.games.lib.interop.UITouch;

public class UISwipeTouch {
    UIContinuousSwipeGestureRecognizer recognizer;
    /**
     * Starts at Possible, and touchMoved moves it out of Possible on its first call.
     */
    UIGestureRecognizer.UIGestureRecognizerState state = UIGestureRecognizer.UIGestureRecognizerState.UIGestureRecognizerStatePossible;

    UITouch touch;

    TimedPoint startPoint = new TimedPoint();
    /**
     * A ring buffer of reused slots. Its length is the float constant cast to int, 120, and every
     * index update wraps modulo the same value.
     */
    TimedPoint subPoints[] = new TimedPoint[(int)UIUtil.continuousSwipeGestureRecognizerMaxPoints];

    /**
     * These bounds of the window into subPoints are boxed, so the loop in recognizeSwipe compares
     * them with equals, which compares values.
     */
    Integer firstPoint, lastPoint;

    /**
     * True from the call that reports a swipe until the call where the speed drops below
     * minimumVelocity.
     */
    boolean swiping;
    int recognizedDirection;
    CGPoint recognizedVelocity = new CGPoint();

    private UISwipeTouch(UIContinuousSwipeGestureRecognizer recognizer, UITouch touch) {
        this.recognizer = recognizer;
        this.touch = touch;
        for (int i = 0; i < subPoints.length; i++) {
            subPoints[i] = new TimedPoint();
        }
        resetPoints();
        // startPoint is the ring slot itself, not a copy. resetPoints leaves lastPoint at 1, so
        // this first sample lands in slot 2. The slot is overwritten once the ring wraps, but it
        // is only read while state is Possible.
        startPoint = subPoints[addPoint(this.touch.locationInView(new CGPoint(), null))];
    }

    public static UISwipeTouch initForRecognizer(UIContinuousSwipeGestureRecognizer recognizer, UITouch touch) {
        return new UISwipeTouch(recognizer, touch);
    }

    /**
     * Empties the window by putting both bounds on slot 1, so the next addPoint writes slot 2.
     */
    public void resetPoints() {
        subPoints[0].time = NSDate.NSTimeIntervalSince1970();
        firstPoint = 1;
        lastPoint = firstPoint;
    }

    // Stores the point in the next slot of the ring buffer and returns that slot's index.
    public Integer addPoint(CGPoint pt) {
        // Wraps at the end of the ring, so from lastPoint 119 the next slot is 0.
        lastPoint = (Integer) ((lastPoint + 1) % (int)UIUtil.continuousSwipeGestureRecognizerMaxPoints);

        // Slots start without a CGPoint. One is created on first use and afterwards overwritten in
        // place with set.
        if (subPoints[lastPoint].point == null) {
            subPoints[lastPoint].point = new CGPoint();
        }

        subPoints[lastPoint].point.set(pt);
        subPoints[lastPoint].time = NSDate.timeIntervalSinceReferenceDate();

        return lastPoint;

    }

    public void recognizeSwipe() {

        if (!swiping) {
            // Drops samples from the front until the span from first to last is at most 0.4
            // seconds or the window has shrunk to a single slot.
            while (!firstPoint.equals(lastPoint)) {
                if (subPoints[lastPoint].time - subPoints[firstPoint].time <= UIUtil.continuousSwipeGestureRecognizerMaxTime) break;
                firstPoint = (Integer) ((firstPoint + 1) % (int)UIUtil.continuousSwipeGestureRecognizerMaxPoints);
            }
        } else {
            // While swiping, only the previous slot is compared with the newest. Adding the ring
            // size before the modulo keeps the index non-negative, so lastPoint 0 gives 119.
            firstPoint = (Integer) ((lastPoint + (int)UIUtil.continuousSwipeGestureRecognizerMaxPoints - 1) % (int)UIUtil.continuousSwipeGestureRecognizerMaxPoints);
        }

        CGPoint dp = new CGPoint();
        dp.x = subPoints[lastPoint].point.x - subPoints[firstPoint].point.x;
        dp.y = subPoints[lastPoint].point.y - subPoints[firstPoint].point.y;

        Float dist = M.hypot(dp.x, dp.y);
        // Speed in points per second across the window. If both ends share a timestamp, this
        // divides by zero and gives infinity or NaN, and NaN fails every comparison below.
        Float velocity = (float)(dist / (subPoints[lastPoint].time - subPoints[firstPoint].time));

        if (!swiping) {
            // A swipe needs at least 30 points of travel and at least the recognizer's minimum
            // speed.
            if (dist >= UIUtil.continuousSwipeGestureRecognizerMinOffset && velocity >= recognizer.minimumVelocity) {
                // Directions are tried in the order right, left, up, down, each only if its bit is
                // set in recognizer.direction. Horizontal tests use >= and vertical tests use
                // strict >. So an exact diagonal such as dp (40, -40) counts as right when right
                // is enabled; with right disabled it matches neither left nor up and falls through
                // to Zero.
                if (
                    (recognizer.direction&
                     UIGestureRecognizer.UISwipeGestureRecognizerDirection.
                     UISwipeGestureRecognizerDirectionRight.getValue())!=0&&
                    dp.x>0.0&&dp.x>=M.fabs(dp.y)) {
                    recognizedDirection=UIGestureRecognizer.UISwipeGestureRecognizerDirection.
                        UISwipeGestureRecognizerDirectionRight.getValue();
                }else if ((recognizer.direction&
                           UIGestureRecognizer.UISwipeGestureRecognizerDirection.
                           UISwipeGestureRecognizerDirectionLeft.getValue())!=0&&
                          dp.x<0.0&&dp.x<=-M.fabs(dp.y)) {
                    recognizedDirection=UIGestureRecognizer.UISwipeGestureRecognizerDirection.
                        UISwipeGestureRecognizerDirectionLeft.getValue();
                }else if ((recognizer.direction&
                           UIGestureRecognizer.UISwipeGestureRecognizerDirection.
                           UISwipeGestureRecognizerDirectionUp.getValue())!=0&&
                          dp.y<0.0&&dp.y<-M.fabs(dp.x)) {
                    recognizedDirection=UIGestureRecognizer.UISwipeGestureRecognizerDirection.
                        UISwipeGestureRecognizerDirectionUp.getValue();
                }else if ((recognizer.direction&
                           UIGestureRecognizer.UISwipeGestureRecognizerDirection.
                           UISwipeGestureRecognizerDirectionDown.getValue())!=0&&
                          dp.y>0.0&&dp.y>M.fabs(dp.x)) {
                    recognizedDirection=UIGestureRecognizer.UISwipeGestureRecognizerDirection.
                        UISwipeGestureRecognizerDirectionDown.getValue();
                }else{
                    recognizedDirection=UIGestureRecognizer.UISwipeGestureRecognizerDirection.
                        UISwipeGestureRecognizerDirectionZero.getValue();
                }
                // Only a nonzero direction value starts a swipe. It sets recognizedVelocity to dp
                // divided by the window time, so dp (120, 0) over 0.2 s gives (600, 0).
                if (recognizedDirection != 0) {
                    double dt = subPoints[lastPoint].time - subPoints[firstPoint].time;
                    recognizedVelocity = CGPoint.CGPointMake(dp.x / dt, dp.y / dt);
                    swiping = true;
                }
            }
        } else {
            // Direction and velocity are reported only on the call that detects the swipe. Later
            // calls clear them while swiping stays true.
            recognizedDirection = UIGestureRecognizer.UISwipeGestureRecognizerDirection.
                    UISwipeGestureRecognizerDirectionZero.getValue();
            recognizedVelocity = CGPoint.CGPointZero.copy();

            // Ends the swipe once the last step is slower than minimumVelocity, so the next swipe
            // is measured from a fresh window.
            if (velocity < recognizer.minimumVelocity) {
                resetPoints();
                swiping = false;
            }
        }

    }

    public UIGestureRecognizer.UIGestureRecognizerState touchMoved() {
        Integer pointIndex = addPoint(touch.locationInView(new CGPoint(), null));
        // The first move decides the state. If it is more than 5 points from startPoint, the state
        // becomes Began and recognition does not run; otherwise it becomes Changed. Every later
        // move gives Changed and runs recognizeSwipe.
        if (state == UIGestureRecognizer.UIGestureRecognizerState.UIGestureRecognizerStatePossible &&
                M.hypot(
                        subPoints[pointIndex].point.x - startPoint.point.x,
                        subPoints[pointIndex].point.y - startPoint.point.y) > 5.0F) {
            state = UIGestureRecognizer.UIGestureRecognizerState.UIGestureRecognizerStateBegan;
        } else {
            state = UIGestureRecognizer.UIGestureRecognizerState.UIGestureRecognizerStateChanged;
            recognizeSwipe();
        }

        return state;
    }
}
