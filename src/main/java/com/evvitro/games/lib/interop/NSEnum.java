package com.evvitro.games.lib.interop;

/**
 * An enum that writes itself into binary data (see NSMutableData.appendBytes(NSEnum)).
 */
public interface NSEnum<T> {
	void saveToData(NSMutableData data);
}
