/*
 * Reads one scene object template from a binary data buffer, in the same way as the link template
 * but with two more fields: an overlay frame group and a layer. Every read shares the IntRef
 * offset, so the order of the reads must match the layout of the data.
 */
package com.evvitro.games.lib.scene;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.particles.EmitterBundle;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.FrameGroupBundle;
import com.evvitro.games.lib.util.Properties;

public class SceneObjectTemplate 
{
  public String name;
  public FrameGroupBundle frameGroupBundle;
  public FrameGroup overlayFrameGroup;
  public Properties properties;
  public EmitterBundle emitterBundle;
  public int layer;
  
  
  public SceneObjectTemplate initFromData(NSData data, IntRef offset, NSArray<FrameGroupBundle> frameGroupBundles, NSArray<EmitterBundle> emitterBundles)
  {
    name = data.getStringAtIndex(offset);
    frameGroupBundle = frameGroupBundles.objectAtIndexFromData(data, offset);
    // The overlay is looked up inside the bundle read just before it, so frameGroupBundle must be
    // non-null at this point. Its index is read from the data that follows the bundle index.
    overlayFrameGroup = frameGroupBundle.frameGroups.objectAtIndexFromData(data, offset);
    emitterBundle = emitterBundles.objectAtIndexFromData(data, offset);
    // The current layer value is passed to getBytes together with the offset, and the result
    // replaces layer.
    layer = data.getBytes(layer, offset);
    properties = new Properties(data, offset);
    return this;
   }
}
