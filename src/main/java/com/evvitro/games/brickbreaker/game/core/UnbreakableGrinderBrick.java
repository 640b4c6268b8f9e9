/*
 * A round unbreakable brick that grinds while unfrozen and, if it has a switch, while switched on.
 * While grinding, balls touching it detonate and other non-damaging bodies get a tangent speed on
 * the contact. Its spin animation ramps up and down through rotationIterationSpeed, and the frame
 * group shows the switch state.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.brickbreaker.game.core.brick.UnbreakableBrick;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.Util;

public class UnbreakableGrinderBrick extends UnbreakableBrick {
    /**
     * Ranges from 0 to 1, scales how fast the spin animation plays and is saved with the brick.
     */
    public float rotationIterationSpeed;

    @Override
    public void createFixtures() {
        CircleShape circle = new CircleShape();
        FixtureDef fd = new FixtureDef();
        circle.setRadius(0.225f);
        fd.shape = circle;
        fd.density = 1f;
        fd.restitution = 0f;
        fd.friction = 1f;
        fd.filter.categoryBits = 2;
        fd.filter.maskBits = 124;
        Box2DEx.createFixture(body(), fd, this, "CREATE");
        // The circle is centered on the body, so the center offset is zero.
        centerOffset.set(Util.FloatPointZeroNew());
    }

    public boolean isGrinding() {
        return freezeIteration == 0 && (switchController == null || switchController.state);
    }

    @Override
    public boolean collision(CollidingObject col, Contact contact) {
        if (isGrinding()) {
            if (col instanceof Ball) {
                ((Ball) col).detonate();
            } else if (!(col instanceof DamagingObject)) {
                contact.setTangentSpeed(-0.56548667f);
            }
        }
        // The base collision handling runs whether or not the brick grinds.
        return super.collision(col, contact);
    }

    @Override
    public void applyFreezeForTime(float time, boolean spellTriggered) {
        super.applyFreezeForTime(time, spellTriggered);
        // A non-zero freeze stops the spin at once instead of letting it ramp down.
        if (time != 0) {
            rotationIterationSpeed = 0;
        }
    }

    @Override
    public boolean changesElevationOnSwitch() {
        return false;
    }

    @Override
    public NSArray<SwitchableObject> assignSwitchController(SwitchController aSwitchController) {
        // A second assignment returns null. The starting speed matches the current state, and an
        // off state switches the frames at once.
        if (switchController() != null) {return null;}
        switchController = aSwitchController;
        rotationIterationSpeed = switchController.state?1:0;
        if (!switchController.state) {
            switchStateDidChange();
        }
        return new NSArray<SwitchableObject>(this);
    }

    @Override
    public void switchStateDidChange() {
        if (isReactive()) {
            int f = frameGroupInst.currentFrameIndex();
            // Frame group 0 is used when on and 3 when off. The current frame index is kept so the
            // spin does not jump.
            setFrameGroupIndex(switchController.state ? 0 : 3);
            frameGroupInst.setCurrentFrameIndex(f);
        }

    }

    @Override
    public boolean iterateByDelta(float aIterationDelta) {
        if (isReactive()) {
            boolean grinding = isGrinding();
            if (grinding && rotationIterationSpeed < 1) {
                // The ramp takes 0.5 time units. With a delta of 0.1 the speed changes by 0.2 per
                // call and reaches full speed after five calls.
                rotationIterationSpeed = M.MIN(rotationIterationSpeed + aIterationDelta / 0.5f, 1f);
            } else if (!grinding && rotationIterationSpeed > 0) {
                rotationIterationSpeed = M.MAX(rotationIterationSpeed - aIterationDelta / 0.5f, 0f);
            }
            if (rotationIterationSpeed > 0) {
                frameGroupInst.iterateByDelta(aIterationDelta*rotationIterationSpeed);
            }
        }
        return super.iterateByDelta(aIterationDelta);
    }

    @Override
    public void loadFromData(NSData aData, IntRef aOffset) {
        super.loadFromData(aData, aOffset);
        // Read right after the base class's data, where saveToData appends it.
        rotationIterationSpeed = aData.getBytes(rotationIterationSpeed, aOffset, F.sizeof(rotationIterationSpeed));
    }

    @Override
    public void saveToData(NSMutableData aData) {
        super.saveToData(aData);
        aData.appendBytes(rotationIterationSpeed , F.sizeof(rotationIterationSpeed));
    }
}
