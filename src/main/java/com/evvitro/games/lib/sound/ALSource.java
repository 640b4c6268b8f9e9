/*
 * Tracks one voice of the OpenAL emulation and drives the shared SoundPool on its behalf. play and
 * resume don't call the pool directly: they mark the source as pending and queue a per-source
 * runnable on a low-priority worker thread, or on the UI thread if that thread couldn't be
 * started. stop, pause and setLooping act on the pool at once. state uses AL_LOOPING to mean
 * playing, whether or not looping is on. SoundPool reports no completion, so update counts elapsed
 * time against the buffer's duration to decide when a sound that doesn't loop has ended.
 */
package com.evvitro.games.lib.sound;

import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.core.ZRunnable;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.engine.user.STUserDataManager;

import java.util.ArrayList;
import java.util.List;

public class ALSource {

	/**
	 * Time added up by update while playing, compared with duration.
	 */
	private long playtime = 0;
	private long duration = 0;
	private int maxLoop = 0;
	
	private int buffer;
	private int looping;
	private float pitch;
	private float volume;
	/**
	 * These flags make the next setter call apply even when the value is unchanged; setBuffer
	 * raises all three.
	 */
	private boolean loopingDiry = true;
	private boolean volumeDiry = true;
	private boolean pitchDiry = true;
	/**
	 * SoundPool stream ID from the last play; 0 means none is held.
	 */
	private int stream;
	private AL.ALenum  state = AL.ALenum.AL_NONE;
	/**
	 * AL_PLAY_REQUESTED while a play or resume is queued but has not run; stop and pause reset it,
	 * which cancels the queued call.
	 */
	private AL.ALenum  subState = AL.ALenum.AL_NONE;
	
	public ALSource() {
	}
	
	static long lastIteration;
	static long wait;
	public static boolean useSoundThread = true;
	static Thread soundThread;
	private static final Object soundQueueLock = new Object();
	final static List<Runnable> soundQueue = new ArrayList<Runnable>(); 
	
	/**
	 * Runs one queued runnable per pass, then sleeps 2 ms if more were waiting and 10 ms
	 * otherwise. The loop exits once soundThread points elsewhere. An exception ends it and clears
	 * soundThread, so the next addSoundQueue starts a fresh thread.
	 */
	public static void createNewSoundThread() {
		// The flag is saved as true before creation and false after, so it stays true only if the
		// process ends in between.
		STUserDataManager.save("soundsthreadfatal", true, true);
		
		soundThread = null;
		try {
			soundThread = new Thread(new Runnable() {
	            public void run() {
	            	while (soundThread == Thread.currentThread()) {
	            		int soundQueueSize = 0;
	            		Runnable param = null;
	            		synchronized (soundQueueLock) {
	            			if (soundQueue.size() > 0) {
	            				// The runnable is removed under the lock but run outside it, so
	            				// callers adding work never wait on a sound call.
	            				param = soundQueue.remove(0);
	            				soundQueueSize = soundQueue.size();
	            			}
	            		}
            			try {
	            			if (param != null) param.run();
	            			if (soundQueueSize > 0) {
	            				Thread.sleep(2);
	            			}
	            			else {
	            				Thread.sleep(10);
	            			}
            			}
            			catch (Exception e) {
            				D.error(e);
            				soundThread = null;
            				return;
            			}
	            	}
	            }
	        });
			soundThread.setPriority(Thread.MIN_PRIORITY);
			soundThread.start();
		}
		catch (Exception e) {
			D.fatal(e, "Unable to start soundsThread");
			soundThread = null;
			useSoundThread = false;
		}
		
		STUserDataManager.save("soundsthreadfatal", false, true);
	}
	/**
	 * Restarts the worker when it is missing or dead. If starting fails, useSoundThread turns
	 * false: the runnable in hand is then neither queued nor posted, and later ones go to the UI
	 * thread.
	 */
	private static void addSoundQueue(Runnable param) {
		if (useSoundThread) {
			if (soundThread == null || !soundThread.isAlive()) {
				createNewSoundThread();
			}
			
			if (useSoundThread) {
				synchronized (soundQueueLock) {
					soundQueue.add(param);
				}
			}
		}
		else {
			STMainActivity.instance.runOnUiThread(param);
		}
	}

	private ZRunnable<ALSource> playCall = new ZRunnable<ALSource>() {

		public void run() {
			// Checks the pending flag again: a stop or pause issued after queuing has cleared it,
			// so the play is skipped.
			if (subState == AL.ALenum.AL_PLAY_REQUESTED) {
				subState = AL.ALenum.AL_NONE;
				// A looping source gets priority 2 instead of 1 and a repeat count of maxLoop, or
				// -1 (endless) when maxLoop is 0; maxLoop 3 plays the sound four times. A buffer
				// of 0 or -1 passes sound id 0.
				stream = AL.mSoundPool.play(
						(buffer > 0) ? AL.buffers[buffer].id : 0,
						volume, volume, 
						(looping==1) ? 2 : 1, 
						(looping==1) ? ((maxLoop == 0) ? -1 : maxLoop) : 0, 
						pitch);
				state = AL.ALenum.AL_LOOPING;
			}
		}

	};

	/**
	 * Ignored while pending or already playing. A paused source resumes its existing stream;
	 * otherwise a new stream is requested only when none is held.
	 */
	public void play() {
		if (subState != AL.ALenum.AL_PLAY_REQUESTED && state != AL.ALenum.AL_LOOPING) {
			if (state == AL.ALenum.AL_PAUSED) {
				resume();
			}
			else {
				if (stream <= 0) {
					subState = AL.ALenum.AL_PLAY_REQUESTED;
					state = AL.ALenum.AL_LOOPING;
					addSoundQueue(playCall.setParam(this));
				}
			}
		}
	}

