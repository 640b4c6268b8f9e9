/*
 * A growable generic list that adds init, extract and bulk-load helpers on top of NSArray; each
 * init method returns this so calls can be chained after construction. When
 * STAppConfig.COLLECT_USAGE is set, the constructors taking no argument or a capacity count
 * themselves in one static UsageTracker. The loaders read from an NSData cursor held in an IntRef.
 * The stream holds an int count, then for each element either an index into a supplied lookup
 * array or whatever the callback reads. The IntRef must point at that count on entry, and it ends
 * just past the last element read.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.util.UsageTracker;

import java.util.Collection;
import java.util.Collections;

public class NSMutableArray<T> extends NSArray<T> {
	private static final long serialVersionUID = -2760223290824654525L;
    
	/**
	 * Shared by every NSMutableArray and created by the first counted construction; it stays null
	 * while usage collection is off.
	 */
	static UsageTracker usageTracker;
    
	public NSMutableArray() {
		if (STAppConfig.COLLECT_USAGE) {
            if (usageTracker == null) {
                usageTracker = new UsageTracker("NSMutableArray");
            }
            usageTracker.registerNew();
        }
	}
    
	public NSMutableArray(int capacity) {
        // Passes the capacity on to NSArray, then registers with the shared tracker in the same
        // way as the no-argument constructor.
        super(capacity);
        if (STAppConfig.COLLECT_USAGE) {
            if (usageTracker == null) {
                usageTracker = new UsageTracker("NSMutableArray");
            }
            usageTracker.registerNew();
        }
    }

    @Override
    public NSMutableArray<T> init(){
        return this;
    }

    @Override
    public NSMutableArray<T> initWithCapacity(int capacity){
        // Only pre-sizes the storage; the element count does not change.
        ensureCapacity(capacity);
        return this;
    }
    
    public NSMutableArray<T> initWithArray(Collection<T> array) {
        if (array != null)
        	this.addObjectsFromArray(array);
        return this;
    }
    
    public NSMutableArray<T> initWithArray(Collection<?> array, ExtendedRunnable<T> converter) {
        // The converter maps each source element of any type to T inside addObjectsFromArray.
        if (array != null)
        	this.addObjectsFromArray(array, converter);
        return this;
    }
    
    public NSMutableArray<T> initWithArray(T[] arr) {
        if (arr != null)
        	this.addObjectsFromArray(arr);
        return this;
    }
    
    public NSMutableArray<T> initWithObjects(T... objects) {
        // Adding stops at the first null, so initWithObjects(a, null, b) adds only a.
        for (T obj : objects) {
            if (obj != null)
            	this.add(obj);
            else
            	break;
        }
        return this;
    }
    
    public NSMutableArray<T> initFromData(NSData data, IntRef index, NSArray<?> classArray) {
        // The stream holds an int count, followed by one int id per element.
        int count = data.getIntAtIndex(index);
    	while (count-->0) {
    		int externID = data.getIntAtIndex(index);
    		// An id of -1 marks an absent element: its id is consumed but nothing is added. For
    		// example, count 3 with ids 4, -1, 0 adds classArray[4] and classArray[0].
    		if (externID != -1) {
    			// A failing lookup, such as an id outside classArray, is logged, that element is
    			// skipped, and reading continues with the next id.
    			try {
    				addObject((T)classArray.get(externID));
    			} catch (Exception ex) {
    				D.error(ex);
    			}
    		}
    	}
        return this;
    }
    
    public NSMutableArray(NSData data, IntRef index, ExtendedRunnable<T> getMethod) {
        // getMethod reads each element itself, so it must advance index past every byte it
        // consumes, or the next element is read from the wrong offset.
        int count = data.getIntAtIndex(index);
    	while (count-->0) {
    		addObject(getMethod.callback(index));
    	}
    }
    
    public NSMutableArray<T> initFromData(NSData data, IntRef index, ExtendedRunnable<T> getMethod) {
        int count = data.getIntAtIndex(index);
    	while (count-->0) {
    		addObject(getMethod.callback(index));
    	}
        return this;
    }
    
    public NSMutableArray<T> initFromData(NSData data, IntRef index, NSArray<?> classArray, ExtendedRunnable<T> convertMethod) {
        // Ids are resolved through classArray and then passed to convertMethod; unlike the plain
        // id loader there is no catch here, so a bad id propagates to the caller.
        int count = data.getIntAtIndex(index);
    	while (count-->0) {
            int externID = data.getIntAtIndex(index);
            if (externID != -1) {
                addObject(convertMethod.convert(classArray.get(externID)));
            }
    	}
        return this;
    }
    
    public void addFromData(NSData data, IntRef index, NSArray<T> classArray) {
        // Appends to whatever the array already holds instead of building a fresh one.
        int count = data.getIntAtIndex(index);
    	while (count-->0) {
    		int externID = data.getIntAtIndex(index);
    		if (externID != -1) {
    			addObject(classArray.get(externID));
    		}
    	}
    }
    
    public void addFromData(NSData data, IntRef index, ExtendedRunnable<T> getMethod) {
        int count = data.getIntAtIndex(index);
    	while (count-->0) {
    		addObject(getMethod.callback(index));
    	}
    }
    
    public T addAndReturnObject(T obj) {
    	this.add(obj);
    	return obj;
    }
    
    @Override
    public NSMutableArray<T> copy() {
        return new NSMutableArray<T>().initWithArray(this);
    }
    
    public T extractRandomObject(){
        // The chosen element is removed, so repeated calls draw without replacement.
        int i = this.randomIndex();
        T result = this.get(i);
        removeObjectAtIndex(i);
        return result;
    }

    public T extractObjectAtIndex(int i){
        T result = this.get(i);
        removeObjectAtIndex(i);
        return result;
    }

    public T extractLastObject(){
        T result = this.lastObject();
        removeLastObject();
        return result;
    }

    public void removeObjectsInRange(NSRange range) {
        // Turns location and length into start and end indices: {location 2, length 3} becomes
        // removeRange(2, 5).
        super.removeRange(range.location, range.location + range.length);
    }

    public void exchangeObjectAtIndex(int i, int j) {
        Collections.swap(this, i, j);
    }

    public static NSMutableArray array() {
    	return new NSMutableArray();
    }

    /**
     * Builds and returns a new list in reverse order rather than an iterator: for [a, b, c], i = 0
     * reads index 2, giving [c, b, a].
     */
    public NSMutableArray<T> reverseObjectEnumerator() {
        NSMutableArray<T> result = new NSMutableArray<T>();
        for(int i=0;i<count();i++){
            result.addObject(get(count()-i-1));
        }
        return result;
    }

    public void setArray(NSArray<T> array) {
        // Clearing first makes this a replacement of the contents, not an append.
        this.clear();
        addObjectsFromArray(array);
    }
}
