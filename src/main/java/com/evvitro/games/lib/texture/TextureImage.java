/*
 * Describes one texture read from a packed data stream and holds the image obtained for it from
 * the shared TextureController. Loading, unloading and binding pass straight to that image, while
 * generateTexture asks the controller again with the stored file name and settings.
 */
package com.evvitro.games.lib.texture;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.NSData;

public class TextureImage {
	
	public String name;
	public String fileName;
	public FixedPoint size = new FixedPoint();
	public Texture.ImageWrap imageWrap;
	public boolean useMipmapping;
	public int loadCount;
	public boolean isStatic;
	
	public TextureControllerImage image;
	
	/**
	 * Reads the name, size, wrap byte and mipmap flag in that order, each read taking curPos, so
	 * the order must match the stored layout. fileName keeps the extension; name must contain a
	 * dot, since everything from the last one is cut.
	 */
	public TextureImage(NSData data, IntRef curPos, String dataFolder) {
		name = data.getStringAtIndex(curPos);
		fileName = dataFolder + name;
		image = null;
		name = name.substring(0,name.lastIndexOf('.'));
		size.set(FixedPoint.fromData(data, curPos));
		imageWrap = Texture.ImageWrap.getItem(data.getByte(curPos));
		useMipmapping = data.getBoolean(curPos);
		
		image = TextureController.sharedTextureController().getTexture(this.fileName, this.imageWrap, this.useMipmapping);
		
		this.isStatic = false;
		
	}
	
	public void dealloc()
	{
		TextureController.sharedTextureController().releaseTexture(this.image);
	}
	
	public int generateTexture()
	{
		return TextureController.generateTextureWithFileName(this.fileName, this.imageWrap, this.useMipmapping);
	}
	
	public void prepareLoad()
	{
		image.prepareLoad();
	}
	
	public void prepareUnload()
	{
		image.prepareUnload();
	}

	public void load()
	{
		image.load();
	}
	
	public void unload()
	{
		image.unload();
	}

	public void bind()
	{
		image.bind();
	}
	
}
