/*
 * Drives a single looping music track through one AVAudioPlayer, shared through
 * sharedSoundController. play builds a player for a new SoundInst, or reuses the current one when
 * the same instance is passed again, and sets its volume from three factors. iterateByDelta
 * advances the instance by delta, stops playback when the instance volume reaches zero, and
 * otherwise keeps the player running and its volume current. The isMusicOn flag gates starting in
 * play and resume, so turning music off pauses and turning it on resumes.
 */
package com.evvitro.games.lib.sound;

import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSURL;
import com.evvitro.games.lib.interop.ObjectRef;
import com.evvitro.games.lib.interop.dispatch_once_t;

public class AVSoundController extends AVAudioPlayerDelegate {
    static dispatch_once_t onceToken = new dispatch_once_t();
    static AVSoundController soundController = null;
    public static AVSoundController sharedSoundController()
    {
        // dispatch_once runs the callback only on the first call, so every later call returns the
        // same instance with init already applied.
        F.dispatch_once(onceToken, new ExtendedRunnable<Object>(){
            public void callback() {
                soundController = new AVSoundController().init();
            }
        });
        return soundController;
    }
    
    public AVSoundController init()
    {
        isMusicOn       = true;
        musicVolume     = 1.0f;
        return this;
    }
    
    private boolean  isMusicOn;
    public float    musicVolume;
    
    public SoundInst    soundInst;
    public AVAudioPlayer    player;
    public boolean  isPaused;
    
    public void setIsMusicOn(boolean val)
    {
        // Assigns the flag first, then branches on the new value; resume itself returns early when
        // music is off.
        if(isMusicOn = val)
        {
            resume();
        }
        else
        {
            pause();
        }
    }
    public boolean isPlaying()
    {
        return player != null && player.isPlaying();
    }
    public void setIsPaused(boolean val)
    {
        isPaused = val;
    }
    
    public boolean play(SoundInst theInst)
    {
        isPaused = false;
        // A player is rebuilt when a different instance is passed or when stop has dropped the
        // player; passing the current instance again only restarts it.
        if(theInst != soundInst || player == null)
        {
            player = null;
            soundInst = theInst;
            if(theInst == null)
            {
                return false;
            }
            else
            {
                NSURL soundUrl = NSURL.initFileURLWithPath(soundInst.sound.fileName);

                ObjectRef playerError = new ObjectRef();

                player = new AVAudioPlayer().initWithContentsOfURL(soundUrl, playerError);
                if (playerError.value != null)
                {
                    //error
                    player = null;
                    return false;
                }
                // A negative loop count makes the player repeat until stopped. Volume is a
                // product: musicVolume 0.5, sound volume 0.8 and instance volume 0.5 give 0.2.
                player.setNumberOfLoops(-1);
                player.setVolume(musicVolume * soundInst.sound.volume * soundInst.volume);
            }
        }
        // With music off the player is prepared but not started, yet play still reports true; when
        // started, playback always begins from time zero.
        if(isMusicOn)
        {
            player.setCurrentTime(0.0);
            player.play();
        }
        return true;
    }
    public void pause()
    {
        if ((soundInst != null) && (player != null) && player.isPlaying())
        {
            player.pause();
            isPaused = true;
        }
    }
    public void resume()
    {
        if(!isMusicOn)
        {
            return;
        }
        if (player != null && !player.isPlaying())
        {
            player.play();
        }
        isPaused = false;
    }
    public void stop()
    {
        // stop only acts on a playing player; it keeps soundInst, so a later play with the same
        // instance builds a new player.
        if ((soundInst != null) && (player != null) && player.isPlaying())
        {
            player.stop();
            player = null;
            isPaused = false;
        }
    }
    public void iterateByDelta(float delta)
    {
        if (soundInst != null)
        {
            soundInst.iterateByDelta(delta);
            // An instance faded to exactly zero ends playback; any other volume restarts a stopped
            // or paused player, subject to the isMusicOn check in resume.
            if (soundInst.volume == 0.0f)
            {
                stop();
            }
            else
            {
                if (player != null && !player.isPlaying())
                {
                    resume();
                }
            }
            if (player != null)
            {
                player.setVolume(musicVolume * soundInst.sound.volume * soundInst.volume);
            }
        }
    }
}
