/*
 * A breakable brick with no shape, no pickable factory and empty draw methods, attached to a
 * parent BreakableBrick. postLoad gives it 1 hit point, copies its strut vector from the template
 * and marks it unbreakable when the template name has the unbreakable prefix. Both destroy and
 * loading a non-reactive saved state report to the parent through strutDestroyed. isBodyInRange
 * tells which side of the strut a body lies on.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.PickableObjectFactory;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.texture.Shape;
import com.evvitro.games.lib.util.FloatPoint;

public class BrickStrut extends BreakableBrick {
	
	static String[] soundNames = {
		"Brick-Damage-Rock-01",
		"Brick-Damage-Rock-02",
		"Brick-Damage-Rock-03"
	};
	
	public Vector2 strutVector;
	
	public BreakableBrick parent;
	public boolean unbreakable;
	
	/**
	 * Static scratch vectors shared by every strut; isBodyInRange reads its result at once, before
	 * any other call can reuse them.
	 */
	static Vector2 tmp1_V2 = new Vector2();
	static Vector2 tmp2_V2 = new Vector2();

	public BrickStrut() {
		this.strutVector = P.vector2PWP.next();
	}

	@Override
	public Shape getShape() {
		return null;
	}
	
	@Override
	public PickableObjectFactory pickableObjectFactory() {
		return null;
	}
	
	@Override
	public void postLoad() {
		super.postLoad();
		initHitPoints(1);
		unbreakable = objectTemplate.name.startsWith("Brick-Strut-Unbreakable-");
		FloatPoint sv = objectTemplate.properties.floatPointForKey("Brick-StrutVector");
		strutVector.x = sv.x;
		strutVector.y = sv.y;
	}
	
	@Override
	public void destroy() {
		if (parent != null) {
			parent.strutDestroyed(this);
		}
		super.destroy();
	}
	
	/**
	 * One of the three names is chosen per instance when the strut is constructed, indexed by a
	 * random value taken modulo 3, and it is kept for the strut's lifetime.
	 */
	NSArray<String> breakSounds = new NSArray<String>(soundNames[(F.arc4random() % 3)]);
	@Override
	public NSArray<String> getBreakSounds() {
		return breakSounds;
	}

	public boolean isBodyInRange(Body body) {
		// Project the body's offset from this strut onto the strut vector
		Vector2 localPosition = tmp1_V2;
		Vector2 tmp2 = tmp2_V2;
		// The body position minus the strut's world position is projected along strutVector. Only
		// a positive x component of the result counts as in range. tmp1 first receives the world
		// position and is then overwritten as the projection output.
		return Box2DEx.b2ProjectOrthogonal(localPosition, tmp2.set(body.getPosition()).sub(worldPosition(localPosition)), strutVector).x > 0.0f;
	}
	
	@Override
	public boolean applyDamage(Damage d, Object sender, Object arg) {
		// Damage passes through normally when it comes from the parent or when the strut is
		// breakable. Otherwise the damage is released without touching hit points, and the result
		// only reports whether it carried positive points.
		if (sender == parent || !unbreakable)
			return super.applyDamage(d, sender, arg);
		else
			return Damage.release(d).points>0;
	}
	
	@Override
	public void drawWithMatrix(GLKMatrix4 matrix) {}
	
	@Override
	public void drawEffectWithMatrix(GLKMatrix4 matrix) {}
	
	@Override
	public void loadFromData(NSData data, IntRef offset) {
		super.loadFromData(data, offset);
		// Unlike destroy, this branch dereferences parent without a null check, so parent must be
		// assigned before a strut is loaded.
		if (!this.isReactive()) {
			parent.strutDestroyed(this);
		}
	}
}
