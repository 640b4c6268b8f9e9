/*
 * Holds a mutable int, also passed as the read cursor into NSData. The fromData helpers wrap an
 * int read from the data at that cursor in a new IntRef.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.lib.interop.NSData;

public class IntRef {
    public int value;

    public IntRef() {

    }

    public IntRef(int _v) {
        value = _v;
    }

    @Override
    public String toString() {
        return value + "";
    }

    public static IntRef fromData(NSData data, IntRef i) {
        return new IntRef(data.getIntAtIndex(i));
    }

    public static IntRef fromData(NSData data, IntRef start, IntRef i) {
        return new IntRef(data.getIntAtIndex(0, start, i));
    }

    /**
     * Copies only the value, so the two refs stay independent afterwards.
     */
    public IntRef set(IntRef r) {
        this.value = r.value;
        return this;
    }
}
