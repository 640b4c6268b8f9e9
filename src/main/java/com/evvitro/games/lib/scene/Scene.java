/*
 * Holds one scene decoded from the shared scene buffer: its size, properties, placed objects and
 * the links between them. A SceneList supplies the buffer, the template tables and the factory.
 * loadDefinitionFromData reads every field in stream order through one shared cursor, and postLoad
 * then lets each object and link finish its setup. Objects must be read before links, because
 * links find their endpoints by index into objects. Each object's neighbour and cut data sit in
 * the stream after the whole object list.
 */
package com.evvitro.games.lib.scene;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Properties;

public class Scene {
	public SceneList scenes;
	public FloatPoint size;
	public NSMutableArray<SceneObject> objects;
	public NSMutableArray<SceneObjectLink> objectLinks;
	public Properties properties;
	
	public Scene()
	{
		size = P.floatPointPWP.next();
	}
	
	/**
	 * Must be called before loading, since the load callbacks read templates and the factory from
	 * scenes.
	 */
	public Scene initWithScenes(SceneList _scenes)
	{
		scenes = _scenes;
		return this;
	}

	
	/**
	 * Leaves cursor just past this scene's record. The order is: size, properties, the object
	 * list, each object's trailing data, then the link list.
	 */
	public void loadDefinitionFromData(final NSData data, IntRef cursor)
	{
		size = data.getBytes(size, cursor);		
		properties = new Properties(data, cursor);
		
		objects = new NSMutableArray<SceneObject>(data, cursor, 
				new ExtendedRunnable<SceneObject>(this) {	
					@Override
					public SceneObject callback(IntRef cursor) {
						SceneObjectTemplate objectTemplate = scenes.objectTemplatesByIndex.<SceneObjectTemplate>objectAtIndexFromData(data, cursor);
					    // ref is the Scene handed to the ExtendedRunnable constructor, so every
					    // object is created for this scene.
					    SceneObject object = scenes.factory.sceneObjectWithTemplate(objectTemplate, (Scene)ref);
					    object.loadDefinitionFromData(data, cursor);
					    return object;
					}
		});

		// This second pass exists because neighbour indices may point at objects later in the
		// list, which exist only once the full list is built.
		for (SceneObject object : objects)
		{
			object.postLoadDefinitionFromData(data, cursor);
		}
		
		// Links come last because each one looks up its two endpoints in objects.
		objectLinks = new NSMutableArray<SceneObjectLink>(data, cursor, 
				new ExtendedRunnable<SceneObjectLink>(this) {
						@Override
					public SceneObjectLink callback(IntRef cursor) {
						SceneObjectLinkTemplate objectLinkTemplate = scenes.objectLinkTemplatesByIndex.<SceneObjectLinkTemplate>objectAtIndexFromData(data, cursor);
					    SceneObjectLink objectLink = scenes.factory.sceneObjectLinkWithTemplate(objectLinkTemplate, (Scene)ref);
					    objectLink.loadDefinitionFromData(data, cursor);
					    return objectLink;
					}
		});
	}
	
	public void postLoad()
	{
		for (SceneObject object : objects)
		{
			object.postLoad();
		}
		
		for (SceneObjectLink objectLink : objectLinks)
		{
			objectLink.postLoad();
		}
	}

}
