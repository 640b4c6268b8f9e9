package com.evvitro.games.lib.interop;

/**
 * A block with no arguments and no result (e.g. the writer passed to
 * NSMutableData.appendBytesWithSizePrefix).
 */
public interface Callback extends Runnable {
}
