/*
 * One placed object in a scene, with two readers. loadDefinitionFromData and
 * postLoadDefinitionFromData parse its static layout from a scene record, while loadFromData and
 * saveToData read and write a runtime state record in the same field order. The definition pass
 * stores position, rotation and a starting frame index. A later pass, run only once every object
 * of the scene exists, turns neighbour indices and optional cut data into object references.
 * postLoad then selects the first frame group and applies the stored frame index. Neighbour sets
 * and the link list are created lazily, so objects without them keep null fields.
 */
package com.evvitro.games.lib.scene;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSHashTable;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.texture.FrameGroupInst;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Properties;
import com.evvitro.games.lib.util.Util;

public class SceneObject {
	
	public Scene scene;
	public SceneObjectTemplate objectTemplate;
	public FrameGroupInst frameGroupInst;
	public FloatPoint position;
	public float rotation;
	public Properties properties;

	/**
	 * Frame index from the definition, applied to frameGroupInst by postLoad.
	 */
	public int originalFrameIndex;
	private int frameGroupIndex;

	private NSHashTable<SceneObject> _allObjectNeighbours;
	private NSHashTable<SceneObject> _markedObjectNeighbours;
	private NSMutableArray<SceneObjectLink> _objectLinks; 
	
	/**
	 * Indices into scene.objects kept beside the neighbour sets; the OfClass queries filter these
	 * arrays.
	 */
	public int[] allObjectNeighbourIndices;
	public int[] markedObjectNeighbourIndices;
	
	public NSMutableArray<SceneObjectCutShape> cutShapes;
	public NSMutableArray<SceneObjectCutObject> cutObjects;
	
	protected static GLKMatrix4 tmpBindM4 = new GLKMatrix4();
	protected static GLKMatrix4 opM = new GLKMatrix4();
	
	public SceneObject()
	{
		position = P.floatPointPWP.next();
	}

	public NSHashTable<SceneObject> allObjectNeighbours()
	{
		if (_allObjectNeighbours == null)
			_allObjectNeighbours = new NSHashTable<SceneObject>();
		return _allObjectNeighbours;
	}

	public NSHashTable<SceneObject> markedObjectNeighbours()
	{
		if (_markedObjectNeighbours == null)
			_markedObjectNeighbours = new NSHashTable<SceneObject>();
		return _markedObjectNeighbours;
	}

	public NSMutableArray<SceneObjectLink> objectLinks()
	{
		if (_objectLinks == null)
			_objectLinks = new NSMutableArray<SceneObjectLink>();
		return _objectLinks;
	}


	
	public SceneObject initWithTemplate(SceneObjectTemplate _objectTemplate, Scene _scene)
	{
		scene = _scene;
		objectTemplate = _objectTemplate;
		frameGroupIndex = 0;
		// Starts on the first frame group of the template's bundle, so the bundle must hold at
		// least one group.
		frameGroupInst = new FrameGroupInst(objectTemplate.frameGroupBundle.frameGroups.get(0));
		
		// Properties exist only when the list's flag is set; otherwise properties stays null.
		if (scene.scenes.hasObjectProperties)
			properties = (new Properties()).initEmpty();
		
		return this;
	}
	
	/**
	 * Applies the template, then reads a runtime state record rather than a definition.
	 */
	public SceneObject initFromData(NSData data, IntRef cursor, SceneObjectTemplate _objectTemplate, Scene _scene)
	{
		initWithTemplate(_objectTemplate, _scene);
		loadFromData(data, cursor);
		return this;
	}
	
	public void dealloc()
	{
		if (allObjectNeighbourIndices != null)
			F.free(allObjectNeighbourIndices);
		if (markedObjectNeighbourIndices != null)
			F.free(markedObjectNeighbourIndices);
	}
	
	/**
	 * The frame group is set first and the frame index afterwards, so the index applies within
	 * group 0.
	 */
	public void postLoad()
	{
		setFrameGroupIndex(0);
		frameGroupInst.setCurrentFrameIndex(originalFrameIndex);
	}
	
