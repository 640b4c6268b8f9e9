package com.evvitro.games.lib.interop;

/**
 * The Foundation-side name of engine.core.ObjectRef.
 */
public class ObjectRef<T> extends com.evvitro.games.engine.core.ObjectRef<T> {
	public ObjectRef() {
		super();
	}

	public ObjectRef(T value) {
		super(value);
	}
}
