/*
 * Holds the per-type settings that ExplosionVertexData uses to build ring geometry and pick a
 * texture frame, and that Explosion reads to choose its alpha curve; the constructor stores each
 * argument unchanged.
 */
package com.evvitro.games.lib.vertexanim;

public class ExplosionTypeParameters {
    public int frameIndex;
    public float thicknessScale;
    public float maxRadius;
    public int radiusDivision;
    public int perimeterDivision;
    public VertexAnim.AlphaIterationType alphaIterationType;
    public float alpha;

    public ExplosionTypeParameters (int aFrameIndex, float aThicknessScale, float aMaxRadius, int aRadiusDivision, int aPerimeterDivision, VertexAnim.AlphaIterationType aAlphaIterationType, float aAlpha) {
        frameIndex = aFrameIndex;
        thicknessScale = aThicknessScale;
        maxRadius = aMaxRadius;
        radiusDivision = aRadiusDivision;
        perimeterDivision = aPerimeterDivision;
        alphaIterationType = aAlphaIterationType;
        alpha = aAlpha;
    }
}
