/*
 * A brick that acts as a switch. Hits from balls or projectiles toggle the desired state of the
 * SwitchController it creates on load, and it draws indicator lights while that controller is
 * active or its desired state is on.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.brick.UnbreakableBrick;
import com.evvitro.games.brickbreaker.game.core.projectile.ProjectileObject;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.util.FloatPoint;

public class UnbreakableSwitchBrick extends UnbreakableBrick implements SwitchObject {
    public SwitchController controller;
    public FrameGroup lightsFrameGroup;


    @Override
    public boolean changesElevationOnSwitch() {
        return false;
    }

    @Override
    public UnbreakableSwitchBrick initFromData(NSData aData, IntRef aOffset, LevelInst aLevel) {
        super.initFromData(aData, aOffset, aLevel);
        // Frame group 3 holds the lights, and it is set both here and in postLoad.
        lightsFrameGroup = objectTemplate.frameGroupBundle.frameGroups.get(3);
        return this;
    }

    @Override
    public void postLoad() {
        super.postLoad();
        lightsFrameGroup = objectTemplate.frameGroupBundle.frameGroups.get(3);
        controller = new SwitchController().initFromSwitchObject(this);
        // Only a non-null controller is registered with the level's switch controllers.
        if (controller != null) {
            ((LevelInst)scene).switchControllers.addObject(controller);
        }
    }


    @Override
    public boolean applyDamage(Damage aDamage, Object aSender, Object aMessage) {
        // Only positive damage toggles the state, and only from a ball collision, a ball effect of
        // collision type, or a projectile sender.
        if (aDamage.points > 0 && (aDamage.source == Enums.DamageSource.dsBallCollision || (aDamage.source == Enums.DamageSource.dsBallEffect && aDamage.type == Enums.DamageType.dtCollision) || aSender instanceof ProjectileObject)) {
            controller.setDesiredState(!controller.desiredState());
        }
        return super.applyDamage(aDamage, aSender, aMessage);
    }

    @Override
    public boolean isSwitchable() {
        return false;
    }

    @Override
    public void switchDesiredStateDidChange() {

    }

    @Override
    public boolean isFrozen() {
        // The brick counts as frozen only while at least 0.5 of freeze time remains.
        return freezeIteration >= 0.5f;
    }

    static FloatPoint _position = new FloatPoint();

    @Override
    public void drawWithMatrix(GLKMatrix4 matrix) {
        super.drawWithMatrix(matrix);
        // The lights are drawn at the brick's position raised by elevation, by moving the matrix
        // there before the controller draws them.
        if (controller.active || controller.desiredState()) {
            FloatPoint p = position(_position);
            p.y +=elevation;
            levelInst().glUtil.bind2DMatrix(GLUtil.GLKMatrix4Translate2(P.M4_bind1, matrix, p));
            controller.drawLights(lightsFrameGroup);
        }
    }
}
