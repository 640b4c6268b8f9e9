/*
 * Runs a particle pool that is allocated once and shared by all emitter instances, with optional
 * shared access through a lazily created reference. Particles live either in the free list
 * `particles` or in `activeParticles`; addParticleForEmitterInst pops from the end of the free
 * list, and the filter and remove methods hand finished or discarded particles back to it. Each
 * step of iterateByDelta advances active particles and reclaims finished ones. It then derives a
 * load factor from the free fraction, collects how many particles each active emitter wants,
 * scales those requests to the free space, emits, and prunes the emitter lists. The draw methods
 * only read activeParticles and select by emitter or by layer.
 */
package com.evvitro.games.lib.particles;

import com.evvitro.games.Enums;
import com.evvitro.games.engine.core.BooleanRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.ObjectRef;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.interop.dispatch_once_t;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;

public class ParticleSystem {
    /**
     * Guards the single creation of particleSystemRef inside sharedParticleSystemRef.
     */
    static BooleanRef onceToken = new dispatch_once_t();
    private static ObjectRef<ParticleSystem> particleSystemRef = null;
    
    /**
     * When above zero, filterParticles takes the slower path that groups finished particles by
     * emitter and reports counts to destruction delegates; otherwise finished particles are simply
     * handed back to the free list.
     */
    public int particlesDestroyedEventNeedCount;
    /**
     * Scratch lists cleared and refilled on each filterParticles call rather than allocated per
     * frame.
     */
    private NSMutableArray<Particle> particlesToDestroy = new NSMutableArray<>();
    private NSMutableArray<Particle> particlesForEmitterInst = new NSMutableArray<>();
    /**
     * Pool capacity fixed at init; also the divisor for the load factor in both iterate methods.
     */
    private int maxParticleCount;
    /**
     * Free list of idle particles; new particles are taken from its end.
     */
    public NSMutableArray<Particle> particles;
    public NSMutableArray<Particle> activeParticles;
    public NSMutableArray<EmitterInst> emitters;
    /**
     * reset relies on setActive(false) taking an emitter out of this list, or its while loop would
     * never end.
     */
    public NSMutableArray<EmitterInst> activeEmitters;
    public float globalEmissionRateMultiplier;
    /**
     * Doubled free fraction of the pool, recomputed on every iteration: 300 free out of 1000 gives
     * 0.6.
     */
    public float loadEmissionRateMultiplier;
    
    public VertexArray particlesVertexArray;
    
    /**
     * The ObjectRef is created once on first call; its value stays null until
     * setSharedParticleSystem stores a system.
     */
    public static ObjectRef<ParticleSystem> sharedParticleSystemRef() {
        
        F.dispatch_once(onceToken, new ExtendedRunnable<Object>() {
            
            @Override
            public void callback() {
                particleSystemRef = new ObjectRef<>();
            }
            
        });
        
        return particleSystemRef;
    }
    
    public static ParticleSystem sharedParticleSystem() {
        return sharedParticleSystemRef().value;
    }
    
    public static ParticleSystem setSharedParticleSystem(ParticleSystem value) {
        sharedParticleSystemRef().value = value;
        return value;
    }

    /**
     * Must run before any other instance method, since it creates every list and preallocates all
     * maxParticleCount particles into the free list. The vertex buffer is only built when
     * vertexAttributes is non-zero; with 100 particles and 4 attributes it holds 100 * 7 * 8 * 4 =
     * 22400 floats.
     */
    public ParticleSystem initWithMaxParticleCount(int maxParticleCount, int vertexAttributes, float emitRate) {
        emitters = new NSMutableArray<EmitterInst>(1);
        activeEmitters = new NSMutableArray<EmitterInst>(1);
        this.maxParticleCount = maxParticleCount;
        particles = new NSMutableArray<>(this.maxParticleCount);
        activeParticles = new NSMutableArray<>(this.maxParticleCount);
        for ( int i = 0; i < this.maxParticleCount; i++ ) {
            particles.addObject(new Particle());
        }
        if ( vertexAttributes != 0 ) {
            int size = maxParticleCount * (3 + vertexAttributes) * 8 * 4;
            float[] vertexData = new float[size];
            particlesVertexArray = new VertexArray(vertexData, size, 3, GLUtil.texture2DColorVertexAttributes, false);
        }
        // Reciprocal of emitRate: emitRate 2 gives 0.5, which halves the divisor in
        // pregenerateParticlesForEmitterInst and so doubles the pregenerated count.
        globalEmissionRateMultiplier = 1.0f / emitRate;
        loadEmissionRateMultiplier = 1.0f;
        return this;
    }
    
