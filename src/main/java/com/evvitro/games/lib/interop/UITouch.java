package com.evvitro.games.lib.interop;

import com.badlogic.gdx.math.Vector2;

/**
 * One finger on the screen, made from a MotionEvent pointer; its position is in surface pixels.
 * Identity equality, so it can key sets and maps while its position changes.
 */
public class UITouch {
    public int id;
    /**
     * Set once the touch has moved past the surface's move threshold.
     */
    public boolean move;
    public Vector2 _currentScreenCoord = new Vector2();

    public UITouch(int id, float x, float y) {
        this.id = id;
        _currentScreenCoord.set(x, y);
    }

    public void Update(float x, float y) {
        _currentScreenCoord.set(x, y);
    }

    /**
     * Fills out with the current position and returns it: screen coordinates when view is null,
     * otherwise the position in view's bounds.
     */
    public CGPoint locationInView(CGPoint out, UIView view) {
        out.x = _currentScreenCoord.x;
        out.y = _currentScreenCoord.y;
        if (view != null) {
            out.x += view.bounds.origin.x - view.frame.origin.x;
            out.y += view.bounds.origin.y - view.frame.origin.y;
        }
        return out;
    }
}
