/*
 * Lets code that uses CoreGraphics names make, copy and assign sizes as CGSize values, so the
 * results fit CGSize fields such as CGRect.size without a cast.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.lib.util.FloatSize;

/**
 * CoreGraphics size: a FloatSize whose copy and set stay CGSizes.
 */
public class CGSize extends FloatSize {

    public CGSize() {
        super();
    }

    public CGSize(float width, float height) {
        super(width, height);
    }

    public static CGSize CGSizeMake(float width, float height) {
        return new CGSize(width, height);
    }

    /**
     * Returns a new CGSize with the same width and height, so changing the copy leaves this one
     * unchanged.
     */
    @Override
    public CGSize copy() {
        return new CGSize(width, height);
    }

    /**
     * Copies both values and returns this so calls can be chained; src itself is not kept.
     */
    public CGSize set(CGSize src) {
        width = src.width;
        height = src.height;
        return this;
    }
}
