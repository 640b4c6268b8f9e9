/*
 * Ring pool of FloatPoint objects built by reflection. next(x, y) hands out the next slot with its
 * coordinates already set.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.lib.util.FloatPoint;

public class FloatPointPool extends ObjectPool<FloatPoint>{

    public FloatPointPool(FloatPoint [] pool,String name){
        super(pool,name);
    }

    public FloatPoint next(float x,float y){
        return super.next().set(x, y);
    }

}
