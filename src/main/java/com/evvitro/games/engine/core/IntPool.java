/*
 * Ring of ints filled by the subclass's init(i) at construction and again on reInit; at
 * construction init runs before the subclass's fields are set. next counts each call in used and
 * returns entries starting at index 1.
 */
package com.evvitro.games.engine.core;

public abstract class IntPool extends STPool {

    protected abstract int init(int i);

    public int[] pool;

    public IntPool(int _n, String _name) {
        super(_name);
        pool = new int[_n];
        index = 0;
        this.name = _name;
        for (int i = 0; i < pool.length; i++) {
            pool[i] = init(i);
        }
    }

    public void reInit() {
        for (int i = 0; i < pool.length; i++) {
            pool[i] = init(i);
        }
    }

    public int next() {
        used++;

        index = (index + 1) % pool.length;
        return pool[index];
    }

    public String getName() {
        return name;
    }
}
