/*
 * Wraps one use of a Sound and sends every play, pause, resume and stop either to the shared
 * background-playback controller or to an OpenAL source reserved through the shared
 * SoundController, chosen by the sound's backgroundPlayback flag. A source is reserved lazily on
 * first play or fade and configured once with buffer, looping, gain and pitch. Fades work as a
 * small state machine: fadeInOver and fadeOutOver set delay, duration, direction and target,
 * iterateByDelta must be called each frame to advance them, and update pushes the current volume
 * and pitch to the source.
 */
package com.evvitro.games.lib.sound;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;

public class SoundInst {
	/**
	 * True once reserveSource has obtained a source; until then sourceId.value is not a valid
	 * source and the non-background paths treat the instance as idle.
	 */
	public boolean hasSourceId;
	/**
	 * A holder so SoundController.reserveSource can write the reserved id into it.
	 */
	public IntRef sourceId;
	public Sound sound;
	public Sound.SoundPlayType playType;
	
	public SoundController soundController;
	public AVSoundController avSoundController;
	
	/**
	 * Per-instance volume; the source gain is soundController.soundVolume * sound.volume * volume,
	 * e.g. 0.5 * 0.8 * 1.0 = 0.4.
	 */
	public float volume;
	public float pitch;
	
	/**
	 * Time left before a pending fade starts, in the same units as deltaTime.
	 */
	public float delayIteration;
	public float fadeIteration;
	/**
	 * 1 while fading in, -1 while fading out, 0 when no fade is running.
	 */
	public int fadeDirection;
	public float targetVolume;
	public boolean fadePauseOrResume;	// TRUE = DoPause, FALSE = DoStop
	
	public SoundInst()	{
		playType = Sound.SoundPlayType.getItem(0);
	}
	
	public SoundInst initWithSound(Sound aSound, Sound.SoundPlayType aType, float aVolume, float aPitch)	{
		   soundController = SoundController.sharedSoundController();
		   avSoundController = AVSoundController.sharedSoundController();
		   sound = aSound;
		   playType = aType;
		   volume = aVolume;
		   pitch = aPitch;
		   // A fresh holder with hasSourceId still false, so the source is reserved on first use.
		   sourceId = new IntRef();
		return this;
	}
	
	public void dealloc()	{
		stopSound();
		if (sound.backgroundPlayback) {
			// Only clears the background controller if this instance still owns it, so disposing
			// an old instance leaves another sound's playback alone.
			if (avSoundController.soundInst == this)
				avSoundController.play(null);
		}
	}
	
	public boolean isPlaying()	{
		if (sound.backgroundPlayback)	{
			return avSoundController.isPlaying();
		} else {
			if (hasSourceId)	{
				return soundController.isSourcePlaying(sourceId.value);
			} else
				return false;
		}
	}
	public void setIsPlaying(boolean value)	{
		// Does nothing when already in the requested state, so playSound is not re-issued on a
		// playing source.
		if (isPlaying() == value)
			return;
		if (value)
			playSound();
		else
			stopSound();
	}
	public boolean isPaused()	{
		if (sound.backgroundPlayback)	{
			return avSoundController.isPaused;
		} else {
			if (hasSourceId)	{
				return soundController.isSourcePaused(sourceId.value);
			} else
				return false;
		}
	}
	public void setIsPaused(boolean value)	{
		if (isPaused() == value)
			return;
		if (value)	{
			// Pausing an idle instance first starts it, reserving a source if needed, so that
			// pauseSound finds it playing.
			if (!isPlaying())
				playSound();
			pauseSound();
		} else	{
			resumeSound();
		}
	}
	
	public boolean reserveSource()	{
		if (sound.backgroundPlayback)
			return false;
		if (! hasSourceId)	{
			// If reservation fails, hasSourceId stays false and the method returns false.
			if (soundController.reserveSource(sourceId, this))	{
				hasSourceId = true;
				AL.alSourcei(sourceId.value, AL.ALenum.AL_BUFFER, sound.soundBuffer.bufferId);
				// Only ptContinuous loops; every other play type plays once.
				AL.alSourcei(sourceId.value, AL.ALenum.AL_LOOPING, (playType == Sound.SoundPlayType.ptContinuous ? 1 : 0));
				AL.alSourcef(sourceId.value, AL.ALenum.AL_GAIN, soundController.soundVolume * sound.volume * volume);
				AL.alSourcef(sourceId.value, AL.ALenum.AL_PITCH, pitch);
				return true;
			}
		}
		// Also returns false when a source was already held, so the result means "newly reserved",
		// not "has a source".
		return false;
	}
	
	public boolean playSound()	{
		if (sound.backgroundPlayback)	{
			return avSoundController.play(this);
		} else {
			// Short-circuit: reserveSource runs only when no source is held yet.
			if (hasSourceId || reserveSource())	{
				return soundController.playSource(sourceId.value);
			} else
				return false;
		}
	}
	
	public void pauseSound()	{
		if (isPlaying() == false)
			return;
		if (sound.backgroundPlayback)	{
			avSoundController.pause();
		} else {
			if (hasSourceId)	{
				soundController.pauseSource(sourceId.value);
			}
		}
	}
	
	public void resumeSound()	{
		if (isPaused() == false)
			return;
		if (sound.backgroundPlayback)	{
			avSoundController.resume();
		} else {
			// No hasSourceId check is needed: isPaused returned true above, which for a
			// non-background sound requires a held source.
			soundController.resumeSource(sourceId.value);
		}
	}
	
