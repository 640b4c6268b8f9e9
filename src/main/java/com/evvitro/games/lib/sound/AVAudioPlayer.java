/*
 * Plays a music track from app assets through Android's MediaPlayer, modelled on a streaming audio
 * player. initWithContentsOfURL must be called first: it tears down the previous static
 * activePlayer, so only one track exists at a time, and it prepares asynchronously. A play or
 * setCurrentTime made before preparation is recorded in playing or currentTime and applied in the
 * prepared callback. Finite repeats are counted in the completion listener, while -1 turns on
 * MediaPlayer's own looping.
 */
package com.evvitro.games.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.NSError;
import com.evvitro.games.lib.interop.NSURL;
import com.evvitro.games.lib.interop.ObjectRef;

public class AVAudioPlayer {
	private int		    numberOfLoops;
	private double		    currentTime;
	private int loops=0;
	private float volume=1.0f;
	public static MediaPlayer activePlayer = null;
	public MediaPlayer mediaPlayer = null;
	boolean playing = false;
	boolean prepared = false;
	
	public AVAudioPlayer initWithContentsOfURL(NSURL url, ObjectRef<NSError> error) {
		if (activePlayer != null) {
			activePlayer.stop();
			activePlayer.release();
			activePlayer=null;
		}
		mediaPlayer = new MediaPlayer();
		activePlayer = mediaPlayer;
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
        try {
			// Stripping the "file:/" prefix leaves the asset path.
			AssetFileDescriptor afd = STMainActivity.instance.getAssets().openFd(url.toString().replace("file:/", ""));
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mediaPlayer.setVolume(volume, volume);
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// Each completion counts one play. With numberOfLoops 3, the track restarts
					// after plays 1 and 2, so it plays three times in all.
					loops++;
					if (loops < numberOfLoops) {
						mp.seekTo(0);
						mp.start();
					}
				}
			});
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					prepared = true;
					if (currentTime != 0) {
						mp.seekTo((int)(currentTime*1000));
					}
					if (playing) {
						mp.setLooping(true);
						mp.setVolume(volume, volume);
						mp.start();
					}
				}
			});
		} catch (Exception e) {
			D.error(e);
		}
		// error is always cleared; failures are only logged.
		error.value = null;
		return this;
	}
	
	public void play() {
		if (!playing) {
			playing = true;
			if (prepared) {
				mediaPlayer.start();
			}
		}
	}
	
	public boolean isPlaying() {
		return this.playing;
	}
	
	public void pause() {
		if (playing) {
			if (prepared) {
				mediaPlayer.pause();
			}
			playing = false;
		}
	}
	
	public void stop() {
		if (playing) {
			mediaPlayer.stop();			
		}
		playing = false;
	}
	
	public float getVolume() {
		return volume;
	}

	public void setVolume(float volume) {
		if (this.volume != volume) {
			mediaPlayer.setVolume(volume, volume);
			this.volume = volume;
		}
	}
	
	public double getCurrentTime() {
		// Converts milliseconds to seconds: 1500 gives 1.5.
		return ((float)mediaPlayer.getCurrentPosition())/1000.0f;
	}

	/**
	 * Before preparation the time is only stored, and onPrepared seeks to it.
	 */
	public void setCurrentTime(double newTime) {
		if (prepared) {
			mediaPlayer.seekTo((int)(newTime*1000));
		}
		this.currentTime = newTime;
	}

	public int getNumberOfLoops() {
		return numberOfLoops;
	}

	public void setNumberOfLoops(int numberOfLoops) {
		this.numberOfLoops = numberOfLoops;
		if (numberOfLoops == -1) {
			mediaPlayer.setLooping(true);
		}
		else {
			mediaPlayer.setLooping(false);
		}
	}
}
