/*
 * Ties a scene object to the cut shapes it belongs to. initFromData picks the object by index from
 * the scene's list. postLoadFromData later reads a count, then that many indices into the cut
 * shape list, and gathers those shapes into a set.
 */
package com.evvitro.games.lib.scene;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSHashTable;

public class SceneObjectCutObject {
	public SceneObject object;
	public NSHashTable<SceneObjectCutShape> shapeRefs;

	public SceneObjectCutObject initFromData(NSData data, IntRef cursor, NSArray<SceneObject> sceneObjects)
	{
		object = sceneObjects.<SceneObject>objectAtIndexFromData(data, cursor);
		return this;
	}

	public void postLoadFromData(NSData data, IntRef cursor, NSArray<SceneObjectCutShape> cutShapes)
	{
	    shapeRefs = new NSHashTable<SceneObjectCutShape>();
	    int count = data.getIntAtIndex(cursor);
	    // A count of zero reads nothing and leaves an empty set.
	    while (count-- != 0)
	        shapeRefs.addObject(cutShapes.get(data.getIntAtIndex(cursor)));
	}

}
