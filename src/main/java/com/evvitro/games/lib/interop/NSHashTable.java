package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.core.IntRef;

import java.util.Collection;

/**
 * An array that holds each object at most once: adding an object it already contains does
 * nothing (e.g. links added from both ends).
 */
public class NSHashTable<T> extends NSMutableArray<T> {
	private static final long serialVersionUID = 4321546097722131071L;

	public static enum NSHashTableOptions {
		NSHashTableWeakMemory
	}

	public NSHashTable() {
		super();
	}

	/**
	 * The options and capacity change nothing; references are held strongly.
	 */
	public NSHashTable<T> initWithOptions(NSHashTableOptions options, int capacity) {
		return this;
	}

	@Override
	public boolean add(T obj) {
		return !contains(obj) && super.add(obj);
	}

	@Override
	public void add(int index, T obj) {
		if (!contains(obj)) super.add(index, obj);
	}

	@Override
	public boolean addAll(Collection<? extends T> objects) {
		boolean changed = false;
		for (T obj : objects) {
			changed |= add(obj);
		}
		return changed;
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> objects) {
		int i = index;
		for (T obj : objects) {
			if (!contains(obj)) super.add(i++, obj);
		}
		return i != index;
	}

	public void minusHashTable(NSHashTable<?> other) {
		removeAll(other);
	}

	/**
	 * Reads a count, then that many int indices into master; each object found is converted with
	 * convertMethod.convert and added. An index of -1 adds nothing.
	 */
	public void addFromData(NSData data, IntRef index, NSArray<?> master, ExtendedRunnable<T> convertMethod) {
		int count = data.getIntAtIndex(index);
		while (count-- > 0) {
			int externID = data.getIntAtIndex(index);
			if (externID != -1) {
				addObject(convertMethod.convert(master.get(externID)));
			}
		}
	}
}
