package com.evvitro.games.lib.interop;

/**
 * A range of positions: start location and length (see F.NSMakeRange).
 */
public class NSRange {
	public int location;
	public int length;

	public NSRange(int location, int length) {
		this.location = location;
		this.length = length;
	}
}
