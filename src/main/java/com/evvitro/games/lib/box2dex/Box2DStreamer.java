/*
 * Writes body and mouse-joint state to a byte buffer and reads it back, using the same field order
 * on both sides. For a body that order is position and angle, then linear velocity and angular
 * velocity if their flags are set. For a mouse joint it is the target point. Loads advance a
 * shared IntRef cursor, so each load must run in the order, and with the flags, used when saving.
 */
package com.evvitro.games.lib.box2dex;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.joints.MouseJoint;
import com.badlogic.gdx.physics.box2d.joints.MouseJointDef;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class Box2DStreamer {
    
    /**
     * The two flags must match those passed to saveBody, or every later field is read from the
     * wrong offset.
     */
    public static void loadBodyDef(BodyDef bodyDef, NSData s, IntRef pos, boolean withLinearVelocity, boolean withAngularVelocity){
        s.getBytes(bodyDef.position, pos, F.sizeof(bodyDef.position));
        bodyDef.angle = s.getBytes(bodyDef.angle, pos, F.sizeof(bodyDef.angle));
        if (withLinearVelocity) {
            s.getBytes(bodyDef.linearVelocity, pos, F.sizeof(bodyDef.linearVelocity));
        }
        if (withAngularVelocity) {
            bodyDef.angularVelocity = s.getBytes(bodyDef.angularVelocity, pos, F.sizeof(bodyDef.angularVelocity));
        }
    }
    
    /**
     * Java evaluates arguments left to right, so the position is read before the angle, matching
     * the order saveBody wrote them in.
     */
    public static void loadBody(Body body, NSData s, IntRef pos, boolean withLinearVelocity, boolean withAngularVelocity){
        Vector2 value0 = P.vector2PWP.next();
        body.setTransform(s.getBytes(value0, pos, F.sizeof(value0)), s.getBytes(0.0f, pos, F.sizeof(0.0f)));
        if(withLinearVelocity){
            Vector2 value1 = P.vector2PWP.next();
            body.setLinearVelocity(s.getBytes(value1, pos, F.sizeof(value1)));
        }
        if(withAngularVelocity){
            body.setAngularVelocity(s.getBytes(0.0f, pos, F.sizeof(0.0f)));
        }
    }
    
    /**
     * Writes fields in the order loadBody and loadBodyDef read them.
     */
    public static void saveBody(Body body, NSMutableData s, boolean withLinearVelocity, boolean withAngularVelocity){
        Vector2 position = body.getPosition();
        float angle = body.getAngle();
        s.appendBytes(position, F.sizeof(position));
        s.appendBytes(angle, F.sizeof(angle));
        if (withLinearVelocity) {
            Vector2 linearVelocity = body.getLinearVelocity();
            s.appendBytes(linearVelocity, F.sizeof(linearVelocity));
        }
        if (withAngularVelocity) {
            float angularVelocity = body.getAngularVelocity();
            s.appendBytes(angularVelocity, F.sizeof(angularVelocity));
        }
    }
    
    
    /**
     * Reads only the target, which is the one field saveMouseJoint writes.
     */
    public static void loadMouseJointDef(MouseJointDef jointDef, NSData s, IntRef pos){
        s.getBytes(jointDef.target, pos, F.sizeof(jointDef.target));
    }
    
    public static void loadMouseJoint(MouseJoint joint, NSData s, IntRef pos){
        Vector2 value0 = P.vector2PWP.next();
        s.getBytes(value0, pos, F.sizeof(value0));
        joint.setTarget(value0);
    }
    
    public static void saveMouseJoint(MouseJoint joint, NSMutableData s){
        Vector2 target = joint.getTarget();
        s.appendBytes(target, F.sizeof(target));
    }
}
