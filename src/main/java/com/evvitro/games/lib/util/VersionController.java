/*
 * Keeps the app's version history in user defaults under "VersionHistory" as a list of VersionInfo
 * entries, oldest first. The shared instance is created once. Its constructor loads the stored
 * list, appends an entry when the bundle's short version string differs from the newest stored
 * one, and then saves at once. Static helpers query that shared list: the first and current
 * entries, membership by version string or custom value, and whether the latest change crossed a
 * given version. Every change to the list is written back through saveToDefaults.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSBundle;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSString;
import com.evvitro.games.lib.interop.NSUserDefaults;
import com.evvitro.games.lib.interop.dispatch_once_t;

public class VersionController {

    public NSArray<VersionInfo> versions;
    public boolean isVersionChanged;

    static dispatch_once_t onceToken = new dispatch_once_t();
    static  VersionController versionController = null;
    /**
     * dispatch_once runs the creation only on the first call; later calls return the same
     * instance.
     */
    public static VersionController sharedVersionController()
    {
        F.dispatch_once(onceToken, new ExtendedRunnable() {
            @Override
            public void callback() {
                versionController = new VersionController();
            }
        });

        return versionController;
    }

    public static VersionInfo firstVersion()
    {
        VersionController vc = sharedVersionController();
        // Index 0 is the oldest entry. The list is never empty after construction, because an
        // empty history counts as a version change and gets the current entry.
        return vc.versions.get(0);
    }

    public static VersionInfo currentVersion()
    {
        VersionController vc = sharedVersionController();
        return vc.versions.lastObject();
    }

    public static String currentBuild()
    {
        return (String)NSBundle.mainBundle().infoDictionary.objectForKey("CFBundleVersion");
    }

    public static boolean containsVersion(String version)
    {
        for (VersionInfo vi : sharedVersionController().versions) {
            if (vi.version.contentEquals(version))
                return true;
        }
        return false;
    }

    public static boolean containsVersionWithCustomKey(Object key)
    {
        for (VersionInfo vi : sharedVersionController().versions) {
            if (vi.customValues.get(key) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when this launch changed version, the previous entry is below the given
     * version, and the current entry is at or above it. The strings are compared with numeric
     * search. For example, previous "1.9", current "1.10" and asked "1.10" gives true, because 9 <
     * 10 numerically.
     */
    public static boolean hasVersionChangedToOrOverVersion(String version)
    {
        VersionController vc = sharedVersionController();
        if (!vc.isVersionChanged) return false;
        if (vc.versions.count() < 2) return false;
        NSString prevVersion = new NSString(vc.versions.get(vc.versions.count() - 2).version);
        if (prevVersion.compare(version, NSString.NSStringCompareOption.NSNumericSearch) != F.NSComparisonResult.NSOrderedAscending)
            return false;
        NSString currVersion = new NSString(vc.versions.get(vc.versions.count() - 1).version);
        if (currVersion.compare(version, NSString.NSStringCompareOption.NSNumericSearch) != F.NSComparisonResult.NSOrderedAscending)
            return true;
        return false;
    }

    public static boolean containsVersionWithCustomKey(Object key, Object value)
    {
        for (VersionInfo vi : sharedVersionController().versions) {
            // Entries with no value for key are skipped before the value is converted to a
            // string.
            if (vi.customValues.get(key) != null && vi.customValues.get(key).toString().contentEquals(value.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips versions already in the history, so the same string is not added twice.
     */
    public static void _addFirstVersion(String version)
    {
        if (containsVersion(version)) return;
        sharedVersionController().addFirstVersion(version);
    }

    public static void _saveToDefaults()
    {
        sharedVersionController().saveToDefaults();
    }

    public VersionController()
    {
        NSData data = NSUserDefaults.standardUserDefaults().dataForKey("VersionHistory");
        IntRef i= new IntRef();
        // Stored history is decoded entry by entry with VersionInfo.initFromData. Without stored
        // data, the list starts empty.
        if (data != null)
            versions = new NSMutableArray<VersionInfo>().initFromData(data, i, new ExtendedRunnable() {
                @Override
                public VersionInfo callback(IntRef ref) {
                    return new VersionInfo().initFromData(data, ref);
                }
            });
        else
            versions = new NSArray<VersionInfo>().init();
        String currentVersion = (String)NSBundle.mainBundle().infoDictionary.objectForKey("CFBundleShortVersionString");
        // A first launch (empty history) and a version string that differs from the newest entry
        // both count as a change.
        isVersionChanged = (versions.count()==0 || !(currentVersion.equals(versions.lastObject().version)));
        if (isVersionChanged) {
            versions = versions.arrayByAddingObject(new VersionInfo().initCurrentVersion());
            saveToDefaults();
        }

    }

    public void addFirstVersion(String version)
    {
        // The new entry goes to the front and becomes firstVersion; initVersion sets its install
        // time to the current time.
        versions = new NSArray<VersionInfo>(new VersionInfo().initVersion(version)).arrayByAddingObjectsFromArray(versions);
        saveToDefaults();
    }

    /**
     * Serialises the whole list, each entry through VersionInfo.saveToData, replaces the stored
     * blob and then calls synchronize.
     */
    public void saveToDefaults()
    {
        final NSMutableData data = new NSMutableData();
        versions.saveToData(data, new ExtendedRunnable<VersionInfo>() {
            @Override
            public void callback(VersionInfo item) {
                item.saveToData(data);
            }
        });
        NSUserDefaults udef = NSUserDefaults.standardUserDefaults();
        udef.setObject(data, "VersionHistory");
        udef.synchronize();
    }



}
