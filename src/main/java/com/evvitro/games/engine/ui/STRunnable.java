/*
 * Abstract Runnable that carries a typed payload and an Object array of params; both setters
 * return this, so a task can be configured inline before it runs.
 */
package com.evvitro.games.engine.ui;

public abstract class STRunnable<T> implements Runnable {
    public T payload = null;
    public Object[] params = null;
    public STRunnable() {
        super();
    }
    public STRunnable(T p) {
        super();
        payload = p;
    }
    public STRunnable<T> setPayload(T p) {
        payload = p;
        return this;
    }
    public STRunnable<T> setParams(Object ... p) {
        params = p;
        return this;
    }
    public abstract void run();
}
