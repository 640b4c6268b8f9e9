// Stand-in for com.google.android.gms.games.SnapshotsClient (Play Games Services, not served here).
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Saved games kept on this machine: each snapshot is two files in the player's folder under the
 * app's files dir, "name.data" (contents) and "name.meta" (description, progress value, time), so a
 * later start reads back what an earlier one committed. Work is done before returning; the tasks
 * are complete. With one local copy there is never a conflict.
 */
public class SnapshotsClient {
    private static final Object lock = new Object();

    private final File folder;

    SnapshotsClient(File folder) {
        this.folder = folder;
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }
    }

    private File dataFile(String name) {
        return new File(folder, name + ".data");
    }

    private File metaFile(String name) {
        return new File(folder, name + ".meta");
    }

    /**
     * Opens the stored snapshot; a missing one fails, or with createIfNotFound opens empty.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        synchronized (lock) {
            try {
                File data = dataFile(name);
                if (!data.exists()) {
                    if (!createIfNotFound) return Tasks.forException(new IOException("Snapshot not found: " + name));
                    Snapshot snapshot = new Snapshot(name, new SnapshotMetadata(null, -1, 0), new SnapshotContents(new byte[0]));
                    return Tasks.forResult(new DataOrConflict<Snapshot>(snapshot, null));
                }
                byte[] bytes = Files.readAllBytes(data.toPath());
                Snapshot snapshot = new Snapshot(name, readMetadata(name), new SnapshotContents(bytes));
                return Tasks.forResult(new DataOrConflict<Snapshot>(snapshot, null));
            } catch (IOException e) {
                return Tasks.forException(e);
            }
        }
    }

    /**
     * Stores the snapshot's contents and its metadata with the change applied, then closes it.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (lock) {
            if (!snapshot.isDataValid()) return Tasks.forException(new IllegalStateException("Snapshot is already closed"));
            try {
                String name = snapshot.getUniqueName();
                SnapshotMetadata old = snapshot.getMetadata();
                SnapshotMetadata metadata = new SnapshotMetadata(
                        change.getDescription() != null ? change.getDescription() : old.getDescription(),
                        change.getProgressValue() != null ? change.getProgressValue() : old.getProgressValue(),
                        System.currentTimeMillis());
                if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot make " + folder);
                writeAtomically(dataFile(name), snapshot.getSnapshotContents().readFully());
                Properties properties = new Properties();
                if (metadata.getDescription() != null) properties.setProperty("description", metadata.getDescription());
                properties.setProperty("progressValue", Long.toString(metadata.getProgressValue()));
                properties.setProperty("lastModifiedTimestamp", Long.toString(metadata.getLastModifiedTimestamp()));
                File meta = new File(folder, name + ".meta.tmp");
                try (OutputStream out = new FileOutputStream(meta)) {
                    properties.store(out, null);
                }
                if (!meta.renameTo(metaFile(name))) throw new IOException("Cannot write " + metaFile(name));
                snapshot.close();
                return Tasks.forResult(metadata);
            } catch (IOException e) {
                return Tasks.forException(e);
            }
        }
    }

    /** Closes the snapshot without storing anything. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        synchronized (lock) {
            snapshot.close();
            return Tasks.forResult(null);
        }
    }

    /** Conflicts never arise here, so there is none to resolve. */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        return Tasks.forException(new IllegalArgumentException("No such snapshot conflict: " + conflictId));
    }

    private SnapshotMetadata readMetadata(String name) throws IOException {
        Properties properties = new Properties();
        File meta = metaFile(name);
        if (meta.exists()) {
            try (InputStream in = new FileInputStream(meta)) {
                properties.load(in);
            }
        }
        return new SnapshotMetadata(properties.getProperty("description"),
                Long.parseLong(properties.getProperty("progressValue", "-1")),
                Long.parseLong(properties.getProperty("lastModifiedTimestamp", "0")));
    }

    private static void writeAtomically(File file, byte[] bytes) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes);
        }
        if (!tmp.renameTo(file)) throw new IOException("Cannot write " + file);
    }
}