    public void dealloc() {
        // The vertex array exists only when init got a non-zero vertexAttributes.
        if ( particlesVertexArray != null ) {
            F.free(particlesVertexArray.vertexData);
        }
    }
    
    public float emissionRateMultiplier() {
        return globalEmissionRateMultiplier * loadEmissionRateMultiplier;
    }

    public int activeParticleCount() {
        return activeParticles.count();
    }
    
    public NSArray<EmitterInst> allActiveEmitterInsts() {
        return new NSArray<EmitterInst>(activeEmitters);
    }

    /**
     * Counts by reference identity with the emitter, scanning every active particle.
     */
    public int particleCountForEmitterInst(final EmitterInst emitterInst) {
        int ret = 0;
        for ( Particle p : activeParticles ) {
            if ( p.emitterInst == emitterInst ) {
                ret++;
            }
        }
        return ret;
    }


    public int particleCountBetweenLayer(int beginLayer, int endLayer) {
        int ret = 0;
        for ( Particle p : activeParticles ) {
            if ( Util.inRange(p.layer, beginLayer, endLayer) ) {
                ret++;
            }
        }
        return ret;
    }
    
    public EmitterInst addEmitterInstWithEmitter(Emitter emitter, int particleLayer, FloatPoint location, boolean autoEmit, boolean active) {
        return addEmitterInstWithEmitter(emitter, particleLayer, location, autoEmit, Util._FloatRectZero, active);
    }

    /**
     * A null emitter adds nothing and returns null. The instance comes from
     * P.emitterInstPWP.next() and is registered in emitters before being activated; particles are
     * pregenerated only when it starts active and its emitter asks for it.
     */
    public EmitterInst addEmitterInstWithEmitter(Emitter emitter, int particleLayer, FloatPoint location, boolean autoEmit, FloatRect rectLocation, boolean active) {
        if ( emitter == null ) {
            return null;
        }
        EmitterInst emitterInst = P.emitterInstPWP.next().initFromEmitter(emitter, particleLayer, location, autoEmit, rectLocation, this);
        emitters.addObject(emitterInst);
        emitterInst.setActive(active);
        
        if ( active && emitter.emitterPregeneratesParticles ) {
            pregenerateParticlesForEmitterInst(emitterInst);
        }
        return emitterInst;
    }

    /**
     * Deactivates the instance and drops it from emitters. If its emitter owns its particles they
     * are reclaimed into the free list at once; otherwise its particles stay active.
     */
    public void removeEmitterInst(EmitterInst emitterInst) {
        if ( emitterInst == null )
            return;
        
        emitterInst.setActive(false);
        emitters.removeObject(emitterInst);
        if ( emitterInst.emitter.emitterOwnsParticles ) {
            activeParticles.filterUsingPredicate(removeEmitterInst_Predicate.setParam(emitterInst), particles);
        } else if ( emitterInst.sourceObject != null ) {
            // keep a copy of the current position instead of the source object
            emitterInst.sourceObject = new SimplePosition().initWithPosition(emitterInst.sourceObject.position(P.FP.next()));
        }
    }


    /**
     * Precondition: the free list is not empty, which is why callers cap their counts at
     * particles.count(). The particle is initialised before it moves to activeParticles.
     */
    public void addParticleForEmitterInst(EmitterInst emitterInst, float preemit) {
        Particle particle = particles.lastObject();
        particle.initForEmitterInst(emitterInst, preemit);
        particles.removeLastObject();
        activeParticles.addObject(particle);
    }

    /**
     * Fills an emitter with particles as if it had already run for one average lifetime. With
     * lifetimes 1 and 3 the time is 2; with emissionRate.x 0.25 and multiplier 1 that gives 8
     * particles, the count also limited by the free list. A zero multiplier returns early,
     * avoiding a division by zero.
     */
    public void pregenerateParticlesForEmitterInst(EmitterInst emitterInst) {
        float emitRateMultiplier = emissionRateMultiplier();
        if ( emitRateMultiplier == 0 ) {
            return;
        }
        float preGenTime = (emitterInst.emitter.particleLifeTime.x + emitterInst.emitter.particleLifeTime.y) * 0.5f;
        float preGenCountF = preGenTime / (emitterInst.emissionRate.x * emitRateMultiplier);
        int preGenCount = (int)M.MIN(M.truncf(preGenCountF), particles.count());
        for ( int i = 0; i < preGenCount; i++ ) {
            // Spreads preemit over i / count, so 8 particles get 0, 1/8, 2/8 and so on; all but
            // the first also get a random offset scaled by half of emissionRate.y.
            float preemit = (i + (i > 0 ? emitterInst.emissionRate.y * 0.5f * Util.randomSignedFloat() : 0)) / preGenCountF;
            addParticleForEmitterInst(emitterInst, preemit);
        }
        // Passes the fractional leftover as time: a count of 8.6 with emissionRate.x 0.25 emits 8
        // and passes 0.6 * 0.25 = 0.15.
        emitterInst.particlesPregeneratedWithTimeLeft((preGenCountF - preGenCount) * emitterInst.emissionRate.x);
    }

