/*
 * Static helpers over the libGDX Box2D bindings: vector interpolation and projection, filling and
 * reading a WorldManifold, point and contact tests, direction-of-motion tests, and wrappers that
 * create, destroy and tag bodies and fixtures with user data. Methods with a retValPooled argument
 * write into it and return it instead of allocating. Two scratch vectors and a fixture list are
 * static and shared across calls.
 */
package com.evvitro.games.lib.box2dex;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.WorldManifold;

import java.util.ArrayList;

public class Box2DEx {
    
    /**
     * f=0 gives lhs, f=1 gives rhs and f=0.5 the midpoint; f outside 0..1 extrapolates.
     */
    public static Vector2 b2Lerp(Vector2 retValPooled, Vector2 lhs,Vector2 rhs, float f) {
        return retValPooled.set(lhs.x + (rhs.x - lhs.x)*f, lhs.y + (rhs.y - lhs.y)*f);
    }
    
    /**
     * Finds (a, b) with Pt = a*v1 + b*v2 by Cramer's rule; e.g. v1=(1,0), v2=(0,1), Pt=(3,4) gives
     * detB=-1 and the result (3,4). Parallel v1 and v2 make detB zero, so the results become
     * infinite or NaN.
     */
    public static Vector2 b2Project(Vector2 retValPooled, Vector2 Pt, Vector2 v1, Vector2 v2) {
        float detB = (v1.y * v2.x) - (v1.x * v2.y);
        return retValPooled.set(((v2.x * Pt.y) - (v2.y * Pt.x))/detB, ((-v1.x * Pt.y + v1.y * Pt.x))/detB);
    }
    
    /**
     * Gives Pt's coordinates along v and along v turned a quarter turn, each divided by |v|²; e.g.
     * v=(2,0), Pt=(4,2) gives detB=4 and the result (2,1). A zero v divides by zero.
     */
    public static Vector2 b2ProjectOrthogonal(Vector2 retValPooled, Vector2 Pt, Vector2 v) {
        float detB = (v.x * v.x) + (v.y * v.y);
        return retValPooled.set(((v.y * Pt.y) + (v.x * Pt.x))/detB, ((v.x * Pt.y) - (v.y * Pt.x))/detB);
    }
    
    /**
     * Overwrites the manifold with a unit normal, both points at the centre and zero separations.
     * It writes indexes 0 and 1, so both arrays must hold at least two entries.
     */
    public static WorldManifold b2WorldManifoldMake(WorldManifold manifold, Vector2 centerPointPooled, Vector2 normalPooled) 
    {
        manifold.getNormal().set(normalPooled);
        manifold.getNormal().nor();
        for(int i=0; i<2;i++){
            manifold.getPoints()[i].set(centerPointPooled);
            manifold.getSeparations()[i] =0.0f;
        }
        return manifold;
    }
    
    /**
     * Returns point[index] + normal*separation[index]; on a manifold from b2WorldManifoldMake this
     * is just the centre, since every separation is 0.
     */
    public static Vector2 b2WorldManifoldTouchPoint(Vector2 retValPooled, WorldManifold manifold, int index) {
        Vector2 normal = retValPooled.set(manifold.getNormal());
        normal.scl(manifold.getSeparations()[index]);
        return normal.add(manifold.getPoints()[index]);
    }
        
