/*
 * Holds one lightning size preset: point count, base length, width and texture scale. It also
 * holds widthMultiplier, the width-to-length ratio that LightningVertexData sets.
 */
package com.evvitro.games.lib.vertexanim;

public class LightningSizeParameters {

    public int point;
    public float length;
    public float width;
    public float textureScale;
    public float widthMultiplier;

    public LightningSizeParameters(int point, float length, float width, float textureScale, float widthMultiplier) {
        this.point = point;
        this.length = length;
        this.width = width;
        this.textureScale = textureScale;
        this.widthMultiplier = widthMultiplier;
    }

    /**
     * Leaves widthMultiplier at zero, but the LightningVertexData constructor and
     * generateLightningVertexArrayWithSizeParameters overwrite it with width / length.
     */
    public LightningSizeParameters(int point, float length, float width, float textureScale) {
        this.point = point;
        this.length = length;
        this.width = width;
        this.textureScale = textureScale;
    }

}
