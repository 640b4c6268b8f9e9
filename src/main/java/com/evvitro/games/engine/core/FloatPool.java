/*
 * Ring of floats filled by the subclass's init(i) in this constructor, before the subclass's own
 * fields are set. next returns entries starting at index 1.
 */
package com.evvitro.games.engine.core;

public abstract class FloatPool extends STPool {

    protected abstract float init(int i);

    public float[] pool;
    public int index;

    public FloatPool(int _n, String _s) {
        super(_s);
        pool = new float[_n];
        index = 0;
        for (int i = 0; i < pool.length; i++) {
            pool[i] = init(i);
        }
    }

    public float next() {
        return pool[index = (index + 1) % pool.length];
    }
}
