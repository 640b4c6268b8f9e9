package com.evvitro.games.lib.interop;

/**
 * Base of gesture recognizers. The view it is added to forwards its touches to it; subclasses
 * move state through setState, which sends the action to the target whenever the gesture begins,
 * changes, ends or is cancelled. After a gesture is over (Ended, Cancelled or Failed) and its
 * touches have lifted, the view calls reset() to make it Possible again.
 */
public class UIGestureRecognizer {

    public static enum UIGestureRecognizerState {
        UIGestureRecognizerStatePossible,
        UIGestureRecognizerStateBegan,
        UIGestureRecognizerStateChanged,
        UIGestureRecognizerStateEnded,
        UIGestureRecognizerStateCancelled,
        UIGestureRecognizerStateFailed,
        /**
         * Not a recognizer state: a swipe touch that has not been moved yet.
         */
        UIGestureRecognizerStateIdle
    }

    /**
     * Bit flags, combined with | into direction masks.
     */
    public static enum UISwipeGestureRecognizerDirection {
        UISwipeGestureRecognizerDirectionZero(0),
        UISwipeGestureRecognizerDirectionRight(1),
        UISwipeGestureRecognizerDirectionLeft(2),
        UISwipeGestureRecognizerDirectionUp(4),
        UISwipeGestureRecognizerDirectionDown(8);

        private final int value;

        private UISwipeGestureRecognizerDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The direction with that flag value; any other value (e.g. a combined mask) returns null.
         */
        public static UISwipeGestureRecognizerDirection getItem(int val) {
            switch (val) {
            case 0: return UISwipeGestureRecognizerDirectionZero;
            case 1: return UISwipeGestureRecognizerDirectionRight;
            case 2: return UISwipeGestureRecognizerDirectionLeft;
            case 4: return UISwipeGestureRecognizerDirectionUp;
            case 8: return UISwipeGestureRecognizerDirectionDown;
            }
            return null;
        }
    }

    public UIGestureRecognizerState state = UIGestureRecognizerState.UIGestureRecognizerStatePossible;
    /**
     * The view the recognizer was added to.
     */
    public UIView view;
    public boolean delaysTouchesBegan = false;
    public boolean delaysTouchesEnded = true;
    public boolean cancelsTouchesInView = true;
    /**
     * Allowed deviation of a swipe from its direction, in radians.
     */
    public float openingAngle;

    private Object target;
    private Selector action;

    public UIGestureRecognizer initWithTarget(Object target, Selector action) {
        this.target = target;
        this.action = action;
        state = UIGestureRecognizerState.UIGestureRecognizerStatePossible;
        return this;
    }

    public void setState(UIGestureRecognizerState state) {
        this.state = state;
        switch (state) {
            case UIGestureRecognizerStateBegan:
            case UIGestureRecognizerStateChanged:
            case UIGestureRecognizerStateEnded:
            case UIGestureRecognizerStateCancelled:
                if (target != null && action != null)
                    action.invoke(target);
                break;
            default:
                break;
        }
    }

    /**
     * Back to Possible for the next gesture; subclasses clear their tracking and call super.
     */
    public void reset() {
        state = UIGestureRecognizerState.UIGestureRecognizerStatePossible;
    }

    public boolean canBePreventedByGestureRecognizer(UIGestureRecognizer preventingGestureRecognizer) {
        return true;
    }

    public boolean canPreventGestureRecognizer(UIGestureRecognizer preventedGestureRecognizer) {
        return true;
    }

    public void touchesBegan(NSSet<UITouch> touches, UIEvent event) {
    }

    public void touchesMoved(NSSet<UITouch> touches, UIEvent event) {
    }

    public void touchesEnded(NSSet<UITouch> touches, UIEvent event) {
    }

    public void touchesCancelled(NSSet<UITouch> touches, UIEvent event) {
    }
}
