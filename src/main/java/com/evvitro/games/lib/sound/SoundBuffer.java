/*
 * Holds one OpenAL buffer id together with the PCM data bound to it and a reference count that
 * SoundController raises on each cache hit and lowers on each release.
 */
package com.evvitro.games.lib.sound;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.F;

public class SoundBuffer
{
    public String    pcmDataBuffer;
    public int       refCount;
    public int       pcmDataBufferSize;
    public int       bufferId;
    public AL.ALenum    openALFormat;
    public int       sampleRate;
    
    protected SoundBuffer()
    {
        openALFormat    = AL.ALenum.getItem(0);
    }
    
    /**
     * Generates exactly one OpenAL buffer; refCount starts at 1 for the caller whose request
     * caused the load.
     */
    public SoundBuffer init()
    {
        pcmDataBuffer = null;
        int[] bufferIds = new int[1];
        AL.alGenBuffers(1, bufferIds);
        this.bufferId = bufferIds[0];
        this.refCount = 1;
        return this;
    }

    public void dealloc()
    {
        // The id is deleted only if OpenAL still recognizes it as a buffer.
        if (AL.alIsBuffer(bufferId))
        {
            AL.alDeleteBuffers(1, new int[] { bufferId });
        }
            
        if (pcmDataBuffer != null)
        {
            F.free(pcmDataBuffer);
        }
    }

    /**
     * Stores the data, format, size and rate on this object, then hands the same values to OpenAL
     * for bufferId using the shared controller's device.
     */
    public void bindDataBuffer(String dataBuffer, AL.ALenum openALFormat, IntRef pcmSize, IntRef sampleRate)
    {
        pcmDataBuffer = dataBuffer;
        this.openALFormat = openALFormat;
        pcmDataBufferSize = pcmSize.value;
        this.sampleRate = sampleRate.value;

        AL.alBufferDataStatic(SoundController.sharedSoundController().device, bufferId, this.openALFormat, pcmDataBuffer, pcmDataBufferSize, this.sampleRate);
    }
}
