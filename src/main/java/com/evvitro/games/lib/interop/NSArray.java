package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.core.IntRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

/**
 * List with a Foundation-style API. Objects are saved to data either whole (saveToData, read back
 * by the NSMutableArray(data, index, ExtendedRunnable) constructor) or as indices into a master
 * array (saveIndicesInArray / indexOfObject, read back by initFromData / objectAtIndexFromData),
 * where -1 stands for no object.
 */
public class NSArray<T> extends ArrayList<T> {
	private static final long serialVersionUID = 6145093394785621437L;

	public NSArray() {
		super();
	}

	public NSArray(int capacity) {
		super(capacity);
	}

	@SafeVarargs
	public NSArray(T... objects) {
		// The list made by Arrays.asList is copied, so later changes to objects do not reach this
		// array.
		super(Arrays.asList(objects));
	}

	public NSArray(Collection<? extends T> objects) {
		super(objects);
	}

	public static <E> NSArray<E> arrayWithArray(Collection<? extends E> array) {
		return new NSArray<E>(array);
	}

	public static <E> NSArray<E> fromArray(E[] array) {
		return new NSArray<E>(array);
	}

	public NSArray<T> init() {
		return this;
	}

	public NSArray<T> initWithCapacity(int capacity) {
		ensureCapacity(capacity);
		return this;
	}

	/**
	 * Shallow: only the list is new, the elements are shared.
	 */
	public NSArray<T> copy() {
		return new NSArray<T>(this);
	}

	public NSMutableArray<T> copyMutable() {
		return new NSMutableArray<T>().initWithArray(this);
	}

	/**
	 * Makes this a one-element array holding obj and returns it.
	 */
	public NSArray<T> set(T obj) {
		clear();
		add(obj);
		return this;
	}

	public int count() {
		return size();
	}

	public T objectAtIndex(int index) {
		return get(index);
	}

	/**
	 * null when the array is empty.
	 */
	public T firstObject() {
		return isEmpty() ? null : get(0);
	}

	/**
	 * null when the array is empty.
	 */
	public T lastObject() {
		return isEmpty() ? null : get(size() - 1);
	}

	/**
	 * 0 for an empty array, as a random index below a count of 0 is on iOS.
	 */
	public int randomIndex() {
		// The guard is needed because a remainder by a size of 0 would throw ArithmeticException.
		return isEmpty() ? 0 : F.arc4random() % size();
	}

	/**
	 * null when the array is empty.
	 */
	public T randomObject() {
		return isEmpty() ? null : get(randomIndex());
	}

	public boolean containsObject(Object obj) {
		return contains(obj);
	}

	/**
	 * -1 (NSNotFound) when absent.
	 */
	public int indexOfObject(Object obj) {
		// Compares with equals, not identity, and returns the first match.
		return indexOf(obj);
	}

	/**
	 * Appends the index of obj in this array as an int (-1 when absent or null).
	 */
	public void indexOfObject(Object obj, NSMutableData data) {
		data.appendInt(indexOf(obj));
	}

	public void indexOfObjectToData(Object obj, NSMutableData data) {
		data.appendInt(indexOf(obj));
	}

	/**
	 * Reads an int index and returns that element; -1 gives null.
	 */
	public T objectAtIndexFromData(NSData data, IntRef index) {
		int i = data.getIntAtIndex(index);
		// An index beyond the array throws IndexOutOfBoundsException, so the data must match this
		// array's contents.
		return i == -1 ? null : get(i);
	}

	/**
	 * Writes the count, then for each element its index in master (-1 when absent).
	 */
	public void saveIndicesInArray(NSArray<?> master, NSMutableData data) {
		// Layout: the count, then that many ints. Example: elements [b, x] with master [a, b]
		// write 2, 1, -1.
		data.appendInt(size());
		for (T obj : this) {
			data.appendInt(master.indexOf(obj));
		}
	}

	/**
	 * Writes the count, then lets saveMethod write each element.
	 */
	public void saveToData(NSMutableData data, ExtendedRunnable<T> saveMethod) {
		// The count comes first so the loader knows how many elements follow; saveMethod writes
		// each element's own data.
		data.appendInt(size());
		for (T obj : this) {
			saveMethod.callback(obj);
		}
	}

	public void addObject(T obj) {
		add(obj);
	}

	public void addObjectsFromArray(Collection<? extends T> array) {
		addAll(array);
	}

	/**
	 * Adds only the elements the predicate keeps.
	 */
	public void addObjectsFromArray(Collection<? extends T> array, NSPredicate<T> predicate) {
		for (T obj : array) {
			if (predicate.keep(obj)) add(obj);
		}
	}

