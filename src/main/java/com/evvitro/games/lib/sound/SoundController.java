/*
 * Mixes short sounds through a fixed pool of Sound.MAX_SOUND_SOURCES OpenAL sources and caches
 * decoded buffers by file path with reference counts. A source id moves from availableSources to
 * inUseSources when reserveSource binds it to a SoundInst, is also tracked in playingSources once
 * playSource starts it, and returns to availableSources through recycleSource when stopped or
 * found finished. iterateByDelta ties this together: it ticks every instance, reclaims sources
 * OpenAL reports as stopped, then drops instances whose update fails and tells every
 * SoundInstHandler about them. The shared instance comes from sharedSoundController, whose first
 * call runs init.
 */
package com.evvitro.games.lib.sound;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.interop.NSMutableSet;
import com.evvitro.games.lib.interop.NSNotification;
import com.evvitro.games.lib.interop.NSNumber;
import com.evvitro.games.lib.interop.NSURL;
import com.evvitro.games.lib.interop.ObjectRef;
import com.evvitro.games.lib.interop.dispatch_once_t;

public class SoundController {
    static dispatch_once_t onceToken = new dispatch_once_t();
    static SoundController soundController = null;
    public static SoundController sharedSoundController()
    {
        F.dispatch_once(onceToken, new ExtendedRunnable<Object>(){
            public void callback() {
                soundController = new SoundController().init();
            }
        });
        return soundController;
    }
    
    public SoundController()
    {}
    
    public ALCdevice device;
    public ALCcontext context;
    
    /**
     * Buffer cache keyed by the file path passed to getSoundBuffer.
     */
    public NSMutableDictionary<String, SoundBuffer>  sounds;

    public int[] allSources;
    public NSMutableSet<NSNumber> availableSources;
    public NSMutableSet<NSNumber> inUseSources;
    public NSMutableSet<NSNumber> playingSources;

    /**
     * Maps each reserved source number to the instance using it; recycleSource relies on every
     * in-use source having an entry here.
     */
    public NSMutableDictionary<NSNumber, SoundInst> soundInsts;
    public NSMutableArray<SoundInstHandler> soundInstHandlers;
    public boolean inInterruption;
        
    public boolean isSoundOn;
    public float   soundVolume;
    
    public SoundController init()
    {
        AL.init();
        sounds = new NSMutableDictionary<String, SoundBuffer>();
        allSources = new int[Sound.MAX_SOUND_SOURCES];
        availableSources = new NSMutableSet<NSNumber>(Sound.MAX_SOUND_SOURCES);
        inUseSources = new NSMutableSet<NSNumber>(Sound.MAX_SOUND_SOURCES);
        playingSources = new NSMutableSet<NSNumber>(Sound.MAX_SOUND_SOURCES);
        AL.alGenSources(Sound.MAX_SOUND_SOURCES, allSources);

        // Every generated source starts available, boxed as an unsigned number, matching how the
        // sets are searched later.
        for (int i = 0; i < Sound.MAX_SOUND_SOURCES; i++)
        {
            availableSources.addObject(NSNumber.numberWithUnsignedInt(allSources[i]));
        }
        soundInsts = new NSMutableDictionary<NSNumber, SoundInst>();
        soundInstHandlers = new NSMutableArray<SoundInstHandler>();
        isSoundOn = true;
        soundVolume = 1.0f;
        return this;
    }
    public void dealloc()
    {
        AL.alDeleteSources(Sound.MAX_SOUND_SOURCES, allSources);
        F.free(allSources);

        if (context != null)
        {
            AL.alcDestroyContext(context);
        }
    }
    public int inUseSourceCount()
    {
        return inUseSources.count();
    }
    public int playingSourceCount()
    {
        return playingSources.count();
    }
    public SoundBuffer getSoundBuffer(String soundName)
    {
        // A cache hit only bumps refCount. On a miss the file is decoded through OpenAL, a new
        // buffer with refCount 1 is cached under the same path, and the decoded data is then bound
        // to it.
        SoundBuffer result = sounds.get(soundName);
        if (result != null)
        {
            result.refCount++;
            return result;
        }
        else
        {
            AL.ALenum format = AL.ALenum.getItem(0);
            IntRef dataSize = new IntRef(), sampleRate = new IntRef();
            String data = AL.getOpenALAudioData((NSURL.initFileURLWithPath(soundName)),
                                                format, dataSize, sampleRate);

            SoundBuffer buffer = (new SoundBuffer()).init();
            sounds.setObject(buffer, soundName);
            buffer.bindDataBuffer(data, format, dataSize, sampleRate);

            return buffer;
        }
    }
    public void releaseSoundBuffer(SoundBuffer theBuffer)
    {
        // Clamped at zero so extra releases cannot drive the count negative; the buffer stays
        // cached until freeNotUsed runs.
        theBuffer.refCount = M.MAX(theBuffer.refCount - 1, 0);
    }

