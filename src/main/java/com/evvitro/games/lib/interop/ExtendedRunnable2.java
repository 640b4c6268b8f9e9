package com.evvitro.games.lib.interop;

/**
 * A block that maps an argument of type P to a result of type R.
 */
public abstract class ExtendedRunnable2<R, P> {
	/**
	 * Abstract, so every block must supply the mapping; there is no default.
	 */
	public abstract R callback(P param);
}
