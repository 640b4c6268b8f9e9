/*
 * Grinder brick with one hit point and a round fixture. While grinding it detonates non-massive
 * balls and, through a fixed contact tangent speed, carries other non-damaging objects along its
 * rim. It grinds when freezeIteration is 0 and it either has no switch controller or its
 * controller is on. rotationIterationSpeed eases the spin animation between 0 and 1 as grinding
 * starts and stops, and it is saved and loaded with the brick.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.CollidingObject;
import com.evvitro.games.brickbreaker.game.core.DamagingObject;
import com.evvitro.games.brickbreaker.game.core.SwitchController;
import com.evvitro.games.brickbreaker.game.core.SwitchableObject;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.Util;

public class BreakableGrinderBrick extends Simple1HPBrick implements SwitchableObject {
    /**
     * A single entry, used for the brick's one hit point.
     */
    static NSArray<String> breakSounds = new NSArray<String>(new String[]{"Brick-Damage-Special"});
    public SwitchController switchController;
    public float rotationIterationSpeed;
 
    @Override
    public void destroy() {
        switchController = null;
        super.destroy();
    }

    @Override
    public void createFixtures() {
        //Set fixture
        CircleShape _shape = new CircleShape();
        FixtureDef _def = new FixtureDef();
        // A circle of radius 0.225, with collision category 2 and mask 124.
        _shape.setRadius(0.225f);
        _def.shape = _shape;
        _def.density = 1;
        _def.restitution = 0;
        _def.friction = 1;
        _def.filter.categoryBits = 2;
        _def.filter.maskBits = 124;
        Box2DEx.createFixture(body(), _def, this, "CREATE");
        _shape.dispose();
        // The circle sits on the body origin, so there is no center offset.
        centerOffset.set(Util.FloatPointZeroNew());
    }

    @Override
    public NSArray<String> getBreakSounds() {
        return breakSounds;
    }

    public boolean isGrinding()  {
        // freezeIteration must be exactly 0, so a partly thawed brick does not grind yet.
        return (freezeIteration == 0 && (switchController == null || switchController.state == true));
    }

    @Override
    public boolean collision(CollidingObject anotherObject, Contact contact) {
        if (isGrinding())  {
            if (anotherObject instanceof Ball && ((Ball)anotherObject).destructionEffect != Enums.BallDestructionEffectType.deMassive) {
                ((Ball)anotherObject).detonate();
            } else if (!(anotherObject instanceof DamagingObject)) {
                // A fixed tangent speed carries touching objects along the rim for as long as the
                // contact lasts.
                contact.setTangentSpeed(-0.5654866776461628f);
            }
        }
        return super.collision(anotherObject, contact);
    }

    @Override
    public void applyFreezeForTime(float time, boolean animate) {
        super.applyFreezeForTime(time, animate);
        if (time != 0) {
            // Any nonzero freeze stops the spin at once instead of easing it down.
            rotationIterationSpeed = 0;
        }
    }

    //SwitchableObject protocol
    @Override
    public boolean isSwitchable() {
        return (properties.intForKey("Object-Switchable",1) != 0);
    }

    @Override
    public NSArray<SwitchableObject> assignSwitchController(SwitchController controller) {
        // A brick joins only the first controller, and later ones get null. The spin starts at
        // full speed if the switch is on; if it is off, the frames move to the off group straight
        // away.
        if (switchController != null) {
            return null;
        } else {
            switchController = controller;
            rotationIterationSpeed = switchController.state ? 1f : 0f;
            if (switchController.state == false) {
                switchStateDidChange();
            }
            return new NSArray<SwitchableObject>(new SwitchableObject[]{this});
        }
    }

    @Override
    public void switchStateDidChange() {
        if (isReactive()) {
            int _idx = frameGroupInst.currentFrameIndex();
            // Group 0 is used when the switch is on and group 3 when it is off. The current frame
            // index is carried over so the rotation does not jump.
            setFrameGroupIndex(switchController.state ? 0 : 3);
            frameGroupInst.setCurrentFrameIndex(_idx);
        }
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (isReactive())  {
            boolean _isGrinding = isGrinding();
            if (_isGrinding && rotationIterationSpeed < 1) {
                // Each step moves the speed by delta/0.5, so a full ramp takes 0.5 seconds. The
                // frames then advance by speed times delta.
                rotationIterationSpeed = M.MIN(rotationIterationSpeed + delta/0.5f, 1f);
            } else  if (!_isGrinding && rotationIterationSpeed > 0) {
                rotationIterationSpeed = M.MAX(rotationIterationSpeed - delta/0.5f, 0f);
            }
            if (rotationIterationSpeed > 0) {
                frameGroupInst.iterateByDelta(rotationIterationSpeed*delta);
            }
        }
        return super.iterateByDelta(delta);
    }

    @Override
    public void loadFromData(NSData data, IntRef ptr) {
        super.loadFromData(data, ptr);
        {
            rotationIterationSpeed =  data.getBytes(rotationIterationSpeed, ptr, F.sizeof(rotationIterationSpeed));
        }
    }

    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);
        {
            data.appendBytes(rotationIterationSpeed, F.sizeof(rotationIterationSpeed));
        }
    }

 

 

 
}
