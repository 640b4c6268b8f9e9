/*
 * Declares two hooks: one writes an event object into mutable data, the other reads one back from
 * data at a position.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public interface RandomEventGeneratorDelegate
{
    public void saveEventObject(Object obj, NSMutableData data);
    public Object loadEventObjectFromData(NSData data, IntRef undatalen);
}
