// Stand-in for com.google.android.gms.games.snapshot.SnapshotMetadataChange (Play Games Services, not served here).
package com.google.android.gms.games.snapshot;

/**
 * The metadata fields a commit changes; a field left unset keeps its old value.
 */
public class SnapshotMetadataChange {
    private final String description;
    private final Long progressValue;

    private SnapshotMetadataChange(String description, Long progressValue) {
        this.description = description;
        this.progressValue = progressValue;
    }

    /** The new description, or null to keep the old one. */
    public String getDescription() {
        return description;
    }

    /** The new progress value, or null to keep the old one. */
    public Long getProgressValue() {
        return progressValue;
    }

    public static final class Builder {
        private String description;
        private Long progressValue;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setProgressValue(long progressValue) {
            this.progressValue = progressValue;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description, progressValue);
        }
    }
}
