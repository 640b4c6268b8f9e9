/*
 * Keeps the game's save data as a typed key/value map (Boolean, Long, String, NSData,
 * NSMutableData) and persists it in NSUserDefaults as one binary blob. The version number lives
 * under the "version" key, and a submitted flag makes the first change after an upload or accepted
 * download raise that version once. A sync passes through synchronize, then the gate checks in
 * synchronize_new, then _synchronize. _synchronize serializes the data and starts CloudSyncTask on
 * the UI thread, which opens a Play Games snapshot and uploads, does nothing, or downloads and
 * hands cloud data to Game.updateKeyValueStoreItems on the GL thread. The static flags syncing,
 * syncAgainWhenReady and syncImmediateOnce coordinate overlapping requests, and snapshot payloads
 * are zlib-deflated by compress and decompress.
 */
package com.evvitro.games.lib.interop;

import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.brickbreaker.game.game.Message;
import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.core.BooleanRef;
import com.evvitro.games.engine.core.ZRunnable;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.engine.user.STUserDataManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class NSUbiquitousKeyValueStore {


    /**
     * Debug logging in this class is gated on this flag, which follows the app's dev mode setting.
     */
    public static final boolean DEBUGMODE = STAppConfig.DEV_MODE;


    /**
     * Keys and reason codes placed in the NSNotification userInfo that CloudSyncTask passes to
     * Game.updateKeyValueStoreItems during a resolution.
     */
    public static String NSUbiquitousKeyValueStoreChangeReasonKey = "NSUbiquitousKeyValueStoreChangeReasonKey";
    /**
     * Reason code used when the local store already has data and a cloud sync date has been saved
     * before.
     */
    public static int NSUbiquitousKeyValueStoreServerChange=1;
    /**
     * Reason code used when the local store is empty or no "cloudsyncdate" has ever been saved.
     */
    public static int NSUbiquitousKeyValueStoreInitialSyncChange=2;
    public static String NSUbiquitousKeyValueStoreChangedKeysKey="NSUbiquitousKeyValueStoreChangedKeysKey";
    /**
     * Holds the "description_version" string of the last cloud state this device resolved against.
     * When the cloud's current state equals it, CloudSyncTask uploads instead of resolving again.
     * It is loaded from STUserDataManager.lastCloudResolvedMeta by defaultStore and written back
     * there by commitData after a successful upload.
     */
    public static String lastResolvedCloudDesc="";

    /**
     * Lazily created shared store; every worker-thread callback in this class reaches the store
     * through defaultStore().
     */
    private static NSUbiquitousKeyValueStore defaultStore = null;

    String name;
    /**
     * True while the content matches what was last uploaded or accepted from the cloud. The next
     * changing setter then raises the version once and clears the flag. It is persisted under name
     * + "_NSUbiquitousKeyValueStore_Submitted" by setSubmitted and commit.
     */
    public boolean submitted = false;
    /**
     * Shared with CloudSyncTask. It is set by _synchronize and cleared in onPostExecute, or on the
     * UI thread when sign-in was lost before the task started.
     */
    public static boolean syncing = false;
    /**
     * When true, synchronize_new returns before starting a sync; nothing in this file sets it.
     */
    public static boolean supressSync = false;
    /**
     * Lets the next synchronize_new skip the 300-second throttle. It is cleared only after a
     * successful task, so a failed immediate sync keeps the bypass.
     */
    public static boolean syncImmediateOnce = false;
    /**
     * Records that a sync was requested while one was running; onPostExecute then starts exactly
     * one more.
     */
    public static boolean syncAgainWhenReady = false;
    /**
     * Every store instance uses this same snapshot name, so all data goes to one cloud save.
     */
    final String snapshotName;

    /**
     * Only Boolean, Long, String, NSData and NSMutableData values can be serialized; getStoreData
     * throws UnsupportedOperationException for any other type.
     */
    public NSDictionary<String, Object> keyValues = new NSDictionary<String, Object>();
    /**
     * Keys whose value differed from the stored one when set. update clears it first and returns
     * it, so after a decode it lists the keys the decoded data changed.
     */
    public NSArray<String> changedKeys = new NSArray<String>();

    /** The Play Games buttons of the settings and the pause menu, greyed while a sync runs. */
    private static void greyPlayGamesButtons(boolean greyed) {
        // Runs only when a game instance exists, so a sync started before the game is built leaves
        // the controls untouched. The settings control receives whatever the pause-menu call
        // returns.
        if(Game.game() != null ){
            Game.game().controls.get(Enums.ControlName.cnSettingsGCLog.value).setVisuallyDisabled(Game.game().controls.get(Enums.ControlName.cnLevelPausedGCLog.value).setVisuallyDisabled(greyed));
        }
    }

    /**
     * Returns the one store named "default", loading its persisted blob on the first call. While
     * lastResolvedCloudDesc is still empty, each call copies it again from saved user data.
     */
    public static NSUbiquitousKeyValueStore defaultStore(){
        if (defaultStore == null)
            defaultStore = new NSUbiquitousKeyValueStore("default");

        // An empty string means nothing has been loaded yet, so the load is retried on later calls
        // until a non-empty value exists.
        if(lastResolvedCloudDesc.length()==0){
            lastResolvedCloudDesc = STUserDataManager.lastCloudResolvedMeta.value;
        }
        return defaultStore;
    }

    /**
     * Loads the blob and the submitted flag from NSUserDefaults under keys derived from name. With
     * no saved blob it starts at version 0 and marks the store submitted. For example, on a fresh
     * install setLong(5, "coins") then finds submitted true and moves the version to 1.
     */
    public NSUbiquitousKeyValueStore(String name){
        this.submitted = false;
        this.name = name;
        //so far 1 file cloud saving solution is used
        this.snapshotName = "ancient_bricks_main_save";
        NSData value = NSUserDefaults.standardUserDefaults().dataForKey(this.name + "_NSUbiquitousKeyValueStore");
        submitted = NSUserDefaults.standardUserDefaults().boolForKey(this.name + "_NSUbiquitousKeyValueStore_Submitted");
        if(value != null && value.length()>0){
            set(value);
        } else{
            // The final put inside setLong stores 0 even if a version bump ran first, so a new
            // store always begins at version 0.
            this.setLong(0, "version");//a new store starts at version 0
            setSubmitted(true);//so the next change creates a new version
        }
    }

    /**
     * Builds a store from the given bytes without reading NSUserDefaults and without persisting
     * anything. CloudSyncTask uses it as "temp" to parse local data and compare it with server
     * data.
     */
    public NSUbiquitousKeyValueStore(String name, NSData value, boolean submitted){
        this.name = name;
        //so far 1 file cloud saving solution is used
        this.snapshotName = "ancient_bricks_main_save";
        this.submitted = submitted;
        if(value != null && value.length()>0){
            set(value);
        }
    }

    /**
     * Decodes value into keyValues with submitted cleared, so decoding never raises the version,
     * then restores the flag. Keys absent from value keep their current values, and nothing is
     * committed.
     */
    public void set(NSData value){
        boolean previousCommitState = this.submitted;
        this.submitted = false;
        update(value,false, false);
        this.submitted = previousCommitState;
    }

    /// the save version of this store
    public long getVersion(){
        return this.longForKey("version");
    }

    /**
     * Writes the version with submitted forced false, so the change check in setLong cannot
     * trigger another bump, then restores the flag.
     */
    public void setVersion(long version){
        boolean previousCommitState = this.submitted;
        this.submitted = false;
        this.setLong(version, "version");
        this.submitted = previousCommitState;
    }

    public void removeObjectForKey(String key){
        // Counts as a change for versioning, but the key is not added to changedKeys.
        this.keyValues.removeObjectForKey(key);
        createNewVersionIfNeeded();
    }


    /**
     * Raises the version at most once per submitted period. submitted is cleared before
     * setVersion, so the nested setLong does not bump again. Example: at version 4 and submitted,
     * a changing setBool gives version 5 with submitted false, and further changes stay at 5. The
     * flag change reaches storage only through commit or setSubmitted.
     */
    public void createNewVersionIfNeeded(){
        if(this.submitted){
            this.submitted = false;
            this.setVersion(this.getVersion() + 1);
            if(DEBUGMODE)
                D.error("New save game version has been created: %d", this.getVersion());
        }
    }

    /**
     * Unconditional bump, used after a resolution that changed nothing so the following upload
     * carries a version above the cloud's.
     */
    public void createNewVersion(){
            this.submitted = false;
            this.setVersion(this.getVersion() + 1);
        if(DEBUGMODE)
            D.error("New save game version has been created: %d", this.getVersion());
    }

    /**
     * Returns null when the key is absent; a value of another type makes the cast throw
     * ClassCastException.
     */
    public NSData dataForKey(String key){
        if(this.keyValues.containsKey(key)) {
            return (NSData)this.keyValues.get(key);
        }
        return null;
    }


    /**
     * Unboxes a stored Long; returns 0 when the key is absent.
     */
    public long	longForKey(String key){
        if(this.keyValues.containsKey(key)) {
            return (Long) this.keyValues.get(key);
        }
        return 0;
    }


    /**
     * A key counts as changed when it is missing or its stored value is not equals() to obj. An
     * equal value is still put, but it is neither recorded nor versioned. The version bump runs
     * before the put, so the new value lands after the version key has been updated.
     */
    public void setObject(Object obj, String key){
        if(!this.keyValues.containsKey(key) || !this.keyValues.get(key).equals(obj)){
            changedKeys.addObject(key);
            createNewVersionIfNeeded();
        }
        keyValues.put(key, obj);
    }

    /**
     * Unlike plain field writes, this persists the flag right away, so it survives even if commit
     * is never called.
     */
    public void setSubmitted(boolean submitted){
        this.submitted = submitted;
        NSUserDefaults.standardUserDefaults().setBool(this.submitted, this.name + "_NSUbiquitousKeyValueStore_Submitted");
        NSUserDefaults.standardUserDefaults().synchronize();
    }


    /**
     * Returns false when the key is absent.
     */
    public boolean boolForKey(String key){
        if(this.keyValues.containsKey(key)){
            return ((Boolean) this.keyValues.get(key)).booleanValue();
        }

        return false;
    }


    public void setBool(boolean value, String key){
        // value is autoboxed to Boolean, so equals compares the booleans; a stored non-Boolean
        // value always counts as changed.
        if(!this.keyValues.containsKey(key) || !this.keyValues.get(key).equals(value)){
            changedKeys.addObject(key);
            createNewVersionIfNeeded();

        }
        this.keyValues.put(key, value);
    }


    public void setLong(long value, String key){
        // Autoboxed Long comparison; only a stored Long with the same value counts as unchanged.
        if(!this.keyValues.containsKey(key) || !this.keyValues.get(key).equals(value)){
            changedKeys.addObject(key);
            createNewVersionIfNeeded();
        }
        this.keyValues.put(key, value);
    }

    public void setString(String value, String key){
        if(!this.keyValues.containsKey(key) || !this.keyValues.get(key).equals(value)){
            changedKeys.addObject(key);
            createNewVersionIfNeeded();
        }
        this.keyValues.put(key, value);
    }

    /**
     * Writes each entry as a UTF key, the UTF simple type name, and then the value: one boolean
     * byte, an 8-byte long, a UTF string, or a 4-byte length plus raw bytes. Example: "version"
     * mapped to Long 3 writes 2+7 bytes of key, 2+4 bytes of "Long" and 8 bytes of value. Entry
     * order follows keySet iteration. An IOException, such as writeUTF's error for strings over
     * 65535 encoded bytes, returns null.
     */
    public NSData getStoreData(){

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(bytes);

            for (String key : this.keyValues.keySet()) {

                String typeName = this.keyValues.get(key).getClass().getSimpleName();
                writer.writeUTF(key);
                writer.writeUTF(typeName);

                if (typeName.equals("Boolean")) {
                    writer.writeBoolean((boolean) this.keyValues.get(key));
                    continue;
                }
                if (typeName.equals("Long")) {
                    writer.writeLong((long) this.keyValues.get(key));
                    continue;
                }
                if (typeName.equals("String")) {
                    writer.writeUTF((String) this.keyValues.get(key));
                    continue;
                }
                if (typeName.equals("NSData") || typeName.equals("NSMutableData")) {
                    // Writes the length and then the whole array returned by _buffer.array();
                    // update reads exactly that many bytes back.
                    writer.writeInt(((NSData)this.keyValues.get(key))._buffer.array().length);
                    writer.write(((NSData)this.keyValues.get(key))._buffer.array());
                    continue;
                }

                // UnsupportedOperationException is unchecked, so it passes the IOException catch
                // below and reaches the caller.
                throw new UnsupportedOperationException(typeName);
            }

            writer.flush();
            writer.close();
            bytes.flush();
            bytes.close();
            return new NSData(bytes.toByteArray());

        }catch (IOException ex){
            D.error(ex);
            return null;
        }
    }


    /**
     * Marks the store submitted and sets version 0, then clears the map, which drops the version
     * key too. The committed blob is therefore empty and getVersion reads 0. After a restart the
     * constructor sees an empty blob and starts again at version 0.
     */
    public void reset(){
        setSubmitted(true);//so the next change creates a new version
        setVersion(0);
        changedKeys.clear();
        keyValues.clear();
        commit();
    }

    /**
     * Decodes a blob written by getStoreData through the typed setters. changedKeys ends with the
     * keys whose decoded value differed, and the version rises if the store was submitted. With
     * commit true, the result and the flag are persisted. On IOException, such as an EOFException
     * from truncated data, it logs and returns the keys changed so far, and those entries stay
     * applied.
     */
    public List<String> update(NSData value, boolean createChangeItems, boolean commit){
        changedKeys.clear();
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(value._buffer.array());
            DataInputStream reader = new DataInputStream(bytes);

            // For a byte-array stream, available() is the number of unread bytes, so the loop
            // stops once the whole blob is consumed.
            while (reader.available() > 0) {
                String key = reader.readUTF();
                String typeName = reader.readUTF();
                if (typeName.equals("Boolean")) {
                    // The "version" entry goes through setLong like any other key, so decoding a
                    // blob also replaces the version number.
                    this.setBool(reader.readBoolean(), key);
                    continue;
                }
                if (typeName.equals("Long")) {
                    this.setLong(reader.readLong(), key);
                    continue;
                }

                if(typeName.equals("String")){
                    this.setObject(reader.readUTF(), key);
                    continue;
                }

                if (typeName.equals("NSData") || typeName.equals("NSMutableData")) {
                    // The 4-byte length written by getStoreData sizes the buffer before the raw
                    // bytes are read.
                    byte[] byteArray = new byte[reader.readInt()];
                    reader.read(byteArray);
                    // The type name decides the class, so NSData and NSMutableData values come
                    // back as the class they were saved as.
                    if(typeName.equals("NSData"))
                        this.setObject(new NSData(byteArray), key);
                    else
                        this.setObject(new NSMutableData(byteArray), key);
                    continue;
                }

                throw new UnsupportedOperationException(typeName);
            }

            reader.close();
            bytes.close();

            // When commit is false, as in CloudSyncTask's comparison on tempStore, the decoded
            // data lives only in memory.
            if(commit){
                this.commit();
            }
            // When committing, writes the current submitted flag back to user defaults, so a decode
            // that bumped the version leaves the stored flag in step with memory.
            if(commit)
                this.setSubmitted(this.submitted);
        }catch (IOException ex){
            D.error(ex);
        }
        return changedKeys;
    }

    /**
     * Writes the serialized data and the submitted flag together, then synchronizes user defaults,
     * so a restart reloads both.
     */
    public void commit(){
        NSUserDefaults.standardUserDefaults().setObject(getStoreData(), this.name + "_NSUbiquitousKeyValueStore");
        NSUserDefaults.standardUserDefaults().setBool(this.submitted, this.name + "_NSUbiquitousKeyValueStore_Submitted");
        NSUserDefaults.standardUserDefaults().synchronize();
    }


    /**
     * Runs on the worker thread. It writes the deflated data, or the raw bytes if compression
     * throws, then a description "appInstanceId:true|false" and progress value = version, and
     * waits for commitAndClose. On commit failure it marks the default store unsubmitted, discards
     * the snapshot and returns false. On success it records the sync time and the resolved
     * description and marks the store submitted. Other exceptions in this block are logged and
     * still return true.
     */
    public static boolean commitData(com.google.android.gms.games.snapshot.Snapshot snapshot, byte[] data, long version){

        boolean compressed = false;
        try {
            // The compressed flag set after this call goes into the description, which tells
            // readers whether to inflate the contents.
            snapshot.getSnapshotContents().writeBytes(compress(data));
            compressed = true;
        }catch (IOException ex){
            snapshot.getSnapshotContents().writeBytes(data);
            D.error("---Compression error", ex);
        }

        try {
            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                    .setDescription(STMainActivity.appInstanceId + ":" + (compressed?"true":"false"))
                    .setProgressValue(version)
                    .build();


            SnapshotsClient snapshotsClient = Games.getSnapshotsClient(STMainActivity.instance, STMainActivity.instance.googleSignInAccount);
            try {
                Tasks.await(snapshotsClient.commitAndClose(snapshot, metadataChange));
            } catch (Exception ex) {
                D.error("---Failed to update server Snapshot." + ex.getMessage());
                // Flag changes to the shared store are posted to the GL thread rather than made
                // from this worker thread.
                STMainActivity.instance.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        defaultStore().setSubmitted(false);
                    }
                });

                try {
                    Tasks.await(snapshotsClient.discardAndClose(snapshot));
                } catch(Exception ex2){
                    D.error("---Failed to close snapshot after commit");
                    D.error(ex2);
                }
                return false;
            }

            // This timestamp drives the 300-second throttle in synchronize_new.
            STUserDataManager.lastCloudSync.set(NSDate.timeIntervalSinceReferenceDate(), false);
            STUserDataManager.lastCloudResolvedMeta.set(lastResolvedCloudDesc, true);
            STUserDataManager.save("cloudsyncdate", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US).format(new java.util.Date(System.currentTimeMillis())), true);

            STMainActivity.instance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    defaultStore().setSubmitted(true);
                }
            });
        }
        catch (Exception e){
            D.error(e);
        }

        return true;
    }


    /**
     * Queues a sync if one is running; otherwise starts one at once, passing true so the throttle
     * and submitted checks are skipped.
     */
    public void synchronizeSyncAgain(){
        if(this.syncing){
            this.syncAgainWhenReady = true;
        } else{
            this.synchronize(true);
        }
    }

    /**
     * With ignoreCloudSave true, synchronize_new skips the throttle and the already-submitted
     * check; the other gates still apply.
     */
    public void synchronize(boolean ignoreCloudSave){
        if(STAppConfig.CLOUD_SYNC_DISABLED){
            D.error("---cloud sync is disabled by config");
            return;
        }

        if(DEBUGMODE)
            D.error("---cloud sync initiated");

        synchronize_new(ignoreCloudSave);
    }


    public void synchronize_new(boolean ignoreCloudSave){

        // lastCloudSync holds a timeIntervalSinceReferenceDate value, so this is seconds since the
        // last recorded sync.
        double elapsedSinceLastSync = NSDate.timeIntervalSinceReferenceDate() - STUserDataManager.lastCloudSync.value;

        if(syncImmediateOnce && DEBUGMODE){
            D.error("Sync Immediatelly Once");
        }

        // Example: a sync 120 seconds ago cancels this one unless ignoreCloudSave or
        // syncImmediateOnce is set; after 300 seconds it proceeds.
        if(!syncImmediateOnce && !ignoreCloudSave && elapsedSinceLastSync < 300) {
            if(DEBUGMODE)
                D.error("---but canceled becuase cloud was synced " + elapsedSinceLastSync + "seconds ago");
            return;
        }
        if(!STMainActivity.instance.isSignedIn()) {
            if(DEBUGMODE)
                D.error("---but canceled becuase ignore cloud sync, the user is not logged in");
            return;
        }

        if(!STMainActivity.instance.hasAppFolderPermission()){
            if(DEBUGMODE)
                D.error("---but canceled becuase app has no permission to APP_FOLDER");
            return;
        }

        // syncing is static, so this check covers requests from any instance.
        if(this.syncing){
            if(DEBUGMODE)
                D.error("---but canceled becuase being syncronized already");
            // e.g. the upload a cloud resolution asks for while its own sync is still finishing:
            // it runs once that sync is done
            this.syncAgainWhenReady = true;
            return;
        }

        if(this.supressSync){
            if(DEBUGMODE)
                D.error("---but canceled becuase cloud sync is supresssed");
            return;
        }

        if(STUserDataManager.cloudSyncFatal.value){
            if(DEBUGMODE)
                D.error("---but canceled becuase fatal error happened last time. Cloud sync is off");
        }


        // useCloudSave 0 means off and -1 means the user has not confirmed yet; any other value
        // lets the sync go on.
        if(STUserDataManager.useCloudSave.value == 0){
            if(DEBUGMODE)
                D.error("---but canceled becuase user turned cloud sync off");
            return;
        }
        if(STUserDataManager.useCloudSave.value == -1){
            if(DEBUGMODE)
                D.error("---but canceled becuase user confirm is needed");
            return;
        }

        // A sync is held back while a level is being played, that is while levelInst exists and
        // levelResult() is 0.
        if(Game.game() !=  null && Game.game().levelInst != null && Game.game().currentState.mainState == Enums.GameMainState.gsInGame && Game.game().levelInst.levelResult() == 0){
            if(DEBUGMODE)
                D.error("---but canceled becuase ignore cloud sync, the user is in game");
            return;
        }

        // A submitted store has no change since its last upload or download, so there is nothing
        // to send unless the caller forces the check.
        if(this.submitted && !ignoreCloudSave){
            if(DEBUGMODE)
                D.error("---but canceled becuase ignore cloud sync, the profile is already submitted with version %d", this.getVersion());
            return;
        }

        // forceUpload false lets CloudSyncTask choose the direction by comparing cloud and local
        // data.
        this._synchronize(false);
    }

    public void _synchronize(boolean forceUpload){
        // Set before the work is posted, so requests arriving in the meantime are queued through
        // syncAgainWhenReady.
        this.syncing = true;
        if(DEBUGMODE)
            D.error("Syncing version %d", this.getVersion());

        // The message appears only for a version-0 store, that is on a first sync, and not during
        // a dev-mode cloud wipe.
        if(Game.game() != null && this.getVersion() == 0 && !STMainActivity.deleteCloudProfileOnce) {
            Game.game().messages.addObject(new Message().initWithIconIndex(21, "Syncing with cloud..."));
        }

        // The Play Games buttons are greyed while syncing
        greyPlayGamesButtons(true);

        // Taken now on the calling thread; the task works on these bytes, so later edits do not
        // affect this run.
        final NSData data = this.getStoreData();
        final NSUbiquitousKeyValueStore store = this;
        STMainActivity.instance.runOnUiThread(new ZRunnable(){
            @Override
            public void run(){

                // If sign-in was lost, the flags are undone here, because no task will run
                // onPostExecute.
                if(!STMainActivity.instance.isSignedIn()) {
                    syncing = false;
                    greyPlayGamesButtons(false);
                    return;
                }

                // AsyncTask.execute is called from the UI thread. The parameters are read by index
                // in doInBackground: [0] store, [1] captured data, [2] forceUpload.
                new CloudSyncTask().execute(store, data, forceUpload);

            }

        });

    }


    /**
     * AsyncTask with pre and post steps on the UI thread and the cloud work in doInBackground,
     * which returns whether the sync counts as successful.
     */
    public static class CloudSyncTask extends AsyncTask<Object, Void, Boolean>{


        @Override
        protected void onPreExecute() {
            syncing=true;
            if(DEBUGMODE)
                D.error("***Syncing Saved Game");

            // Logs the start of each sync attempt to Firebase Analytics.
            Bundle params = new Bundle();
            params.putString("item_name", "css_started");  //css - cloud sync state
            STMainActivity.instance.mFirebaseAnalytics.logEvent("cloud_sync_state", params);
        }

        @Override
        protected Boolean doInBackground(Object... store) {

            try {

                // Set true at the start and cleared in onPostExecute, so it stays true only if the
                // task never finishes.
                STUserDataManager.cloudSyncFatal.set(true, true);
                STUserDataManager.lastCloudSyncError.set("", true);

                NSUbiquitousKeyValueStore _store = (NSUbiquitousKeyValueStore)store[0];
                NSData localData = (NSData)store[1];
                SnapshotsClient snapshotsClient = Games.getSnapshotsClient(STMainActivity.instance, STMainActivity.instance.googleSignInAccount);

                final com.google.android.gms.games.snapshot.Snapshot googleSnapshot;
                try {
                    // Opens the snapshot, creating it if missing. processSnapshotOpenResult is
                    // given 3 retries, which allows up to four conflict resolutions, and a null
                    // result ends the task with false at the outer else.
                    googleSnapshot = _store.processSnapshotOpenResult(Tasks.await(snapshotsClient.open(_store.snapshotName, true)), 3);
                } catch (Exception ex) {
                    D.error(ex);
                    return false;
                }
                if(googleSnapshot != null) {


                    // Dev-only wipe: empty contents, empty description and progress -1, then the
                    // process exits.
                    if(STAppConfig.DEV_MODE && STMainActivity.deleteCloudProfileOnce){
                        STMainActivity.deleteCloudProfileOnce = false;
                        D.error("***Cloud Save Reseted");
                        googleSnapshot.getSnapshotContents().writeBytes(new byte[0]);
                        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                .setDescription("")
                                .setProgressValue(-1)
                                .build();
                        try {
                            Tasks.await(snapshotsClient.commitAndClose(googleSnapshot, metadataChange));
                        }catch (Exception err){
                            D.error(err);
                        }


                        STUserDataManager.cloudSyncFatal.set(false, true);
                        STUserDataManager.commitNow();
                        System.exit(0);
                        return true;
                    }

                    // The description has the form "appInstanceId:compressed" as written by
                    // commitData, and the progress value carries the save version.
                    String cloudDesc = googleSnapshot.getMetadata().getDescription();
                    googleSnapshot.getMetadata().getLastModifiedTimestamp();
                    long cloudVersion = googleSnapshot.getMetadata().getProgressValue();


                    // Decodes the captured local bytes without touching NSUserDefaults or the
                    // default store. With submitted false, decoding cannot raise the version. Its
                    // re-serialized bytes and version are what may be uploaded.
                    final NSUbiquitousKeyValueStore tempStore = new NSUbiquitousKeyValueStore("temp", localData, false);
                    final byte[] storeData = tempStore.getStoreData()._buffer.array();
                    final long localVersion = tempStore.getVersion();


                    //recorded for crash reports
                    FirebaseCrashlytics.getInstance().setCustomKey("cloudsync_device_", localVersion + " / " + cloudVersion );
                    FirebaseCrashlytics.getInstance().setCustomKey("cloudDesc_vs_lastdesc", cloudDesc + " / " + lastResolvedCloudDesc );



                    if(DEBUGMODE){
                        String cloudAppId = "-";
                        if(cloudDesc != null && cloudDesc.contains(":")){
                            cloudAppId = cloudDesc.split(":")[0];
                        }
                        D.error("Cloud appid %s, Device appid %s submitted: ", cloudAppId, STMainActivity.appInstanceId);
                        D.error("Cloud version %d, Device version %d submitted: " + _store.submitted, cloudVersion, localVersion);
                    }

                    // Identifies this cloud state, for example "id:true_7", or "NEW_…" when the
                    // description is null; it is compared with lastResolvedCloudDesc.
                    String currentCloudDescToResolve = (cloudDesc != null ? cloudDesc : "NEW") + "_" + cloudVersion;
                    if(DEBUGMODE)
                        D.error("currentCloudDescToResolve: " + currentCloudDescToResolve);


                    //Force upload or the cloud data is already resolved
                    if ((boolean) store[2] || (lastResolvedCloudDesc!=null && lastResolvedCloudDesc.equals(currentCloudDescToResolve))){
                        if(DEBUGMODE)
                            D.error("Upload snapshot from this device");
                        if(!STAppConfig.CLOUD_READ_ONLY) {
                            return commitData(googleSnapshot, storeData, localVersion);
                        } else {
                            if(DEBUGMODE)
                                D.error("Can't upload snapshot, cloud is ready only");
                            return true;
                        }
                    } else {
                        //==Resolve Data Required
                        if(cloudDesc != null && !cloudDesc.equals("")) {


                            if(DEBUGMODE)
                                D.error("Cloud Description: %s", cloudDesc);

                            String compressed = "false";
                            // Without a ":" the contents are treated as uncompressed.
                            if(cloudDesc.contains(":")){
                                String[] cloudDescArr = cloudDesc.split(":");
                                cloudDesc = cloudDescArr[0];
                                compressed = cloudDescArr[1];
                            }

                            if(cloudDesc.equals(STMainActivity.appInstanceId) && DEBUGMODE){
                                D.error("Server data is from this device");
                            }

                            //may upload immediately
                            if(cloudDesc.equals(STMainActivity.appInstanceId) && localVersion >= cloudVersion &&
                                    (localVersion != cloudVersion || _store.submitted) && (cloudDesc.equals(STMainActivity.appInstanceId) || localVersion != cloudVersion))
                            {


                                if (localVersion > cloudVersion) {
                                    if (cloudDesc.equals(STMainActivity.appInstanceId)) {
                                        if (DEBUGMODE)
                                            D.error("Server data is from this device. Resolution is not needed, update server data");
                                    } else {
                                        if(DEBUGMODE)
                                            D.error("Server data already resolved, update server data");
                                    }

                                    if(!STAppConfig.CLOUD_READ_ONLY) {
                                        return commitData(googleSnapshot, storeData, localVersion);
                                    } else {
                                        if(DEBUGMODE)
                                            D.error("Can't upload snapshot, cloud is ready only");
                                        return true;
                                    }

                                } else {
                                    // Versions are equal and the local store is submitted, so the
                                    // snapshot is closed unchanged and only the sync date is
                                    // saved.
                                    if(DEBUGMODE)
                                        D.error("Device has the latest version. No action Required");
                                    STUserDataManager.save("cloudsyncdate", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US).format(new java.util.Date(System.currentTimeMillis())), true);

                                    try {
                                        Tasks.await(snapshotsClient.discardAndClose(googleSnapshot));
                                    }catch (Exception ex){
                                        D.error("---Failed to close snapshot");
                                        D.error(ex);
                                        return false;
                                    }

                                    STMainActivity.instance.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            defaultStore().setSubmitted(true);
                                        }
                                    });
                                }
                            } else{
                                //requires resolution
                                if(DEBUGMODE)
                                    D.error("Resolution required");
                                if(cloudDesc.equals(STMainActivity.appInstanceId)) {
                                    if(DEBUGMODE)
                                        D.error("Server data is from this device but it is newer. Restore");
                                }
                                else {
                                    if(DEBUGMODE)
                                        D.error("Server data is changed by other device");
                                }

                                final NSNotification notification = new NSNotification();
                                // The reason code tells the game whether this is a first load or a
                                // merge into existing local data.
                                if (_store.keyValues.count() == 0 || STUserDataManager.loadString("cloudsyncdate", "").equals("")) {
                                    if(DEBUGMODE)
                                        D.error("***Initial Sync");
                                    notification.userInfo.setObject(new NSNumber(NSUbiquitousKeyValueStoreInitialSyncChange), NSUbiquitousKeyValueStoreChangeReasonKey);
                                } else {
                                    if(DEBUGMODE)
                                        D.error("***Server Changed");
                                    notification.userInfo.setObject(new NSNumber(NSUbiquitousKeyValueStoreServerChange), NSUbiquitousKeyValueStoreChangeReasonKey);
                                }


                                byte[] serverDataArray = null;

                                // The compressed flag from the description selects inflation; a
                                // DataFormatException ends the task without applying anything.
                                if(compressed.equals("true")) {
                                    try {
                                        serverDataArray = decompress(googleSnapshot.getSnapshotContents().readFully());
                                    }catch (DataFormatException ex){
                                        D.error(ex);
                                        return true; //unreadable compressed data is not reported as a failure
                                    }
                                }
                                else
                                    serverDataArray = googleSnapshot.getSnapshotContents().readFully();


                                // The snapshot is closed before the data is applied, so nothing
                                // from this run still holds it open.
                                try {
                                    Tasks.await(snapshotsClient.discardAndClose(googleSnapshot));
                                }catch (Exception ex){
                                    D.error("!!!Failed to close snapshot");
                                    D.error(ex);
                                    return false;
                                }

                                final byte[] serverData = serverDataArray;

                                // tempStore holds the local data, so replaying the server entries
                                // through its setters leaves in changedKeys exactly the keys whose
                                // server value is new or different. Keys present only locally are
                                // not listed, and tempStore is not persisted.
                                final List<String> changedKeys = tempStore.update(new NSData(serverData), true, false);
                                if(changedKeys.size()>0) {
                                    if(DEBUGMODE)
                                        D.error("Data is different on the server. Start resolution");
                                    notification.userInfo.setObject(changedKeys, NSUbiquitousKeyValueStoreChangedKeysKey);

                                    // Applying the data touches the shared store and the game, so
                                    // it runs on the GL thread.
                                    STMainActivity.instance.runOnGLThread(new ZRunnable<Boolean>() {
                                        @Override
                                        public void run() {
                                            try {
                                                // submitted is cleared without persisting, so the
                                                // setters inside update do not bump; the server's
                                                // "version" entry is stored as it is.
                                                defaultStore().submitted = false;//don't change the version

                                                defaultStore().update(new NSData(serverData), false, true);

                                                // The local data now equals the cloud copy, so it is
                                                // marked submitted.
                                                defaultStore().setSubmitted(true);

                                                BooleanRef isModifiedByResolution = new BooleanRef(false);
                                                // The game merges the notification's changed keys
                                                // and sets isModifiedByResolution when the merge
                                                // altered data.
                                                Game.game().updateKeyValueStoreItems(notification, isModifiedByResolution, currentCloudDescToResolve);
                                                // Nothing changed locally, so this cloud state is
                                                // recorded as resolved and the version is raised
                                                // above the cloud's. The store is committed and
                                                // synced again with the throttle skipped, and
                                                // because lastResolvedCloudDesc now matches, that
                                                // task takes the upload branch.
                                                if (!isModifiedByResolution.value) {
                                                    if(DEBUGMODE)
                                                        D.error("No change in data, update origin");
                                                    syncImmediateOnce = true;
                                                    lastResolvedCloudDesc = currentCloudDescToResolve;
                                                    defaultStore().createNewVersion();

                                                    defaultStore().commit();
                                                    defaultStore().synchronize(false);
                                                }

                                                STUserDataManager.lastCloudSync.set(NSDate.timeIntervalSinceReferenceDate(), false);
                                                STUserDataManager.save("cloudsyncdate", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new java.util.Date(System.currentTimeMillis())), true);

                                                if(DEBUGMODE)
                                                    D.error("+++Resolution is done");
                                            } catch (Exception ex) {
                                                //reset the store when applying the server data fails

                                                defaultStore().reset();

                                                try {
                                                    D.error(ex);

                                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                                    if(ex.getStackTrace() != null && ex.getStackTrace().length > 0) {
                                                        // Builds a short error from the top stack frame.
                                                        // Example: "a.Foo.bar(Foo.java:42)" loses ".java",
                                                        // its ")" is removed and "(" is replaced by "###",
                                                        // so the split's second part is "Foo:42".
                                                        String customMessage = ex.getStackTrace()[0].toString().replace(".java", "").replace("com.evvitro.games.brickbreaker", "");
                                                        customMessage = customMessage.contains("(") ? customMessage.replace(")", "").replace("(", "###").split("###")[1].trim() : customMessage;
                                                        STUserDataManager.lastCloudSyncError.set("error: " + customMessage, true);
                                                    }
                                                }  catch (Exception ex2){
                                                    D.error(ex2);
                                                }
                                            }
                                        }

                                    });
                                } else{

                                    //no change between the cloud and device data, but their versions are different:
                                    //take over the cloud version
                                    if(DEBUGMODE)
                                        D.error("Data is the same on the server, set version to cloud");
                                    // The data matches but the versions differ, so the cloud
                                    // version is adopted and committed, and the store is marked
                                    // submitted so the next comparison sees equal versions.
                                    STMainActivity.instance.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            defaultStore().setVersion(cloudVersion);
                                            defaultStore().commit();
                                            defaultStore().setSubmitted(true);
                                        }
                                    });

                                }
                            }
                        } else{

                            // A never-written snapshot gets the local data if there is any;
                            // otherwise nothing is written.
                            if(tempStore.keyValues.count()>0) {
                                if (DEBUGMODE)
                                    D.error("Create new snapshot");
                                return commitData(googleSnapshot, storeData, localVersion);
                            }else{
                                if(DEBUGMODE)
                                    D.error("There is nothing to load or submit");
                            }
                        }
                        // Every path in the resolution branch that does not return earlier reports
                        // success.
                        return true;
                    }
                } else {
                    return false;
                }
            }
            catch (Exception e){

                // Any unexpected exception resets the default store on the GL thread, clearing
                // local data to an empty version-0 store, and records a short error text as at the
                // resolution catch.
                STMainActivity.instance.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        defaultStore().reset();
                    }
                });

                try {
                    D.error(e);

                    FirebaseCrashlytics.getInstance().recordException(e);
                    if(e.getStackTrace() != null && e.getStackTrace().length > 0) {
                        String customMessage = e.getStackTrace()[0].toString().replace(".java", "").replace("com.evvitro.games.brickbreaker", "");
                        customMessage = customMessage.contains("(") ? customMessage.replace(")", "").replace("(", "###").split("###")[1].trim() : customMessage;
                        STUserDataManager.lastCloudSyncError.set("error: " + customMessage, true);
                    }
                }  catch (Exception ex2){
                    D.error(ex2);
                }

            }
            // Reached only after the catch above, so unexpected exceptions report failure.
            return false;
        }


        @Override
        protected void onPostExecute(Boolean success){

            // Runs on the UI thread, so the flags below are cleared on success and on failure
            // alike.
            STUserDataManager.cloudSyncFatal.set(false, true);

            syncing = false;

            greyPlayGamesButtons(false);

            if(success) {
                syncImmediateOnce = false;
                if(DEBUGMODE)
                    D.error("+++Saved_games_update_success");

                // The persisted flag limits the success event to one report.
                if(!STUserDataManager.cloudSyncSuccessReported.value) {
                    STUserDataManager.cloudSyncSuccessReported.set(true, true);
                    Bundle params = new Bundle();
                    params.putString("item_name", "css_success");  //css - cloud sync state
                    STMainActivity.instance.mFirebaseAnalytics.logEvent("cloud_sync_state", params);
                }
            }
            else
            {
                Bundle params = new Bundle();
                params.putString("item_name", "css_failure");  //css - cloud sync state
                STMainActivity.instance.mFirebaseAnalytics.logEvent("cloud_sync_state", params);
                D.error("---Saved_games_update_failure");
            }

            // The queued sync runs with syncImmediateOnce and ignoreCloudSave set, so neither the
            // throttle nor the submitted check can cancel it.
            if(syncAgainWhenReady){
                if(DEBUGMODE)
                    D.error("***syncAgainWhenReady");
                syncAgainWhenReady = false;
                syncImmediateOnce = true;
                STMainActivity.instance.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        defaultStore().synchronize(true);
                    }

                });
            }
        }
    }



    /**
     * Resolve a snapshot conflict
     */
    Snapshot processSnapshotOpenResult(SnapshotsClient.DataOrConflict<Snapshot> result, int retryCount) {
        // Returns an open, valid snapshot or null. For a conflict it resolves with the conflict's
        // own snapshot and recurses with retryCount - 1. Starting at 3, it resolves at 3, 2, 1 and
        // 0 and gives up at -1. Any exception during resolution also yields null.
        if (!result.isConflict()) {
            // There was no conflict, so return the result of the source.
            if(result.getData() != null && result.getData().isDataValid())
                return result.getData();
            else {
                D.error("---Invalid snapshot data");
                return null;
            }
        }

        if (result.getConflict() != null) {
            D.error("***Snapshot conflict, try remain: %d", retryCount);
            // There was a conflict.  Try resolving it.

            if (retryCount > -1) {
                try {
                    // Resolve the conflict
                    Snapshot snapshot = result.getConflict().getSnapshot();

                    SnapshotsClient snapshotsClient = Games.getSnapshotsClient(STMainActivity.instance, STMainActivity.instance.googleSignInAccount);
                    // Each resolveConflict result is another DataOrConflict, so a new conflict
                    // goes through this same check.
                    return processSnapshotOpenResult(Tasks.await(snapshotsClient.resolveConflict(result.getConflict().getConflictId(), snapshot)), retryCount - 1);

                } catch (Exception ex) {
                    D.error(ex);
                }
            } else {
                D.error("---Could not resolve snapshot conflict. No more attempt");
            }
        } else{
            D.error("***Snapshot conflict, but null: %d", retryCount);
        }
        return null;
    }


    /**
     * Deflates src into a zlib stream with Deflater's defaults, draining the output in 1024-byte
     * chunks until finish() has taken effect. The output stream starts sized to src.length. An
     * empty input still produces a short valid stream.
     */
    public static byte[] compress(byte[] src) throws IOException {

        Deflater compresser = new Deflater();
        compresser.setInput(src);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(src.length);
        compresser.finish();
        byte[] buf = new byte[1024];
        while (!compresser.finished()) {
            int count = compresser.deflate(buf);
            bos.write(buf, 0, count);
        }
        bos.close();
        return bos.toByteArray();
    }


    /**
     * Inflates a zlib stream written by compress in 1024-byte chunks until the end of the stream.
     * Corrupt input raises DataFormatException, which CloudSyncTask catches and treats as success
     * without applying data.
     */
    public static byte[] decompress(byte[] src) throws IOException, DataFormatException {
        Inflater decompresser = new Inflater();
        decompresser.setInput(src);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(src.length);
        byte[] buf = new byte[1024];
        while (!decompresser.finished()) {
            int count = decompresser.inflate(buf);
            bos.write(buf, 0, count);
        }
        bos.close();
        return bos.toByteArray();
    }
}
