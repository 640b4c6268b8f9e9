/*
 * Scales each lava vertex's width by the layer ratio, replacing the inherited lightning delegate's
 * width calculation.
 */
package com.evvitro.games.brickbreaker.game.core.mine;

import com.evvitro.games.engine.core.FloatRef;
import com.evvitro.games.lib.vertexanim.LightningVertexDataDelegate;

public class MineBackgroundLavaVertexCalculator extends LightningVertexDataDelegate {

@Override
    public void calculateRelativeWidth(FloatRef w, float layerRatio) {
        w.value *= layerRatio;
    }

}
