/*
 * Keeps a fixed ring of pre-built objects that are handed out in turn instead of being allocated
 * on demand. Either constructor fills every slot of the caller's array up front, through
 * reflection on the element class or through a supplied factory. next then cycles through the
 * slots and counts each hand-out in the inherited used counter.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.engine.debug.D;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ArrayPool<T> extends STPool {
    public T[] pool;

    public ArrayPool(T[] pool, String name) {
        super(name);
        this.pool = pool;
        index = 0;

        try {
            // The runtime array class still knows its element class, which is where the public
            // no-argument constructor is looked up. If that lookup fails, the error is reported
            // and no slot is filled.
            Class<?> componentType = pool.getClass().getComponentType();
            Constructor<?> constructor = componentType.getConstructor();

            for (int i = 0; i < this.pool.length; i++) {
                @SuppressWarnings("unchecked")
                T element = (T) constructor.newInstance();
                this.pool[i] = element;
            }
        } catch (NoSuchMethodException e) {
            D.error(e);

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public ArrayPool(T[] pool, String name, ObjectInstanciator<T> objectInstanciator) {
        super(name);
        this.pool = pool;
        index = 0;
        for (int i = 0; i < this.pool.length; i++) {
            this.pool[i] = objectInstanciator.createNewInstance();
        }
    }

    /**
     * Hands out shared instances: the same object returns after pool.length further calls, so a
     * caller must finish with it before then.
     */
    public T next() {
        used++;
        // The index is stored already wrapped. The first call returns pool[1], and pool[0] only
        // comes back after a full lap.
        return pool[index = (index + 1) % pool.length];
    }
}
