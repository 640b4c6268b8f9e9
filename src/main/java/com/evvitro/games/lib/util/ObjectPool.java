/*
 * Hands out instances of one class and tracks them in two lists: get moves an object from
 * unusedObjects to usedObjects, building a new one by reflection when none is spare, release moves
 * it back, and purge returns all of them at once.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.lib.interop.NSMutableArray;

import java.lang.reflect.Constructor;

public class ObjectPool<T> {
	public NSMutableArray<T>  unusedObjects, usedObjects;
	public Class objectClass;
	
	/**
	 * Builds count instances up front through the public no-argument constructor; if that fails,
	 * the stack trace is printed and the pool keeps whatever was built so far.
	 */
	public ObjectPool<T> initWithClass( Class claz, int count ) {
		objectClass = claz;
		unusedObjects = new NSMutableArray().initWithCapacity( count );
		usedObjects = new NSMutableArray().initWithCapacity( count );
		try {
			Constructor constr = objectClass.getConstructor();
			for( int i = 0; i < count; i++ ) {
				unusedObjects.addObject( (T)constr.newInstance() );
			}
		} 
		catch( Exception e ) {
			e.printStackTrace();
		}
		return this;
	}
	
	/**
	 * Returns null when no spare object exists and reflective construction fails.
	 */
	public T get() {
		if( unusedObjects.count() > 0 ) {
			return usedObjects.addAndReturnObject( unusedObjects.extractLastObject() );
		}

		T obj = null;
		try {
			Constructor constr = objectClass.getConstructor();
			obj = usedObjects.addAndReturnObject( (T)constr.newInstance() );
		} 
		catch( Exception e ) {
			e.printStackTrace();
		}
        return obj;
	}
	
	/**
	 * Objects that are not in usedObjects, such as ones already released, are ignored, so a
	 * repeated release adds no duplicates.
	 */
	public void release( T obj ) {
		if( usedObjects.containsObject( obj ) == false ) {
			return;
		}
		usedObjects.removeObject( obj );
		unusedObjects.addObject( obj );
	}
	
	/**
	 * Objects still held by callers become available to get again.
	 */
	public void purge() {
		unusedObjects.addObjectsFromArray( usedObjects );
		usedObjects.removeAllObjects();
	}
}