	public void stopSound()	{
		if (sound.backgroundPlayback)	{
			if (avSoundController.soundInst == this)
				avSoundController.stop();
		} else {
			if (hasSourceId)	{
				soundController.stopSource(sourceId.value);
			}
		}
	}
	
	public void fadeInOver(float dur, float delay, boolean pauseOrResume)	{
		fadeInOver(dur, 1.0f, delay, pauseOrResume);
	}
	
	public void fadeInOver(float dur, float vol, float delay, boolean pauseOrResume)	{
		float newDur = dur;
		float newDelay = delay;
		float newVolume = vol;
		// A resume-style fade-in only applies to a paused instance; otherwise the call does
		// nothing.
		if (pauseOrResume && !isPaused())
			return;
		newDur = M.MAX(newDur, 0.0f);
		newDelay = M.MAX(newDelay, 0.0f);
		if (newDur > 0 || newDelay > 0)	{
			targetVolume = newVolume;
			// If a fade-in is already running, the shorter remaining duration and delay are kept,
			// so a repeated call cannot stretch it; e.g. 0.3 left and a new call with 2 keeps 0.3.
			if (fadeDirection == 1 && fadeIteration > 0)
				newDur = M.MIN(fadeIteration, newDur);
			fadeIteration = newDur;
			if (fadeDirection == 1 && delayIteration > 0)
				newDelay = M.MIN(delayIteration, newDelay);
			delayIteration = newDelay;
			fadeDirection = 1;
			fadePauseOrResume = pauseOrResume;
		} else {
			// With no duration and no delay the volume jumps straight to the target.
			volume = newVolume;
		}
		
		// Without a delay the sound starts now and iterateByDelta ramps the volume; with a delay a
		// playing sound is paused and an idle one only gets a source ready, and iterateByDelta
		// starts it when the delay runs out.
		if (newDelay == 0)	{
			if (pauseOrResume)
				resumeSound();
			else
				playSound();
		} else {
			if (isPlaying())
				pauseSound();
			else
				reserveSource();
		}
	}
	
	public void fadeOutOver(float dur, float delay, boolean pauseOrResume)	{
		float newDur = dur;
		float newDelay = delay;
		newDur = M.MAX(newDur, 0.0f);
		newDelay = M.MAX(newDelay, 0.0f);
		// Mirrors fadeInOver with a target of 0; the shorter-remaining rule applies only to an
		// ongoing fade-out.
		if (newDur > 0 || newDelay > 0)	{
			if (fadeDirection == -1 && fadeIteration > 0)
				newDur = M.MIN(fadeIteration, newDur);
			fadeIteration = newDur;
			if (fadeDirection == -1 && delayIteration > 0)
				newDelay = M.MIN(delayIteration, newDelay);
			delayIteration = newDelay;
			fadeDirection = -1;
			fadePauseOrResume = pauseOrResume;
		} else {
			volume = 0;
			// Uses the pauseOrResume argument to choose between pausing and stopping.
			if (pauseOrResume)
				pauseSound();
			else
				stopSound();
		}
		
		if (newDelay > 0)	{
			if (isPlaying())	{
				resumeSound();
			}
		}
	}
	
	public void iterateByDelta(float deltaTime)	{
		if (fadeDirection > 0)	{
			if (delayIteration > 0)	{
				// Clamped at 0 so the delay ends exactly and the start below fires once.
				delayIteration = M.MAX(delayIteration - deltaTime, 0.0f);
				if (delayIteration == 0)	{
					if (fadePauseOrResume)
						resumeSound();
					else
						playSound();
				}
			}
			if (delayIteration == 0)	{
				// Each step adds targetVolume * deltaTime / fadeIteration, clamped to the target
				// so the equality test below can end the fade; e.g. target 1, fadeIteration 2,
				// delta 0.5 adds 0.25 per step, four steps from 0.
				if (fadeIteration != 0)
					volume = M.MIN(volume + (deltaTime * targetVolume) / fadeIteration, targetVolume);
				else
					volume = targetVolume;
				if (volume == targetVolume)	{
					fadeDirection = 0;
				}
			}
		} else if (fadeDirection < 0)	{
			// Unlike a fade-in, the end of this delay starts no playback; the volume simply begins
			// to fall.
			if (delayIteration > 0)	{
				delayIteration = M.MAX(delayIteration - deltaTime, 0.0f);
			}
			if (delayIteration == 0)	{
				// Falls by deltaTime / fadeIteration per step whatever the start volume; from 0.5
				// with fadeIteration 2 it reaches 0 after 1 time unit.
				if (fadeIteration != 0)
					volume = M.MAX(volume - deltaTime / fadeIteration, 0.0f);
				else
					volume = 0;
				if (volume == 0)	{
					fadeDirection = 0;
					if (fadePauseOrResume)
						pauseSound();
					else
						stopSound();
				}
			}
		}
	}
	
	public boolean update()	{
		// Returns false only for an auto-release instance that holds no source; every other
		// instance returns true.
		if (!hasSourceId && playType == Sound.SoundPlayType.ptAutoRelease)
			return false;
		if (hasSourceId)	{
			// Gain and pitch are left untouched while the controller reports an interruption.
			if (! soundController.inInterruption)	{
				// Recomputed on every call so changes to the controller, sound or instance volume,
				// fades included, reach the source.
				float gain = soundController.soundVolume * sound.volume * volume;
				AL.alSourcef(sourceId.value, AL.ALenum.AL_GAIN, gain);
				AL.alSourcef(sourceId.value, AL.ALenum.AL_PITCH, pitch);
			}
		}
		return true;
	}
}
