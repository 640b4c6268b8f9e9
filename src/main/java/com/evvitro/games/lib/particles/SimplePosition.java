/*
 * Stores a fixed point and reports it through PositionedObject by copying it into the caller's
 * point; removeEmitterInst uses it to freeze a source position.
 */
package com.evvitro.games.lib.particles;

import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.util.FloatPoint;

public class SimplePosition implements PositionedObject {
	
	/**
	 * Taken from P.floatPointPWP.next(), then overwritten by initWithPosition.
	 */
	private FloatPoint position = P.floatPointPWP.next();
	
	public SimplePosition initWithPosition( final FloatPoint _pos ) {
		position.set( _pos );
		return this;
	}
	
	@Override
	public FloatPoint position( final FloatPoint _pos ) {
		return _pos.set( position );
	}
	
	public FloatPoint getPosition( final FloatPoint _pos ) {
		return _pos.set(position);
	}
	
	public FloatPoint setPosition( float _x, float _y ) {
		return position.set( _x, _y);
	}
	

}
