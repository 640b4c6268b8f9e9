/*
 * Repeating timer, driven by update calls, that runs an action whenever accumulated time reaches
 * schedule and pauses itself after its loop limit. start, pause, stop and reset only change the
 * counters and the paused flag.
 */
package com.evvitro.games.engine.interval;

public class STInterval {
    public ISTIntervalAction action;
    public float schedule;
    public int maxLoop;
    public float currentTime = 0.f;
    public int currentLoop = 0;
    public boolean oneTime;
    public boolean paused = true;

    public STInterval(float schedule, int maxLoop, boolean oneTime, boolean start, ISTIntervalAction anAction) {
        this.schedule = schedule;
        this.maxLoop = maxLoop;
        this.oneTime = oneTime;
        this.action = anAction;
        if (start) this.paused = false;
    }

    public void update(float delta) {
        if (paused) return;
        // maxLoop of -1 means no loop limit
        if (maxLoop != -1 && currentLoop > maxLoop) return;
        currentTime += delta;
        // Time past the schedule is dropped. With maxLoop 2 the action runs three times before the
        // timer pauses, as currentLoop goes 1, 2, 3.
        if (currentTime >= this.schedule) {
            action.doAction();
            currentTime = 0.f;
            currentLoop += 1;
            if (maxLoop != -1 && currentLoop > maxLoop ) {
                paused = true;
            }
        }
    }

    public void reset() {
        currentTime = 0.f;
        currentLoop = 0;
    }

    public void start(boolean reset) {
        if (reset) reset();
        paused = false;
    }

    public void pause() {
        paused = true;
    }


    public void stop() {
        reset();
        paused = true;
    }


}
