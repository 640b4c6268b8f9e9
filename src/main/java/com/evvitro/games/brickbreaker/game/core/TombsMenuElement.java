/*
 * Scene object on a tombs menu page that draws its current frame with a fade alpha and carries a
 * transform for an emitter placed relative to it. It is set up in two steps: initWithTemplate
 * makes it fully opaque, and postLoad builds the emitter transform from template properties.
 * Drawing is skipped while hidden or fully faded.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.glutil.SimpleTransformation;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.scene.Scene;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectTemplate;
import com.evvitro.games.lib.util.Util;

public class TombsMenuElement extends SceneObject {

    public SimpleTransformation emitterTransformation = new SimpleTransformation();
    public float alpha;
    public boolean hidden;

    @Override
    public TombsMenuElement initWithTemplate(SceneObjectTemplate objectTemplate, Scene scene) {
        super.initWithTemplate(objectTemplate, scene);
        alpha = 1;
        return this;
    }

    @Override
    public void postLoad() {
        super.postLoad();
        emitterTransformation.position.set(objectTemplate.properties.floatPointForKey("Center"));
        emitterTransformation.position.x += position.x;
        emitterTransformation.position.y += position.y;
        emitterTransformation.scale.x = emitterTransformation.scale.y = objectTemplate.properties.floatForKey("Scale", 1.0f);
        emitterTransformation.rotation = Util.randomFloat() * 6.2831855f;
    }

    public TombsMenuPage page() {
        return (TombsMenuPage) scene;
    }
    
    public void drawWithMatrix(GLKMatrix4 matrix){
        // The negated test also skips a NaN alpha, and hidden elements bind nothing.
        if (hidden || !(alpha > 0)) { return; }
        page().glUtil.bind2DMatrix(GLUtil.GLKMatrix4Translate2(P.M4_bind1, matrix, position));
        // Only partly faded elements change the colour, which is reset to the plain global tint
        // after the draw.
        if (alpha < 1){
            page().glUtil.bindFloatColor(page().globalTint, alpha);
            frameGroupInst.currentFrame.draw();
            page().glUtil.bindFloatColor(page().globalTint);
        } else {
            frameGroupInst.currentFrame.draw();
        }
    }
}
