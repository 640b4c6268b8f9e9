/*
 * Scene element of a CampaignMenuPage that draws its current frame at its position.
 */
package com.evvitro.games.brickbreaker.game.core.ui;

import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.scene.SceneObject;

public class CampaignMenuElement extends SceneObject {
    public CampaignMenuPage page() {
        // The scene must be a CampaignMenuPage, otherwise the cast throws.
        return (CampaignMenuPage)scene;
    }

    public void drawWithMatrix(GLKMatrix4 _parentMatrix) {
        page().glUtil.bind2DMatrix(GLUtil.GLKMatrix4Translate2(tmpBindM4, _parentMatrix, position));
        frameGroupInst.currentFrame.draw();
    }

}
