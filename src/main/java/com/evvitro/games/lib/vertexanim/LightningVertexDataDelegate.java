/*
 * Callback that can change a beam's width according to the relative position along the bolt.
 */
package com.evvitro.games.lib.vertexanim;

import com.evvitro.games.engine.core.FloatRef;

public abstract class LightningVertexDataDelegate {

	abstract public void calculateRelativeWidth(FloatRef width, float relativeLength);

}
