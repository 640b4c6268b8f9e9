/*
 * Global usage counters in a two-level map, each looked up by two string keys.
 */
package com.evvitro.games.engine.core;

import java.util.HashMap;

public class S {
  public static HashMap<String, HashMap<String, IntRef>> usage = new HashMap<String, HashMap<String, IntRef>>();
}
