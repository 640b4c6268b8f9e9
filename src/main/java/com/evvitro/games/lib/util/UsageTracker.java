/*
 * Counts object creations for each named tracker into the shared S.usage map, but only when usage
 * collection is on and a level has started. For each creation it records the calling stack frames.
 * Once per renderer iteration it stores per-frame peaks and logs bursts. A static counter counts
 * creations across all trackers within one renderer iteration, while the instance fields count
 * this tracker's own creations. The renderer's iteration counter serves as the frame clock.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.app.STApplicationRenderer;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.S;
import com.evvitro.games.engine.debug.D;

import java.util.HashMap;

public class UsageTracker {
    static int globalNewInstanceCountPerFrame = 0;
    static long lastInstanceCountIteration = 0;

    String name = "";

    public UsageTracker(String name) {
        this.name = name;
    }

    long lastCreationIteration = 0;
    int instanceInIterationMax = 0;
    int instanceInIteration = 0;
    int instanceInIterationCounter = 0;
    int instanceInIterationTurn = 1;

    public void registerNew() {
        if(!STAppConfig.COLLECT_USAGE) return;
        if (S.usage != null && Game.game() != null && Game.game().levelInst != null && Game.game().levelInst.isStarted) {
            globalNewInstanceCountPerFrame++;
            // Zero means no iteration has been seen yet, so the first call adopts the current
            // iteration instead of closing a frame.
            if (lastInstanceCountIteration == 0) lastInstanceCountIteration = STApplicationRenderer.iterations;
            if (lastInstanceCountIteration != STApplicationRenderer.iterations) {
                lastInstanceCountIteration = STApplicationRenderer.iterations;
                if(globalNewInstanceCountPerFrame > 5)
                {
                    D.e("globalNewInstanceCountPerFrame: " + globalNewInstanceCountPerFrame);
                }
                globalNewInstanceCountPerFrame = 0;
            }
            if (lastCreationIteration == 0) lastCreationIteration = STApplicationRenderer.iterations;

            String str = "NEW_" + name;
            if (!S.usage.containsKey(str)) {
                S.usage.put(str, new HashMap<String, IntRef>());
            }

            if (!S.usage.containsKey(str)) {
                S.usage.put(str, new HashMap<String, IntRef>());
            }

            
            // Frame 7's class name is checked for "warm"; creations in that case are only recorded
            // when frame 3's class name contains "next". Frames 3 to 5 are then counted under keys
            // of the form class:line.
            boolean hasWarm = Thread.currentThread().getStackTrace()[7].getClassName().contains("warm");
            if(!hasWarm || Thread.currentThread().getStackTrace()[3].getClassName().contains("next")) {
                for(int i = 3; i < 6; i++) {
                    String key = Thread.currentThread().getStackTrace()[i].getClassName() + ":" + Thread.currentThread().getStackTrace()[i].getLineNumber();
                    if (S.usage.get(str).containsKey(key)) {
                        S.usage.get(str).get(key).value++;
                    } else {
                        S.usage.get(str).put(key, new IntRef(1));
                    }
                }
            }

            // The first creation in a new iteration closes the previous frame. PERFRAME keeps the
            // largest per-frame count, PERFRAME_ALL the running total, and PERFRAME_MAX the total
            // per frame turn times 100; for example, 30 creations over 12 turns gives 250. These
            // are only stored when that frame had more than one creation.
            if(lastCreationIteration != STApplicationRenderer.iterations) {
                if(instanceInIterationMax > 1) {
                    if (!S.usage.get(str).containsKey("PERFRAME")) {
                        S.usage.get(str).put("PERFRAME", new IntRef(0));
                        S.usage.get(str).put("PERFRAME_ALL", new IntRef(0));
                        S.usage.get(str).put("PERFRAME_MAX", new IntRef(0));
                    }
                    S.usage.get(str).get("PERFRAME").value = Math.max(S.usage.get(str).get("PERFRAME").value, instanceInIterationMax);
                    S.usage.get(str).get("PERFRAME_ALL").value = instanceInIterationCounter;
                    S.usage.get(str).get("PERFRAME_MAX").value = (int)((float)instanceInIterationCounter / (float)instanceInIterationTurn * 100.0f);
                }
                if(instanceInIterationMax > 4)
                {
                    D.e("instanceInIterationMax: " + instanceInIterationMax);
                }

                // The keys are copied to an array first, so entries can be removed during the
                // loop. Keys starting with "MAX:" are dropped each frame, and are printed first if
                // the frame had more than 5 creations.
                for (Object key: S.usage.get(str).keySet().toArray()) {
                    if (key.toString().startsWith("MAX:")) {
                        if(instanceInIterationMax > 5)
                            D.error(key.toString().replace("com.evvitro.games.", "") + "   #" + S.usage.get(str).get(key.toString()));

                        S.usage.get(str).remove(key.toString());
                    }
                }

                instanceInIterationTurn++;
                instanceInIterationMax = 0;
                lastCreationIteration = STApplicationRenderer.iterations;
            }

            // Counted after the frame check, so the creation that opens a new frame counts as the
            // first one of that frame.
            instanceInIterationCounter++;
            instanceInIterationMax++;
        }
    }
}