	/**
	 * Writes position into the caller's point instead of exposing the field.
	 */
	public FloatPoint originalPosition(FloatPoint o)
	{
		return o.set(position);
	}

	public void setOriginalPosition(FloatPoint _position)
	{
		position.set(_position);
	}

	public void setOriginalPosition(float _x, float _y)
	{
		position.set(_x, _y);
	}

	public float originalRotation()
	{
		return rotation;
	}

	public void setOriginalRotation(float _rotation)
	{
		rotation = _rotation;
	}

	public int getFrameGroupIndex()
	{
		return frameGroupIndex;
	}

	public void setFrameGroupIndex(int v)
	{
		frameGroupIndex = v;
		frameGroupInst.setFrameGroup(objectTemplate.frameGroupBundle.frameGroups.get(frameGroupIndex));
	}

	public boolean hasSamePositionAs(SceneObject otherObject)
	{
		FloatPoint p1 = position;
		FloatPoint p2 = otherObject.position;
		// Compares each axis difference with Util.isZeroF instead of testing for exact equality.
		return Util.isZeroF(p2.x - p1.x) && Util.isZeroF(p2.y - p1.y);
	}
	
	/**
	 * The vector points from otherObject to this object. For this at (3,4) and other at (1,1), o
	 * becomes (2,3).
	 */
	public FloatPoint vectorFrom(FloatPoint o, SceneObject otherObject)
	{
		FloatPoint p1 = position;
		FloatPoint p2 = otherObject.position;
		o.set(p1.x-p2.x, p1.y-p2.y);
		return o;
	}
	
	public float distanceFrom(SceneObject otherObject)
	{
		FloatPoint p1 = position;
		FloatPoint p2 = otherObject.position;
		return M.hypotf(p1.x-p2.x, p1.y-p2.y);
	}
	
	/**
	 * Field order must match the scene file: position, rotation, frame index, then properties only
	 * when the list flag is set.
	 */
	public void loadDefinitionFromData(NSData data, IntRef cursor)
	{
		position = data.getBytes(position, cursor);
		rotation = data.getBytes(rotation, cursor);
		originalFrameIndex = data.getBytes(originalFrameIndex, cursor);
		if (scene.scenes.hasObjectProperties)
		    properties = new Properties().initFromData(data, cursor);
	}
	
	/**
	 * Must run after the scene's full object list exists, because neighbour indices are looked up
	 * in scene.objects. Either neighbour flag enables the all-neighbours list. The marked list is
	 * read only when its flag is also set, so hasMarkedNeighbourhoodMatrix on its own reads
	 * nothing.
	 */
	public void postLoadDefinitionFromData(final NSData data, IntRef cursor)
	{
		if (scene.scenes.hasStraightNeighbours || scene.scenes.hasDiagonalNeighbours) {
		    int count = data.getIntAtIndex(cursor);
		    allObjectNeighbourIndices = new int[count];
		    data.getBytes(allObjectNeighbourIndices, cursor);

		    for (int i=0; i<count; i++)
		        allObjectNeighbours().addObject(scene.objects.get(allObjectNeighbourIndices[i]));

		    if (scene.scenes.hasMarkedNeighbourhoodMatrix) {
		    	int countMarked = data.getIntAtIndex(cursor);
		    	markedObjectNeighbourIndices = new int[countMarked];
		    	data.getBytes(markedObjectNeighbourIndices, cursor);
		        for (int i=0; i<countMarked; i++)
		            markedObjectNeighbours().addObject(scene.objects.get(markedObjectNeighbourIndices[i]));
		    }
		}
		
		// optional cut volume: shapes and objects reference each other by index
		if (data.getBoolAtIndex(cursor)) {
		    // Shapes and objects are each read in full before their cross references, so the index
		    // lookups in the second pass find complete lists.
		    cutShapes = new NSMutableArray<SceneObjectCutShape>().initFromData(data, cursor, new ExtendedRunnable<SceneObjectCutShape>() {
		        @Override
		        public SceneObjectCutShape callback(IntRef cursor) {
		            return new SceneObjectCutShape().initFromData(data, cursor);
		        }
		    });
		    
		    cutObjects = new NSMutableArray<SceneObjectCutObject>().initFromData(data, cursor, new ExtendedRunnable<SceneObjectCutObject>() {
		        @Override
		        public SceneObjectCutObject callback(IntRef cursor) {
		            return new SceneObjectCutObject().initFromData(data, cursor, scene.objects);
		        }
		    });
		    
		    for (SceneObjectCutShape cutShape : cutShapes)
		        cutShape.postLoadFromData(data, cursor, cutObjects);
		    
		    for (SceneObjectCutObject cutObject : cutObjects)
		        cutObject.postLoadFromData(data, cursor, cutShapes);
		}
	}
	
