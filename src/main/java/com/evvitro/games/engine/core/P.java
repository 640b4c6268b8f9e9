/*
 * Central store of preallocated objects for the game loop: single static scratch values, shared
 * lists cleared on each get, tables of random numbers, and ring pools for points, colours,
 * rectangles, events and other game types. Every field is static and is built when P is first
 * initialised, so all callers share the same instances. Anything obtained here is reused later by
 * other callers and should not be kept past the current short piece of work.
 */
package com.evvitro.games.engine.core;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.brickbreaker.game.core.DamagableObject;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.GameObject;
import com.evvitro.games.brickbreaker.game.core.GameObjectDistanceWrapper;
import com.evvitro.games.brickbreaker.game.core.WorldManifoldExt;
import com.evvitro.games.brickbreaker.game.core.ui.SimpleBonusIndicator;
import com.evvitro.games.lib.glutil.ScissorElement;
import com.evvitro.games.lib.glutil.SimpleTransformation;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.CGRect;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.UIEvent;
import com.evvitro.games.lib.util.EmitterInstPrewarmPool;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatColorPrewarmPool;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatPoint4D;
import com.evvitro.games.lib.util.FloatPointPrewarmPool;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.FloatRectPrewarmPool;
import com.evvitro.games.lib.util.FloatSizePrewarmPool;
import com.evvitro.games.lib.util.NSMutableArrayPrewarmPool;
import com.evvitro.games.lib.util.SoundInstPrewarmPool;
import com.evvitro.games.lib.util.Util;
import com.evvitro.games.lib.util.Vector2PrewarmPool;
import com.evvitro.games.lib.util.WorldManifoldPrewarmPool;

public class P {
  /**
   * Shared scratch points with no owner: two pieces of code using the same one at once overwrite
   * each other's values, so use each only inside one short computation.
   */
  public static FloatPoint FP_tmp_1 = new FloatPoint();
  public static FloatPoint FP_tmp_2 = new FloatPoint();
  public static FloatPoint FP_tmp_3 = new FloatPoint();
  public static FloatPoint FP_bind_1 = new FloatPoint();
  
  /**
   * A separate set of four scratch points, so code using these does not disturb users of the
   * FP_tmp ones.
   */
  public static FloatPoint FP_fontDraw_1 = new FloatPoint();
  public static FloatPoint FP_fontDraw_2 = new FloatPoint();
  public static FloatPoint FP_fontDraw_3 = new FloatPoint();
  public static FloatPoint FP_fontDraw_4 = new FloatPoint();
  
  public static GLKMatrix4 M4_bind1 = new GLKMatrix4();  
  
  /**
   * Scratch colours, under the same one-user-at-a-time rule as the scratch points.
   */
  public static FloatColor FC_bind_1 = new FloatColor();
  public static FloatColor FC_bind_2 = new FloatColor();
  public static FloatColor FC_bind_3 = new FloatColor();
  public static FloatColor FC_bind_4 = new FloatColor();
  public static FloatColor FC_tmp_1  = new FloatColor();
  public static FloatColor FC_tmp_2  = new FloatColor();
  public static FloatColor FC_tmp_3  = new FloatColor();
  
  public static Vector2 V2_safe_1  = new Vector2();  // This doesn't go through pools
  
  public static Vector2 V2_tmp_1  = new Vector2();
  public static Vector2 V2_tmp_2  = new Vector2();
  public static Vector2 V2_tmp_3  = new Vector2();
  
  /**
   * One shared list: the getter below clears it on every call, so a second caller empties the list
   * the first caller still holds.
   */
  private static NSMutableArray<GameObjectDistanceWrapper> NSMA_tmp1 = new NSMutableArray<GameObjectDistanceWrapper>();  
  public static NSMutableArray<GameObjectDistanceWrapper> getNSMA_GODW_tmp1() {
	  NSMA_tmp1.clear();
	  return NSMA_tmp1;
  }
  
  private static NSMutableArray<DamagableObject> NSMA_DO_tmp1 = new NSMutableArray<DamagableObject>();  
  public static NSMutableArray<DamagableObject> getNSMA_DO_tmp1() {
	  NSMA_DO_tmp1.clear();
	  return NSMA_DO_tmp1;
  }
  
