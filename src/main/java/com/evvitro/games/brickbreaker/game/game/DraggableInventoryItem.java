/*
 * Animates an inventory item being lifted, dragged and dropped on the sub-menu layer.
 * iterateByDelta grows a lift scale, and after moveTo it eases the item from position to
 * targetPosition while shrinking it back to normal size. drawWithMatrix renders from those
 * counters, and only once isIterating is set. iterateByDelta reports done only when a move has
 * finished.
 */
package com.evvitro.games.brickbreaker.game.game;

import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSDate;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class DraggableInventoryItem implements OverlayAnimation {	
	public FloatPoint position;
	public FloatPoint targetPosition;
	public boolean isIterating;
	public boolean isMoving;
	public float scaleIteration;
	public float moveIteration;
	public Frame frame;
	public float iterationSpeed;
	public double initTime;
	
	
	public DraggableInventoryItem() {
		position = P.floatPointPWP.next();
		targetPosition = P.floatPointPWP.next();
	}
	
	public DraggableInventoryItem initAt(FloatPoint _position, Frame _frame, boolean instant, boolean initialLift) {
		frame = _frame;
		initTime = NSDate.timeIntervalSinceReferenceDate();
		position.set(targetPosition.set(_position));
		// With instant true, the item starts hidden; iterateByDelta reveals it after 0.5 seconds,
		// or once position is at least 10 units from targetPosition, and plays the drag-begin
		// sound at that moment.
		isIterating = !instant;
		isMoving = false;
		scaleIteration = 0.0f;
		moveIteration = 0.0f;
		
		if (!instant && initialLift) {
			Game.game().gameData.sounds.soundForKey("SubMenu-Inventory-Drag-Begin").setNeedsPlaying(true);
		}
		return this;
	}
	
	public DraggableInventoryItem moveTo(FloatPoint _targetPosition, float speed, boolean silentAnim) {
		targetPosition.set(_targetPosition);
		isIterating = true;
		isMoving = true;
		// Turns the lift progress into the current scale (for example 1.25 once fully lifted), so
		// the move can shrink from there down to 1.0.
		scaleIteration = Util.lerp(1.0f, 1.25f, M.sinf(scaleIteration * 1.5707964f));
		iterationSpeed = speed;
		
		if (!silentAnim) {
			Game.game().gameData.sounds.soundForKey(iterationSpeed > 1.0f ? "SubMenu-Inventory-Drag-Begin" : "SubMenu-Inventory-Drag-Drop").setNeedsPlaying(true);
		}
		return this;
	}

	@Override
	public boolean iterateByDelta(float delta) {
		boolean done;
		
		if (!isMoving) {
			if (isIterating) {
				//scale animation
				scaleIteration = M.MIN(scaleIteration + delta / 0.175f, 1.0f);
			} else { //Not iterating
				if (NSDate.timeIntervalSinceReferenceDate() - initTime >= 0.5 || M.hypot(position.x - targetPosition.x, position.y - targetPosition.y) >= 10.0f) {
					isIterating = true;
					Game.game().gameData.sounds.soundForKey("SubMenu-Inventory-Drag-Begin").setNeedsPlaying(true);
				}
			}
		} else {
			//move animation
			moveIteration = M.MIN(moveIteration + delta / 0.35f * iterationSpeed, 1.0f);
		}
		
		done = (moveIteration == 1.0f);
		
		return done;
	}

	@Override
	public void drawWithMatrix(GLKMatrix4 baseM, FloatColor globalColor) {
		//Position calc
		FloatPoint pos = (isMoving ? Util.FloatPointLerp(P.FP.next(), position, targetPosition, M.sinf(moveIteration * 1.5707964f)) : position.cpyPool());
		float scale;
		
		//Scale calc
		if (isMoving) {
			scale = Util.lerp(scaleIteration, 1.0f, 1.0f - M.cosf(moveIteration * 1.5707964f));
		} else {
			scale = Util.lerp(1.0f, 1.25f, M.sinf(scaleIteration * 1.5707964f));
		}
		
		if (isIterating) {
			GLUtil.sharedUtil().bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2(P.M4_bind1, baseM, pos), scale));
			// Alpha follows the scale: 0.8 at rest and 1.0 at full lift.
			GLUtil.sharedUtil().bindFloatColor(globalColor, scale / 1.25f);
			frame.draw();
		}
	}

	@Override
	public boolean isBelowParticles() {
		return false;
	}

	@Override
	public boolean isOnSubMenu() {
		return true;
	}
}
