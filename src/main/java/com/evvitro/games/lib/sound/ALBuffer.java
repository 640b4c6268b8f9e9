/*
 * Per-buffer data: SoundPool id, duration, repeat limit and asset path.
 */
package com.evvitro.games.lib.sound;

public class ALBuffer {
	public int id;
	/**
	 * Milliseconds; kept when neither the lookup nor the measurement succeeds.
	 */
	public int duration = 5000;
	public int maxLoop = 0;
	public String name;
}
