/*
 * Describes one sound asset read from a packed data record: its file path, mixing settings and a
 * shared OpenAL buffer obtained from SoundController. forceLoad and unload pair up to take and
 * return one reference on that buffer, and newInstanceWithPlayType loads the buffer before handing
 * out a SoundInst bound to this sound. The needsPlaying flag and its handler are kept in step by
 * their setters. SoundPlayType maps the byte codes 1, 2, 4 and 7 to named play types.
 */
package com.evvitro.games.lib.sound;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSString;

public class Sound {
    public static final int MAX_SOUND_SOURCES = 32;

    public Sound()
    {}

    public String fileName;
    public SoundBuffer soundBuffer;
    public int priority;
    public double lastPlayTime;

    public float originalVolume;
    public boolean backgroundPlayback;
    public int groupIndex, overriddenBySound, overriddenBySoundGroup;
    public float volume;
    public float overlapTime;
    public String name;
    
    public boolean needsPlaying()
    {
        return needsPlaying;
    }
    
    /**
     * Reads fields in a fixed order from data, each call advancing offset past what it consumed,
     * so the order here must match the record layout. The name string comes first, then the file
     * path, which is joined onto rootDir. Each getBytes call passes the field's current value,
     * whose type selects the overload used.
     */
    public Sound initFromData(NSData data, IntRef offset, NSString rootDir)
    {
        this.name = data.getStringAtIndex(offset);
        this.fileName = rootDir.stringByAppendingString(data.getStringAtIndex(offset)).value;
        this.soundBuffer = null;
        
        groupIndex = data.getBytes(groupIndex, offset);
        // originalVolume keeps the loaded value, since the public volume field can be changed
        // afterwards.
        this.originalVolume = volume = data.getBytes(volume, offset);
        overriddenBySound = data.getBytes(overriddenBySound, offset);
        overriddenBySoundGroup = data.getBytes(overriddenBySoundGroup, offset);
        priority = data.getBytes(priority, offset);
        overlapTime = data.getBytes(overlapTime, offset);
        backgroundPlayback = data.getBytes(backgroundPlayback, offset);
        
        return this;
    }
    
    public void dealloc()
    {
        unload();
    }
    
    private boolean needsPlaying;
    private SoundInstHandler needsPlayingInHandler;
    /**
     * The two setters keep the pair consistent: a plain flag change detaches any handler, and
     * setting a handler sets the flag exactly when the handler is non-null.
     */
    public void setNeedsPlaying(boolean value)
    {
        needsPlaying = value;
        needsPlayingInHandler = null;
    }
    public SoundInstHandler needsPlayingInHandler()
    {
        return needsPlayingInHandler;
    }
    public void setNeedsPlayingInHandler(SoundInstHandler handler)
    {
        needsPlayingInHandler = handler;
        needsPlaying = (handler != null);
    }

    public static enum SoundPlayType
    {
        ptAutoRelease((byte)1),
        ptManual((byte)2),
        ptContinuous((byte)4),
        ptAll ((byte)7);
        
        SoundPlayType(int value)
        {
            this.value = (byte)value;
        }

        public byte getValue()
        {
            return this.value;
        }
        
        public final byte value;

        /**
         * Codes other than 1, 2, 4 and 7, including 0, fall back to ptAutoRelease.
         */
        public static SoundPlayType getItem(int value)
        {
            switch(value)
            {
                case 1:
                    return SoundPlayType.ptAutoRelease;
                case 2:
                    return SoundPlayType.ptManual;
                case 4:
                    return SoundPlayType.ptContinuous;
                case 7:
                    return SoundPlayType.ptAll;
            }
            return SoundPlayType.ptAutoRelease;
        }
        
        public static SoundPlayType getFromData(NSData data, IntRef offset)
        {
            // getItem(0) yields ptAutoRelease, whose byte value only serves as the type for
            // getBytes, so a byte-typed value is read and then mapped through getItem.
            return getItem(data.getBytes(getItem(0).getValue(), offset));
        }
        public static SoundPlayType getFromData(NSData data, IntRef offset, IntRef outReadCount)
        {
            return getItem(data.getBytes(getItem(0).getValue(), offset, F.sizeof(getItem(0).getValue()), outReadCount));
        }
        public SoundPlayType sub(SoundPlayType val)
        {
            return sub(val.getValue());
        }
        public SoundPlayType add(SoundPlayType val)
        {
            return add(val.getValue());
        }
        /**
         * add and sub do plain arithmetic on the codes, not bit operations: ptManual.add(ptManual)
         * is 2 + 2 = 4, giving ptContinuous, while any result outside 1, 2, 4 and 7 becomes
         * ptAutoRelease.
         */
        public SoundPlayType sub(int val)
        {
            return SoundPlayType.getItem((int)(this.getValue()) - val);
        }
        public SoundPlayType add(int val)
        {
            return SoundPlayType.getItem((int)(this.getValue()) + val);
        }
    }
    
    public void forceLoad()
    {
        // Background-playback sounds never take a buffer here. A sound already holding a buffer is
        // not loaded again, so repeated calls take only one reference.
        if (soundBuffer == null && !backgroundPlayback)
        {
            soundBuffer = SoundController.sharedSoundController().getSoundBuffer(fileName);
        }
    }
    public void unload()
    {
        // Releasing and then nulling the buffer makes a second unload do nothing, so one reference
        // is returned per load.
        if (soundBuffer != null)
        {
            SoundController.sharedSoundController().releaseSoundBuffer(soundBuffer);
            soundBuffer = null;
        }
    }
    public SoundInst newInstanceWithPlayType(SoundPlayType playType, float delay, float volume)
    {
        // Loading first puts the buffer in place before the instance is initialized with this
        // sound; the instance itself comes from P.soundInstPWP.next().
        this.forceLoad();
        
        SoundInst snd = P.soundInstPWP.next();
        return snd.initWithSound(this, playType, delay, volume);
    }
    public F.NSComparisonResult priorityCompare(Sound sndCompare)
    {
        // Orders by priority alone: a lower priority compares as ascending, equal priorities as
        // the same.
        if (this.priority < sndCompare.priority)
        {
            return F.NSComparisonResult.NSOrderedAscending;
        }
        else
        {
            if (this.priority > sndCompare.priority)
            {
                return F.NSComparisonResult.NSOrderedDescending;
            }
            else
            {
                return F.NSComparisonResult.NSOrderedSame;
            }
        }
    }
}
