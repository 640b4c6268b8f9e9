package com.evvitro.games.lib.interop;

import com.evvitro.games.lib.util.FloatRect;

/**
 * CoreGraphics rectangle: origin and size, shaped like FloatRect but with CGPoint/CGSize parts.
 */
public class CGRect {
    public CGPoint origin = new CGPoint();
    public CGSize size = new CGSize();
    /**
     * Shared scratch array: asArray returns the same instance each time.
     */
    float[] val = new float[4];

    public CGRect() {
    }

    public CGRect(float x, float y, float w, float h) {
        set(x, y, w, h);
    }

    /**
     * The returned array is overwritten by the next call; copy it to keep the values.
     */
    public float[] asArray() {
        val[0] = origin.x;
        val[1] = origin.y;
        val[2] = size.width;
        val[3] = size.height;
        return val;
    }

    public CGRect set(float x, float y, float w, float h) {
        origin.x = x;
        origin.y = y;
        size.width = w;
        size.height = h;
        return this;
    }

    public CGRect set(CGRect src) {
        // Copies values, so later changes to src do not affect this rectangle.
        return set(src.origin.x, src.origin.y, src.size.width, src.size.height);
    }

    public CGRect set(FloatRect src) {
        return set(src.origin.x, src.origin.y, src.size.width, src.size.height);
    }

    /**
     * True when the point lies inside; the left and top edges count as inside, the right and
     * bottom edges do not.
     */
    public static boolean CGRectContainsPoint(CGRect rect, CGPoint point) {
        // Example: origin (0,0), size (10,10) contains (0,0) and (9.9,5) but not (10,5). A zero or
        // negative width contains no point.
        return point.x >= rect.origin.x && point.x < rect.origin.x + rect.size.width
                && point.y >= rect.origin.y && point.y < rect.origin.y + rect.size.height;
    }

    /**
     * A new rectangle moved by dx, dy; rect itself is left unchanged.
     */
    public static CGRect CGRectOffset(CGRect rect, float dx, float dy) {
        return new CGRect(rect.origin.x + dx, rect.origin.y + dy, rect.size.width, rect.size.height);
    }
}