    public void freeNotUsed()
    {
        NSMutableArray<String> markedForDelete = new NSMutableArray<String>();
        // Keys are gathered first and removed afterwards, so the dictionary is not changed while
        // its key set is being walked; only entries whose refCount is 0 leave the cache.
        for(String key : sounds.keySet())
        {
            if (sounds.get(key).refCount == 0)
            {
                markedForDelete.addObject(key);
            }
        }
        sounds.removeObjectsForKeys(markedForDelete);
    }

    public boolean reserveSource(IntRef theSourceId, SoundInst soundInst)
    {
        // Returns false when every source is reserved; otherwise an arbitrary available source
        // moves to the in-use set, its id is written to theSourceId and the instance is recorded
        // against it.
        if (availableSources.count() == 0)
        {
            return false;
        }
        NSNumber sourceNbr = availableSources.anyObject();
        inUseSources.addObject(sourceNbr);
        availableSources.removeObject(sourceNbr);
        theSourceId.value = sourceNbr.unsignedIntValue();
        soundInsts.setObject(soundInst, sourceNbr);
        return true;
    }
    public void recycleSource(int sourceId)
    {
        // tmpNSN0 is a shared scratch number used only for lookups, and ids that are not in use
        // are ignored; a fresh number is created before the id is stored, so what goes into the
        // sets is not the shared scratch object.
        NSNumber number = tmpNSN0.set(sourceId);
        if(!inUseSources.containsObject(number))
        {
         	return;
        }
        number = NSNumber.numberWithUnsignedInt(sourceId);
        // The owning instance is marked as having no source before the id becomes available again.
        soundInsts.get(number).hasSourceId = false;
        availableSources.addObject(number);
        inUseSources.removeObject(number);
    }
    static NSNumber tmpNSN0 = NSNumber.numberWithUnsignedInt(0);
    public boolean isSourcePlaying(int sourceId)
    {
        // Only sources tracked in playingSources are queried. Any OpenAL state other than stopped
        // counts as playing, so a paused source also returns true.
        if (!playingSources.containsObject(tmpNSN0.set(sourceId)))
        {
            return false;
        }
        sourceState.value = null;
        AL.alGetSourcei(sourceId, AL.ALenum.AL_SOURCE_STATE, sourceState);
        return (sourceState.value != AL.ALenum.AL_STOPPED);
    }
    public boolean isSourcePaused(int sourceId)
    {
        if (!playingSources.containsObject(tmpNSN0.set(sourceId)))
        {
            return false;
        }
        sourceState.value = null;
        AL.alGetSourcei(sourceId, AL.ALenum.AL_SOURCE_STATE, sourceState);
        return (sourceState.value == AL.ALenum.AL_PAUSED);
    }
    public boolean playSource(int sourceId)
    {
        if (!isSoundOn)
        {
            return false;
        }
        // A source already tracked as playing is rewound, so playing it again restarts from the
        // beginning.
        if (!playingSources.containsObject(tmpNSN0.set(sourceId)))
        {
            playingSources.addObject(NSNumber.numberWithUnsignedInt(sourceId));
        }
        else
        {
            AL.alSourceRewind(sourceId);
        }

        AL.alSourcePlay(sourceId);
        return true;
    }
    public boolean playSources(int[] sourceIds, int numSources)
    {
        if (!isSoundOn)
        {
            return false;
        }
        // Untracked ids are added to playingSources before all of them start together in one
        // alSourcePlayv call.
        for (int sp = 0; sp < numSources; sp++)
        {
            if (!playingSources.containsObject(tmpNSN0.set(sourceIds[sp])))
            {
                playingSources.addObject(NSNumber.numberWithUnsignedInt(sourceIds[sp]));
            }
        }
        AL.alSourcePlayv(numSources, sourceIds);
        return true;
    }
    public void pauseSource(int sourceId)
    {
        AL.alSourcePause(sourceId);
    }
    public void resumeSource(int sourceId)
    {
        AL.alSourcePlay(sourceId);
    }
    public void stopSource(int sourceId)
    {
        // The buffer is detached and the source leaves playingSources before recycleSource returns
        // it to the pool.
        AL.alSourceStop(sourceId);
        AL.alSourcei(sourceId, AL.ALenum.AL_BUFFER, AL.ALenum.AL_NONE);
        playingSources.removeObject(tmpNSN0.set(sourceId));
        recycleSource(sourceId);
    }
    public void pauseAllSources()
    {
        // Ids are copied into a plain array because the AL batch calls take one; the array is
        // sized to the set, so srcCnt ends equal to its count.
        int[] sources = new int[playingSources.count()];
        int srcCnt = 0;
        for(NSNumber number : playingSources)
        {
            sources[srcCnt] = (number.unsignedIntValue());
            srcCnt++;
        }
        AL.alSourcePausev(srcCnt, sources);
        F.free(sources);
        AL.pauseAllSources();
    }
    public void resumeAllSources()
    {
        // With sound off nothing is resumed, so sources paused earlier stay paused.
        if (!isSoundOn)
        {
            return;
        }
        int[] sources = new int[playingSources.count()];
        int srcCnt = 0;
        for(NSNumber number : playingSources)
        {
            sources[srcCnt] = (number.unsignedIntValue());
            srcCnt++;
        }
        AL.alSourcePlayv(srcCnt, sources);
        F.free(sources);
    }
    public void stopAllSources()
    {
        int[] sources = new int[playingSources.count()];
        int srcCnt = 0;
        for(NSNumber number : playingSources)
        {
            sources[srcCnt] = (number.unsignedIntValue());
            srcCnt++;
        }
        AL.alSourceStopv(srcCnt, sources);
        F.free(sources);
        AL.stopAllSources();
    }
    public SoundInstHandler newSoundInstHandler()
    {
        return soundInstHandlers.addAndReturnObject(new SoundInstHandler().init());
    }
    public void removeSoundInstHandler(SoundInstHandler handler)
    {
        soundInstHandlers.removeObject(handler);
    }
    
