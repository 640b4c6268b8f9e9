package com.evvitro.games.lib.interop;

/**
 * Thrown by operations that have no implementation on this platform.
 */
public class NotImplementedException extends UnsupportedOperationException {
	private static final long serialVersionUID = 1L;

	public NotImplementedException() {
		super();
	}
}
