/*
 * Passes a ball to applyHole on its elevation handler once the ball's centre is within 0.195 units
 * of the hole's centre, unless a reactive neighbouring brick covers the hole. The small physics
 * fixture only gathers contacts and collision never reports a hit; the actual test is a distance
 * check run each reactive frame in iterateByDelta. Balls that arrive while the hole is covered go
 * into skippedBalls and are ignored until they leave the radius, so uncovering the hole does not
 * act on a ball already sitting over it. skippedBalls is saved and restored as indices into the
 * level's game objects.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.evvitro.games.lib.box2dex.ContactEdge;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.evvitro.games.brickbreaker.game.core.CollidingObject;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.util.Util;

public class Hole extends Brick {

    /**
     * True while at least one neighbour brick is reactive; set from scratch on load and re-checked
     * on reactive frames only while it is still true.
     */
    public boolean isCovered;
    public float radius;
    /**
     * Balls that reached the hole while it was covered; a ball stays here only while it keeps
     * being found inside the radius.
     */
    public NSMutableArray skippedBalls;
    /**
     * Scratch list iterateByDelta uses to find skipped balls that were not seen inside the radius
     * this frame.
     */
    public NSMutableArray ballsNoLongerInContact;
    public Hole pair;

    @Override
    public Hole initFromData(NSData data, IntRef byteOffsetRef, LevelInst levelInst) {
        super.initFromData(data, byteOffsetRef, levelInst);
        // 0.195 squared is about 0.038, the threshold iterateByDelta compares squared distances
        // against.
        this.radius = 0.195f;
        this.ballsNoLongerInContact = (new NSMutableArray()).initWithCapacity(3);
        return this;
    }

    @Override
    public void postLoad() {
        super.postLoad();
        this.radius = 0.195f;
        // skippedBalls is first created here, not in initFromData.
        this.skippedBalls = (new NSMutableArray()).initWithCapacity(3);
        this.ballsNoLongerInContact = (new NSMutableArray()).initWithCapacity(3);
        this.isCovered = false;
        // Neighbours are cast to Brick, so every neighbour must be a Brick; one reactive neighbour
        // is enough to cover the hole.
        for (SceneObject neighbour : this.allObjectNeighbours()) {
            if (((Brick) neighbour).isReactive()) {
                this.isCovered = true;
                break;
            }
        }
    }

    @Override
    public void createFixtures() {
        CircleShape shape = new CircleShape();
        FixtureDef fixtureDef = new FixtureDef();
        // The fixture radius is 0.195 - 0.15, about 0.045, far smaller than the detection radius;
        // its contacts are what iterateByDelta walks, while collision returns false.
        shape.setRadius(radius - 0.14999999f);
        fixtureDef.shape = shape;
        fixtureDef.density = 1.0f;
        fixtureDef.restitution = 0.0f;
        fixtureDef.friction = 1.0f;
        fixtureDef.filter.categoryBits = 2;
        fixtureDef.filter.maskBits = 16;
        Box2DEx.createFixture(this.body(), fixtureDef, this, "CREATE");
        shape.dispose();
        this.centerOffset.set(Util._FloatPointZero);
    }

    public boolean isSwitchable() {
        return false;
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (this.isReactive()) {
            // Coverage is re-checked only while covered, so here it can turn from covered to
            // uncovered but not back.
            if(isCovered) {
                isCovered = false;
                for (SceneObject neighbour : this.allObjectNeighbours()) {
                    if (((Brick) neighbour).isReactive()) {
                        isCovered = true;
                        break;
                    }
                }
            }
            // Starts by assuming every skipped ball has left; each one found inside the radius
            // below is taken back out of this list.
            this.ballsNoLongerInContact.addObjectsFromArray(this.skippedBalls);
            Vector2 holePosition = this.worldPosition(P.V2.next());
            ContactEdge contactEdge = new ContactEdge(this.body());
            while (contactEdge.hasValue()) {
                // Every contact on this body is cast to Ball, so only balls may touch this
                // fixture.
                Ball ball = (Ball) Box2DEx.getOtherObjectOfContact(contactEdge.getContact(), this);
                float dist = holePosition.dst2(ball.worldPosition(P.V2.next()));
                // Squared distances avoid a square root: a ball 0.18 away gives 0.0324, under
                // 0.038, and counts; one 0.2 away gives 0.04 and does not.
                if (dist < radius * radius) {
                    this.ballsNoLongerInContact.removeObject(ball);
                    if (!this.skippedBalls.containsObject(ball)) {
                        if(this.isCovered) {
                            this.skippedBalls.addObject(ball);
                        } else {
                            // Called on every reactive frame in which an unskipped ball is inside
                            // the radius of an uncovered hole.
                            ball.getElevationHandler().applyHole(this);
                        }
                    }
                }
                contactEdge.next();
            }
            // Skipped balls not found inside the radius are dropped, so if they come back they are
            // handled as new arrivals.
            this.skippedBalls.removeObjectsInArray(this.ballsNoLongerInContact);
        }
        return super.iterateByDelta(delta);
    }

    @Override
    public boolean collision(CollidingObject object, Contact contact) {
        return false;
    }

    @Override
    public void postLoadFromData(NSData data, IntRef byteOffsetRef) {
        this.isCovered = false;
        for (SceneObject neighbour : this.allObjectNeighbours()) {
            if (((Brick) neighbour).isReactive()) {
                this.isCovered = true;
                break;
            }
        }
        // Reads skippedBalls as indices into gameObjects, the format postSaveToData writes.
        this.skippedBalls = (new NSMutableArray()).initFromData(data, byteOffsetRef, this.levelInst().gameObjects);
    }

    @Override
    public void postSaveToData(NSMutableData data) {
        this.skippedBalls.saveIndicesInArray(this.levelInst().gameObjects, data);
    }

    @Override
    public int groundLayer() {
        return 1;
    }
}
