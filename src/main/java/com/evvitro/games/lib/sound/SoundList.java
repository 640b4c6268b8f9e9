/*
 * Loads a table of sounds and named sound groups from a binary file and, on each playSounds call,
 * decides which requested sounds actually start. The holder from sharedSoundList keeps the current
 * list, set by loadCurrentSoundListFromFile and cleared by unloadCurrentSoundList. Lookups go
 * through one name-keyed dictionary holding both single sounds and group arrays. playSounds
 * filters requests by overlap time and override chains, orders them by priority, reserves a source
 * for each and starts all reserved sources in one batch.
 */
package com.evvitro.games.lib.sound;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSDate;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.interop.NSString;
import com.evvitro.games.lib.interop.ObjectRef;
import com.evvitro.games.lib.interop.Selector;
import com.evvitro.games.lib.interop.dispatch_once_t;

public class SoundList {
	/**
	 * Each value is either a Sound or an NSArray of Sound for a group.
	 */
	public NSMutableDictionary<String, Object> soundsAndGroups;
	public NSArray<Sound> sounds;
	public NSArray<NSArray<Sound>> soundGroups;
	
	public SoundController soundController;
	
	/**
	 * Scratch list reused by playSounds and cleared at the start of each call.
	 */
	NSMutableArray<Sound> needsPlaying;
	
	/**
	 * The comparison used to order needsPlaying before sources are reserved.
	 */
	public static Selector priorityCompareSelector = new Selector("priorityCompare", Sound.class).compileWith(Sound.class);
	
	public SoundList()	{
		needsPlaying = new NSMutableArray<Sound>(32);
	}
	
	static dispatch_once_t onceToken = new dispatch_once_t();
	static ObjectRef<SoundList> soundList = null;
	
	public static ObjectRef<SoundList> sharedSoundList()	{
	   // The callback runs once; the holder starts with a null value, so currentSoundList returns
	   // null until a list is loaded.
	   F.dispatch_once(onceToken, new ExtendedRunnable<Object>()	{
		   public void callback()	{
	         soundList = new ObjectRef<SoundList>();
	         soundList.value = null;
	      }
	   });
	   return soundList;
	}
	
	public static SoundList currentSoundList()	{
	   ObjectRef<SoundList> soundList = sharedSoundList();
	   return soundList.value;
	}
	
	public static SoundList loadCurrentSoundListFromFile(NSString filePath, Class superClass)	{
	   SoundList soundList = new SoundList();
	   soundList.initFromFile(filePath);
	   sharedSoundList().value = soundList;
	   return soundList;
	}
	
	public static void unloadCurrentSoundList()	{
	   sharedSoundList().value = null;
	}
	
	public SoundList initFromFile(NSString fileName)	{
	   soundController = SoundController.sharedSoundController();
	   
	   NSData data = NSData.initWithContentsOfFile(fileName.value);
	   IntRef cursor = new IntRef();
	   // The file's directory with a trailing slash, e.g. "a/b/list.bin" gives "a/b/", passed so
	   // each sound can be read relative to it.
	   final NSString path = fileName.stringByDeletingLastPathComponent().stringByAppendingString("/");
	   
	   this.loadFromData(data, cursor, path);
	   return this;
	}
	
	public void postLoad()	{
	}
	
	/**
	 * The data holds the sound array first, then the group array; this order is required because
	 * group entries are int indices into sounds, which must already be filled. Each group is a
	 * name string followed by an array of indices.
	 */
	public void loadFromData(final NSData data, final IntRef cursor, final NSString path)	{
	   this.soundsAndGroups = new NSMutableDictionary<String, Object>();
	   this.sounds = new NSMutableArray<Sound>(data, cursor, new ExtendedRunnable<Sound>()	{
		   public Sound callback(IntRef cars)	{
	         Sound sound = new Sound().initFromData(data, cars, path);
	         // Each sound is registered under its own name as it is read.
	         soundsAndGroups.setObject(sound, sound.name);
	         return sound;
	      }
	   });
	   this.soundGroups = new NSMutableArray<NSArray<Sound>>(data, cursor, new ExtendedRunnable<NSArray<Sound>>()	{
		   public NSArray<Sound> callback(IntRef cars)	{
		      String soundGroupName = data.getStringAtIndex(cars);
	         NSMutableArray<Sound> soundGroupArray = new NSMutableArray<Sound>(data, cars, new ExtendedRunnable<Sound>()	{
	        	 public Sound callback(IntRef car)	{
	        		 int soundIndex = data.getIntAtIndex(car);
	        		 return sounds.get(soundIndex);
	        	 }
	         });
	         soundsAndGroups.setObject(soundGroupArray, soundGroupName);
	         return soundGroupArray;
	      }
	   });
	   // An empty hook, called after both arrays are read.
	   postLoad();
	}
	
