/*
 * Ring pool of Damage records. next resets each record it hands out to zero values and to item 0
 * of each enum, so no values remain from the record's previous use. A record gets its manifold on
 * its first hand-out; later hand-outs keep that manifold and zero its points, normal and
 * separations. Unlike ObjectPool.next, this next registers no usage tracking.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Damage;

public class DMGObjectPool extends ObjectPool<Damage> {

    public DMGObjectPool(Damage[] pool, String name) {
        super(pool, name, new ObjectInstanciator<Damage>() {
            @Override
            public Damage createNewInstance() {
                return new Damage();
            }
        });
    }

    @Override
    public Damage next() {
        used++;
        index = ++index % pool.length;
        Damage item = pool[index];

        //reset
        item.points=0;
        item.source= Enums.DamageSource.getItem(0);
        item.type= Enums.DamageType.getItem(0);
        item.chainIndex=0;

        if (item.manifold == null) {
            item.manifold = P.WM.next();
        }

        item.manifold.getPoints()[0].set(0,0);
        item.manifold.getPoints()[1].set(0,0);
        item.manifold.getNormal().set(0, 0);
        item.manifold.getSeparations()[0]=0;
        item.manifold.getSeparations()[1]=0;

        item.impulse.set(0,0);

        return item;
    }

}