	/**
	 * True if any fixture of body contains p; a body with no fixtures gives false.
	 */
	public static boolean b2BodyTestPoint(Body body, Vector2 p)
	{
		for (Fixture f: body.getFixtureList()) 
		{
			if (f.testPoint(p))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks A's contacts; only contacts that report isTouching count, and B may own either fixture
	 * of the pair.
	 */
	public static boolean b2AreBodiesTouching(Body A, Body B){
	    ContactEdge contactEdgePooled = new ContactEdge(A);
	    while (contactEdgePooled.hasValue()) {
	    	Contact contact = contactEdgePooled.getContact();
	        if (contact.isTouching() && ((contact.getFixtureA().getBody() == B) || (contact.getFixtureB().getBody() == B))) {
	            return true;
	        }
	        contactEdgePooled.next();
	    }
	    return false;
	}

	/**
	 * Scratch vectors shared by the motion tests; each call overwrites them.
	 */
	static Vector2 tmpV2_1 = new Vector2();
	static Vector2 tmpV2_2 = new Vector2();
	
	/**
	 * A positive dot product of velocity and the offset to pos means they are less than 90 degrees
	 * apart. E.g. a body at (0,0) moving at (1,0) towards (5,5) gives 5, so true. Zero velocity,
	 * or motion at right angles, gives false.
	 */
	public static boolean b2BodyMovingTowardsPosition(Body body, Vector2 pos)
	{
		Vector2 diff = tmpV2_1.set(pos).sub(body.getPosition());
		Vector2 vel = body.getLinearVelocity();
		float sc_product = diff.x * vel.x + diff.y * vel.y;
		if (sc_product>0.0f)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Uses velocity relative to target_linearVelocity, so a body moving with exactly that velocity
	 * gives a product of 0 and false.
	 */
	public static boolean b2BodyMovingTowardsPositionWithVelocity(Body body, Vector2 pos, Vector2 target_linearVelocity)
	{
		Vector2 diff = tmpV2_1.set(pos).sub(body.getPosition());
		Vector2 vel = tmpV2_2.set(body.getLinearVelocity()).sub(target_linearVelocity);
		float sc_product = diff.x * vel.x + diff.y * vel.y;
		if (sc_product>0.0f)
		{
			return true;
		}
		return false;
	}

	/**
	 * Fixtures are copied here first, because destroying them while iterating
	 * body.getFixtureList() would change that list mid-loop.
	 */
	static ArrayList<Fixture> deadFixtures = new ArrayList<Fixture>();
	public static void destroyAllFixtures(Body body)
	{
		deadFixtures.clear();
		for (Fixture f : body.getFixtureList())
		{
			deadFixtures.add(f);
		}
		for (Fixture f : deadFixtures)
		{
			destroyFixture(body, f);
		}
	}
    
	void b2InitContactImpulseFromVec2(ContactImpulse c, Vector2 v){
	}
    
   public static Object getFixtureObject(Fixture fixture) {
        return fixture.getUserData();
    }
    public static void setFixtureObject(Fixture fixture, Object object, Object ref)
    {
        fixture.setUserData(object);
    }
    public static Object getBodyObject(Body body) {
        return body.getUserData();
    }
    public static void setBodyObject(Body body, Object object, Object ref)
    {
        body.setUserData(object);
    }

    /**
     * Tags the new fixture with object, so getFixtureObject and the contact helpers below can
     * match it.
     */
    public static Fixture createFixture(Body body, FixtureDef fixtureDef, Object object, Object ref) {
        Fixture f = body.createFixture(fixtureDef);
        f.setUserData(object);
        return f;
    }
    
    public static Body createBody(World world, BodyDef bodyDef, Object object, Object ref)
    {
        Body b = world.createBody(bodyDef);
        b.setUserData(object);
        return b;
    }
    
    public static void destroyingBodyFixture(Fixture fixture)
    {
    }

    public static void destroyFixture(Body body, Fixture fixture) {
        body.destroyFixture(fixture);
    }

    public static void destroyBody(World world, Body body) {
        world.destroyBody(body);
    }
    
    /**
     * Compares user data by reference: returns A if A holds object, otherwise returns B without
     * examining B.
     */
    public static Fixture getOwnFixtureOfContact(Contact contact, Object object)
    {
        Fixture f1 = contact.getFixtureA();
        if (getFixtureObject(f1) != object) {
            f1 = contact.getFixtureB();
        }
        return f1;
    }

    /**
     * Inverse choice: B when A holds object, otherwise A.
     */
    public static Fixture getOtherFixtureOfContact(Contact contact, Object object)
    {
        Fixture f1 = contact.getFixtureA();
        if (getFixtureObject(f1) == object) {
            f1 = contact.getFixtureB();
        }
        return f1;
    }

    /**
     * Returns the user data of the fixture that does not hold object; if neither holds it, A's
     * data is returned.
     */
    public static Object getOtherObjectOfContact(Contact contact, Object object) {
    	Fixture f1 = contact.getFixtureA();
        Object data = getFixtureObject(f1);
        if (data == object) {
            data = getFixtureObject(contact.getFixtureB());
        }
        return data;
    }
    
}
