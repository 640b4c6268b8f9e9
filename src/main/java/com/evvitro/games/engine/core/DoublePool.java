/*
 * Ring of doubles filled by the subclass's init(i) when the pool is built; init runs before the
 * subclass's own fields are set. next returns entries starting at index 1.
 */
package com.evvitro.games.engine.core;

public abstract class DoublePool  extends STPool {

    protected abstract double init(int i);

    public double[] pool;
    public int index;

    public DoublePool(int _n, String _s) {
        super(_s);
        pool = new double[_n];
        index = 0;
        for (int i = 0; i < pool.length; i++) {
            pool[i] = init(i);
        }
    }

    public double next() {
        return pool[index = (index + 1) % pool.length];
    }

}
