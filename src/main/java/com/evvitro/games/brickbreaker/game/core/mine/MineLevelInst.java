/*
 * Runs the scrolling mine level. Bricks ride upward toward a grinder at the bottom, and the
 * grinder speeds up over time. iterateLevelByDelta first lets the base level move levelOffset. It
 * then tracks how much brick area lies below the top chain, fires side-cannon balls, moves the
 * background lava and crushes objects that cross the grinder lines. When the brick area drops to
 * grinderStopBrickArea, checkBrickAreaBelowTopChain starts the mlsLevelIsMoving phase, and a swipe
 * can spend a banked stop to enter mlsLevelIsStopped. generateBricks keeps stacking random stripe
 * scenes above the view, with islands, multi-hit-point bricks and collectables mixed in. preLoad
 * builds every generator, vertex array and emitter the other methods read. saveToData and
 * loadFromData walk the same fields in the same order.
 */
package com.evvitro.games.brickbreaker.game.core.mine;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Transform;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.core.GameObject;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.Paddles.ChargablePaddle;
import com.evvitro.games.brickbreaker.game.core.Paddles.Paddle;
import com.evvitro.games.brickbreaker.game.core.PickableObjectFactory;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.brickbreaker.game.core.brick.BreakableBrick;
import com.evvitro.games.brickbreaker.game.core.brick.Brick;
import com.evvitro.games.brickbreaker.game.core.brick.CollectableMagnet;
import com.evvitro.games.brickbreaker.game.core.brick.MineSideCannonFireBall;
import com.evvitro.games.brickbreaker.game.core.collectable.Collectable;
import com.evvitro.games.brickbreaker.game.core.collectable.CrystalCollectable;
import com.evvitro.games.brickbreaker.game.core.collectable.GoldCollectable;
import com.evvitro.games.brickbreaker.game.core.collectable.RelicCollectable;
import com.evvitro.games.brickbreaker.game.core.mission.Mission;
import com.evvitro.games.brickbreaker.game.core.ui.CircleActivityIndicatorEmitterUpdater;
import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.core.U;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.faextension.FIRCrashlytics;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.FloatArrayPointer;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSComparator;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.interop.NSNumber;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.interop.Selector;
import com.evvitro.games.lib.interop.UIGestureRecognizer;
import com.evvitro.games.lib.uiutil.UIContinuousSwipeGestureRecognizer;
import com.evvitro.games.lib.particles.EmitterBundle;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.scene.Scene;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectTemplate;
import com.evvitro.games.lib.sound.Sound;
import com.evvitro.games.lib.sound.SoundInst;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroupInst;
import com.evvitro.games.lib.texture.TextureImage;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.InterpolatedRandomEventGenerator;
import com.evvitro.games.lib.util.Properties;
import com.evvitro.games.lib.util.RandomEventGenerator;
import com.evvitro.games.lib.util.Util;
import com.evvitro.games.lib.vertexanim.LightningSizeParameters;
import com.evvitro.games.lib.vertexanim.LightningVertexData;
import com.evvitro.games.lib.vertexanim.PieProgressVertexData;

import java.util.Locale;

public class MineLevelInst extends LevelInst {
	/**
	 * Scratch matrices shared by every instance. Each draw call uses them only as output targets
	 * for translate or rotate calls and then binds the result, so no value has to survive from one
	 * call to the next.
	 */
	private static GLKMatrix4 bindM = new GLKMatrix4();
	private static GLKMatrix4 opM = new GLKMatrix4();
	
	/**
	 * Tint for the bricks in paddleCollisionBricks, drawn additively by postObjectsDrawWithMatrix
	 * once the level has failed. While the state is lsFailedWaiting it is scaled by a sine pulse
	 * first.
	 */
	static FloatColor markerColor = new FloatColor(1.0f, 1.5f, 0.0f, 0.0f);

	private static GLKMatrix4 tmpM = new GLKMatrix4();

	/**
	 * Static scratch points and lists that position queries and removal passes write into, so the
	 * per-frame loops allocate nothing. Their contents last only until the next call that writes
	 * to the same object.
	 */
	static FloatPoint calculateBricksBelowTopChain_tmp1FP = new FloatPoint();
	static FloatPoint recalculateBricksBelowTopChain_tmp1FP = new FloatPoint();
	public static FloatPoint iterateLevelByDelta_tmp1FP = new FloatPoint();
	public static Vector2 iterateLevelByDelta_tmp1Vector2 = new Vector2();
	static NSMutableArray tmp1MA = new NSMutableArray<>();
	static NSMutableArray tmp2MA = new NSMutableArray<>();
	/**
	 * Keeps only breakable bricks that still have hit points. The mlsLevelIsMoving countdown
	 * filters grinderStopBricksToDestroy with it, so bricks already broken by other means are
	 * dropped before they could be picked for a lightning strike.
	 */
	public static final NSPredicate predicate1 = NSPredicate.predicateWithFormat(new PredicateFilter() {
		@Override
		public boolean check(Object obj, Object ref) {
			return obj instanceof BreakableBrick && ((BreakableBrick) obj).hitPoints > 0;
		}
	});
	/**
	 * Bitmask of swipe directions that stop the grinder in handleContinuousSwipe: down only when
	 * Util.isIphoneX, otherwise up or down. The tutorial text in drawTutorialsWithMatrixUI follows
	 * the same split.
	 */
	static int grinderStopDirections = Util.isIphoneX
			? UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionDown.getValue()
			: UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionDown.getValue()
			| UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionUp.getValue();

	/**
	 * preLoad multiplies the result of the mission query by this base to get levelFinishDepth.
	 */
	public static float defaultFinishDepthBase() {
		return 100;
	}
	
	/**
	 * Grinder sub-state layered on the base level state. setLevelSubState also mirrors it to the
	 * crash reporter, so writing the field directly leaves that copy stale.
	 */
	public Enums.MineLevelState levelSubState = Enums.MineLevelState.getItem(0);
	
	public static float defaultGrinderStopBrickArea() {
		return 27;
	}
	
	public static float defaultGrinderStopBrickAreaDelta() {
		return defaultGrinderStopBrickArea();
	}
	
	/**
	 * Loops from 0 to 1 to drive the lava pulse in preSceneDrawWithMatrix. iterateLevelByDelta
	 * speeds it up as the brick area below the top chain shrinks.
	 */
	public float backgroundLavaGlowIteration;
	/**
	 * Rises from 0 to 1 over 2 units of scaled time during mlsLevelIsMoving. The draw adds
	 * sin(pi*(x-1)^4)*0.25, which is 0 at both ends, so each moving phase gives a single flare.
	 */
	public float backgroundLavaGlowUpIteration;
	public VertexArray backgroundLavaVertexArray;
	/**
	 * Vertices per lava shape. The vertex array holds 20 shapes back to back, so shape v starts at
	 * vertex v times this length.
	 */
	public int backgroundLavaVertexLength;
	/**
	 * Ten lava blobs drawn behind the bricks. Index 0 starts with the largest y. Each time the
	 * level scrolls a sixth of the view height, the arrays shift down by one and index 9 is
	 * refilled above the rest.
	 */
	public FloatPoint[] backgroundLavaPositions = new FloatPoint[10];
	public float[] backgroundLavaRotations = new float[10];
	public int[] backgroundLavaVariations = new int[10];
	
	/**
	 * Three quads of four (x, y, u, v) vertices. Vertices 0 to 7 are the side pieces, drawn only
	 * on screens wider than 1080, and 8 to 11 are the strip across the field, drawn every frame.
	 */
	public VertexArray grinderVertexArray;
	public TextureImage grinderTextureImage;
	/**
	 * Texture v step between grinder animation frames. The draws shift v by
	 * truncf(grinderIteration) steps, and because grinderIteration wraps at 8, eight frames cycle.
	 */
	public float grinderFrameOffset;
	/**
	 * Y of the grinder line: worldActualHeight, capped at 1940.
	 */
	public float grinderYPosition;
	public float grinderIteration;
	
	public VertexArray bottomVertexArray;
	
	/**
	 * Advanced at the grinder's speed rate, and drawn mirrored on both sides of the field by
	 * preObjectsDrawWithMatrix.
	 */
	public FrameGroupInst conveyorFrameGroupInst;
	
	/**
	 * Side bricks and rail overlays placed left and right of the 1080-wide field on wider screens.
	 * They are kept out of gameObjects, destroyed once they pass the grinder lines, and saved with
	 * their class name so loadFromData can rebuild them.
	 */
	public NSMutableArray<GameObject> sideGameObjects;
	
	/**
	 * Continuous grinder loop. iterateLevelByDelta ties its pitch to the movement speed, and the
	 * grinder start and stop paths fade it in or out.
	 */
	public SoundInst grinderSoundInst;
	/**
	 * Crunching loop whose volume each frame is the largest alpha among the twelve column
	 * emitters.
	 */
	public SoundInst grinderBreakingSoundInst;
	
	/**
	 * Shots per unit of raw delta. Every time sideCannonIteration wraps past 1, one ball is fired.
	 */
	public float sideCannonFireSpeed;
	/**
	 * -1 fires without end, 0 means no cannon, and a positive value counts the shots still to
	 * fire.
	 */
	public int sideCannonFireTimesLeft;
	public float sideCannonIteration;
	/**
	 * X of the last shot, in the 0 to 880 range. The next shot's position is chosen from it.
	 */
	public float sideCannonLastPosition;
	
	/**
	 * Depth at which the level counts as finished. iterateLevelByDelta sets it to -2 once that
	 * depth is passed, and isFinished and the UI check for -2.
	 */
	public int levelFinishDepth;

	/**
	 * Index 0 is the base brick template; generateBricks treats any template whose name starts
	 * with its name as a base brick. Indices 1 to 3 replace base bricks with the three hit-point
	 * types drawn from multiHPBrickGenerator.
	 */
	public SceneObjectTemplate[] baseBrickTemplates = new SceneObjectTemplate[4];
	/**
	 * Texture rect bound to the lava program. preLoad leaves it set to the lava frame's
	 * textureRect, and preSceneDrawWithMatrix binds it again on every draw.
	 */
	public FloatRect tr = P.floatRectPWP.next();
	