  /**
   * A different list from NSMA_GO below, so this getter and NSMAGameObjects do not clear each
   * other's contents.
   */
  private static NSMutableArray<GameObject> NSMA_GO_tmp1 = new NSMutableArray<GameObject>();  
  public static NSMutableArray<GameObject> getNSMA_GO_tmp1() {
	  NSMA_GO_tmp1.clear();
	  return NSMA_GO_tmp1;
  }
  
  
  /**
   * Each anonymous subclass overrides init(i) to give the value for slot i, drawn from M.rnd
   * instead of from a fixed formula.
   */
  public static IntPool RndInt = new IntPool(10000, "RndInt") {
    @Override
    protected int init(int i) {
      return M.rnd.nextInt();
    }
  };
  
  /**
   * Like RndInt, but each draw goes through M.abs, and the pool is built with 100000 instead of
   * 10000.
   */
  public static IntPool RndAbsInt = new IntPool(100000, "RndAbsInt") {
    @Override
    protected int init(int i) {
      return M.abs(M.rnd.nextInt());
    }
  };
  
  public static FloatPool RndFloat = new FloatPool(10000, "RndFloat") {
    @Override
    protected float init(int i) {
      // Doubling and then subtracting 1 recentres the draw on zero: 0.0 gives -1, 0.5 gives 0 and
      // 0.9 gives 0.8.
      return M.rnd.nextFloat() * 2 - 1;
    }
  };
  
  public static FloatPool RndAbsFloat = new FloatPool(10000, "RndAbsFloat") {
    @Override
    protected float init(int i) {
      // Unlike RndFloat, the raw draw is kept without rescaling.
      return M.rnd.nextFloat();
    }
  };
  
  public static DoublePool RndDouble = new DoublePool(10000, "RndDouble") {
    @Override
    protected double init(int i) {
      // Same *2-1 recentring as RndFloat, in double precision.
      return M.rnd.nextDouble() * 2 - 1;
    }
  };
  
  public static DoublePool RndAbsDouble = new DoublePool(10000, "RndAbsDouble") {
    @Override
    protected double init(int i) {
      return M.rnd.nextDouble();
    }
  };
  
  public static FloatPointPrewarmPool floatPointPWP = new FloatPointPrewarmPool(500, "FloatPointPrewarmPool");
  public static FloatSizePrewarmPool floatSizePWP = new FloatSizePrewarmPool(200, "FloatSizePrewarmPool");
  public static FloatColorPrewarmPool floatColorPWP = new FloatColorPrewarmPool(250, "FloatColorPrewarmPool");  
  public static FloatRectPrewarmPool floatRectPWP = new FloatRectPrewarmPool(100, "FloatRectPrewarmPool");
  public static Vector2PrewarmPool vector2PWP = new Vector2PrewarmPool(250, "Vector2PrewarmPool");  								   
  public static WorldManifoldPrewarmPool worldManifoldPWP = new WorldManifoldPrewarmPool(100, "WorldManifoldPrewarmPool");
  
  public static NSMutableArrayPrewarmPool mutableArrayPWP = new NSMutableArrayPrewarmPool(500, "NSMutableArrayPrewarmPool");  
  
  /**
   * The length of the array passed in sets how many objects the pool cycles through, for example
   * 2000 wrappers here, so a result stays untouched only until that many further handouts.
   */
  public static ObjectPool<GameObjectDistanceWrapper> GODW  =  new ObjectPool<GameObjectDistanceWrapper>( new GameObjectDistanceWrapper[2000], "GameObjectDistanceWrapper");   
  
  public static ObjectPool<GLKMatrix4 > M4  =  new ObjectPool<GLKMatrix4>( new GLKMatrix4[2000], "GLKMatrix4");  
  public static Vec2Pool                  V2 = new Vec2Pool(          new Vector2[4000], "Vect2"); 
  public static FloatPointPool           FP =  new FloatPointPool( new FloatPoint[10000], "FloatPoint"); 
  public static ObjectPool<FloatPoint4D> FP4D= new ObjectPool<FloatPoint4D>( new FloatPoint4D[500], "FloatPoint4D");

