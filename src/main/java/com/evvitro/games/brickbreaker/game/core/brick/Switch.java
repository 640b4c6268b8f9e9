/*
 * A brick that works as a touch switch for a SwitchController. While any contact on its body is
 * touching, it toggles the controller's desired state once per touch, and it draws the
 * controller's lights while the controller is active or its desired state is on. collision always
 * returns false and isFrozen is always false. The switching field holds the current touch phase
 * and is saved and restored with the brick.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.evvitro.games.lib.box2dex.ContactEdge;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.evvitro.games.brickbreaker.game.core.CollidingObject;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.SwitchController;
import com.evvitro.games.brickbreaker.game.core.SwitchObject;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.util.Util;

public class Switch extends Brick implements SwitchObject {
    public SwitchController controller;
    /**
     * A static scratch matrix shared by every Switch; drawWithMatrix overwrites it on each draw.
     */
    static GLKMatrix4 drawMatrix = new GLKMatrix4();
    public FrameGroup lightsFrameGroup;

    /**
     * 0 means not pressed. 1 means a press that turned the state on. -1 means a press that will
     * turn the state off on release.
     */
    public int switching;

    @Override
    public Switch initFromData(NSData data, IntRef pos, LevelInst levelInst) {
        super.initFromData(data, pos, levelInst);
        // Index 1 requires the template's frame group bundle to hold at least two groups. postLoad
        // sets this again.
        lightsFrameGroup = objectTemplate.frameGroupBundle.frameGroups.get(1);
        return this;
    }

    @Override
    public boolean isFrozen() {
        return false;
    }
    
    @Override
    public void postLoad() {
        super.postLoad();
        lightsFrameGroup = objectTemplate.frameGroupBundle.frameGroups.get(1);
        // The controller is added to the level's switch controllers only when it is non-null.
        controller = (new SwitchController()).initFromSwitchObject(this);
        if (controller != null)
            ((LevelInst)scene).switchControllers.addObject(controller);
    }
    
    @Override
    public int groundLayer() { return 1; }
    
    @Override
    public void createFixtures() {
        CircleShape circle = new CircleShape();
        FixtureDef fd = new FixtureDef();
        circle.setRadius(0.074999996f);
        fd.shape = circle;
        fd.density = 1.f;
        fd.restitution = 0.f;
        fd.friction = 1.f;

        // A contact needs the other fixture's category to include 16 and its mask to include 2.
        fd.filter.categoryBits = 2;
        fd.filter.maskBits = 16;
        Box2DEx.createFixture(body(), fd, this, "CREATE");
        
        // The circle is centred on the body origin, so the centre offset is zero.
        centerOffset.set(Util.FloatPointZeroNew());        
    }

    @Override
    public boolean collision(CollidingObject object, Contact contact) {
        return false;
    }
    
    @Override
    public void switchDesiredStateDidChange() {
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (isReactive()) {
            boolean activate = false;
            // Walks the body's contact list; any contact that reports touching counts as pressed.
            ContactEdge e = new ContactEdge(body());
            while (e.hasValue()) {
                if (e.getContact().isTouching()) {
                    activate = true;
                    break;
                }
                e.next();
            }
            if (activate) {
                // A new press with desired state off sets switching to 1 and turns the state on at
                // once. With the state on, it sets -1 and waits for release. Staying pressed
                // changes nothing.
                if (switching == 0) {
                    switching = controller.desiredState() ? -1 : 1;
                    if (switching == 1)
                        controller.setDesiredState(true);
                }
            } else {
                // On release, a -1 press turns the state off, and either kind of press resets
                // switching to 0. So on happens at press and off happens at release.
                int oldSwitching = switching;
                if (oldSwitching != 0) {
                    if (oldSwitching == -1)
                        controller.setDesiredState(false);
                    switching = 0;
                }
            }
        }
        
        
        return super.iterateByDelta(delta);
    }
    
    @Override
    public void drawWithMatrix(GLKMatrix4 matrix) {
        super.drawWithMatrix(matrix);
        // The lights draw on top of the base sprite, only while the controller is active or wants
        // to be on.
        if (controller.active || controller.desiredState()) {
            // Copies the incoming matrix into the scratch matrix, applies this brick's transform,
            // then shifts 10 units along y before binding it for the lights.
            GLKMatrix4 copy = matrix.cpy(drawMatrix);
            super.applyMatrix(copy);
            GLKMatrix4 m = GLKit.GLKMatrix4Translate(P.M4_bind1, copy, 0, 10f, 0.f);
            levelInst().glUtil.bind2DMatrix(m);
            controller.drawLights(lightsFrameGroup);
        }
    }

    @Override
    public void loadFromData(NSData data, IntRef pos) {
        super.loadFromData(data, pos);
        // Restores the touch phase so that a press in progress finishes correctly after loading.
        switching = data.getBytes(switching, pos, F.sizeof(switching));
    }
    
    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);
        data.appendBytes(switching, F.sizeof(switching));
    }

    public boolean isSwitchable() {
        // Always false for this brick.
        return false;
    }
}