	/**
	 * The order matters. During mlsLevelIsMoving the speed is replaced before the base step runs,
	 * so the base step uses it. prevLevelOffset is captured before that step, so every boundary
	 * check below can compare the offsets before and after it. The mine logic runs only between
	 * lsAddingBall and lsFinished, while the emitter fades and grinder sounds at the end update in
	 * every state.
	 */
	@Override
    public int iterateLevelByDelta(float delta) {
    	// Timers and animations use scaledDelta. The side cannon phase and the temporary
    	// speed-boost countdown use raw delta, so they ignore the iteration scale.
    	float scale = getIterationScale();
    	float scaledDelta = delta * scale;
    	if (levelState() == Enums.LevelState.lsInProgressSub && levelSubState == Enums.MineLevelState.mlsLevelIsMoving) {
    		// Speed that moves levelOffset onto a target in this step: the distance to the target
    		// divided by scaledDelta. The target is grinderStopLevelOffset minus 405 times
    		// halfSineInterval of the time already spent in the last 2 seconds. While
    		// grinderStopTimeLeft is 2 or more, that argument is 0, and it reaches 1 as the time
    		// runs out.
    		setLevelMovementSpeed((grinderStopLevelOffset - 405 * Util.halfSineInterval(1.0f - M.MIN(grinderStopTimeLeft /2.0f, 1.0f)) - levelOffset) / scaledDelta);
    	}
    	
    	// Offset before the base step moves it. The row, lava and depth checks below fire only
    	// when the trunc or floor of the offset differs between the two values.
    	float prevLevelOffset = levelOffset;
    	int result = super.iterateLevelByDelta(delta);
    	// Compares enum values, so every state from lsAddingBall up to but not including
    	// lsFinished takes part.
    	if (levelState().getValue() >= Enums.LevelState.lsAddingBall.getValue() && levelState().getValue() < Enums.LevelState.lsFinished.getValue()) {
    		//Animating brickAreaBelowTopChain
    		if (targetBrickAreaBelowTopChain != brickAreaBelowTopChain) {
    			// The displayed area eases toward the target with a step of half the gap per unit
    			// of time, but at least 8 per unit. Example: gap 10 and scaledDelta 0.016 give
    			// max(0.08, 0.128) = 0.128.
    			brickAreaBelowTopChain = Util.approach(brickAreaBelowTopChain, targetBrickAreaBelowTopChain,
				M.MAX(M.fabsf(targetBrickAreaBelowTopChain - brickAreaBelowTopChain)*0.5f*scaledDelta, scaledDelta*8));
    			updateGrinderStopProgressVertexDataForBrickArea();
    		}
    		
    		//Animating grinder
    		if (levelMovementSpeed() * levelMovementSpeedCoefficient() != 0) {
    			// 1 at the base speed of -9 times the multiplier, capped at 2. Example: multiplier
    			// 1 and speed -13.5 give 1.5.
    			float levelMovementSpeedRate = M.MIN(levelMovementSpeed() / (levelMovementSpeedMultiplier * -9.0f), 2.0f) * levelMovementSpeedCoefficient();
    			// At rate 1 this advances 80/3, about 26.7 per unit of scaled time, and wraps at
    			// 8. Its whole part picks the grinder frame.
    			grinderIteration = M.fmodf(grinderIteration + scaledDelta * 80.0f/3.0f * levelMovementSpeedRate, 8);
    			conveyorFrameGroupInst.iterateByDelta(scaledDelta*levelMovementSpeedRate);
    		}
    		// The boost emitter shows only while more than 0.75 of the boost time is left, and
    		// only while the grinder is actually moving.
    		if (temporaryLevelMovementSpeedCoefficientTimeLeft > 0.75f) {
    			EmitterInst emitterInst2 = grinderEmitterInsts[2];
    			if (emitterInst2 != null) {
    				emitterInst2.setActive(levelMovementSpeed() * levelMovementSpeedCoefficient() != 0);
    			}
    		}
    		
    		//Animating grinder stop
    		if (levelSubState == Enums.MineLevelState.mlsLevelIsStopped && grinderStopMainIteration < 1) {
    			grinderStopMainIteration = M.MIN(grinderStopMainIteration + scaledDelta / 0.8f, 1);
    		} else if (levelSubState != Enums.MineLevelState.mlsLevelIsStopped && grinderStopMainIteration > 0){
    			grinderStopMainIteration = M.MAX(grinderStopMainIteration - scaledDelta/0.8f, 0);
    		}
    		// The ring phase keeps turning while the stoppers fold back, so it does not jump while
    		// grinderStopMainIteration is above 0.
    		if (levelSubState == Enums.MineLevelState.mlsLevelIsStopped || grinderStopMainIteration > 0) {
    			grinderStopIteration = M.fmodf(grinderStopIteration+scaledDelta*1.0f,1.0f);
    		}
    		
    		
    		// Only the two play states run the gameplay updates below. Starting, failing and
    		// finished states only animate.
    		if (levelState() == Enums.LevelState.lsInProgress || levelState() == Enums.LevelState.lsInProgressSub) {
    			// The cannon waits while the paddle holds balls with its one-time magnet.
    			if (!paddle.oneTimeBallMagnet() && sideCannonFireTimesLeft != 0) {
    				float prevCannonIteration = sideCannonIteration;
        			sideCannonIteration = M.fmodf(sideCannonIteration + delta*sideCannonFireSpeed, 1.0f);
        			
        			// A wrap means one shot, and at most one shot is fired per frame. Example:
        			// speed 2.3 and delta 0.1 add 0.23, so a phase of 0.9 becomes 0.13, which is
        			// below 0.9, and a ball fires.
        			if (sideCannonIteration < prevCannonIteration) {
        				// -1 is never counted down, which is how endless firing keeps going.
        				if (sideCannonFireTimesLeft > 0) {
        					--sideCannonFireTimesLeft;
        				}
        				
        				//Generate a ball
        				sideCannonLastPosition = Util.randomFloatInRangeByExcluding(0, 880, 270, sideCannonLastPosition, 100);
        				// The first point is at x 100 to 980 (the last position plus 100), at
        				// levelOffset + 1530. The second point is 45 past the left or right edge,
        				// chosen by a coin flip, at levelOffset + 765.
        				gameObjects.addObject(new MineSideCannonFireBall().initWithTarget(Util.FloatPointMake(P.FP.next(), sideCannonLastPosition + 100f, levelOffset + 1530), 
        					Util.FloatPointMake(P.FP.next(), F.arc4random() % 2 == 0 ? -(worldOffset.x + 45) : worldOffset.x + 1080 + 45, levelOffset + 765), this));
        			}
        			// When the count reaches 0, removeSideCannon also resets the firing phase.
        			if (sideCannonFireTimesLeft == 0) {
        				removeSideCannon();
        			}
    			}
    			
    			// postSolve fills this list with reactive bricks that touched the paddle. Any
    			// entry ends the run through destroyPaddle.
    			if (paddleCollisionBricks.count() != 0) {
    				destroyPaddle();
    			}
    			
    			// Rows, lava and depth advance only while the grinder is actually moving.
    			if (levelMovementSpeed() * levelMovementSpeedCoefficient() != 0) {
    				// True when the level has passed a new multiple of 90 since the last step.
    				// Example: a previous offset of -85 gives trunc(805/90) = 8, and -95 gives
    				// trunc(815/90) = 9, so a new row has entered.
    				if (M.truncf((720- levelOffset) / 90) > M.truncf((720- prevLevelOffset) / 90) ) {
    	    			//Every 90 pixels a new row of bricks appear
    	    			bricksBelowTopChain += topChainBricks.count();
    	    			topChainBricks.removeAllObjects();
    	    			
    	    			for (GameObject obj : gameObjects) {
    	    				if (obj instanceof Brick && obj.isReactive()) {
    	    					Brick b = (Brick)obj;
    	    					// The band is 45 to 135 above levelOffset, for layer 0 or lower
    	    					// only. recalculateBricksBelowTopChain and processDestroyedBrick
    	    					// use the same limits, so the count and the list stay consistent.
    	    					if (b.objectTemplate.layer <= 0 && M.floorf((b.position(iterateLevelByDelta_tmp1FP).y - 45 - levelOffset) / 90) == 0) {
    	    						topChainBricks.addObject(b);
    	    					}
    	    				}
    	    			}
    	    			
    	    		}
    				
    				// The lava layer scrolls one slot per sixth of the view height.
    				if (M.truncf((720- levelOffset) / (viewSize.height / 6)) > M.truncf((720- prevLevelOffset) / (viewSize.height / 6))) {
    					// Copies blob 0 before the shift overwrites it. Its x is then reduced to
    					// the sign of its side of the centre line at 540.
    					FloatPoint posDiff = backgroundLavaPositions[0].cpyPool();
    					posDiff.x = Util.sign((int)(posDiff.x - 540)); 
    					for (int i = 0; i < 9; i++) {
    						backgroundLavaPositions[i].set(backgroundLavaPositions[i + 1]);
    						backgroundLavaRotations[i] = backgroundLavaRotations[i + 1];
    						backgroundLavaVariations[i] = backgroundLavaVariations[i + 1];
    					}
    					// The new blob goes on the same side as the one dropped, which keeps the
    					// sides alternating because there are ten slots. Example: side -1 with no
    					// jitter gives -0.26*270 + 540 = 469.8.
    					backgroundLavaPositions[9].x = (float)((posDiff.x*0.26f + Util.randomSignedFloat() * 0.24f)*1080f/4 + 540.0);
    					// Ten spacings of a sixth of the view height above the dropped blob is one
    					// spacing above the new blob 8, so the even spacing the slots started with
    					// is kept.
    					backgroundLavaPositions[9].y = posDiff.y - 10*viewSize.height/6;
    					backgroundLavaRotations[9] = (posDiff.x + Util.randomSignedFloat() * 0.25f)*1.5707964f;
    					backgroundLavaVariations[9] = F.arc4random() % 20;
    				}
    				// Depth is floor(-levelOffset/30), counted here in steps of 5. Example: an
    				// offset of -149 gives step 0 and -151 gives step 1, and the depth passed on
    				// below is then floor(151/30) = 5.
    				int currentDepth = (int)M.floorf((0 - levelOffset) * 0.033333335f / 5);
    				if (currentDepth > (int)(M.floorf((0 - prevLevelOffset) * 0.033333335f / 5))) {
    					int currentDepth2 = (int)(M.floorf((0 - levelOffset) * 0.033333335f));
    					// The finish depth is hit when it falls inside the 5-depth band just
    					// crossed, meaning above the previous step's multiple of 5 and no further
    					// than the new one.
    					if (5*(int)M.floorf((0 - prevLevelOffset) * 0.033333335f / 5) < levelFinishDepth && levelFinishDepth <= 5*(int)M.floorf((0 - levelOffset) * 0.033333335f / 5)) {
        					levelFinishDepth = -2;
        					particleSystem.addEmitterInstWithEmitter(gameTexture.emitters.get(12), 0, P.FloatPointMake_P_N(viewSize.width - 267, viewSize.height - viewHeightPadding - 48), true, true);
        					playSound("LevelInst-Common-MissionCriteriaMet");
    					}
    					// Each step crossing adds exactly 5 to the accumulated depth. finish adds
    					// the part of the last step that was not yet counted.
    					profile.missionManager.mineDepthReached(currentDepth2);
    					profile.missionManager.mineDepthAccumulated(5);
        				profile.mineDepthReached(currentDepth2);
    				}
    			}
    			
    			
    			// The lava pulses faster as the area falls. With area and delta both 27: an area
    			// of 27 gives a divisor of 2^-0.5, about 0.71, and an area of 54 gives 2^1.5,
    			// about 2.83.
    			if (levelSubState != Enums.MineLevelState.mlsLevelIsMoving && brickAreaBelowTopChain < grinderStopBrickArea + grinderStopBrickAreaDelta) {
    				backgroundLavaGlowIteration = M.fmodf(backgroundLavaGlowIteration+ scaledDelta/M.powf(2.0f,(M.MAX((brickAreaBelowTopChain -grinderStopBrickAreaDelta)/grinderStopBrickArea, 0.0f)*2 -0.5f)), 1.0f);
    			} else if (levelSubState == Enums.MineLevelState.mlsLevelIsMoving) {
    				if (backgroundLavaGlowIteration < 1) {
    					backgroundLavaGlowIteration = M.MIN(backgroundLavaGlowIteration +scaledDelta/M.powf(2.0f,(-0.5f)), 1.0f);
    				}
    			}
    			
    			// Runs every frame because the bricks in the chain band change their fractional
    			// rows as the level moves.
    			calculateBricksBelowTopChain();    			
    			//Grinder updates depending on substate
    			switch (levelSubState) {
    			case mlsInProgress:
    				// Counts down only while the grinder moves, because the coefficient is 0 when
    				// it is idle.
    				levelMovementSpeedIncreaseTimeLeft -= levelMovementSpeedCoefficient() * scaledDelta;
    				if (levelMovementSpeedIncreaseTimeLeft <= 0) {
    					// Every 3 units the speed grows by 0.016875 times the multiplier in the
    					// negative direction. Example: with multiplier 1, -9 becomes -9.016875.
    					setLevelMovementSpeed(levelMovementSpeed() + levelMovementSpeedMultiplier * -0.015f*1.125f);
    					levelMovementSpeedIncreaseTimeLeft += 3.0f;
    				}
    				
    				// The boost countdown uses raw delta. The last 0.75 of it only turns off the
    				// boost emitter before the boost itself ends.
    				if (temporaryLevelMovementSpeedCoefficientTimeLeft != 0) {
    					float prevCoefficientTimeLeft = temporaryLevelMovementSpeedCoefficientTimeLeft;
    					temporaryLevelMovementSpeedCoefficientTimeLeft = M.MAX(temporaryLevelMovementSpeedCoefficientTimeLeft - delta, 0.0f);
    					if (prevCoefficientTimeLeft > 0.75f && temporaryLevelMovementSpeedCoefficientTimeLeft <= 0.75f) {
    						EmitterInst emitterInst2 = grinderEmitterInsts[2];
    						if (emitterInst2 != null) {
    							emitterInst2.setActive(false);
    						}
    					} else if (temporaryLevelMovementSpeedCoefficientTimeLeft == 0) {
    						targetLevelMovementSpeedCoefficient /= temporaryLevelMovementSpeedCoefficientIncrement + 1;
    						temporaryLevelMovementSpeedCoefficientIncrement = 0;
    						refreshTemporaryLevelMovementSpeedCoefficientEmitterInst();
    					}
    				}
    				
    				// A true result means checkBrickAreaBelowTopChain has already switched to
    				// mlsLevelIsMoving and filled the list of bricks to destroy.
    				if (checkBrickAreaBelowTopChain()) {
    					playSound("LevelInst-Mine-Grinder-Stop");
    					//checkBrickAreaBelowTopChain() already handles the rest of the start-up of the grinder stop sequence
    				}
    				break;
    			case mlsLevelIsMoving:
    				// Fills the one-time glow flare over 2 units of the moving phase.
    				backgroundLavaGlowUpIteration = M.MIN(backgroundLavaGlowUpIteration + scaledDelta/2, 1.0f);
    				
    				float prevTimeLeft = grinderStopTimeLeft;
    				
    				// A previous value of 0 means the countdown ended on the last step, so this
    				// step finishes the phase.
    				if (prevTimeLeft == 0) {
    					++grinderStopCount;
    					// Places the award burst under the centre of the "xN" counter text that
    					// postUIDrawWithMatrix draws.
    					particleSystem.addEmitterInstWithEmitter(gameData.inGameTexture.emitters.get(6), -10, P.FloatPointMake_P_N(344 - gameData.baseFont.textExtents(P.FP.next(), String.format("x%d",grinderStopCount), 0.8f, 0).x*0.5f, viewSize.height - viewHeightPadding - 48), true, true);
						playSound("LevelInst-Mine-GrinderStop-Acquire");
    					// If the area is still at or below the limit, the phase repeats without
    					// leaving mlsLevelIsMoving. In that case the check only resets the time
    					// and the target offset, because its setup block is skipped in this
    					// sub-state.
    					if (checkBrickAreaBelowTopChain()) {
    						profile.reportAchievement(String.format(Locale.US,"%s_EarnMultipleMineGrinderStops_1", "AncientBricks"), 1.0f);
    						break;
    					}
    					// Puts back the speed saved at the start of the phase, because the line
    					// that steers the level during the phase kept overwriting it.
    					setLevelMovementSpeed(grinderStopLevelMovementSpeed);
    					setLevelMovementSpeedCoefficient(0);
    					setLevelSubState(Enums.MineLevelState.mlsInProgress);
    					for (PickableObjectFactory gen2 : pickableObjectFactories.allValues()) {
    		    			gen2.powerUpGenerationDisabled = false;
    		    		}
    					
    					// If balls were detonated when the phase began, none are left, so a new
    					// one is added. Otherwise play simply resumes.
    					if (grinderStopAllBallsDetonated) {
    						addBall();
    					} else {
    						setLevelState(Enums.LevelState.lsInProgress);
    					}
    					
    					// Shows the stop tutorial the first time a stop has been earned.
    					if (!Util.isOneTimeFlagEnabled("Tutorial_Mine_GrinderStop", false, false)) {
            				tutorialStep = Enums.LevelTutorialStep.tsMineGrinderStop;
            				tutorialIteration = -2.5f;
            			}
    				} else {
    					// Lightning strikes are spaced 0.25 apart. Example: 4 bricks start the
    					// timer at 5.0, and the first strike comes at 3.75, after 1.25. Each
    					// strike lowers the threshold by 0.25, so the last one lands at 3.0.
    					float timeLeft = M.MAX(grinderStopBricksToDestroy.count()-1, 0)*0.25f + 3.0f;
    					grinderStopTimeLeft = M.MAX(grinderStopTimeLeft - scaledDelta, 0);
    					if (prevTimeLeft > timeLeft && grinderStopTimeLeft <= timeLeft) {
    						if (grinderStopBricksToDestroy.count() != 0) {
        						int countBefore = grinderStopBricksToDestroy.count();
        						grinderStopBricksToDestroy.filterUsingPredicate(predicate1);
        						// Bricks already broken are taken off the schedule, and the clock
        						// moves on by 0.25 for each, so the next strike is not delayed.
        						grinderStopTimeLeft -= 0.25f*(countBefore - grinderStopBricksToDestroy.count());
        						if (grinderStopBricksToDestroy.count() != 0) {
        							// One random brick from the list is hit from the side with
        							// lightning for 1000 damage. Any balls are detonated again
        							// right after.
        							damageBrickFromSideWithLightning(grinderStopBricksToDestroy.extractRandomObject(), 1000);
        							detonateAllBallsToCollectablesImmediately(true);
        						}
        					}
    					}
    					
    					// With 2 seconds left the grinder restarts. This matches the 2-second
    					// easing window in the speed line at the top.
    					if (prevTimeLeft >= 2.0f && grinderStopTimeLeft < 2.0f) {
    						targetLevelMovementSpeedCoefficient = temporaryLevelMovementSpeedCoefficientIncrement + 1;
    						levelQuake.setTargetMaxRadius(3, 0.65f);
    						playSound("LevelInst-Mine-Grinder-Start");
    					} else if (prevTimeLeft >= 0.5f && grinderStopTimeLeft < 0.5f) {
    						levelQuake.setTargetMaxRadius(0.0f, 0.65f);
    					}
    				}
    				break;
    			case mlsLevelIsStopped:
    				//not on pause?
    				if (paused == 0) {
    					grinderStopTimeLeft = M.MAX(grinderStopTimeLeft - scaledDelta, 0);
    					updateGrinderStopProgressVertexDataForStopTimeLeft();
    					// Once the stop expires, the grinder speed is put back and the spinner
    					// emitter is removed.
    					if (grinderStopTimeLeft == 0) {
    						targetLevelMovementSpeedCoefficient = temporaryLevelMovementSpeedCoefficientIncrement + 1;
    						particleSystem.removeEmitterInst(grinderStopEmitterInst);
    						grinderStopEmitterInst = null;
    						
    						if (!checkBrickAreaBelowTopChain()) {
	    						// The target is zeroed first so that the setLevelState override
	    						// sees an idle grinder and plays the start sound and fade-in. Then
	    						// the target is set again.
	    						targetLevelMovementSpeedCoefficient = 0.0f;
	    						setLevelState(Enums.LevelState.lsInProgress);
	    						setLevelSubState(Enums.MineLevelState.mlsInProgress);
	    						targetLevelMovementSpeedCoefficient = temporaryLevelMovementSpeedCoefficientIncrement + 1;
	    						break;
    						}
    						// If the area is already low, the moving phase starts directly. -1
    						// makes the area pie redraw even if its progress value matches the
    						// cached one.
    						prevBrickAreaBelowTopChainProgress = -1;
    						updateGrinderStopProgressVertexDataForBrickArea();
    						
    					}
    				}
    				break;
    			}
    			
    			// The static lists are cleared and reused, so objects are removed only after each
    			// loop has finished walking its array.
    			NSMutableArray<GameObject> objects2Remove = tmp1MA;
				objects2Remove.clear();
				NSMutableArray<GameObject> bricks2Remove = tmp2MA;
				bricks2Remove.clear();
				
				// Grinder lines in the units worldPosition returns, which is pixel y times 0.005,
				// moved by levelOffset.
				float grinderTop = (levelOffset + 1277)*0.005f;
				float grinderYTop = (grinderYPosition - 102 + levelOffset)*0.005f;
				float grinderBottom = (levelOffset + 1395)*0.005f;
				float grinderYBottom = (grinderYPosition + 75 + levelOffset)*0.005f;
				float gameTop = (worldActualHeight + worldOffset.y + 75 + levelOffset)*0.005f;
				// This step's movement in the same units. The crossing tests below fire in the
				// single step where adding it takes y from at or past a line to before it.
				float levelMovement = levelMovementSpeed()*scaledDelta*0.005f;
				
				for (GameObject obj : sideGameObjects) {
					Vector2 wPos = obj.worldPosition(iterateLevelByDelta_tmp1Vector2);
					// A side brick crossing the top line lights the left (x < 0) or right side
					// emitter, whose slot comes right after the main columns, for a distance of
					// 102.
					if (obj instanceof BreakableBrick && wPos.y >= grinderTop && wPos.y + levelMovement < grinderTop) {
						grinderEmitterDistancesLeft[grinderEmitterCount + (wPos.x < 0 ? 0 : 1)] = 102;
					} else if ((obj instanceof BreakableBrick && wPos.y >= grinderBottom) || (!(obj instanceof BreakableBrick) && wPos.y >= grinderYBottom)) {
						obj.destroy();
						objects2Remove.addObject(obj);
					}
				}
				sideGameObjects.removeObjectsInArray(objects2Remove);
				
				//Handle grinder interaction and brick entering gameTop
				for (GameObject obj : gameObjects) {
					if (obj instanceof Brick) {
						Vector2 wPos = obj.worldPosition(iterateLevelByDelta_tmp1Vector2);
						// A foreground reactive brick crossing the grinder top lights the emitter
						// for its column. 0.45 is 90 times 0.005, so x = 1.0 gives column
						// trunc(2.22) = 2.
						if (wPos.y >= grinderYTop && wPos.y + levelMovement < grinderYTop && obj.isReactive() && ((Brick)obj).objectTemplate.layer <= 0) {
							grinderEmitterDistancesLeft[(int)(M.truncf(wPos.x / 0.45f))] = 102;
							continue;
						}
						// Past the grinder bottom, reactive foreground bricks are counted out and
						// destroyed at once. Background-layer bricks wait until they pass gameTop.
						if (wPos.y >= grinderYBottom) {
							if (obj.isReactive()) {
								Brick b = (Brick)obj;
								if (b.objectTemplate.layer <= 0 || wPos.y >= gameTop) {
									processDestroyedBrick(b);
									obj.destroy();
								}
							}
							// Objects leave gameObjects only once they pass gameTop, so a brick
							// destroyed at the grinder stays in the list until then.
							if (wPos.y >= gameTop) {
								bricks2Remove.addObject(obj);
							}
						}
					}
				}
				
				gameObjects.removeObjectsInArray(bricks2Remove);
    			// Tops up the bricks above the view after this step's movement.
    			generateBricks();
    		}
    	}
    	
    	// Pitch is (speed / -9) raised to 0.6, times the scale, clamped to 0.5..2. Example: speed
    	// -18 at scale 1 gives about 1.52.
    	grinderSoundInst.pitch = Util.ensureRange(M.powf(levelMovementSpeed() / (-1 * 9), 0.6f) * scale, 0.5f, 2.0f);

    	float grinderAlpha = 0;
    	// Each column emitter burns for as long as its distance lasts, while the grinder moves and
    	// the level has not begun failing. Its alpha fades in or out at a rate tied to the speed.
    	for (int i = 0; i < grinderEmitterCount+grinderSideEmitterCount; ++i) {
    		if (grinderEmitterDistancesLeft[i] > 0 && levelState().getValue() < Enums.LevelState.lsFailing.getValue() && levelMovementSpeed() * levelMovementSpeedCoefficient() != 0) {
    			// The speed is negative, so the distance shrinks. At -9 the 102 set by a crossing
    			// lasts about 11.3 units of scaled time, and the alpha fills from 0 to 1 in one
    			// unit.
    			grinderEmitterDistancesLeft[i] = M.MAX(grinderEmitterDistancesLeft[i] + levelMovementSpeed()*scaledDelta, 0);
    			if (grinderEmitterAlphas[i] < 1) {
    				grinderEmitterAlphas[i] = M.MIN(grinderEmitterAlphas[i] + levelMovementSpeed()*scaledDelta / (-1 * 9), 1);
    			}
    		} else {
    			if (grinderEmitterAlphas[i] > 0) {
    				grinderEmitterAlphas[i] = M.MAX(grinderEmitterAlphas[i] - levelMovementSpeed()*scaledDelta / (-1 * 9), 0);
    			}
    		}
    		// Only the main columns feed the breaking sound. The two side emitters are left out.
    		if (i < grinderEmitterCount) {
    			grinderAlpha = M.MAX(grinderAlpha, grinderEmitterAlphas[i]);
    		}
    	}
    	grinderBreakingSoundInst.setIsPlaying(grinderAlpha > 0);
    	grinderBreakingSoundInst.volume = grinderAlpha;
    	grinderBreakingSoundInst.pitch = M.MAX(scale, 0.5f);
    	// The base result is passed on as its absolute value.
    	return M.abs(result);
    }

	/**
	 * Adds the top chain as a thin box on topBody. The half-width 2.7 at the 0.005 scale spans 0
	 * to 1080, and the centre sits 0.45 down. Its filter uses category 1 and mask 16, and preSolve
	 * and postSolve recognise it through topChainFixture.
	 */
	@Override
	public void createWorld() {
		super.createWorld();
		//Top chain
		PolygonShape topChainShape = new PolygonShape();
		FixtureDef topChainFixtureDef = new FixtureDef();
		topChainShape.setAsBox(2.7f, 0.03f, new Vector2(2.7f, 0.45f), 0);
		topChainFixtureDef.shape = topChainShape;
		
		topChainFixtureDef.density = 1;
		topChainFixtureDef.restitution = 0;
		topChainFixtureDef.friction = 1;
		topChainFixtureDef.filter.categoryBits = 1;
		topChainFixtureDef.filter.maskBits = 16;
		
		topChainFixture = Box2DEx.createFixture(topBody, topChainFixtureDef, this, "TOP-E1");
	}

