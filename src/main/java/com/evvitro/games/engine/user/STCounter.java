/*
 * Integer user-data entry under a "C"-prefixed key. Each counter also registers itself, on
 * construction, in a static registry keyed by id, and the static helpers walk that registry to
 * load, save or zero every counter. Counters built with tmp set exist only in memory, because load
 * and save skip the store for them.
 */
package com.evvitro.games.engine.user;

import android.util.SparseArray;

public class STCounter extends STUserDataInt {
    /**
     * SparseArray.put replaces, so a later counter with the same id takes the earlier one's slot
     * here.
     */
    public static SparseArray<STCounter> counters = new SparseArray<STCounter>();
    public boolean tmp;
    public STCounter(int id_, String name_, int value_, int defaultValue_, boolean tmp_) {
        super("C", id_, name_, value_, defaultValue_);
        tmp = tmp_;
        counters.put(id_, this);
    }
    /**
     * Zeroes every counter, temporary ones included; save skips the store for temporary ones, and
     * one apply after the loop persists the batch.
     */
    public static void resetAll() {
        for (int i = 0; i < counters.size(); i++) {
            int key = counters.keyAt(i);
            STCounter ai = counters.get(key);
            ai.value = 0;
            ai.save(false);
        }
        STUserDataManager.commit();
    }
    /**
     * Temporary counters keep whatever value they hold in memory.
     */
    public static void loadAllCounter() {
        for (int i = 0; i < counters.size(); i++) {
            int key = counters.keyAt(i);
            STCounter ai = counters.get(key);
            if (ai.tmp == false){
                ai.load();
            }
        }
    }

    public static void saveAllCounter() {
        for (int i = 0; i < counters.size(); i++) {
            int key = counters.keyAt(i);
            STCounter ai = counters.get(key);
            if (ai.tmp == false) {
                ai.save(false);
            }
        }
        STUserDataManager.commit();
    }
    public void load() {
        if (tmp == false) {
            super.load();
        }
    }
    public void save(boolean immediate) {
        if (tmp == false) {
            super.save(immediate);
        }
    }
    /**
     * No bounds check; immediate true applies the edit at once, otherwise it waits for a later
     * commit on the shared editor.
     */
    public void increase(int amount, boolean immediate) {
        value += amount;
        save(immediate);
    }
    public void descrase(int amount, boolean immediate) {
        value -= amount;
        save(immediate);
    }
    public void increase(boolean immediate) {
        increase(1, immediate);
    }
    public void descrase(boolean immediate) {
        descrase(1, immediate);
    }
}
