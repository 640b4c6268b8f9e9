/*
 * Runs a frame-rate benchmark over repeated doTest calls: one initTest, then preDraw until it
 * returns true, then drawTest maxIteration times. The clock starts on the first drawTest call, so
 * setup and warm-up are not timed. After the last draw, the measured frames per second are mapped
 * onto the span from minFPS to targetFPS, and onFinish is called.
 */
package com.evvitro.games.engine.utils;

import android.os.SystemClock;

import com.evvitro.games.lib.util.Util;

public abstract class STPerformanceAnalyser {

	protected int iteration;
	public int maxIteration;
	public float fps;
	protected long startTime = -1;
	public long deltaTime = -1;
	public float resultRaw = 0.0f;
	public float resultClamp = 0.0f;
	public boolean preDrawDone = false;
	public boolean initialized = false;
	protected float targetFPS;
	protected float minFPS;

	public void doTest()
	{
		if (!initialized)
		{
			initTest();
			initialized = true;
		}
		if (!preDrawDone)
		{
			preDrawDone = preDraw();
		}
		else
		{
			if (startTime==-1)
			{
				startTime = SystemClock.elapsedRealtime();
			}
			// Counting down from maxIteration means onFinish fires on exactly the maxIteration-th
			// draw.
			iteration--;
			drawTest();
			
			if (iteration==0)
			{
				long time = SystemClock.elapsedRealtime();
				deltaTime = time - startTime;
				fps = maxIteration / (deltaTime / 1000.0f);
				// Example: with minFPS 20 and targetFPS 60, a measured 40 fps gives 0.5; 10 fps
				// gives -0.25 and 80 fps gives 1.5 before clamping.
				resultRaw = (fps - minFPS) / (targetFPS - minFPS);
				resultClamp = Util.ensureRange(resultRaw, 0.0f, 1.0f);
				onFinish();
			}
			
		}
	}
	
	public abstract void initTest();
	
	public abstract boolean preDraw();

	public abstract void drawTest();

	public abstract void onFinish();

	public STPerformanceAnalyser(int pMaxCount,float pTargetFPS, float pMinFPS) {
		super();
		targetFPS = pTargetFPS;
		minFPS = pMinFPS;
		iteration = pMaxCount;
		maxIteration = iteration;
	}
	
}
