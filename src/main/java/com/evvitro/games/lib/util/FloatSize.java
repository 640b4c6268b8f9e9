/*
 * Mutable width and height pair. Only the no-argument constructor registers with the usage
 * tracker, and copy returns a new untracked instance built by the two-value constructor.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.app.STAppConfig;

public class FloatSize {
    static UsageTracker usageTracker;
    public float width, height;

    public FloatSize() {
        width = 0;
        height = 0;
        if (STAppConfig.COLLECT_USAGE) {
            if (usageTracker == null)
                usageTracker = new UsageTracker("FloatSize");
            usageTracker.registerNew();
        }
    }

    public FloatSize(float w, float h) {
        width = w;
        height = h;
    }

    public FloatSize set(float w, float h) {
        width = w;
        height = h;
        return this;
    }

    public FloatSize copy() {
        return new FloatSize(width, height);
    }

    public FloatSize set(FloatSize src) {
        return set(src.width, src.height);
    }
}
