/*
 * Describes one sound operation: its kind, left and right volume, loops, pitch, buffer index and
 * target source. SOP is a shared pool of 50 instances, so these objects can be reused instead of
 * allocated each time.
 */
package com.evvitro.games.lib.sound;

import com.evvitro.games.engine.core.ObjectPool;

public class ALSoundOpParams {
	public static ObjectPool<ALSoundOpParams> SOP = new ObjectPool<ALSoundOpParams>(new ALSoundOpParams[50], "ALSoundOpParams");
	public enum OperationType {
		opPlay,
		opResume,
		opStop,
		opPause
	}
	OperationType opType = null;
	float volumeLeft = 1.0f;
	float volumeRight = 1.0f;
	int loops = 0;
	float pitch = 1.0f;
	int buffer = 0;
	ALSource source;
	
	public ALSoundOpParams() {
	}
	
	public ALSoundOpParams(OperationType opType, float volumeLeft, float volumeRight, int loops, float pitch, int buffer, ALSource source) {
		this.opType=opType;
		this.volumeLeft=volumeLeft;
		this.volumeRight=volumeRight;
		this.loops=loops;
		this.pitch=pitch;
		this.buffer=buffer;
		this.source=source;
	}
}
