/*
 * One-hit-point brick that drives a switch controller. postLoad creates the controller and
 * registers it with the level. A damaging hit while the last point remains toggles the
 * controller's desired state and then disables it. The controller's lights are drawn from frame
 * group 3 while the brick is reactive.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.SwitchController;
import com.evvitro.games.brickbreaker.game.core.SwitchObject;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.texture.FrameGroup;

public class BreakableSwitchBrick extends Simple1HPBrick implements SwitchObject {
    public FrameGroup lightsFrameGroup;
    public com.evvitro.games.brickbreaker.game.core.SwitchController controller;


    @Override
    public BreakableSwitchBrick initFromData(NSData data, IntRef ptr, LevelInst scene) {
        super.initFromData(data, ptr, scene);
        lightsFrameGroup = objectTemplate.frameGroupBundle.frameGroups.get(3);
        return this;
    }

    @Override
    public void postLoad() {
        super.postLoad();
        lightsFrameGroup = objectTemplate.frameGroupBundle.frameGroups.get(3);
        controller = new SwitchController().initFromSwitchObject(this);
        if (controller != null) {
            ((LevelInst)scene).switchControllers.addObject(controller);
        }
    }

    @Override
    public boolean applyDamage(Damage damage, Object source, Object shape) {
        // Only a hit that carries points while one hit point remains toggles the desired state.
        // The toggle happens after the base damage call, and the controller is disabled
        // afterwards.
        if (hitPoints == 1 && damage.points > 0) {
            boolean result = super.applyDamage(damage, source, shape);
            controller.setDesiredState(!controller.desiredState());
            controller.disable();
            return result;
        } else {
            return super.applyDamage(damage, source, shape);
        }
    }

    @Override
    public boolean isFrozen() {
        // The brick counts as frozen only while its last hit point remains and freezeIteration is
        // at least 0.5.
        return (hitPoints != 1 || freezeIteration < 0.5f) ? false : true;
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 matrix) {
        super.drawWithMatrix(matrix);
        if (isReactive()) {
            controller.drawLights(lightsFrameGroup);
        }
    }

    //SwitchObject protocol
    @Override
    public void switchDesiredStateDidChange() {
    }

 

 

 

}
