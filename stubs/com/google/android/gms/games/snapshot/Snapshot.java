// Stand-in for com.google.android.gms.games.snapshot.Snapshot (Play Games Services, not served here).
package com.google.android.gms.games.snapshot;

/**
 * An open saved game: its name, metadata as read at open, and contents. It stays usable until
 * SnapshotsClient commits or discards it.
 */
public class Snapshot {
    private final String uniqueName;
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;
    private boolean closed = false;

    /** Made by SnapshotsClient.open. */
    public Snapshot(String uniqueName, SnapshotMetadata metadata, SnapshotContents contents) {
        this.uniqueName = uniqueName;
        this.metadata = metadata;
        this.contents = contents;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }

    /** True until the snapshot is committed or discarded. */
    public boolean isDataValid() {
        return !closed;
    }

    /** Called by SnapshotsClient when it commits or discards the snapshot. */
    public void close() {
        closed = true;
    }
}
