/*
 * Emulates a small part of the OpenAL API over one shared Android SoundPool. Integer buffer and
 * source names are indexes into the static buffers and sources arrays. Index 0 is never handed
 * out, so 0 can mean "none" or "no slot free". init must run before anything that touches
 * mSoundPool. alBufferDataStatic loads an asset into a buffer made earlier by genBuffer, and
 * alSourcei binds that buffer to a source whose play, pause and stop calls are handled by
 * ALSource. update must be fed elapsed time so that sources which don't loop notice when they have
 * finished.
 */
package com.evvitro.games.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSURL;
import com.evvitro.games.lib.interop.ObjectRef;

import java.io.IOException;

public class AL {
	/**
	 * OpenAL constants used both to select a parameter and to report a source's state; in
	 * ALSource, AL_LOOPING also means "playing".
	 */
	public enum ALenum {
		AL_NONE,
		AL_STOPPED,
		AL_SOURCE_STATE,
		AL_BUFFER,
		AL_LOOPING,
		AL_GAIN,
		AL_PITCH,
		AL_PAUSED,
		AL_PLAY_REQUESTED; // not part of OpenAL, internal use only
		
		private final byte value;

		ALenum() {
			// Each constant takes the next value of the shared counter in declaration order, so
			// values run from 0 to 8 and the first eight match getItem's cases 0 to 7.
			value = enumi++;
		}
		
		
		public byte getValue() {
			return value;
		}
		
		/**
		 * Reads one byte from data at offset and maps it through getItem, so an unknown byte gives
		 * null.
		 */
		public static ALenum getFromData(NSData data, IntRef offset) {
			int v = data.getByte(offset);
			return getItem(v);
		}
		
		/**
		 * Any number outside 0 to 7, including 8, the value of AL_PLAY_REQUESTED, returns null.
		 */
		public static ALenum getItem(int v) {
			switch (v) {
			case 0:
				return AL_NONE;
			case 1:
				return AL_STOPPED;
			case 2:
				return AL_SOURCE_STATE;
			case 3:
				return AL_BUFFER;
			case 4:
				return AL_LOOPING;
			case 5:
				return AL_GAIN;
			case 6:
				return AL_PITCH;
			case 7:
				return AL_PAUSED;
			default:
				return null;
			}
		}
	}
	
	/**
	 * Counter consumed by the ALenum constructor; it is read only while the enum constants are
	 * created.
	 */
	private static byte enumi=0;
	
	public static SoundPool mSoundPool;	
	/**
	 * Each table is one slot longer than its limit because slot 0 is never allocated, so valid
	 * names run from 1 to MAX.
	 */
	public static ALBuffer[] buffers = new ALBuffer[AL.MAX_BUFFERS+1];
	public static ALSource[] sources = new ALSource[AL.MAX_SOURCES+1];
	static boolean errorReported = false;
	public static final int MAX_SOURCES = 32;
	public static final int MAX_BUFFERS = 200;
	
	public static int lastSourceID = 0;

	/**
	 * autoPause covers the active streams, and the loop also pauses stream IDs from
	 * lastSourceID-200 (floored at 1) up to lastSourceID. With lastSourceID 250 that is 50 to 250;
	 * with 0 the range is empty.
	 */
	public static void pauseAllSources() {
		mSoundPool.autoPause();
		for (int i = M.MAX(1, lastSourceID-MAX_BUFFERS) ; i <= lastSourceID; ++i) {
			mSoundPool.pause(i);
		}
	}
	
	public static void stopAllSources() {
		for (int i = M.MAX(1, lastSourceID-MAX_BUFFERS) ; i <= lastSourceID; ++i) {
			mSoundPool.stop(i);
		}
	}

	
	/**
	 * Releases any previous pool first, so sound and stream ids obtained from the old pool mean
	 * nothing to the new one.
	 */
	public static void init() {
		if (mSoundPool != null) {
			mSoundPool.release();
		}
		AudioAttributes audioAttribs = new AudioAttributes.Builder()
	            .setUsage(AudioAttributes.USAGE_GAME)
	            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
	            .build();
		
		// At most MAX_SOURCES (32) streams play at once; to stay within that, SoundPool stops
		// lower-priority streams.
		mSoundPool = new SoundPool.Builder()
				.setMaxStreams(AL.MAX_SOURCES)
				.setAudioAttributes(audioAttribs)
				.build();
	}
	
