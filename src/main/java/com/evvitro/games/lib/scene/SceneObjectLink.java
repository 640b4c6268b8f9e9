/*
 * Connects two objects of one scene and is built by the factory from a link template. Its
 * definition record holds two object indices and, when the list flag is set, properties. Loading
 * it also appends the link to both objects' link lists, so the scene's objects must already be
 * loaded. The runtime load, save and postLoad hooks do nothing here.
 */
package com.evvitro.games.lib.scene;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.texture.FrameGroupInst;
import com.evvitro.games.lib.util.Properties;

public class SceneObjectLink {
	    public Scene scene;
	    public SceneObjectLinkTemplate objectLinkTemplate;

	    public SceneObject object1;
	    public SceneObject object2;

	    public FrameGroupInst frameGroupInst;
	    public Properties properties;
	 
	    private int frameGroupIndex;

	public SceneObjectLink initWithTemplate(SceneObjectLinkTemplate _objectLinkTemplate, Scene _scene)
	{
		scene = _scene;
		objectLinkTemplate = _objectLinkTemplate;
		frameGroupIndex = 0;
		// A link whose template has no frame group bundle gets no frame group instance, so
		// setFrameGroupIndex must not be called on it.
		frameGroupInst = objectLinkTemplate.frameGroupBundle != null
				? new FrameGroupInst().initFromFrameGroup(objectLinkTemplate.frameGroupBundle.frameGroups.get(0))
				: null;
		if (scene.scenes.hasObjectProperties)
			properties = (new Properties()).initEmpty();
		return this;
	}

	public SceneObjectLink initFromData(NSData data, IntRef cursor, SceneObjectLinkTemplate _objectLinkTemplate, Scene _scene)
	{
		initWithTemplate(_objectLinkTemplate, _scene);
		loadFromData(data, cursor);
		return this;
	}
	
	public void setFrameGroupIndex(int v)
	{
		frameGroupIndex = v;
		frameGroupInst.setFrameGroup(objectLinkTemplate.frameGroupBundle.frameGroups.get(frameGroupIndex));	
	}
	
	public void loadFromData(NSData data, IntRef cursor) {}
	
	public void loadDefinitionFromData(NSData data, IntRef cursor) {
	    object1 = scene.objects.<SceneObject>objectAtIndexFromData(data, cursor);
	    object2 = scene.objects.<SceneObject>objectAtIndexFromData(data, cursor);
	    // Registering the link on both ends lets each endpoint object reach its links.
	    object1.objectLinks().addObject(this);
	    object2.objectLinks().addObject(this);
	    if (scene.scenes.hasObjectLinkProperties)
	        properties = (new Properties()).initFromData(data, cursor);
	}
	
	public void postLoad() {}
	public void saveToData(NSMutableData data) {}

}