	public Sound soundForKey(String key)	{
	   Object object = soundsAndGroups.get(key);
	   if (object == null)	{
	      // An unknown key falls back to any stored value; a group is resolved to one of its
	      // sounds below.
	      if (soundsAndGroups.allValues().count() == 0)	{
	         // An empty dictionary has nothing to fall back to.
	         return null;
	      }
	      object = soundsAndGroups.allValues().get(0);
	   }
	   // A group array yields a random member on every call, so repeated lookups of a group name
	   // can return different sounds.
	   if (!(object instanceof Sound))	{
	      NSArray<Sound> array = (NSArray<Sound>)object;
	      object = array.randomObject();
	   }
	   return (Sound)object;
	}
	
	/**
	 * Returns the raw value: a Sound, a group array or null.
	 */
	public Object soundsForKey(String key)	{
	   return soundsAndGroups.objectForKey(key);
	}
	
	public NSArray<String> allSoundKeys()	{
	   return soundsAndGroups.allKeys();
	}
	
	public void loadSounds()	{
	   for (Sound sound : sounds) {
		   sound.forceLoad();
	   }
	}
	
	public boolean isSoundOverridden(Sound aSound)	{
	   // Walks the override chain: a sound is held back if any sound along its chain of overriders
	   // is pending. For a group link any pending member counts, and the walk continues from the
	   // group's first member.
	   if (aSound.overriddenBySound != -1 || aSound.overriddenBySoundGroup != -1)	{
	      int idx;
	      boolean isGroup;
	      // A group link takes precedence when both links are set.
	      isGroup = (aSound.overriddenBySoundGroup != -1);
	      idx = (isGroup?aSound.overriddenBySoundGroup:aSound.overriddenBySound);
	      while (true)	{
	         Sound anotherSound;
	         if (isGroup)	{
	            NSArray<Sound> array = soundGroups.get(idx);
	            boolean overriddenByNeedsPlaying = false;
	            for (Sound sound : array)	{
	               if (sound.needsPlaying())	{
	                  overriddenByNeedsPlaying = true;
	                  break;
	               }
	            }
	            if (overriddenByNeedsPlaying)	{
	               return true;
	            }
	            anotherSound = array.get(0);
	         }	else	{
	            anotherSound = sounds.get(idx);
	            if (anotherSound.needsPlaying())	{
	               return true;
	            }
	         }
	         if (anotherSound.overriddenBySound == -1 && anotherSound.overriddenBySoundGroup == -1)	{
	            break;
	         }
	         isGroup = (anotherSound.overriddenBySoundGroup != -1);
	         idx = (isGroup?anotherSound.overriddenBySoundGroup:anotherSound.overriddenBySound);
	      }
	   }
	   return false;
	}
	
	public void playSounds()	{
	   int x;
	   if (! soundController.isSoundOn)	{
		  for (Sound sound : sounds) {
			  // With sound off every request is cleared, so none fires later when sound is turned
			  // back on.
			  sound.setNeedsPlaying(false);
		  }
	      return;
	   }
	   double t2 = NSDate.timeIntervalSinceReferenceDate();
	   needsPlaying.clear();
	   // The overlap pass runs before the override pass, so a request dropped here no longer holds
	   // back the sounds it overrides.
	   for (Sound sound : sounds) {
		   if (sound.needsPlaying())	{
			   // Drops a request when the sound last started less than overlapTime ago, e.g.
			   // lastPlayTime 10.0, now 10.2 and overlapTime 0.5 is dropped.
			   if (t2 - sound.lastPlayTime < sound.overlapTime)	{
				   sound.setNeedsPlaying(false);
			   }
		   }
	   }
	   for (Sound sound : sounds) {
		   if (sound.needsPlaying())	{
			   if (!isSoundOverridden(sound))	{
		           needsPlaying.addObject(sound);
			   } else	{
				   sound.setNeedsPlaying(false);
			   }
		   }
	   }
	   if (needsPlaying.count() == 0)
		   return;
	   needsPlaying.sortUsingSelector(priorityCompareSelector);
	   
	   int[] sourceIds = new int[needsPlaying.count()];
	   x = 0;
	   for (Sound sound : needsPlaying) {
	      // An auto-release instance at full volume and pitch.
	      SoundInst inst = sound.newInstanceWithPlayType(Sound.SoundPlayType.ptAutoRelease, 1.0f, 1.0f);
	      if (inst.reserveSource())	{
	         // Every sound in a group gets the same lastPlayTime, so the overlap time applies to
	         // the whole group.
	         if (sound.groupIndex == -1)	{
	            sound.lastPlayTime = t2;
	         }	else	{
	            NSArray<Sound> soundGroup = soundGroups.get(sound.groupIndex);
	            for (Sound groupSound : soundGroup) {
	               groupSound.lastPlayTime = t2;
	            }
	         }
	         // x counts only the reserved sources, so the tail of sourceIds may stay unused and
	         // playSources gets the count.
	         sourceIds[x++] = inst.sourceId.value;
	         // The instance is tracked by the requesting handler only when there is one.
	         if (sound.needsPlayingInHandler() != null)	{
	            sound.needsPlayingInHandler().soundInsts.addObject(inst);
	         }
	      }
	      // Cleared whether or not a source was obtained, so a sound that gets no source is
	      // dropped, not retried.
	      sound.setNeedsPlaying(false);
	   }
	   if (x > 0)	{
	      soundController.playSources(sourceIds, x);
	   }
	   F.free(sourceIds);
	}
	
}
