/*
 * Pool of SimpleBonusIndicator objects created by a plain-constructor factory. next moves to the
 * following ring slot and resets the indicator's iteration, level instance, layer and position, so
 * each caller gets a cleared indicator even though the object was used before.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.brickbreaker.game.core.ui.SimpleBonusIndicator;

public class SBIObjectPool extends ObjectPool<SimpleBonusIndicator> {
  public SBIObjectPool(SimpleBonusIndicator[] pool, String name) {
    super(pool, name, new ObjectInstanciator<SimpleBonusIndicator>() {
      @Override
      public SimpleBonusIndicator createNewInstance() {
        return new SimpleBonusIndicator();
      }
    });
  }
  
  @Override
  public SimpleBonusIndicator next() {
    used++;
    index = (++index % pool.length);
    SimpleBonusIndicator res = pool[index];
    res.iteration = 0.0f;
    res.setLevelInst(null);
    res.layer = 0;
    res.position.set(0, 0);
    return res;
  }
}
