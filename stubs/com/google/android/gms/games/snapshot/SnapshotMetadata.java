// Stand-in for com.google.android.gms.games.snapshot.SnapshotMetadata (Play Games Services, not served here).
package com.google.android.gms.games.snapshot;

/**
 * What a saved game says about itself. A snapshot never committed has no description, progress
 * -1 and time 0.
 */
public class SnapshotMetadata {
    private final String description;
    private final long progressValue;
    private final long lastModifiedTimestamp;

    /** Made by SnapshotsClient when it reads or commits a snapshot. */
    public SnapshotMetadata(String description, long progressValue, long lastModifiedTimestamp) {
        this.description = description;
        this.progressValue = progressValue;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getDescription() {
        return description;
    }

    public long getProgressValue() {
        return progressValue;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }
}
