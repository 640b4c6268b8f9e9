/*
 * Loads entity geometry from a resource file and draws entities by index, binding a matching
 * texture image first when one is assigned. The first float in the file selects the parser: 1.0
 * passes the rest to VertexEntities_1_0, and any other value leaves entities unset. Texture images
 * are assigned separately: one image, a copy of an array, or one per frame of a frame group.
 */
package com.evvitro.games.lib.texture;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSBundle;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.util.Util;

public class VertexEntities {
	
	NSMutableArray<TextureImage> textureImages;
	VertexEntitiesProtocol entities;
	
	public VertexEntities initFromFile(String curFile) {
	    IntRef curPos = new IntRef(0);
	    int version;
	    
	    NSData vertData = NSData.dataWithContentsOfFile(NSBundle.mainBundle().pathForResource(String.format("%s/%s", Util.resourceFolder, curFile), null));
		
	    version = vertData.getFloatAtIndex(curPos) == 1.0f ? 0 : -1;
	    switch (version) {
	            
	        case 0:
	            entities =  new VertexEntities_1_0().initFromData(vertData, curPos);
	        break;
	    }
		
	    return this;
	}
	
	public void assignTextureImage(TextureImage textureImage)
	{
		this.textureImages = new NSMutableArray<TextureImage>().initWithObjects(new TextureImage[]{textureImage, null});
	}
	
	public void assignTextureImages(NSArray<TextureImage> texImages)
	{
		this.textureImages = texImages.copyMutable();
	}
	
	public void assignTextureImagesFromFrameGroup(FrameGroup frameGroup)
	{
		this.textureImages = new NSMutableArray<TextureImage>().initWithCapacity(frameGroup.frames.count());
		
		for (int i = 0; i < frameGroup.frames.count(); ++i)
			textureImages.addObject(frameGroup.frames.get(i).textureImage);			
		
	}
	
	/**
	 * Binds image idx only when one exists at that index; entities must already be loaded by
	 * initFromFile.
	 */
	public void drawEntity(int idx)
	{
		if (textureImages != null && idx < this.textureImages.count())
			textureImages.objectAtIndex(idx).bind();
		
		entities.drawEntity(idx);
		
	}
	

}
