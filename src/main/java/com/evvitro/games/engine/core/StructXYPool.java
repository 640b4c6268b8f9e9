/*
 * Ring pool for XY structs: next(x, y) counts the handout, moves to the following slot with
 * wraparound and returns that slot already set to the given coordinates.
 */
package com.evvitro.games.engine.core;

public class StructXYPool<T extends XYStruct> extends ObjectPool<T> {
  public StructXYPool(T[] pool, String name) {
    super(pool, name);
  }
  
  public T next(float x, float y) {
    used++;
	return (T) pool[index = (index + 1) % pool.length].set(x,y);
  }
}
