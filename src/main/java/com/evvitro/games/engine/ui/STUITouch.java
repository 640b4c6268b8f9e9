/*
 * Tracks one touch pointer from its first screen position. Each Update records three things: the
 * step since the previous sample, the total offset from the start, and the seconds between
 * samples, measured on the monotonic elapsed-realtime clock in nanoseconds.
 */
package com.evvitro.games.engine.ui;

import android.os.SystemClock;

import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.core.STVector2;

public class STUITouch {
    public static final float SWIPE_ORIENTATION_TOLERANCE = 0.65f;
    public int id;
    public STVector2 _initScreenCoord;
    public STVector2 _currentScreenCoord;
    public STVector2 _currentScreenCoordDelta;
    public STVector2 _initCoordDelta;

    public boolean move = false;
    public int swipeX = 0, swipeY = 0;
    public float swipeTolerance = 1.0f;
    public long startTime = 0, lastUpdateTime = 0;
    public float deltaTime = 0, lifeTime = 0;

    public STUITouch(int id_, float x, float y) {
        id = id_;
        _initScreenCoord = new STVector2(x, y);
        _currentScreenCoord = new STVector2(x, y);
        _currentScreenCoordDelta = new STVector2(0f, 0f);
        _initCoordDelta = new STVector2(0f, 0f);
        // Both timestamps start at creation, so the first Update's deltaTime is measured from
        // touch down.
        lastUpdateTime = startTime = SystemClock.elapsedRealtimeNanos();
    }

    /**
     * Subtracts half of G.screenWidth and G.screenHeight; with 1080 and 1920, a touch at (540,
     * 960) becomes (0, 0).
     */
    public STVector2 getUICoord() {
        return new STVector2(_currentScreenCoord.x-G.screenWidth/2, _currentScreenCoord.y-G.screenHeight/2);
    }
    public void Update(float x, float y) {
        _currentScreenCoordDelta.set(x - _currentScreenCoord.x, y - _currentScreenCoord.y);
        _initCoordDelta.set(x - _initScreenCoord.x, y - _initScreenCoord.y);
        _currentScreenCoord.set(x, y);

        long prevUpdateTime = lastUpdateTime;
        lastUpdateTime = SystemClock.elapsedRealtimeNanos();

        // Dividing the nanosecond gap by 1e9 gives seconds; samples 16,000,000 ns apart yield
        // 0.016.
        deltaTime = (float)((lastUpdateTime - prevUpdateTime)/1e9);
    }

    public String toString() {
        return id+": "+_currentScreenCoord.x+","+_currentScreenCoord.y;
    }
}
