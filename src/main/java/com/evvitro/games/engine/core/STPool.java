/*
 * Base for named pools: each constructor adds the new pool to the static pools list, and
 * resetAllStats walks that list to set every pool's used counter back to zero. Subclasses move
 * index and count handouts in used.
 */
package com.evvitro.games.engine.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class STPool {
  public static List<STPool> pools = new ArrayList<STPool>();

  public static void resetAllStats()
  {
	  for(STPool pool : pools)
	  {
		  pool.resetStats();
	  }
  }

  public HashMap<String, IntRef> usedStacks = new HashMap<String, IntRef>();
  public String name;
  public int index = 0, used = 0, turns = 0;
  public PoolInitiator initiator = null;
  
  public STPool(String name) {
    this.name = name;
    pools.add(this);
  }
  
  public STPool(String name, PoolInitiator initiator) {
    this.name = name;
    this.initiator = initiator;
    pools.add(this);
  }
  
  public void resetStats() {
	this.used = 0;
  }
  
  @Override
  public String toString() {
    return name;
  }
}
