/*
 * Loads a list of emitters by reference: NSMutableArray is built from data and dataPos with a
 * callback that, each time it is invoked, looks up an entry of anEmitters by an index read from
 * the data.
 */
package com.evvitro.games.lib.particles;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;

public class EmitterBundle {
    public NSArray<Emitter> emitters;
    
    public EmitterBundle initFromData(final NSData data, final IntRef dataPos, final NSArray<Emitter> anEmitters) {
        this.emitters = new NSMutableArray<Emitter>(data, dataPos, new ExtendedRunnable<Emitter>() {
            @Override
            public Emitter callback(IntRef dataPos) {
                return anEmitters.objectAtIndexFromData(data, dataPos);
            }
        });
        return this;
    }

}
