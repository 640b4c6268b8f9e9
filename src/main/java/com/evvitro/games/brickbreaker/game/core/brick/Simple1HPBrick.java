/*
 * A one-hit-point breakable brick that can break into a set of smaller bricks, chosen by where the
 * damage landed, when its template has split variations. Split variations are read from each
 * template's "Brick-SplitVariation" properties into a shared static dictionary keyed by template
 * name. When the brick finishes, finish queues a splitting brick for postIterate. postIterate
 * picks the variation whose position is nearest the damage point, inserts the child bricks into
 * gameObjects right after this one and links neighbours. The last colliding object is remembered
 * so the children can ignore it while they still touch it, and both references are saved and
 * restored as gameObjects indices.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Contact;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.CollidingObject;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.PickableObjectFactory;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.B2Math;
import com.evvitro.games.lib.box2dex.Box2DEx;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.interop.dispatch_once_t;
import com.evvitro.games.lib.scene.SceneList;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectTemplate;
import com.evvitro.games.lib.texture.Shape;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Property;

public class Simple1HPBrick extends BreakableBrick {
    /**
     * Guards the one-time creation of the shared variations dictionary.
     */
    static dispatch_once_t onceToken = new dispatch_once_t();
    static NSMutableDictionary<String, NSMutableArray<BrickSplitVariation>> variationsRef = null;
    
    /**
     * Creates the dictionary on the first call through dispatch_once and returns that same
     * instance on every later call. Its entries stay across levels until
     * deallocSharedTemplateVariations empties it.
     */
    static public NSMutableDictionary<String, NSMutableArray<BrickSplitVariation>> sharedTemplateVariations() {
        F.dispatch_once(onceToken, new ExtendedRunnable<Object>() {
            @Override
            public void callback() {
                variationsRef = (new NSMutableDictionary<String, NSMutableArray<BrickSplitVariation>>()).init();
            }
        });
        return variationsRef;
    }
    
    /**
     * For each scene template that has "Brick-SplitVariation" values, builds the variations in
     * property order and stores them under the template name, replacing an earlier entry with that
     * name. Templates without the key leave existing entries as they are. This must run before
     * postIterate looks up variations.
     */
    static public void initSharedTemplateVariationsForLevelInst(LevelInst levelInst) {
        NSMutableDictionary<String, NSMutableArray<BrickSplitVariation>> ret = sharedTemplateVariations();
        NSArray<Property> variations;

        for (SceneObjectTemplate template : levelInst.scenes.objectTemplatesByIndex) {
            // A null result means the template has no split variations, and it is skipped.
            variations = template.properties.allValuesForKey("Brick-SplitVariation");
            if (variations != null) {
                NSMutableArray<BrickSplitVariation> mVariations = (new NSMutableArray<BrickSplitVariation>()).initWithCapacity(variations.count());
                for (Property v : variations) {
                    mVariations.addObject((new BrickSplitVariation()).initFromTemplateVariation(v.stringArrayValue()));
                }
                ret.setObject(mVariations, template.name);
            }
        }
    }

    static public void deallocSharedTemplateVariations() {
        // Only the entries are removed; the instance and the once-token stay, so later calls
        // return the same, now empty, dictionary.
        sharedTemplateVariations().removeAllObjects();
    }

    public boolean splits;
    /**
     * The most recent object seen in collision. It decides which object the children will ignore,
     * and it is cleared after a split or when finish does not queue one.
     */
    public CollidingObject lastCollisionObject;
    /**
     * Collisions with this object are ignored until iterateByDelta finds that the two bodies no
     * longer touch.
     */
    public CollidingObject objectToSkipCollisionWith;

    @Override
    public Simple1HPBrick initFromData(NSData data, IntRef pos, LevelInst levelInst) {
        super.initFromData(data, pos, levelInst);
        // This is only the template-level value; postLoad refines it with the instance's own
        // "Brick-Splits" property.
        splits = objectTemplate.properties.hasKeyWithPrefix("Brick-SplitVariation");
        return this;
    }
    
    @Override
    public void postLoad() {
        super.postLoad();
        initHitPoints(1);
        // Splitting also needs instance properties, with "Brick-Splits" either absent (the default
        // -1) or non-zero. A value of 0, or null properties, turns splitting off.
        splits = objectTemplate.properties.hasKeyWithPrefix("Brick-SplitVariation") && properties != null && properties.intForKey("Brick-Splits", -1) != 0;
    }

    @Override
    public void destroy() {
        super.destroy();
        objectToSkipCollisionWith = null;
    }
    
    @Override
    public void finish() {
        // Only a splitting brick with freezeIteration below 0.5 is queued for postIterate.
        // Otherwise no split will read lastCollisionObject, so it is dropped.
        if (splits && freezeIteration < 0.5f)
            levelInst().postIterationGameObjects.addObject(this);
        else
            lastCollisionObject = null;
        super.finish();
    }

    @Override
    public PickableObjectFactory pickableObjectFactory() {
        // A splitting brick returns no factory; only non-splitting bricks use the "Common"
        // pickable factory.
        return ((splits) ? null : levelInst().pickableObjectFactories.objectForKey("Common"));
    }
    
    static final String soundNames[] = new String[]{"Brick-Damage-Rock-01", "Brick-Damage-Rock-02",  "Brick-Damage-Rock-03"};
    static final NSArray<NSArray<String>> breakSoundVariations = new NSArray<NSArray<String>>();
    
    static {
        // Gives three variations, each holding a single rock sound; getBreakSounds picks one at
        // random.
        for (int i = 0; i < 3; i++)
            breakSoundVariations.add(new NSArray(new String[]{soundNames[i]}));
    }
    
    @Override
    public NSArray<String> getBreakSounds() {
        return breakSoundVariations.randomObject();
    }
    
    @Override
    public boolean collision(CollidingObject object, Contact contact) {
        // Returning false here skips the base collision handling entirely, and lastCollisionObject
        // is not updated.
        if (object == objectToSkipCollisionWith)
            return false;
        lastCollisionObject = object;
        return super.collision(object, contact);
    }

    @Override
    public boolean iterateByDelta(float delta) {
        // Clears the skip once either object is not reactive or the two bodies stop touching, so
        // the skip lasts only while the overlap from spawning lasts.
        if (objectToSkipCollisionWith != null && !(isReactive() && objectToSkipCollisionWith.isReactive() && Box2DEx.b2AreBodiesTouching(body(), objectToSkipCollisionWith.body()))) {
            objectToSkipCollisionWith = null;
        }
        return super.iterateByDelta(delta);
    }
    
    @Override
    public void postIterate() {
        BrickSplitVariation newBrickList;
        Simple1HPBrick newBrick;
        float curDist;
        int i, j, baseIndex;
        FloatPoint bp;
        Shape targetShape;
        NSMutableArray<Brick> newBricks;
        
        // Expects initSharedTemplateVariationsForLevelInst to have stored at least one variation
        // under this template name, since index 0 is read below.
        NSArray<BrickSplitVariation> variations = sharedTemplateVariations().get(objectTemplate.name);
        Vector2 damageVector;
        // The first contact point of the last damage, made relative to the brick's world position.
        // With no manifold it is zero, so the variation nearest the centre wins.
        if (lastDamage.manifold != null) {
            damageVector = P.V2.next(lastDamage.manifold.getPoints()[0]).sub(worldPosition(P.V2.next()));
        } else {
            damageVector = Vector2.Zero.cpy();
        }
        int splitVariant = 0;
        // A linear scan keeps the first smallest distance, so ties go to the lower index. For
        // example, with positions (-1,0) and (1,0) and damage at (0.4,0.1), the distances are
        // about 1.40 and 0.61, which picks index 1.
        float minSquareDistance = B2Math.b2Distance(variations.get(0).position, damageVector);

        for (int vi = 1, ve = variations.count(); vi < ve; vi++) {
            curDist = B2Math.b2Distance(variations.get(vi).position, damageVector);
            if (curDist < minSquareDistance) {
                minSquareDistance = curDist;
                splitVariant = vi;
            }
        }
        
        SceneList sceneObjects = levelInst().scenes;
        newBrickList = variations.get(splitVariant);
        bp = position(P.FP.next());
        
        // Each child is inserted at this same index. Because the loop runs from the last template
        // down to the first, the children end up in brickTemplates order right after this brick.
        baseIndex = levelInst().gameObjects.indexOfObject(this) + 1; 
        
        newBricks = (new NSMutableArray<Brick>()).initWithCapacity(newBrickList.brickTemplates.count());
        Shape originalShape;
        for (i = newBrickList.brickTemplates.count() - 1; i >= 0; i--) {
            // The cast expects every child template to produce a Simple1HPBrick.
            newBrick = (Simple1HPBrick)sceneObjects.factory.sceneObjectWithTemplate(sceneObjects.objectTemplates.get(newBrickList.brickTemplates.get(i)), levelInst());
            originalShape = newBrick.getOriginalShape();
            // The position is set before postLoad: the brick's position plus this template's
            // offset.
            newBrick.setOriginalPosition(bp.x + newBrickList.brickOffsets[i].x, bp.y + newBrickList.brickOffsets[i].y);
            newBrick.postLoad();
            // Overwrites the value postLoad computed, so a child whose template has variations can
            // split again whatever its instance properties say.
            newBrick.splits = newBrick.objectTemplate.properties.hasKeyWithPrefix("Brick-SplitVariation");
            // Children ignore the last colliding object, unless it is a Ball with the deMassive
            // effect, which keeps hitting them.
            if (!(lastCollisionObject instanceof Ball) || ((Ball)lastCollisionObject).destructionEffect != Enums.BallDestructionEffectType.deMassive)
                newBrick.objectToSkipCollisionWith = lastCollisionObject;
            newBricks.addObject(newBrick);
            levelInst().gameObjects.insertObject(newBrick, baseIndex);
            // Links the child both ways with each reactive neighbour of this brick whose shape
            // shares exactly two common points with the child's shape at their relative offset.
            // Each neighbour is cast to Brick.
            for (SceneObject o : allObjectNeighbours()) {
                Brick n = (Brick)o;
                if (n.isReactive()) {
                    targetShape = n.getOriginalShape();
                    if (targetShape.commonPointsWithShape(originalShape, newBrick.vectorFrom(P.FP.next(), n), 2) == 2) {
                        n.allObjectNeighbours().addObject(newBrick);
                        newBrick.allObjectNeighbours().addObject(n);
                    }
                }
            }
        }
        
        // Checks each unordered pair of children once and links them both ways under the same
        // two-point test.
        for (i = 0; i < newBricks.count() - 1; i++) {
            originalShape = newBricks.get(i).getOriginalShape();
            for (j = i + 1; j < newBricks.count(); j++) {
                targetShape = newBricks.get(j).getOriginalShape();
                if (targetShape.commonPointsWithShape(originalShape, newBricks.get(i).vectorFrom(P.FP.next(), newBricks.get(j)), 2) == 2) {
                    newBricks.get(i).allObjectNeighbours().addObject(newBricks.get(j));
                    newBricks.get(j).allObjectNeighbours().addObject(newBricks.get(i));
                }
            }
        }

        lastCollisionObject = null;
    }
    
    @Override
    public void postLoadFromData(NSData data, IntRef pos) {
        // Reads two gameObjects indices in the same order that postSaveToData writes them.
        lastCollisionObject = (CollidingObject)levelInst().gameObjects.objectAtIndexFromData(data, pos);
        objectToSkipCollisionWith = (CollidingObject)levelInst().gameObjects.objectAtIndexFromData(data, pos);
    }
    
    @Override
    public void postSaveToData(NSMutableData data) {
        // Appends the index of each object to data; this order must match postLoadFromData.
        levelInst().gameObjects.indexOfObject(lastCollisionObject, data);
        levelInst().gameObjects.indexOfObject(objectToSkipCollisionWith, data);
    }    
}
