/*
 * Pairs a point with a time value.
 */
package com.evvitro.games.lib.uiutil;

import com.evvitro.games.lib.interop.CGPoint;

public class TimedPoint
{
    
    public CGPoint point = new CGPoint();
    public double time;

}