  public static ObjectPool<FloatColor> FC  =   new ObjectPool<FloatColor>(  new FloatColor[1000], "FloatColor");
  public static ObjectPool<FloatRect> FR  =   new ObjectPool<FloatRect>(  new FloatRect[1000], "FloatRect");
  /**
   * Returns what FP.next(x, y) hands out, so the point belongs to the FP pool and will be given to
   * another caller later.
   */
  public static FloatPoint FloatPointMake_P_N(float x, float y) { return FP.next(x,y); }
  /**
   * Takes the next pooled colour and overwrites its components in place, so nothing is allocated
   * but the value only holds until FC comes back round to that slot.
   */
  public static FloatColor FloatColorMake_P(float r, float g, float b, float a)  { return FC.next().set(r, g, b, a); }
  /**
   * Passes the next pooled colour to Util.FloatColorMul as its first argument, together with a, b
   * and the mix type, and returns what that call returns.
   */
  public static FloatColor FloatColorMul_P(FloatColor a, FloatColor b, Util.ColorMixType additive)  { return Util.FloatColorMul(FC.next(), a, b, additive); }  
  
  public static ObjectPool<CGRect>       CGR = new ObjectPool<CGRect>(new CGRect[400], "CGRect");
  public static ObjectPool<CGPoint>      CGP = new ObjectPool<CGPoint>(new CGPoint[400], "CGPoint");
  public static ObjectPool<FixedPoint>   FXP = new ObjectPool<FixedPoint>(new FixedPoint[400], "FixedPoint");
  
  public static WMObjectPool             WM =  new WMObjectPool(new WorldManifoldExt[200], "WorldManifold");
  
  public static DMGObjectPool            DMG =  new DMGObjectPool(new Damage[100], "DamageObjectPool");
  
  public static ObjectPool<SimpleTransformation> ST =  new ObjectPool<SimpleTransformation>( new SimpleTransformation[250], "SimpleTransformation"); 
  
  public static SBIObjectPool SBI =  new SBIObjectPool( new SimpleBonusIndicator[200],"SimpleBonusIndicator"); 
  
  public static ObjectPool<ScissorElement>SE =  new ObjectPool<ScissorElement>( new ScissorElement[100],"ScissorElement");
  
  /**
   * Supplies a factory, so every slot is built by new UIEvent(null) instead of by reflection on a
   * no-argument constructor.
   */
  public static ObjectPool<UIEvent> UIE = new ObjectPool<UIEvent>(new UIEvent[500], "UIEvent", new ObjectInstanciator<UIEvent>() {
    @Override
    public UIEvent createNewInstance() {
      return new UIEvent(null);
    }
  });
  
  /**
   * Empty body: calling it only forces P to initialise, which runs all the static field
   * initialisers in textual order and so builds every pool up front.
   */
  public static void initPools() {
  }
  
  static NSMutableArray<Object> NSMA_O = new NSMutableArray<Object>();
  static NSMutableArray<GameObject> NSMA_GO = new NSMutableArray<GameObject>();
  
  /**
   * Clears and returns the shared NSMA_GO list, so the list is valid only until the next call.
   */
  public static NSMutableArray<GameObject> NSMAGameObjects() {
    NSMA_GO.clear();
    return NSMA_GO;
  }
  
  /**
   * Overwrites the coordinates of the next pooled FixedPoint, so any earlier holder of that slot
   * sees the new values.
   */
  public static FixedPoint FixedPointMakePool(int x, int y) {
    FixedPoint r = FXP.next();
    r.set(x,y);
    return r;
  }
  
  /**
   * Declared after the other pools, so during static initialisation it is built after all of them.
   */
  public static EmitterInstPrewarmPool emitterInstPWP = new EmitterInstPrewarmPool(200, "EmitterInstPrewarmPool");
  
  public static SoundInstPrewarmPool soundInstPWP = new SoundInstPrewarmPool(200, "SoundInstPrewarmPool");
}
