/*
 * Ring pool that fills the caller's array with instances once, through the element type's public
 * no-argument constructor found by reflection or through a supplied factory, and whose next hands
 * them out in rotation without allocating. A handed-out object is handed out again after a full
 * lap of the array.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.engine.debug.D;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ObjectPoolReal<T> extends STPool {
  public T[] pool;
  
  public ObjectPoolReal(T[] pool, String name) {
    super(name);
    this.pool = pool;
    index = 0;
    try {
      Constructor<?> constructor = pool.getClass().getComponentType().getConstructor();
      for (int i = 0; i < this.pool.length; i++)
        this.pool[i] = (T)constructor.newInstance();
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
  
  public ObjectPoolReal(T[] pool, String name, ObjectInstanciator<T> instanciator) {
    super(name);
    this.pool = pool;
    index = 0;
    for (int i = 0; i < this.pool.length; i++)
      this.pool[i] = instanciator.createNewInstance();
  }

  public T next() {
    used++;
    // The pre-increment runs before the modulo, so starting from index 0 the first call returns
    // slot 1 and slot 0 only comes after a lap: with length 3 the order is 1, 2, 0, 1.
    index = (++index % pool.length);
    return pool[index];
  }
}
