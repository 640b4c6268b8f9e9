/*
 * Holds one cut shape and the cut objects that refer to it. The shape geometry is read first.
 * postLoadFromData then reads a count and that many indices into the cut object list, so that list
 * must already be fully built.
 */
package com.evvitro.games.lib.scene;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSHashTable;
import com.evvitro.games.lib.texture.Shape;

public class SceneObjectCutShape {
	public Shape shape;
	public NSHashTable<SceneObjectCutObject> objectRefs;
	
	public SceneObjectCutShape initFromData(NSData data, IntRef cursor)
	{
	    shape = (new Shape()).initFromData(data, cursor);
	    return this;
	}

	public void postLoadFromData(NSData data, IntRef cursor, NSArray<SceneObjectCutObject> cutObjects)
	{
	    objectRefs = new NSHashTable<SceneObjectCutObject>();
	    int count = data.getIntAtIndex(cursor);
	    while (count-- != 0)
	        objectRefs.addObject(cutObjects.get(data.getIntAtIndex(cursor)));
	}

}
