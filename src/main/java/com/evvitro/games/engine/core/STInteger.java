/*
 * Mutable boxed int, so a value can be changed through a shared reference.
 */
package com.evvitro.games.engine.core;

public class STInteger {
	public int value;

	public STInteger(int v)
	{
		this.value = v;
	}

}
