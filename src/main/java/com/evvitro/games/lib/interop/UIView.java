package com.evvitro.games.lib.interop;

import android.content.Context;

/**
 * A rectangular view: frame in its parent's coordinates, bounds in its own, and the touch
 * callbacks, which do nothing here.
 */
public class UIView {
    public CGRect frame = new CGRect();
    public CGRect bounds = new CGRect();
    public Context context;
    public boolean multipleTouchEnabled;
    /**
     * Pixels per bounds unit.
     */
    public float contentScaleFactor = 1.0f;

    /**
     * Bounds get the frame's size at origin 0,0.
     */
    public UIView initWithFrame(CGRect frame) {
        this.frame.set(frame);
        this.bounds.set(0, 0, frame.size.width, frame.size.height);
        return this;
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
