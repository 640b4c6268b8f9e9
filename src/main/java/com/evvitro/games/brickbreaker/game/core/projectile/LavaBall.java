/*
 * Animates a lava ball that flies in a straight line from a source brick to a target brick and
 * deals one point of fire damage on arrival. The ball's position is a linear blend of the two
 * brick positions, driven by effectIteration, which iterateByDelta advances from 0 to 1 over
 * effectTime. A trailing emitter is attached at init and swapped for two burst emitters when the
 * flight ends. Saving stores only effectIteration; the bricks are written as object indices in the
 * post-save pass, and on load the positions and flight time are rebuilt from them.
 */
package com.evvitro.games.brickbreaker.game.core.projectile;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.brick.BreakableBrick;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.EmitterBundle;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class LavaBall implements PositionedObject, ProjectileObject {
    
    public LevelInst levelInst;
    
    /**
     * Flight duration, in the units of simulationLevelDelta; it is derived from the brick distance
     * and never saved.
     */
    public float effectTime;
    /**
     * Flight progress from 0 at the source to 1 at the target; a value above 1 marks a ball that
     * was removed and must not deal damage.
     */
    public float effectIteration;
    
    public BreakableBrick source;
    public BreakableBrick target;
    
    public FloatPoint sourcePosition = P.floatPointPWP.next();
    public FloatPoint targetPosition = P.floatPointPWP.next();
    
    public EmitterBundle emitterBundle;
    public EmitterInst emitterInst;
    
    public Frame frame;
    
    public LavaBall initWithSource(BreakableBrick source, BreakableBrick target, LevelInst level) {
        this.levelInst = level;
        this.source = source;
        this.target = target;
        
        // The choice of frame is random and not saved, so a reloaded ball may draw a different
        // frame.
        frame = levelInst.scenes.texture.frameGroups.get(0).frames.get(2 + (F.arc4random()%3));
        
        emitterBundle = levelInst.scenes.texture.emitterBundles.get(0);
        
        // The emitter is created at a zero point, and its sourceObject is set to this ball, which
        // implements PositionedObject.
        emitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(3), 0, Util.FloatPointZeroNew(), false, true); 
        emitterInst.sourceObject = this;
        sourcePosition.set(this.source.position(P.FP.next()));
        targetPosition.set(this.target.position(P.FP.next()));
        
        float dist = M.hypotf(targetPosition.x - sourcePosition.x, targetPosition.y - sourcePosition.y);
        // Longer flights take longer: 0 pixels gives 0.5, 360 gives 1.0, and 720 gives 1.5.
        effectTime = (0.5f + 0.5f*dist/360.0f)*1.0f;
        
        return this;
    }
    
    @Override
    public LavaBall initFromData(NSData data, IntRef offset, LevelInst level) {
        this.levelInst = level;

        frame = levelInst.scenes.texture.frameGroups.get(0).frames.get(2 + (F.arc4random()%3));
        
        emitterBundle = levelInst.scenes.texture.emitterBundles.get(0);
        
        emitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(3), 0, Util.FloatPointZeroNew(), false, true);
        emitterInst.sourceObject = this;

        // Only progress is read here; source, target and effectTime stay unset until
        // postLoadFromData runs.
        loadFromData(data, offset);
        
        return this;
    }
    
    @Override
    public void destroy() {
        this.levelInst.particleSystem.removeEmitterInst(emitterInst);
        emitterInst = null;
    }
    
    @Override
    public Vector2 worldPosition(Vector2 out) {
        // Converts from pixel space to world space by scaling by 0.005, so (200, 400) becomes (1,
        // 2).
        FloatPoint worldPosition = position(tmp1V2_worldPosition);
        return out.set(worldPosition.x*0.005f, worldPosition.y*0.005f);
    }
    
    @Override
    public FloatPoint position(FloatPoint out) {
        // At progress 0.25, a ball from (0,0) to (100,0) sits at (25,0).
        return Util.FloatPointLerp(out, sourcePosition, targetPosition, effectIteration);
    }
    
    @Override
    public Enums.SaveType saveType() {
        return Enums.SaveType.stDynamic;
    }
    
    @Override
    public void remove() {
        // Collapses both ends onto the current point, so the burst in iterateByDelta appears where
        // the ball was, not at the target.
        sourcePosition.set(targetPosition.set(position(targetPosition)));
        // Puts progress just above 1 so the next iterate ends the ball but fails the exact-1.0
        // test and skips the damage.
        effectIteration = 1.001f;
    }
    
    @Override
    public boolean isActive() {
        return true;
    }
    @Override
    public boolean isReactive() {
        return true;
    }
    
    static FloatPoint tmp1V2_worldPosition = new FloatPoint();
    
    @Override
    public boolean iterateByDelta(float simulationLevelDelta) {
        // Progress is clamped to 1, so a normal arrival lands exactly on 1.0 and passes the damage
        // check below, while progress already past 1 (1.001 from remove()) is left untouched.
        if (effectIteration < 1.0f) {
            effectIteration = M.MIN(effectIteration + simulationLevelDelta/effectTime, 1.0f);
        }
        if (effectIteration >= 1.0f) {
            try {
                if (effectIteration == 1.0f && target.hitPoints > 0) {
                    // The damage direction is the source-to-target vector, and the chain index is
                    // carried over from the source brick's last damage.
                    target.applyDamage(Damage.newWithPoints(1, Enums.DamageSource.dsBrick, Enums.DamageType.dtFire, source.lastDamage.chainIndex, null, P.V2.next(targetPosition.x - sourcePosition.x, targetPosition.y - sourcePosition.y)), this, null);
                }
            } catch (Exception e) {
            }
            
            // Returning true reports that the ball is finished, so the trailing emitter is removed
            // here before the burst emitters 4 and 5 start.
            levelInst.particleSystem.removeEmitterInst(emitterInst);
            emitterInst = null;
            
            FloatPoint particlePosition = position(P.FP.next());
            levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(4), 0, particlePosition, true, true);
            levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(5), 0, particlePosition, true, true);
            levelInst.playSound("PaddleProjectile-Destroy");
            
            return true;
        }
        else {
            return false;
        }
    }
    
    @Override
    public void postIterate() {
    }
    
    @Override
    public void drawEffectWithMatrix(GLKMatrix4 parentMatrix) {
    }
    
    @Override
    public void drawOverlayWithMatrix(GLKMatrix4 parentMatrix) {
    }
    
    private static GLKMatrix4 bindM = new GLKMatrix4();
    @Override
    public void drawWithMatrix(GLKMatrix4 parentMatrix) {
        // Rotates the ball 1.5π over the flight and scales it by 1 + 0.5·sin(π·t), so at t = 0.5
        // it is turned 0.75π and drawn at 1.5×, returning to 1× at each end.
        levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4RotateZSelf(GLUtil.GLKMatrix4Translate2(bindM, parentMatrix, position(P.FP.next())), effectIteration*3.1415927f*1.0f*1.5f), 1.0f + M.sinf(effectIteration*3.1415927f)*0.5f));
        frame.draw();
    }
    
    @Override
    public Body body() {
        return null;
    }
    
    @Override
    public int groundLayer() {
        return 0;
    }
    
    @Override
    public void loadFromData(NSData in, IntRef offset) {
        // Must read exactly what saveToData writes, which is the single float effectIteration.
        effectIteration = in.getBytes(effectIteration, offset, F.sizeof(effectIteration));
    }
    @Override
    public void saveToData(NSMutableData out) {
        out.appendBytes(effectIteration, F.sizeof(effectIteration));
    }
    
    @Override
    public void postLoadFromData(NSData in, IntRef offset) {
        // Reads source first, then target, matching the order postSaveToData writes them; all
        // objects must already exist for the index lookup.
        source = (BreakableBrick)levelInst.gameObjects.objectAtIndexFromData(in, offset);
        sourcePosition.set(source.position(sourcePosition));
        target = (BreakableBrick)levelInst.gameObjects.objectAtIndexFromData(in, offset);
        targetPosition.set(target.position(targetPosition));
        
        float dist = M.hypotf(targetPosition.x - sourcePosition.x, targetPosition.y - sourcePosition.y);
        // Rebuilds effectTime with the same formula as initWithSource, since it is not stored.
        effectTime = (0.5f + 0.5f*dist/360.0f)*1.0f;
    }
    @Override
    public void postSaveToData(NSMutableData out) {
        levelInst.gameObjects.indexOfObject(source, out);
        levelInst.gameObjects.indexOfObjectToData(target, out);
    }
}
