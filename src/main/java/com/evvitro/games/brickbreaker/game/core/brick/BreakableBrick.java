/*
 * Base for bricks that lose hit points as they take damage, change frames as they do, and are
 * removed with gold, sound, particle and pickup effects. Damage comes in through collision or
 * applyDamage. Accepted blows of 1000 points or more go straight to processDamage, and smaller
 * ones wait in damageQueue until iterateByDelta drains it on the next step. When hitPoints reaches
 * 0, iterateByDelta calls finish, which hits any struts, grants chain-reaction gold, reports the
 * loss to the level and sets hitPoints to -1. Bricks built from cut shapes keep BrickStrut
 * children that take hits on their own parts, and postLoad must run to link them and take
 * lastDamage from its pool.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.CollidingObject;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.DamagingObject;
import com.evvitro.games.brickbreaker.game.core.GameObject;
import com.evvitro.games.brickbreaker.game.core.GameObjectDistanceWrapper;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.PickableObjectFactory;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.brickbreaker.game.core.level.TombsLevelInst;
import com.evvitro.games.brickbreaker.game.core.projectile.LavaBall;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSHashTable;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.Emitter;
import com.evvitro.games.lib.scene.SceneObjectCutObject;
import com.evvitro.games.lib.scene.SceneObjectCutShape;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.Shape;
import com.evvitro.games.lib.texture.Texture;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public abstract class BreakableBrick extends Brick {
    /**
     * Child struts taken from cutObjects, each pointing back here through parent. It is null when
     * the brick has no cut objects, and again after the last strut is gone.
     */
    public NSMutableArray<BrickStrut> struts;
    /**
     * Starting hit points. Frame group and emitter indexes are offsets from it: groups 0 to
     * totalHitPoints show damage stages, and totalHitPoints+1 is the frozen look.
     */
    public int totalHitPoints;
    /**
     * Remaining hit points. It is positive while alive, 0 only until the next iterateByDelta runs
     * finish, and -1 after finish.
     */
    public int hitPoints;
    /**
     * Damage under 1000 points, held here until the next iterateByDelta processes it.
     */
    public NSMutableArray<Damage> damageQueue;
    public Frame overlayFrame;
    /**
     * While true, the brick reports itself active, ignores breaking collisions, and drops outside
     * damage under 1000.
     */
    public boolean performingEffect;
    /**
     * Copy of the latest accepted damage. finish reads its source, chain index and type.
     */
    public Damage lastDamage;
    public boolean challengeMarked;
    public NSArray<String> breakSounds;


    /**
     * Scratch matrix reused when drawing every strut of every brick.
     */
    static GLKMatrix4 tmpMatrix = new GLKMatrix4();

    @Override
    public BreakableBrick initFromData(NSData data, IntRef ptr, LevelInst scene) {
        super.initFromData(data, ptr, scene);
        breakSounds = getBreakSounds();
        damageQueue = (NSMutableArray<Damage>)P.mutableArrayPWP.next();
        return this;
    }

    @Override
    public void postLoad() {
        super.postLoad();
        {
            FrameGroup frameGroup = objectTemplate.overlayFrameGroup;
            if (frameGroup != null) {
                // A random frame for random frame groups; otherwise always the first frame.
                overlayFrame = (frameGroup.type == Texture.FrameGroupType.fgtRandom) ? frameGroup.frames.randomObject() : frameGroup.frames.get(0);
            }
        }
        breakSounds = getBreakSounds();
        performingEffect = false;
        // In tombs levels with either mark-based challenge, each brick reads its mark from its
        // properties and adds itself to the level's marked or unmarked count.
        if (levelInst().gameMode == Enums.GameMode.gmTombs) {
            if (((TombsLevelInst)levelInst()).challengeType == Enums.LevelChallengeType.chDestroyBricksAsLastOnes || ((TombsLevelInst)levelInst()).challengeType == Enums.LevelChallengeType.chDoNotDestroyBricks) {
                challengeMarked = (properties.intForKey("Brick-Challenge-Marked") != 0);
                if (challengeMarked) {
                    ((TombsLevelInst)levelInst()).challengeMarkedBrickCount++;
                } else {
                    ((TombsLevelInst)levelInst()).challengeUnmarkedBrickCount++;
                }
            }
        }
        if (cutObjects != null) {
            struts = new NSMutableArray<BrickStrut>().initWithCapacity(cutObjects.count());
            // Every cut object is treated as a BrickStrut owned by this brick.
            for (SceneObjectCutObject _cobj : cutObjects) {
                ((BrickStrut)_cobj.object).parent = this;
                struts.addObject((BrickStrut)_cobj.object);
            }
            //Patch cut shapes
            {
                // A cut shape that covers both unbreakable and breakable struts loses its
                // breakable references, so a hit on that shape reaches only the unbreakable ones.
                // Shapes with only one kind of strut are left as they are.
                for (SceneObjectCutShape _cs : cutShapes) {
                    int unbreakableCount = 0;
                    int breakableCount = 0;
                    for (SceneObjectCutObject _cobj : _cs.objectRefs) {
                        if (((BrickStrut)_cobj.object).unbreakable) {
                            unbreakableCount++;
                        } else {
                            breakableCount++;
                        }
                    }
                    if (unbreakableCount > 0 && breakableCount > 0) {
                        NSHashTable breakableRefs = new NSHashTable<SceneObjectCutObject>().initWithOptions(NSHashTable.NSHashTableOptions.NSHashTableWeakMemory, 0);
                        for (SceneObjectCutObject _cobj : _cs.objectRefs) {
                            if (!((BrickStrut)_cobj.object).unbreakable) {
                                breakableRefs.addObject(_cobj);
                            }
                        }
                        _cs.objectRefs.minusHashTable(breakableRefs);
                    }
                }
            }
        }
        damageQueue = (NSMutableArray<Damage>)P.mutableArrayPWP.next();
        // Taken from the shared pool here and given back at the end of finish.
        lastDamage = Damage.sharedPool().get();
    }

    @Override
    public Object getShape() {
        // Cut shapes, when present, take the place of the template shape.
        return (cutShapes != null) ? cutShapes : super.getShape();
    }

    public void initHitPoints(int hp)  {
        hitPoints = hp;
        totalHitPoints = hp;
    }
    /**
     * Hook run when hit points reach 0 and again from finish; it does nothing here.
     */
    public void finishEffect() {

    }

    public void finish()  {
        finishEffect();
        if (struts != null) {
            for (BrickStrut _brick : struts) {
                // Each remaining strut is hit for 1000 collision points, with this brick as the
                // source.
                _brick.applyDamage(Damage.newWithPoints(1000, Enums.DamageSource.dsBrick, Enums.DamageType.dtCollision, 0, null, Vector2.Zero), this, null);
            }
        }
        FloatPoint _at = position(P.FP.next());
        overlayFrame = null;
        // Chain gold is paid only when another brick dealt the final blow with a chain index above
        // 0. For example, chainReactionGold 5 with chain index 3 adds 15 to both goldEarned and
        // streakBonus, and an object built from the position and bonus is queued in
        // createdVirtualGameObjects.
        if (lastDamage.source == Enums.DamageSource.dsBrick && lastDamage.chainIndex > 0) {
            int bonus = levelInst().chainReactionGold * lastDamage.chainIndex;
            levelInst().goldEarned += bonus;
            levelInst().streakBonus += bonus;

            levelInst().createdVirtualGameObjects.addObject(P.SBI.next().initAt(_at, bonus, levelInst()));
        }
        levelInst().brickDestroyed(this, lastDamage.type);

        {
            PickableObjectFactory objectFactory = pickableObjectFactory();
            if (objectFactory != null) {
                // The last argument is true when a ball, by collision or by effect, dealt the
                // final damage.
                objectFactory.createRandomPickableObjectsAt(_at, Util.FloatPointZeroPool(), this, pickableObjectSuffix(), (lastDamage.source == Enums.DamageSource.dsBallEffect || lastDamage.source == Enums.DamageSource.dsBallCollision));
            }
        }
        destroy();
        // Setting -1 keeps the hitPoints == 0 check in iterateByDelta from running finish a second
        // time.
        hitPoints = -1;

        // lastDamage goes back to the pool, so it must not be read after this point.
        Damage.sharedPool().release(lastDamage);
    }

    @Override
    public boolean isActive() {
        return performingEffect;
    }

    @Override
    public boolean isReactive() {
        // A brick with no hit points left stops reacting even before it is removed.
        return super.isReactive() && (hitPoints > 0);
    }

    @Override
    public int groundLayer() {
        // Layer 0 while alive and 2 once the hit points are spent.
        return (hitPoints > 0) ? 0 : 2;
    }

    @Override
    public Frame getFrozenFrame() {
        // Frame groups 0 to totalHitPoints hold the damage stages, so the next group holds the
        // frozen look. For a 3-point brick that is group 4.
        return objectTemplate.frameGroupBundle.frameGroups.get(totalHitPoints + 1).frames.get(0);
    }

    @Override
    public Emitter getFreezeEmitter() {
        // Uses the same offset as the frozen frame. processDamage also plays this emitter when a
        // frozen brick shatters.
        return objectTemplate.emitterBundle.emitters.get(totalHitPoints+1);
    }

    public PickableObjectFactory pickableObjectFactory() {
        return levelInst().pickableObjectFactories.objectForKey("Common");
    }

    public String pickableObjectSuffix() {
        // Returns the text after the last hyphen of the template name, so Brick-Blue gives Blue. A
        // name with no hyphen is returned whole.
        return objectTemplate.name.substring(objectTemplate.name.lastIndexOf("-")+1);
    }

    @Override
    public boolean collision(CollidingObject anotherObject, Contact contact) {
        boolean defaultResult = true;
        if (anotherObject instanceof DamagingObject) {
            // A frozen brick (freezeIteration at least 0.5), or any brick hit by a massive ball,
            // breaks on contact unless an effect is running. The 1000-point damage meets the
            // threshold at which applyDamage skips the queue.
            if (!performingEffect && (freezeIteration >= 0.5f || (anotherObject instanceof Ball && ((Ball)anotherObject).destructionEffect == Enums.BallDestructionEffectType.deMassive))) {
                if (anotherObject instanceof Ball) {
                    ((Ball)anotherObject).applyBreakableBrickCollision();
                }
                DamagingObject _damager = (DamagingObject)anotherObject;
                applyDamage(Damage.newWithPoints(1000, _damager.damageSource(), _damager.damageType(), _damager.damageChainIndex(), null, Vector2.Zero), anotherObject, null);
                // Returning false skips the base collision response.
                defaultResult = false;
            }
        }
        if (defaultResult == true) {
            return super.collision(anotherObject, contact);
        }
        return defaultResult;
    }

    @Override
    public boolean applyDamage(Damage damage, Object source, Object shape) {
        boolean destroyed = false;
        // A hit on one of the cut shapes goes to that shape's reactive struts. When the source is
        // a game object, only struts whose range holds its body are hit. If any strut was hit, the
        // brick itself takes nothing.
        if (shape != null && cutShapes != null && cutShapes.containsObject(shape)) {
            boolean strutHit = false;
            for (SceneObjectCutObject _cso : ((SceneObjectCutShape)shape).objectRefs) {
                if (((BrickStrut)_cso.object).isReactive() && (!(source instanceof GameObject) || ((BrickStrut)_cso.object).isBodyInRange(((GameObject)source).body()))) {
                    ((BrickStrut)_cso.object).applyDamage(damage, source, null);
                    strutHit = true;
                    destroyed |= ((BrickStrut)_cso.object).unbreakable;
                }
            }
            if (strutHit) {
               return destroyed;
            }
        }
        if (hitPoints > 0 && damage.points > 0) {
            // The damage is recorded before the decision to keep it, so even dropped damage
            // updates lastDamage.
            lastDamage.copyFrom(damage);

            boolean queueDamage = true;
            // While an effect runs, damage under 1000 from anything other than this brick is
            // dropped.
            if (performingEffect && source != this && damage.points < 1000) {
                queueDamage = false;
            }

            if (!queueDamage) {
                Damage.release(damage);
            } else {
                // A lava ball spawns LavaBall objects aimed at other breakable bricks within 1.8
                // of this body. Each target is pulled out of the range list, so no brick is chosen
                // twice.
                if (source instanceof Ball && ((Ball)source).destructionEffect == Enums.BallDestructionEffectType.deLava) {
                    //Emit lava balls
                    CircleShape _cs = new CircleShape();
                    NSMutableArray<GameObjectDistanceWrapper> _range = levelInst().getGameObjectsOfClassbyDistanceToShape(P.getNSMA_GODW_tmp1(), BreakableBrick.class, null, _cs, body().getTransform(), 1.8f, this);
                    int minCount = M.MIN(_range.count(),2 + (F.arc4random() % 2));
                    for (int i = minCount; i > 0; i--) {
                        BreakableBrick e = (BreakableBrick)_range.extractRandomObject().object;
                        levelInst().createdGameObjects.addObject(new LavaBall().initWithSource(this,e,levelInst()));
                    }
                }

                // Damage of 1000 or more is processed now and smaller damage waits for
                // iterateByDelta. Either way the Damage object is handed on and not released here.
                if (damage.points >= 1000) {
                    processDamage(damage);
                } else {
                    damageQueue.addObject(damage);
                }
            }
        } else {
            // Damage that carries no points, or that hits a spent brick, is released unused.
            Damage.release(damage);
        }
        return destroyed;
    }

    @Override
    public boolean processDamage(Damage damage) {
        boolean destroyed = false;

        if (hitPoints > 0 && damage.points > 0) {
            lastDamage.copyFrom(damage);
            damage.points = M.MIN(damage.points, hitPoints);
            // If this blow would take exactly the remaining hit points and the level does not
            // report the brick as being destroyed, the damage is released and true is returned
            // with the hit points unchanged.
            if (hitPoints != damage.points || levelInst().brickIsBeingDestroyed(this)) {
                FloatPoint _at = position(P.FP.next());
                // breakSounds is indexed by the hit points before the blow, so a brick at 2 points
                // plays entry 1.
                if (breakSounds != null && breakSounds.get(hitPoints-1) != null && breakSounds.get(hitPoints-1).length() > 0) {
                    levelInst().playSound(breakSounds.get(hitPoints-1));
                }
                // A frozen brick hit for all its remaining points shatters. Emitters
                // totalHitPoints+2 and +1 and the glass sound play in place of the per-point
                // emitters.
                if (freezeIteration >= 0.5f && damage.points == hitPoints) {
                    levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(totalHitPoints+2), 0,_at, true, true);
                    levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(totalHitPoints+1), 0, _at, true, true);

                    hitPoints -= damage.points;
                    levelInst().playSound("GlassBrick-Destroy");
                } else {
                    // One emitter plays per point lost, indexed by the points already lost, and
                    // emitters with particleLayer 1000 are skipped. For example, totalHitPoints 3
                    // and hitPoints 3 hit for 2 plays emitters 0 and 1, leaves hitPoints at 1, and
                    // shows frame group 2.
                    while (damage.points > 0) {
                        //Create effect
                        if (objectTemplate.emitterBundle.emitters.get(totalHitPoints-hitPoints).particleLayer != 1000) {
                            levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(totalHitPoints-hitPoints), 0, _at, true, true);
                        }
                        hitPoints--;
                        damage.points--;
                    }
                    if (hitPoints == 0) {
                        // At 0 the final emitter, at index totalHitPoints, also plays.
                        if (objectTemplate.emitterBundle.emitters.get(totalHitPoints).particleLayer != 1000) {
                            levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(totalHitPoints), 0, _at, true, true);
                        }
                    }
                }
                setFrameGroupIndex(totalHitPoints-hitPoints);
                levelInst().brickDamaged(this);
                if (hitPoints == 0)  {
                    // Only the effect hook runs now; finish runs on the next iterateByDelta.
                    finishEffect();
                }
            } else {
                Damage.release(damage);
                return true;
            }
        }
        Damage.release(damage);
        // Returns true once no hit points remain.
        destroyed = hitPoints <= 0;
        return destroyed;
    }

    public void strutDestroyed(BrickStrut strut)  {
        if (struts != null) {
            struts.removeObject(strut);
            // When the last strut goes while the brick is still reactive, strut drawing stops and
            // the body's fixtures are rebuilt from the template shape instead of the cut shapes.
            if (struts.count() == 0 && isReactive()) {
                struts = null;
                if (body() != null) {
                    Box2DEx.destroyAllFixtures(body());
                    ((Shape)super.getShape()).addFixturesForObject(this, Util.FloatPointZeroPool(), 0.005f, body(), 1f, 0f, 1f, (short)2, getMaskBits(), false);
                }
            }
        }
    }

    @Override
    public boolean iterateByDelta(float delta) {
        boolean iterationEnded = false;
        // Queued damage is processed in order until one call returns true; then the whole queue is
        // cleared.
        if (damageQueue.count()>0) {
            for (Damage _damage:damageQueue) {
                if (processDamage(_damage)) {
                    break;
                }
            }
            damageQueue.removeAllObjects();
        }
        // hitPoints is exactly 0 only between the last blow and finish, which sets it to -1.
        if (hitPoints == 0) {
            finish();
        }
        iterationEnded = super.iterateByDelta(delta);
        return iterationEnded;
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 matrix) {
        super.drawWithMatrix(matrix);
        if (overlayFrame != null) {
            overlayFrame.draw();
        }
        if (struts != null) {
            for (BrickStrut _strut : struts) {
                {
                    // Each strut draws from a fresh copy of the brick matrix, so one strut's
                    // transform does not carry into the next.
                    GLKMatrix4 _matrix4 = matrix.cpy(tmpMatrix);
                    _strut.applyMatrix(_matrix4);
                    levelInst().glUtil.bind2DMatrix(_matrix4);
                    _strut.frameGroupInst.currentFrame.draw();
                }
            }
        }
    }

    @Override
    public void loadFromData(NSData data, IntRef ptr) {
        super.loadFromData(data, ptr);

        // Fields are read in the same order saveToData writes them: overlay frame, totalHitPoints,
        // hitPoints, performingEffect, lastDamage.
        overlayFrame = levelInst().scenes.texture.texture.loadFrameFromData(data, ptr);

        {
            totalHitPoints =  data.getBytes(totalHitPoints, ptr, F.sizeof(totalHitPoints));
        }
        {
            hitPoints =  data.getBytes(hitPoints, ptr, F.sizeof(hitPoints));
        }
        {
            performingEffect =  data.getBytes(performingEffect, ptr, F.sizeof(performingEffect));
        }
        lastDamage = new Damage().initFromData(data, ptr);
    }

    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);
        levelInst().scenes.texture.texture.saveFrame(overlayFrame, data);

        {
            data.appendBytes(totalHitPoints, F.sizeof(totalHitPoints));
        }
        {
            data.appendBytes(hitPoints, F.sizeof(hitPoints));
        }
        {
            data.appendBytes(performingEffect, F.sizeof(performingEffect));
        }
        lastDamage.saveToData(data);
    }


    /**
     * Subclasses return one sound per hit point. The null returned here means no break sound.
     */
    public NSArray<String> getBreakSounds() {
        return null;
    }
}
