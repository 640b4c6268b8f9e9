/*
 * Holds four byte-coded enums for particle rotation, movement, transition and emission area that
 * are read from binary data. Each enum's first constant resets the shared counter enumiByte to 0
 * and every following constant pre-increments it, so values match ordinals, 0 to 3 for rotation
 * and 0 to 5 for emission areas. getFromData reads one byte at the given offset through
 * NSData.getBytes, passing the first constant's value, and maps it back with getItem. getItem
 * indexes values() directly, so a byte outside the range throws ArrayIndexOutOfBoundsException.
 */
package com.evvitro.games.lib.particles;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;

public class Particles {

    // running counter assigning consecutive byte values to enum constants
    private static byte enumiByte;

public enum ParticleRotationType {
	/**
	 * Constants are built in declaration order, so resetting the counter here keeps this enum's
	 * values starting at 0 whatever the enums before it left behind.
	 */
	prNone(Particles.enumiByte = 0),
	prConstant(++Particles.enumiByte),
	prInDirection(++Particles.enumiByte),
	prInReverseDirection(++Particles.enumiByte),
	;

    public final byte value;

    private ParticleRotationType (byte value) {
        this.value = value;
    }

    public byte getValue () {
        return value;
    }


    /**
     * Uses the short getBytes overload; the byte read becomes an index into values().
     */
    public static ParticleRotationType getFromData (NSData data, IntRef offset) {
        final byte intValue = data.getBytes( ParticleRotationType.getItem( 0 ).value, offset);
        return getItem(intValue);
    }

    /**
     * Same read, also passing the byte size of the value and bytes_used.
     */
    public static ParticleRotationType getFromData (NSData data, IntRef offset, IntRef bytes_used) {
        final byte intValue = data.getBytes( ParticleRotationType.getItem( 0 ).value, offset, F.sizeof( ParticleRotationType.getItem( 0 ).value ), bytes_used);
        return getItem(intValue);
    }

    /**
     * Depends on each value equalling its ordinal, which the counter setup gives.
     */
    public static ParticleRotationType getItem (int i) {
        return values()[i];
    }

}
public enum ParticleMovementType {
	/**
	 * Restarts at 0, giving pmNormal 0 through pmImplodingVarDist 3.
	 */
	pmNormal(Particles.enumiByte = 0),
	pmBubble(++Particles.enumiByte),
	pmImplodingFixedDist(++Particles.enumiByte),
	pmImplodingVarDist(++Particles.enumiByte),
    ;

    public final byte value;

    private ParticleMovementType (byte value) {
        this.value = value;
    }

    public byte getValue () {
        return value;
    }


    public static ParticleMovementType getFromData (NSData data, IntRef offset) {
        final byte intValue = data.getBytes( ParticleMovementType.getItem( 0 ).value, offset);
        return getItem(intValue);
    }

    public static ParticleMovementType getFromData (NSData data, IntRef offset, IntRef bytes_used) {
        final byte intValue = data.getBytes( ParticleMovementType.getItem( 0 ).value, offset, F.sizeof( ParticleMovementType.getItem( 0 ).value ), bytes_used);
        return getItem(intValue);
    }

    public static ParticleMovementType getItem (int i) {
        return values()[i];
    }

}
public enum ParticleTransitionType {
	/**
	 * Gives ptScale 0, ptFade 1 and ptScaleAndFade 2.
	 */
	ptScale(Particles.enumiByte = 0),
	ptFade(++Particles.enumiByte),
	ptScaleAndFade(++Particles.enumiByte),
    ;

    public final byte value;

    private ParticleTransitionType (byte value) {
        this.value = value;
    }

    public byte getValue () {
        return value;
    }


    public static ParticleTransitionType getFromData (NSData data, IntRef offset) {
        final byte intValue = data.getBytes( ParticleTransitionType.getItem( 0 ).value, offset);
        return getItem(intValue);
    }

    public static ParticleTransitionType getFromData (NSData data, IntRef offset, IntRef bytes_used) {
        final byte intValue = data.getBytes( ParticleTransitionType.getItem( 0 ).value, offset, F.sizeof( ParticleTransitionType.getItem( 0 ).value ), bytes_used);
        return getItem(intValue);
    }

    public static ParticleTransitionType getItem (int i) {
        return values()[i];
    }

}
public enum EmissionAreaType {
	/**
	 * Six values, atRectangle 0 through atCircularRing 5.
	 */
	atRectangle(Particles.enumiByte = 0),
	atRectangleBorder(++Particles.enumiByte),
	atEllipse(++Particles.enumiByte),
	atEllipseBorder(++Particles.enumiByte),
	atCircleArc(++Particles.enumiByte),
	atCircularRing(++Particles.enumiByte),
    ;

    public final byte value;

    private EmissionAreaType (byte value) {
        this.value = value;
    }

    public byte getValue () {
        return value;
    }


    public static EmissionAreaType getFromData (NSData data, IntRef offset) {
        final byte intValue = data.getBytes( EmissionAreaType.getItem( 0 ).value, offset);
        return getItem(intValue);
    }

    public static EmissionAreaType getFromData (NSData data, IntRef offset, IntRef bytes_used) {
        final byte intValue = data.getBytes( EmissionAreaType.getItem( 0 ).value, offset, F.sizeof( EmissionAreaType.getItem( 0 ).value ), bytes_used);
        return getItem(intValue);
    }

    public static EmissionAreaType getItem (int i) {
        return values()[i];
    }

}

}
