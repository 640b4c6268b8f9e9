/*
 * Reads only the leading size and properties of a scene record, which gives scene information
 * without building its objects. The cursor ends right after the properties.
 */
package com.evvitro.games.lib.scene;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Properties;

public class SceneMetadata {
	public FloatPoint size = P.floatPointPWP.next();
	public Properties properties;
	
	public void loadFromData(NSData data, IntRef cursor)
	{
		 size = data.getBytes(size, cursor);
		 properties = new Properties(data, cursor);
	}
	
}
