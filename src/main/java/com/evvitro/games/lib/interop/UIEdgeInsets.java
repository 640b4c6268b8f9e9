package com.evvitro.games.lib.interop;

/**
 * Insets for each edge of a rectangle.
 */
public class UIEdgeInsets {
    public float top, left, bottom, right;

    public UIEdgeInsets(float top, float left, float bottom, float right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    /**
     * A new rectangle: rect shrunk by the insets (grown where they are negative).
     */
    public static CGRect UIEdgeInsetsInsetRect(CGRect rect, UIEdgeInsets insets) {
        return new CGRect(rect.origin.x + insets.left, rect.origin.y + insets.top,
                rect.size.width - insets.left - insets.right,
                rect.size.height - insets.top - insets.bottom);
    }
}