	/**
	 * Adds each element as converted by converter.convert.
	 */
	public void addObjectsFromArray(Collection<?> array, ExtendedRunnable<T> converter) {
		for (Object obj : array) {
			// A converter that keeps the default convert adds null for every element.
			add(converter.convert(obj));
		}
	}

	public void addObjectsFromArray(T[] array) {
		addAll(Arrays.asList(array));
	}

	public void insertObject(T obj, int index) {
		add(index, obj);
	}

	public void replaceObjectAtIndex(int index, T obj) {
		set(index, obj);
	}

	public NSArray<T> arrayByAddingObject(T obj) {
		NSArray<T> result = new NSArray<T>(this);
		result.add(obj);
		return result;
	}

	public NSArray<T> arrayByAddingObjectsFromArray(Collection<? extends T> array) {
		NSArray<T> result = new NSArray<T>(this);
		result.addAll(array);
		return result;
	}

	/**
	 * A copy, so the receiver can be changed while the result is walked.
	 */
	public NSArray<T> allObjects() {
		return new NSArray<T>(this);
	}

	public void removeAllObjects() {
		clear();
	}

	public void removeLastObject() {
		// An empty array is left as it is instead of throwing.
		if (!isEmpty()) remove(size() - 1);
	}

	/**
	 * Removes every occurrence of obj.
	 */
	public void removeObject(Object obj) {
		// ArrayList.remove(Object) drops one match per call and returns false once none is left.
		while (remove(obj)) {
		}
	}

	public void removeObjectAtIndex(int index) {
		remove(index);
	}

	public void removeObjectsInArray(Collection<?> array) {
		// removeAll also drops every occurrence, not just the first.
		removeAll(array);
	}

	/**
	 * Keeps only the elements the predicate keeps.
	 */
	public void filterUsingPredicate(NSPredicate<T> predicate) {
		// removeIf keeps the remaining elements in their order.
		removeIf(obj -> !predicate.keep(obj));
	}

	/**
	 * Keeps only the elements the predicate keeps and adds the others to removed.
	 */
	public void filterUsingPredicate(NSPredicate<T> predicate, NSMutableArray<T> removed) {
		removeIf(obj -> {
			// removed gets the dropped elements in their original order.
			if (predicate.keep(obj)) return false;
			removed.add(obj);
			return true;
		});
	}

	/**
	 * A new array of the elements the predicate keeps. The element type is left to the caller.
	 */
	@SuppressWarnings("unchecked")
	public <E> NSMutableArray<E> filteredArrayUsingPredicate(NSPredicate<T> predicate) {
		NSMutableArray<T> result = new NSMutableArray<T>();
		for (T obj : this) {
			if (predicate.keep(obj)) result.add(obj);
		}
		// Unchecked: if E differs from T, the error shows only where an element is used as E.
		return (NSMutableArray<E>) result;
	}

	/**
	 * Adds the elements the predicate keeps to the caller's result array and returns it.
	 */
	public NSMutableArray<T> filteredArrayUsingPredicate(NSPredicate<T> predicate, NSMutableArray<T> result) {
		for (T obj : this) {
			if (predicate.keep(obj)) result.add(obj);
		}
		return result;
	}

	public void sortUsingComparator(NSComparator<T> comparator) {
		// List.sort is stable, so elements that compare equal keep their order.
		sort(comparatorOf(comparator));
	}

	public NSArray<T> sortedArrayUsingComparator(NSComparator<T> comparator) {
		NSArray<T> result = new NSArray<T>(this);
		result.sort(comparatorOf(comparator));
		return result;
	}

	/**
	 * Sorts with a method of the elements, a.selector(b), that returns an NSComparisonResult.
	 */
	public void sortUsingSelector(Selector selector) {
		// A selector result that is not an NSComparisonResult throws ClassCastException.
		sort((a, b) -> order((F.NSComparisonResult) selector.invoke(a, b)));
	}

	private static <T> Comparator<T> comparatorOf(NSComparator<T> comparator) {
		return (a, b) -> order(comparator.compare(a, b));
	}

	/**
	 * Ascending -1, Same 0, Descending +1 (the enum's ordinals are in another order).
	 */
	private static int order(F.NSComparisonResult result) {
		// Anything but Ascending or Descending counts as equal.
		switch (result) {
			case NSOrderedAscending: return -1;
			case NSOrderedDescending: return 1;
			default: return 0;
		}
	}
}