	@Override
	public void preLoad() {
		super.preLoad();
		
		// A restart loads the level again; its recognizer replaces the last run's
		if (swipeGestureRecognizer != null) {
			viewController.view.removeGestureRecognizer(swipeGestureRecognizer);
		}
		swipeGestureRecognizer = new UIContinuousSwipeGestureRecognizer().initWithTarget(this, new Selector("handleContinuousSwipe"));
		// The recognizer listens for up and down. handleContinuousSwipe then tests the narrower
		// grinderStopDirections mask.
		swipeGestureRecognizer.direction = UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionUp.getValue() | UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionDown.getValue();
		swipeGestureRecognizer.delaysTouchesBegan = false;
		swipeGestureRecognizer.delaysTouchesEnded = false;
		swipeGestureRecognizer.cancelsTouchesInView = false;
		// An opening angle of pi/6, which is 30 degrees, and a minimum speed of 150.
		swipeGestureRecognizer.openingAngle = (float)Math.PI * 0.5f / 3.0f;
		swipeGestureRecognizer.minimumVelocity = 150f;
		
		viewController.view.addGestureRecognizer(swipeGestureRecognizer);
		
		

		// The first two weights come from the upgrade and the restriction, and the third takes the
		// rest of 100. Example: a derived value of 0.5 gives 7.5, and 100 - 7.5 - 12 = 80.5.
		float f1 = profile.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralCollectableDropChance) * 15;
		float f2 = levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithoutPowerUps ? 0 : 12;
	    float pickablePowerUpProbabilities[] = { f1, f2, 100.0f-f1-f2 };
	    
	    //Obstacles
	    float obstacleProbabilities[] = { 1.00f, 0.20f, 0.08f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f };
	    
	    
	    //Powerups
	    float mul1 = levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithNegativePowerUps ? 0 : 1;
	    // mul1 zeroes the entries it scales under the negative-power-up restriction, and mul2 cuts
	    // its entries to 90% when the tablet is owned. The entries gated on ChargablePaddle are 0
	    // for any other paddle.
	    float mul2 = profile.upgrades.isTabletAcquired(Enums.TabletType.ttDecreasedNegativePowerUps) ? 0.9f : 1;
	    float powerupProbabilities[] = {
	      mul1 * 0.33f,
	      mul1 * 0.15f,
	      mul1 * 0.15f,
	      mul1 * 0.15f,
	      0.12f*mul1,
	      mul1 * 0.15f,
	      (levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithSpeedBall ? 0 : 1) * 0.45f,
	      mul1 * 0.15f,
	      0.00f,
	      mul2 *0.21f,
	      mul2 * 0.60f,
	      mul1*0.21f,
	      !(paddle instanceof ChargablePaddle) ? 0 : 0.12f*mul1,
	      !(paddle instanceof ChargablePaddle) ? 0 : mul2*0.24f,
	      mul1 * 1.32f * (levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithSmallPaddle ? 0 : 1),
	      0.00f,
	      0.33f,
	      0.75f*mul2 * (levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithSmallPaddle ? 0 : 1),
	      mul2*0.45f,
	    };
	    
	    // The "Common" factory is the only one built with 102 as its third argument. The others
	    // pass -1 and an all-zero power-up table.
	    pickableObjectFactories.setObject(new PickableObjectFactory().initWithMainProbabilities(pickablePowerUpProbabilities, obstacleProbabilities, 102, powerupProbabilities), "Common");

	    // The upgrade level selects which single entry of the gold table gets the weight.
	    int doubleGoldUpgradeLevel = profile.upgrades.currentLevelOfUpgrade(Enums.UpgradeType.utGeneralCollectableDropChance);
	    float itemProbabilities1[] = {100.0f, 0.0f, 0.0f};
	    // One weight moves with the level. Example: level 2 puts 1.0 at index 4 and 0 everywhere
	    // else.
	    float itemProbabilities2[] = {0.0f,0.0f,
	    		doubleGoldUpgradeLevel == 0? 1.0f : 0.0f,
	    		doubleGoldUpgradeLevel == 1? 1.0f : 0.0f,
	    		doubleGoldUpgradeLevel == 2? 1.0f : 0.0f,
	    		doubleGoldUpgradeLevel == 3? 1.0f : 0.0f,
	    		0.0f,0.0f,0.0f,
	    		0.0f,0.0f,0.0f,0.0f,0.0f,0.0f};//gold
	    float powerupProbabilities2[] = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
	    pickableObjectFactories.setObject(new PickableObjectFactory().initWithMainProbabilities(itemProbabilities1, itemProbabilities2,
	    		-1, powerupProbabilities2), "Gold");
	    
	    itemProbabilities1 = new float[]{100.0f, 0.0f, 0.0f};
	    // Vein weight sits at index 9 plus the level, and the next index gets 0.25. Example: level
	    // 1 gives 1.0 at index 10 and 0.25 at index 11.
	    itemProbabilities2 = new float[]{0.0f,0.0f,
	    		0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,
	    		doubleGoldUpgradeLevel == 0? 1.0f : 0.0f,
		    	doubleGoldUpgradeLevel == 1? 1.0f : (doubleGoldUpgradeLevel == 0? 0.25f : 0.0f),
		    	doubleGoldUpgradeLevel == 2? 1.0f : (doubleGoldUpgradeLevel == 1? 0.25f : 0.0f),
		    	doubleGoldUpgradeLevel == 3? 1.0f : (doubleGoldUpgradeLevel == 2? 0.25f : 0.0f),
		    	doubleGoldUpgradeLevel == 3? 0.25f : 0.0f,
	    		0.0f
		    };
	    powerupProbabilities2 = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
	    pickableObjectFactories.setObject(new PickableObjectFactory().initWithMainProbabilities(itemProbabilities1, itemProbabilities2,
	    		-1, powerupProbabilities2), "Vein");
	    
	    itemProbabilities1 = new float[]{100.0f, 0.0f, 0.0f};
	    // Relic factories put all weight on the last entry of the second table.
	    itemProbabilities2 = new float[]{0.0f,0.0f,
	    		0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f, 1.0f
	    };
	    powerupProbabilities2 = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
	    pickableObjectFactories.setObject(new PickableObjectFactory().initWithMainProbabilities(itemProbabilities1, itemProbabilities2,
	    		-1, powerupProbabilities2), "Relic");
	    
	    // Inventory moves the first table's weight to its second entry and draws only entry 8 of
	    // the power-up table.
	    itemProbabilities1 = new float[]{0.0f, 100.0f, 0.0f};
	    itemProbabilities2 = new float[]{0.0f,0.0f,
	    		0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f
	    };
	    powerupProbabilities2 = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
	    pickableObjectFactories.setObject(new PickableObjectFactory().initWithMainProbabilities(itemProbabilities1, itemProbabilities2,
	    		-1, powerupProbabilities2), "Inventory");
	    
	    
	    itemProbabilities1 = new float[]{100.0f, 0.0f, 0.0f};
	    // Wagon drops weight entries 0 and 9 at 1 : 1.5.
	    itemProbabilities2 = new float[]{1.0f,0.0f,
	    		0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,1.5f,0.0f,0.0f,0.0f,0.0f,0.0f
	    };
	    powerupProbabilities2 = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
	    pickableObjectFactories.setObject(new PickableObjectFactory().initWithMainProbabilities(itemProbabilities1, itemProbabilities2,
	    		-1, powerupProbabilities2), "Wagon");


		grinderYPosition = M.MIN(worldActualHeight, 1940);

		/*Grinder*/
		Frame grinderFrame = scenes.texture.frameGroupsByName.get("Background-Grinder").frames.get(0);
		// The frame size is copied because fg1Rect is reused for the bottom quad further down.
		FloatRect fg1Rect = grinderFrame.rect.copy();
		tr = grinderFrame.textureRect.copy();
		// Twelve vertices of four floats, in triangle-strip order for each quad. The pairs of
		// assignments give each corner its x, y, u and v.
		float[] vertexArrayData = new float[12 * 4];

		// The side quads span x -24 to -114 on the left and 1104 to 1194 on the right, between y
		// 1295 and 1393.
		vertexArrayData[0] = vertexArrayData[8] = -24;
		vertexArrayData[1] = vertexArrayData[5] = 1295;
		vertexArrayData[2] = vertexArrayData[10] = 3 / fg1Rect.size.width;
		vertexArrayData[3] = vertexArrayData[7] = 0;
		vertexArrayData[4] = vertexArrayData[12] = -114;
		vertexArrayData[6] = vertexArrayData[14] = 93 / fg1Rect.size.width;
		vertexArrayData[9] = vertexArrayData[13] = 1393;
		vertexArrayData[11] = vertexArrayData[15] = tr.size.height*98/120;
		vertexArrayData[16] = vertexArrayData[24] = 1104;
		vertexArrayData[17] = vertexArrayData[21] = 1295;
		vertexArrayData[18] = vertexArrayData[26] = 3 / fg1Rect.size.width;
		vertexArrayData[19] = vertexArrayData[23] = 0;
		vertexArrayData[20] = vertexArrayData[28] = 1194;
		vertexArrayData[22] = vertexArrayData[30] = 93 / fg1Rect.size.width;
		vertexArrayData[25] = vertexArrayData[29] = 1393;
		vertexArrayData[27] = vertexArrayData[31] = tr.size.height*98/120;

		// The main strip runs from x -1 to 1081, from 64 to 21 above grinderYPosition. Its u is
		// centred on 3, plus or minus 541 over the frame width.
		vertexArrayData[32] = vertexArrayData[40] = -1;
		vertexArrayData[33] = vertexArrayData[37] = (grinderYPosition - 64);
		vertexArrayData[34] = vertexArrayData[42] = 3 - 541 / fg1Rect.size.width;
		vertexArrayData[35] = vertexArrayData[39] = 0;
		vertexArrayData[36] = vertexArrayData[44] = 1081;
		vertexArrayData[38] = vertexArrayData[46] = 3 + 541 / fg1Rect.size.width;
		vertexArrayData[41] = vertexArrayData[45] = (grinderYPosition - 21);
		vertexArrayData[43] = vertexArrayData[47] = tr.size.height*43/120;

		grinderVertexArray = new VertexArray(vertexArrayData, vertexArrayData.length*4, 2, GLUtil.texture2DVertexAttributes, true);

		grinderTextureImage = grinderFrame.textureImage;
		// One frame height of v is the step the grinderIteration frames shift by.
		grinderFrameOffset = tr.size.height;

		baseBrickTemplates[0] = scenes.objectTemplates.get("Brick-Simple1HP-090x090-Gray");
		baseBrickTemplates[1] = scenes.objectTemplates.get("Brick-Simple2HP-090x090-Gray");
		baseBrickTemplates[2] = scenes.objectTemplates.get("Brick-Simple3HP-090x090-Gray");
		baseBrickTemplates[3] = scenes.objectTemplates.get("Brick-Simple4HP-090x090-Gray");

		// Templates for bottom-row bricks that never link to the stripe below, and, in the next
		// list, for top-row bricks that never link to the stripe above. generateBricks checks both
		// before it joins two stripes.
		nonConnectingBottomBrickTemplates = new NSArray<SceneObjectTemplate>(new SceneObjectTemplate[]{
			scenes.objectTemplates.get("Brick-Simple1HP-090x090-H1-C1-Gray"),
			scenes.objectTemplates.get("Brick-Simple1HP-090x090-H1-C2-Gray"),
			scenes.objectTemplates.get("Brick-Simple1HP-090x090-H2-C1-Gray"),
			scenes.objectTemplates.get("Brick-Simple1HP-090x090-H2-C2-Gray"),
			scenes.objectTemplates.get("Brick-Simple1HP-090x090-H2-C3-Gray"),
			scenes.objectTemplates.get("Brick-Simple1HP-090x090-H4-C3-Gray"),
		});
		nonConnectingTopBrickTemplates = new NSArray<SceneObjectTemplate>(new SceneObjectTemplate[]{
			scenes.objectTemplates.get("Brick-Simple1HP-090x090-H1-C3-Gray"),
			scenes.objectTemplates.get("Brick-Simple1HP-090x090-H2-C3-Gray"),
			scenes.objectTemplates.get("Brick-Simple1HP-090x090-H3-C1-Gray"),
			scenes.objectTemplates.get("Brick-Simple1HP-090x090-H3-C2-Gray"),
			scenes.objectTemplates.get("Brick-Simple1HP-090x090-H4-C1-Gray"),
			scenes.objectTemplates.get("Brick-Simple1HP-090x090-H4-C2-Gray"),
		});

		sideGameObjects = new NSMutableArray<GameObject>().initWithCapacity(50);

		//Conveyor belt for background
		conveyorFrameGroupInst = new FrameGroupInst(scenes.texture.frameGroupsByName.get("Background-Conveyor"));


		// The bottom quad is built only for views 1940 high or less. postSceneDrawWithMatrix uses
		// it in the same case, and draws frames 11 and 12 for taller views.
		if (viewSize.height <= 1940) {
			Frame frame = backgroundFrameGroup.frames.get(9); 
			fg1Rect.set(frame.rect); tr.set(frame.textureRect);
			vertexArrayData = new float[4 * 4];

			//Bottom side - 1080 horizontal
			vertexArrayData[0] = vertexArrayData[8] = 0;
			// The bottom frame is placed below the world height by its frame origin. Its u spans
			// 1080 pixels' share of the frame width.
			vertexArrayData[1] = vertexArrayData[5] = worldActualHeight+fg1Rect.origin.y;
			vertexArrayData[2] = vertexArrayData[10] = tr.origin.x;
			vertexArrayData[3] = vertexArrayData[7] = tr.origin.y;
			vertexArrayData[4] = vertexArrayData[12] = 1080;
			vertexArrayData[6] = vertexArrayData[14] = tr.origin.x + 1080/fg1Rect.size.width*tr.size.width;
			vertexArrayData[9] = vertexArrayData[13] = worldActualHeight+fg1Rect.origin.y + fg1Rect.size.height;
			vertexArrayData[11] = vertexArrayData[15] = tr.origin.y + tr.size.height;

			bottomVertexArray = new VertexArray(vertexArrayData, vertexArrayData.length*4, 2, GLUtil.texture2DVertexAttributes, true);
		}

		/*Lava*/
		LightningSizeParameters lsp = new LightningSizeParameters(12, M.MAX(worldOffset.x, worldOffset.y) + 810, 216, 1.0f);
		// Each of the 20 lava shapes is built by the lightning vertex generator with
		// MineBackgroundLavaVertexCalculator.
		Frame backgroundLavaFrame = backgroundFrameGroup.frames.get(16);
		tr = backgroundLavaFrame.textureRect;
		backgroundLavaVertexArray = LightningVertexData.generateLightningVertexArrayWithSizeParameters(lsp, 20,
				backgroundLavaFrame, new MineBackgroundLavaVertexCalculator(), false);
		// 320 bytes is 20 shapes times 4 floats of 4 bytes, so the quotient is the vertex count of
		// one shape.
		backgroundLavaVertexLength = backgroundLavaVertexArray.vertexDataSize/320;
		FloatArrayPointer faP = new FloatArrayPointer(backgroundLavaVertexArray.vertexData);

		// Rewrites each vertex's u and v from atlas coordinates to 0..1 inside the lava frame's
		// rect, which is the same rect bound to UNIFORM_TEXTURERECT0 just below.
		for (int i = 0; i < backgroundLavaVertexLength*20; ++i) {
			faP.setValue(faP.getValue(2) - tr.origin.x, 2); 
			faP.setValue(faP.getValue(2) / tr.size.width, 2);
			faP.setValue(faP.getValue(3) - tr.origin.y, 3); 
			faP.setValue(faP.getValue(3) / tr.size.height, 3);
			faP.shiftAddress(4);
		}

		// The edited floats are uploaded again so the GPU buffer holds the normalised texture
		// coordinates.
		backgroundLavaVertexArray.reloadBufferData();
		glUtil.bindProgram(Core.PROGRAM_TEXTURE_BACKGROUND_LAVA);
		glUtil.bindFloatRect(tr, Core.UNIFORM_TEXTURERECT0);
		for (int i = 0; i < 10; ++i) {
			// Blobs start on alternating sides of the centre line (even indices left, odd indices
			// right) and are spaced a sixth of the view height apart from y = view height upward,
			// with random jitter.
			backgroundLavaPositions[i] = Util.FloatPointMakeNew((float)((((i % 2) * 2 - 1)*0.26f + Util.randomSignedFloat()*0.24f)*1080/4 + 540.0), (1 - (i / 6.0f))* viewSize.height + Util.randomSignedFloat()*0.25f*1080/4);
			backgroundLavaRotations[i] = (((i % 2) * 2 - 1) + Util.randomSignedFloat() * 0.25f)*1.5707964f;
			backgroundLavaVariations[i] = F.arc4random() % 20;
		}

		/*Grinder stop progress and other UI*/
		grinderStopProgressFrames[0] = gameTexture.frameGroups.get(6).frames.get(5);
		// Frames 5 to 9 of group 6 fill slots 0 to 4. Slot 0 is the counter background, 1 the area
		// pie, 2 the stop-time pie, and 3 or 4 the cover drawn for in progress or stopped.
		grinderStopProgressFrames[1] = gameTexture.frameGroups.get(6).frames.get(6);
		grinderStopProgressFrames[2] = gameTexture.frameGroups.get(6).frames.get(7);
		grinderStopProgressFrames[3] = gameTexture.frameGroups.get(6).frames.get(8);
		grinderStopProgressFrames[4] = gameTexture.frameGroups.get(6).frames.get(9);

		grinderStopProgressVertexData = new PieProgressVertexData().init();

