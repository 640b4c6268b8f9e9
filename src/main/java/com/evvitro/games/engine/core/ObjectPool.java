/*
 * Generic ring pool: the constructors fill every slot of the supplied array once, by reflection or
 * with an ObjectInstanciator, and next hands out slots in turn starting from index 1. When
 * STAppConfig.COLLECT_USAGE is set, each next call also registers with a UsageTracker keyed by the
 * pool name.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.util.UsageTracker;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class ObjectPool<T> extends STPool {

    public T[] pool;

    public ObjectPool(T[] pool, String name) {
        super(name);
        this.pool = pool;
        index = 0;

        try {
            Class<?> componentType = pool.getClass().getComponentType();
            Constructor<?> constructor = componentType.getConstructor();

            for (int i = 0; i < this.pool.length; i++) {
                @SuppressWarnings("unchecked")
                T element = (T) constructor.newInstance();
                this.pool[i] = element;
            }
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException |
                 InvocationTargetException e) {
            // If the element class has no public no-argument constructor, or one call fails, the
            // error is reported and unfilled slots keep their prior contents, which are null for a
            // new array.
            D.error(e);
        }
    }

    public ObjectPool(T[] pool, String name, ObjectInstanciator<T> objectInstanciator) {
        super(name);
        this.pool = pool;
        index = 0;
        for (int i = 0; i < this.pool.length; i++) {
            this.pool[i] = objectInstanciator.createNewInstance();
        }
    }
    /**
     * This map is static and created on the first tracked call, so pools that share a name also
     * share one tracker.
     */
    static HashMap<String,UsageTracker> usageTrackers;
    public T next() {
        used++;
        index = ++index % pool.length;
        if(STAppConfig.COLLECT_USAGE){
            if(usageTrackers==null){
                usageTrackers = new HashMap<>();
            }
            if(!usageTrackers.containsKey(name)){
                usageTrackers.put(name, new UsageTracker("ObjectPool_" +name));
            }
            usageTrackers.get(name).registerNew();
        }
        return pool[index];
    }

}
