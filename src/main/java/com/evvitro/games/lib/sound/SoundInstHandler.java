/*
 * Holds a list of SoundInst objects and applies play, pause, resume, stop and fade operations to
 * all of them or only to those whose play type shares a bit with a given type. New instances are
 * created by the Sound itself and appended in newInstanceOfSound. init must run before any other
 * method because it creates the list.
 */
package com.evvitro.games.lib.sound;

import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSMutableArray;

public class SoundInstHandler {
	public NSMutableArray<SoundInst> soundInsts;
	
	public SoundInstHandler()	{
	}
	
	public SoundInstHandler init() {
		   soundInsts = new NSMutableArray<SoundInst>(32);
		return this;
	}
	
	public SoundInst newInstanceOfSound(Sound aSound, Sound.SoundPlayType type, float volume, float pitch)	{
		   // Appends the new instance and returns that same instance to the caller.
		   return soundInsts.addAndReturnObject(aSound.newInstanceWithPlayType(type, volume, pitch));
	}
	
	public void removeStoppedSoundInsts(NSArray stoppedSources)	{
		   // Drops every listed instance that appears in stoppedSources.
		   soundInsts.removeObjectsInArray(stoppedSources);
	}
	
	public void playAllSounds()	{
		   for (SoundInst obj : soundInsts)	{
		      obj.playSound();
		   }
	}
	
	public void playAllSoundsOfPlayType(Sound.SoundPlayType type)	{
		   for (SoundInst obj : soundInsts)	{
		      // A bitwise match: types with values 1 and 3 match, 1 and 2 do not.
		      if ((obj.playType.getValue() & type.getValue()) != 0)
		         obj.playSound();
		   }
	}
	
	public void pauseAllSounds()	{
		   for (SoundInst obj : soundInsts)	{
		      obj.pauseSound();
		   }
	}
	
	public void pauseAllSoundsOfPlayType(Sound.SoundPlayType type)	{
		   for (SoundInst obj : soundInsts)	{
		      if ((obj.playType.getValue() & type.getValue()) != 0)
		         obj.pauseSound();
		   }
	}
	
	public void resumeAllSounds()	{
		   for (SoundInst obj : soundInsts)	{
		      obj.resumeSound();
		   }
	}
	
	public void resumeAllSoundsOfPlayType(Sound.SoundPlayType type)	{
		   for (SoundInst obj : soundInsts)	{
		      if ((obj.playType.getValue() & type.getValue()) != 0)
		         obj.resumeSound();
		   }
	}
	
	public void stopAllSounds()	{
		   for (SoundInst obj : soundInsts)	{
		      obj.stopSound();
		   }
	}
	
	public void stopAllSoundsOfPlayType(Sound.SoundPlayType type)	{
		   for (SoundInst obj : soundInsts)	{
		      if ((obj.playType.getValue() & type.getValue()) != 0)
		         obj.stopSound();
		   }
	}
	
	public void fadeInAllSoundsOver(float dur, float delay, boolean pauseOrResume)	{
		   for (SoundInst obj : soundInsts)	{
		      // This overload fades in to a volume of 1.0.
		      obj.fadeInOver(dur, delay, pauseOrResume);
		   }
	}
	
	public void fadeInAllSoundsOfPlayType(Sound.SoundPlayType type, float dur, float delay, boolean pauseOrResume)	{
		   for (SoundInst obj : soundInsts)	{
		      if ((obj.playType.getValue() & type.getValue()) != 0)
		         obj.fadeInOver(dur, delay, pauseOrResume);
		   }
	}
	
	public void fadeOutAllSoundsOver(float dur, float delay, boolean pauseOrResume)	{
		   for (SoundInst obj : soundInsts)	{
		      obj.fadeOutOver(dur, delay, pauseOrResume);
		   }
	}
	
	public void fadeOutAllSoundsOfPlayType(Sound.SoundPlayType type, float dur, float delay, boolean pauseOrResume)	{
		   for (SoundInst obj : soundInsts)	{
		      if ((obj.playType.getValue() & type.getValue()) != 0)
		         obj.fadeOutOver(dur, delay, pauseOrResume);
		   }
	}
}
