/*
 * One entry in the version history: a version string, the time it was recorded as seconds since
 * the reference date, and a dictionary of custom values. Entries are built from the bundle's
 * current version or from a given string, or decoded from bytes in the order saveToData writes
 * them. An entry can also be compared with a dotted version string.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSBundle;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSDate;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSMutableDictionary;

import java.util.Arrays;

public class VersionInfo {
    public String version;
    public double installTime;
    public NSMutableDictionary customValues;

    /**
     * The field order here (version, install time, custom values) must match initFromData; custom
     * values are written as strings.
     */
    public void saveToData(final NSMutableData data)
    {
        data.appendString(version);
        data.appendBytes(installTime);
        customValues.saveToData(data, new ExtendedRunnable<Object>() {
            @Override
            public void callback(Object item) {
                data.appendString(item);
            }
        });
    }

    /**
     * Splits both strings on dots and compares them component by component as integers, with a
     * missing component counted as 0. For example, "1.2" vs "1.2.0" is the same, and "1.2" vs
     * "1.10" is ascending since 2 < 10. A non-numeric component makes Integer.parseInt throw
     * NumberFormatException.
     */
    public F.NSComparisonResult compareWithVersion(String version)
    {
        NSArray<String> versionComponents = new NSArray(Arrays.asList(this.version.split("\\.")));
        NSArray<String> compareVersionComponents = new NSArray(Arrays.asList(version.split("\\.")));
        for(int i = 0; i < Math.max(versionComponents.size(), compareVersionComponents.size()); i++) {
            int ourValue = 0;
            int compareValue = 0;

            if (i < versionComponents.size())	{
                ourValue =Integer.parseInt(versionComponents.get(i));
            }
            if (i < compareVersionComponents.size())	{
                compareValue = Integer.parseInt(compareVersionComponents.get(i));
            }
            if (ourValue < compareValue) {
                return F.NSComparisonResult.NSOrderedAscending;
            }	else if (ourValue > compareValue) {
                return F.NSComparisonResult.NSOrderedDescending;
            }
        }
    return F.NSComparisonResult.NSOrderedSame;
    }

    /**
     * Reads in saveToData's order through the shared offset and decodes dictionary items as
     * strings. It returns this, so it can be chained after the constructor.
     */
    public VersionInfo initFromData(final NSData data, IntRef ref)
    {
        version = data.getStringAtIndex(ref);
        installTime = data.getDouble(ref);
        customValues = new NSMutableDictionary<Object, Object>(data, ref, new ExtendedRunnable<String>() {
            @Override
            public String callback(IntRef offset) {
                return data.getStringAtIndex(offset);
            }
        });
        return this;
    }

    public VersionInfo initCurrentVersion()
    {
        this.version = (String)NSBundle.mainBundle().infoDictionary.objectForKey("CFBundleShortVersionString");
        this.installTime = NSDate.timeIntervalSinceReferenceDate();
        this.customValues = new NSMutableDictionary<Object, Object>();
        return this;
    }

    public VersionInfo initVersion(String versionString)
    {
        this.version = versionString;
        this.installTime = NSDate.timeIntervalSinceReferenceDate();
        this.customValues = new NSMutableDictionary<Object, Object>();
        return this;
    }
}
