/*
 * Gesture recognizer that follows each touch through a UISwipeTouch kept in swipeTouches.
 * touchesBegan fails the gesture when the view holds more touches than numberOfMaximumTouches, and
 * otherwise it registers each new touch. touchesMoved lets each registered touch report a state
 * and moves the recognizer to Began or Changed. Ending or cancelling drops touches and ends
 * recognition, and reset clears the map. The query methods read the recognizedDirection bits of
 * the tracked touches.
 */
package com.evvitro.games.lib.uiutil;

import com.evvitro.games.lib.interop.NSMapTable;
import com.evvitro.games.lib.interop.NSSet;
import com.evvitro.games.lib.interop.Selector;
import com.evvitro.games.lib.interop.UIEvent;
import com.evvitro.games.lib.interop.UIGestureRecognizer;
import com.evvitro.games.lib.interop.UITouch;

public class UIContinuousSwipeGestureRecognizer extends UIGestureRecognizer
{

    public int direction;
    public Integer numberOfMaximumTouches;
    public Float minimumVelocity;
    public NSMapTable<UITouch, UISwipeTouch> swipeTouches;
    
    public UIContinuousSwipeGestureRecognizer initWithTarget(Object target, Selector action)
    {
        super.initWithTarget(target, action);
        // Defaults: no direction, at most one touch and a minimum velocity of 75.
        this.direction = 0;
        this.numberOfMaximumTouches = 1;
        this.minimumVelocity = 75.0f;
        this.swipeTouches = new NSMapTable<UITouch,UISwipeTouch>(NSMapTable.NSMapTableWeakMemory, NSMapTable.NSMapTableStrongMemory, 1);
        return this;
    }
    
    /**
     * Always yields to other recognizers and never blocks them.
     */
    public boolean canBePreventedByGestureRecognizer(UIGestureRecognizer preventingGestureRecognizer)
    {
        return true;
    }
    
    public boolean canPreventGestureRecognizer(UIGestureRecognizer preventedGestureRecognizer)
    {
        return false;
    }
    
    public boolean anySwipeRecognized()
    {
        for (UISwipeTouch swipeTouch : this.swipeTouches.allValues())
        {
            // Zero means the touch has no recognized direction yet.
            if (swipeTouch.recognizedDirection != 0) // UISwipeGestureRecognizerDirectionZero
                return true;
        }
        return false;
    }
    
    public boolean isSwipeRecognized(int direction)
    {
        // Whether a touch has just been recognized as a swipe in one of the directions (a move
        // that is no swipe, such as a sideways paddle drag, is not)
        for (UISwipeTouch swipeTouch : this.swipeTouches.allValues())
        {
            // A bit test: recognizedDirection 2 and direction 3 share a bit, so this returns true,
            // while direction 1 would not match.
            if ((swipeTouch.recognizedDirection & direction) != 0)
                return true;
        }
        return false;
    }
    
    public UIGestureRecognizer.UISwipeGestureRecognizerDirection recognizedDirections()
    {
        UIGestureRecognizer.UISwipeGestureRecognizerDirection directions = UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionZero;
        for (UISwipeTouch swipeTouch : this.swipeTouches.allValues())
        {
            // Each pass replaces the result, so with several tracked touches only the last one
            // visited decides; with none it stays Zero.
            directions = UIGestureRecognizer.UISwipeGestureRecognizerDirection.getItem(swipeTouch.recognizedDirection);
        }
        return directions;
    }
    
    public void endRecognition()
    {
        // Only an active gesture moves to Ended; one still Possible or already Failed keeps its
        // state.
        if (state == UIGestureRecognizer.UIGestureRecognizerState.UIGestureRecognizerStateBegan || state == UIGestureRecognizer.UIGestureRecognizerState.UIGestureRecognizerStateChanged)
            setState ( UIGestureRecognizer.UIGestureRecognizerState.UIGestureRecognizerStateEnded );
    }
    
    public void touchesBegan(NSSet<UITouch> touches, UIEvent event)
    {
        Integer maxTouchCount = this.numberOfMaximumTouches;
        Integer touchCount = event.touchesForView(view).count();
        // Counts all touches on the view, not only the new ones: with the default maximum of 1, a
        // second finger gives 2 > 1 and the gesture fails.
        if (touchCount > maxTouchCount)
        {
            state = UIGestureRecognizer.UIGestureRecognizerState.UIGestureRecognizerStateFailed;
        }
        else
        {
            for (UITouch touch : touches)
            {
                swipeTouches.setObject(UISwipeTouch.initForRecognizer(this, touch), touch);
            }
        }
    }
    
    public void touchesMoved(NSSet<UITouch> touches, UIEvent event)
    {
        // A failed gesture ignores further moves until reset.
        if ( state == UIGestureRecognizer.UIGestureRecognizerState.UIGestureRecognizerStateFailed ) return;
        
        for (UITouch touch : touches)
        {
            // Each moved touch must have been registered in touchesBegan, since a missing entry
            // leaves swipeTouch null.
            UISwipeTouch swipeTouch = this.swipeTouches.objectForKey(touch);
            UIGestureRecognizer.UIGestureRecognizerState touchState = swipeTouch.touchMoved();
            
            switch (touchState)
            {
                // Began only starts a gesture that is still Possible, while Changed is applied on
                // every such move.
                case UIGestureRecognizerStateBegan:
                    if (state == UIGestureRecognizer.UIGestureRecognizerState.UIGestureRecognizerStatePossible)
                        setState(UIGestureRecognizer.UIGestureRecognizerState.UIGestureRecognizerStateBegan);
                    break;
                case UIGestureRecognizerStateChanged:
                    setState(UIGestureRecognizer.UIGestureRecognizerState.UIGestureRecognizerStateChanged);
                    break;
                default:
                    break;
            }
        }
    }
    
    public void touchesEnded(NSSet<UITouch> touches, UIEvent event)
    {
        for (UITouch touch : touches)
        {
            // Ended touches are dropped, then recognition ends even if other touches remain
            // tracked.
            swipeTouches.removeObjectForKey(touch);
        }
        
        endRecognition();
    }
    
    public void touchesCancelled(NSSet<UITouch> touches, UIEvent event)
    {
        for (UITouch touch : touches)
        {
            swipeTouches.removeObjectForKey(touch);
        }
        
        endRecognition();
    }
    
    public void reset()
    {
        super.reset();
        // Clears all tracked touches after the superclass resets its state.
        this.swipeTouches.removeAllObjects();
    }

}