	/**
	 * Acts at once on the caller's thread. Clearing subState cancels any queued play, and setting
	 * stream to 0 lets the next play start afresh.
	 */
	public void stop() {
		subState = AL.ALenum.AL_NONE;
		state = AL.ALenum.AL_STOPPED;
		AL.mSoundPool.stop(stream);
		stream=0;
		playtime = 0;
	}
	
	public void pause() {
		subState = AL.ALenum.AL_NONE;
		state = AL.ALenum.AL_PAUSED;
		AL.mSoundPool.pause(stream);
	}

	private ZRunnable<ALSource> stopCall = new ZRunnable<ALSource>() {
		public void run() {
			subState = AL.ALenum.AL_NONE;
			state = AL.ALenum.AL_STOPPED;
			AL.mSoundPool.stop(stream);
			stream=0;
			playtime = 0;
		}
	};
	
	private ZRunnable<ALSource> pauseCall = new ZRunnable<ALSource>() {
		public void run() {
			subState = AL.ALenum.AL_NONE;
			state = AL.ALenum.AL_PAUSED;
			AL.mSoundPool.pause(stream);
		}
	};
	
	private ZRunnable<ALSource> resumeCall = new ZRunnable<ALSource>() {
		public void run() {
			if (subState == AL.ALenum.AL_PLAY_REQUESTED) {
				subState = AL.ALenum.AL_NONE;
				AL.mSoundPool.resume(stream);
				state = AL.ALenum.AL_LOOPING;
			}
		}
	};
	
	public void resume() {
		if (subState != AL.ALenum.AL_PLAY_REQUESTED && state != AL.ALenum.AL_LOOPING) {
			subState = AL.ALenum.AL_PLAY_REQUESTED;
			state = AL.ALenum.AL_LOOPING;
			addSoundQueue(resumeCall.setParam(this));
		}
	}

	private ZRunnable<ALSource> volumeCall = new ZRunnable<ALSource>() {
		public void run() {
			// The state is checked again when the call runs, since the source may have stopped
			// after queuing.
			if (state == AL.ALenum.AL_LOOPING || state == AL.ALenum.AL_PAUSED) {
				AL.mSoundPool.setVolume(stream, volume, volume);
			}
		}
	}; 

	private ZRunnable<ALSource> pitchCall = new ZRunnable<ALSource>() {
		public void run() {
			if (state == AL.ALenum.AL_LOOPING || state == AL.ALenum.AL_PAUSED) {
				AL.mSoundPool.setRate(stream, pitch);
			}
		}
	}; 

	/**
	 * -1 detaches. Any other value must name an existing buffer; its duration and maxLoop are
	 * copied now, so later changes to that buffer aren't seen.
	 */
	public void setBuffer(int buffer) {
		this.buffer = buffer;
		this.volumeDiry = true;
		this.pitchDiry = true;
		this.loopingDiry = true;
		
		if (buffer != -1) {
			this.duration = AL.buffers[this.buffer].duration;
			this.maxLoop = AL.buffers[this.buffer].maxLoop;
		}
		else {
			this.duration = 0;
			this.maxLoop = 0;
		}
	}

	/**
	 * Applied straight to the live stream: any non-zero looping sets endless repeat (-1)
	 * regardless of maxLoop.
	 */
	public void setLooping(int looping) {
		if (!loopingDiry && this.looping == looping) return;
		this.looping = looping;
		this.loopingDiry = false;
		
		if (state == AL.ALenum.AL_LOOPING || state == AL.ALenum.AL_PAUSED) {
			AL.mSoundPool.setLoop(stream, this.looping != 0 ? -1 : 0);
		}
	}
	
	public float getVolume() {
		return volume;
	}

	/**
	 * When the source is stopped, the value is only stored and the next play uses it; otherwise
	 * the stream is updated through the queue.
	 */
	public void setVolume(float volume) {
		if (!volumeDiry && this.volume == volume) return;
		this.volume = volume;
		this.volumeDiry = false;
		
		if (state == AL.ALenum.AL_LOOPING || state == AL.ALenum.AL_PAUSED) {
			addSoundQueue(volumeCall.setParam(this));
		}
	}
	public float getPitch() {
		return pitch;
	}

	public void setPitch(float pitch) {
		if (!pitchDiry && this.pitch == pitch) return;
		this.pitch = pitch;
		this.pitchDiry = false;
		
		if (state == AL.ALenum.AL_LOOPING || state == AL.ALenum.AL_PAUSED) {
			addSoundQueue(pitchCall.setParam(this));
		}
	}
	
	
	public AL.ALenum getState() {
		return state;
	}

	/**
	 * Time builds up only while playing and not pending. dt is compared directly with duration,
	 * which comes from the buffer in milliseconds: with duration 800 and dt 16, the source stops
	 * after 50 updates. Looping sources never time out here.
	 */
	public void update(long dt) {
		if (state == AL.ALenum.AL_LOOPING && subState != AL.ALenum.AL_PLAY_REQUESTED) {
			this.playtime += dt;
			
			if (looping == 0 && this.playtime >= this.duration) {
				this.stream = 0;
				this.state = AL.ALenum.AL_STOPPED;
				this.playtime = 0;
			}
		}
	}
	
	/**
	 * A playing source restarts from the beginning, because stop sets stream to 0 and play then
	 * queues a new one; any other source just stops.
	 */
	public void rewind() {
		if (state == AL.ALenum.AL_LOOPING) {
			stop();
			play();
		}
		else {
			stop();
		}
	}
}