	/**
	 * Copies placement and frame state from other, passing position through originalPosition into
	 * a temporary point.
	 */
	public void copyFrom(SceneObject other)
	{
		position.set( other.originalPosition(P.FP.next()) );
		rotation = other.originalRotation();
		originalFrameIndex = other.originalFrameIndex;
		frameGroupInst.setCurrentFrameIndex( other.frameGroupInst.currentFrameIndex() );
	}
	
	/**
	 * Keeps neighbour indices whose object's class is exactly cls, so subclasses do not match, and
	 * stores the kept number in count. For neighbours of classes A, B, A and cls A, count becomes
	 * 2.
	 */
	public int[] allObjectNeighbourIndicesOfClass(Class cls, IntRef count)
	{
	    int numberOfObjects = allObjectNeighbours().count();
	    int[] tmpResult = F.mallocIntArray(F.sizeof(F.typeNames._int)*numberOfObjects);
	    count.value = 0;
	    for (int i=0; i<numberOfObjects; i++)
	    {
	        if (scene.objects.get(allObjectNeighbourIndices[i]).getClass() == cls)
	            tmpResult[count.value++] = allObjectNeighbourIndices[i];
	    }
	    tmpResult = F.realloc(tmpResult, count.value*F.sizeof(F.typeNames._int));
	    return tmpResult;
	}

	/**
	 * Same filter, applied to the marked neighbours.
	 */
	public int[] markedObjectNeighbourIndicesOfClass(Class cls, IntRef count)
	{
	    int numberOfObjects = markedObjectNeighbours().count();
	    int[] tmpResult = F.mallocIntArray(F.sizeof(F.typeNames._int)*numberOfObjects);
	    count.value = 0;
	    for (int i=0; i<numberOfObjects; i++)
	    {
	        if (scene.objects.get(markedObjectNeighbourIndices[i]).getClass() == cls)
	            tmpResult[count.value++] = markedObjectNeighbourIndices[i];
	    }
	    tmpResult = F.realloc(tmpResult, count.value*F.sizeof(F.typeNames._int));
	    return tmpResult;
	}


	/**
	 * Runtime state order: position, rotation, frame group index, then the frame group instance's
	 * own data. The group is switched before the instance reads its data.
	 */
	public void loadFromData(NSData data, IntRef cursor)
	{
		position.set(data.getBytes(position, cursor));
		rotation = data.getBytes(rotation, cursor);
		frameGroupIndex = data.getBytes(frameGroupIndex, cursor);
		frameGroupInst.setFrameGroup(objectTemplate.frameGroupBundle.frameGroups.get(frameGroupIndex));
		frameGroupInst.loadFromData(data, cursor);
	}

	/**
	 * Writes the same fields in the order loadFromData reads them.
	 */
	public void saveToData(NSMutableData data)
	{
		data.appendBytes(position);
		data.appendBytes(rotation);
		data.appendBytes(frameGroupIndex);
		frameGroupInst.saveToData(data);
	}

	public int frameGroupIndex() {
		return frameGroupIndex;
	}

	
}
