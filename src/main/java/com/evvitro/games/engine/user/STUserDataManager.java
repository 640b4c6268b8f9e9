/*
 * Static front for SharedPreferences: one preferences file and its editor are active at a time,
 * and every user-data entry reads and writes through them. Each entry registers in userDataMap
 * when constructed, including the static fields here, so loadAll, saveAll and resetAll reach them
 * all. Writes stay buffered in the shared editor until commit (asynchronous apply) or commitNow
 * (blocking commit). serialize and restoreFromString turn the whole active file into gzipped
 * Base64 text and back.
 */
package com.evvitro.games.engine.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.SparseIntArray;

import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.debug.D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class STUserDataManager {
	public static SharedPreferences sharedPref;
	public static SharedPreferences.Editor editor;
    public static final String DevUserDefaults = "DevUserDefaults";
    public static final String StandardUserDefaults = "StandardUserDefaults";

    public static SparseIntArray counterValues = new SparseIntArray();

	static {
        sharedPref = STMainActivity.instance.getSharedPreferences(StandardUserDefaults, Context.MODE_PRIVATE);
		editor = sharedPref.edit();
	}
	
	/**
	 * Each switch replaces the editor, so edits not yet applied on the old one are lost; every
	 * registered entry is then reloaded from the new file.
	 */
	public static void switchToDev0() {
		sharedPref = STMainActivity.instance.getSharedPreferences(DevUserDefaults, Context.MODE_PRIVATE);
		editor = sharedPref.edit();
        loadAll();
    }
	public static void switchToLive() {
		sharedPref = STMainActivity.instance.getSharedPreferences(StandardUserDefaults, Context.MODE_PRIVATE);
		editor = sharedPref.edit();
        loadAll();
    }
	/**
	 * secondaryName "2" opens the file StandardUserDefaults2.
	 */
	public static void switchToPlayer(String secondaryName) {
		sharedPref = STMainActivity.instance.getSharedPreferences(StandardUserDefaults+secondaryName, Context.MODE_PRIVATE);
		editor = sharedPref.edit();
        loadAll();
    }

	/**
	 * Must be initialized before the entry fields below, whose constructors put themselves here;
	 * declared after them, it would still be null and they would throw.
	 */
	public static Map<String, STUserData> userDataMap = new HashMap<String, STUserData>();

	/**
	 * Keys are the prefix plus the id, so a repeated id under the same prefix replaces the earlier
	 * map entry and shares one stored value.
	 */
	public static STUserDataBoolean IsPerformanceTested = new STUserDataBoolean(1, "IsPerformanceTested", false, false);
	public static STUserDataFloat PerformanceValue = new STUserDataFloat(2, "PerformanceValue", 0.5f, 0.5f);
	public static STUserDataFloat Volume = new STUserDataFloat(3, "Volume", 1.0f, 1.0f);
    public static STUserDataBoolean ApplicationIsRated = new STUserDataBoolean(6, "ApplicationIsRated", false, false);
    public static STCounter UserExperienceLevel = new STCounter(7, "UserExperienceLevel", 0, 0, false);
    public static STUserDataBoolean CheckAdBlock = new STUserDataBoolean(8, "CheckAdBlock", false, false);
    public static STUserDataDouble LastAdTime = new STUserDataDouble(9, "LastAdTime", 0, 0);
    public static STUserDataInt LastRateExpLevel = new STUserDataInt("UD", 10, "LastRateExpLevel", 0, 0);
	
	public static STUserDataBoolean autoSignIn = new STUserDataBoolean(11, "AutoSignIn", true, true);
	public static STUserDataBoolean cloudSyncFatal = new STUserDataBoolean(12, "cloudsyncfatal", false, false);
	public static STUserDataString playerId = new STUserDataString(13, "playerId", "");
	public static STUserDataString playerName = new STUserDataString(14, "playerName", "");
    public static STUserDataInt useCloudSave = new STUserDataInt("UD", 15, "useCloudSave", -1, -1);

    public static STUserDataBoolean chamberGroupResetOneTimeFixedApplied = new STUserDataBoolean(100, "chamberGroupResetOneTimeFixedApplied", false, false);
    public static STUserDataBoolean actionBarFixForPre_1_5 = new STUserDataBoolean(101, "actionBarFixForPre_1_5", false, false);
    public static STUserDataDouble lastCloudSync = new STUserDataDouble(16, "lastCloudSync", 0, 0);

    public static STUserDataBoolean cloudSyncFatalReported = new STUserDataBoolean(17, "cloudSyncFatalReported", false, false);
    public static STUserDataBoolean cloudSyncSuccessReported = new STUserDataBoolean(17, "cloudSyncSuccessReported", false, false);

    public static STUserDataInt admobState = new STUserDataInt(40, "admobState", 0, 0);
    public static STUserDataDouble suppressPeriodicalAdsDate = new STUserDataDouble(41, "suppressPeriodicalAdsDate", 0, 0);

    /**
     * Values that adConsent holds; it starts and resets to ADCONSENT_NOTSET.
     */
    public static int ADCONSENT_NOTSET=0;
    public static int ADCONSENT_YES=1;
    public static int ADCONSENT_NO=2;
    public static int ADCONSENT_NOADDS=3;
    public static STUserDataInt adConsent = new STUserDataInt(2020, "adConsent", ADCONSENT_NOTSET, ADCONSENT_NOTSET);

    public static STUserDataString lastCloudSyncError = new STUserDataString(1000, "lastCloudSyncError", "");
    public static STUserDataString lastCloudResolvedMeta = new STUserDataString(1010, "lastCloudResolvedMeta", "");

    /**
     * Set once loadAll has read every entry.
     */
    public static boolean loaded = false;

	/**
	 * The clear is applied first; then every entry writes its default back into the editor, and a
	 * second apply persists them. The file ends holding defaults for registered entries only.
	 */
	public static void resetAll() {
		editor.clear();
		commit();
		Iterator i = userDataMap.values().iterator();
		while (i.hasNext()) {
			STUserData ud = (STUserData)i.next();
			ud.reset(false);
		}
		commit();
	}
	/**
	 * A null filter returns every key; otherwise matching is by prefix, so "UD" matches UD1 and
	 * UD15 but not AC3.
	 */
	public static List<String> getKeys(String filter) {
        Map<String,?> keys = sharedPref.getAll();
        List<String> rc = new ArrayList<String>();
        for (Map.Entry<String,?> entry : keys.entrySet()){
            if (filter==null || entry.getKey().startsWith(filter)) {
                rc.add(entry.getKey());
            }
        }
        return rc;
    }
	/**
	 * After loading, each entry's name=value (tag) line is logged.
	 */
	public static void loadAll() {
		Iterator i = userDataMap.values().iterator();
		while (i.hasNext()) {
			STUserData ud = (STUserData)i.next();
			ud.load();
		    D.i(ud.toString());
		}
        loaded = true;
	}
    /**
     * The type token is the runtime class name, so an int 3 under UD15 becomes UD15:::Integer:::3,
     * and doubles appear as String. The skip flags leave out the stored prevprofile and
     * restorepoint copies. Line order follows the map's iteration order. Returns null if
     * compression throws.
     */
    public static String serialize(boolean skipPrevious, boolean skipRestorePoint) {
        // one line per entry: key:::type:::value, with newlines in values escaped as ##pn
        String data = "";
        for (Map.Entry<String,?> entry : sharedPref.getAll().entrySet()){
            if (!skipPrevious || !entry.getKey().equals("prevprofile")) {
                if (!skipRestorePoint || !entry.getKey().equals("restorepoint")) {
                    data += entry.getKey() + ":::";
                    data += entry.getValue().getClass().getSimpleName()+":::";
                    data += entry.getValue().toString().replaceAll("\n", "##pn");
                    data += "\n";
                }
            }
        }

        String ret = null;
        try {
            ret = Base64.encodeToString(compress(data), Base64.DEFAULT);
        } catch (IOException e) {
            D.error(e);
        }
        return ret;
    }

    /**
     * getBytes uses the platform default charset, and str.length() only sets the starting buffer
     * capacity. Closing gzip writes the trailer, so toByteArray must come after close.
     */
    public static byte[] compress(String str) throws IOException {
        ByteArrayOutputStream obj = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzip = new GZIPOutputStream(obj);
        gzip.write(str.getBytes());
        gzip.close();
        byte[] outStr = obj.toByteArray();
        obj.close();
        return outStr;
    }

    /**
     * Reads 32-byte chunks until read returns -1, appending each chunk as text.
     */
    public static String decompress(byte[] str) throws IOException {
        ByteArrayInputStream obj = new ByteArrayInputStream(str);
        GZIPInputStream gzip = new GZIPInputStream(obj, 32);
        StringBuilder outStr;
        outStr = new StringBuilder();
        byte[] buff = new byte[32];
        int s;
        while ((s = gzip.read(buff)) != -1) {
            outStr.append(new String(buff, 0, s));
        }

        gzip.close();
        obj.close();
        return outStr.toString();
    }


    /**
     * Reverses serialize's encoding: Base64 decode, then gunzip.
     */
    public static String decodeBase64Profile(String profile) throws IOException {
        return decompress(Base64.decode(profile.getBytes(), Base64.DEFAULT));
    }

    /**
     * Replaces the whole active file with profile. The current contents are serialized before the
     * clear so they can be kept under prevprofile; skipPrev drops an older prevprofile from that
     * copy. A null or empty profile leaves only prevprofile (when savePrev) or an empty file.
     * Registered entries are not reloaded here, so callers need loadAll to see the new values.
     */
    public static void restoreFromString(String profile, boolean savePrev, boolean skipPrev) {
        String existinProfile = serialize(skipPrev, false);


        // SharedPreferences applies clear before the puts on commit, so the prevprofile put below
        // survives it.
        editor.clear();
        if (savePrev) {
            editor.putString("prevprofile", existinProfile);
        }

        if (profile == null || profile.equals("")) {
            editor.commit();
            return;
        }

        try {
            profile = decodeBase64Profile(profile);
        } catch (IOException e) {
            D.error(e);
            profile = null;
        }
        // If decoding failed, the file ends up cleared apart from prevprofile.
        if (profile != null && profile != "") {
            String[] lines = profile.split("\n");
            for (String line : lines) {
                try {
                    // split drops trailing empty fields, so a String line with an empty value has
                    // two tokens and restores as "". A malformed line of another type throws, and
                    // the catch logs it and moves on to the next line.
                    String[] tok = line.split(":::");
                    // Only Boolean, Integer, Long, Float and String lines are restored.
                    if (tok[1].equals("Boolean")) {
                        editor.putBoolean(tok[0], tok[2].equals("true"));
                    }
                    if (tok[1].equals("Integer")) {
                        editor.putInt(tok[0], Integer.parseInt(tok[2]));
                    }
                    if (tok[1].equals("Long")) {
                        editor.putLong(tok[0], Long.parseLong(tok[2]));
                    }
                    if (tok[1].equals("Float")) {
                        editor.putFloat(tok[0], Float.parseFloat(tok[2]));
                    }
                    if (tok[1].equals("String")) {
                        String val="";
                        if (tok.length>2 && tok[2] != null) {
                            val = tok[2].replaceAll("##pn", "\n");
                        }
                        editor.putString(tok[0], val);
                    }
                } catch (Exception e) {
                    D.error(e);
                }
            }
        }
        editor.commit();


    }
	/**
	 * Stages every entry without applying, then applies once.
	 */
	public static void saveAll() {
		Iterator i = userDataMap.values().iterator();
		while (i.hasNext()) {
			STUserData ud = (STUserData)i.next();
			ud.save(false);
		}
		commit();
	}
	/**
	 * apply writes to disk asynchronously; commitNow blocks until the write finishes.
	 */
	public static void commit() {
		editor.apply();
	}

    public static void commitNow() {
        editor.commit();
    }
	
	public static boolean loadBoolean(String key, boolean dflt) {
		return sharedPref.getBoolean(key, dflt);
	}

	public static float loadFloat(String key, float dflt) {
		return sharedPref.getFloat(key, dflt);
	}
	
	public static int loadInt(String key, int dflt) {
		return sharedPref.getInt(key, dflt);
	}
	
	public static long loadLong(String key, long dflt)
	{
		return sharedPref.getLong(key, dflt);
	}
	
	/**
	 * Parses the stored decimal string; a missing key reads as "0", giving 0.0, and a non-numeric
	 * string throws NumberFormatException.
	 */
	public static double loadDouble(String key, double dflt) {
		return Double.valueOf(sharedPref.getString(key, "0"));
	}
	
	public static String loadString(String key, String defValue) {
		return sharedPref.getString(key, defValue);
	}
	
	/**
	 * Pairs with save(String, byte[]), which stores bytes as an ASCII string.
	 */
	public static byte[] loadByteArray(String key, byte[] defValue) {
        try {
            return (sharedPref.getString(key, "")!="")?(sharedPref.getString(key, "").getBytes("ASCII")):(defValue);
        } catch (UnsupportedEncodingException e) {
            D.error(e);
            return defValue;
        }
	}

	/**
	 * Each save only stages the value in the shared editor; with immediate false it waits for a
	 * later commit on that same editor.
	 */
	public static void save(String key, int value, boolean immediate) {
		editor.putInt(key, value);
        if (immediate)
            commit();
	}

	public static void save(String key, long value, boolean immediate) {
		editor.putLong(key, value);
        if (immediate)
            commit();
	}

	public static void save(String key, boolean value, boolean immediate) {
		editor.putBoolean(key, value);
        if (immediate)
            commit();
	}

	public static void save(String key, float value, boolean immediate) {
		editor.putFloat(key, value);
        if (immediate)
            commit();
	}

	/**
	 * Preferences have no double type, so 0.25 is stored as the string "0.25".
	 */
	public static void save(String key, double value, boolean immediate) {
		editor.putString(key, ""+value);
        if (immediate)
            commit();
	}

	public static void save(String key, String value, boolean immediate) {
		editor.putString(key, value);
        if (immediate)
            commit();
	}
	
	public static void save(String key, byte[] value, boolean immediate) {
        try {
            editor.putString(key, new String(value, "ASCII"));
            if (immediate)
            commit();
        } catch (UnsupportedEncodingException e) {
            D.error(e);
        }
	}

    /**
     * Lists each registered entry's name=value (tag) line under a header.
     */
    @Override
    public String toString() {
        Iterator i = userDataMap.values().iterator();
        String report="User data: \n";
        while (i.hasNext()) {
            STUserData ud = (STUserData)i.next();
            report += ud.toString()+"\n";
        }
        return report;
    }
}