    public void removeParticlesOfEmitterInst(EmitterInst emitterInst) {
        activeParticles.filterUsingPredicate(removeParticlesOfEmitterInst_Predicate.setParam(emitterInst), particles);
    }

    /**
     * The range is written into a shared static array read by the predicate, which keeps only
     * layers outside it, so both ends are removed: begin 2, end 4 removes layers 2, 3 and 4.
     */
    public void removeActiveParticlesBetweenLayer(int beginLayer, int endLayer) {
        removeActiveParticlesBetweenLayer_layers[0] = beginLayer;
        removeActiveParticlesBetweenLayer_layers[1] = endLayer;
        activeParticles.filterUsingPredicate(removeActiveParticlesBetweenLayer_Predicate.setParam(removeActiveParticlesBetweenLayer_layers), particles);
    }

    /**
     * Deactivates every active emitter, forgets all emitters and moves every active particle back
     * to the free list; the copy must happen before activeParticles is cleared.
     */
    public void reset() {
        while ( activeEmitters.count() != 0 ) {
            EmitterInst emitterInst = activeEmitters.lastObject();
            emitterInst.setActive(false);
        }
        emitters.removeAllObjects();
        particles.addObjectsFromArray(activeParticles);
        activeParticles.removeAllObjects();
    }
    
    public NSArray<Particle> particlesOfEmitterInst(EmitterInst emitterInst) {
        return activeParticles.filteredArrayUsingPredicate(particlesOfEmitterInst_Predicate.setParam(emitterInst));
    }
    
    /**
     * A particle counts as finished when its time equals 1.0. In the event path finished particles
     * leave activeParticles and return to the free list, then are narrowed to those whose emitter
     * wants the event before being grouped per emitter.
     */
    public void filterParticles() {
        if ( particlesDestroyedEventNeedCount > 0 ) {
            particlesToDestroy.clear();
            particlesToDestroy.addObjectsFromArray(activeParticles, predicate1 );
            activeParticles.removeObjectsInArray(particlesToDestroy);
            particles.addObjectsFromArray(particlesToDestroy);
            particlesToDestroy.filterUsingPredicate(predicate2);
            // Each pass takes the emitter of the first remaining particle, pulls all of that
            // emitter's particles out and reports their count, so finished A1, B1, A2 yields A
            // with 2, then B with 1. The loop ends because the first particle always matches its
            // own emitter.
            while  ( particlesToDestroy.count() != 0 ) {
                EmitterInst emitterInst = particlesToDestroy.firstObject().emitterInst;
                particlesForEmitterInst.clear();
                particlesForEmitterInst.addObjectsFromArray(particlesToDestroy, filterParticles_Predicate2.setParam(emitterInst));
                particlesToDestroy.removeObjectsInArray(particlesForEmitterInst);
                // Only delegates implementing EmitterInstDestructionDelegate are told; for others
                // the particles are still removed from the list.
                if ( emitterInst.delegate() != null && emitterInst.delegate() instanceof EmitterInstDestructionDelegate ) {
                    ((EmitterInstDestructionDelegate)emitterInst.delegate()).particlesDestroyed(particlesForEmitterInst.count(), emitterInst);
                }
            }
        } else {
            activeParticles.filterUsingPredicate(filterParticles_Predicate, particles);
        }
    }

    /**
     * Drops emitters whose remainingTime went negative, then keeps only active ones in
     * activeEmitters.
     */
    public void filterEmitters() {
        emitters.filterUsingPredicate(filterEmitters_Predicate1);
        activeEmitters.filterUsingPredicate(filterEmitters_Predicate2);
    }

    /**
     * Stores the request on the instance so emitParticlesForEmitterInst can read it later in the
     * same step.
     */
    public int iterateEmitterInst(EmitterInst emitterInst, float deltaTime) {
        return (emitterInst.newParticleCount = emitterInst.emitAndIterateByDelta(deltaTime));
    }

