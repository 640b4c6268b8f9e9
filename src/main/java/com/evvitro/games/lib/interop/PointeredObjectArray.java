package com.evvitro.games.lib.interop;

/**
 * A C T* : an array and an offset into it. clone(offset) gives a view that shares the array and
 * starts offset elements further on.
 */
public class PointeredObjectArray<T> {
	private final T[] array;
	private final int offset;

	public PointeredObjectArray(T[] backing) {
		this(backing, 0);
	}

	private PointeredObjectArray(T[] backing, int offset) {
		this.array = backing;
		this.offset = offset;
	}

	public T getValue(int i) {
		return array[offset + i];
	}

	public void setValueAt(int i, T value) {
		array[offset + i] = value;
	}

	public PointeredObjectArray<T> clone(int offset) {
		return new PointeredObjectArray<T>(array, this.offset + offset);
	}
}
