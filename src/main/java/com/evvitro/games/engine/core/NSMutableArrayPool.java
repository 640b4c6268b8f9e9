/*
 * Ring pool of NSMutableArray lists built by reflection. next clears the list it hands out, so the
 * caller starts with an empty list that is cleared again one lap later.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.lib.interop.NSMutableArray;

public class NSMutableArrayPool<T> extends ObjectPool<NSMutableArray<T>> {

    public NSMutableArrayPool(int _n, String _s) {
        super(new NSMutableArray[_n], _s);
    }

    @Override
    public NSMutableArray<T> next() {
        NSMutableArray<T> item = pool[index = (index + 1) % pool.length];
        item.clear();
        used++;
        return item;
    }

}
