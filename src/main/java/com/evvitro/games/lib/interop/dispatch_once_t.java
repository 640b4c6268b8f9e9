package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.core.BooleanRef;

/**
 * Once-token for F.dispatch_once; starts unset.
 */
public class dispatch_once_t extends BooleanRef {
	public dispatch_once_t() {
		super(false);
	}
}
