/*
 * Turns a hit on a scene object into pickup objects for a level. A main random generator chooses
 * between a collectable sub-generator and a power-up sub-generator, and the resulting event code
 * selects what to spawn: 100–114 are collectables and 200–218 are power-ups. Collectables are
 * scattered in evenly spaced rings around the source position, while each power-up appears in
 * place. Two countdowns kept between calls, a power-up cooldown and an extra-gold window, are
 * advanced by iterateByDelta and change which events createRandomPickableObjectsAt accepts.
 * initWithMainProbabilities must run before spawning.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.brickbreaker.game.core.collectable.Collectable;
import com.evvitro.games.brickbreaker.game.core.collectable.CrystalCollectable;
import com.evvitro.games.brickbreaker.game.core.collectable.GoldCollectable;
import com.evvitro.games.brickbreaker.game.core.collectable.RelicCollectable;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpBallExtraGold;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpBallFiery;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpBallIcy;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpBallLightning;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpBallMassive;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpBallOverload;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpBallSpeed;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpBallSplit;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpLevelMineInventory;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpLevelMineSideCannon;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpLevelMineSpeed;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpPaddleCannon;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpPaddleCharge;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpPaddleDischarge;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpPaddleExpand;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpPaddleLock;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpPaddleMagnetic;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpPaddleShrink;
import com.evvitro.games.brickbreaker.game.core.powerup.PowerUpPaddleSlow;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.A;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectTemplate;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.RandomEventGenerator;
import com.evvitro.games.lib.util.Util;

import java.util.Locale;

public class PickableObjectFactory {
    /**
     * Gold pieces per collectable event, indexed by event code minus 100, and read together with
     * the two tables below.
     */
    private static final int[] goldCounts;
    private static final int[] crystalCounts;
    private static final int[] crystalFragmentCounts;
    /**
     * Selects templates whose name starts with "Collectable-Crystal-", for use when no specific
     * crystal variation template is found.
     */
    public static final NSPredicate crystalTemplatePredicate;
    static final NSPredicate relicTemplatePredicate;
    /**
     * A single scratch array, static and so shared by every factory instance, refilled with one
     * template whenever a specific variation template is found.
     */
    static NSArray objectTemplateArray;
    /**
     * Collectable event forced while the extra-gold window is active and valuable drops are
     * requested; -1 turns this override off.
     */
    public int mostValuableCollectableEvent;
    public RandomEventGenerator mainEventGenerator;
    public RandomEventGenerator collectableEventGenerator;
    public RandomEventGenerator powerUpEventGenerator;
    /**
     * When true, every power-up roll is replaced by a collectable roll; reset leaves this flag
     * unchanged.
     */
    public boolean powerUpGenerationDisabled;
    /**
     * Seconds until another power-up may spawn; 0 means one is allowed now.
     */
    public float nextPowerUpTimeLeft;
    /**
     * Seconds left in the extra-gold window; a nonzero value enables the most-valuable override.
     */
    public float extraGoldEffectTimeLeft;

    /**
     * Builds the three generators with event codes 0–2, 100–114 and 200–218, so each probability
     * array must match its generator's count (3, 15, 19). Main event 0 defers to the collectable
     * generator and main event 1 to the power-up generator; main event 2 gets no sub-generator
     * here.
     */
    public PickableObjectFactory initWithMainProbabilities(float[] _mainGenerationProbabilities, float[] _collectableGenerationProbabilities, int _mostValuableCollectableEvent, float[] _powerUpGenerationProbabilities) {
        int[] mainEvents = new int[3];
        int[] collectableEvents = new int[15];
        int[] powerUpEvents = new int[19];
        // The hundreds digit marks the category, which createRandomPickableObjectsAt tests with
        // rawValue / 100.
        for (int i = 0; i < 3; i++) {
            mainEvents[i] = i + 0;
        }
        for (int i = 0; i < 15; i++) {
            collectableEvents[i] = i + 100;
        }
        for (int i = 0; i < 19; i++) {
            powerUpEvents[i] = i + 200;
        }
        this.mainEventGenerator = new RandomEventGenerator<>().initWithEventCount(3, mainEvents, _mainGenerationProbabilities, false);
        this.collectableEventGenerator = new RandomEventGenerator<>().initWithEventCount(15, collectableEvents, _collectableGenerationProbabilities, false);
        this.powerUpEventGenerator = new RandomEventGenerator<>().initWithEventCount(19, powerUpEvents, _powerUpGenerationProbabilities, false);
        this.mostValuableCollectableEvent = _mostValuableCollectableEvent;
        this.mainEventGenerator.setSubEvents(this.collectableEventGenerator, 0);
        this.mainEventGenerator.setSubEvents(this.powerUpEventGenerator, 1);
        return this;
    }

    /**
     * Extends but never shortens the window: with 3 s left, applying 2 s keeps 3 s, while applying
     * 5 s raises it to 5 s.
     */
    public void applyExtraGoldEffectForTime(float _time) {
        this.extraGoldEffectTimeLeft = M.MAX(this.extraGoldEffectTimeLeft, _time);
    }

    /**
     * Chooses one event and adds its objects to level.createdGameObjects; sourceObject's scene is
     * cast directly to LevelInst, so it must be one. A specificCollectableVariation accepted by
     * A.StoB narrows crystal fragments and relics to one named template when that template exists.
     */
    public void createRandomPickableObjectsAt(FloatPoint _position, FloatPoint _impulse, SceneObject sourceObject, String specificCollectableVariation, boolean onlyValuableCollectables) {
        LevelInst level = (LevelInst) sourceObject.scene;
        int rawValue;
        // The override needs all three conditions; otherwise the main generator rolls normally. A
        // forced code in the 200s would still go through the power-up cooldown check below.
        if (onlyValuableCollectables && this.extraGoldEffectTimeLeft != 0f && this.mostValuableCollectableEvent != -1) {
            rawValue = this.mostValuableCollectableEvent;
        } else {
            rawValue = this.mainEventGenerator.randomEvent();
        }
        // power-up events are in the 200 range
        if (rawValue / 100 == 2) {
            float maxPowerUpDelayTime = 0.75f;
            // A power-up survives only when generation is enabled and the cooldown has reached 0,
            // and it then restarts the 0.75 s cooldown. Otherwise the drop is rerolled as a
            // collectable, so a blocked power-up still yields something.
            if (!this.powerUpGenerationDisabled && this.nextPowerUpTimeLeft == 0f) {
                this.nextPowerUpTimeLeft = maxPowerUpDelayTime;
            } else {
                rawValue = this.collectableEventGenerator.randomEvent();
            }
        }
        // Codes with no case fall out of the switch and spawn nothing.
        switch (rawValue) {
            // Events 100–113 mix gold, crystals and crystal fragments according to the three count
            // tables. Per the literal lists, 103 gives 4 gold, 107 gives 4 gold and 1 crystal, and
            // 111 gives 3 fragments.
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            {
                // The source impulse scaled by 0.005 becomes a shared drift velocity for every
                // piece, before each piece gets its own outward push.
                Vector2 levelImpulse = P.V2.next(_impulse.x * 0.005f, _impulse.y * 0.005f);
                int goldCount = goldCounts[rawValue - 100];
                // One random rotation shared by the gold, crystal and fragment rings, so all three
                // start from the same angle offset.
                float variation = Util.randomFloat();
                float offset = 0f;
                while (offset < (float) goldCount) {
                    float speed = 0.25f + Util.randomFloat() * 0.75f;
                    // Spaces the pieces evenly around a full turn: with 4 gold and variation 0.1,
                    // the angles are 0.1, 0.35, 0.6 and 0.85 of a turn.
                    float angle = (offset / (float) goldCount + variation) * 6.2831855F;
                    // The same direction-times-speed vector sets both the spawn offset (5 units
                    // per unit length) and the impulse (0.0625 per unit length), so pieces placed
                    // farther out also fly faster.
                    float ix = M.cosf(angle) * speed;
                    float iy = M.sinf(angle) * speed;
                    Collectable collectable = new GoldCollectable().initOnTheFlyAt(
                                                                    P.FloatPointMake_P_N(
                                                                                    _position.x + 5f * ix,
                                                                                       _position.y + 5f * iy),
                                                                    level.scenes.objectTemplates.get("Collectable-Gold"),
                                                                    level,
                                                                    "TODO");
                    // Velocity is set first and the impulse is added on top; setting the velocity
                    // afterwards would overwrite the outward push.
                    collectable.body.setLinearVelocity(levelImpulse);
                    collectable.body.applyLinearImpulse(P.V2.next(0.0625f * ix, 0.0625f * iy), collectable.body.getPosition(), true);
                    level.createdGameObjects.addObject(collectable);
                    offset++;
                }

                int crystalCount = crystalCounts[rawValue - 100];
                // A lone crystal spawns 5 units out; two or more spawn farther out, at 10.
                float distance = crystalCount > 1 ? 10f : 5f;
                offset = 0f;
                while (offset < (float) crystalCount) {
                    float speed = 0.25f + Util.randomFloat() * 0.75f;
                    float angle = (offset / (float) crystalCount + variation) * 6.2831855F;
                    float ix = M.cosf(angle) * speed;
                    float iy = M.sinf(angle) * speed;
                    Collectable collectable = new CrystalCollectable().initOnTheFlyAt(P.FloatPointMake_P_N(
                                                                    _position.x + distance * ix,
                                                                       _position.y + distance * iy),
                                                                    level.scenes.objectTemplates.get("Collectable-Crystal"),
                                                                    level,
                                                                    "TODO");
                    collectable.body.setLinearVelocity(levelImpulse);
                    collectable.body.applyLinearImpulse(P.V2.next(0.0625f * ix, 0.0625f * iy), collectable.body.getPosition(), true);
                    level.createdGameObjects.addObject(collectable);
                    offset++;
                }

                int crystalFragmentCount = crystalFragmentCounts[rawValue - 100];
                // Fragments use 8 units when there are several and 5 when there is one; with a
                // count of 0 the whole block below is skipped, including the template lookup.
                distance = crystalFragmentCount > 1 ? 8f : 5f;

                if (crystalFragmentCount != 0) {
                    SceneObjectTemplate templateForCrystals = null;
                    // The variation picks the template "Collectable-Crystal-<variation>"; if it is
                    // missing, the lookup leaves null and the code falls back to every crystal
                    // template.
                    if (A.StoB(specificCollectableVariation)) {
                        Locale usLocale = Locale.US;
                        Object[] crystalCollectionName = new Object[] {
                           specificCollectableVariation 
                        };
                        templateForCrystals = level.scenes.objectTemplates.get(String.format(usLocale, "Collectable-Crystal-%s", crystalCollectionName));
                    }
                    // With a found template, the shared static array holds only that template;
                    // otherwise the predicate filters all level templates down to the
                    // "Collectable-Crystal-" ones, and each fragment below draws one at random.
                    NSArray objectTemplates = (templateForCrystals != null) ? 
                            PickableObjectFactory.objectTemplateArray.set(templateForCrystals) : 
                                level.scenes.objectTemplates.allValues().filteredArrayUsingPredicate(PickableObjectFactory.crystalTemplatePredicate);
                    offset = 0f;
                    while (offset < (float) crystalFragmentCount) {
                        float speed = 0.25f + Util.randomFloat() * 0.75f;
                        float angle = (offset / (float) crystalFragmentCount + variation) * 6.2831855F;
                        float ix = M.cosf(angle) * speed;
                        float iy = M.sinf(angle) * speed;
                        Collectable fragment = new CrystalCollectable().initOnTheFlyAt(
                                                                        P.FloatPointMake_P_N(
                                                                                        _position.x + distance * ix, _position.y + distance * iy),
                                                                        (SceneObjectTemplate) objectTemplates.randomObject(),
                                                        level,
                                                        "TODO");
                        fragment.body.setLinearVelocity(levelImpulse);
                        fragment.body.applyLinearImpulse(P.V2.next(0.0625f * ix, 0.0625f * iy), fragment.body.getPosition(), true);
                        level.createdGameObjects.addObject(fragment);
                        offset++;
                    }
                }

                return;
            }
            // Event 114 spawns exactly one relic at the source position itself, pushed in a random
            // direction rather than a ring slot; its variation lookup mirrors the fragment one,
            // using "Collectable-Relic-" names.
            case 114:
            {
                SceneObjectTemplate template = null;
                if (A.StoB(specificCollectableVariation)) {
                    Locale usLocale = Locale.US;
                    Object[] relicTemplateName = new Object[] {
                       specificCollectableVariation 
                    };
                    template = level.scenes.objectTemplates.get(String.format(usLocale, "Collectable-Relic-%s", relicTemplateName));
                }
                NSArray relicTemplates = (template != null) ? 
                        PickableObjectFactory.objectTemplateArray.set(template) : 
                            level.scenes.objectTemplates.allValues().filteredArrayUsingPredicate(PickableObjectFactory.relicTemplatePredicate);
                Vector2 levelImpulse = P.V2.next(_impulse.x * 0.005f, _impulse.y * 0.005f);


                float speed = 0.25f + Util.randomFloat() * 0.75f;
                float angle = Util.randomFloat() * 6.2831855F;
                float ix = M.cosf(angle) * speed;
                float iy = M.sinf(angle) * speed;
                Collectable relic = new RelicCollectable().initOnTheFlyAt(_position,
                                                                                (SceneObjectTemplate) relicTemplates.randomObject(),
                                                                level,
                                                                "TODO");
                relic.body.setLinearVelocity(levelImpulse);
                relic.body.applyLinearImpulse(P.V2.next(0.0625f * ix, 0.0625f * iy), relic.body.getPosition(), true);
                level.createdGameObjects.addObject(relic);


                return;
            }
            // Each power-up code maps to one class created at the source position with no scatter
            // or impulse; every code from 200 to 218 has a case.
            case 214:
            level.createdGameObjects.addObject(new PowerUpPaddleExpand().initAt(_position, level));
            return;
            case 217:
            level.createdGameObjects.addObject(new PowerUpPaddleShrink().initAt(_position, level));
            return;
            case 210:
            level.createdGameObjects.addObject(new PowerUpLevelMineSpeed().initAt(_position, level));
            return;
            case 218:
            level.createdGameObjects.addObject(new PowerUpPaddleSlow().initAt(_position, level));
            return;
            case 211:
            level.createdGameObjects.addObject(new PowerUpPaddleCannon().initAt(_position, level));
            return;
            case 209:
            level.createdGameObjects.addObject(new PowerUpLevelMineSideCannon().initAt(_position, level));
            return;
            case 208:
            level.createdGameObjects.addObject(new PowerUpLevelMineInventory().initAt(_position, level));
            return;
            case 212:
            level.createdGameObjects.addObject(new PowerUpPaddleCharge().initAt(_position, level));
            return;
            case 213:
            level.createdGameObjects.addObject(new PowerUpPaddleDischarge().initAt(_position, level));
            return;
            case 216:
            level.createdGameObjects.addObject(new PowerUpPaddleMagnetic().initAt(_position, level));
            return;
            case 215:
            level.createdGameObjects.addObject(new PowerUpPaddleLock().initAt(_position, level));
            return;
            case 207:
            level.createdGameObjects.addObject(new PowerUpBallSplit().initAt(_position, level));
            return;
            case 201:
            level.createdGameObjects.addObject(new PowerUpBallFiery().initAt(_position, level));
            return;
            case 202:
            level.createdGameObjects.addObject(new PowerUpBallIcy().initAt(_position, level));
            return;
            case 203:
            level.createdGameObjects.addObject(new PowerUpBallLightning().initAt(_position, level));
            return;
            case 200:
            level.createdGameObjects.addObject(new PowerUpBallExtraGold().initAt(_position, level));
            return;
            case 206:
            level.createdGameObjects.addObject(new PowerUpBallSpeed().initAt(_position, level));
            return;
            case 205:
            level.createdGameObjects.addObject(new PowerUpBallOverload().initAt(_position, level));
            return;
            case 204:
            level.createdGameObjects.addObject(new PowerUpBallMassive().initAt(_position, level));
            return;
        }
    }

    /**
     * Clears both countdowns, so power-ups are allowed again and the extra-gold window is closed;
     * powerUpGenerationDisabled keeps its value.
     */
    public void reset() {
        this.extraGoldEffectTimeLeft = 0f;
        this.nextPowerUpTimeLeft = 0f;
    }

    /**
     * Counts both timers down by _delta and clamps them at 0, so the zero checks elsewhere pass
     * once the time is spent: 0.75 s with deltas of 0.5 goes to 0.25, then to 0.
     */
    public void iterateByDelta(float _delta) {
        if (this.nextPowerUpTimeLeft != 0f) {
            this.nextPowerUpTimeLeft = M.MAX(this.nextPowerUpTimeLeft - _delta, 0f);
        }
        if (this.extraGoldEffectTimeLeft != 0f) {
            this.extraGoldEffectTimeLeft = M.MAX(this.extraGoldEffectTimeLeft - _delta, 0f);
        }
    }

    /**
     * Reads the three fields in the same order that saveToData writes them, passing position to
     * each read. The generators and mostValuableCollectableEvent are not stored and come from
     * initWithMainProbabilities.
     */
    public void loadFromData(NSData d, IntRef position) {
        D.ef("nsdata-enabled", true, "PickableObjectFactory");
        D.identRight();
        this.powerUpGenerationDisabled = d.getBytes(this.powerUpGenerationDisabled, position, F.sizeof(this.powerUpGenerationDisabled));
        this.nextPowerUpTimeLeft = d.getBytes(this.nextPowerUpTimeLeft, position, F.sizeof(this.nextPowerUpTimeLeft));
        this.extraGoldEffectTimeLeft = d.getBytes(this.extraGoldEffectTimeLeft, position, F.sizeof(this.extraGoldEffectTimeLeft));
        D.identLeft();
    }

    /**
     * Writes only the power-up flag and the two countdowns, in the order loadFromData expects;
     * reordering either method breaks data written by the other.
     */
    public void saveToData(NSMutableData d) {
        D.ef("nsdata-enabled", true, "PickableObjectFactory");
        D.identRight();
        d.appendBytes(this.powerUpGenerationDisabled, F.sizeof(this.powerUpGenerationDisabled));
        d.appendBytes(this.nextPowerUpTimeLeft, F.sizeof(this.nextPowerUpTimeLeft));
        d.appendBytes(this.extraGoldEffectTimeLeft, F.sizeof(this.extraGoldEffectTimeLeft));
        D.identLeft();
    }

    static {
        // Each table has one entry per collectable event 100–114; index 14, the relic, is zero in
        // all three because case 114 spawns its relic separately.
        goldCounts = F.fillIntArray(15, true, new int[]{1, 2, 3, 4, 5, 6, 0, 4, 0, 0, 0, 0, 0, 0, 0});
        crystalCounts = F.fillIntArray(15, true, new int[]{0, 0, 0, 0, 0, 0, 1, 1, 2, 0, 0, 0, 0, 0, 0});
        crystalFragmentCounts = F.fillIntArray(15, true, new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 0});
        // Name-prefix filters applied to all level templates when no specific variation template
        // is found.
        crystalTemplatePredicate = NSPredicate.predicateWithFormat(new PredicateFilter<SceneObjectTemplate>() {
            @Override
            public boolean check(final SceneObjectTemplate variable, final Object binding) {
                return variable.name.startsWith("Collectable-Crystal-");
            }
        });
        relicTemplatePredicate = NSPredicate.predicateWithFormat(new PredicateFilter<SceneObjectTemplate>() {
            @Override
            public boolean check(final SceneObjectTemplate variable, final Object binding) {
                return variable.name.startsWith("Collectable-Relic-");
            }
        });
        objectTemplateArray = new NSArray<>();
    }
}
