/*
 * Reads one link template's fields in a fixed sequence from a binary data buffer. All four reads
 * share one IntRef offset, so the order of the calls decides which bytes each field comes from.
 * The frame group bundle and emitter bundle are picked from the supplied arrays by an index read
 * from the data.
 */
package com.evvitro.games.lib.scene;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.particles.EmitterBundle;
import com.evvitro.games.lib.texture.FrameGroupBundle;
import com.evvitro.games.lib.util.Properties;

public class SceneObjectLinkTemplate 
{
  public String name;
  public FrameGroupBundle frameGroupBundle;
  public Properties properties;
  public EmitterBundle emitterBundle;
  
  
  /**
   * Fills this object and returns it so that construction and initialisation can be chained. The
   * data must hold, in order, the name, a frame group bundle index, an emitter bundle index and
   * then the properties block.
   */
  public SceneObjectLinkTemplate initFromData(NSData data, IntRef offset, NSArray<FrameGroupBundle> frameGroupBundles, NSArray<EmitterBundle> emitterBundles)
  {
    name = data.getStringAtIndex(offset);
    frameGroupBundle = frameGroupBundles.objectAtIndexFromData(data, offset);
    emitterBundle = emitterBundles.objectAtIndexFromData(data, offset);
    properties = new Properties(data, offset);
    return this;
   }
}
