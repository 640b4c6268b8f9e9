/*
 * Reads a count-prefixed list of frame-group indexes and resolves each against the texture's
 * frameGroups, so a bundle holds references to existing FrameGroup objects instead of new ones;
 * the texture's groups must already be loaded.
 */
package com.evvitro.games.lib.texture;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;

public class FrameGroupBundle {
    public NSArray<FrameGroup> frameGroups;

    public FrameGroupBundle(NSData data, IntRef offset, final Texture texture) {
        this.frameGroups = new NSMutableArray<FrameGroup>(data, offset, new ExtendedRunnable<FrameGroup>() {
            @Override
            public FrameGroup callback(IntRef offset) {
                return texture.frameGroups.objectAtIndexFromData(data, offset);
            }
        });
    }
}