	/**
	 * First-fit scan from slot 1, so a freed slot is reused. Returns 0 once all 200 slots are
	 * taken, and the caller then receives 0 as the name.
	 */
	public static int genBuffer() {
		for ( int i =1; i < buffers.length; ++i ) {
			if (buffers[i] == null) {
				buffers[i] = new ALBuffer();
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Same first-fit scheme as genBuffer, over 32 source slots; 0 means none is free.
	 */
	public static int genSource() {
		for ( int i =1; i < sources.length; ++i ) {
			if (sources[i] == null) {
				sources[i] = new ALSource();
				return i;
			}
		}
		return 0;
	}
	

	
	public static void alSourcePlay(int source) {
		sources[source].play();
	}
	
	/**
	 * Identity search; an unknown source or null yields 0 because slot 0 is never filled.
	 */
	public static int getGetSourceID(ALSource s) {
		for ( int i =0; i < sources.length; ++i ) {
			if (sources[i] == s) return i;
		}
		return 0;
	}
	
	public static void alSourcePlayv(int count, int[] sourceNames) {
		for (int i = 0; i < count; ++i) {
			sources[sourceNames[i]].play();
		}
	}
	
	public static void alSourceStop(int source) {
		sources[source].stop();
	}
	
	public static void alSourceRewind(int source) {
		sources[source].rewind();
	}
	
	public static void alSourcePause(int source) {
		sources[source].pause();
	}
	
	public static void alSourcePausev(int count, int[] sourceNames) {
		for (int i = 0; i < count; ++i) {
			sources[sourceNames[i]].pause();
		}
	}
	
	public static void alSourceStopv(int count, int[] sourceNames) {
		for (int i = 0; i < count; ++i) {
			sources[sourceNames[i]].stop();
		}
	}
	
	/**
	 * Stops each source's stream before freeing its slot, so genSource can later hand out the same
	 * name again.
	 */
	public static void alDeleteSources(int count, int[] sourceNames) {
		for (int i = 0; i < count; ++i) {
			sources[sourceNames[i]].stop();
			sources[sourceNames[i]] = null;
		}
	}
	
	public static void alGenSources(int count, int[] sourceNames) {
		for (int i = 0; i < count; ++i) {
			sourceNames[i] = genSource();
		}
	}
	
	public static boolean alIsBuffer(int bufferName) {
		return buffers[bufferName] != null;
	}
	
	/**
	 * The SoundPool sound is unloaded before the slot is cleared, because the slot holds the only
	 * copy of its id.
	 */
	public static int alDeleteBuffers(int count, int[] bufferNames) {
		for (int i = 0; i < count; ++i) {
			// Unloads by the id stored by SoundPool.load, which need not match the buffer index.
			mSoundPool.unload(buffers[bufferNames[i]].id);
			D.error("unload sound" + bufferNames[i]);
			buffers[bufferNames[i]] = null;
		}
		return 0;
	}
	
	public static void alGenBuffers(int count, int[] bufferNames) {
		for (int i = 0; i < count; ++i) {
			bufferNames[i] = genBuffer();
		}
	}
	
	/**
	 * Turns a file URL into an asset path: "file:/Sounds/a.caf" becomes "Sounds/a.wav".
	 */
	public static String getOpenALAudioData(NSURL url, ALenum format, IntRef size, IntRef freq) {
		String fileName = url.toString().replace("file:/", "").replace(".caf", ".wav");
		return fileName;
	}

	/**
	 * Loads the asset into buffer bufferName, which must already exist. A .wav path is first
	 * redirected to the folder for the device's sample rate: with a rate of 22050, "Sounds/x.wav"
	 * becomes "Sounds22050/x.wav".
	 */
	public static void alBufferDataStatic(ALCdevice device, int bufferName, ALenum format, String _path, int size, int freq) {
		try {
			String path = _path;
			if (path.endsWith(".wav")) path = path.replace("Sounds", "Sounds" + STMainActivity.sampeRate);
			AssetFileDescriptor fd = null;
			try {
				fd = STMainActivity.instance.getAssets().openFd(path);
			}
			catch (IOException e) {
				// fall back to the 48000 Hz sound set
				if (_path.endsWith(".wav")) path = _path.replace("Sounds", "Sounds48000");
				fd = STMainActivity.instance.getAssets().openFd(path);
			}
			buffers[bufferName].id = mSoundPool.load(fd, 1);;
			// Keeps the resolved path, which is also the key for the two Game lookups below.
			buffers[bufferName].name = path;
			
			fd.close();
				
			// maxLoop defaults to 0 and later becomes the repeat count that ALSource passes to
			// SoundPool.play.
			if (Game.soundMaxLoops.containsKey(path)) {
				buffers[bufferName].maxLoop = Game.soundMaxLoops.get(path);
			}
			else {
				buffers[bufferName].maxLoop = 0;
			}
			
			if (Game.soundDurations.containsKey(path)) {
				buffers[bufferName].duration = Game.soundDurations.get(path);
			}
			else {
				// When no duration is listed, it is measured in milliseconds by preparing a
				// throwaway MediaPlayer on a fresh descriptor, because the first one was closed
				// above.
				final MediaPlayer mp = new MediaPlayer();
				
				fd = STMainActivity.instance.getAssets().openFd(path);
				mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				mp.prepare();
				buffers[bufferName].duration = mp.getDuration();
				mp.release();
			}
			
		} catch (Exception e) {
			// Only the first failure goes to D.fatal; later ones are only logged with their path.
			// The buffer keeps whatever fields were set before the exception.
			if (!errorReported) {
				errorReported = true;
				D.fatal(e, "Unable to load sound file");
			}
			
			D.error(_path, e);
		}
	}

	public static void alcDestroyContext(ALCcontext contextRef) {
		// Nulls the pool, so init must run again before any playback call.
		mSoundPool.release();
		mSoundPool = null;
	}
	
	/**
	 * Only AL_SOURCE_STATE is answered; any other param leaves memory.value untouched.
	 */
	public static void alGetSourcei(int source, ALenum param, ObjectRef<? super ALenum> memory) {
		switch (param) {
		case AL_SOURCE_STATE:
			memory.value = sources[source].getState();
			
			break;

		default:
			break;
		}
	}

	public static void alSourcei(int source, ALenum param, ALenum i) {
		alSource(source, param, 0, 0, i);
	}

	public static void alSourcei(int source, ALenum param, int i) {
		alSource(source, param, i, 0, null);
	}
	
	public static void alSourcef(int source, ALenum param, float value) {
		alSource(source, param, 0, value, null);
	}
	
	/**
	 * AL_BUFFER detaches the buffer when given AL_NONE and otherwise binds buffer index i. The
	 * other known params go to the matching ALSource setter, and unknown ones are ignored.
	 */
	private static void alSource(int source, ALenum param, int i, float value, ALenum a) {
		switch (param) {
		case AL_BUFFER:
			if (a == ALenum.AL_NONE) {
				sources[source].setBuffer(-1);
			}
			else {
				sources[source].setBuffer(i);
			}
			
			break;
		case AL_LOOPING:
			sources[source].setLooping(i);
			
			break;
		case AL_GAIN:
			sources[source].setVolume(value);
			
			break;
		case AL_PITCH:
			sources[source].setPitch(value);
			
			break;
		default:
			break;
		}		
	}
	
	/**
	 * Advances every allocated source by dt, so a source that doesn't loop can switch to stopped
	 * once its duration has passed.
	 */
	public static void update(long dt) {
		for (ALSource s : sources) {
			if (s != null) s.update(dt);
		}
	}
}