		/*Grinder emitter*/
		EmitterBundle emitterBundle = scenes.texture.emitterBundlesByName.get("Background");
		// Emitters 0 and 1 are not placed once. The draw calls translate them to each column's
		// position and fade them with that column's alpha.
		grinderEmitterInsts[0] = particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(0), 0, Util.FloatPointZeroNew(), true, true);
		grinderEmitterInsts[1] = particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(1), 0, Util.FloatPointZeroNew(), true, true);

		// Twelve columns, each 90 wide, plus one emitter beyond each edge when the screen is wider
		// than 1080.
		grinderEmitterCount = 12; grinderSideEmitterCount = viewSize.width > 1080 ? 2 : 0;
		grinderEmitterPositions = new FloatPoint[grinderEmitterCount + grinderSideEmitterCount];
		grinderEmitterDistancesLeft = new float[grinderEmitterCount + grinderSideEmitterCount];
		grinderEmitterAlphas = new float[grinderEmitterCount + grinderSideEmitterCount];
		for (int i = 0; i < grinderEmitterCount + grinderSideEmitterCount; ++i) {
			// Column centres run from 45 to 45 + 11*90 = 1035, 47 above the grinder line.
			grinderEmitterPositions[i] = Util.FloatPointMakeNew(45 + i*90, grinderYPosition - 47);
			grinderEmitterDistancesLeft[i] = 0;
			grinderEmitterAlphas[i] = 0;
		}
		// The side emitters sit 69 outside each edge, at a fixed y of 1312.
		if (grinderSideEmitterCount != 0) {
			grinderEmitterPositions[grinderEmitterCount].x = -69;
			grinderEmitterPositions[grinderEmitterCount].y = 1312;
			grinderEmitterPositions[grinderEmitterCount + 1].x = 1080 + 69;
			grinderEmitterPositions[grinderEmitterCount + 1].y = 1312;
		}

		/*Random scenes*/
		stripeScenes = new NSMutableArray<NSNumber>();
		// Scene 0 is skipped. The others are sorted as the first stripe, rail stripes, plain
		// stripes (no island probability), or islands. Islands that need an action bar are dropped
		// when there is none.
		firstStripeScenes = new NSMutableArray<NSNumber>();
		railStripeScenes = new NSMutableArray<NSNumber>();
		islandScenes = new NSMutableArray<Scene>();

		for (int i = 1; i < scenes.sceneCount; ++i) {
			Properties props = scenes.sceneMetadataAtIndex(i).properties;
			if (props.intForKey("Level-Special-First") != 0) {
				firstStripeScenes.addObject(NSNumber.numberWithInt(i));
			} else if (props.intForKey("Level-Special-Rail") != 0) {
				railStripeScenes.addObject(NSNumber.numberWithInt(i));
			} else if (!(props.intForKey("Level-IslandActionBarRequired") != 0 && actionBar == null)) {
				if (props.arrayLengthForKey("Level-IslandProbability") ==0) {
					stripeScenes.addObject(NSNumber.numberWithInt(i));
				} else {
					islandScenes.addObject(scenes.rawSceneAtIndex(i));
				}
			}
		}

		// Each stripe's probability follows its "Level-StripeProbability" points as the level
		// deepens. The array length over 2 is the number of (point, value) pairs.
		stripeSceneGenerator = new InterpolatedRandomEventGenerator().initWithEventCount(stripeScenes.count());
		stripeSceneGenerator.defaultEventProbability = 1;
		for (int i = 0; i < stripeScenes.count(); ++i) {
			Properties props = scenes.sceneMetadataAtIndex(stripeScenes.get(i).intValue()).properties;
			stripeSceneGenerator.setInterpolationPointsAndValues(props.floatArrayForKey("Level-StripeProbability"), props.arrayLengthForKey("Level-StripeProbability")/2, i);
		}
		// Rail stripes have no interpolation points, and each starts with probability 1.
		railStripeSceneGenerator = new RandomEventGenerator<>().initWithEventCount(railStripeScenes.count(), 1);
		islandScenes.sortUsingComparator(new NSComparator<Scene>() {
			@Override
			public F.NSComparisonResult compare(Scene obj1, Scene obj2) {
				return obj1.objects.count() > obj2.objects.count() ? F.NSComparisonResult.NSOrderedAscending :  (obj1.objects.count() > obj2.objects.count() ? 
					F.NSComparisonResult.NSOrderedDescending : F.NSComparisonResult.NSOrderedSame);
			}
		});
		// The island tables below are all indexed by position in the sorted islandScenes list.
		islandCount = islandScenes.count();
		islandGroups = new int[islandCount]; islandGroupCount = 0;
		islandWallSpacings = U.createFixedPointArray(islandCount, true);
		islandSizes = U.createFixedPointArray(islandCount, true);
		islandBricks = new int[islandCount][][];
		islandCollectableBrickCounts = U.createFixedPointArray(islandCount, true);
		islandSceneGenerator = new InterpolatedRandomEventGenerator().initWithEventCount(islandCount);
		int[] newIslandGroupNames = new int[islandCount];
		// Scenes that share a nonzero "Level-IslandGroup" share one group index, and a scene with
		// group 0 gets a group of its own. Islands in one group then block each other's nearby
		// cells during placement.
		for (int i = 0; i < islandCount; ++i) {
			Scene scene = islandScenes.get(i);
			int j;
			int islandGroup = scene.properties.intForKey("Level-IslandGroup");
			if (islandGroup != 0) {
				for (j = 0; j < islandGroupCount; ++j) {
					if (islandGroup == newIslandGroupNames[j]) {
						break;
					}
				}
			} else {
				islandGroup = -i; j = islandGroupCount;
			}
			if (j == islandGroupCount) {
				++islandGroupCount;
				newIslandGroupNames[j] = islandGroup;
			}
			islandGroups[i] = j;

			if (scene.properties.intPointForKey("Level-IslandWallSpacing") != null) {
				islandWallSpacings[i] = scene.properties.intPointForKey("Level-IslandWallSpacing");
			}

			// Sizes are in 90-pixel cells. Example: a scene 270 by 180 gives 3 by 2.
			islandSizes[i] = Util.FixedPointMakeNew((int)(scene.size.x / 90), (int)(scene.size.y / 90));
			islandBricks[i] = new int[islandSizes[i].x][];
			for (j = 0; j < islandSizes[i].x; ++j) {
				islandBricks[i][j] = new int[islandSizes[i].y];
				for (int k = 0; k < islandSizes[i].y; ++k) {
					islandBricks[i][j][k] = 0;
				}
			}
			for (j = 0; j < scene.objects.count(); ++j) {
				SceneObject obj = scene.objects.get(j);
				// Fills the grid cell under each scene object, found by dividing its position by
				// 90.
				islandBricks[i][(int)(obj.originalPosition(P.FP.next()).x / 90)][(int)(obj.originalPosition(P.FP.next()).y / 90)] = 
					obj.objectTemplate.name.startsWith(baseBrickTemplates[0].name) ? j + 1 : -j - 1; 
			}

			// "Level-IslandCollectableBrickCount" may be absent. generateBricks checks for null
			// before reading it.
			islandCollectableBrickCounts[i] = scene.properties.intPointForKey("Level-IslandCollectableBrickCount");
			islandSceneGenerator.setInterpolationPointsAndValues(scene.properties.floatArrayForKey("Level-IslandProbability"), scene.properties.arrayLengthForKey("Level-IslandProbability")/2, i);
		}
		// Pairs of (distance, percent): type 1 grows from 0% at 1080 to 20% at 4320 and then falls
		// to 10% at 6750. Types 2 and 3 start later.
		float[] hps1 = new float[]{1080, 0, 4320, 20, 6750, 10};
		float[] hps2 = new float[]{2700, 0, 5940, 20};
		float[] hps3 = new float[]{4320, 0, 9180, 30};

		multiHPBrickGenerator = new InterpolatedRandomEventGenerator().initWithEventCount(3);
		// sizeof of the array over twice the float size is the number of pairs: 3, 2 and 2.
		multiHPBrickGenerator.setInterpolationPointsAndValues(hps1, F.sizeof(hps1)/(F.sizeof("float")*2), 0);
		multiHPBrickGenerator.setInterpolationPointsAndValues(hps2, F.sizeof(hps2)/(F.sizeof("float")*2), 1);
		multiHPBrickGenerator.setInterpolationPointsAndValues(hps3, F.sizeof(hps3)/(F.sizeof("float")*2), 2);
		// Starts at 100, adds each matching active mission's objective detail, then scales by
		// 0.01. Example: a detail of 25 gives 1.25 and a starting speed of -11.25.
		levelMovementSpeedMultiplier = 100;
		if (levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithFasterGrinder) {
			for (Mission m : profile.missionManager.missionsActive) {
				if (m.objectiveType == Enums.MissionObjectiveType.motFinishLevelWithFasterGrinder) {
					levelMovementSpeedMultiplier += m.objectiveDetail;
				}
			}
		}
		levelMovementSpeedMultiplier *= 0.01f;
		setLevelMovementSpeed(-1 * 9 * levelMovementSpeedMultiplier);
		levelMovementSpeedIncreaseTimeLeft = 3;

		topChainBricks = new NSMutableArray<Brick>().initWithCapacity(grinderEmitterCount);
		topBricks = new NSMutableArray<Brick>().initWithCapacity(grinderEmitterCount);
		// 720 marks the first stripe: generateBricks uses the first-stripe scenes while
		// topBrickPosition still equals it.
		topBrickPosition = 720;
		// Rows still to go before the next rail stripe.
		nextRailStripeDistance = 24;
		generateBricks();
		recalculateBricksBelowTopChain();
		// The displayed area starts at the target, so it does not ease in from 0.
		brickAreaBelowTopChain = targetBrickAreaBelowTopChain;

		setLevelSubState(Enums.MineLevelState.mlsInProgress);

		// The stop threshold and its warning band come from profile.giftManager.
		grinderStopBrickArea = profile.giftManager.levelMineGrinderStopBrickArea;
		grinderStopBrickAreaDelta = profile.giftManager.levelMineGrinderStopBrickAreaDelta;
		grinderStopCount = 0;
		grinderStopBricksToDestroy = new NSMutableArray<BreakableBrick>().initWithCapacity(10);
		// Any stop spinner left from an earlier run is removed.
		particleSystem.removeEmitterInst(grinderStopEmitterInst); grinderStopEmitterInst = null;

		// The sounds are created only when missing, so a reload reuses the existing instances.
		if (grinderSoundInst == null) {
			grinderSoundInst = soundInstHandler.newInstanceOfSound(gameData.sounds.soundForKey("LevelInst-Mine-Grinder-InProgress"), Sound.SoundPlayType.ptContinuous, 0, 1);
		}
		if (grinderBreakingSoundInst == null) {
			grinderBreakingSoundInst = soundInstHandler.newInstanceOfSound(gameData.sounds.soundForKey("LevelInst-Mine-Grinder-BreakingBrick"), Sound.SoundPlayType.ptContinuous, 0, 1);
		}

		// This mission restriction gives an endless cannon, which applySideCannonForFireTimes(-1)
		// sets up without its sound.
		if (levelRestriction == Enums.MissionObjectiveType.motFinishLevelWithSideCannon) {
			applySideCannonForFireTimes(-1);
		}
		sideCannonLastPosition = Util.randomFloat() * 880;
		// The mission query's result times 100. A zero result gives a finish depth of 0.
		levelFinishDepth = (int)(profile.missionManager.anyLevelBasedActiveMissionsForSpecialLevel(isSpecial()) * defaultFinishDepthBase());
		// Starts empty. A paddle-brick contact added by postSolve fails the level on the next
		// step.
		paddleCollisionBricks = new NSMutableArray<BreakableBrick>().init();

		wagonsDestroyed = 0;
		grinderStopTimes = 0;
	}
	
	/**
	 * Removes the recognizer and passes the vertex data and level arrays to F.free. The nested
	 * island grids are released inner arrays first.
	 */
	public void dealloc() {
		viewController.view.removeGestureRecognizer(swipeGestureRecognizer);
		F.free(grinderVertexArray.vertexData);
		if (bottomVertexArray != null) {
			F.free(bottomVertexArray.vertexData);
		}
		F.free(backgroundLavaVertexArray.vertexData);
		F.free(grinderEmitterPositions);
		F.free(grinderEmitterDistancesLeft);
		F.free(grinderEmitterAlphas);
		F.free(islandGroups);
		F.free(islandWallSpacings);
		for (int i = 0; i < islandCount; ++i) {
			for (int j = 0; j < islandSizes[i].x; ++j) {
				F.free(islandBricks[i][j]);
			}
			F.free(islandBricks[i]);
		}
		F.free(islandBricks);
		F.free(islandSizes);
		F.free(islandCollectableBrickCounts);
	}
	
	/**
	 * Also clears the crash-report keys for the sub-state and the depth.
	 */
	@Override
	public void destroy() {
		super.destroy();
		// The view outlives the level: its swipes must not reach the level any more
		viewController.view.removeGestureRecognizer(swipeGestureRecognizer);
		FIRCrashlytics.crashlytics().clearCustomValue("level.levelSubState");
		FIRCrashlytics.crashlytics().clearCustomValue("level.depth");
	}
	
	/**
	 * Depth is the offset over 30, floored. Example: -95 gives floor(3.17) = 3.
	 */
	public int depth() {
		return (int)M.floorf((0 - levelOffset) * 0.033333335f);
	}
	
	/**
	 * Also records the sub-state by index into Core.mineLevelStateNames for crash reports. A
	 * failure there is logged only in DEV_MODE and never stops the state change.
	 */
	public void setLevelSubState(Enums.MineLevelState value) {
		this.levelSubState = value;
		
		try {
			FIRCrashlytics.crashlytics().setCustomValueFromArray(Core.mineLevelStateNames, this.levelSubState.value, "level.levelSubState");
	 	} catch (Exception e) {
	 		if(STAppConfig.DEV_MODE){
				D.error(e);
			}
	 	}
	}
	
	/**
	 * On entering a play state (from lsInProgress up to but not including lsFailing) without the
	 * one-time magnet, the grinder target is set to the boost factor. Any other state halts the
	 * grinder with a quake and ends any boost.
	 */
	@Override
	public void setLevelState(Enums.LevelState levelState){
		super.setLevelState(levelState);
		if (levelState().getValue() >= Enums.LevelState.lsInProgress.getValue() && levelState().getValue() < Enums.LevelState.lsFailing.getValue()) {
			if (levelState().getValue() >= Enums.LevelState.lsInProgress.getValue() && !paddle.oneTimeBallMagnet()) {
				// The start sound and fade-in play only when the grinder was idle, so repeated
				// state changes do not replay them.
				if (targetLevelMovementSpeedCoefficient == 0) {
					playSound("LevelInst-Mine-Grinder-Start");
		    		grinderSoundInst.fadeInOver(0.25f, 0, false);
				}
				targetLevelMovementSpeedCoefficient = temporaryLevelMovementSpeedCoefficientIncrement + 1;
			}
		} else {
			// The stop effects play only if the grinder was running.
			if (targetLevelMovementSpeedCoefficient > 0) {
				targetLevelMovementSpeedCoefficient = 0;
				levelQuake.setMaxRadius(5.0f);
    			levelQuake.setTargetMaxRadius(0.0f, 1.0f);
				playSound("LevelInst-Mine-Grinder-Stop");
	    		grinderSoundInst.fadeOutOver(0.25f, 0, false);
			}
			
    		// Ending a boost through applyTemporaryLevelMovementSpeedCoefficientIncrement(0, 0)
    		// also divides its factor out of the target.
    		if (temporaryLevelMovementSpeedCoefficientTimeLeft != 0) {
    			applyTemporaryLevelMovementSpeedCoefficientIncrement(0, 0);
    		}
		}
	}
	
	/**
	 * The old boost factor is divided out and the new one multiplied in, so a target of 0 stays 0.
	 * Example: target 1 and apply(0.5, 4) give an increment of 0.5, a time left of 4.75 and a
	 * target of 1.5. Expiry divides by 1.5 again.
	 */
	public void applyTemporaryLevelMovementSpeedCoefficientIncrement(float increment, float time) {
    	targetLevelMovementSpeedCoefficient /= temporaryLevelMovementSpeedCoefficientIncrement + 1;
    	
    	temporaryLevelMovementSpeedCoefficientIncrement = time > 0 ? increment : 0;
    	temporaryLevelMovementSpeedCoefficientTimeLeft = time > 0 ? time + 0.75f : 0;
    	targetLevelMovementSpeedCoefficient *= temporaryLevelMovementSpeedCoefficientIncrement + 1;
    	refreshTemporaryLevelMovementSpeedCoefficientEmitterInst();
    }
	
	/**
	 * Adds the boost emitter once more than 0.75 is left, and removes it when the time is 0.
	 */
	public void refreshTemporaryLevelMovementSpeedCoefficientEmitterInst() {
    	if (temporaryLevelMovementSpeedCoefficientTimeLeft > 0.75f && grinderEmitterInsts[2] == null) {
    		grinderEmitterInsts[2] = particleSystem.addEmitterInstWithEmitter(scenes.texture.emitterBundlesByName.get("Background").emitters.get(2), 0, Util.FloatPointZeroPool(), true, true);
    	} else if (temporaryLevelMovementSpeedCoefficientTimeLeft == 0 && grinderEmitterInsts[2] != null) {
    		if (grinderEmitterInsts[2] != null) {
    			particleSystem.removeEmitterInst(grinderEmitterInsts[2]);
    		}
    		grinderEmitterInsts[2] = null;
    	}
    };
	
	/**
	 * Also finished once levelFinishDepth has been reached, when it is marked -2.
	 */
	@Override
	public boolean isFinished() {
		return super.isFinished() || levelFinishDepth == -2;
	}

	/**
	 * 200 to 265, assuming F.arc4random() returns a value that is not negative.
	 */
	@Override
	public int getKeyBrickCount() {
		return 200 + (F.arc4random() % 66);
	}
	
	/**
	 * Counts of 120 to 159 and 240 to 319, under the same assumption.
	 */
	@Override
	public FixedPoint getTabletBrickCounts() {
		return Util.FixedPointMakeNew(120 + (F.arc4random() % 40), 240 + (F.arc4random() % 80));
	}
	
	/**
	 * 63 to 116 with the tablet, 70 to 129 without it.
	 */
	@Override
	public int getEnergyDropletBrickCount() {
		return profile.upgrades.isTabletAcquired(Enums.TabletType.ttIncreasedEnergyDropletDropRate) ? (63 + (F.arc4random() % 54)) : (70 + (F.arc4random() % 60));
	}
	
	/**
	 * Balls do not react while the grinder pushes the level during the mlsLevelIsMoving phase.
	 */
	@Override
	public boolean areBallsReactive() {
		return levelState() == Enums.LevelState.lsInProgress || (levelState() == Enums.LevelState.lsInProgressSub && levelSubState != Enums.MineLevelState.mlsLevelIsMoving);
	}
	
	/**
	 * A next ball is allowed while stopped, or in play while the target area is still above the
	 * stop threshold.
	 */
	@Override
	public boolean canTryToAddNextBall() {
		return (levelSubState == Enums.MineLevelState.mlsInProgress && targetBrickAreaBelowTopChain > grinderStopBrickArea) || levelSubState == Enums.MineLevelState.mlsLevelIsStopped;
	}

	//Grinder stop
	public float grinderStopBrickArea;
	/**
	 * Width of the warning band above grinderStopBrickArea. Inside it the lava shows and the area
	 * pie fills.
	 */
	public float grinderStopBrickAreaDelta;
	/**
	 * Stops banked by the player: +1 for each completed mlsLevelIsMoving phase, -1 for each swipe
	 * that stops the grinder.
	 */
	public int grinderStopCount;
	/**
	 * True when starting the moving phase detonated at least one ball, so a new ball must be added
	 * when it ends.
	 */
	public boolean grinderStopAllBallsDetonated;
	/**
	 * Length of the current swipe-triggered stop. The time pie divides the time left by it.
	 */
	public float grinderStopTotalTime;
	public float grinderStopTimeLeft;
	public float grinderStopMainIteration;//0.8s
	public float grinderStopIteration;// 1s/iteration  
	/**
	 * Offset when the moving phase began. The level is eased 405 beyond it.
	 */
	public float grinderStopLevelOffset;
	/**
	 * Speed saved when the moving phase began and put back when it ends.
	 */
	public float grinderStopLevelMovementSpeed;
	public NSMutableArray<BreakableBrick> grinderStopBricksToDestroy;

	public Frame[] grinderStopProgressFrames = new Frame[5];
	public PieProgressVertexData grinderStopProgressVertexData;
	public EmitterInst grinderStopEmitterInst;

	/**
	 * Per-column burn distance and fade alpha. The side emitters come after the
	 * grinderEmitterCount main columns.
	 */
	public float[] grinderEmitterDistancesLeft;
	public float[] grinderEmitterAlphas;
	public int grinderEmitterCount;
	public int grinderSideEmitterCount;
	/**
	 * Slots 0 and 1 are the grinder spark emitters drawn at each column. Slot 2 is the boost
	 * emitter, which exists only while a boost is running.
	 */
	public EmitterInst[] grinderEmitterInsts = new EmitterInst[3];
	public FloatPoint[] grinderEmitterPositions;
	/**
	 * Scene indices into scenes for each stripe kind.
	 */
	public NSMutableArray<NSNumber> stripeScenes, firstStripeScenes, railStripeScenes;
	public NSMutableArray<Scene> islandScenes;
	public int[] islandGroups;
	public FixedPoint[] islandWallSpacings;
	public FixedPoint[] islandSizes;
	public int[][][] islandBricks;	//+ for base bricks, - for other objects
	public FixedPoint[] islandCollectableBrickCounts;
	/**
	 * The stripe and island generators interpolate their probabilities by distance down the level.
	 * multiHPBrickGenerator gives the percentage of each hit-point type.
	 */
	public InterpolatedRandomEventGenerator stripeSceneGenerator;
	public RandomEventGenerator railStripeSceneGenerator;
	public InterpolatedRandomEventGenerator multiHPBrickGenerator;
	public InterpolatedRandomEventGenerator islandSceneGenerator;
	public NSArray<SceneObjectTemplate> nonConnectingBottomBrickTemplates;
	public NSArray<SceneObjectTemplate> nonConnectingTopBrickTemplates;
	public int islandCount;
	public int islandGroupCount;
	/**
	 * Top-row bricks of the newest stripe. The next stripe's bottom row links to them.
	 */
	public NSMutableArray<Brick> topBricks;
	/**
	 * Y of the top edge of the highest stripe generated. It falls by each new stripe's height.
	 */
	public float topBrickPosition;
	/**
	 * Rows left until a rail stripe is used. It is counted down by each stripe's height and raised
	 * by 24 after each rail stripe.
	 */
	public int nextRailStripeDistance;
	/**
	 * Foreground reactive bricks currently in the band 45 to 135 above levelOffset.
	 */
	public NSMutableArray<Brick> topChainBricks;
	/**
	 * Whole foreground bricks below the chain band.
	 */
	public int bricksBelowTopChain;
	public float brickAreaBelowTopChain;
	/**
	 * The whole-brick count plus each chain brick's fraction of a row. brickAreaBelowTopChain
	 * eases toward it.
	 */
	public float targetBrickAreaBelowTopChain;
	/**
	 * Last progress drawn into the area pie. -1 forces the next redraw.
	 */
	public float prevBrickAreaBelowTopChainProgress;
	public Fixture topChainFixture;
	/**
	 * Speed scale set by preLoad from missions. The speed ramp and the rates derived from speed
	 * are all multiplied by it.
	 */
	public float levelMovementSpeedMultiplier;
	/**
	 * Time until the next speed increase. 3 is added each time it runs out.
	 */
	public float levelMovementSpeedIncreaseTimeLeft;
	/**
	 * Current boost factor minus 1. The target coefficient is multiplied by this plus 1.
	 */
	public float temporaryLevelMovementSpeedCoefficientIncrement;
	public float temporaryLevelMovementSpeedCoefficientTimeLeft;
	
	public UIContinuousSwipeGestureRecognizer swipeGestureRecognizer;
	
	/**
	 * Offset of the top body used by the base level.
	 */
	@Override
	public float getTopBodyOffset() {
		return -2160;
	}
	
	/**
	 * Offset of the top body's collidable part used by the base level.
	 */
	@Override
	public float getCollidableTopBodyOffset() {
		return 90;
	}
	
	/**
	 * Each chain brick adds how far it has entered the band, in rows. Example: a brick 90 above
	 * levelOffset adds (90 - 45)/90 = 0.5.
	 */
	public void calculateBricksBelowTopChain() {
		targetBrickAreaBelowTopChain = bricksBelowTopChain;
		for (Brick brick : topChainBricks) {
			targetBrickAreaBelowTopChain += (brick.position(_position).y - 45 - levelOffset) / 90;
		}
	}
	
	/**
	 * Counts every foreground reactive brick from scratch into whole bricks or the chain band. It
	 * appends to topChainBricks without clearing the list first.
	 */
	public void recalculateBricksBelowTopChain() {
		bricksBelowTopChain = 0;
		for (GameObject obj : gameObjects) {
			if (obj instanceof Brick && obj.isReactive()) {
				Brick b = (Brick) obj;
				if (b.objectTemplate.layer <= 0) {
					float y = b.position(recalculateBricksBelowTopChain_tmp1FP).y;
					if (y - levelOffset >= 135) {
						bricksBelowTopChain += 1;
					} else if (y - levelOffset >= 45) {
						topChainBricks.addObject(b);
					}
				}
			}
		}
		
		calculateBricksBelowTopChain();
	}

	/**
	 * Adds the depth not yet passed on in steps of 5. Example: an offset of -200 gives depth 6,
	 * the steps counted 5, so 1 is added.
	 */
	@Override
	public void finish() {
		super.finish();
		int depthNotAccumulated = depth() - (int)(M.floorf(-levelOffset * 0.033333335f / 5) * 5);
		if (depthNotAccumulated != 0) {
			profile.missionManager.mineDepthAccumulated(depthNotAccumulated);
		}
	}

	/**
	 * When a ball is regained, the grinder halts with a quake, the stop sound and a fade-out, but
	 * only if it was running.
	 */
	@Override
	public void ballRegaining(Ball ball) {
		super.ballRegaining(ball);
		if (targetLevelMovementSpeedCoefficient > 0) {
			targetLevelMovementSpeedCoefficient = 0;
			levelQuake.setMaxRadius(5.0f);
			levelQuake.setTargetMaxRadius(0.0f, 1.0f);
			playSound("LevelInst-Mine-Grinder-Stop");
			grinderSoundInst.fadeOutOver(0.25f, 0, false);
		}
	}

	/**
	 * Uses the same band limits as recalculateBricksBelowTopChain to take the brick out of the
	 * right count. It then unlinks the brick from its neighbours so linked bricks no longer point
	 * to it.
	 */
	public void processDestroyedBrick(Brick brick) {
		float y = brick.position(P.FP.next()).y;
		if (brick.objectTemplate.layer <= 0) {
			if (y - levelOffset >= 135) {
				bricksBelowTopChain--;
				targetBrickAreaBelowTopChain -= 1;
			} else if (y - levelOffset >= 45) {
				topChainBricks.removeObject(brick);
				targetBrickAreaBelowTopChain -= (y - 45 - levelOffset) / 90;
			}
		}
		topBricks.removeObject(brick);
		for (SceneObject neighbour : brick.allObjectNeighbours()) {
			neighbour.allObjectNeighbours().removeObject(brick);
		}
		brick.allObjectNeighbours().removeAllObjects();
	}

	@Override
	public void brickDestroyed(BreakableBrick brick, Enums.DamageType type) {
		super.brickDestroyed(brick, type);
		processDestroyedBrick(brick);
	}

	//-1 fires endlessly
	public void applySideCannonForFireTimes(int fireTimes) {
		// Only finite grants play the sound.
		if (fireTimes != -1) {
			playSound("LevelInst-MineSideCannon-Apply");
		}
		// Once the cannon is endless (-1), further grants are ignored, as is a grant of 0. A
		// cannon that was off gets a fresh starting position.
		if (sideCannonFireTimesLeft != -1 && fireTimes != 0) {
			if (sideCannonFireTimesLeft == 0) {
				sideCannonLastPosition = Util.randomFloat() * 880;
			}
			if (fireTimes == -1) {
				sideCannonFireTimesLeft = -1;
				sideCannonFireSpeed = 0.3f;
			} else {
				sideCannonFireTimesLeft = M.MAX(sideCannonFireTimesLeft, fireTimes);
				// A finite grant keeps the larger remaining count. Its speed grows with depth:
				// depth 10 gives (4 + 0.6)*0.5 = 2.3 shots per unit, up to 100.3 at depth 500.
				sideCannonFireSpeed = (M.MIN(depth(), 500) * 0.4f + 0.6f) * 0.5f;
			}
		}
	}

	public void removeSideCannon() {
		// An endless cannon (-1) is kept.
		if (sideCannonFireTimesLeft >= 0) {
			sideCannonFireTimesLeft = 0;
			sideCannonIteration = 0;
		}
	}

	/**
	 * Releasing balls held by the one-time magnet restarts the grinder that setLevelState left
	 * idle, except during a swipe stop.
	 */
	@Override
	public boolean releaseAllBallsFromPaddleByTap() {
		if (!(levelState() == Enums.LevelState.lsInProgressSub && levelSubState == Enums.MineLevelState.mlsLevelIsStopped) && paddle.oneTimeBallMagnet()) {
			targetLevelMovementSpeedCoefficient = temporaryLevelMovementSpeedCoefficientIncrement + 1;
			playSound("LevelInst-Mine-Grinder-Start");
			grinderSoundInst.fadeInOver(0.25f, 0, false);
		}
		return super.releaseAllBallsFromPaddleByTap();
	}

	/**
	 * A full reset also ends any speed boost and any finite side cannon.
	 */
	@Override
	public void removeAllPowerUpsAndEffects(boolean all) {
		super.removeAllPowerUpsAndEffects(all);
		if (all) {
			if (temporaryLevelMovementSpeedCoefficientTimeLeft != 0) {
				applyTemporaryLevelMovementSpeedCoefficientIncrement(0, 0);
			}
			removeSideCannon();
		}
	}

	/**
	 * Fails the level: the paddle is destroyed, ball streaks end, the grinder halts, and the
	 * iteration speed drops to 0.25 over 4.
	 */
	public void destroyPaddle() {
		paddle.levelFailureDestroy();
		for (Ball ball : balls) {
			ball.endStreak();
		}
		setLevelState(Enums.LevelState.lsFailedWaiting);
		setLevelMovementSpeedCoefficient(0);
		applyIterationSpeed(0.25f, 4.0f, 0);
	}

	/**
	 * The top chain is one-way: a ball contact with positive vertical velocity is disabled. A
	 * paddle-brick contact is disabled when the brick's collision handler returns false.
	 */
	@Override
	public void preSolve(Contact contact, Fixture fixtureA, Fixture fixtureB) {
		super.preSolve(contact, fixtureA, fixtureB);
		Object objectA = Box2DEx.getBodyObject(fixtureA.getBody());
		Object objectB = Box2DEx.getBodyObject(fixtureB.getBody());
		if (objectA instanceof Ball && objectB == this && fixtureB == topChainFixture) {
			if (((Ball) objectA).verticalVelocity() > 0) {
				contact.setEnabled(false);
			}
		} else if (objectA instanceof Paddle && objectB instanceof Brick && !((Brick) objectB).collision((Paddle) objectA, contact)) {
			contact.setEnabled(false);
		}
	}

	/**
	 * A ball hitting the top chain gets the brick-link bounce. Each reactive brick touching the
	 * paddle is recorded once, and iterateLevelByDelta then fails the level.
	 */
	@Override
	public void postSolve(WorldManifold manifold, Fixture fixtureA, Fixture fixtureB, Vector2 impulse) {
		super.postSolve(manifold, fixtureA, fixtureB, impulse);
		Object objectA = Box2DEx.getBodyObject(fixtureA.getBody());
		Object objectB = Box2DEx.getBodyObject(fixtureB.getBody());
		if (objectA instanceof Ball && objectB == this && fixtureB == topChainFixture) {
			((Ball) objectA).applyBrickLinkCollision(null, manifold);
		} else if (objectA instanceof Paddle && objectB instanceof Brick && ((Brick) objectB).isReactive() && !paddleCollisionBricks.containsObject(objectB)) {
			paddleCollisionBricks.addObject((BreakableBrick) objectB);
		}
	}
	
	/**
	 * Takes the level through setParam. It matches reactive breakable bricks more than 630 below
	 * levelOffset, which become the lightning targets of a moving phase.
	 */
	static NSPredicate predicateCheckBrickAreaBelowTopChain = NSPredicate.predicateWithBlock(new PredicateFilter<GameObject>() {
		@Override
		public boolean check(GameObject obj, Object ref) {
			return obj instanceof BreakableBrick && obj.isReactive() && ((BreakableBrick)obj).position(P.FP.next()).y - ((MineLevelInst)ref).levelOffset > 630;
		}
	});
	
	static FloatPoint checkBrickAreaBelowTopChain_tmp1FP = new FloatPoint();
	/**
	 * Returns true when the target area is at or below the threshold. Only outside
	 * mlsLevelIsMoving does it also release and detonate balls, clear effects, queue the bricks to
	 * destroy, stop power-up drops, save the speed and switch sub-state. The time and target
	 * offset are reset in both cases.
	 */
	public boolean checkBrickAreaBelowTopChain() {
		if (targetBrickAreaBelowTopChain <= grinderStopBrickArea) {
			if (!(levelState() == Enums.LevelState.lsInProgressSub && levelSubState == Enums.MineLevelState.mlsLevelIsMoving)) {
				paddle.setOneTimeBallMagnet(false);
	    		releaseAllBallsFromPaddle();
	    		removeAllPowerUpsAndEffects(true);
	    		// Records whether any ball was detonated, so the end of the phase knows to add a
	    		// new one.
	    		grinderStopAllBallsDetonated = (detonateAllBallsToCollectablesImmediately(false) > 0);
    			grinderStopBricksToDestroy.addObjectsFromArray(gameObjects.filteredArrayUsingPredicate(predicateCheckBrickAreaBelowTopChain.setParam(this)),
    				new ExtendedRunnable<BreakableBrick>() {
    					@Override
    					public BreakableBrick convert(Object obj) {return (BreakableBrick) obj;}
    				});
    			for (PickableObjectFactory gen : pickableObjectFactories.allValues()) {
    				gen.powerUpGenerationDisabled = true;
    			}
	    		setLevelState(Enums.LevelState.lsInProgressSub);
    			setLevelSubState(Enums.MineLevelState.mlsLevelIsMoving);
    			
    			backgroundLavaGlowUpIteration = 0;
        		grinderStopLevelMovementSpeed = levelMovementSpeed();
			} 
			// 0.25 per queued brick plus 4. Example: 4 bricks give 5.0.
			grinderStopTimeLeft = grinderStopBricksToDestroy.count()*0.25f + 4;
			grinderStopLevelOffset = levelOffset;
			return true;
 		}
		return false;
	}
	
	/**
	 * The pie fills as the area drops through the band. Example: threshold 27, band 27 and area
	 * 40.5 give 1 - 0.5 = 0.5.
	 */
	public void updateGrinderStopProgressVertexDataForBrickArea() {
		float progress = 1 - Util.ensureRange((brickAreaBelowTopChain - grinderStopBrickArea) / grinderStopBrickAreaDelta, 0, 1);
		if (progress != prevBrickAreaBelowTopChainProgress) {
			grinderStopProgressVertexData.updateToProgress(progress, grinderStopProgressFrames[1]);
			prevBrickAreaBelowTopChainProgress = progress;
		}
	}
	
	/**
	 * Drains the time pie from 1 to 0 over the stop.
	 */
	public void updateGrinderStopProgressVertexDataForStopTimeLeft() {
		grinderStopProgressVertexData.updateToProgress(grinderStopTimeLeft/ grinderStopTotalTime, grinderStopProgressFrames[2]);
	}
	
	/**
	 * The new brick takes the old one's place at the same index, so grid indices in generateBricks
	 * stay valid. The new brick also inherits every neighbour link in both directions.
	 */
	public void replaceBrickAtIndex(int index, SceneObjectTemplate t) {
		Brick oldBrick = (Brick)gameObjects.get(index);
		Brick newBrick = (Brick)scenes.factory.sceneObjectWithTemplate(t, this);
		newBrick.setOriginalPosition(oldBrick.position(P.FP.next()));
		newBrick.postLoad();
		for (SceneObject otherBrick : oldBrick.allObjectNeighbours()) {
			otherBrick.allObjectNeighbours().removeObject(oldBrick);
			otherBrick.allObjectNeighbours().addObject(newBrick);
			newBrick.allObjectNeighbours().addObject(otherBrick);
		}
		oldBrick.destroy();
		gameObjects.replaceObjectAtIndex(index, newBrick);
	}
	
	/**
	 * Adds stripes until the top of the generated area is above the view. Each stripe's objects go
	 * to the front of gameObjects, and its bottom row is linked to the previous stripe's top row.
	 * Islands and hit-point variants are then swapped into a 12-column grid of base bricks,
	 * magnets are ringed with collectables, and a rail stripe adds a train.
	 */
	public void generateBricks() {
		final float topMargin = 45f;

		// Loops while topBrickPosition is still at or below 135 above the visible top.
		while (topBrickPosition >= levelOffset - worldOffset.y - 135) {
			Scene scene;
			// At 720 no stripe exists yet, so a first-stripe scene is used.
			if (topBrickPosition == 720) {
				scene = scenes.rawSceneAtIndex(firstStripeScenes.randomObject().intValue());
			} else {
				// While rows remain before the next rail stripe, a normal stripe is drawn at the
				// current distance. The chosen scene's probability is then zeroed after the
				// restore.
				if (nextRailStripeDistance > 0) {
					stripeSceneGenerator.setGenerationInterpolationValuesAtPoint(720 - topBrickPosition);
					int eventIndex = stripeSceneGenerator.randomEvent();
					scene = scenes.rawSceneAtIndex(stripeScenes.get(eventIndex).intValue());
					stripeSceneGenerator.restoreAllProbabilities();
					stripeSceneGenerator.overrideProbability(0, eventIndex);
				} else {
					int eventIndex = railStripeSceneGenerator.randomEvent();
					scene = scenes.rawSceneAtIndex(railStripeScenes.get(eventIndex).intValue());
					railStripeSceneGenerator.restoreAllProbabilities();
					railStripeSceneGenerator.overrideProbability(0, eventIndex);
				}
			}
			
			// A box the width of the field and the height of the stripe, centred just above the
			// current top, at the 0.005 scale.
			PolygonShape shape = new PolygonShape();
			shape.setAsBox(2.7f, scene.size.y * 0.5f * 0.005f);
			Transform transform = new Transform(new Vector2(2.7f, (topBrickPosition - scene.size.y * 0.5f - 5) * 0.005f), 0);
			
			//Remove objects whose bodies are overlapping with top of the newly generated stripe
			NSMutableArray objectsToRemove = getGameObjectsOfClassoverlappingWithShape(P.getNSMA_GO_tmp1(), Collectable.class, null, shape, transform, null);
			gameObjects.removeObjectsInArray(objectsToRemove);
			
			int objectCount = scene.objects.count();
			// One row fewer for the very first stripe. Otherwise the grid's last row stands for
			// the previous stripe's top row, which the linking loop fills.
			int stripeHeight = (int)(scene.size.y / 90 - (gameObjects.count() != 0 ? 0 : 1));
			int[][] bricks = new int[12][stripeHeight];
			float[] collectableFrequencies = new float[]{0,0};
			NSMutableArray<CollectableMagnet> collectableMagnets = new NSMutableArray<CollectableMagnet>().initWithCapacity(1);
			
			railStripeSceneGenerator.restoreAllProbabilities();
			// The top moves up before placement, so every y below is measured from the new
			// stripe's top.
			topBrickPosition -= scene.size.y;
			
			for (int i = 0; i < 12; ++i) {
				for (int j = 0; j < stripeHeight; ++j) {
					bricks[i][j] = 0;
				}
			}
			
			//Add side bricks
			if (viewSize.width > 1080) {
				// Side bricks at 540 plus or minus 609, which is x 1149 and -69. A rail stripe
				// gets them only on rows 0 and 3, with wagon-edge overlays, plus a rail overlay at
				// plus or minus 630 on row 1.
				for (int j = (int)(scene.size.y / 90) - 1; j >= 0; --j) {
					if (nextRailStripeDistance > 0 || j == 0 || j == 3) {
						for (int i = 1; i >= -1; i-=2) {
							BreakableBrick brick = (BreakableBrick)scenes.factory.sceneObjectWithTemplate(baseBrickTemplates[0], this);
							if (nextRailStripeDistance <= 0) {
								brick.overlayFrame = scenes.texture.frameGroupsByName.get(j==0 ? "Overlay-Brick-WagonEdge-B" : "Overlay-Brick-WagonEdge-T").frames.get(F.arc4random() % 3);
							}
							brick.setOriginalPosition(Util.FloatPointMake(P.FP.next(), 540 + i*609, topBrickPosition + 45 + j*90));
							brick.postLoad();
							sideGameObjects.insertObject(brick, 0);
						}
					} else if (nextRailStripeDistance <= 0 && j == 1) {
						for (int i = 1; i >= -1; i-=2) {
							SceneObject obj = scenes.factory.sceneObjectWithTemplate(scenes.objectTemplates.get("Overlay-Rail"), this);
							obj.setOriginalPosition(Util.FloatPointMake(P.FP.next(), 540 + i*630, topBrickPosition + 180));
							obj.postLoad();
							sideGameObjects.insertObject((GameObject) obj, 0);
						}
					}
				}
			}
			
			//Add bricks and collectables
			for (int i = objectCount-1; i >= 0; --i) {
				// Walking the scene backwards and inserting at index 0 leaves scene object i at
				// gameObjects index i. The grid and the neighbour indices below rely on this.
				SceneObject sceneObject = scene.objects.get(i);
				SceneObject newObject = scenes.factory.sceneObjectWithTemplate(sceneObject.objectTemplate, this);
				boolean isBrick = sceneObject instanceof Brick;
				String oName = newObject.objectTemplate.name;
				FloatPoint position = sceneObject.originalPosition(P.FP.next());
				if (isBrick) {
					// Row 0 is skipped by the y > 45 test, so grid row k is scene row k + 1. Base
					// bricks are stored as i + 1 and other bricks as -i - 1.
					if (position.y > topMargin) bricks[(int)(position.x / 90)][(int)(position.y / 90) - 1] = oName.startsWith(baseBrickTemplates[0].name) ? i + 1 : -i - 1;
					if (nextRailStripeDistance <= 0 && oName.startsWith(baseBrickTemplates[0].name)) {
						((BreakableBrick)newObject).overlayFrame = scenes.texture.frameGroupsByName.get((int)(position.y / 90) == 0 ? "Overlay-Brick-WagonEdge-B" : "Overlay-Brick-WagonEdge-T").frames.get(F.arc4random() % 3);
					}
					// Counts the collectable bricks of types 1 and 2 already in this scene.
					if (sceneObject.objectTemplate.properties.intForKey("Brick-CollectableType") > 0) {
						++collectableFrequencies[sceneObject.objectTemplate.properties.intForKey("Brick-CollectableType")-1];
					}
				}
				// The object copies the scene object's settings, then gets its position moved by
				// the stripe's top.
				newObject.copyFrom(sceneObject);
				position.y += topBrickPosition;
				newObject.setOriginalPosition(position); 
				// One in 12 of the matching 34-character names gets a web overlay. charAt(25) is
				// the character right after "H" in the name, and it picks the overlay group.
				if (isBrick && oName.length() == 34 && oName.startsWith("Brick-Simple1HP-090x090-H") && oName.endsWith("-C2-Gray") && F.arc4random() % 12 == 0) {
					((BreakableBrick)newObject).overlayFrame = scenes.texture.frameGroupsByName.get(String.format(Locale.US, "%s%c","Overlay-Brick-Web-H", oName.charAt(25)))
							.frames
							.get(0);
				} else if (newObject instanceof CollectableMagnet) {
					collectableMagnets.addObject((CollectableMagnet)newObject);
				}
				newObject.postLoad();
				gameObjects.insertObject((GameObject) newObject, 0);
			}
			
			//Add neighbours
			for (int i = 0; i < objectCount; ++i) {
				// Copies the scene's neighbour links. This works because indices here equal scene
				// indices.
				SceneObject sceneObject = scene.objects.get(i);
				SceneObject gameObject = (SceneObject)gameObjects.get(i);
				FloatPoint position = gameObject.originalPosition(P.FP.next());
				for (int n = 0; n < sceneObject.allObjectNeighbours().count(); ++n) {
					gameObject.allObjectNeighbours().addObject(((SceneObject)gameObjects.get(sceneObject.allObjectNeighbourIndices[n])));
				}
				// Links a bottom-row brick to the previous stripe's top brick in the same column,
				// unless either template is marked non-connecting. The grid's extra last row
				// records that brick's gameObjects index.
				if (gameObject instanceof Brick && position.y == topBrickPosition + scene.size.y - topMargin && !nonConnectingBottomBrickTemplates.containsObject(gameObject.objectTemplate)) {
					for (SceneObject brick : topBricks) {
						if (brick.originalPosition(P.FP.next()).x == position.x && !nonConnectingTopBrickTemplates.containsObject(brick.objectTemplate)) {
							int index = gameObjects.indexOfObject((GameObject) brick);
							brick.allObjectNeighbours().addObject(gameObject);
							gameObject.allObjectNeighbours().addObject(brick);
							bricks[(int)(position.x / 90)][stripeHeight - 1] = brick.objectTemplate.name.startsWith(baseBrickTemplates[0].name) ? index + 1 : -index - 1;
						}
					}
				}
			}
			
			//Update top bricks
			topBricks.removeAllObjects();
			// The new top row becomes topBricks for the next stripe.
			for (int i = 0; i < objectCount; ++i) {
				SceneObject sceneObject = (SceneObject)gameObjects.get(i);
				if (sceneObject instanceof Brick && sceneObject.originalPosition(P.FP.next()).y == topBrickPosition + topMargin) {
					topBricks.addObject((Brick) sceneObject);
				}
			}
			
			//Process random brick generators and counter
			FloatPoint levelOffsetLimits = P.floatPointPWP.next(720 - (topBrickPosition +scene.size.y), 720 - topBrickPosition);
			// levelOffsetLimits is the distance range this stripe covers, from 720 minus its
			// bottom to 720 minus its top. Islands and hit-point types interpolate over it in 90
			// steps.
			float[] totalFrequencyWithIsland = new float[]{0,0};
			NSMutableDictionary<String,NSNumber> relicCrystalFrequencies = new NSMutableDictionary<String,NSNumber>(3);
			// Islands whose probability points give a value in this range have their probability
			// raised by it, and the others are zeroed. Expected collectable bricks are summed from
			// those probabilities, and crystal suffix weights are collected for the magnets and
			// the train.
			for (int i = 0; i < islandCount; ++i) {
				float v = islandSceneGenerator.interpolationValueInRange(levelOffsetLimits, 90, i);
				if (v > 0) {
					islandSceneGenerator.incrementProbability(v, i);
				} else {
					islandSceneGenerator.setProbability(0, i);
				}
				if (islandCollectableBrickCounts[i] != null && islandCollectableBrickCounts[i].x > 0) {
					totalFrequencyWithIsland[0] += islandCollectableBrickCounts[i].x*islandSceneGenerator.probabilityForEvent(i);
				} else if (islandCollectableBrickCounts[i] != null && islandCollectableBrickCounts[i].y > 0) {
					totalFrequencyWithIsland[1] += islandCollectableBrickCounts[i].y*islandSceneGenerator.probabilityForEvent(i);
					if (v != 0) {
						String relicCrystalSuffix = islandScenes.get(i).properties.stringForKey("Level-IslandCollectableBrickSuffix");
						if (relicCrystalSuffix != null) {
							if (relicCrystalFrequencies.objectForKey(relicCrystalSuffix) != null) {
								v += relicCrystalFrequencies.objectForKey(relicCrystalSuffix).floatValue();
							}
							relicCrystalFrequencies.setObject(NSNumber.numberWithFloat(v), relicCrystalSuffix);
						}
					}
				}
				
			}
			// The more collectable bricks the scene already has, the lower the island weight.
			// Example: 2 in the scene against 4 expected gives 1 - 0.5 = 0.5.
			collectableFrequencies[0] = 1 - M.MIN(collectableFrequencies[0] / totalFrequencyWithIsland[0], 1);
			collectableFrequencies[1] = 1 - M.MIN(collectableFrequencies[1] / totalFrequencyWithIsland[1], 1);
			
			islandSceneGenerator.restoreAllProbabilities();
			for (int i = 0; i < islandCount; ++i) {
				if (islandCollectableBrickCounts[i] != null && islandCollectableBrickCounts[i].x > 0) {
					islandSceneGenerator.multiplyProbability(collectableFrequencies[0], i);
				} else if (islandCollectableBrickCounts[i] != null && islandCollectableBrickCounts[i].y > 0) {
					islandSceneGenerator.multiplyProbability(collectableFrequencies[1], i);
				}
				// Islands taller than the stripe cannot fit, so they are never drawn.
				if (islandSizes[i].y > stripeHeight) {
					islandSceneGenerator.overrideProbability(0, i);
				}
			}
			
			//Add islands
			int islandsToAdd = (int)M.roundf(islandSceneGenerator.sumProbability * objectCount / 100);
			// islandsToAdd comes from the summed probability times the object count over 100.
			// Example: a sum of 5 and 60 objects give 3. The two availability grids track free
			// cells per group and per island.
			boolean islandsAvailable[][][] = new boolean[islandGroupCount][12][stripeHeight];
			boolean islandAvailable[][][] = new boolean[islandCount][12][stripeHeight];
			
			for (int i = 0; i < islandGroupCount; ++i) {
				for (int j = 0; j < 12; ++j) {
					for (int k = 0; k < stripeHeight; ++k) {
						islandsAvailable[i][j][k] = true;
					}
				}
			}
			for (int i = 0; i < islandCount; ++i) {
				int w = islandSizes[i].x;
				int h = islandSizes[i].y;
				for (int j = 0; j < 12; ++j) {
					for (int k = 0; k < stripeHeight; ++k) {
						// Respects the island's wall spacing and the stripe height. A taller
						// island may not start in grid row 0.
						islandAvailable[i][j][k] = j >= islandWallSpacings[i].x && j <= 12 - islandWallSpacings[i].y - w && k <= stripeHeight - h && (h == 1 || k > 0);
					}
				}
			}
			
			// Draws islands until the quota is met or no probability is left. An island with no
			// room is zeroed and another is drawn.
			while (islandsToAdd-- != 0 && islandSceneGenerator.sumProbability != 0) {
				boolean placed = false;
				do {
					int index = islandSceneGenerator.randomEvent();
					int w = islandSizes[index].x;
					int h = islandSizes[index].y;
					int maxX = 12 - w;
					int maxY = stripeHeight - h;
					FixedPoint[] available = new FixedPoint[(maxX + 1) * (maxY + 1)];
					int availableCount = 0;
					for (int x = 0; x <= maxX; ++x) {
						for (int y = 0; y <= maxY; ++y) {
							if (islandsAvailable[islandGroups[index]][x][y] && islandAvailable[index][x][y]) {
								int j;
								for (j = 0; j < w; ++j) {
									int k;
									for (k = 0; k < h; ++k) {
										// Every non-empty island cell must land on a base brick,
										// meaning a positive grid value.
										if (islandBricks[index][j][k] != 0 && bricks[x + j][y + k] <= 0) {
											break;
										}
									}
									if (k < h) break;
								}
								if (j == w) {
									available[availableCount++] = Util.FixedPointMakeNew(x, y);
								}
							}
						}
					}
					if (availableCount != 0) {
						Scene islandScene = islandScenes.get(index);
						// A random free offset is chosen, and each island cell replaces the base
						// brick under it.
						FixedPoint offset = available[F.arc4random() % availableCount];
						for (int j = 0; j < w; ++j) {
							for (int k = 0; k < h; ++k) {
								if (islandBricks[index][j][k] != 0) {
									SceneObjectTemplate t = islandScene.objects.get(M.abs(islandBricks[index][j][k]) - 1).objectTemplate;
									replaceBrickAtIndex(bricks[offset.x + j][offset.y + k] - 1, t);
									// Cells that are not base bricks are negated, so hit-point
									// filling and later islands skip them.
									if (!t.name.startsWith((baseBrickTemplates[0].name))) {
										bricks[offset.x + j][offset.y + k] *= -1;
									}
								}
							}
						}
						//Block nearby
						int gapW = w*3/2;
						// Blocks 1.5 times the island size around the offset for its group and for
						// itself. Example: width 2 gives 3 columns on each side, clipped to the
						// grid.
						int gapH = h*3/2;
						for (int x = M.MAX(offset.x - gapW, 0); x <= M.MIN(offset.x + gapW, 11); ++x) {
							for (int y = M.MAX(offset.y - gapH, 0); y <= M.MIN(offset.y + gapH, stripeHeight - 1); ++y) {
								islandsAvailable[islandGroups[index]][x][y] = false;
								islandAvailable[index][x][y] = false;
							}
						}
						// Lowers this island's probability by 1 after each placement.
						islandSceneGenerator.incrementProbability(-1, index);
						placed = true;
					} else {
						islandSceneGenerator.setProbability(0, index);
					}
				} while (!placed && islandSceneGenerator.sumProbability != 0);
			}
			
			
			//Fill remaining with randomly distributed hp bricks
			int[] hps = new int[objectCount];
			// A pool of hit-point types sized by the three percentages, with the rest left at 0.
			// Example: 50 objects at 10% and 4% give five 1s and two 2s.
			int i = 0;
			for (int hpType = 0; hpType < 3; ++hpType) {
				for (int x = (int)M.roundf(multiHPBrickGenerator.interpolationValueInRange(levelOffsetLimits, 90, hpType)*objectCount/100); x > 0; --x) {
					hps[i++] = hpType + 1;
				}
			}
			while (i < objectCount) {
				hps[i++] = 0;
			}
			
			for (int j = 0; j < 12; ++j) {
				for (int k = 0; k < stripeHeight; ++k) {
					if (bricks[j][k] > 0) {
						// Each remaining base brick draws from the pool without replacement: the
						// last entry fills the slot used.
						int index = F.arc4random() % i;
						int hp = hps[index];
						if (hp > 0) {
							replaceBrickAtIndex(bricks[j][k]-1, baseBrickTemplates[hp]);
						}
						hps[index] = hps[--i];
					}
				}
			}
			
			//Add relics, crystals and gold around collectable magnets
			if (collectableMagnets.count() != 0) {
				// Collectables ring each magnet: one or two relics at the centre or at radius 10,
				// then crystals at +27.5, then gold at +20 more.
				NSArray relicTemplates = scenes.objectTemplates.allValues().filteredArrayUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter<SceneObjectTemplate>() {
					@Override
					public boolean check(SceneObjectTemplate object, Object context) {
						return object.name.startsWith("Collectable-Relic-");
					}
				}));
				RandomEventGenerator r = new RandomEventGenerator<>().initWithEventObjectsAndProbabilities(relicCrystalFrequencies);
				SceneObjectTemplate t1 = scenes.objectTemplates.get("Collectable-Gold");
				for (CollectableMagnet magnet : collectableMagnets) {
					FloatPoint p = magnet.position(P.FP.next());
					float v = Util.randomFloatOpen();
					// Gives 2 relics when the draw mod 4 is 3, otherwise 1.
					int rc = F.arc4random() % 4 / 3 + 1;
					float radius = rc == 2 ? 10 : 0;
					for (int s = 0; s < rc; ++s) {
						gameObjects.addObject((GameObject) new RelicCollectable().initOnTheFlyAt(Util.FloatPointMakePolarCentered(P.FP.next(), p, radius, (s/(float)(rc) + v)*6.2831855f), (SceneObjectTemplate) relicTemplates.randomObject(), this, "LVL(CollectableMagnet)"));
					}
					radius += 27.5f;
					v = Util.randomFloatOpen();
					// About one crystal per 20 of circumference, each at an even angle with a
					// random start. Radius 27.5 gives trunc(8.6) = 8, and 37.5 gives 11.
					int crystalCount = (int)M.truncf(radius*6.2831855f/20);
					for (int s = 0; s < crystalCount; ++s) {
						gameObjects.addObject((GameObject) new CrystalCollectable().initOnTheFlyAt(Util.FloatPointMakePolarCentered(P.FP.next(), p, radius, (s/(float)(crystalCount) + v)*6.2831855f), 
								scenes.objectTemplates.get(String.format("Collectable-Crystal-%s" , r.randomObject())), this, "LVL(CollectableMagnet)"));
					}
					radius += 20;
					v = Util.randomFloatOpen();
					// Gold uses the same spacing: radius 47.5 gives 14 and 57.5 gives 18.
					int goldCount = (int)M.truncf(radius*6.2831855f/20);
					for (int s = 0; s < goldCount; ++s) {
						gameObjects.addObject((GameObject) new GoldCollectable().initOnTheFlyAt(Util.FloatPointMakePolarCentered(P.FP.next(), p, radius, (s/(float)(goldCount) + v)*6.2831855f), 
								t1, this, "LVL(CollectableMagnet)"));
					}
				}
			}
			
			// A rail stripe gets a train at row 2 (y + 180) on a random side. It has 3 wagons plus
			// the upgrade value, and crystals follow the stripe's suffix weights. The next rail
			// stripe is then 24 rows away.
			if (nextRailStripeDistance <= 0) {
				createdVirtualGameObjects.addObject(new MineTrain().initAt(P.FloatPointMake_P_N(Util.randomFloatSign(), topBrickPosition + 180),
					profile.upgrades.currentValueOfUpgrade(Enums.UpgradeType.utGeneralExtraMineWagons) + 3, 
					new RandomEventGenerator().initWithEventObjectsAndProbabilities(relicCrystalFrequencies), this));
				nextRailStripeDistance += 24;
			}
			// Every stripe counts its rows off the rail distance.
			nextRailStripeDistance -= stripeHeight;
		}
	}
	
	/**
	 * Reads fields in exactly the order saveToData writes them, then rebuilds derived views:
	 * emitters, the pie or the stop spinner, and the sound states. Object lists are stored as
	 * indices into gameObjects, so the base load must have rebuilt gameObjects first.
	 */
	@Override
	public void loadFromData(NSData data, IntRef cursor) {
		super.loadFromData(data, cursor);
		// Each side object is created from its saved class name, then loads itself. A failure logs
		// the error and returns null for that entry.
		sideGameObjects = new NSMutableArray<GameObject>().initFromData(data, cursor, new ExtendedRunnable<GameObject>(this){
			@Override
			public GameObject callback(IntRef cursor) {
				GameObject obj = null;
				try {
					obj = (GameObject) ((Class) F.NSClassFromString(data.getStringAtIndex(cursor))).newInstance();
					obj.initFromData(data, cursor, (LevelInst)ref);
				}  catch (Exception e) {
					D.error(e);
				}
				return obj;
			}
		});
		data.getBytes(backgroundLavaPositions, cursor);
		data.getBytes(backgroundLavaRotations, cursor);
		data.getBytes(backgroundLavaVariations, cursor);
		// The emitters made by preLoad are replaced with fresh ones.
		particleSystem.removeEmitterInst(grinderEmitterInsts[0]);
		particleSystem.removeEmitterInst(grinderEmitterInsts[1]);
		grinderEmitterInsts[0] = particleSystem.addEmitterInstWithEmitter(scenes.texture.emitterBundlesByName.get("Background").emitters.get(0), 0, Util.FloatPointZeroNew(), true, true);
		grinderEmitterInsts[1] = particleSystem.addEmitterInstWithEmitter(scenes.texture.emitterBundlesByName.get("Background").emitters.get(1), 0, Util.FloatPointZeroNew(), true, true);
		data.getBytes(grinderEmitterDistancesLeft, cursor);
		data.getBytes(grinderEmitterAlphas, cursor);
		stripeSceneGenerator.loadFromData(data, cursor);
		railStripeSceneGenerator.loadFromData(data, cursor);
		islandSceneGenerator.loadFromData(data, cursor);
		// Restored from saved indices into the already loaded gameObjects.
		topChainBricks = new NSMutableArray<Brick>().initFromData(data, cursor, gameObjects);
		bricksBelowTopChain = data.getBytes(bricksBelowTopChain, cursor, F.sizeof(brickAreaBelowTopChain));
		brickAreaBelowTopChain = data.getBytes(brickAreaBelowTopChain, cursor, F.sizeof(brickAreaBelowTopChain));
		targetBrickAreaBelowTopChain = data.getBytes(targetBrickAreaBelowTopChain, cursor, F.sizeof(targetBrickAreaBelowTopChain));
		prevBrickAreaBelowTopChainProgress = data.getBytes(prevBrickAreaBelowTopChainProgress, cursor, F.sizeof(prevBrickAreaBelowTopChainProgress));
		topBricks = new NSMutableArray<Brick>().initFromData(data, cursor, gameObjects);
		topBrickPosition = data.getBytes(topBrickPosition, cursor, F.sizeof(topBrickPosition));
		nextRailStripeDistance = data.getBytes(nextRailStripeDistance, cursor, F.sizeof(nextRailStripeDistance));
		levelMovementSpeedMultiplier = data.getBytes(levelMovementSpeedMultiplier, cursor, F.sizeof(levelMovementSpeedMultiplier));
		levelMovementSpeedIncreaseTimeLeft = data.getBytes(levelMovementSpeedIncreaseTimeLeft, cursor, F.sizeof(levelMovementSpeedIncreaseTimeLeft));
		temporaryLevelMovementSpeedCoefficientIncrement = data.getBytes(temporaryLevelMovementSpeedCoefficientIncrement, cursor, F.sizeof(temporaryLevelMovementSpeedCoefficientIncrement));
    	temporaryLevelMovementSpeedCoefficientTimeLeft = data.getBytes(temporaryLevelMovementSpeedCoefficientTimeLeft, cursor, F.sizeof(temporaryLevelMovementSpeedCoefficientTimeLeft));
    	setLevelSubState(Enums.MineLevelState.getFromData(data, cursor));
		backgroundLavaGlowIteration = data.getBytes(backgroundLavaGlowIteration, cursor, F.sizeof(backgroundLavaGlowIteration));
		backgroundLavaGlowUpIteration = data.getBytes(backgroundLavaGlowUpIteration, cursor, F.sizeof(backgroundLavaGlowUpIteration));
		grinderStopBrickArea = data.getBytes(grinderStopBrickArea, cursor, F.sizeof(grinderStopBrickArea));
		grinderStopBrickAreaDelta = data.getBytes(grinderStopBrickAreaDelta, cursor, F.sizeof(grinderStopBrickAreaDelta));
		grinderStopCount = data.getBytes(grinderStopCount, cursor, F.sizeof(grinderStopCount));
		grinderStopAllBallsDetonated = data.getBytes(grinderStopAllBallsDetonated, cursor, F.sizeof(grinderStopAllBallsDetonated));
		grinderStopTotalTime = data.getBytes(grinderStopTotalTime, cursor, F.sizeof(grinderStopTotalTime));
		grinderStopTimeLeft = data.getBytes(grinderStopTimeLeft, cursor, F.sizeof(grinderStopTimeLeft));
		grinderStopMainIteration = data.getBytes(grinderStopMainIteration, cursor, F.sizeof(grinderStopMainIteration));
		grinderStopIteration = data.getBytes(grinderStopIteration, cursor, F.sizeof(grinderStopIteration));
		grinderStopLevelOffset = data.getBytes(grinderStopLevelOffset, cursor, F.sizeof(grinderStopLevelOffset));
		grinderStopLevelMovementSpeed = data.getBytes(grinderStopLevelMovementSpeed, cursor, F.sizeof(grinderStopLevelMovementSpeed));
		grinderStopBricksToDestroy = new NSMutableArray<BreakableBrick>().initFromData(data, cursor, gameObjects);
		// A save made during a swipe stop brings back the spinner and the time pie. Any other save
		// redraws the area pie.
		if (levelState() == Enums.LevelState.lsInProgressSub && levelSubState == Enums.MineLevelState.mlsLevelIsStopped && grinderStopEmitterInst == null) {
			updateGrinderStopProgressVertexDataForStopTimeLeft();
			grinderStopEmitterInst = particleSystem.addEmitterInstWithEmitter(gameTexture.emitters.get(10), 0, Util.FloatPointZeroNew(), false, true);
			grinderStopEmitterInst.setDelegate(new CircleActivityIndicatorEmitterUpdater().initWithRadius(36, -1));
		} else {
			prevBrickAreaBelowTopChainProgress = -1;
			updateGrinderStopProgressVertexDataForBrickArea();
		}
		grinderIteration = data.getBytes(grinderIteration, cursor, F.sizeof(grinderIteration));
		sideCannonFireTimesLeft = data.getBytes(sideCannonFireTimesLeft, cursor, F.sizeof(sideCannonFireTimesLeft));
		sideCannonFireSpeed = data.getBytes(sideCannonFireSpeed, cursor, F.sizeof(sideCannonFireSpeed));
		sideCannonIteration = data.getBytes(sideCannonIteration, cursor, F.sizeof(sideCannonIteration));
		sideCannonLastPosition = data.getBytes(sideCannonLastPosition, cursor, F.sizeof(sideCannonLastPosition));
		levelFinishDepth = data.getBytes(levelFinishDepth, cursor, F.sizeof(levelFinishDepth));
		paddleCollisionBricks = new NSMutableArray<BreakableBrick>().initFromData(data, cursor, gameObjects);
		wagonsDestroyed = data.getBytes(wagonsDestroyed, cursor, F.sizeof(wagonsDestroyed));
		grinderStopTimes = data.getBytes(grinderStopTimes, cursor, F.sizeof(grinderStopTimes));
		
		// Sounds resume at volume 0. The next iterateLevelByDelta sets the breaking sound's volume
		// again.
		grinderSoundInst.setIsPlaying(targetLevelMovementSpeedCoefficient > 0);
		grinderSoundInst.volume = 0;
		grinderSoundInst.pitch = Util.ensureRange(M.powf(levelMovementSpeed() / (-1 * 9), 0.6f)*getIterationScale(), 0.5f, 2.0f);
    	float grinderAlpha = 0;
    	for (int i = 0; i < grinderEmitterCount+grinderSideEmitterCount; ++i) {
    		grinderAlpha = M.MAX(grinderAlpha, grinderEmitterAlphas[i]);
    	}
    	grinderBreakingSoundInst.setIsPlaying(grinderAlpha > 0);
    	grinderBreakingSoundInst.volume = 0;
    	grinderBreakingSoundInst.pitch = M.MAX(getIterationScale(), 0.5f);
	}
	
	/**
	 * Counters kept in the save.
	 */
	public int wagonsDestroyed;
	public int grinderStopTimes;
	/**
	 * Reactive bricks that touched the paddle. A non-empty list fails the level and is highlighted
	 * once it has failed.
	 */
	public NSMutableArray<BreakableBrick> paddleCollisionBricks;
	
	/**
	 * Writes the mine state in the order loadFromData reads it. Object lists are saved as indices
	 * into gameObjects.
	 */
	@Override
	public void saveToData(final NSMutableData data) {
		super.saveToData(data);
		sideGameObjects.saveToData(data, new ExtendedRunnable<GameObject>() {
			@Override
			public void callback(final GameObject obj) {
				// Each side object is written as its class name, its template index, then its own
				// data.
				data.appendString(obj.getClass().getName());
				scenes.objectTemplatesByIndex.indexOfObjectToData(((SceneObject)obj).objectTemplate, data);
				obj.saveToData(data);
			}
		});
		data.appendBytes(backgroundLavaPositions, F.sizeof("FloatPoint")*10);
		data.appendBytes(backgroundLavaRotations, F.sizeof("float")*10);
		data.appendBytes(backgroundLavaVariations, F.sizeof("int")*10);
		data.appendBytes(grinderEmitterDistancesLeft, F.sizeof("float")*(grinderEmitterCount+grinderSideEmitterCount));
		data.appendBytes(grinderEmitterAlphas, F.sizeof("float")*(grinderEmitterCount+grinderSideEmitterCount));
		stripeSceneGenerator.saveToData(data);
		railStripeSceneGenerator.saveToData(data);
		islandSceneGenerator.saveToData(data);
		topChainBricks.saveIndicesInArray(gameObjects, data);
		data.appendBytes(bricksBelowTopChain, F.sizeof(brickAreaBelowTopChain));
		data.appendBytes(brickAreaBelowTopChain, F.sizeof(brickAreaBelowTopChain));
		data.appendBytes(targetBrickAreaBelowTopChain, F.sizeof(targetBrickAreaBelowTopChain));
		data.appendBytes(prevBrickAreaBelowTopChainProgress, F.sizeof(prevBrickAreaBelowTopChainProgress));
		topBricks.saveIndicesInArray(gameObjects, data);
		data.appendBytes(topBrickPosition, F.sizeof(topBrickPosition));
		data.appendBytes(nextRailStripeDistance, F.sizeof(nextRailStripeDistance));
		data.appendBytes(levelMovementSpeedMultiplier, F.sizeof(levelMovementSpeedMultiplier));
		data.appendBytes(levelMovementSpeedIncreaseTimeLeft, F.sizeof(levelMovementSpeedIncreaseTimeLeft));
		data.appendBytes(temporaryLevelMovementSpeedCoefficientIncrement, F.sizeof(temporaryLevelMovementSpeedCoefficientIncrement));
    	data.appendBytes(temporaryLevelMovementSpeedCoefficientTimeLeft, F.sizeof(temporaryLevelMovementSpeedCoefficientTimeLeft));
    	refreshTemporaryLevelMovementSpeedCoefficientEmitterInst();
    	data.appendBytes(levelSubState.getValue(), F.sizeof(levelSubState.getValue()));
		data.appendBytes(backgroundLavaGlowIteration, F.sizeof(backgroundLavaGlowIteration));
		data.appendBytes(backgroundLavaGlowUpIteration, F.sizeof(backgroundLavaGlowUpIteration));
		data.appendBytes(grinderStopBrickArea, F.sizeof(grinderStopBrickArea));
		data.appendBytes(grinderStopBrickAreaDelta, F.sizeof(grinderStopBrickAreaDelta));
		data.appendBytes(grinderStopCount, F.sizeof(grinderStopCount));
		data.appendBytes(grinderStopAllBallsDetonated, F.sizeof(grinderStopAllBallsDetonated));
		data.appendBytes(grinderStopTotalTime, F.sizeof(grinderStopTotalTime));
		data.appendBytes(grinderStopTimeLeft, F.sizeof(grinderStopTimeLeft));
		data.appendBytes(grinderStopMainIteration, F.sizeof(grinderStopMainIteration));
		data.appendBytes(grinderStopIteration, F.sizeof(grinderStopIteration));
		data.appendBytes(grinderStopLevelOffset, F.sizeof(grinderStopLevelOffset));
		data.appendBytes(grinderStopLevelMovementSpeed, F.sizeof(grinderStopLevelMovementSpeed));
		grinderStopBricksToDestroy.saveIndicesInArray(gameObjects, data);
		data.appendBytes(grinderIteration, F.sizeof(grinderIteration));
		data.appendBytes(sideCannonFireTimesLeft, F.sizeof(sideCannonFireTimesLeft));
		data.appendBytes(sideCannonFireSpeed, F.sizeof(sideCannonFireSpeed));
		data.appendBytes(sideCannonIteration, F.sizeof(sideCannonIteration));
		data.appendBytes(sideCannonLastPosition, F.sizeof(sideCannonLastPosition));
		data.appendBytes(levelFinishDepth, F.sizeof(levelFinishDepth));
		paddleCollisionBricks.saveIndicesInArray(gameObjects, data);
		data.appendBytes(wagonsDestroyed, F.sizeof(wagonsDestroyed));
		data.appendBytes(grinderStopTimes, F.sizeof(grinderStopTimes));
	}
	
	/**
	 * A swipe spends a banked stop only in plain play (lsInProgress with mlsInProgress) and not on
	 * the pause screen. It halts the grinder, ends any boost, and sets the stop time from the
	 * current speed. Mission counters and the first-stop tutorial flag are updated.
	 */
	public void handleContinuousSwipe() {
		if (swipeGestureRecognizer.isSwipeRecognized(grinderStopDirections) && levelState() == Enums.LevelState.lsInProgress && levelSubState == Enums.MineLevelState.mlsInProgress && grinderStopCount != 0 && !pausedMain) {
			setLevelState(Enums.LevelState.lsInProgressSub);
            setLevelSubState(Enums.MineLevelState.mlsLevelIsStopped);
			targetLevelMovementSpeedCoefficient = 0;
    		if (temporaryLevelMovementSpeedCoefficientTimeLeft != 0) {
    			applyTemporaryLevelMovementSpeedCoefficientIncrement(0, 0);
    		}
			--grinderStopCount;
			grinderStopIteration = -0.8f;
			// round(405 / -speed * 0.75 / 0.6) * 0.6, times 1.1 with the tablet. Example: speed -9
			// gives round(56.25)*0.6 = 33.6, or 36.96 with the tablet.
			grinderStopTotalTime = grinderStopTimeLeft = M.roundf(405 / -levelMovementSpeed() * 0.75f / 0.6f)*0.6f * (profile.upgrades.isTabletAcquired(Enums.TabletType.ttIncreasedPauseTime) ?  1.1f : 1);
			updateGrinderStopProgressVertexDataForStopTimeLeft();
			if (paused == 0) {
				levelQuake.setMaxRadius(5);
    			levelQuake.setTargetMaxRadius(0.0f, 1.0f);
			}
			particleSystem.addEmitterInstWithEmitter(scenes.texture.emitterBundlesByName.get("Background").emitters.get(3), 0, Util.FloatPointZeroNew(), true, true);
			particleSystem.addEmitterInstWithEmitter(scenes.texture.emitterBundlesByName.get("Background").emitters.get(4), 0, P.FloatPointMake_P_N(1080, 0), true, true);
			grinderStopEmitterInst = particleSystem.addEmitterInstWithEmitter(gameTexture.emitters.get(10), 0, Util.FloatPointZeroNew(), false, true);
			grinderStopEmitterInst.setDelegate(new CircleActivityIndicatorEmitterUpdater().initWithRadius(36, -1));
			++grinderStopTimes;
			profile.missionManager.mineGrinderStopped();
			if (tutorialStep == Enums.LevelTutorialStep.tsMineGrinderStop) {
				Util.isOneTimeFlagEnabled("Tutorial_Mine_GrinderStop", true, true);
				tutorialStep = Enums.LevelTutorialStep.tsNone;
			}
			if (!paddle.oneTimeBallMagnet()) {
				playSound("LevelInst-Mine-Grinder-Stop");
			}
			playSound("LevelInst-Mine-GrinderStop-Activate");
    		grinderSoundInst.fadeOutOver(0.25f, 0, false);
		}
	}

	/**
	 * Lava is drawn only while the area is inside the warning band. It is translated by
	 * -levelOffset so it scrolls with the bricks.
	 */
	@Override
	public void preSceneDrawWithMatrix(GLKMatrix4 matrix) {
		if (brickAreaBelowTopChain < grinderStopBrickArea + grinderStopBrickAreaDelta) {
			glUtil.bindProgram(Core.PROGRAM_TEXTURE_BACKGROUND_LAVA);
			glUtil.bindFloatRect(tr, Core.UNIFORM_TEXTURERECT0);
			backgroundLavaVertexArray.bindArray();
			backgroundFrameGroup.frames.get(16).textureImage.bind();
			glUtil.bindFloatColor(globalTint);
			// The x offset is 0 when the area is delta + area and 1 when it is delta or less. The
			// glow adds a sine pulse of up to 0.1 and the flare up to 0.25.
			glUtil.bindUniform2f(Core.UNIFORM_TEXTUREOFFSET0, (1-M.MAX((brickAreaBelowTopChain-grinderStopBrickAreaDelta)/grinderStopBrickArea, 0))+(Util.fullSineInterval(backgroundLavaGlowIteration)*0.1f)
				+ M.sinf(3.1415927f*M.powf(backgroundLavaGlowUpIteration - 1, 4))*0.25f, 0.4f);
			GLKMatrix4 opMatrix = GLKit.GLKMatrix4Translate(opM, matrix, 0, -levelOffset, 0);
			for (int i = 0; i < 10; ++i) {
				glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZSelf(
						GLUtil.GLKMatrix4Translate2(bindM, opMatrix, backgroundLavaPositions[i]), backgroundLavaRotations[i]));
				// Each blob draws one of the 20 shapes, starting at its variation's first vertex.
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, backgroundLavaVertexLength*backgroundLavaVariations[i], backgroundLavaVertexLength);
			}
			glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
		}
	}
	
	/**
	 * Only screens wider than 1080 draw the side objects, side sparks, the side grinder quads
	 * (vertices 0 to 7) and the conveyors.
	 */
	@Override
	public void preObjectsDrawWithMatrix(GLKMatrix4 matrix) {
		if (viewSize.width > 1080) {
			GLKMatrix4 opMatrix = GLKit.GLKMatrix4Translate(opM, matrix, 0, -levelOffset, 0);
			for (GameObject obj : sideGameObjects) {
				obj.drawWithMatrix(opMatrix);
			}
			
			//left, extra grinder
			for (int j = grinderEmitterCount; j < grinderEmitterCount + grinderSideEmitterCount; ++j) {
				if (grinderEmitterAlphas[j] != 0) {
					// 2a - 1 keeps the back spark layer hidden until the alpha passes 0.5.
					// Example: 0.75 draws at 0.5.
					grinderEmitterInsts[0].drawWithMatrix(GLUtil.GLKMatrix4Translate2(bindM, matrix, grinderEmitterPositions[j]),
						P.FloatColorMake_P(M.MIN(2*grinderEmitterAlphas[j] - 1, 1), globalTint.red, globalTint.green, globalTint.blue));
				}
			}
			
			//Grinder
			glUtil.bindProgram(Core.PROGRAM_TEXTURE_BACKGROUND);
			grinderVertexArray.bindArray();
			grinderTextureImage.bind();
			// Shifts v by the whole frame number of grinderIteration.
			glUtil.bindUniform2f(Core.UNIFORM_TEXTUREOFFSET0, 0, M.truncf(grinderIteration)*grinderFrameOffset);
			glUtil.bind2DMatrix(matrix);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
			glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
			
			
			for (int j = grinderEmitterCount; j < grinderEmitterCount + grinderSideEmitterCount; ++j) {
				if (grinderEmitterAlphas[j] != 0) {
					grinderEmitterInsts[1].drawWithMatrix(GLUtil.GLKMatrix4Translate2(bindM, matrix, grinderEmitterPositions[j]),
						P.FloatColorMake_P(grinderEmitterAlphas[j], globalTint.red, globalTint.green, globalTint.blue));
				}
			}
			
			//Belt
			glUtil.bindFloatColor(globalTint);
			// The conveyor on the left is mirrored in x, 78 outside the field. The right one sits
			// 78 past 1080.
			glUtil.bind2DMatrix(GLKit.GLKMatrix4ScaleSelf(GLKit.GLKMatrix4Translate(bindM, matrix, -78,  1360 + 90, 0), -1, 1, 1));
			conveyorFrameGroupInst.currentFrame.draw();
			glUtil.bind2DMatrix( GLKit.GLKMatrix4Translate(bindM, matrix, 1080 + 78,  1360 + 90, 0));
			conveyorFrameGroupInst.currentFrame.draw();
		}
	}
	
	/**
	 * After failure, redraws each brick that touched the paddle additively with markerColor. The
	 * colour pulses while waiting.
	 */
	@Override
	public void postObjectsDrawWithMatrix(GLKMatrix4 matrix) {
		if (levelState().getValue() >= Enums.LevelState.lsFailedWaiting.getValue() ) {
			glUtil.setBlendMode(Enums.BlendMode.bmAdd);
			glUtil.bindFloatColor(Util.FloatColorMul(P.FC.next(),
				levelState() == Enums.LevelState.lsFailedWaiting ? Util.FloatColorMulScalar(P.FC.next(), markerColor, Util.fullSineInterval(4.5f*(1.0f - levelStateIteration)), Util.ColorMixType.cmMix) : markerColor,
						globalTint, Util.ColorMixType.cmKeep));
			for (Brick brick : paddleCollisionBricks) {
				opM.set(matrix);
				brick.applyMatrix(opM);
				glUtil.bind2DMatrix(opM);
				brick.frameGroupInst.currentFrame.draw();
			}
			glUtil.bindFloatColor(globalTint);
			glUtil.setBlendMode(Enums.BlendMode.bmBlend);
		}
	}
	private static GLKMatrix4 postSceneDrawWithMatrix_tmp1M4 = new GLKMatrix4();
	private static GLKMatrix4 postSceneDrawWithMatrix_tmp2M4 = new GLKMatrix4();
	/**
	 * Draws the wide or tall screen frames, then the row of 12 top tiles. The stoppers and ring
	 * are drawn when stopped or on wide screens, then the sparks, the grinder strip, the boost
	 * emitters and the bottom edge.
	 */
	@Override
	public void postSceneDrawWithMatrix(GLKMatrix4 matrix) {
		if (viewSize.width > 1080) {
			glUtil.bind2DMatrix(matrix);
			backgroundFrameGroup.frames.get(1).draw();
			backgroundFrameGroup.frames.get(2).draw();
			glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, matrix, 1080, 0, 0));
			backgroundFrameGroup.frames.get(3).draw();
		} else if (viewSize.height > 1940) {
			glUtil.bind2DMatrix(matrix);
			backgroundFrameGroup.frames.get(4).draw();
			backgroundFrameGroup.frames.get(5).draw();
			backgroundFrameGroup.frames.get(6).draw();
			backgroundFrameGroup.frames.get(7).draw();
		}
		
		// The first tile is at 45 and the middle tiles step 90, which with the last tile gives
		// grinderEmitterCount tiles.
		GLKMatrix4 opMatrix = glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(opM, matrix, 45, 90, 0));
		backgroundFrameGroup.frames.get(13).draw();
		for (int i = 0; i < grinderEmitterCount - 2; ++i) {
			opMatrix = glUtil.bind2DMatrix(GLKit.GLKMatrix4TranslateSelf(opMatrix, 90, 0, 0));
			backgroundFrameGroup.frames.get(14).draw();
		}
		glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, opMatrix, 90, 0, 0));
		backgroundFrameGroup.frames.get(15).draw();
		float angle;
		// Stoppers are drawn when stopped, and always on screens wider than 1080.
		if (levelSubState == Enums.MineLevelState.mlsLevelIsStopped || viewSize.width > 1080) {
			//Left stopper
			angle = (1.0f-grinderStopMainIteration)*3.1415927f;
			// The angle is pi when folded (iteration 0) and 0 when fully out (iteration 1). The
			// left stopper adds pi and the right one turns by the negated angle.
			float leftAngle = 3.1415927f + angle;
			
			opMatrix = glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(postSceneDrawWithMatrix_tmp1M4, matrix, -70,  46, 0), leftAngle));
			backgroundFrameGroup.frames.get(17).draw();
			//Right stopper
			GLKMatrix4 rightStopperMatrix = glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(postSceneDrawWithMatrix_tmp2M4, matrix, 1080 + 70,  46, 0), -angle));
			backgroundFrameGroup.frames.get(17).draw();

			// The ring turns once per unit of grinderStopIteration, relative to each stopper.
			if (levelSubState == Enums.MineLevelState.mlsLevelIsStopped) {
				glUtil.pushBlendMode(Enums.BlendMode.bmAdd);
				//Ring
				glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(bindM, opMatrix, -120,  0, 0), grinderStopIteration*6.2831855f - leftAngle));
				backgroundFrameGroup.frames.get(18).draw();
				glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(bindM, rightStopperMatrix, -120,  0, 0), -grinderStopIteration*6.2831855f + angle));
				backgroundFrameGroup.frames.get(18).draw();
				glUtil.popBlendMode();
			}
		}
		//Grinder particles
		for (int i = 0; i < grinderEmitterCount; ++i) {
			// The back spark layer for the main columns, using the same 2a - 1 fade.
			if (grinderEmitterAlphas[i] != 0) {
				grinderEmitterInsts[0].drawWithMatrix(GLUtil.GLKMatrix4Translate2(bindM, matrix, grinderEmitterPositions[i]),
					Util.FloatColorMake(P.FC.next(), M.MIN(2*grinderEmitterAlphas[i] - 1, 1), globalTint.red, globalTint.green, globalTint.blue));
			}
		}
		
		//Grinder
		glUtil.bindFloatColor(globalTint);
		glUtil.bindProgram(Core.PROGRAM_TEXTURE_BACKGROUND);
		grinderVertexArray.bindArray();
		grinderTextureImage.bind();
		glUtil.bindUniform2f(Core.UNIFORM_TEXTUREOFFSET0, 0, M.truncf(grinderIteration)*grinderFrameOffset);
		glUtil.bind2DMatrix(matrix);
		// Only the main strip, vertices 8 to 11, is drawn here.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 8, 4);
		glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
		
        // The boost emitter is drawn at the grinder line on the left, and mirrored at 1080 on the
        // right.
        if(temporaryLevelMovementSpeedCoefficientTimeLeft != 0) {
        	glUtil.pushBlendMode(Enums.BlendMode.bmAdd);
            if (grinderEmitterInsts[2] != null) {
            	grinderEmitterInsts[2].drawWithMatrix(GLKit.GLKMatrix4Translate(P.M4.next(), matrix, 0, grinderYPosition, 0), globalTint);
            	grinderEmitterInsts[2].drawWithMatrix(GLKit.GLKMatrix4ScaleSelf(GLKit.GLKMatrix4Translate(P.M4.next(), matrix, 1080, grinderYPosition, 0), -1,1,1), globalTint);
            }
	        glUtil.popBlendMode();
        }
		
		// Tall views use fixed frames at 1940. Shorter views use the bottom quad from preLoad,
		// plus corner frames on wide screens.
		if (viewSize.height > 1940) {
			//Bottom side
			glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, matrix, 0, 1940, 0));
			backgroundFrameGroup.frames.get(11).draw();
			backgroundFrameGroup.frames.get(12).draw();
		} else {
			//Bottom side
			bottomVertexArray.bindArray();
			backgroundFrameGroup.frames.get(9).textureImage.bind();
			glUtil.bind2DMatrix(matrix);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			if (viewSize.width > 1080) {
				//Corners
				glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, matrix, 0, grinderYPosition, 0));
				backgroundFrameGroup.frames.get(8).draw();
				glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, matrix, 1080, grinderYPosition, 0));
				backgroundFrameGroup.frames.get(10).draw();
			}
		}
		
		// The front spark layer fades with the plain alpha.
		for (int j = 0; j < grinderEmitterCount; ++j) {
			if (grinderEmitterAlphas[j] != 0) {
				grinderEmitterInsts[1].drawWithMatrix(GLUtil.GLKMatrix4Translate2(bindM, matrix, grinderEmitterPositions[j]),
					Util.FloatColorMake(P.FC.next(), grinderEmitterAlphas[j], globalTint.red, globalTint.green, globalTint.blue));
			}
		}
		glUtil.bindFloatColor(globalTint);
	}
	
	static FloatPoint _position = new FloatPoint();
	static GLKMatrix4 tmp1M4 = new GLKMatrix4();
	static GLKMatrix4 tmp2M4 = new GLKMatrix4();
    static GLKMatrix4 tmp8M4 = new GLKMatrix4();
	static GLKMatrix4 tmp3M4 = new GLKMatrix4();
	static GLKMatrix4 tmp4M4 = new GLKMatrix4();
	/**
	 * A bar 48 above the bottom padding, with the grinder stop counter and pie at x 258, the
	 * finish marker at width - 267, and the depth text at the right.
	 */
	@Override
	public void postUIDrawWithMatrix(GLKMatrix4 matrix) {
		matrix = GLKit.GLKMatrix4Translate(tmp8M4, matrix, 0, viewSize.height - viewHeightPadding - 48, 0);
		
		GLKMatrix4 brickCounterMatrix = glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(tmp1M4, matrix, 258, 0, 0));
		uiElementsFrameGroup.frames.get(1).draw();
		gameData.baseFont.drawText(String.format(Locale.US,"x%d",grinderStopCount), Util.FloatPointMake(P.FP_fontDraw_1, 98, -2), 0.8f, Util.HorzAlignment.haRight, Util.VertAlignment.vaCenter, 0, brickCounterMatrix);
		glUtil.bind2DMatrix(brickCounterMatrix);
		grinderStopProgressFrames[0].draw();
		// The pie shows while stopped, or while the area is inside the warning band.
		if (levelSubState == Enums.MineLevelState.mlsLevelIsStopped || brickAreaBelowTopChain < grinderStopBrickArea + grinderStopBrickAreaDelta) {
			grinderStopProgressVertexData.bindFrameAndVertexArray();
			grinderStopProgressVertexData.draw();
		}
		// The cover frame changes while stopped.
		grinderStopProgressFrames[levelSubState == Enums.MineLevelState.mlsLevelIsStopped ? 4 : 3].draw();
		if (levelSubState == Enums.MineLevelState.mlsLevelIsStopped) {
			grinderStopEmitterInst.drawUsingAddWithMatrix(brickCounterMatrix, 
				Util.FloatColorMul(P.FC.next(), Util.FloatColorMake(P.FC.next(), 1.0f, 1.5f, 0.625f, 0.625f), globalTint, Util.ColorMixType.cmKeep));
			glUtil.bindFloatColor(globalTint);
		}
		
		// The marker shows where the finish-depth burst played.
		if (levelFinishDepth == -2) {
			glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(tmp2M4, matrix, viewSize.width - 267, 0, 0));
			uiElementsFrameGroup.frames.get(3).draw();
		}
		
		GLKMatrix4 goldCounterMatrix = glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(tmp2M4, matrix, viewSize.width - 48, 0, 0));
		uiElementsFrameGroup.frames.get(2).draw();
		gameData.baseFont.drawText(String.format(Locale.US,"%dm",depth()), Util.FloatPointMake(P.FP_fontDraw_1, -48, -2), 0.8f, Util.HorzAlignment.haRight, Util.VertAlignment.vaCenter, 0, goldCounterMatrix);
	}
	
	/**
	 * While the stop tutorial is active: bobbing arrows (the up arrow hidden when Util.isIphoneX),
	 * the matching swipe text, and a pointer at the stop counter.
	 */
	@Override
	public void drawTutorialsWithMatrixUI(GLKMatrix4 matrix, GLKMatrix4 noQuakeMatrix, GLKMatrix4 lowerMatrix) {
		if (tutorialStep == Enums.LevelTutorialStep.tsMineGrinderStop) {
			GLKMatrix4 opportunityTutorialMatrix = glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(tmp3M4, noQuakeMatrix, viewSize.width*0.5f, levelQuake.offset + 1090, 0));
			float offset = M.sinf(tutorialIteration*6.2831855f)*20 + 160;
			gameTexture.frameGroups.get(5).frames.get(98).draw();
			if (!Util.isIphoneX) {
				glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(P.M4_bind1, opportunityTutorialMatrix, 0, -offset, 0));
				gameTexture.frameGroups.get(5).frames.get(97).draw();
			}
			glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(P.M4_bind1, opportunityTutorialMatrix, 0, offset + 110, 0), 3.1415927f));
			gameTexture.frameGroups.get(5).frames.get(97).draw();
			gameData.baseFont.drawText(Util.isIphoneX ? "Swipe down\nto stop the grinder" : "Swipe up or down\nto stop the grinder", Util.FloatPointMake(P.FP_fontDraw_1, 0, 100), 1, 
				Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0, opportunityTutorialMatrix);
			
			matrix = GLKit.GLKMatrix4Translate(tmp4M4, matrix, 258, viewSize.height - viewHeightPadding - 48, 0);
			glUtil.bind2DMatrix(GLKit.GLKMatrix4TranslateSelf(GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(P.M4_bind1, matrix, 135, -100, 0), -2.3561945f), 1), 0,  M.sinf(tutorialIteration*6.2831855f)*-15, 0));
			gameTexture.frameGroups.get(5).frames.get(99).draw();
		}
	}
	
	/**
	 * Taps are ignored when the touch moved, during the negative tutorial lead-in set to -2.5, and
	 * while the stop tutorial is shown.
	 */
	@Override
	public void handleTap(CGPoint point) {
		if (!touchMoved && !(tutorialIteration < 0.0f) && tutorialStep != Enums.LevelTutorialStep.tsMineGrinderStop) {
			super.handleTap(point);
		}
	}
	
	
}
