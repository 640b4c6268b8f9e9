/*
 * Overlay image tied to a switch controller; after the normal draw it adds the second frame of its
 * frame group, tinted with the controller's alpha.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.texture.FrameGroupInst;

public class Connector extends OverlayImage
{
    public SwitchController controller;

    @Override
    public void destroy()
    {
        // Drops the controller reference before the base class tears down.
        controller = null;
        super.destroy();
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 mv)
    {
        super.drawWithMatrix(mv);

        // Requires a controller to be set; the extra frame is drawn only while its alpha is above
        // zero.
        if (controller.alpha > 0)
        {
            levelInst().glUtil.bindFloatColor(levelInst().globalTint, controller.alpha);

            FrameGroupInst frameGroupInst2 = this.frameGroupInst;
            frameGroupInst2.frameGroup.frames.get(1).draw();


            // Restores the global tint without the controller alpha so later draws are not faded.
            levelInst().glUtil.bindFloatColor(levelInst().globalTint);
        }
    }

    public boolean validate()
    {
        // Always reports the connector as valid.
        return true;
    }
}