    public void emitParticlesForEmitterInst(EmitterInst emitterInst, float emitLessRate) {
        // Scales the stored request and limits it by the free list: a request of 7 at rate 0.4
        // gives 2.8, rounded to 3.
        int emissionCount = (int)M.MIN(M.roundf(emitterInst.newParticleCount * emitLessRate), particles.count());
        if ( emissionCount == 0 ) {
            return;
        }
        // The delegate hears the final count before any particle is created.
        if ( emitterInst.delegate() != null && emitterInst.delegate() instanceof EmitterInstCreationDelegate ) {
            ((EmitterInstCreationDelegate)emitterInst.delegate()).particlesCreated(emissionCount, emitterInst);
        }

        while ( emissionCount-- != 0 ) {
            addParticleForEmitterInst(emitterInst, 0);
        }
    }

    public void iterateByDelta(float deltaTime) {
        for ( Particle particle : activeParticles ) {
            particle.iterateByDelta(deltaTime);
        }
        // Reclaiming finished particles first lets their slots count toward the load factor and
        // this step's emissions.
        filterParticles();

        loadEmissionRateMultiplier = M.MIN(((float)particles.count() / maxParticleCount) * 2, 1.0f);

        float emitCountCount = 0;

        for ( EmitterInst emitterInst : activeEmitters ) {
            emitCountCount += iterateEmitterInst(emitterInst, deltaTime);
        }

        // Free count over the total requested: 50 free against 200 requested gives 0.25, so each
        // emitter gets about a quarter of its request.
        float emitScale = M.MIN((float)particles.count() / emitCountCount, 1.0f);

        for ( EmitterInst emitterInst : activeEmitters ) {
            emitParticlesForEmitterInst(emitterInst, emitScale);
        }
        filterEmitters();
    }
    
    /**
     * Only particles and emitters whose layer is in range are advanced or emit, but
     * filterParticles, filterEmitters and the load factor still cover the whole pool.
     */
    public void iterateBetweenLayer(int beginLayer, int endLayer, float deltaTime) {
        for ( Particle particle : activeParticles ) {
            if ( Util.inRange(particle.layer, beginLayer, endLayer) ) {
                particle.iterateByDelta(deltaTime);
            }
        }
        filterParticles();

        loadEmissionRateMultiplier = M.MIN(((float)particles.count() / maxParticleCount) * 2, 1.0f);

        float emitCountCount = 0;

        for ( EmitterInst emitterInst : activeEmitters ) {
            if ( Util.inRange(emitterInst.particleLayer, beginLayer, endLayer) ) {
                emitCountCount += iterateEmitterInst(emitterInst, deltaTime);
            }
        }

        float emitScale = M.MIN((float)particles.count() / emitCountCount, 1.0f);

        for ( EmitterInst emitterInst : activeEmitters ) {
            if ( Util.inRange(emitterInst.particleLayer, beginLayer, endLayer) ) {
                emitParticlesForEmitterInst(emitterInst, emitScale);
            }
        }

        filterEmitters();
    }
    
    public void drawForEmitterInst(EmitterInst emitterInst, GLKMatrix4 matrix) {
        // Emitters with zero or negative alpha draw nothing.
        if ( emitterInst == null || emitterInst.alpha <= 0 ) {
            return;
        }

        
        for ( Particle particle : activeParticles ) {
            if ( particle.emitterInst == emitterInst ) {
                particle.drawWithMatrix(matrix);
            }
        }
    }


    public void drawBetweenLayer(int beginLayer, int endLayer, GLKMatrix4 matrix) {
        for ( Particle particle : activeParticles ) {
            // Reads each particle's emitterInst, so every active particle needs a non-null emitter
            // here.
            if ( Util.inRange(particle.layer, beginLayer, endLayer) && particle.emitterInst.alpha > 0 ) {
                particle.drawWithMatrix(matrix);
            }
        }
    }

    public void drawForEmitterInst(EmitterInst emitterInst, GLKMatrix4 matrix, FloatColor alphaMod) {

        if ( emitterInst == null || emitterInst.alpha <= 0 ) {
            return;
        }

        for ( Particle particle : activeParticles ) {
            if ( particle.emitterInst == emitterInst ) {
                // Same selection as the two-argument overload, with alphaMod handed to each
                // particle.
                particle.drawWithMatrix(matrix, alphaMod);
            }
        }
    }
    
    public void drawBetweenLayer(int beginLayer, int endLayer, GLKMatrix4 matrix, FloatColor alphaMod) {
        for ( Particle particle : activeParticles ) {
            if ( Util.inRange(particle.layer, beginLayer, endLayer) && particle.emitterInst.alpha > 0 ) {
                particle.drawWithMatrix(matrix, alphaMod);
            }
        }
    }
    
