package com.evvitro.games.lib.sound;

/**
 * Empty abstract class with no members or behaviour of its own.
 */
public abstract class AVAudioPlayerDelegate {
}
