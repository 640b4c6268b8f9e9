/*
 * Keeps Damage objects in two lists: unusedObjects, filled up front by initWithClass, and
 * usedObjects, which holds what get has handed out. get moves the last unused object across, or
 * allocates a new one when none are left. release moves one object back, and purge moves every
 * used object back at once. initWithClass must run first, because both lists are null until then.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.NSMutableArray;

public class DamageObjectPool {
    public NSMutableArray<Damage> unusedObjects;
    public NSMutableArray<Damage> usedObjects;

    /**
     * Both lists get the same capacity. If a Damage constructor throws, the loop stops and the
     * pool keeps the objects created so far.
     */
    public DamageObjectPool initWithClass(int num) {
        unusedObjects = new NSMutableArray<Damage>().initWithCapacity(num);
        usedObjects = new NSMutableArray<Damage>().initWithCapacity(num);

        try {
            for (int i=0;i<num;i++) {
                unusedObjects.addObject(new Damage());
           }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public Damage get() {
        if (unusedObjects.count()>0) {
            if (STAppConfig.COLLECT_USAGE) {
                D.error("unusedObjects "+unusedObjects.count());
            }
            return usedObjects.addAndReturnObject(unusedObjects.extractLastObject());
        }else{
            // An empty pool still returns a fresh object, and it is tracked in usedObjects so
            // release can return it. null comes back only if constructing the object throws.
            try {
                D.e("!!!! NOT GOOOOOOOOD");
                return usedObjects.addAndReturnObject(new Damage());
            }catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public void release(Damage object) {
        // Objects that get did not hand out are ignored, and the contains check keeps an object
        // from being listed twice as unused.
        if (usedObjects.containsObject(object)) {
            usedObjects.removeObject(object);
            if (!unusedObjects.contains(object))
                unusedObjects.addObject(object);
        }
    }

    public void purge() {
        // Objects still held by callers become available to get again.
        unusedObjects.addObjectsFromArray(usedObjects);
        usedObjects.removeAllObjects();
    }
}
