/*
 * A round, switchable magnet brick that pulls touching collectables toward its centre while its
 * state is on. While on, its particle emitter fades in. While off, the emitter fades out and is
 * then removed. The state can be driven by a SwitchController: assignSwitchController keeps the
 * first controller offered, and switchStateDidChange copies that controller's state into setState.
 * Both initFromData and postLoad switch the magnet on with the emitter fully visible, so a freshly
 * built or loaded magnet shows no fade-in.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.evvitro.games.lib.box2dex.ContactEdge;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.evvitro.games.brickbreaker.game.core.CollidingObject;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.SwitchController;
import com.evvitro.games.brickbreaker.game.core.SwitchableObject;
import com.evvitro.games.brickbreaker.game.core.collectable.Collectable;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.util.Util;

public class CollectableMagnet extends Brick implements SwitchableObject {
    public SwitchController switchController;
    public boolean state;
    public EmitterInst emitterInst;


    public CollectableMagnet initFromData(NSData aData, IntRef aCurrentByte, LevelInst aLevel) {
        super.initFromData(aData, aCurrentByte, aLevel);

        // setState creates the emitter at alpha 0, so the next line forces it to full alpha at
        // once.
        setState(true);
        emitterInst.alpha = 1;

        return this;
    }

    public void postLoad() {
        super.postLoad();
        setState(true);
        emitterInst.alpha = 1;
    }

    public void destroy() {
        switchController = null;
        super.destroy();
    }

    /**
     * Turning on creates an emitter only if none exists. Turning off leaves the emitter in place
     * for iterateByDelta to fade and remove.
     */
    public void setState(boolean aState) {
        state = aState;

        if (state) {
            if(emitterInst==null) {

                emitterInst = this.levelInst().particleSystem.addEmitterInstWithEmitter(
                        objectTemplate.emitterBundle.emitters.get(0),
                        0,
                        position(P.FP.next()),
                        true,
                        true);
                // iterateByDelta raises alpha by aDelta / 0.25 each step, so a new emitter reaches
                // full alpha after 0.25 s.
                emitterInst.alpha = 0;
            }
        }
    }

    public int groundLayer() {
        return 1;
    }

    public void createFixtures() {

        CircleShape cShape = new CircleShape();
        FixtureDef fxDef = new FixtureDef();

        // Same 1.125 radius as the pull range checked in iterateByDelta.
        cShape.setRadius(1.125f);
        fxDef.shape = cShape;

        fxDef.density = 1.0f;
        fxDef.restitution = 0.0f;
        fxDef.friction = 1.0f;

        // Category 2 with mask 64 limits contacts to fixtures in category 64. iterateByDelta casts
        // every contact partner to Collectable.
        fxDef.filter.categoryBits = 2;
        fxDef.filter.maskBits = 64;

        Box2DEx.createFixture(this.body(), fxDef, this, "CREATE");
        cShape.dispose();

        this.centerOffset.set(Util.FloatPointZeroNew());
    }

    public boolean collision(CollidingObject collidingObject, Contact contact) {
        return false;
    }

    public boolean isSwitchable() {
        // A missing "Object-Switchable" key defaults to 1, so the magnet is switchable unless the
        // property is 0.
        return this.properties.intForKey("Object-Switchable", 1) != 0;
    }

    public NSArray<SwitchableObject> assignSwitchController(SwitchController aSwitchController) {
        // Only the first controller is kept. Later calls return null and leave it unchanged.
        if (switchController != null) {
            return null;
        }

        switchController = aSwitchController;

        // The magnet is already on from initialisation, so it needs syncing only when the
        // controller starts off.
        if (!switchController.state) {
            switchStateDidChange();
        }

        return new NSArray<SwitchableObject>(new SwitchableObject[]{this});
    }

    public void switchStateDidChange() {
        setState(switchController.state);
    }

    /**
     * Scratch vectors shared by all instances, which avoids allocation each frame. Their contents
     * are valid only within one call.
     */
    static Vector2 _position = new Vector2();
    static Vector2 _vector2 = new Vector2();

    public boolean iterateByDelta(float aDelta) {
        if(state) {

            Vector2 pos = this.worldPosition(_position);
            // Walks every contact of the body. The distance test below decides which collectables
            // are actually pulled.
            ContactEdge ce = new ContactEdge(this.body());
            while (ce.hasValue()) {
                Contact contact = ce.getContact();

                Collectable cl = (Collectable) Box2DEx.getOtherObjectOfContact(contact, this);

                // v points from the collectable to the magnet, with length df equal to their
                // distance.
                Vector2 v = _vector2.set(pos).sub(cl.worldPosition(P.V2_tmp_1));
                float df = v.len();
                if (df < 1.125f) {
                    Vector2 g = levelInst().world.getGravity();
                    // Intensity falls from 0.36 to 0 across the range. Example: df 0.5625 gives
                    // ratio 0.5, so (1 - 0.5)^2 = 0.25. Any df under 0.45 is clamped to ratio 0.4,
                    // giving (0.6)^2 = 0.36.
                    float intensity = Util.sqrf(1.0f - M.MAX(df / 1.125f, 0.4f));

                    // 360000 * 0.005 * 0.005 = 9, and v is not normalised, so the pull is 9 * df *
                    // intensity. Example: df 0.5625 gives about 1.27.
                    v.scl(360000.0f * intensity * 0.005f * 0.005f);
                    g.scl(cl.body.getMass() * intensity);

                    // Subtracting mass * intensity * gravity adds a lift that cancels up to 36% of
                    // the collectable's weight near the centre.
                    v.sub(g);

                    cl.body.applyForceToCenter(v, true);
                }
                // Must run on every pass, pulled or not, or the loop never ends.
                ce.next();

            }
            // Fades in over 0.25 s, clamped at 1.
            if(emitterInst.alpha<1) {
                emitterInst.alpha = M.MIN(emitterInst.alpha + aDelta / 0.25f, 1.0f);
            }
        } else {
            // Fades out at the same rate. The emitter is nulled after removal so the next
            // setState(true) creates a fresh one.
            if(emitterInst!=null) {
                emitterInst.alpha-=aDelta / 0.25f;
                if(emitterInst.alpha<=0) {
                    levelInst().particleSystem.removeEmitterInst(emitterInst);
                    emitterInst = null;
                }
            }
        }

        return super.iterateByDelta(aDelta);
    }

    public void loadFromData(NSData aData, IntRef aCurrentByte) {
        super.loadFromData(aData, aCurrentByte);
        // Re-applies the controller's state after loading, since this method reads no state of its
        // own.
        if (switchController != null) {
            switchStateDidChange();
        }
    }

}