    NSMutableArray<NSNumber> stoppedSources = new NSMutableArray<NSNumber>();
    NSMutableArray<SoundInst> stoppedSoundInsts = new NSMutableArray<SoundInst>();
    ObjectRef<AL.ALenum> sourceState = new ObjectRef<AL.ALenum>();
    public void iterateByDelta(float delta)
    {
        // Deliver sound pending ticks.
        for (SoundInst val : soundInsts.allValues())
        {
            val.iterateByDelta(delta);
        }
        // stoppedSources and stoppedSoundInsts are fields reused on every call and cleared here
        // before use.
        stoppedSources.clear();
        stoppedSoundInsts.clear();
        // Stopped sources are gathered first and removed in a second loop, so playingSources is
        // not changed while it is iterated; each has its buffer detached right away.
        for(NSNumber number : playingSources)
        {
            int intKey = number.unsignedIntValue();
            AL.alGetSourcei(intKey, AL.ALenum.AL_SOURCE_STATE, sourceState);
            if (sourceState.value == AL.ALenum.AL_STOPPED)
            {
                AL.alSourcei(intKey, AL.ALenum.AL_BUFFER, AL.ALenum.AL_NONE);
                stoppedSources.addObject(number);
            }
        }
        for(NSNumber number : stoppedSources)
        {
            playingSources.removeObject(number);
            recycleSource(number.unsignedIntValue());
        }

        // stoppedSources is cleared and reused to collect the keys of finished instances.
        stoppedSources.removeAllObjects();

        // Remove finished sounds.

        for(NSNumber srcNum : soundInsts.keySet())
        {
            SoundInst inst = soundInsts.get(srcNum);
            // An instance whose update returns false is finished; handlers receive the full list
            // before the entries are removed from soundInsts.
            if (!inst.update())
            {
                stoppedSources.addObject(srcNum);
                stoppedSoundInsts.addObject(soundInsts.get(srcNum));
            }
        }
        for(SoundInstHandler soundInstHandler : soundInstHandlers)
        {
            soundInstHandler.removeStoppedSoundInsts(stoppedSoundInsts);
        }
        soundInsts.removeObjectsForKeys(stoppedSources);
    }
    public void setIsSoundOn(boolean val)
    {
        // Assigns and branches on the new value: turning sound on starts nothing by itself, while
        // turning it off stops every tracked playing source; playSource, playSources and
        // resumeAllSources then do nothing while it stays off.
        if(isSoundOn = val)
        {}
        else
        {
            stopAllSources();
        }
    }
    public String getSoundNameForId(int val)
    {
        // Matches val against the id stored in AL.buffers at each cached buffer's bufferId and
        // returns that entry's name, or "N/A" when none matches.
        for(SoundBuffer buffer : sounds.allValues())
        {
            if(AL.buffers[buffer.bufferId].id == val)
            {
                return AL.buffers[buffer.bufferId].name;
            }
        }
        return "N/A";
    }
    public void handleAudioSessionInterruption(NSNotification n)
    {
    }
}
