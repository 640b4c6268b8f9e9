// Stand-in for com.google.android.gms.games.snapshot.SnapshotContents (Play Games Services, not served here).
package com.google.android.gms.games.snapshot;

import java.io.IOException;

/**
 * The bytes of an open snapshot. Writes change only this copy; SnapshotsClient.commitAndClose
 * stores them.
 */
public class SnapshotContents {
    private byte[] bytes;

    /** Made by SnapshotsClient with the stored bytes of the snapshot it opens. */
    public SnapshotContents(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Replaces the contents. */
    public boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }

    public byte[] readFully() throws IOException {
        return bytes.clone();
    }
}
