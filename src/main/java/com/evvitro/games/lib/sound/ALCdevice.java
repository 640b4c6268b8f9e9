/*
 * Empty type; alBufferDataStatic takes one and reads nothing from it.
 */
package com.evvitro.games.lib.sound;

public class ALCdevice {
}
