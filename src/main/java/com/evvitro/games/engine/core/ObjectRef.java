/*
 * Mutable holder for one value, so a method can pass a result back through a shared reference.
 */
package com.evvitro.games.engine.core;

public class ObjectRef<T> {
  public T value;
  
  public ObjectRef() {
  }
  
  public ObjectRef(T value) {
    this.value = value;
  }
  
  @Override
  public String toString() {
    return value + "";
  }

  public ObjectRef set(ObjectRef<T> other) {
    value = other.value;
    return this;
  }
}
