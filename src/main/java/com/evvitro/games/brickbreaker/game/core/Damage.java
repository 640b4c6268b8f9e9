/*
 * Holds one damage event: points, source, type, chain index, an optional contact manifold and an
 * impulse. Instances come from P.DMG through newWithPoints and are given back to a lazily created
 * shared pool through release. The event is written to and read from binary data in a fixed field
 * order.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.evvitro.games.Enums;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.dispatch_once_t;
import com.evvitro.games.lib.util.DamageObjectPool;

public class Damage
{
    /**
     * Defaults to the first item of each enum until an init call sets them.
     */
    public Enums.DamageSource source = Enums.DamageSource.getItem(0);
    public Enums.DamageType type = Enums.DamageType.getItem(0);
    public int points;
    public int chainIndex;
    /**
     * Preallocated here, but it becomes null whenever a damage is initialized or loaded without a
     * manifold.
     */
    public WorldManifoldExt manifold = P.worldManifoldPWP.next();
    public Vector2 impulse = P.vector2PWP.next();

    static dispatch_once_t onceToken = new dispatch_once_t();
    /**
     * Created on first sharedPool call through dispatch_once, sized 500, and shared by every
     * Damage.
     */
    static DamageObjectPool pool = null;

    public static DamageObjectPool sharedPool()
    {
        F.dispatch_once(onceToken, new ExtendedRunnable<Object>()
        {
            @Override
            public void callback()
            {
                pool = new DamageObjectPool().initWithClass(500);
            }
        });
        return pool;
    }

    /**
     * Takes the instance from P.DMG rather than sharedPool, then fills every field.
     */
    public static Damage newWithPoints(int points, Enums.DamageSource source, Enums.DamageType type, int chainIndex, WorldManifold manifold, Vector2 impulse)
    {
        Damage r = P.DMG.next();
        r.initWithPoints(points, source, type, chainIndex, manifold, impulse);
        return r;
    }

    public Damage init()
    {
        return this;
    }

    /**
     * Returns the same instance it was given, now handed back to the shared pool.
     */
    public static Damage release(Damage damage)
    {
        sharedPool().release(damage);
        return damage;
    }

    public Damage initFromData(NSData data, IntRef ref)
    {
        loadFromData(data, ref);
        return this;
    }

    public void dealloc()
    {
        WorldManifoldExt manifold2 = manifold;
        if (manifold2 != null)
            F.free(manifold2);
    }

    public void initWithPoints(int points, Enums.DamageSource source, Enums.DamageType type, int chainIndex, WorldManifold manifold, Vector2 impulse)
    {
        this.points = points;
        this.source = source;
        this.type = type;
        this.chainIndex = chainIndex;

        // A given manifold is copied into the one already held, allocating only if none exists; a
        // null one frees and clears it.
        if (manifold != null)
        {
            if (this.manifold == null)
                this.manifold = new WorldManifoldExt();
            this.manifold.set(manifold);
        }
        else
        {
            if (this.manifold != null)
                F.free(this.manifold);
            this.manifold = null;
        }

        // Impulse is copied into the existing vector, so callers keep ownership of theirs.
        this.impulse.set(impulse);
    }

    /**
     * Goes through initWithPoints, so the same manifold copy and free rules apply.
     */
    public void copyFrom(Damage source)
    {
        initWithPoints(source.points, source.source, source.type, source.chainIndex, source.manifold, source.impulse);
    }

    public void loadFromData(NSData data, IntRef ref)
    {
        // Field order must match saveToData exactly: points, source, type, chain index, manifold
        // flag and bytes, then the impulse x and y.
        points = data.getBytes(points, ref, F.sizeof(points));
        source = Enums.DamageSource.getFromData(data, ref);
        type = Enums.DamageType.getFromData(data, ref);
        chainIndex = data.getBytes(chainIndex, ref, F.sizeof(chainIndex));

        // A bool flag marks whether manifold bytes follow. When they do, any manifold already held
        // is freed and replaced by the one read from the data.
        boolean hasManifold = data.getBoolAtIndex(ref);
        if (hasManifold)
        {
            WorldManifoldExt loaded = WorldManifoldExt.fromData(data, ref);
            if (manifold != null)
                F.free(manifold);
            manifold = loaded;
        }
        else
        {
            if (manifold != null)
                F.free(manifold);
            manifold = null;
        }

        impulse.set(data.getFloat(ref), data.getFloat(ref));
    }

    public void saveToData(NSMutableData data)
    {
        data.appendBytes(points, F.sizeof(points));
        data.appendBytes(source.value, F.sizeof(source.value));
        data.appendBytes(type.value, F.sizeof(type.value));
        data.appendBytes(chainIndex, F.sizeof(chainIndex));

        boolean hasManifold = manifold != null;
        data.appendBool(hasManifold);
        // Manifold bytes are written only when the flag written just before is true.
        if (hasManifold)
            new WorldManifoldExt(manifold).saveToData(data);

        // Written as raw bytes and read back by loadFromData as two floats.
        data.appendBytes(impulse, F.sizeof(impulse));
    }
}
