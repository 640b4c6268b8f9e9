/*
 * A touchable menu control: it keeps a hit rectangle and the centre it draws at, draws base and
 * icon frames from the game's menu frame group, and tests touches against its own GameState. An
 * init method must run before drawing, because it fetches the Game used there. The enabled,
 * highlighted and visually-disabled setters each recompute baseFrameOffset.
 */
package com.evvitro.games.brickbreaker.game.game;

import com.evvitro.games.Enums;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.A;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.CGRect;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.util.FloatPoint;

public class Control {
	//Core data
	public Enums.ControlName name;
	public GameState state;
	/**
	 * Hit area with a top-left origin; drawPosition holds its centre.
	 */
	private CGRect rect;
	private FloatPoint drawPosition;
	//Image data
	public int baseFrameIndex;
	public int iconFrameIndex;
	/**
	 * Added to baseFrameIndex to pick the drawn base frame: 0 when disabled or visually disabled,
	 * 1 normally, 2 when highlighted.
	 */
	public int baseFrameOffset;
	public int iconFrameOffset;
	public int overlayFrameIndex;
	public int overlayFrameOffset;
	//State data
	public boolean visible;
	public boolean touched;
	public boolean continuousTouch;
	private boolean visuallyDisabled;
	private boolean enabled;
	private boolean highlighted;
	//Supporting data
	public boolean alertIterated;
	public Game game;
	
	//TMP variables
	private static GLKMatrix4 bindM = new GLKMatrix4();
	
	public Control() {
		super();
		
		name = Enums.ControlName.getItem(0);
		state = new GameState();
		rect = new CGRect();
		drawPosition = P.floatPointPWP.next();
	}

	/**
	 * The passed rect's origin is taken as the control's centre and becomes drawPosition; the
	 * stored rect is then moved back by half its size. For example, a 100 by 40 rect at (200, 300)
	 * draws at (200, 300) and hit-tests over x 150..250, y 280..320.
	 */
	public Control initWithName(Enums.ControlName _name, GameState _state, CGRect _rect, int _baseFrameIndex, int _iconFrameIndex, boolean _continuousTouch) {
		game = Game.game();
		
		name = _name;
		state.set(_state);
		rect.set(_rect);
		drawPosition.set(rect.origin.x, rect.origin.y);
		rect.origin.x -= rect.size.width * 0.5f;
		rect.origin.y -= rect.size.height * 0.5f;
		
		baseFrameIndex = _baseFrameIndex;
		baseFrameOffset = 1;
		iconFrameIndex = _iconFrameIndex;
		iconFrameOffset = 0;
		continuousTouch = _continuousTouch;
		visuallyDisabled = false;
		
		visible = true;
		enabled = true;
		highlighted = false;
		
		return this;
	}
	
	public Control initDisabledWithName(Enums.ControlName _name, GameState _state, CGRect _rect, int _baseFrameIndex, int _iconFrameIndex, boolean _dragElement) {
		initWithName(_name, _state, _rect, _baseFrameIndex, _iconFrameIndex, _dragElement);
		setEnabled(false);
		
		return this;
	}
	
	public Control initHighlightedWithName(Enums.ControlName _name, GameState _state, CGRect _rect, int _baseFrameIndex, int _iconFrameIndex, boolean _dragElement) {
		initWithName(_name, _state, _rect, _baseFrameIndex, _iconFrameIndex, _dragElement);
		setHighlighted(true);
		
		return this;
	}	
	
	/**
	 * Unlike initWithName, this expects a top-left origin and derives the centre from it; it
	 * returns the argument, not the stored rect.
	 */
	public CGRect setRect(CGRect _rect) {
		rect.set(_rect);
		drawPosition.set(rect.origin.x + rect.size.width * 0.5f, rect.origin.y + rect.size.height * 0.5f);
		
		return _rect;
	}
	
	public void setDrawPosition(FloatPoint _drawPosition) {
		// Moves the hit area by the same delta as the draw position, so the two stay aligned.
		rect = CGRect.CGRectOffset(rect, _drawPosition.x - drawPosition.x, _drawPosition.y - drawPosition.y);
		
		drawPosition.set(_drawPosition);
	}
	
	public void updateBaseFrameOffset() {
		// Disabled gives 0 whatever the other flags are; for an enabled control, highlighting
		// takes priority over visual disabling.
		baseFrameOffset = (enabled ? (highlighted ? 2 : (visuallyDisabled ? 0 : 1)) : 0);
	}
	
	public boolean setVisuallyDisabled(boolean setVisuallyDisabled) {
		visuallyDisabled = setVisuallyDisabled;
		
		updateBaseFrameOffset();
		
		return visuallyDisabled;
	}
	
	public boolean setEnabled(boolean _enabled) {
		enabled = _enabled;
		
		updateBaseFrameOffset();
		
		return enabled;
	}	
	
	public boolean setHighlighted(boolean _highlighted) {
		highlighted = _highlighted;
		
		updateBaseFrameOffset();
		
		return highlighted;
	}
	
	
	public void drawWithMatrix(GLKMatrix4 baseM) {
		if (visible && (baseFrameIndex != -1 || iconFrameIndex != -1)) {			
			//Prep and bind matrix
			GLKMatrix4 b_M = GLUtil.GLKMatrix4Translate2(P.M4_bind1, baseM, drawPosition);  
			if (alertIterated) {
				b_M = GLUtil.GLKMatrix4Scale2Self(b_M, game.alertScale);
			}
			
			//Bind it
			GLUtil.sharedUtil().bind2DMatrix(b_M);
			
			//Prep glow
			game.setGlow(A.BtoI(touched), 1.0f, (state.subState == Enums.GameSubState.gssNone ? 1 : 2));
			
			//Draw base if needed
			if (baseFrameIndex != -1) {
				game.menuElementsFrameGroup.frames.get(baseFrameIndex + baseFrameOffset).draw();
			}
			
			//Draw icon as needed
			if (iconFrameIndex != -1) {
				// A disabled control's icon is drawn with the glow's second argument lowered from
				// 1.0 to 0.5; its base frame keeps the earlier settings.
				if (!enabled) {
					game.setGlow(A.BtoI(touched), 0.5f, (state.subState == Enums.GameSubState.gssNone ? 1 : 2));
				}
				game.menuElementsFrameGroup.frames.get(iconFrameIndex + iconFrameOffset).draw();
			}
		}
	}
	
	public boolean isTouchableInCurrentState(GameState _state) {
		// The sub-state must match exactly, while a control whose main state is gsNone matches any
		// main state.
		return (visible && enabled && (state.mainState == _state.mainState || state.mainState == Enums.GameMainState.gsNone) && state.subState == _state.subState);
	}
	
	public boolean testTouch(CGPoint pt, GameState _state, boolean set) {
		boolean touch = (isTouchableInCurrentState(_state) && CGRect.CGRectContainsPoint(rect, pt));
		
		if (set) {
			touched = touch;
		}
		
		return touch;
	}
	
	public void endTouch() {
		touched = false;
	}
	
	
	public boolean enabled() {
		return enabled;
	}
	
	public boolean visuallyDisabled() {
		return visuallyDisabled;
	}
	
	public FloatPoint drawPosition(FloatPoint pt) {
		return pt.set(drawPosition);
	}
	
	public CGRect rect() {
		return rect;
	}
}
