package com.evvitro.games.lib.interop;

/**
 * A value that knows its serialized size in bytes (used by F.sizeof(Storable)).
 */
public interface Storable {
	int getSize();
}