    public void drawUsingAddBetweenLayer(int beginLayer, int endLayer, GLKMatrix4 matrix) {
        GLUtil util = GLUtil.sharedUtil();
        // pushBlendMode and popBlendMode must stay paired around the loop so the additive mode
        // covers only these draws.
        util.pushBlendMode(Enums.BlendMode.bmAdd);
        for ( Particle particle : activeParticles ) {
            if ( Util.inRange(particle.layer, beginLayer, endLayer) && particle.emitterInst.alpha > 0 ) {
                particle.drawWithMatrix(matrix);
            }
        }
        util.popBlendMode();
    }
    
    public void drawUsingAddBetweenLayer(int beginLayer, int endLayer, GLKMatrix4 matrix, FloatColor alphaMod) {
        GLUtil util = GLUtil.sharedUtil();
        util.pushBlendMode(Enums.BlendMode.bmAdd);
        for ( Particle particle : activeParticles ) {
            if ( Util.inRange(particle.layer, beginLayer, endLayer) && particle.emitterInst.alpha > 0 ) {
                particle.drawWithMatrix(matrix, alphaMod);
            }
        }
        util.popBlendMode();
    }
    
    static NSPredicate<Particle> removeEmitterInst_Predicate = new NSPredicate<>(new PredicateFilter<Particle>() {
        
        @Override
        public boolean check(Particle p, Object param) {
            // Keeps particles of other emitters, so the given emitter's particles are the ones
            // removed.
            return p.emitterInst != param;
        }
        
    });
    
    static NSPredicate<Particle> removeParticlesOfEmitterInst_Predicate = new NSPredicate<>(new PredicateFilter<Particle>() {
        
        @Override
        public boolean check(Particle p, Object param) {
            return p.emitterInst != param;
        }
        
    });
    
    static NSPredicate<Particle> removeActiveParticlesBetweenLayer_Predicate = new NSPredicate<>(new PredicateFilter<Particle>() {
        
        @Override
        public boolean check(Particle p, Object param) {
            int[] layers = (int[])param;
            return p.layer < layers[0] || layers[1] < p.layer;
        }
        
    });
    // shared [begin, end] layer range passed to removeActiveParticlesBetweenLayer_Predicate
    static int[] removeActiveParticlesBetweenLayer_layers = new int[2];
    
    /**
     * Keeps particles of the given emitter, so particlesOfEmitterInst returns those.
     */
    static NSPredicate<Particle> particlesOfEmitterInst_Predicate = new NSPredicate<>(new PredicateFilter<Particle>() {
        
        @Override
        public boolean check(Particle p, Object param) {
            return p.emitterInst == param;
        }
        
    });
    
    /**
     * Keeps particles whose time has not reached 1.0.
     */
    static NSPredicate<Particle> filterParticles_Predicate = new NSPredicate<>(new PredicateFilter<Particle>() {
        
        @Override
        public boolean check(Particle p, Object param) {
            return p.time != 1.0;
        }
        
    });
    
    static NSPredicate<Particle> filterParticles_Predicate2 = new NSPredicate<>(new PredicateFilter<Particle>() {
        
        @Override
        public boolean check(Particle p, Object param) {
            return p.emitterInst == param;
        }
        
    });
    
    /**
     * Selects finished particles for the event path of filterParticles.
     */
    static final NSPredicate<Particle> predicate1 = new NSPredicate<>(new PredicateFilter<Particle>() {
        
        @Override
        public boolean check(Particle p, Object param) {
            return p.time == 1.0f;
        }
        
    });
    /**
     * Keeps finished particles whose emitter requested a destruction event.
     */
    static final NSPredicate<Particle> predicate2 = new NSPredicate<>(new PredicateFilter<Particle>() {
        
        @Override
        public boolean check(Particle p, Object param) {
            return p.emitterInst.particlesDestroyedEventNeeded;
        }
        
    });

    
    /**
     * Keeps emitters with remainingTime zero or above.
     */
    static NSPredicate<EmitterInst> filterEmitters_Predicate1 = new NSPredicate<>(new PredicateFilter<EmitterInst>() {
        
        @Override
        public boolean check(EmitterInst p, Object param) {
            return p.remainingTime >= 0;
        }
        
    });
    
    static NSPredicate<EmitterInst> filterEmitters_Predicate2 = new NSPredicate<>(new PredicateFilter<EmitterInst>() {
        
        @Override
        public boolean check(EmitterInst p, Object param) {
            return p.active();
        }
        
    });
    
}
