/*
 * A static image in a level scene that has no physics body, is neither reactive nor active, does
 * no per-frame work and only draws its current frame translated to its position. Construction
 * reads a template from the level data before the base SceneObject init runs. Its save category
 * depends on whether the scene's objects list holds it.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.evvitro.games.Enums;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.scene.SceneObject;

public class OverlayImage extends SceneObject implements GameObject {

    @Override
    public OverlayImage initFromData(NSData data, IntRef dataOffset, LevelInst levelInst) {
        // The template lookup reads from the same data and offset before the base init continues,
        // so in the stream the template reference comes before the base fields.
        super.initFromData(data, dataOffset, levelInst.scenes.objectTemplatesByIndex.objectAtIndexFromData(data, dataOffset), levelInst);

        return this;
    }

    public LevelInst levelInst() {
        return (LevelInst) this.scene;
    }

    @Override
    public Enums.SaveType saveType() {
        // Instances held in the scene's objects list save as static; any other instance saves as
        // dynamic.
        if (this.scene.objects.containsObject(this)) {
            return Enums.SaveType.stStatic;
        } else {
            return Enums.SaveType.stDynamic;
        }
    }

    @Override
    public Vector2 worldPosition(Vector2 ref) {
        // Scene position is scaled by 0.005, so (200, 400) becomes (1, 2).
        return ref.set(this.position.x * 0.005F, this.position.y * 0.005F);
    }

    @Override
    public boolean isReactive() {
        return false;
    }

    @Override
    public Body body() {
        return null;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean iterateByDelta(float gameTimeD) {
        return false;
    }


    /**
     * All four persistence hooks are empty, so this class adds no state of its own to saved data.
     */
    @Override
    public void loadFromData(NSData data, IntRef dataOffset) {

    }

    @Override
    public void postLoadFromData(NSData data, IntRef dataOffset) {

    }

    @Override
    public void saveToData(NSMutableData data) {

    }

    @Override
    public void postSaveToData(NSMutableData data) {

    }

    @Override
    public void drawWithMatrix(GLKMatrix4 m) {
        GLKMatrix4 temp;
        com.evvitro.games.lib.glutil.GLUtil glUtil;

        glUtil = ((LevelInst) this.scene).glUtil;
        temp = GLUtil.GLKMatrix4Translate2(P.M4_bind1, m, this.position);
        glUtil.bind2DMatrix(temp);

        this.frameGroupInst.currentFrame.draw();
    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 m) {

    }


    @Override
    public void drawOverlayWithMatrix(GLKMatrix4 m) {

    }

    @Override
    public int groundLayer() {
        return 2;
    }

    @Override
    public void postIterate() {

    }

    @Override
    public void destroy() {

    }


}
