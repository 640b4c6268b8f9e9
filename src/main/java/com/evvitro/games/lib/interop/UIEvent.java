package com.evvitro.games.lib.interop;

/**
 * A touch event: the touches delivered with it. The app has one view, so every touch of the event
 * belongs to it.
 */
public class UIEvent {
    private NSSet<UITouch> touches;

    public UIEvent(NSSet<UITouch> touches) {
        this.touches = touches;
    }

    public UIEvent setTouches(NSSet<UITouch> touches) {
        this.touches = touches;
        return this;
    }

    public NSSet<UITouch> touchesForView(UIView view) {
        return touches;
    }
}
