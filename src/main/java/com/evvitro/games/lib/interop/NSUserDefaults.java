package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.user.STUserDataManager;

/**
 * Key-value defaults kept in the app's SharedPreferences through STUserDataManager. Values are
 * visible to reads at once; synchronize writes them out in the background, synchronizeNow before
 * returning. NSData is stored as its Base64 serialize() text.
 */
public class NSUserDefaults {
    private static final NSUserDefaults standardUserDefaults = new NSUserDefaults();

    public static NSUserDefaults standardUserDefaults() {
        return standardUserDefaults;
    }

    public boolean boolForKey(String key) {
        return STUserDataManager.loadBoolean(key, false);
    }

    public float floatForKey(String key) {
        return STUserDataManager.loadFloat(key, 0.0f);
    }

    /**
     * Null when nothing is stored under key.
     */
    public NSData dataForKey(String key) {
        String serialized = STUserDataManager.loadString(key, null);
        if (serialized == null) return null;
        NSData data = new NSData();
        data.deserialize(serialized);
        return data;
    }

    public void setBool(boolean value, String key) {
        STUserDataManager.save(key, value, true);
    }

    public void setFloat(float value, String key) {
        STUserDataManager.save(key, value, true);
    }

    public void setObject(NSData value, String key) {
        STUserDataManager.save(key, value.serialize(), true);
    }

    public boolean synchronize() {
        STUserDataManager.commit();
        return true;
    }

    public boolean synchronizeNow() {
        STUserDataManager.commitNow();
        return true;
    }
}
